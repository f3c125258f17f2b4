/*
 * Turns raw device angles from OrientationEventListener into portrait/landscape switches and
 * reports each switch to the one registered listener. It keeps the current orientation and the
 * previous angle. An orientation of 0 means "not yet known", and the first valid reading fills it
 * from the resource configuration. getInstance shares one instance, built with the context of its
 * first call.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

public class OrientationManager extends OrientationEventListener {

    public interface OrientationChangeListener {

        void onOrientationChanged(int newOrientation);
    }

    public Context context;
    public int lastAngle;

    public int orientation;
    public OrientationChangeListener listener;
    public static OrientationManager instance = null;

    public OrientationManager(Context context) {
        super(context);
        this.context = context;
    }

    public static OrientationManager getInstance(Context context) {
        if (OrientationManager.instance == null) {
            OrientationManager.instance = new OrientationManager(context);
        }

        return OrientationManager.instance;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void onOrientationChanged(int angle) {

        if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

        // The first valid reading seeds the state from the current configuration and reports it
        // once, so the listener gets a starting value before any switch.
        if (orientation == 0) {
            orientation = context.getResources().getConfiguration().orientation;
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Switches to portrait when the angle crosses into the band around 0 from either side.
            // For example, lastAngle 15 then angle 8 switches, and lastAngle 300 then angle 355
            // switches. Angles between 11 and 349 keep landscape.
            if ((lastAngle > 10 && angle <= 10)
                    || (lastAngle < 350 && lastAngle > 270 && angle >= 350)) {

                if (listener != null) {
                    listener.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
                }
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Switches to landscape when the angle crosses 90 going up, for example 80 then 95, or
            // crosses 280 going down, for example 290 then 275. The gap to the portrait band stops
            // small wobbles from flipping back and forth.
            if ((lastAngle < 90 && angle >= 90 && angle < 270)
                    || (lastAngle > 280 && angle <= 280 && angle > 180)) {

                if (listener != null) {
                    listener.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE);
                }
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        // Updated only after both checks, so each check compares against the previous reading.
        // Unknown angles return early and leave the last valid angle in place.
        lastAngle = angle;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setOrientationChangedListener(OrientationChangeListener listener) {
        this.listener = listener;
    }
}
