/*
 * Checks that the processor turns each ARGB frame into an I420 frame of the same size and
 * rotation, stamped with the time it was processed, and hands it to the callback given to init.
 * Results are posted to the main looper, so each process call idles the looper before checking.
 * The tests also pin down which frames are dropped: those sent before init, after close or on an
 * emulator, those with a null buffer, and one still pending when close is called.
 */
package com.solvidor.mltransformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.VideoFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediapipeVideoFrameProcessorTest {

  private static final String GRAPH = "graph.binarypb";

  private final MediapipeVideoFrameProcessor processor = new MediapipeVideoFrameProcessor();
  private final List<VideoFrame> frames = new ArrayList<>();

  @Before
  public void setUp() {
    // Set before each test, as the processor may read the application context when it initializes.
    ContextUtils.initialize(RuntimeEnvironment.getApplication());
  }

  /**
   * Idling right after submitting runs the posted delivery, so the callback has fired by the time
   * this returns.
   */
  private void process(byte[] argb, int width, int height, int rotation) {
    processor.processFrameBuffer(argb, width * height * 4, width, height, rotation);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void process(int width, int height, int rotation) {
    process(new byte[width * height * 4], width, height, rotation);
  }

  private static String describe(VideoFrame frame) {
    return (frame.getBuffer() instanceof VideoFrame.I420Buffer ? "I420 " : "other ")
        + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " at " + frame.getRotation();
  }

  @Test
  public void returnsEachFrameAsI420OfItsSizeAndRotation() {
    assertTrue(processor.init(frames::add, GRAPH));
    process(640, 480, 0);
    // The fake clock has not moved since processing, so an equal value shows the frame is stamped
    // with the processing time.
    assertEquals(SystemClock.elapsedRealtimeNanos(), frames.get(0).getTimestampNs());
    // The callback's buffer has already been released when the callback returns, so retaining it
    // afterwards throws.
    assertThrows(IllegalStateException.class, frames.get(0).getBuffer()::retain);
    // This advances Robolectric's clock by 40 ms, so the check on the fourth frame tells the new
    // stamp apart from the first.
    SystemClock.sleep(40);
    process(480, 640, 90);
    process(480, 640, 90);
    process(320, 240, 270);

    assertEquals(List.of("I420 640x480 at 0", "I420 480x640 at 90", "I420 480x640 at 90", "I420 320x240 at 270"),
        frames.stream().map(MediapipeVideoFrameProcessorTest::describe).toList());
    assertEquals(SystemClock.elapsedRealtimeNanos(), frames.get(3).getTimestampNs());

    // This frame is submitted but the looper is not idled before close. The pending delivery must
    // then be dropped, which leaves the count at 4.
    processor.processFrameBuffer(new byte[320 * 240 * 4], 320 * 240 * 4, 320, 240, 270);
    processor.close();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, frames.size());

    // A closed processor can be initialized again and then delivers frames once more.
    assertTrue(processor.init(frames::add, GRAPH));
    process(320, 240, 270);
    assertEquals(5, frames.size());
  }

  @Test
  public void nativeSideGetsEachFrameWithItsHandle() {
    processor.init(MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback(77L), GRAPH);
    process(320, 240, 180);

    assertEquals(1, ShadowMediapipeVideoFrameProcessor.transformedFrames.size());
    assertEquals(Long.valueOf(77L), ShadowMediapipeVideoFrameProcessor.transformedFrames.get(0).first);
    assertEquals("I420 320x240 at 180", describe(ShadowMediapipeVideoFrameProcessor.transformedFrames.get(0).second));
  }

  @Test
  public void framesWithoutAnInitializedProcessorOrBufferAreIgnored() {
    // A frame sent before init is dropped, and closing an uninitialized processor must not throw.
    process(320, 240, 0);
    processor.close();

    assertTrue(processor.init(frames::add, GRAPH));
    process(null, 320, 240, 0);
    List<VideoFrame> secondCallbackFrames = new ArrayList<>();
    // A second init while already initialized still returns true, but frames keep going to the
    // first callback. That is why the count is 1 and the second list stays empty.
    assertTrue(processor.init(secondCallbackFrames::add, GRAPH));
    process(320, 240, 0);
    assertEquals(1, frames.size());
    assertTrue(secondCallbackFrames.isEmpty());
    processor.close();
    process(640, 480, 0);

    // An emulator fingerprint makes init fail. Robolectric resets ShadowBuild between tests, so
    // this does not leak into the other tests.
    ShadowBuild.setFingerprint("generic/sdk_phone/emulator:15/user/release-keys");
    MediapipeVideoFrameProcessor onEmulator = new MediapipeVideoFrameProcessor();
    assertFalse(onEmulator.init(frames::add, GRAPH));
    onEmulator.processFrameBuffer(new byte[320 * 240 * 4], 320 * 240 * 4, 320, 240, 0);
    onEmulator.close();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, frames.size());
  }

}
