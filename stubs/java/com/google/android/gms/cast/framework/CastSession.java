package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.internal.zzap;

import de.pelrivo.chromecast.standin.CastReceiverStandIn;

/**
 * A stand-in for the Cast framework's CastSession (not the real thing; the real one connects
 * through Google Play services, which is not on this host). Connected, it hands out the real
 * RemoteMediaClient, whose media channel reaches the stand-in device (CastReceiverStandIn).
 * Only what KonsoleCast calls.
 */
public class CastSession extends Session {

    private final CastDevice castDevice;
    private final CastReceiverStandIn receiver;
    private RemoteMediaClient remoteMediaClient;
    private boolean connected;

    CastSession(Context context, CastOptions options, String sessionId, CastDevice device, CastReceiverStandIn receiver) {
        super(context, CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()), sessionId);
        this.castDevice = device;
        this.receiver = receiver;
    }

    void connect() {
        receiver.connect();
        remoteMediaClient = new RemoteMediaClient(new zzap(null));
        remoteMediaClient.zzo(receiver);
        receiver.zzi(remoteMediaClient.getNamespace(), remoteMediaClient);
        connected = true;
        remoteMediaClient.requestStatus();
    }

    void disconnect(boolean stopCasting) {
        if (stopCasting && remoteMediaClient != null && remoteMediaClient.hasMediaSession()) remoteMediaClient.stop();
        if (remoteMediaClient != null) remoteMediaClient.zzo(null);
        receiver.zzg(CastReceiverStandIn.MEDIA_NAMESPACE);
        connected = false;
        remoteMediaClient = null;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    protected void start(Bundle routeInfoExtra) {
    }

    @Override
    protected void resume(Bundle routeInfoExtra) {
    }

    @Override
    protected void end(boolean stopCasting) {
    }
}
