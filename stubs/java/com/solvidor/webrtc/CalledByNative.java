package com.solvidor.webrtc;

/**
 * Stand-in for the maker's WebRTC CalledByNative: marks a method that native code calls.
 */
public @interface CalledByNative {
}
