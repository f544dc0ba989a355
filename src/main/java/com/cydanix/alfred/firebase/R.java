package com.cydanix.alfred.firebase;

public final class R {

  private R() {
  }
}
