/*
 * A mutable holder that pairs a download Bundle with a map of arguments so both travel as one
 * object. The constructor and setters store the references as given, with no copying or null
 * checks.
 */
package de.pelrivo.webapp.library.utils;

import android.os.Bundle;

import java.util.Map;

public class DownloadInfoContainer {

    public Bundle downloadBundle;
    public Map<String, Object> args;

    public DownloadInfoContainer(Bundle downloadBundle, Map<String, Object> args) {
        this.downloadBundle = downloadBundle;
        this.args = args;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public Bundle getDownloadBundle() {
        return downloadBundle;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public void setDownloadBundle(Bundle downloadBundle) {
        this.downloadBundle = downloadBundle;
    }

}
