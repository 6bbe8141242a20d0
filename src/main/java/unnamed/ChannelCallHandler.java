package unnamed;

/**
 * Receives the decoded method calls of one channel; the answer goes to result.
 */
public interface ChannelCallHandler {
    void onMethodCall(MethodCall call, ChannelResult result);
}
