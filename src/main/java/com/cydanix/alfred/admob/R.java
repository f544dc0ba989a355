package com.cydanix.alfred.admob;

public final class R {

  private R() {
  }
}
