package com.cydanix.alfred.cloud;

public final class R {

  private R() {
  }
}
