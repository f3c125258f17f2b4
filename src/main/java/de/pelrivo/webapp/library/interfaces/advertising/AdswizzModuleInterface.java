/*
 * Declares the hooks an ad module gets from playback: an enabled check, player start and stop,
 * stream metadata, a companion view and a decorated stream URL.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.view.ViewGroup;

public interface AdswizzModuleInterface {
    boolean isAdswizzEnabled();
    void adswizzOnPlayerStarted(String streamingUrl);
    void adswizzOnPlayerStopped();
    void adswizzOnMetadata(String meta, String streamTitle);
    void adswizzAddCompanionViewToLayout(ViewGroup container);
    String adswizzDecorateURL(String streamURL);
}
