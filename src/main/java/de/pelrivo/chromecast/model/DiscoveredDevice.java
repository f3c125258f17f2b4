package de.pelrivo.chromecast.model;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

/**
 * A cast route found by discovery, as the page gets it (serialised with Gson): the device's id
 * (the same id KonsoleCastDevice carries once connected) and its name.
 */
public class DiscoveredDevice {

    public String deviceId;
    public String name;

    public DiscoveredDevice(MediaRouter.RouteInfo route) {
        CastDevice device = CastDevice.getFromBundle(route.getExtras());
        this.deviceId = device != null ? device.getDeviceId() : route.getId();
        this.name = route.getName();
    }
}
