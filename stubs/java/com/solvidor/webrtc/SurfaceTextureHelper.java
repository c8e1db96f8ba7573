/*
 * Runs on the main looper and ignores threadName, sharedContext and alignTimestamps, whereas
 * WebRTC's helper runs on its own thread named threadName, with an EGL context shared from
 * sharedContext.
 */
package com.solvidor.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

/**
 * Stand-in for the maker's WebRTC SurfaceTextureHelper. It owns a SurfaceTexture and, while it
 * listens, hands each frame that becomes available there to the sink on the main looper, as a
 * VideoFrame of the texture size and the frame rotation. A frame drawn here carries no timestamp, so
 * it is stamped with the time it becomes available.
 */
public class SurfaceTextureHelper {

  public interface FrameRefMonitor {
    void onNewBuffer(VideoFrame.TextureBuffer textureBuffer);
    void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer);
    void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer);
    void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer);
  }

  private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
  private final YuvConverter yuvConverter;
  @Nullable private final FrameRefMonitor frameRefMonitor;
  @Nullable private VideoSink sink;
  private int textureWidth;
  private int textureHeight;
  private int frameRotation;

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return create(threadName, sharedContext, false, new YuvConverter(), null);
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext, boolean alignTimestamps, YuvConverter yuvConverter, @Nullable FrameRefMonitor frameRefMonitor) {
    return new SurfaceTextureHelper(yuvConverter, frameRefMonitor);
  }

  private SurfaceTextureHelper(YuvConverter yuvConverter, @Nullable FrameRefMonitor frameRefMonitor) {
    this.yuvConverter = yuvConverter;
    this.frameRefMonitor = frameRefMonitor;
    surfaceTexture.setOnFrameAvailableListener(texture -> deliverFrame(), new Handler(Looper.getMainLooper()));
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  /**
   * Takes any size, where WebRTC throws IllegalArgumentException for a width or height that is not
   * positive.
   */
  public void setTextureSize(int textureWidth, int textureHeight) {
    this.textureWidth = textureWidth;
    this.textureHeight = textureHeight;
    surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
  }

  public void setFrameRotation(int rotation) {
    frameRotation = rotation;
  }

  /**
   * Replaces any sink already set, where WebRTC throws IllegalStateException.
   */
  public void startListening(VideoSink sink) {
    this.sink = sink;
  }

  public void stopListening() {
    sink = null;
  }

  public void dispose() {
    stopListening();
    surfaceTexture.release();
  }

  private void deliverFrame() {
    if (sink == null) {
      return;
    }
    surfaceTexture.updateTexImage();
    TextureBufferImpl buffer = new TextureBufferImpl(textureWidth, textureHeight);
    sink.onFrame(new VideoFrame(buffer, frameRotation, SystemClock.elapsedRealtimeNanos()));
    buffer.release();
  }

  private class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private int refCount = 1;

    TextureBufferImpl(int width, int height) {
      this.width = width;
      this.height = height;
      if (frameRefMonitor != null) {
        frameRefMonitor.onNewBuffer(this);
      }
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public VideoFrame.I420Buffer toI420() {
      return yuvConverter.convert(this);
    }

    @Override
    public void retain() {
      refCount++;
      if (frameRefMonitor != null) {
        frameRefMonitor.onRetainBuffer(this);
      }
    }

    @Override
    public void release() {
      refCount--;
      if (frameRefMonitor != null) {
        frameRefMonitor.onReleaseBuffer(this);
        if (refCount == 0) {
          frameRefMonitor.onDestroyBuffer(this);
        }
      }
    }
  }

}
