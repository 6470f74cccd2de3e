/*
 * Native hooks for byte crypting by type, getting and setting a DNS key, and querying the network
 * stack.
 */
package com.tencent.gcloud.httpdns.base.jni;

public class Jni {
  public static native byte[] dnsCrypt(byte[] data, int type);

  public static native String getDnsKey();

  public static native int getNetworkStack();

  public static native void setDnsKey(String key);
}
