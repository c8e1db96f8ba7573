package com.solvidor.webrtc;

/**
 * Stand-in for the maker's WebRTC YuvConverter: it turns a TextureBuffer into an I420Buffer of the
 * same size. A GL texture's pixels can't be read here, so the planes are blank. The buffer starts
 * with one reference, and once the last one is released it can't be retained again.
 */
public class YuvConverter {

  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
    final int width = textureBuffer.getWidth();
    final int height = textureBuffer.getHeight();
    return new VideoFrame.I420Buffer() {
      private int refCount = 1;

      @Override public int getWidth() { return width; }
      @Override public int getHeight() { return height; }
      @Override public VideoFrame.I420Buffer toI420() { return this; }

      @Override
      public void retain() {
        if (refCount == 0) {
          throw new IllegalStateException("retain() on a released buffer");
        }
        refCount++;
      }

      @Override public void release() { refCount--; }
    };
  }

}
