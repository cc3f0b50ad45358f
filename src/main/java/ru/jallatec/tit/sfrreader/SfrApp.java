package ru.jallatec.tit.sfrreader;

import android.content.Context;

import base.AppInitializer;
import base.BaseApplication;
import app.util.CrashHandler;

public class SfrApp extends BaseApplication {
    static {
        // Runs once when the class loads, before the application instance exists.
        new CrashHandler();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super, so the base context is already attached.
        AppInitializer.install(this);
    }

}
