package com.google.mediapipe.components;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.Nullable;

/**
 * Stand-in for MediaPipe's CameraXPreviewHelper and the camera device behind it. A started camera
 * reports its texture, then draws a frame into it, through a Surface over it, frameRate times a
 * second on the main looper until it is stopped.
 */
public class CameraXPreviewHelper extends CameraHelper {

  private final Handler handler = new Handler(Looper.getMainLooper());
  @Nullable private Surface surface;
  private long frameIntervalMs;

  private final Runnable drawFrame = new Runnable() {
    @Override
    public void run() {
      Canvas canvas = surface.lockCanvas(null);
      surface.unlockCanvasAndPost(canvas);
      handler.postDelayed(this, frameIntervalMs);
    }
  };

  public void startCamera(Activity activity, CameraFacing cameraFacing, SurfaceTexture surfaceTexture, Size targetSize, int frameRate) {
    surfaceTexture.setDefaultBufferSize(targetSize.getWidth(), targetSize.getHeight());
    surface = new Surface(surfaceTexture);
    frameIntervalMs = 1000 / frameRate;
    if (onCameraStartedListener != null) {
      onCameraStartedListener.onCameraStarted(surfaceTexture);
    }
    handler.postDelayed(drawFrame, frameIntervalMs);
  }

  public void stopCamera() {
    handler.removeCallbacks(drawFrame);
    if (surface != null) {
      surface.release();
      surface = null;
    }
  }

}
