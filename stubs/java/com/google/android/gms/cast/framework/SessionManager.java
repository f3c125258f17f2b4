package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import de.pelrivo.chromecast.standin.CastReceiverStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the Cast framework's SessionManager (not the real thing; the real one lives in
 * Google Play services, which is not on this host). As there, a session follows MediaRouter's
 * route selection: selecting a cast route (chooser dialog, or startSession with a cast intent)
 * starts a CastSession with that route's device, unselecting it ends the session. Listeners get
 * starting → started (once the device is connected) and ending → ended. Only what KonsoleCast calls.
 */
public class SessionManager {

    static final String ROUTE_ID_KEY = "CAST_INTENT_TO_CAST_ROUTE_ID_KEY";

    private final Context context;
    private final CastOptions castOptions;
    private final List<Object[]> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager(Context context, CastOptions castOptions) {
        this.context = context;
        this.castOptions = castOptions;
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        MediaRouter.getInstance(context).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                CastReceiverStandIn receiver = CastReceiverStandIn.find(device);
                if (receiver != null) startSession(device, receiver);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (currentSession != null) endCurrentSession(true);
            }
        });
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener == null) throw new NullPointerException("SessionManagerListener can't be null");
        listeners.add(new Object[]{listener, sessionClass});
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i)[0] == listener) listeners.remove(i);
        }
    }

    /** A cast intent names the route to connect to (extra CAST_INTENT_TO_CAST_ROUTE_ID_KEY). */
    public void startSession(Intent intent) {
        Bundle extras = intent.getExtras();
        String routeId = extras == null ? null : extras.getString(ROUTE_ID_KEY);
        if (routeId == null) return;
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
            if (route.getId().equals(routeId)) route.select();
        }
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : listenersFor(session)) l.onSessionEnding(session);
        session.disconnect(stopCasting);
        currentSession = null;
        for (SessionManagerListener<CastSession> l : listenersFor(session)) l.onSessionEnded(session, 0);
    }

    private void startSession(CastDevice device, CastReceiverStandIn receiver) {
        if (currentSession != null) endCurrentSession(true);
        final String sessionId = UUID.randomUUID().toString();
        final CastSession session = new CastSession(context, castOptions, sessionId, device, receiver);
        currentSession = session;
        for (SessionManagerListener<CastSession> l : listenersFor(session)) l.onSessionStarting(session);
        // the device connects a moment later
        new android.os.Handler(context.getMainLooper()).post(() -> {
            if (currentSession != session) return;
            session.connect();
            for (SessionManagerListener<CastSession> l : listenersFor(session)) l.onSessionStarted(session, sessionId);
        });
    }

    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<CastSession>> listenersFor(Session session) {
        List<SessionManagerListener<CastSession>> out = new ArrayList<>();
        for (Object[] l : listeners) {
            if (((Class<?>) l[1]).isInstance(session)) out.add((SessionManagerListener<CastSession>) l[0]);
        }
        return out;
    }
}
