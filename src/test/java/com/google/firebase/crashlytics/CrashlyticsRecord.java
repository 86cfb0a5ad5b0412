package com.google.firebase.crashlytics;

/** Lets tests read (and clear) what the app gave the crash-report stand-in. */
public final class CrashlyticsRecord {
  private CrashlyticsRecord() {}

  public static Boolean collectionEnabled() {
    synchronized (FirebaseCrashlytics.getInstance()) {
      return FirebaseCrashlytics.getInstance().crashlyticsCollectionEnabled;
    }
  }

  public static void clear() {
    synchronized (FirebaseCrashlytics.getInstance()) {
      FirebaseCrashlytics.getInstance().crashlyticsCollectionEnabled = null;
    }
  }
}
