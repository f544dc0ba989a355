package com.cydanix.alfred.consent;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.cydanix.alfred.consent";

  public static final String BUILD_TYPE = "release";

  public static final String ALFRED_VERSION = "0.1.0-test.31";

  public static final boolean ALFRED_CONSENT_UMP = true;

  public static final String UMP_VERSION = "4.0.0";
}
