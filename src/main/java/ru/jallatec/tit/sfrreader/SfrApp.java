/*
 * Application that creates a crash handler when the class loads and installs MultiDex once the
 * base context is attached.
 */
package ru.jallatec.tit.sfrreader;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import app.util.CrashHandler;

public class SfrApp extends Application {
    static {
        new CrashHandler();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
