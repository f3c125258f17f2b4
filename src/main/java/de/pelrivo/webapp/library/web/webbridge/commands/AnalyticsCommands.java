/*
 * Handles the analytics family of bridge commands: it records page views and events with the
 * tracking modules the application offers, reads and sets the global do-not-track setting, answers
 * consent queries and passes login, logout and event calls to the application's Quantyoo tracker.
 * handleSubCommand picks a method by the lower-cased sub-command name and returns that method's
 * map as the answer. A module is reached by checking whether Application.getInstance() implements
 * the matching interface and then casting; when it does not, the answer is an error map with code
 * "400". Several methods read the context from generalHandler, so they rely on a handler having
 * been supplied before the call.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.os.Bundle;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.DaltaLixModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.utils.AnalyticsHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Commands used for analytics and tracking, among others:
 *
 * atinternetviewappeared(page, chapter1, chapter2, chapter3, customVars): Tracking with AtInternet
 * ivwviewappeared(category, comment): Tracking with DaltaLix
 * getUserCentrixConsent(id): Get UserCentrics Consent
 * setDoNotTrack(v): set do not track for global setting
 *
 */
public class AnalyticsCommands extends SubCommandInterface {



    /**
     * The name is lower-cased with the root locale, so firebaseEvent, FIREBASEEVENT and
     * firebaseevent all match whatever the device language. Unmatched names go to
     * getResponseNotFound exactly as received.
     */
    @Override
    public Map<String, Object> handleSubCommand(String subCmd, Map<String, Object> params) {

        Map<String, Object> response;

        switch(subCmd.toLowerCase(Locale.ROOT)) {

            case "firebaseevent":
                response = trackFirebaseEvent(params);
                break;


            case "ivwviewappeared":
                response = trackIvwView(params);
                break;

            case "atinternetviewappeared":
                response = trackATInternetView(params);
                break;

            case "setdonottrack":
                response = setDoNotTrack(params);
                break;

            case "getdonottrack":
                response = getDoNotTrack(params);
                break;

            case "getusercentrixconsent":
                response = getUserCentricsConsent(params);
                break;

            case "quantyooauthentication":
                response = saveQuantyooAuthentication(params);
                break;

            case "getquantyoocredentials":
                response = getQuantyooCredentials(params);
                break;

            case "quantyoologout":
                response = quantyooLogout(params);
                break;

            case "quantyooevent":
                response = fireQuantyooEvent(params);
                break;

            default:
                response = getResponseNotFound(subCmd);
        }

        return response;


    }

    /**
     * Needs a String event; params, when it is a map, is copied into a Bundle. Only String,
     * Integer, Double, Boolean and Float values are copied, so a Long, a list, a nested map or a
     * null value is left out without notice. Example: params {n: Integer 7, s: "a", l: [1]} puts n
     * through putInt and s through putString and drops l. On success the answer is the empty
     * response.
     */
    public final Map<String, Object> trackFirebaseEvent(Map<String, Object> params) {

        if (!(Application.getInstance() instanceof FirebaseAnalyticsModuleInterface)) {
            Map<String, Object> map = new HashMap<>();
            map.put("error", "400");
            map.put("msg", "App doesn't support Firebase Analytics");

            return map;
        }

            //required
        if (params.containsKey("event") && (params.get("event") instanceof String)) {

            String firebaseEvent = String.valueOf(params.get("event"));

            Bundle bundle = new Bundle();

            // optional
            if (params.containsKey("params") && (params.get("params") instanceof Map)) {

                try {
                    // The cast is unchecked: a map with non-String keys fails inside the loop, the
                    // exception is printed, and the event is still sent with the entries copied up
                    // to that point.
                    Map<String, Object> customVars = (Map<String, Object>) params.get("params");

                    if (customVars != null && customVars.keySet().size() > 0) {

                        //Iterate over the `keySet` and put values into Bundle
                        for (String key : customVars.keySet()) {

                            if(customVars.get(key) instanceof String) {
                                String value = String.valueOf(customVars.get(key));
                                bundle.putString(key, value);
                            } else if(customVars.get(key) instanceof Integer) {
                                int value = (Integer)customVars.get(key);
                                bundle.putInt(key, value);
                            } else if(customVars.get(key) instanceof Double) {
                                double value = (Double)customVars.get(key);
                                bundle.putDouble(key, value);
                            } else if(customVars.get(key) instanceof Boolean) {
                                boolean value = (Boolean)customVars.get(key);
                                bundle.putBoolean(key, value);
                            } else if(customVars.get(key) instanceof Float) {
                                float value = (Float)customVars.get(key);
                                bundle.putFloat(key, value);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            ((FirebaseAnalyticsModuleInterface)Application.getInstance()).trackEvent(firebaseEvent, bundle);

            return getEmptyResponse();


        } else {
            // Required parameter (event) is missing
            return SubCommandInterface.getResponseMissingParameter();
        }

    }

    /**
     * category is required but may be of any type, since it goes through convertToString; comment
     * defaults to "". The module is initialized on first use with the handler's context before the
     * view is tracked, and on success the answer is the empty result map.
     */
    public final Map<String, Object> trackIvwView(Map<String, Object> params) {



        Map<String, Object> result = new HashMap<>();

        // Check if the App supports DaltaLix Module
        if(!(Application.getInstance() instanceof DaltaLixModuleInterface)) {
            result.put("error", "400");
            result.put("msg", "IVW not integrated in App");
            return result;
        }

        String category = "";
        String comment = "";

        /**
         * Check Parameters
         *
         * Set default for optional parameters if not found
         */

        // Parameters - required:
        if (params.containsKey("category")) {
            category = convertToString(params.get("category"));
        } else {
            // Required parameter (category) is missing
            return SubCommandInterface.getResponseMissingParameter();
        }
        // Parameters - optional:
        if (params.containsKey("comment")) {
            comment = convertToString(params.get("comment"), "");
        }

        /**
         * Initialize Analytics Module if not already done
         */
        if (!((DaltaLixModuleInterface)Application.getInstance()).isDaltaLixInitialized()) {
            ((DaltaLixModuleInterface)Application.getInstance()).initDaltaLixModule(generalHandler.mContext);
        }

        ((DaltaLixModuleInterface)Application.getInstance()).daltalixTrackView(category, comment);

        return result;
    }

    /**
     * page and chapter1 must both be strings, otherwise the missing-parameter answer is returned.
     * chapter2 and chapter3 stay "" unless they are given as strings, so a non-string value is
     * ignored rather than rejected. On success the answer is the empty result map.
     */
    public final Map<String, Object> trackATInternetView(Map<String, Object> params) {



        Map<String, Object> result = new HashMap<>();

        // Check if the App supports ATInternet Module
        if(!(Application.getInstance() instanceof ATInternetModuleInterface)) {
            result.put("error", "400");
            result.put("msg", "ATInternet not integrated in App");
            return result;
        }

        String title = "";
        String chapter1 = "";
        String chapter2 = "";
        String chapter3 = "";
        HashMap<Integer,String> customVars = new HashMap<>();

        /**
         * Check Parameters
         *
         * Set default for optional parameters if not found
         */

        // Parameters - required:
        if (params.containsKey("page") && (params.get("page") instanceof String)) {
            title = convertToString(params.get("page"));
        } else {
            // Required parameter (page) is missing
            return SubCommandInterface.getResponseMissingParameter();
        }

        if (params.containsKey("chapter1") && (params.get("chapter1") instanceof String)) {
            chapter1 = convertToString(params.get("chapter1"));
        } else {
            // Required parameter (chapter1) is missing
            return SubCommandInterface.getResponseMissingParameter();
        }

        // optional:
        if (params.containsKey("chapter2") && (params.get("chapter2") instanceof String)) {
            chapter2 = convertToString(params.get("chapter2"), "");
        }
        if (params.containsKey("chapter3") && (params.get("chapter3") instanceof String)) {
            chapter3 = convertToString(params.get("chapter3"), "");
        }

        // optional:
        if (params.containsKey("customVars") && (params.get("customVars") instanceof Map)) {
            Map<String, Object> customVarMap = (Map<String, Object>) params.get("customVars");

            if (customVarMap != null && customVarMap.keySet().size() > 0) {

                //Iterate over the `keySet` and put values into HashMap
                for (String key : customVarMap.keySet()) {
                    try {
                        customVars.put(Integer.parseInt(key),convertToString(customVarMap.get(key)));
                    } catch (NumberFormatException nfe) {
                        // not a number
                    }
                }
            }
        }

        /**
         * Initialize Analytics Module if not already done
         */
        if (!((ATInternetModuleInterface)Application.getInstance()).isATInternetInitialized()) {
            ((ATInternetModuleInterface)Application.getInstance()).initATInternetModule();
        }

        ((ATInternetModuleInterface)Application.getInstance()).atinternetTrackView(title, chapter1, chapter2, chapter3, customVars);

        return result;
    }

    /**
     * Ignores its parameters. The answer is a Boolean that is true for every tracking state other
     * than DO_TRACK, so any state that is not explicitly tracking reads as do-not-track.
     */
    public final Map<String, Object> getDoNotTrack(Map<String, Object> params) {
        Map<String, Object> response = new HashMap<>();
        response.put("result",
                !(AnalyticsHelper.getGlobalDoNotTrack(generalHandler.mContext) == AnalyticsHelper.TrackingState.DO_TRACK)

        );


        return response;
    }

    /**
     * Only the presence of v is checked; its value, of any type, is turned into a boolean by
     * convertToBoolean.
     */
    public final Map<String, Object> setDoNotTrack(Map<String, Object> params) {


        // Parameters - required:
        if (params.containsKey("v")) {
            AnalyticsHelper.setDoNotTrack(SubCommandInterface.convertToBoolean(params.get("v")), Application.getInstance(), generalHandler.mContext);
        } else {
            // Required parameter (v) is missing
            return SubCommandInterface.getResponseMissingParameter();
        }

        return getEmptyResponse();
    }

    /**
     * With id, the consent is looked up in the map the application builds from the local data
     * store: id 3 reads the key usercentrix_consent_3, a value converted to true gives "1" and one
     * converted to false gives "0". A missing key, an empty or null map, or an application without
     * UserCentricsInterface gives the generic error. Without id, the stored TC string is returned,
     * or the generic error when that string is empty.
     */
    public final Map<String, Object> getUserCentricsConsent(Map<String, Object> params) {

        // Parameters - optional:
        if (params.containsKey("id")) {
            if(Application.getInstance() instanceof UserCentricsInterface) {
                Map<String, Object> consentMap = ((UserCentricsInterface)Application.getInstance()).getUserVendorConsent(DocumentStoreManager.getLocalDataStore());

                int consentId = convertToInteger(params.get("id"));

                String consentKey = "usercentrix_consent_" + consentId;

                if (consentMap != null && consentMap.size() > 0 && consentMap.containsKey(consentKey)) {

                    boolean consentResult = convertToBoolean(consentMap.get(consentKey), false);

                    String strResult = consentResult ? "1" : "0";

                    Map<String, Object> result = new HashMap<>();
                    result.put("consent", strResult);

                    return result;

                }

                return SubCommandInterface.getGenericErrorResponse();

            } else {
                return SubCommandInterface.getGenericErrorResponse();
            }

        } else {

            // if "id" is missing, return the TC string saved by the CMP
            String tcString = SettingsHelper.getString(generalHandler.mContext, "IABTCF_TCString", "");

            if (StringUtils.isNotEmpty(tcString)) {
                Map<String, Object> result = new HashMap<>();
                result.put("consent", tcString);

                return result;

            }



            return SubCommandInterface.getGenericErrorResponse();
        }
    }

    public final Map<String,Object> getQuantyooCredentials(Map<String,Object> params) {
        // callback is optional and defaults to null; it is passed to the tracker unchanged
        // together with the handler's context.
        String callback = convertToString(params.get("callback"), null);

        QuantyooTracking tracker = Application.getInstance().getQuantyooTracker();
        // A tracker without credentials (e.g. the no-op one) answers null: the page gets an empty map.
        Map<String, Object> credentials = tracker.getQuantyooCredentials(generalHandler.mContext, callback);
        return credentials != null ? credentials : getEmptyResponse();
    }


    /**
     * Always answers with the empty response after telling the tracker about the logout.
     */
    public final Map<String,Object> quantyooLogout(Map<String,Object> params){
        QuantyooTracking tracker = Application.getInstance().getQuantyooTracker();
        tracker.onQuantyooLogout(generalHandler.mContext);


        return getEmptyResponse();
    }

    /**
     * Uses the application context rather than the handler's, so it does not depend on a handler
     * being set. Credentials are saved, and onQuantyooLogin is called after that, only when
     * areCredentialsValid accepts the whole parameter map. Success returns an empty map; failure
     * returns an error map with "400".
     */
    public final Map<String,Object> saveQuantyooAuthentication(Map<String,Object> params){

        Map<String,Object> error = new HashMap<>();

        Context context = Application.getInstance().getApplicationContext();
        QuantyooTracking tracker = Application.getInstance().getQuantyooTracker();

        if (tracker.areCredentialsValid(params)) {
            tracker.saveQuantyooCredentials(context, params);
            tracker.onQuantyooLogin(context);
        } else {
            error.put("error", "400");
            error.put("msg", "Invalid Request");
        }

        return error;
    }

    /**
     * Requires params to be a map, which is forwarded unchanged as the event data. The handler's
     * context is reduced to its application context before use, and success again returns an empty
     * map.
     */
    public final Map<String,Object> fireQuantyooEvent(Map<String,Object> params){
        Map<String,Object> error = new HashMap<>();
        if (params.containsKey("params") &&  (params.get("params") instanceof Map)) {
            Map<String, Object> paramMap = (Map<String, Object>) params.get("params");

            Context context = generalHandler.mContext.getApplicationContext();

            QuantyooTracking tracker = Application.getInstance().getQuantyooTracker();
            tracker.fireGenericTrackingEvent(context, paramMap);

        } else {
            error.put("error", "400");
            error.put("msg", "Invalid Request");
        }

        return error;
    }


}
