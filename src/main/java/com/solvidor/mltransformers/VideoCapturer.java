package com.solvidor.mltransformers;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.solvidor.webrtc.VideoFrame;

/**
 * Video capturer API.
 */
public abstract class VideoCapturer {

  /**
   * Camera types.
   */
  public enum CameraFacing { FRONT, BACK }

  /**
   * Video capturer listener.
   */
  public interface VideoCapturerListener {
    void onCameraStarted();
    void onCameraStopped();
    void onFrameCaptured(VideoFrame videoFrame);
  }

  // Data members
  protected VideoCapturerListener videoCapturerListener;
  protected CameraFacing cameraFacing;

  /**
   * The width, height and frame rate are requested values passed on to the camera.
   */
  public abstract void startCamera(Activity context, CameraFacing cameraFacing, int width, int height, int captureFrameRate);
  public abstract void stopCamera();

  /**
   * Set video capturer listener.
   * @param videoCapturerListener The video capturer listener.
   */
  public void setVideoCapturerListener(@Nullable VideoCapturerListener videoCapturerListener) {
    // Passing null stops notifications. Implementations check for null before each callback.
    this.videoCapturerListener = videoCapturerListener;
  }

}
