/*
 * Holds one app-wide constant, the scheme prefix that internal links start with.
 */
package com.obvizo.v2;

public class CommonConstants {
    // Prefix of the app's internal links, which go on with "#!section=...&item=...".
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "spirittv://app/";
}
