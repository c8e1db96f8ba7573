package com.solvidor.webrtc;

/**
 * Stand-in for the maker's WebRTC EglBase14, the EGL14 kind of EglBase.
 */
public class EglBase14 extends EglBase {

  EglBase14(int[] configAttributes) {
    super(configAttributes);
  }

}
