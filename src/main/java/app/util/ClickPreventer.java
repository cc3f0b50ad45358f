package app.util;

import app.log.Logger;

import java.util.HashMap;

/**
 * Counters rapid repeat of user actions
 */
public class ClickPreventer {
    private final HashMap lastClicks;

    public ClickPreventer() {
        lastClicks = new HashMap();
    }

    /**
     * Check whatever same click event was occurred just milliseconds ago.
     * Last click time is always updated
     *
     * @param key Unique identifier
     * @return Whether same key request occurred recently
     */
    public boolean preventRepeat(String key) {
        final long now = System.currentTimeMillis();
        boolean result = false;
        // put stores now and returns the previous time, so even a blocked click restarts the 600
        // ms window; e.g. clicks at 0, 500 and 1000 ms: the last two are blocked.
        Long last = (Long) lastClicks.put(key, now);
        if (last != null) {
            // 0.6 sec prevent
            result = (now - last) < 600;
        }
        if (result) {
            Logger.info("DCPreventer %s prevented", key);
        }
        return result;
    }
}
