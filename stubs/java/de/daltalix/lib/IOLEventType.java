package de.daltalix.lib;

/**
 * Stand-in for the IOL library's IOLEventType (de.daltalix.lib), not the real library: the event
 * types the app logs, each with the identifier and state that go into the event.
 */
public enum IOLEventType {
    AudioPlay("audio", "play"),
    AudioStop("audio", "stop"),
    VideoPlay("video", "play"),
    VideoStop("video", "stop"),
    ViewAppeared("view", "appeared");

    public final String identifier;
    public final String state;

    IOLEventType(String identifier, String state) {
        this.identifier = identifier;
        this.state = state;
    }
}
