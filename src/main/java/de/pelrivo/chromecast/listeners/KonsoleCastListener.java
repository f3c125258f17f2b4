package de.pelrivo.chromecast.listeners;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;

/**
 * What KonsoleCast reports to its user (MainActivity's castListener): the devices discovery
 * found, the session's progress and the remote player's state and position.
 */
public interface KonsoleCastListener {

    void availableCastDevices(List<DiscoveredDevice> devices);

    void onCastDeviceConnected(KonsoleCastDevice device);

    /**
     * position: the device's last playback position in ms, or -1 when unknown.
     */
    void onCastDeviceDisconnected(KonsoleCastDevice device, long position);

    void onCastDeviceConnecting(KonsoleCastDevice device);

    void onCastDeviceConnectionError(KonsoleCastDevice device);

    void onCastDeviceDisconnecting(KonsoleCastDevice device);

    /**
     * CastPlayerState ordinals and ms, in the order the page's playerChangedState takes them
     * (PlayerJSCalls.createPlayerStateChangedMessage): the state, the state before (UNKNOWN when
     * not known), the duration, the position.
     */
    void onPlayerStateChanged(int state, int oldState, long duration, long position);

    void onStreamProgressUpdate(long currPos, long duration);
}
