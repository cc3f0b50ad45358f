/*
 * Runs as a Robolectric lifecycle hook that reaches two private static fields by reflection. It
 * empties one map and sets the other reference to null, so each test's application starts without
 * either.
 */
package ru.jallatec.tit.sfrreader;

import androidx.core.content.FileProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Before each test, forgets what two libraries cache in static fields about the previous test's
 * app: FileProvider's roots (the app's folders change from test to test) and the snackbar shown
 * (its timeout died with the previous test's looper, so it would hold back every later snackbar).
 */
public class LibraryCachesReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
            field(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager").set(null, null);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure stops the setup outright rather than letting tests run with
            // the old values.
            throw new IllegalStateException(e);
        }
    }

    /**
     * setAccessible lets get and set reach private fields, and the callers' null receiver is
     * accepted because both fields are static.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
