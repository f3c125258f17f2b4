/*
 * Routes web-page requests to native command handlers. A single shared instance is created by init
 * with two message handlers, fetched by getInstance and torn down by clean; both accessors throw
 * until init has run. handleWebBridgeCommand takes a URI whose path contains
 * AppBridge/<command>.<subcommand>. It builds a fresh command object for <command> through
 * createSubCommand, hands it the stored handlers and returns that object's answer for
 * <subcommand>. Failures come back as a map holding an error code string and a msg text instead of
 * as an exception.
 */
package de.pelrivo.webapp.library.web.webbridge;

import android.net.Uri;
import android.os.Handler;

import de.pelrivo.webapp.library.web.webbridge.commands.AnalyticsCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.AppCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DeviceCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.ErrorCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.GeoLocationCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.LocalDataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.MediaCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.NetworkConnectionCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PodcastCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PushCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.VideoPlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebBridgeManager {

    public Handler playerHandler = null;
    public GeneralHandler generalHandler = null;

    public static WebBridgeManager instance;

    /**
     * Pending callbacks and messages are removed from both handlers before the handlers are
     * dropped, so nothing queued earlier runs after teardown. Afterwards getInstance throws again
     * until the next init.
     */
    public static void clean() {

        if (instance == null) {
            throw new UnsupportedOperationException("Instance not initialized");
        }

        instance.playerHandler.removeCallbacksAndMessages(null);
        instance.playerHandler = null;

        instance.generalHandler.removeCallbacksAndMessages(null);
        instance.generalHandler = null;

        instance = null;
    }

    public static WebBridgeManager getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Instance not initialized");
        }

        return instance;
    }


    /**
     * Replaces any existing instance without touching the old handlers; only clean empties their
     * queues.
     */
    public static void init(Handler playerHandler, GeneralHandler generalHandler) {
        instance = new WebBridgeManager();
        instance.playerHandler = playerHandler;
        instance.generalHandler = generalHandler;
    }



    /**
     * Each call returns a new object, so command objects keep no state between requests. Matching
     * is case-sensitive: "player" gives PlayerCommands, while "Player" or any unknown name falls
     * through to ErrorCommands, so the result is never null. A null command throws from the string
     * switch.
     */
    public final SubCommandInterface createSubCommand(String command) {

        SubCommandInterface subCommand = null;

        switch (command) {
            case "analytics":
                subCommand = new AnalyticsCommands();
                break;
            case "device":
                subCommand = new DeviceCommands();
                break;
            case "localdata":
                subCommand = new LocalDataCommands();
                break;
            case "player":
                subCommand = new PlayerCommands();
                break;
            case "system":
                subCommand = new SystemCommands();
                break;
            case "app":
                subCommand = new AppCommands();
                break;
            case "push":
                subCommand = new PushCommands();
                break;
            case "data":
                subCommand = new DataCommands();
                break;
            case "podcast":
                subCommand = new PodcastCommands();
                break;
            case "geolocation":
                subCommand = new GeoLocationCommands();
                break;
            case "media":
                subCommand = new MediaCommands();
                break;
            case "networkconnection":
                subCommand = new NetworkConnectionCommands();
                break;
            case "download":
                subCommand = new DownloadCommands();
                break;
            case "videoplayer":
                subCommand = new VideoPlayerCommands();
                break;

            default:
                subCommand = new ErrorCommands();
                break;
        }

        return subCommand;
    }



    /**
     * Synchronized, so calls on this instance run one at a time. Any exception, including one
     * thrown inside the chosen command's handleSubCommand, is caught and reported as error 500
     * with the parsing message.
     */
    public synchronized Map<String, Object> handleWebBridgeCommand(String uri, String params)
    {

        /**
         * The path segment after "AppBridge" must have the form <command>.<subcommand>
         *
         * Example:
         *  http://localhost:9000/AppBridge/player.play
         *
         *  Scheme = http://
         *  Host = localhost:9000
         *  Path = /AppBridge/player.play
         */



        final Map<String, Object> failedCommand = new HashMap<>();

        try {

            Uri currentUri = Uri.parse(uri);
            String pathSegmentString = currentUri.getPath();

            // The parameters are converted before the path is examined, so an exception from this
            // conversion produces the 500 response even when the path is valid.
            Map<String, Object> paramMap = JSONUtils.JSONToMap(params);

            // the path may be null
            if (pathSegmentString != null) {

                int commandStart = -1;
                String mainCommand = "";

                // Example: the path /AppBridge/player.play splits into ["", "AppBridge",
                // "player.play"]; index 1 matches, so commandStart becomes 2.
                String[] pathSegments = pathSegmentString.split("/");

                for (int i = 0; i < pathSegments.length; i++) {
                    // The marker is compared ignoring case, and only its first occurrence that is
                    // followed by another segment counts. Java's split drops trailing empty
                    // strings, so for /AppBridge/ the array ends at AppBridge and no command is
                    // found.
                    if (StringUtils.equalsIgnoreCase(pathSegments[i], "AppBridge")) {
                        if (i + 1 < pathSegments.length) {
                            commandStart = i + 1;
                            break;
                        }
                    }
                }

                // commandStart is either -1 or i + 1, so any value above zero means a command
                // segment exists.
                if (commandStart > 0) {
                    mainCommand = pathSegments[commandStart];

                    if (StringUtils.containsIgnoreCase(mainCommand, ".")) {

                        String[] commandParts = mainCommand.split("\\.");
                        // Exactly two non-empty parts pass: player.play passes. player.play.x has
                        // three parts, .play has an empty first part, and player. splits to just
                        // ["player"] because the trailing empty part is dropped.
                        if (commandParts.length == 2 && StringUtils.isNotEmpty(commandParts[0]) && StringUtils.isNotEmpty(commandParts[1])) {

                            SubCommandInterface subCommand = createSubCommand(commandParts[0]);
                            // setHandler is skipped unless both handlers are set, and in that case
                            // the command keeps whatever handlers it was built with.
                            if (this.playerHandler != null && this.generalHandler != null) {
                                subCommand.setHandler(this.playerHandler, this.generalHandler);
                            }

                            return subCommand.handleSubCommand(commandParts[1], paramMap);

                        } else {
                             // Error codes are stored as strings, here "404", and the message
                             // quotes the offending segment.
                             failedCommand.put("error", String.valueOf(404));
                             failedCommand.put("msg", "APPBRIDGE SCHEME MUST BE <COMMMAND>.<SUBCOMMAND> -> Found: " + mainCommand);
                        }

                    } else {
                        failedCommand.put("error", String.valueOf(404));
                        failedCommand.put("msg", "APPBRIDGE SCHEME MUST BE <COMMMAND>.<SUBCOMMAND> -> Found: " + mainCommand);
                    }

                } else {
                    // Reached when no AppBridge segment is followed by another segment.
                    failedCommand.put("error", String.valueOf(404));
                    failedCommand.put("msg", "NO COMMAND FOUND FOR " + pathSegmentString);
                }
            } else {
                failedCommand.put("error", String.valueOf(404));
                failedCommand.put("msg", "NO COMMAND FOUND - PATH IS NULL");
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            failedCommand.put("error", String.valueOf(500));
            failedCommand.put("msg", "ERROR WHILE PARSING COMMAND");
        }
        return failedCommand;
    }
}
