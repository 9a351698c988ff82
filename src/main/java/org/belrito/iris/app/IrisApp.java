package org.belrito.iris.app;

import android.app.Application;

/**
 * The application. It keeps itself reachable so that code without a context can find the app's.
 */
public class IrisApp extends Application {
    private static IrisApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static IrisApp getInstance() {
        return instance;
    }
}
