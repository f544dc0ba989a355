package com.cydanix.alfred.bridge;

public final class R {

  private R() {
  }
}
