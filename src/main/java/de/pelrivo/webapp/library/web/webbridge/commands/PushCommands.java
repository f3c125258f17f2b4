/*
 * Forwards the page's push sub-commands to the BreakingPush singleton: one subscribes to a topic,
 * the other reads one configuration value. Each needs its single parameter as a non-empty string
 * and answers MISSING PARAMETER otherwise, including when params is null.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import com.pelrivo.breakingpush.BreakingPush;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * "push" commands: subscribe {topic} subscribes a push topic; getconfiguration {key} answers
 * the push library's configuration value ("pk", "dk", "uc") under that key.
 */
public class PushCommands extends SubCommandInterface {

    public static final String KEY_TOPIC = "topic";
    public static final String KEY_KEY = "key";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        Map<String, Object> response;
        // Matching is case-insensitive, so "getConfiguration" reaches getConfiguration.
        switch (subCommand.toLowerCase(Locale.ROOT)) {
            case "subscribe":
                response = subscribe(params);
                break;
            case "getconfiguration":
                response = getConfiguration(params);
                break;
            default:
                response = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }
        return response;
    }

    public final Map<String, Object> subscribe(Map<String, Object> params) {
        // A numeric topic is converted, so 12.0 subscribes to "12". The answer is success once the
        // library call returns.
        String topic = params == null ? null : SubCommandInterface.convertToString(params.get(KEY_TOPIC));
        if (StringUtils.isEmpty(topic)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        BreakingPush.getInstance().subscribe(topic);
        return SubCommandInterface.getResponseSuccessful();
    }

    public final Map<String, Object> getConfiguration(Map<String, Object> params) {
        String key = params == null ? null : SubCommandInterface.convertToString(params.get(KEY_KEY));
        if (StringUtils.isEmpty(key)) {
            return SubCommandInterface.getResponseMissingParameter();
        }
        Map<String, Object> response = new HashMap<>();
        // The answer echoes the requested key: {"key":"pk"} gives {"pk": value}, holding whatever
        // the library returns, null included.
        response.put(key, BreakingPush.getInstance().getConfiguration(key));
        return response;
    }
}
