/*
 * Keeps a sorted map of event counts in memory, merges in stored counts at most once per instance,
 * and writes the merged totals back. init adds the SharedPreferences counts, and restoreState adds
 * the instance-state copy only when nothing was loaded yet. The loaded flag keeps either source
 * from being added twice. release calls init first, so the totals it writes always include the
 * stored counts. getLicenseInfo reports the licence description, then one "name: count" line per
 * event in name order.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.TreeMap;

import ru.jallatec.tit.sfrreader.TeamsListActivity;

/**
 * Counts the app's usage events by name; the counts are kept in SharedPreferences and in the
 * instance state, and reported with the licence in force.
 */
public class DataHelper {
    private final TreeMap<String, Integer> counts = new TreeMap<>();
    private boolean loaded;

    private void add(String event, int n) {
        Integer c = counts.get(event);
        // A new event starts at n, and an existing one grows by n.
        counts.put(event, c == null ? n : c + n);
    }

    private void addAll(Map<String, ?> stored) {
        loaded = true;
        for (Map.Entry<String, ?> e : stored.entrySet())
            if (e.getValue() instanceof Integer) add(e.getKey(), (Integer) e.getValue());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("usageStat", Context.MODE_PRIVATE);
    }

    /** Adds the stored counts once per process. */
    public synchronized void init(Context context) {
        if (!loaded) addAll(prefs(context).getAll());
    }

    /** Counts one usage event. */
    public synchronized void setLicenseName(String event) {
        add(event, 1);
    }

    public synchronized String getLicenseInfo() {
        StringBuilder sb = new StringBuilder(TeamsListActivity.license.describe());
        for (Map.Entry<String, Integer> e : counts.entrySet())
            sb.append('\n').append(e.getKey()).append(": ").append(e.getValue());
        return sb.toString();
    }

    /** Loads the licence saved for the device account, if none is loaded yet. */
    public void checkLicense(AppCompatActivity activity) {
        TeamsListActivity.loadLicense(activity);
    }

    /** Stores the counts. */
    public synchronized void release(Context context) {
        init(context);
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, Integer> e : counts.entrySet())
            editor.putInt(e.getKey(), e.getValue());
        // apply writes asynchronously; the map is kept, so counting goes on from the stored
        // totals.
        editor.apply();
    }

    public synchronized void saveState(Bundle bundle) {
        // A copy is stored, so later counting does not change the saved bundle.
        bundle.putSerializable("usageStat", new TreeMap<>(counts));
    }

    /** Takes the saved counts when the stored ones were not read in this process. */
    @SuppressWarnings("unchecked")
    public synchronized void restoreState(Bundle bundle) {
        Map<String, ?> saved = bundle != null ? (Map<String, ?>) bundle.getSerializable("usageStat") : null;
        if (!loaded && saved != null) addAll(saved);
    }
}
