package com.google.mediapipe.glutil;

import android.opengl.EGLContext;

/**
 * Stand-in for MediaPipe's EglManager. Its graphs would run in native code on a context shared with
 * the parent; here it hands on the parent context.
 */
public class EglManager {

  private final EGLContext context;

  public EglManager(EGLContext parentContext) {
    context = parentContext;
  }

  public EGLContext getContext() {
    return context;
  }

  public long getNativeContext() {
    return context.getNativeHandle();
  }

}
