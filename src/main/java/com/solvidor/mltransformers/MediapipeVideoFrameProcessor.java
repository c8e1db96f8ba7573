/*
 * Runs raw ARGB frames through a MediaPipe graph and hands the results back as WebRTC I420 frames.
 * init creates one EGL14 context, a MediaPipe FrameProcessor fed by an ExternalTextureConverter,
 * and two SurfaceTextureHelpers. processFrameBuffer draws each frame onto the input surface, the
 * converter passes that texture to the graph, the graph renders into the output surface, and the
 * output helper's listener converts each frame and passes it to the Callback. init must succeed
 * before processFrameBuffer does anything, and close tears everything down and resets size and
 * rotation so init can run again.
 */
package com.solvidor.mltransformers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.mediapipe.components.ExternalTextureConverter;
import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.glutil.EglManager;
import com.solvidor.webrtc.CalledByNative;
import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.EglBase14;
import com.solvidor.webrtc.SurfaceTextureHelper;
import com.solvidor.webrtc.VideoFrame;
import com.solvidor.webrtc.YuvConverter;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The MediapipeVideoFrameProcessor class processes video frames using a MediaPipe graph.
 */
public class MediapipeVideoFrameProcessor {

  // region Inner types

  public interface Callback {
    /**
     * The frame's buffer is released right after this returns, so the frame is only valid during
     * the call unless the receiver retains it.
     */
    void onVideoFrameTransformed(VideoFrame videoFrame);
  }

  // endregion

  // region Data members

  private static final String LOGTAG = MediapipeVideoFrameProcessor.class.getCanonicalName();

  /**
   * These names must match the input and output stream names declared in the graph that init
   * loads.
   */
  private static final String INPUT_STREAM = "input_video";
  private static final String OUTPUT_STREAM = "output_video";
  /**
   * Passed to ExternalTextureConverter as its buffer count.
   */
  private static final int NUM_BUFFERS = 2;
  /**
   * With false, the graph output is written to the output surface without a vertical flip.
   */
  private static final boolean FLIP_FRAMES_VERTICALLY = false;
  // Maps WebRTC rotation degrees to MediaPipe rotation steps
  private static final Map<Integer, Integer> WEBRTC_MEDIAPIPE_ROTATION_MAP;
  static {
    // Converts degrees into quarter-turn steps for the converter, e.g. 270 gives 3. A value
    // without an entry, such as 45, leaves the converter's rotation unchanged.
    HashMap<Integer, Integer> setup = new HashMap<Integer, Integer>();
    setup.put(0, 0);
    setup.put(90, 1);
    setup.put(180, 2);
    setup.put(270, 3);
    WEBRTC_MEDIAPIPE_ROTATION_MAP = Collections.unmodifiableMap(setup);
  }
  private Callback callback;
  private boolean initialized = false;
  private FrameProcessor frameProcessor;
  private ExternalTextureConverter converter;
  @Nullable private EglBase14 eglBase;
  @Nullable private Surface inputSurface;
  @Nullable private Surface outputSurface;
  @Nullable private SurfaceTextureHelper videoSurfaceInputSurfaceTextureHelper;
  @Nullable private SurfaceTextureHelper videoSurfaceOutputSurfaceTextureHelper;
  /**
   * A width and height of 0 and a rotation of -1 make the first frame always differ from the
   * stored values, so its size and rotation are always applied, even a rotation of 0.
   */
  private int width = 0;
  private int height = 0;
  private int rotation = -1;

  // endregion

  // region Public method

  // Method to check if the app is running on an emulator
  private static boolean isEmulator() {
    // Logs the Build fields that the test below reads.
    Log.i(LOGTAG, "isEmulator() Build.BOARD: " + Build.BOARD);
    Log.i(LOGTAG, "isEmulator() Build.BRAND: " + Build.BRAND);
    Log.i(LOGTAG, "isEmulator() Build.DEVICE: " + Build.DEVICE);
    Log.i(LOGTAG, "isEmulator() Build.FINGERPRINT: " + Build.FINGERPRINT);
    Log.i(LOGTAG, "isEmulator() Build.HARDWARE: " + Build.HARDWARE);
    Log.i(LOGTAG, "isEmulator() Build.MANUFACTURER: " + Build.MANUFACTURER);
    Log.i(LOGTAG, "isEmulator() Build.MODEL: " + Build.MODEL);
    Log.i(LOGTAG, "isEmulator() Build.PRODUCT: " + Build.PRODUCT);
    // True for the Google sdk_gphone and sdk_gphone64 images and for any of the generic hardware,
    // fingerprint, model, manufacturer, host or product markers. A true result makes init refuse
    // to start.
    return ((Build.MANUFACTURER.equals("Google") && Build.BRAND.equals("google") && ((Build.FINGERPRINT.startsWith("google/sdk_gphone_") && Build.FINGERPRINT.endsWith(":user/release-keys") && Build.PRODUCT.startsWith("sdk_gphone_") && Build.MODEL.startsWith("sdk_gphone_")) || (Build.FINGERPRINT.startsWith("google/sdk_gphone64_") && (Build.FINGERPRINT.endsWith(":user/release-keys") || Build.FINGERPRINT.endsWith(":userdebug/dev-keys")) && Build.PRODUCT.startsWith("sdk_gphone64_") && Build.MODEL.startsWith("sdk_gphone64_")))))
            || Build.HARDWARE.equals("goldfish")
            || Build.HARDWARE.equals("vbox86")
            || Build.HARDWARE.equals("ranchu")
            || Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || (Build.HOST.startsWith("Build"))
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            || "google_sdk".equals(Build.PRODUCT);
  }

  /**
   * Default constructor.
   */
  public MediapipeVideoFrameProcessor() {
    Log.d(LOGTAG, "MediapipeVideoFrameProcessor()");
  }

  /**
   * Initializes the MediapipeVideoFrameProcessor instance with video frame processing callback.
   * The MediaPipe graph is loaded from the specified graphName.
   * @param callback the callback function to use with this MediapipeVideoFrameProcessor instance.
   * @param graphName the MediaPipe graph to run.
   * @return true on success, false otherwise.
   */
  @CalledByNative
  public boolean init(Callback callback, String graphName) {
    Log.d(LOGTAG, "init()");

    // On an emulator nothing is set up, so initialized stays false and processFrameBuffer and
    // close return at once.
    if (isEmulator()) {
      Log.w(LOGTAG, "init(): Running on emulator");
      return false;
    } else {
      Log.i(LOGTAG, "init(): Running on device");
    }

    // A repeated init keeps the first callback and graph and ignores the new arguments.
    if (initialized) {
      Log.w(LOGTAG, "init(): Already initialized");
      return true;
    }

    this.callback = callback;

    Context context = ContextUtils.getApplicationContext();
    // Lets MediaPipe's native code load the graph's files from the app's assets.
    AndroidAssetUtil.initializeNativeAssetManager(context);
    // The helpers below use eglBase's context, and MediaPipe's EglManager is built from its raw
    // context, so textures can pass between them.
    eglBase = EglBase.createEgl14(EglBase.CONFIG_PLAIN);
    EGLContext rawEglBaseContext = ((EglBase14.Context)eglBase.getEglBaseContext()).getRawContext();
    EglManager eglManager = new EglManager(rawEglBaseContext);
    frameProcessor = new FrameProcessor(graphName, context, eglManager.getNativeContext(), INPUT_STREAM, OUTPUT_STREAM);
    Log.d(LOGTAG, "FrameProcessor created for graph:");
    Log.d(LOGTAG, graphName);
    // Asynchronous graph errors are only logged; nothing reaches the callback and processing is
    // not stopped.
    frameProcessor.setAsynchronousErrorListener(error -> {
      Log.e(LOGTAG, "FrameProcessor.AsynchronousErrorListener.onError(): " + error.toString());
    });
    Log.d(LOGTAG, "FrameProcessor error listener set");

    // The converter gets its source texture only in processFrameBuffer, on the first frame, and
    // hands each texture frame to frameProcessor.
    converter = new ExternalTextureConverter(eglManager.getContext(), NUM_BUFFERS);
    Log.d(LOGTAG, "TextureFrameProducer created");
    converter.setConsumer(frameProcessor);
    Log.d(LOGTAG, "TextureFrameProducer sets FrameProcessor as its consumer");

    // The SurfaceTexture of this helper backs inputSurface, which processFrameBuffer draws on with
    // a Canvas. The monitor acts only when a buffer is destroyed, by asking for a garbage
    // collection.
    videoSurfaceInputSurfaceTextureHelper = SurfaceTextureHelper.create("inputSurfaceTextureHelper", eglBase.getEglBaseContext(), false, new YuvConverter(), new SurfaceTextureHelper.FrameRefMonitor() {

      @Override public void onNewBuffer(VideoFrame.TextureBuffer textureBuffer) {}
      @Override public void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer) {}
      @Override public void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer) {}
      @Override public void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer) {
        System.gc();
      }

    });
    inputSurface = new Surface(videoSurfaceInputSurfaceTextureHelper.getSurfaceTexture());

    // The graph's video output renders into this helper's surface, and its frames arrive in the
    // listener set below.
    videoSurfaceOutputSurfaceTextureHelper = SurfaceTextureHelper.create("outputSurfaceTextureHelper", eglBase.getEglBaseContext(), false, new YuvConverter(), new SurfaceTextureHelper.FrameRefMonitor() {

      @Override public void onNewBuffer(VideoFrame.TextureBuffer textureBuffer) {}
      @Override public void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer) {}
      @Override public void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer) {}
      @Override public void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer) { System.gc(); }

    });
    outputSurface = new Surface(videoSurfaceOutputSurfaceTextureHelper.getSurfaceTexture());

    // Each output frame is converted to I420 and tagged with the last rotation seen in
    // processFrameBuffer. The buffer from toI420 holds one reference, which is released once the
    // callback returns. A frame is dropped when toI420 returns null.
    videoSurfaceOutputSurfaceTextureHelper.startListening(videoFrame -> {
      // Here callback is init's argument captured by the lambda, so a null argument drops every
      // output frame.
      if (callback == null) {
        return;
      }
      VideoFrame.I420Buffer videoFrameI420Buffer = videoFrame.getBuffer().toI420();
      if (videoFrameI420Buffer != null) {
        callback.onVideoFrameTransformed(new VideoFrame(videoFrameI420Buffer, rotation, videoFrame.getTimestampNs()));
        videoFrameI420Buffer.release();
      }
      System.gc();
    });

    // Connects the graph's output to outputSurface without flipping, which closes the loop back to
    // the listener above.
    frameProcessor.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);
    frameProcessor.getVideoSurfaceOutput().setSurface(outputSurface);

    initialized = true;

    return true;
  }

  /**
   * Processes a raw video frame buffer using a MediaPipe frame processor.
   * @param videoFrameBuffer the video frame's ARGB memory buffer.
   * @param length the length of the video frame's memory buffer.
   * @param width the width of the video frame (in pixels).
   * @param height the height of the video frame (in pixels).
   * @param rotation the rotation of the video frame (in degrees).
   */
  @CalledByNative
  void processFrameBuffer(byte[] videoFrameBuffer, int length, int width, int height, int rotation) {
    // Frames before init, after close, or after an init that failed on an emulator are ignored.
    if (!initialized) {
      Log.w(LOGTAG, "processFrameBuffer(): Not initialized");
      return;
    }

    if (videoFrameBuffer == null) {
      Log.w(LOGTAG, "processFrameBuffer(): videoFrame is null");
      return;
    }

    // The surfaces are resized only when the size changes. converter.setSurfaceTexture also
    // attaches the converter to the input texture, so until the first frame the graph has no
    // source.
    if (this.width != width ||
        this.height != height) {
      this.width = width;
      this.height = height;
      if (videoSurfaceOutputSurfaceTextureHelper != null) {
        videoSurfaceOutputSurfaceTextureHelper.setTextureSize(this.width, this.height);
      }
      if (videoSurfaceInputSurfaceTextureHelper != null) {
        videoSurfaceInputSurfaceTextureHelper.setTextureSize(this.width, this.height);
      }
      converter.setSurfaceTexture(videoSurfaceInputSurfaceTextureHelper.getSurfaceTexture(), this.width, this.height);
      Log.d(LOGTAG, "processFrameBuffer(): texture is " + this.width + "x" + this.height);
    }

    // Both helpers tag their frames with the new rotation, and the converter gets the mapped step
    // count, e.g. 180 gives setRotation(2). Unmapped degrees change only the helpers.
    if (this.rotation != rotation) {
      this.rotation = rotation;
      if (videoSurfaceOutputSurfaceTextureHelper != null) {
        videoSurfaceOutputSurfaceTextureHelper.setFrameRotation(this.rotation);
      }
      if (videoSurfaceInputSurfaceTextureHelper != null) {
        videoSurfaceInputSurfaceTextureHelper.setFrameRotation(this.rotation);
      }
      Log.d(LOGTAG, "processFrameBuffer(): rotation is " + this.rotation);
      Integer rotationMapEntry = WEBRTC_MEDIAPIPE_ROTATION_MAP.get(this.rotation);
      if (rotationMapEntry != null) {
        converter.setRotation(rotationMapEntry);
      }
    }

    // The bitmap uses the stored width and height at 4 bytes per pixel, so the buffer needs at
    // least width*height*4 bytes, e.g. 1,228,800 for 640x480; copyPixelsFromBuffer throws if it is
    // shorter.
    if (inputSurface != null) {
      // Create a bitmap from the frame buffer data
      Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(videoFrameBuffer));

      // Copy the bitmap to the input surface buffer
      Canvas canvas = inputSurface.lockCanvas(null);
      // lockCanvas(null) locks the whole surface. Posting queues the frame to the input
      // SurfaceTexture, where the converter picks it up.
      canvas.drawBitmap(bitmap, 0, 0, null);
      inputSurface.unlockCanvasAndPost(canvas);
    }
  }

  /**
   * Closes and cleans up the MediapipeVideoFrameProcessor instance.
   */
  @CalledByNative
  public void close() {
    Log.d(LOGTAG, "close()");

    if (!initialized) {
      Log.w(LOGTAG, "close(): Not initialized");
      return;
    }

    // The output helper is stopped first, so no further frames reach the callback while the graph
    // and converter are being closed.
    if (videoSurfaceOutputSurfaceTextureHelper != null) {
      videoSurfaceOutputSurfaceTextureHelper.stopListening();
      videoSurfaceOutputSurfaceTextureHelper.dispose();
      videoSurfaceOutputSurfaceTextureHelper = null;
    }

    if (videoSurfaceInputSurfaceTextureHelper != null) {
      videoSurfaceInputSurfaceTextureHelper.stopListening();
      videoSurfaceInputSurfaceTextureHelper.dispose();
      videoSurfaceInputSurfaceTextureHelper = null;
    }

    // The converter feeds frameProcessor, so it is closed first, before the graph it sends frames
    // to.
    converter.close();
    frameProcessor.close();

    if (inputSurface != null) {
      inputSurface.release();
      inputSurface = null;
    }

    if (outputSurface != null) {
      outputSurface.release();
      outputSurface = null;
    }

    // eglBase is released last, after every helper and surface that used its context is gone.
    if (eglBase != null) {
      eglBase.release();
      eglBase = null;
    }

    // Frames after close are ignored, and a later init starts again from the starting values.
    width = 0;
    // Resetting to the starting values makes the first frame after a new init reconfigure size and
    // rotation.
    height = 0;
    rotation = -1;
    initialized = false;
  }

  // endregion

  // region Shared static private methods

  @CalledByNative
  public static Callback createMediapipeVideoFrameProcessorCallback(final long nativeMediapipeVideoFrameProcessor) {
    // The returned Callback captures the native handle by value and passes it, with every
    // transformed frame, to nativeOnVideoFrameTransformed.
    Log.d(LOGTAG, "MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback()");
    return videoFrame -> {
      nativeOnVideoFrameTransformed(nativeMediapipeVideoFrameProcessor, videoFrame);
    };
  }

  // endregion

  // region Private methods

  private static native void nativeOnVideoFrameTransformed(long nativeMediapipeVideoFrameProcessor, VideoFrame videoFrame);

  // endregion

}
