package app.util;

import app.log.Logger;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Provides left/right detection for the swipe gesture
 */
public class SwipeListener
        extends GestureDetector.SimpleOnGestureListener {
    /**
     * Coordinates of the last fling; the swipe direction checks read them.
     */
    private float startX, startY, endX, endY;
    private boolean flung;

    public boolean isFlung() {
        return flung;
    }

    /**
     * @return true if the user was swiping to the left
     */
    public boolean isSwipeLeft() {
        // Mostly horizontal fling from right to left
        return (endX < startX) && Math.abs((startY - endY) / (startX - endX)) < 0.5;
    }

    /**
     * @return true if the user was swiping to the right
     */
    public boolean isSwipeRight() {
        // Mostly horizontal fling from left to right
        return (startX < endX) && Math.abs((startY - endY) / (startX - endX)) < 0.5;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Every new gesture starts as not flung, so isFlung reflects only the current gesture.
        flung = false;
        // true because all touch events must be routed through here
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without both events nothing is recorded and the gesture does not count as a fling.
        if (e1 == null || e2 == null)
            return true;
        startX = e1.getX();
        startY = e1.getY();
        endX = e2.getX();
        endY = e2.getY();
        // Slope for the log only; under 0.01 px of horizontal travel a large constant replaces the
        // division. e.g. from (100, 50) to (20, 70): tg = -20 / 80 = -0.25, a left swipe since
        // |tg| < 0.5.
        float tg = Math.abs(startX - endX) > 0.01 ? (startY - endY) / (startX - endX) : 9999999f;
        Logger.debug("onFling: tg: %f, %s %s", tg, e1.toString(), e2.toString());
        flung = true;

        return false;
    }
}
