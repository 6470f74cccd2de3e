package com.tencent.gcloud.httpdns.test;

/**
 * The game engine's native callback class; only its Class is handed to Platform.
 */
public final class JniWrapper {
}
