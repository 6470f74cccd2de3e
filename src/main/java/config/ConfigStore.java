/*
 * Holds process-wide static config defaults for package config and delegates reads and writes of
 * the persisted config to SecureStorage.
 */
package config;

import security.SecureStorage;

/**
 * Load/save config
 */
final class ConfigStore {

    static String appId = "";
    static String dnsId = "1";
    static int timeoutMs = 2000;
    static String fallbackHost = "NULL";
    static String openId = "";

    static String readStoredConfig() {
        return SecureStorage.readConfig();
    }

    static void writeStoredConfig(final String config) {
        SecureStorage.writeConfig(config);
    }

}
