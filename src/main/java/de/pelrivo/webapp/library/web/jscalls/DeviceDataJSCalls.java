/*
 * Builds handler messages that run AppEventBridge.typDataChanged and
 * AppEventBridge.onSyncSuccessful in the WebView, each with a JSON object argument. Each call is
 * formed by joining JS_BRIDGE_VAR with the function template and filling its %s.
 */
package de.pelrivo.webapp.library.web.jscalls;

import static de.pelrivo.webapp.library.web.jscalls.JSConstants.CALL_JS_FUNC_IN_WEBVIEW;
import static de.pelrivo.webapp.library.web.jscalls.JSConstants.JS_BRIDGE_VAR;
import static de.pelrivo.webapp.library.web.jscalls.JSConstants.JS_FUNC_ON_SYNC_SUCCESSFUL;
import static de.pelrivo.webapp.library.web.jscalls.JSConstants.JS_FUNC_TYP_DATA_CHANGED;
import static de.pelrivo.webapp.library.web.jscalls.JSConstants.TYP_DATA_CHANGED_TYP;
import static java.lang.String.format;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataJSCalls {

    public Message createTypDataChangedMessage(String typ) {
        JSONObject jsonValue = new JSONObject();
        try {
            // org.json removes the key when the value is null, so a null typ leaves the object
            // empty and the method returns null. A typ of "x" gives typDataChanged({"typ":"x"}).
            jsonValue.put(TYP_DATA_CHANGED_TYP, typ);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String valueAsString;
        if (jsonValue.length() > 0) {
            valueAsString = jsonValue.toString();
        } else {
            return null;
        }

        // The JSON is passed as the argument for %s, so percent signs inside it are not read as
        // format codes.
        String scriptStr = format(JS_BRIDGE_VAR + JS_FUNC_TYP_DATA_CHANGED, valueAsString);
        Message jsMessage = Message.obtain();
        jsMessage.what = CALL_JS_FUNC_IN_WEBVIEW;
        jsMessage.obj = scriptStr;
        return jsMessage;
    }

    public Message createOnSyncSuccessfulMessage() {
        JSONObject jsonValue = new JSONObject();

        // An empty object renders as {}, giving onSyncSuccessful({}).
        String valueAsString = jsonValue.toString();

        String scriptStr = format(JS_BRIDGE_VAR + JS_FUNC_ON_SYNC_SUCCESSFUL, valueAsString);
        Message jsMessage = Message.obtain();
        jsMessage.what = CALL_JS_FUNC_IN_WEBVIEW;
        jsMessage.obj = scriptStr;
        return jsMessage;
    }
}
