package com.google.mediapipe.framework;

import android.content.Context;

/**
 * Stand-in for MediaPipe's AndroidAssetUtil. There is no native asset manager here, so there is
 * nothing to set up.
 */
public final class AndroidAssetUtil {

  public static boolean initializeNativeAssetManager(Context androidContext) {
    return true;
  }

}
