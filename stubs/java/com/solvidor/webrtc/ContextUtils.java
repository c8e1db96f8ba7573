package com.solvidor.webrtc;

import android.content.Context;

/**
 * Stand-in for the maker's WebRTC ContextUtils: it keeps the application context.
 */
public class ContextUtils {

  private static Context applicationContext;

  public static void initialize(Context context) {
    applicationContext = context.getApplicationContext();
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }

}
