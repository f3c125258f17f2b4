/*
 * Starts a tracking session with an offer identifier read from a Bundle, and logs lifecycle, media
 * and view events through static IOLSession calls. startSession must run before the helper reports
 * initialized. The event methods keep no state of their own.
 */
package de.pelrivo.analytics_daltalix;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Objects;

import de.daltalix.lib.IOLEventType;
import de.daltalix.lib.IOLSession;

public class DaltaLixHelper {

    public static final String DALTALIX_OFFER_IDENTIFIER = "iol.offer.identifier";

    public String offerIdentifier = null;

	public boolean initialized = false;

    public DaltaLixHelper(Bundle bundle) {
        // A missing entry stays null. Any non-string value is stored as its string form.
        offerIdentifier = Objects.toString(bundle.get(DALTALIX_OFFER_IDENTIFIER), null);

    }

    /**
     * The identifier may be null when the Bundle lacked it. initialized is set only after
     * initIOLSession returns, so a throw leaves it false.
     */
    public void startSession(Context context) {
        IOLSession.initIOLSession(context, offerIdentifier, false);
        initialized = true;
    }

    public void notifyActivityStart() {
        IOLSession.onActivityStart();
    }

    public void notifyActivityStop() {
        IOLSession.onActivityStop();
    }


    public void trackAudioPlay(String title, @Nullable String genre) {
        IOLSession.logEvent(IOLEventType.AudioPlay, title, genre);
    }

    public void trackVideoPlay(String title, @Nullable String genre) {
        IOLSession.logEvent(IOLEventType.VideoPlay, title, genre);
    }

    /**
     * Stop events carry no title or genre, unlike the play events.
     */
    public void trackAudioStop() {
        IOLSession.logEvent(IOLEventType.AudioStop);
    }

    public void trackVideoStop() {
        IOLSession.logEvent(IOLEventType.VideoStop);
    }

    public void trackView(String title, @Nullable String name) {
        IOLSession.logEvent(IOLEventType.ViewAppeared, title, name);
    }

    public boolean isInitalized(){
        return initialized;
    }
}
