package com.solvidor.mltransformers;

import android.util.Pair;

import com.solvidor.webrtc.VideoFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native side, the C++ SDK that drives MediapipeVideoFrameProcessor: a Robolectric
 * shadow whose nativeOnVideoFrameTransformed keeps each frame with its handle.
 */
@Implements(MediapipeVideoFrameProcessor.class)
public class ShadowMediapipeVideoFrameProcessor {

  public static final List<Pair<Long, VideoFrame>> transformedFrames = new ArrayList<>();

  @Implementation
  protected static void nativeOnVideoFrameTransformed(long nativeMediapipeVideoFrameProcessor, VideoFrame videoFrame) {
    transformedFrames.add(Pair.create(nativeMediapipeVideoFrameProcessor, videoFrame));
  }

  @Resetter
  public static void reset() {
    transformedFrames.clear();
  }

}
