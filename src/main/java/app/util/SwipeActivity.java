package app.util;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import ru.jallatec.tit.sfrreader.BasePermActivity;

/**
 * handleTouch returns false until onCreate has built the listener and detector, so subclasses must
 * call super.onCreate first.
 */
abstract public class SwipeActivity extends BasePermActivity {
    protected GestureDetectorCompat gestureDetector;
    protected SwipeListener swipeListener;

    /**
     * When touch event occurred, handles swipe gesture
     * @param ev Motion event
     * @return Whether the event ended in a fling
     */
    protected boolean handleTouch(MotionEvent ev) {
        if (swipeListener == null || gestureDetector == null)
            return false;

        // The detector calls onDown, which clears the fling flag, and onFling, which sets it, so
        // the flag describes the gesture this event belongs to.
        gestureDetector.onTouchEvent(ev);
        if (swipeListener.isFlung())
            return true;

        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeListener = new SwipeListener();
        gestureDetector = new GestureDetectorCompat(this, swipeListener);
    }
}
