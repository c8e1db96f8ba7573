/*
 * Keeps any buffer and rotation as given, whereas WebRTC's VideoFrame throws
 * IllegalArgumentException on a null buffer or a rotation that is not a multiple of 90.
 */
package com.solvidor.webrtc;

/**
 * Stand-in for the maker's WebRTC VideoFrame: a buffer with a rotation and a timestamp.
 */
public class VideoFrame {

  public interface Buffer {
    int getWidth();
    int getHeight();
    I420Buffer toI420();
    void retain();
    void release();
  }

  public interface I420Buffer extends Buffer {
  }

  public interface TextureBuffer extends Buffer {
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

}
