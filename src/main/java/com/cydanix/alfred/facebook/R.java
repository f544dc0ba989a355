package com.cydanix.alfred.facebook;

public final class R {

  private R() {
  }
}
