// Stand-in for Firebase Installations (talks to a vendor's service): keeps what it is asked, see README.
package com.google.firebase.installations;

public final class FirebaseInstallations
{
  private static FirebaseInstallations instance;

  int deleteCount;

  private FirebaseInstallations()
  {
  }

  public static synchronized FirebaseInstallations getInstance()
  {
    if (instance == null)
    {
      instance = new FirebaseInstallations();
    }
    return instance;
  }

  /** Deletes the installation (its id); the callers do not wait for a result. */
  public synchronized void delete()
  {
    deleteCount++;
  }
}
