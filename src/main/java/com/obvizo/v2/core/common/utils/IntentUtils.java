/*
 * Adds FLAG_IMMUTABLE to PendingIntent flags from API 23, where the flag exists; on older versions
 * the flags pass unchanged, so FLAG_UPDATE_CURRENT stays just that.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {
    /**
     * The given flags, plus FLAG_IMMUTABLE where the platform has it: from API 31 a
     * PendingIntent must say whether it is mutable.
     */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
