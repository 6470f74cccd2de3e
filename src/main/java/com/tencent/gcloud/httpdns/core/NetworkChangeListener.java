package com.tencent.gcloud.httpdns.core;

/**
 * Called by ConnectivityChangeReceiver when the network type changes.
 */
public interface NetworkChangeListener {
    void onChange();
}
