package com.google.mediapipe.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Surface;

import androidx.annotation.Nullable;

/**
 * Stand-in for MediaPipe's FrameProcessor. Its graph would run in native code; this one passes each
 * frame on unchanged: it draws the frame on the output surface, or drops it while no surface is set.
 */
public class FrameProcessor {

  public interface AsynchronousErrorListener {
    void onError(RuntimeException error);
  }

  public static class SurfaceOutput {
    private boolean flipY;
    @Nullable private Surface surface;

    public void setFlipY(boolean flipY) {
      this.flipY = flipY;
    }

    public void setSurface(@Nullable Surface surface) {
      this.surface = surface;
    }
  }

  private final SurfaceOutput videoSurfaceOutput = new SurfaceOutput();
  @Nullable private AsynchronousErrorListener asynchronousErrorListener;

  public FrameProcessor(String graphName, Context context, long parentNativeContext, String inputStream, String outputStream) {
  }

  public void setAsynchronousErrorListener(@Nullable AsynchronousErrorListener listener) {
    asynchronousErrorListener = listener;
  }

  public SurfaceOutput getVideoSurfaceOutput() {
    return videoSurfaceOutput;
  }

  /**
   * Takes the converter's newest frame.
   */
  public void onNewFrame() {
    Surface surface = videoSurfaceOutput.surface;
    if (surface == null) {
      return;
    }
    Canvas canvas = surface.lockCanvas(null);
    surface.unlockCanvasAndPost(canvas);
  }

  public void close() {
    videoSurfaceOutput.setSurface(null);
  }

}
