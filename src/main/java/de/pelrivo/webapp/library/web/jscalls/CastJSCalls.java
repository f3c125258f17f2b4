/*
 * Turns cast events into handler messages whose what is CALL_JS_FUNC_IN_WEBVIEW and whose obj is a
 * javascript: URL calling an AppEventBridge function with a JSON argument. The dispatcher then
 * sends or queues these messages. The function names are written inline here, so editing the
 * matching JSConstants entries does not change them.
 */
package de.pelrivo.webapp.library.web.jscalls;

import static de.pelrivo.webapp.library.web.jscalls.JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
import static de.pelrivo.webapp.library.web.jscalls.JSConstants.CAST_DEVICE_ID_KEY;
import static java.lang.String.format;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

import android.os.Message;

import com.google.gson.Gson;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CastJSCalls {

    public Message createCastDevicesAvailableMessage(List<DiscoveredDevice> deviceList) {
        // Gson renders an empty list as [] and a null list as null, giving
        // castDevicesAvailable([]) or castDevicesAvailable(null).
        String scriptStr = format("javascript:AppEventBridge.castDevicesAvailable(%s)", new Gson().toJson(deviceList));

        Message jsMessage = Message.obtain();
        jsMessage.what = CALL_JS_FUNC_IN_WEBVIEW;
        jsMessage.obj = scriptStr;
        return jsMessage;
    }

    public Message createCastDeviceConnectedMessage(KonsoleCastDevice connectedDevice) {
        String jsonStr;
        // A device with neither id nor name is sent as {}. A null device goes through Gson and
        // becomes the literal null.
        if(connectedDevice != null && isEmpty(connectedDevice.deviceId) && isEmpty(connectedDevice.name)){
            jsonStr = "{}";
        }else{
            jsonStr = new Gson().toJson(connectedDevice);
        }
        String scriptStr = format("javascript:AppEventBridge.castDeviceConnected(%s)", jsonStr);

        Message jsMessage = Message.obtain();
        jsMessage.what = CALL_JS_FUNC_IN_WEBVIEW;
        jsMessage.obj = scriptStr;
        return jsMessage;
    }

    public Message createCastDeviceDisconnectedMessage(KonsoleCastDevice disconnectedDevice) {
        // A null device or an empty id still yields a payload, {"deviceId":""}, so the page gets
        // the key even then.
        String deviceId = "";
        if(disconnectedDevice != null && isNotEmpty(disconnectedDevice.deviceId)) {
            deviceId = disconnectedDevice.deviceId;
        }

        JSONObject jsonValue = new JSONObject();

        try {
            jsonValue.put(CAST_DEVICE_ID_KEY, deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String valueAsString;
        if(jsonValue.length() > 0) {
            valueAsString = jsonValue.toString();
        }else{
            // Only reached if the put failed, and the dispatcher then returns false for this null
            // message.
            return null;
        }

        String scriptStr = format("javascript:AppEventBridge.castDeviceDisconnected(%s)", valueAsString);

        Message jsMessage = Message.obtain();
        jsMessage.what = CALL_JS_FUNC_IN_WEBVIEW;
        jsMessage.obj = scriptStr;
        return jsMessage;
    }

}
