/*
 * Reads and clears the collection flag and the reset count kept by a context's FirebaseAnalytics
 * instance, locking on that instance for each access.
 */
package com.google.firebase.analytics;

import android.content.Context;

/** Lets tests read (and clear) what the app gave the analytics stand-in. */
public final class AnalyticsRecord {
  private AnalyticsRecord() {}

  public static Boolean collectionEnabled(Context context) {
    synchronized (FirebaseAnalytics.getInstance(context)) {
      return FirebaseAnalytics.getInstance(context).analyticsCollectionEnabled;
    }
  }

  public static int resetCount(Context context) {
    synchronized (FirebaseAnalytics.getInstance(context)) {
      return FirebaseAnalytics.getInstance(context).resetCount;
    }
  }

  public static void clear(Context context) {
    synchronized (FirebaseAnalytics.getInstance(context)) {
      // Null means the app has not set collection since the last clear.
      FirebaseAnalytics.getInstance(context).analyticsCollectionEnabled = null;
      FirebaseAnalytics.getInstance(context).resetCount = 0;
    }
  }
}
