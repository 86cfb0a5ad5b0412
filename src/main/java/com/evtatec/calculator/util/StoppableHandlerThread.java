package com.evtatec.calculator.util;

import android.os.Handler;
import android.os.HandlerThread;

public class StoppableHandlerThread extends HandlerThread {

  protected Handler mHandler;

  public StoppableHandlerThread(final String name) {
    super(name);
  }

  /**
   * True only between a subclass setting mHandler and a quit clearing it; callers check this
   * before posting.
   */
  public synchronized boolean isReady() {
      return (mHandler != null) && isAlive() && (getLooper() != null);
  }

  @Override
  public synchronized boolean quitSafely() {
    // as the Handler is destroyed upon quit, be sure the Handler isn't used anymore
    mHandler = null;
    return super.quitSafely();
  }

  @Override
  public synchronized boolean quit() {
    // as the Handler is destroyed upon quit, be sure the Handler isn't used anymore
    mHandler = null;
    return super.quit();
  }
}
