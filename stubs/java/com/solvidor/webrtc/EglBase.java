/*
 * Makes one EGL14 context on the default display, sharing with none, and ignores every failed EGL
 * call, whereas WebRTC's EglBase14 throws a RuntimeException when the display, config or context
 * can't be made.
 */
package com.solvidor.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * Stand-in for the maker's WebRTC EglBase: an EGL context made through EGL14. No GL work runs on it
 * here.
 */
public class EglBase {

  public static final int[] CONFIG_PLAIN = {
    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE
  };

  public static class Context {
    private final EGLContext rawContext;

    Context(EGLContext rawContext) {
      this.rawContext = rawContext;
    }

    public EGLContext getRawContext() {
      return rawContext;
    }
  }

  private final EGLDisplay display;
  private final Context context;

  EglBase(int[] configAttributes) {
    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    EGL14.eglInitialize(display, version, 0, version, 1);
    EGLConfig[] configs = new EGLConfig[1];
    EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, new int[1], 0);
    int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
    context = new Context(EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0));
  }

  public static EglBase14 createEgl14(int[] configAttributes) {
    return new EglBase14(configAttributes);
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
    EGL14.eglDestroyContext(display, context.getRawContext());
    EGL14.eglTerminate(display);
  }

}
