/*
 * Drives a capture session and then a processing session under Robolectric, and prints their
 * events instead of asserting them. The capturer runs for 100 ms of fake main-looper time and is
 * then stopped and disposed. The processor is then given a callback bound to a native handle and
 * fed two blank frames. Its output is read back from the shadow's static list. One EGL context
 * serves both parts and is released only at the end.
 */
package com.solvidor.mltransformers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The library's example. It does the host's part: it runs a CameraXVideoCapturer on an Activity,
 * then a MediapipeVideoFrameProcessor as the native side drives it, and prints what each hears.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() {
    ContextUtils.initialize(RuntimeEnvironment.getApplication());
    // The capturer borrows this context, so it is released only after both the capturer and the
    // processor are done with it.
    EglBase eglBase = EglBase.createEgl14(EglBase.CONFIG_PLAIN);

    CameraXVideoCapturer capturer = new CameraXVideoCapturer(eglBase.getEglBaseContext());
    capturer.setVideoCapturerListener(new VideoCapturer.VideoCapturerListener() {
      @Override public void onCameraStarted() { System.out.println("camera started"); }
      @Override public void onCameraStopped() { System.out.println("camera stopped"); }
      @Override public void onFrameCaptured(VideoFrame videoFrame) { System.out.println("frame captured: " + describe(videoFrame)); }
    });
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    capturer.startCamera(activity, VideoCapturer.CameraFacing.FRONT, 640, 480, 30);
    // Robolectric's main looper runs nothing until it is idled. Idling advances its fake clock by
    // 100 ms and runs the frame callbacks that fall due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    capturer.stopCamera();
    capturer.dispose();

    // Any long works here: the shadowed native method only records the handle, and process prints
    // it back beside each frame.
    long handle = 1234;
    MediapipeVideoFrameProcessor processor = new MediapipeVideoFrameProcessor();
    boolean initialized = processor.init(MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback(handle), "graph.binarypb");
    System.out.println("processor init: " + initialized);
    process(processor, 640, 480, 0);
    // The portrait frame turned by 90 shows that the output keeps the frame's size and rotation,
    // as the processor test asserts.
    process(processor, 360, 640, 90);
    processor.close();
    System.out.println("processor closed");
    eglBase.release();
  }

  private static void process(MediapipeVideoFrameProcessor processor, int width, int height, int rotation) {
    System.out.println("processing ARGB frame " + width + "x" + height + ", rotation " + rotation);
    // The list is static and Robolectric resets it only between tests, so it is cleared here to
    // print only this call's frames.
    ShadowMediapipeVideoFrameProcessor.transformedFrames.clear();
    // ARGB uses 4 bytes per pixel, so a 640x480 frame is 1,228,800 bytes. That full length is also
    // passed as the size.
    processor.processFrameBuffer(new byte[width * height * 4], width * height * 4, width, height, rotation);
    // The transformed frame reaches the native callback through the main looper, so nothing is
    // recorded until the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    for (Pair<Long, VideoFrame> transformed : ShadowMediapipeVideoFrameProcessor.transformedFrames) {
      System.out.println("native side got, handle " + transformed.first + ": " + describe(transformed.second));
    }
  }

  private static String describe(VideoFrame videoFrame) {
    return videoFrame.getBuffer().getWidth() + "x" + videoFrame.getBuffer().getHeight() + ", rotation " + videoFrame.getRotation();
  }

}
