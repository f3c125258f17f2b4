package de.pelrivo.webapp.library.utils;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects if a two-finger double-tap has been executed. Unlike other methods, which
 * apply gesture detection listeners, this one uses the <code>onTouchEvent</code>.
 *
 */
public abstract class TwoFingerDoubleTapDetector {

    /** Rough timeout to consider a second tap as the double tap. */
    public static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout() + 100;

    /** Indicates when a gesture has been started. */
    public long lastTapTime = 0L;

    /** Indicates whether the first touch action was released. */
    public boolean firstTapReleased = false;

    /** <code>ACTION_POINTER_UP</code> counts the released fingers. */
    public byte tapCount = 0;

    /** (Re-)starts tracking gesture */
    public final void startGesture(long tapTime) {
        lastTapTime = tapTime;
        firstTapReleased = false;
        tapCount = 0;
    }

    /**
     * Classifies a sequence of touches as a two-finger double-tap.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:

                // Consider a double tap.
                if (lastTapTime == 0 || event.getEventTime() - lastTapTime > doubleTapTimeout) {
                    // A new gesture starts when none is being tracked or its first touch is older
                    // than the timeout. Otherwise this down is the second tap of the same gesture.
                    // Timing is measured from the first touch's down time.
                    startGesture(event.getDownTime());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:

                // The pointer count still includes the finger being lifted, so 2 means one finger
                // of a two-finger touch lifted. Two two-finger taps give tapCount 2.
                if (event.getPointerCount() == 2) {
                    tapCount++;
                }

                // More fingers than we want always resets tracking for a gesture.
                else {
                    // Clearing lastTapTime forces the next ACTION_DOWN to start a fresh gesture.
                    lastTapTime = 0L;
                }
                // Returning false leaves the event unconsumed.
                return false;
            case MotionEvent.ACTION_UP:
                // The first ACTION_UP only marks the end of the first tap. The second ACTION_UP
                // decides the outcome.
                if (!firstTapReleased) {
                    firstTapReleased = true;
                    return false;
                }
                else if ((tapCount == 2) && (event.getEventTime() - lastTapTime < doubleTapTimeout)) {

                    // Fires only when tapCount is exactly 2 and the second lift is within the
                    // window from the first touch. With a 300 ms system timeout, the window is 400
                    // ms.
                    onTwoFingerDoubleTap();
                    // Reset to start a new gesture sequence.
                    lastTapTime = 0L;
                    return true;
                }
        }
        return false;
    }

    /**
     * Called from onTouchEvent, on the thread that delivers the touch events.
     */
    public abstract void onTwoFingerDoubleTap();
}
