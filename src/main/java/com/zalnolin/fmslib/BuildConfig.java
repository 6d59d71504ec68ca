package com.zalnolin.fmslib;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
}
