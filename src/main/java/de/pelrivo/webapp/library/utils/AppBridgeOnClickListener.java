/*
 * Forwards a dialog button click to JavaScript, passing the callback id given at construction and
 * the clicked button's which value to the JavaScriptDispatcher singleton.
 */
package de.pelrivo.webapp.library.utils;

import android.content.DialogInterface;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class AppBridgeOnClickListener implements DialogInterface.OnClickListener {

    public String callbackId;

    public AppBridgeOnClickListener(String callbackId) {
        this.callbackId = callbackId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        JavaScriptDispatcher.getInstance().dispatchDialogButtonClicked(callbackId, which);
    }
}
