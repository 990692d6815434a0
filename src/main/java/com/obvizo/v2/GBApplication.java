/*
 * Stores the application context in a static field during onCreate, for code without a context of
 * its own such as Settings; getAppContext returns null before then.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps its context for callers that have none of their own.
 */
public class GBApplication extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
