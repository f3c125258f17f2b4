package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * No sub-command of this command is known: every sub-command is not found.
 */
public class NetworkConnectionCommands extends SubCommandInterface {

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        return getResponseNotFound(subCommand);
    }
}
