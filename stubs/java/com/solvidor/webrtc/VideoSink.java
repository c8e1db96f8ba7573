package com.solvidor.webrtc;

/**
 * Stand-in for the maker's WebRTC VideoSink: it receives video frames.
 */
public interface VideoSink {
  void onFrame(VideoFrame frame);
}
