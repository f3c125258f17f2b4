/*
 * Process-wide hub that turns native events into JavaScript calls for the WebView. Each dispatch
 * method has a JSCalls builder make a message, then either sends it on the handler or parks it in
 * the handler's queue. Two flags gate this flow under the object's lock: jsFuncCallsAllowed
 * decides whether a call is made at all, and ready decides whether it is posted now or queued
 * until setReady(true) flushes the queue in order. init must run before getInstance is used, and
 * clean tears everything down. onWebViewPause stops calls and drops pending ones while keeping the
 * instance.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

public class JavaScriptDispatcher {

    /**
     * Set by init and nulled by clean, so getInstance returns null before init and after clean.
     */
    public static JavaScriptDispatcher instance;
    public JSCallsHandler handler;
    /**
     * While false, messages are queued; while true, they are posted at once.
     */
    public boolean ready = false;
    /**
     * Starts false, so a new instance drops every gated dispatch until allowJSFuncCalls(true) is
     * called.
     */
    public boolean jsFuncCallsAllowed = false;


    public static void init(final Looper loop, final Handler.Callback callback)
    {
        // A second init replaces the instance without cleaning the old one, whose handler keeps
        // any messages already posted.
        instance = new JavaScriptDispatcher();
        // The handler runs on the given looper and passes each message to the callback, which sees
        // what CALL_JS_FUNC_IN_WEBVIEW and the script string in obj.
        instance.handler = new JSCallsHandler(loop, callback);
        instance.ready = false;
    }

    public static void clean()
    {
        if(instance != null) {
            // under the lock of the dispatch methods, which return false from now on
            synchronized (instance) {
                instance.ready = false;
                instance.jsFuncCallsAllowed = false;

                // Both posted and queued messages are dropped, so no script built before clean
                // reaches the WebView.
                instance.handler.removeCallbacksAndMessages(null);
                instance.handler.clearQueue();
                instance.handler = null;
            }
            // Cleared after the lock is released, and getInstance returns null from here on.
            instance = null;
        }
    }

    public static JavaScriptDispatcher getInstance()
    {
        return instance;
    }

    /**
     * A locked read, so the caller sees the latest value written by setReady.
     */
    public boolean isReady() {
        synchronized (this) {
            return ready;
        }
    }

    public void setReady(boolean newReady) {
        // Holding the lock across the flush keeps dispatch methods waiting, so no new message can
        // overtake the queued ones.
        synchronized (this) {

            ready = newReady;

            // Going to false only changes the flag, and messages already posted stay on the
            // looper.
            if (ready) {
                handler.flushQueue(); // send all the queued calls
                // The flush loop already empties the queue. This clear also drops anything that a
                // caller without the lock added in the meantime.
                handler.clearQueue();
            }
        }
    }

    /**
     * Setting false makes every gated dispatch return false and drop its event. It does not touch
     * messages already queued or posted.
     */
    public void allowJSFuncCalls(boolean allow) {
        synchronized (this) {
            jsFuncCallsAllowed = allow;
        }
    }

    public boolean isAllowJSFuncCalls() {
        synchronized (this) {
            return jsFuncCallsAllowed;
        }
    }

    public void onWebViewPause() {
        synchronized (this) {
            // Both calls take this same lock again, which Java monitors allow. Events arriving
            // during the pause are dropped, not queued, and pending ones are removed, so after
            // resuming the page only sees new events once calls are allowed again.
            allowJSFuncCalls(false);
            removeHandlerMessages();
        }
    }

    public void removeHandlerMessages() {
        synchronized (this) {
            // Removes every message and callback on this handler, not only JS calls. A cleaned
            // instance has no handler and nothing left to remove.
            if (handler == null) {
                return;
            }
            handler.removeCallbacksAndMessages(null);
            handler.clearQueue();

        }
    }

    /**
     * Does no gating and takes no lock of its own; the dispatch methods call it while holding this
     * object's lock. It returns true once the message is posted or queued, which says nothing
     * about whether the script ran. A null message, such as the one built for a null typ in
     * typDataChanged, returns false.
     */
    public final boolean sendOrQueueMessage(Message jsMessage) {

        if (jsMessage == null) {
            return false;
        }

        // Reads the field directly. For example, with ready false, three dispatches land in the
        // queue and setReady(true) posts them in that same order.
        if (ready) {
            handler.sendMessage(jsMessage);
        } else {
            handler.enqueue(jsMessage);
        }
        return true;
    }

    /**
     * Every dispatch method follows one pattern: return false if calls are not allowed, otherwise
     * build a fresh JSCalls object, create the message and pass it to sendOrQueueMessage. Being
     * synchronized, these methods serialize with clean, setReady and the flag methods.
     */
    public synchronized boolean dispatchDialogButtonClicked(String callback, int buttonCode)
    {
        if (!isAllowJSFuncCalls()) return false;

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createButtonPressedMessage(callback, buttonCode));
    }

    public synchronized boolean dispatchPlayerStateChangeFunction(PlayerState state, PlayerState oldState, long duration,
                                                                  long position, long bufferLength, long bufferPosition,
                                                                  String tag, boolean hasNext, boolean hasPrevious) {
        if (!isAllowJSFuncCalls()) return false;

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPlayerStateChangedMessage(state, oldState, duration, position, bufferLength, bufferPosition, tag, hasNext, hasPrevious));
    }

    /**
     * The short form passes tag "" and 0 for both buffer values.
     */
    public synchronized boolean dispatchPlayerPositionFunction(long position, long duration, boolean hasNext, boolean hasPrevious) {
        // Delegates under the lock it already holds, so the allow check runs once, in the long
        // form.
        return dispatchPlayerPositionFunction(position, duration, "", 0L, 0L, hasNext, hasPrevious);
    }

    public synchronized boolean dispatchPlayerPositionFunction(long position, long duration, String tag, long bufferLength,
                                                               long bufferPosition, boolean hasNext, boolean hasPrevious) {
        if (!isAllowJSFuncCalls()) return false;

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPlayerPositionMessage(position, duration, tag, bufferLength, bufferPosition, hasNext, hasPrevious));
    }

    public synchronized boolean dispatchPlayerFinishedFunction(String reason, String tag) {
        if (!isAllowJSFuncCalls()) return false;

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPlayerFinishedMessage(reason, tag));
    }

    public synchronized boolean dispatchPlayerConnectedFunction() {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPlayerConnectedMessage());
    }

    /**
     * The network and deeplink events are built by PlayerJSCalls as well.
     */
    public synchronized boolean dispatchNetworkStatusChanged(String status) {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createNetworkStatusChangedMessage(status));
    }

    public synchronized boolean dispatchDeeplinkReceived(String deeplink) {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createDeeplinkReceivedMessage(deeplink));
    }

    public synchronized boolean dispatchPlayerMetaFunction(String title) {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPlayerMetaMessage(title));
    }

    public synchronized boolean dispatchPlayerErrorFunction(String error) {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPlayerErrorMessage(error));
    }

    /**
     * The Bundle describes the new item, and PlayerJSCalls builds the payload from it together
     * with the playlist flags.
     */
    public synchronized boolean dispatchCurrentPlayerItemChangedMessage(Bundle item, boolean hasNext, boolean hasPrevious)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPlayerNextItemStartedMessage(item, hasNext, hasPrevious));
    }

    public synchronized boolean dispatchStreamVolumeChanged(double volume)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createStreamVolumeChangedMessage(volume));
    }

    public synchronized boolean dispatchPlayerSleepTimerMessage(String state, long expiresIn)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createSleepTimerMessage(state, expiresIn));
    }

    public synchronized boolean onBackPressed()
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createOnBackPressedMessage());
    }

    public synchronized boolean dispatchNotificationMessage(String payload, boolean isOpened)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createNotificationMessage(payload, isOpened));
    }

    /**
     * Used by the in-app browser's close hook; the callback name and result go to
     * createCallbackMessage as passed in.
     */
    public synchronized boolean dispatchOnAppBrowserClosed(String callback, String result)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createCallbackMessage(callback, result));
    }

    /**
     * The script string is handed to createScriptMessage as passed in.
     */
    public synchronized boolean dispatchCustomJSCallback(String script)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createScriptMessage(script));
    }

    public synchronized boolean dispatchOnAppResumeMessage()
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createOnAppResumeMessage());
    }

    public synchronized boolean dispatchOnConfigChangedMessage(Map<String, String> appConfig)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createOnConfigChangedMessage(appConfig));
    }

    /**
     * A null typ yields a null message from DeviceDataJSCalls, so this returns false even when
     * calls are allowed.
     */
    public synchronized boolean dispatchDataChangedFunction(String typ) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        DeviceDataJSCalls jsCalls = new DeviceDataJSCalls();
        return sendOrQueueMessage(jsCalls.createTypDataChangedMessage(typ));
    }

    public synchronized boolean dispatchOnSyncSuccessfulFunction() {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        DeviceDataJSCalls jsCalls = new DeviceDataJSCalls();
        return sendOrQueueMessage(jsCalls.createOnSyncSuccessfulMessage());
    }

    /**
     * The four download methods pass the page's callback name and download id to PlayerJSCalls.
     * The paused and progress methods also pass a progress string.
     */
    public synchronized boolean dispatchDownloadCompleteFunction(String callback, String downloadID)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createDownloadCompleteMessage(callback, downloadID));
    }

    public synchronized boolean dispatchSendAdvertisingIdOnAppStart(String advId)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createAdvertisingIdMessage(advId));
    }

    public synchronized boolean dispatchDownloadCanceledFunction(String callback, String downloadID)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createDownloadCanceledMessage(callback, downloadID));
    }

    public synchronized boolean dispatchDownloadFailedFunction(String callback, String downloadID)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createDownloadFailedMessage(callback, downloadID));
    }

    public synchronized boolean dispatchDownloadPausedFunction(String callback, String downloadID, String progress)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createDownloadPausedMessage(callback, downloadID, progress));
    }

    public synchronized boolean dispatchDownloadProgressFunction(String callback, String downloadID, String progress)
    {
        if (!isAllowJSFuncCalls()) return false;


        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createDownloadProgressMessage(callback, downloadID, progress));
    }

    /**
     * A null device is not rejected here, and CastJSCalls renders it as null for the page.
     */
    public synchronized boolean dispatchDeviceConnectedMessage(KonsoleCastDevice connectedDevice) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        CastJSCalls jsCalls = new CastJSCalls();
        return sendOrQueueMessage(jsCalls.createCastDeviceConnectedMessage(connectedDevice));
    }

    /**
     * A null device is sent with an empty deviceId rather than dropped.
     */
    public synchronized boolean dispatchDeviceDisconnectedMessage(KonsoleCastDevice disconnectedDevice) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        CastJSCalls jsCalls = new CastJSCalls();
        return sendOrQueueMessage(jsCalls.createCastDeviceDisconnectedMessage(disconnectedDevice));
    }

    /**
     * An empty list still goes out as [], so the page is told that no devices are available.
     */
    public synchronized boolean dispatchCastDevicesAvailableMessage(List<DiscoveredDevice> devicesAvailable) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        CastJSCalls jsCalls = new CastJSCalls();
        return sendOrQueueMessage(jsCalls.createCastDevicesAvailableMessage(devicesAvailable));
    }

    /**
     * Picker results reach PlayerJSCalls as the library's ChosenFile, ChosenImage or ChosenVideo
     * objects.
     */
    public synchronized boolean dispatchSelectMediaClicked(String callback, ChosenFile file) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createChosenFileMessage(callback, file));
    }

    public synchronized boolean dispatchTakePictureClicked(String callback, ChosenImage image) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createChosenImageMessage(callback, image));
    }

    public synchronized boolean dispatchTakeVideoClicked(String callback, ChosenVideo video) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createChosenVideoMessage(callback, video));
    }

    /**
     * Unlike the other dispatch methods, this one and dispatchSelectMediaClickedCameraX skip the
     * allow check. Their messages are therefore posted or queued even while calls are blocked.
     */
    public synchronized boolean dispatchTakePictureClickedCameraX(String callback, String picUrl) {
        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPictureUrlMessage(callback, picUrl));

    }

    public synchronized boolean dispatchSelectMediaClickedCameraX(String callback, String picUrl) {
        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createPictureChosenMessage(callback, picUrl));

    }

    /**
     * The four upload methods pass the upload info straight to PlayerJSCalls, which builds the
     * payload; the completion and error methods also pass the server response.
     */
    public synchronized boolean dispatchMediaUploadCanceled(String callback, UploadInfo uploadInfo) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createMediaUploadCanceledMessage(callback, uploadInfo));
    }

    public synchronized boolean dispatchMediaUploadCompleted(String callback, UploadInfo uploadInfo, ServerResponse serverResponse) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createMediaUploadCompletedMessage(callback, uploadInfo, serverResponse));
    }

    public synchronized boolean dispatchMediaUploadError(String callback, UploadInfo uploadInfo, ServerResponse serverResponse) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createMediaUploadErrorMessage(callback, uploadInfo, serverResponse));
    }

    public synchronized boolean dispatchMediaUploadOnProgress(String callback, UploadInfo uploadInfo) {

        if (!isAllowJSFuncCalls()) {
            return false;
        }

        PlayerJSCalls jsCalls = new PlayerJSCalls();
        return sendOrQueueMessage(jsCalls.createMediaUploadProgressMessage(callback, uploadInfo));
    }

}
