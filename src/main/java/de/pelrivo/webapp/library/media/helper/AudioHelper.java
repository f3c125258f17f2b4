/*
 * Wraps an audio picker: pickAudio starts the selection, and the returned Intent goes to
 * setIntentData so the picker can report the chosen audio through the constructor's callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.AudioPicker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;

public class AudioHelper {

    public final AudioPicker picker;

    public AudioHelper(Activity activity, AudioPickerCallback callback) {
        picker = new AudioPicker(activity);
        picker.setAudioPickerCallback(callback);
    }

    public void pickAudio() {
        if (picker != null) {
            picker.pickAudio();
        }
    }

    public void setIntentData(Intent intent) {
        if (picker != null) {
            picker.submit(intent);
        }
    }
}
