package com.cydanix.alfred.consent;

public final class R {

  private R() {
  }
}
