package com.cydanix.alfred.max;

public final class R {

  private R() {
  }
}
