/*
 * Turns web-bridge subcommands into native actions on the Android side. The subcommand name is
 * matched case-insensitively and routed to one handler. Most handlers check the params map, copy
 * the accepted values into a Bundle and post a Message with an action code to the inherited
 * generalHandler. They then return a success, missing-parameter or wrong-type response at once, so
 * the native work runs later, when that handler processes the message. getInit, getNetworkStatus
 * and createJwt instead work out their answer on the spot and return it in the map, using
 * generalHandler's mContext where a Context is needed.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;

public class SystemCommands extends SubCommandInterface {

    /**
     * Each of these strings is used twice: as the request key read from params and as the Bundle
     * key under which the value reaches the message handler.
     */
    public static final String APP_BROWSER_KEY_URL = "url";
    public static final String APP_BROWSER_KEY_SHOW_NAVI = "showNavi";
    public static final String APP_BROWSER_KEY_SHOW_REFRESH = "showRefresh";
    public static final String APP_BROWSER_KEY_SHOW_HOME = "showHome";
    public static final String APP_BROWSER_KEY_SHOW_SHARE = "showShare";
    public static final String APP_BROWSER_KEY_OPEN_LINKS_EXTERN = "openLinksExtern";
    public static final String APP_BROWSER_KEY_CALLBACK = "callback";
    public static final String APP_BROWSER_KEY_TITLE = "title";

    public static final String NATIVE_VIEW_KEY_NAME = "name";

    public static final String SHARE_KEY_URL = "url";
    public static final String SHARE_KEY_IMAGE = "image";
    public static final String SHARE_KEY_MAIL = "mail";
    public static final String SHARE_KEY_TITLE = "title";
    public static final String SHARE_KEY_TEXT = "text";
    public static final String SHARE_KEY_PHONE = "phone";

    /**
     * A plain string under "btn" is passed on as is, while a list under "btn" is split over the
     * three keys below it.
     */
    public static final String INFO_KEY_BTN = "btn";
    public static final String INFO_KEY_BTN_POSITIVE = "btn_positive";
    public static final String INFO_KEY_BTN_NEGATIVE = "btn_negative";
    public static final String INFO_KEY_BTN_NEUTRAL = "btn_neutral";
    public static final String INFO_KEY_TITLE = "title";
    public static final String INFO_KEY_TEXT = "text";
    public static final String INFO_KEY_CALLBACK = "callback";

    public static final String EXTERNAL_BROWSER_KEY_URL = "url";

    public static final String JWT_KEY_PAYLOAD = "payload";

    /**
     * Keys of the map that getInit returns to the web side; apart from the three push
     * configuration entries, each value is put as a String.
     */
    public static final String GET_INIT_KEY_OS = "os";
    public static final String GET_INIT_KEY_OS_VER = "osver";
    public static final String GET_INIT_KEY_IS_PLAYING = "isPlaying";
    public static final String GET_INIT_KEY_LAST_SYNC = "lastSync";
    public static final String GET_INIT_KEY_APP_BUNDLE_ID = "appBundleId";
    public static final String GET_INIT_KEY_APP_VER = "appVer";
    public static final String GET_INIT_KEY_PUSH_KEY = "pushKey";
    public static final String GET_INIT_KEY_DEV_KEY = "devKey";
    public static final String GET_INIT_KEY_USER_CODE = "userCode";
    public static final String GET_INIT_KEY_FRAMEWORK_VER = "fwver";

    /**
     * The three values of the single "status" entry returned by getNetworkStatus.
     */
    public static final String GET_NETWORK_STATUS_KEY = "status";
    public static final String GET_NETWORK_STATUS_NONE = "none";
    public static final String GET_NETWORK_STATUS_WIFI = "wifi";
    public static final String GET_NETWORK_STATUS_CELLULAR = "cellular";
    public static final int REQUEST_WRITE_PERMISSION = 786;
    /**
     * Defaults that openAppBrowser writes when a flag is absent, and that it also passes as the
     * fallback when converting a flag that is present.
     */
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_NAVI = true;
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_REFRESH = true;
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_HOME = true;
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_SHARE = true;
    public static final Boolean APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN = false;

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> response;
        // Lowercasing with Locale.ROOT keeps the match the same on every device locale, so
        // "GetInit" and "getinit" both reach getInit.
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "showdialog":
            // "showdialog" and "alert" are two names for the same handler.
            case "alert":
                response = showDialog(params);
                break;
            case "opennativeview":
                response = openNativeView(params);
                break;
            case "openappbrowser":
                response = openAppBrowser(params);
                break;
            case "openbrowser":
                response = openBrowser(params);
                break;
            case "sharesheet":
                response = shareSheet(params);
                break;
            case "exit":
                response = exit(params);
                break;
            case "getinit":
                response = getInit(params);
                break;
            case "getnetworkstatus":
                response = getNetworkStatus(params);
                break;
            case "createjwt":
                response = createJwt(params);
                break;
            case "openusercentrics":
                response = openUserCentrics(params);
                break;
            case "closekeyboard":
                response = closeKeyboard(params);
                break;
            default:
                // Unknown names get the not-found response built from the subcommand exactly as
                // the caller sent it.
                response = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }

        return response;
    }

    /**
     * Copies only the six known share keys; any other key is ignored. So {"foo": 1} passes the
     * size check, leaves the Bundle empty and ends in the missing-parameter response.
     */
    public final Map<String, Object> shareSheet(Map<String, Object> params) {
        Map<String, Object> response;
        if (params != null && params.size() > 0) {
            Bundle data = new Bundle();
            if(params.containsKey(SHARE_KEY_URL)) {
                data.putString(SHARE_KEY_URL, SubCommandInterface.convertToString(params.get(SHARE_KEY_URL)));
            }
            if(params.containsKey(SHARE_KEY_IMAGE)) {
                data.putString(SHARE_KEY_IMAGE, SubCommandInterface.convertToString(params.get(SHARE_KEY_IMAGE)));
            }
            if(params.containsKey(SHARE_KEY_MAIL)) {
                data.putString(SHARE_KEY_MAIL, SubCommandInterface.convertToString(params.get(SHARE_KEY_MAIL)));
            }
            if(params.containsKey(SHARE_KEY_TITLE)) {
                data.putString(SHARE_KEY_TITLE, SubCommandInterface.convertToString(params.get(SHARE_KEY_TITLE)));
            }
            if(params.containsKey(SHARE_KEY_TEXT)) {
                data.putString(SHARE_KEY_TEXT, SubCommandInterface.convertToString(params.get(SHARE_KEY_TEXT)));
            }
            if(params.containsKey(SHARE_KEY_PHONE)) {
                data.putString(SHARE_KEY_PHONE, SubCommandInterface.convertToString(params.get(SHARE_KEY_PHONE)));
            }

            // The empty-Bundle check is what rejects a request that held only unknown keys.
            if(!data.isEmpty()) {
                // Message.obtain(generalHandler) sets the handler as the target, and sendMessage
                // only queues it, so success here means "queued", not "shared".
                Message message = Message.obtain(generalHandler);
                message.what = Constants.ACTION_SYSTEM_SHARE_SHEET;
                message.setData(data);
                generalHandler.sendMessage(message);
                response = SubCommandInterface.getResponseSuccessful();
            } else {
                response = SubCommandInterface.getResponseMissingParameter();
            }
        } else {
            response = SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Needs a "url" entry that is a String, so {"url": 5} gets wrong-type and a missing url gets
     * missing-parameter. Each of the five boolean flags is always written to the Bundle, so the
     * receiver can read all of them; callback and title are added only when present.
     */
    public final Map<String, Object> openAppBrowser(Map<String, Object> params) {
        Map<String, Object> response;
        if (params != null && params.containsKey(APP_BROWSER_KEY_URL)) {
            if (params.get(APP_BROWSER_KEY_URL) instanceof String) {
                Message message = Message.obtain(generalHandler);
                message.what = Constants.ACTION_SYSTEM_OPEN_INAPP_BROWSER;
                Bundle data = new Bundle();
                data.putString(APP_BROWSER_KEY_URL, SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_URL)));
                if (params.containsKey(APP_BROWSER_KEY_SHOW_NAVI)) {
                    // Each flag takes the converted request value when the key exists, and the
                    // matching APP_BROWSER_DEFAULT_ value otherwise.
                    data.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_NAVI), APP_BROWSER_DEFAULT_SHOW_NAVI));
                } else {
                    data.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, APP_BROWSER_DEFAULT_SHOW_NAVI);
                }
                if (params.containsKey(APP_BROWSER_KEY_SHOW_REFRESH)) {
                    data.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_REFRESH), APP_BROWSER_DEFAULT_SHOW_REFRESH));
                } else {
                    data.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, APP_BROWSER_DEFAULT_SHOW_REFRESH);
                }
                if (params.containsKey(APP_BROWSER_KEY_SHOW_HOME)) {
                    data.putBoolean(APP_BROWSER_KEY_SHOW_HOME, SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_HOME), APP_BROWSER_DEFAULT_SHOW_HOME));
                } else {
                    data.putBoolean(APP_BROWSER_KEY_SHOW_HOME, APP_BROWSER_DEFAULT_SHOW_HOME);
                }
                if (params.containsKey(APP_BROWSER_KEY_SHOW_SHARE)) {
                    data.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_SHARE), APP_BROWSER_DEFAULT_SHOW_SHARE));
                } else {
                    data.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, APP_BROWSER_DEFAULT_SHOW_SHARE);
                }
                if (params.containsKey(APP_BROWSER_KEY_OPEN_LINKS_EXTERN)) {
                    data.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_OPEN_LINKS_EXTERN), APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN));
                } else {
                    data.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);
                }
                if (params.containsKey(APP_BROWSER_KEY_CALLBACK)) {
                    data.putString(APP_BROWSER_KEY_CALLBACK, SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_CALLBACK)));
                }
                if (params.containsKey(APP_BROWSER_KEY_TITLE)) {
                    data.putString(APP_BROWSER_KEY_TITLE, SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_TITLE)));
                }
                message.setData(data);
                generalHandler.sendMessage(message);
                response = SubCommandInterface.getResponseSuccessful();
            } else {
                response = SubCommandInterface.getResponseWrongParameterType();
            }
        } else {
            response = SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Reads no params and posts an empty ACTION_SYSTEM_OPEN_USERCENTRICS message. The reply is an
     * empty map rather than the shared success response.
     */
    public final Map<String, Object> openUserCentrics(Map<String, Object> params) {
        Map<String, Object> response = new HashMap<>();
        generalHandler.sendEmptyMessage(Constants.ACTION_SYSTEM_OPEN_USERCENTRICS);
        return response;
    }

    /**
     * Same checks as openAppBrowser, but only the url is forwarded, under
     * ACTION_SYSTEM_OPEN_BROWSER.
     */
    public final Map<String, Object> openBrowser(Map<String, Object> params) {
        Map<String, Object> response;
        if (params != null && params.containsKey(EXTERNAL_BROWSER_KEY_URL)) {
            if (params.get(EXTERNAL_BROWSER_KEY_URL) instanceof String) {
                Message message = Message.obtain(generalHandler);
                message.what = Constants.ACTION_SYSTEM_OPEN_BROWSER;
                Bundle data = new Bundle();
                data.putString(EXTERNAL_BROWSER_KEY_URL, SubCommandInterface.convertToString(params.get(EXTERNAL_BROWSER_KEY_URL)));
                message.setData(data);
                generalHandler.sendMessage(message);
                response = SubCommandInterface.getResponseSuccessful();
            } else {
                response = SubCommandInterface.getResponseWrongParameterType();
            }
        } else {
            response = SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Forwards a String "name" under ACTION_SYSTEM_SHOW_NATIVE_VIEW; a name of another type gets
     * wrong-type, and a missing one gets missing-parameter.
     */
    public final Map<String, Object> openNativeView(Map<String, Object> params) {
        Map<String, Object> response;
        if (params != null && params.containsKey(NATIVE_VIEW_KEY_NAME)) {
            if (params.get(NATIVE_VIEW_KEY_NAME) instanceof String) {
                Message message = Message.obtain(generalHandler);
                message.what = Constants.ACTION_SYSTEM_SHOW_NATIVE_VIEW;
                Bundle data = new Bundle();
                data.putString(NATIVE_VIEW_KEY_NAME, SubCommandInterface.convertToString(params.get(NATIVE_VIEW_KEY_NAME)));
                message.setData(data);
                generalHandler.sendMessage(message);
                response = SubCommandInterface.getResponseSuccessful();
            } else {
                response = SubCommandInterface.getResponseWrongParameterType();
            }
        } else {
            response = SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Builds the dialog Bundle from text, title, buttons and callback, and posts it under
     * ACTION_SYSTEM_SHOW_DIALOG once at least one of these was found.
     */
    public final Map<String, Object> showDialog(Map<String, Object> params) {
        Map<String, Object> response;
        if (params != null && params.size() > 0) {
            Bundle data = new Bundle();
            if(params.containsKey(INFO_KEY_TEXT)) {
                data.putString(INFO_KEY_TEXT, SubCommandInterface.convertToString(params.get(INFO_KEY_TEXT)));
            }
            if(params.containsKey(INFO_KEY_TITLE)) {
                data.putString(INFO_KEY_TITLE, SubCommandInterface.convertToString(params.get(INFO_KEY_TITLE)));
            }
            // Button labels may come as one String or as a List; any other type under "btn" is
            // skipped without an error.
            if(params.containsKey(INFO_KEY_BTN)) {
                if(params.get(INFO_KEY_BTN) instanceof String){
                    data.putString(INFO_KEY_BTN, SubCommandInterface.convertToString(params.get(INFO_KEY_BTN)));
                } else if(params.get(INFO_KEY_BTN) instanceof List){
                    List<Object> btnList = (List<Object>) params.get(INFO_KEY_BTN);
                    if(btnList != null) {
                        // List positions map to roles in order: ["OK", "Cancel"] gives
                        // btn_positive "OK" and btn_negative "Cancel" with no neutral button, and
                        // elements after the third are ignored.
                        if (btnList.size() > 0) {
                            data.putString(INFO_KEY_BTN_POSITIVE, SubCommandInterface.convertToString(btnList.get(0)));
                        }
                        if (btnList.size() > 1) {
                            data.putString(INFO_KEY_BTN_NEGATIVE, SubCommandInterface.convertToString(btnList.get(1)));
                        }
                        if (btnList.size() > 2) {
                            data.putString(INFO_KEY_BTN_NEUTRAL, SubCommandInterface.convertToString(btnList.get(2)));
                        }
                    }
                }
            }

            if(params.containsKey(INFO_KEY_CALLBACK)) {
                data.putString(INFO_KEY_CALLBACK, SubCommandInterface.convertToString(params.get(INFO_KEY_CALLBACK)));
            }

            // As in shareSheet, a map holding only unrecognised keys ends up here with an empty
            // Bundle and gets missing-parameter.
            if(!data.isEmpty()) {
                Message message = Message.obtain(generalHandler);
                message.what = Constants.ACTION_SYSTEM_SHOW_DIALOG;
                message.setData(data);
                generalHandler.sendMessage(message);
                response = SubCommandInterface.getResponseSuccessful();
            } else {
                response = SubCommandInterface.getResponseMissingParameter();
            }
        } else {
            response = SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Ignores params and always reports success right after queueing ACTION_SYSTEM_EXIT_APP with
     * an empty Bundle.
     */
    public final Map<String, Object> exit(Map<String, Object> params) {
        Message message = Message.obtain(generalHandler);
        message.what = Constants.ACTION_SYSTEM_EXIT_APP;
        message.setData(new Bundle());
        generalHandler.sendMessage(message);
        return SubCommandInterface.getResponseSuccessful();
    }

    /**
     * Gathers device, player, sync and app data for the web side in one call. As a side effect, it
     * schedules a fetch of the advertising ID, whose result is not part of this reply.
     */
    public final Map<String, Object> getInit(Map<String, Object> params) {
        Map<String, Object> response = new HashMap<>();
        response.put(GET_INIT_KEY_OS, "android");
        response.put(GET_INIT_KEY_OS_VER, String.valueOf(Build.VERSION.SDK_INT));

        // Buffering also counts as playing, so a stream that is still loading reports "true".
        boolean isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isBuffering();
        response.put(GET_INIT_KEY_IS_PLAYING, String.valueOf(isPlaying));
        response.put(GET_INIT_KEY_LAST_SYNC, String.valueOf(DocumentStoreManager.getLastSuccessfullSyncTS()));
        response.put(GET_INIT_KEY_APP_BUNDLE_ID, String.valueOf(Application.getInstance().getApplicationID()));
        response.put(GET_INIT_KEY_APP_VER, String.valueOf(Application.getInstance().getVersionCode()));
        response.put(GET_INIT_KEY_FRAMEWORK_VER, "2.5");

        // These three values are stored exactly as BreakingPush's getConfiguration returns them,
        // without the String.valueOf wrapping used above.
        response.put(GET_INIT_KEY_PUSH_KEY, BreakingPush.getInstance().getConfiguration("pk"));
        response.put(GET_INIT_KEY_DEV_KEY, BreakingPush.getInstance().getConfiguration("dk"));
        response.put(GET_INIT_KEY_USER_CODE, BreakingPush.getInstance().getConfiguration("uc"));

        Message message = Message.obtain(generalHandler);
        message.what = Constants.ACTION_FETCH_ADVERTISING_ID;
        message.setData(new Bundle());
        // The advertising-ID fetch is delayed by 1_000 ms, and each getInit call queues its own
        // message.
        generalHandler.sendMessageDelayed(message, 1_000);
        return response;
    }

    /**
     * Starts at "none" and moves to "wifi" or "cellular" only when connected. Any connection that
     * is not Wi-Fi is reported as "cellular".
     */
    public final Map<String, Object> getNetworkStatus(Map<String, Object> params) {
        Map<String, Object> response = new HashMap<>();
        String networkStatus = GET_NETWORK_STATUS_NONE;
        if (NetworkConnectionHelper.isConnected(generalHandler.mContext)) {
            if (NetworkConnectionHelper.isConnectedViaWiFi(generalHandler.mContext)) {
                networkStatus = GET_NETWORK_STATUS_WIFI;
            } else {
                networkStatus = GET_NETWORK_STATUS_CELLULAR;
            }
        }
        response.put(GET_NETWORK_STATUS_KEY, networkStatus);
        return response;
    }

    /**
     * Signs the "payload" value as a JWT, using a key string read from app resources, and returns
     * the compact token under the same "payload" key. Without a payload, or when the resource id
     * is not positive, it gives missing-parameter.
     */
    public final Map<String, Object> createJwt(Map<String, Object> params) {
        Map<String, Object> response;
        if(params.containsKey(JWT_KEY_PAYLOAD) && Application.getResourceHelper().getJWTKeyResource() > 0) {
            String jwtKey = generalHandler.mContext.getString(Application.getResourceHelper().getJWTKeyResource());
            response = new HashMap<>();
            // The payload is used as the raw JWT body through setPayload, so the caller supplies
            // the claims text itself rather than a map of claims.
            String content = SubCommandInterface.convertToString(params.get(JWT_KEY_PAYLOAD));

            // The UTF-8 bytes of the resource string become the HMAC-SHA key; jjwt's
            // Keys.hmacShaKeyFor throws WeakKeyException for keys under 256 bits.
            SecretKey secureKey = Keys.hmacShaKeyFor(jwtKey.getBytes(StandardCharsets.UTF_8));
            String jwt = Jwts.builder()
                .setHeaderParam("alg", "HS256")
                .setHeaderParam("typ", "JWT")
                .setPayload(content)
                .signWith(secureKey)
                .compact();

            response.put(JWT_KEY_PAYLOAD, jwt);
        } else {
            response = SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Answers with "action" when "closeKeyboard" converts to a non-empty string and with error
     * "400" otherwise. The ACTION_SYSTEM_CLOSE_KEYBOARD message is queued in both cases, without a
     * Bundle.
     */
    public final Map<String, Object> closeKeyboard(Map<String, Object> params) {
        Map<String, Object> response = new HashMap<>();
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("closeKeyboard")))) {
            response.put("action", "close_keyboard");
        } else {
            response.put("error", String.valueOf(400));
        }

        Message message = Message.obtain(generalHandler);
        message.what = Constants.ACTION_SYSTEM_CLOSE_KEYBOARD;
        generalHandler.sendMessage(message);
        return response;
    }
}
