package de.pelrivo.chromecast.model;

import com.google.android.gms.cast.CastDevice;

/**
 * A cast device a session is (or was) connected to, as the page gets it (serialised with Gson).
 * Built without a device (or from null), id and name stay null.
 */
public class KonsoleCastDevice {

    public String deviceId;
    public String name;

    public KonsoleCastDevice() {
    }

    public KonsoleCastDevice(CastDevice device) {
        if (device != null) {
            this.deviceId = device.getDeviceId();
            this.name = device.getFriendlyName();
        }
    }
}
