package com.evtatec.iink;

/** Test code alone makes the stand-in engine; the app's own start still meets the licence check. */
public final class TestEngine {
  private TestEngine() {}

  public static Engine create() {
    return new Engine();
  }
}
