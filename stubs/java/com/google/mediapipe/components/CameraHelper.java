package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

import androidx.annotation.Nullable;

/**
 * Stand-in for MediaPipe's CameraHelper: the camera facing and the listener told when a camera has
 * started.
 */
public abstract class CameraHelper {

  public interface OnCameraStartedListener {
    void onCameraStarted(@Nullable SurfaceTexture surfaceTexture);
  }

  public enum CameraFacing { FRONT, BACK }

  @Nullable protected OnCameraStartedListener onCameraStartedListener;

  public void setOnCameraStartedListener(@Nullable OnCameraStartedListener listener) {
    onCameraStartedListener = listener;
  }

}
