/*
 * Broadcast receiver that detects network-type changes, clears the DNS cache on each change and
 * notifies registered listeners.
 */
package com.tencent.gcloud.httpdns.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.gcloud.httpdns.base.log.DnsLog;
import codec.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public final class ConnectivityChangeReceiver
  extends BroadcastReceiver
{
/**
 * -1 means no type has been seen yet, so the first broadcast only records a baseline.
 */
private volatile int mCurNetworkType = -1;
List<NetworkChangeListener> mNetworkChangeListenerList = new ArrayList<>();

/**
 * Example: types 1, 1, 4 in turn return false, false, true. A null context counts as a change.
 */
private boolean isNetworkChanged(Context context) {
  if (context == null) {
    return true;
  }
  boolean changed = false;
  int networkType = NetworkUtils.getNetworkType(context);
  if (mCurNetworkType == -1) {
    mCurNetworkType = networkType;
  } else if (mCurNetworkType != networkType) {
    mCurNetworkType = networkType;
    changed = true;
  }
  return changed;
}

public void addListener(NetworkChangeListener listener) {
  synchronized (this) {
    // Null and duplicate listeners are ignored; registration shares the receiver's monitor with
    // the notify loop.
    if ((listener != null) && (!mNetworkChangeListenerList.contains(listener))) {
      mNetworkChangeListenerList.add(listener);
    }
  }
}

@Override
public void onReceive(Context context, Intent intent)
{
  if (isNetworkChanged(context)) {
    DnsLog.d("Network change.");

    DnsCache.clear();
    synchronized (this) {
      for (NetworkChangeListener listener : mNetworkChangeListenerList) {
        listener.onChange();
      }
    }
  }
}
}
