package unnamed;

/**
 * Where an event stream writes: the messenger, the channel name and the codec for the events.
 */
public final class Target {
    public final Messenger listener;
    public final String key;
    public final JsonCodec codec;

    public Target(Messenger listener, String key, JsonCodec codec) {
        this.listener = listener;
        this.key = key;
        this.codec = codec;
    }
}
