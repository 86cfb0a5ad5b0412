// Stand-in for Firebase Crashlytics (talks to a vendor's service): keeps the flags and records it is given, see README.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics
{
  private static FirebaseCrashlytics instance;

  /** Null until set. */
  Boolean crashlyticsCollectionEnabled;
  final List<Throwable> recordedExceptions = new ArrayList<>();

  private FirebaseCrashlytics()
  {
  }

  public static synchronized FirebaseCrashlytics getInstance()
  {
    if (instance == null)
    {
      instance = new FirebaseCrashlytics();
    }
    return instance;
  }

  public synchronized void setCrashlyticsCollectionEnabled(boolean enabled)
  {
    crashlyticsCollectionEnabled = enabled;
  }

  public synchronized void recordException(Throwable throwable)
  {
    recordedExceptions.add(throwable);
  }
}
