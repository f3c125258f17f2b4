package com.pelrivo.breakingpush;

/**
 * Thrown by BreakingPush.onApplicationCreate when the library cannot start.
 */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
