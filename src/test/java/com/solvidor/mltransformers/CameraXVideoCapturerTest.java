/*
 * Checks the capturer's lifecycle by logging each listener event as a string and comparing the log
 * with the expected sequence: started, one size entry per frame, then stopped. Time passes only
 * when runFor advances Robolectric's main looper. Frame counts therefore follow from the requested
 * rate and the time advanced. The second test also covers calls made in the wrong state,
 * restarting, disposing and a null listener.
 */
package com.solvidor.mltransformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraXVideoCapturerTest {

  /**
   * JUnit builds a new instance for each test, so each test gets a freshly set-up Activity and an
   * empty event log.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final List<String> events = new ArrayList<>();
  private final VideoCapturer.VideoCapturerListener listener = new VideoCapturer.VideoCapturerListener() {
    @Override public void onCameraStarted() { events.add("started"); }
    @Override public void onCameraStopped() { events.add("stopped"); }
    @Override public void onFrameCaptured(VideoFrame videoFrame) {
      events.add(videoFrame.getBuffer().getWidth() + "x" + videoFrame.getBuffer().getHeight());
    }
  };

  private CameraXVideoCapturer newCapturer() {
    CameraXVideoCapturer capturer = new CameraXVideoCapturer(EglBase.createEgl14(EglBase.CONFIG_PLAIN).getEglBaseContext());
    capturer.setVideoCapturerListener(listener);
    return capturer;
  }

  private static void runFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Started, then the given number of frames of the given size, then stopped. */
  private static List<String> session(int frames, String size) {
    // For example, session(3, "160x120") gives [started, 160x120, 160x120, 160x120, stopped].
    List<String> expected = new ArrayList<>(Collections.nCopies(frames, size));
    expected.add(0, "started");
    expected.add("stopped");
    return expected;
  }

  @Test
  public void capturesFramesOfTheRequestedSizeAtTheRequestedRate() {
    CameraXVideoCapturer capturer = newCapturer();
    capturer.startCamera(activity, VideoCapturer.CameraFacing.FRONT, 640, 480, 30);
    // At 30 fps the stub camera's interval is 1000 / 30 = 33 ms. Frames land at 33, 66, ... 990
    // ms, and a 31st would come at 1023 ms, outside the window, so 30 are expected.
    runFor(1000);
    capturer.stopCamera();
    // Running on after the stop proves that no frame arrives once the capturer is stopped; a late
    // frame would break the equality.
    runFor(1000);
    capturer.dispose();

    assertEquals(session(30, "640x480"), events);
  }

  @Test
  public void callsInTheWrongStateAreIgnoredAndAStoppedCapturerRestarts() {
    CameraXVideoCapturer capturer = newCapturer();
    // A stop before any start is ignored and logs no "stopped" event.
    capturer.stopCamera();
    capturer.startCamera(activity, VideoCapturer.CameraFacing.BACK, 320, 240, 10);
    // A second start while running is ignored. Frames stay at 320x240 and 10 fps: 500 ms / 100 ms
    // gives 5 frames.
    capturer.startCamera(activity, VideoCapturer.CameraFacing.FRONT, 640, 480, 30);
    runFor(500);
    capturer.stopCamera();
    // A repeated stop logs no second "stopped".
    capturer.stopCamera();
    assertEquals(session(5, "320x240"), events);

    events.clear();
    capturer.startCamera(activity, VideoCapturer.CameraFacing.BACK, 160, 120, 10);
    runFor(300);
    // Disposing a running capturer still reports the stop. 300 ms at 10 fps gives 3 frames.
    capturer.dispose();
    assertEquals(session(3, "160x120"), events);

    events.clear();
    capturer.startCamera(activity, VideoCapturer.CameraFacing.BACK, 320, 240, 10);
    capturer.stopCamera();
    // After dispose, the start is gone for good: the started-then-stopped session logs nothing,
    // and no frame arrives in the 500 ms after.
    capturer.dispose();
    runFor(500);
    assertTrue(events.isEmpty());

    CameraXVideoCapturer unheard = newCapturer();
    // With no listener the capturer must still run and dispose without throwing. Nothing is logged
    // because this capturer never had the shared listener.
    unheard.setVideoCapturerListener(null);
    unheard.startCamera(activity, VideoCapturer.CameraFacing.FRONT, 320, 240, 10);
    runFor(500);
    unheard.dispose();
    assertTrue(events.isEmpty());
  }

}
