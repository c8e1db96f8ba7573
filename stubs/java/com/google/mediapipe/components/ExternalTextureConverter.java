package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

/**
 * Stand-in for MediaPipe's ExternalTextureConverter. It listens to the texture it is given and hands
 * each frame that becomes available there to its consumer on the main looper. Frames carry no pixels
 * here, so the rotation is only kept.
 */
public class ExternalTextureConverter {

  @Nullable private FrameProcessor consumer;
  @Nullable private SurfaceTexture surfaceTexture;
  private int rotation;

  public ExternalTextureConverter(EGLContext parentContext, int numBuffers) {
  }

  public void setConsumer(FrameProcessor consumer) {
    this.consumer = consumer;
  }

  public void setSurfaceTexture(SurfaceTexture texture, int width, int height) {
    close();
    surfaceTexture = texture;
    texture.setOnFrameAvailableListener(frameTexture -> {
      frameTexture.updateTexImage();
      if (consumer != null) {
        consumer.onNewFrame();
      }
    }, new Handler(Looper.getMainLooper()));
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public void close() {
    if (surfaceTexture != null) {
      surfaceTexture.setOnFrameAvailableListener(null);
      surfaceTexture = null;
    }
  }

}
