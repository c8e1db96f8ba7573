package com.solvidor.mltransformers;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;

import androidx.annotation.Nullable;

import com.google.mediapipe.components.CameraHelper;
import com.google.mediapipe.components.CameraXPreviewHelper;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.SurfaceTextureHelper;
import com.solvidor.webrtc.VideoFrame;
import com.solvidor.webrtc.VideoSink;

/**
 * Lifecycle: CREATED, then STARTED and STOPPED in turn, then DISPOSED. A call made in the wrong
 * state is logged and ignored.
 */
public class CameraXVideoCapturer extends VideoCapturer implements CameraHelper.OnCameraStartedListener, VideoSink {

  // region Data members

  private static final String LOGTAG = CameraXVideoCapturer.class.getCanonicalName();

  private enum State {
    CREATED, STARTED, STOPPED, DISPOSED
  }

  // CameraX Helper
  private CameraXPreviewHelper cameraXPreviewHelper;

  private EglBase.Context sharedContext;
  private SurfaceTextureHelper surfaceTextureHelper;
  private SurfaceTexture surfaceTexture;
  private State state;

  // endregion

  // region Public methods
  /**
   * Constructor
   * @param sharedContext EglBase shared context.
   */
  public CameraXVideoCapturer(EglBase.Context sharedContext) {
    Log.d(LOGTAG, "Ctor");
    this.sharedContext = sharedContext;
    cameraXPreviewHelper = new CameraXPreviewHelper();
    surfaceTextureHelper = SurfaceTextureHelper.create(LOGTAG, this.sharedContext);
    surfaceTexture = surfaceTextureHelper.getSurfaceTexture();
    state = State.CREATED;
  }

  /**
   * Start capturing video from the camera.
   * @param context Activity used to start the camera.
   * @param _cameraFacing Camera analysis owner is interested in.
   * @param width Width of the desired frames.
   * @param height Height of the desired frames.
   * @param captureFrameRate Desired capture frame rate.
   */
  public void startCamera(Activity context, VideoCapturer.CameraFacing _cameraFacing, int width, int height, int captureFrameRate) {
    Log.d(LOGTAG, "startCamera");

    // The camera can start from CREATED or STOPPED, so a stopped capturer can be restarted.
    if (state == State.STARTED || state == State.DISPOSED) {
      Log.e(LOGTAG, "Wrong current state (either started or disposed");
      return;
    }

    // The helper is sized and listening before the camera is given the texture.
    surfaceTextureHelper.setTextureSize(width, height);
    surfaceTextureHelper.startListening(this);

    CameraHelper.CameraFacing cameraFacing = _cameraFacing == VideoCapturer.CameraFacing.FRONT ?
      CameraHelper.CameraFacing.FRONT : CameraHelper.CameraFacing.BACK;

    // Start camera
    cameraXPreviewHelper.setOnCameraStartedListener(this);
    // The camera renders into surfaceTexture, which surfaceTextureHelper watches. Its frames
    // arrive through onFrame.
    cameraXPreviewHelper.startCamera(context, cameraFacing, surfaceTexture, new Size(width, height), captureFrameRate);
    state = State.STARTED;
  }

  /**
   * Stops capturing video from the camera.
   */
  public void stopCamera() {
    Log.d(LOGTAG, "stopCamera");

    if (state == State.CREATED || state == State.STOPPED || state == State.DISPOSED) {
      Log.e(LOGTAG, "Wrong current state (either created or stopped or disposed");
      return;
    }

    surfaceTextureHelper.stopListening();

    // The listener hears onCameraStopped before the camera itself is stopped.
    if (videoCapturerListener != null) {
      // Notify listener
      videoCapturerListener.onCameraStopped();
    }

    // Stop camera
    cameraXPreviewHelper.stopCamera();
    state = State.STOPPED;
  }

  /**
   * Called once the camera has started; notifies the listener.
   * @param surfaceTexture Video texture
   */
  public void onCameraStarted(@Nullable SurfaceTexture surfaceTexture) {
    Log.d(LOGTAG, "onCameraStarted");
    // This replaces the texture from the constructor with the one the helper reports. dispose
    // releases whichever texture is held here.
    this.surfaceTexture = surfaceTexture;
    if (videoCapturerListener == null) {
      return;
    }
    videoCapturerListener.onCameraStarted();
  }

  @Override
  public void onFrame(VideoFrame videoFrame) {
    if (videoCapturerListener == null) {
      return;
    }
    videoCapturerListener.onFrameCaptured(videoFrame);
  }

  /**
   * Dispose
   */
  public void dispose() {
    Log.d(LOGTAG, "dispose");

    // A running camera is stopped first, so the listener gets onCameraStopped before resources go.
    // The state is then STOPPED and dispose goes on to release.
    if (state == State.STARTED) {
      stopCamera();
    }

    if (state == State.DISPOSED) {
      Log.e(LOGTAG, "Wrong current state (disposed");
      return;
    }

    surfaceTexture.release();
    surfaceTextureHelper.dispose();

    surfaceTexture = null;
    surfaceTextureHelper = null;
    cameraXPreviewHelper = null;

    state = State.DISPOSED;
  }

  // endregion

}
