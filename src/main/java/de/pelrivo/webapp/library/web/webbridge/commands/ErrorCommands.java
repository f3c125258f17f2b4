package de.pelrivo.webapp.library.web.webbridge.commands;

import java.util.Map;

/**
 * The fallback for a command name that no command class has: every sub-command is not found.
 */
public class ErrorCommands extends SubCommandInterface {

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        return getResponseNotFound(subCommand);
    }
}
