package com.cydanix.alfred.cloud;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.cydanix.alfred.cloud";

  public static final String BUILD_TYPE = "release";

  public static final String ALFRED_VERSION = "0.1.0-test.31";
}
