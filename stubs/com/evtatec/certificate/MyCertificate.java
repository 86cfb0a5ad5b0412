// Stand-in for the vendor-issued licence certificate: it holds no key, see README.
package com.evtatec.certificate;

public final class MyCertificate
{
  private MyCertificate()
  {
  }

  /** No key: an empty array, which no engine accepts. */
  public static byte[] getBytes()
  {
    return new byte[0];
  }
}
