/*
 * One string check: true unless the value is null or has length zero.
 */
package com.obvizo.v2.core.common.utils;

import android.text.TextUtils;

public class Utils {
    public static boolean isStringValid(String value) {
        return !TextUtils.isEmpty(value);
    }
}
