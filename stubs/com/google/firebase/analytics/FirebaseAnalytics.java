// Stand-in for Firebase Analytics (talks to a vendor's service): keeps the flags it is given, see README.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics
{
  private static FirebaseAnalytics instance;

  /** Null until set. */
  Boolean analyticsCollectionEnabled;
  int resetCount;

  private FirebaseAnalytics()
  {
  }

  public static synchronized FirebaseAnalytics getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public synchronized void setAnalyticsCollectionEnabled(boolean enabled)
  {
    analyticsCollectionEnabled = enabled;
  }

  public synchronized void resetAnalyticsData()
  {
    resetCount++;
  }
}
