package com.cydanix.alfred.legacy;

public final class R {

  private R() {
  }
}
