package com.solvidor.mltransformers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.solvidor.mltransformers";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String LIB_NAME = "vonagemltransformers";
  public static final String LIB_VERSION = "3.1.35";
}
