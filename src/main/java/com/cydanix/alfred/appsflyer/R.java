package com.cydanix.alfred.appsflyer;

public final class R {

  private R() {
  }
}
