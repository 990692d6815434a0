/*
 * Section module types; Settings matches them against settings.json ignoring case.
 */
package com.obvizo.v2.data;

public class SettingsConstants {
    // A section's "type" in settings.json, in lower case.
    public enum ModuleType {
        LIVE,
        PODCAST
    }
}
