package unnamed;

import com.lorvoro.jservice_client.MainActivity;

/**
 * Runs one channel command off the main thread and posts the reply back to it. Kind 2 is the only
 * kind. The timing logged afterwards starts at queuedAtNanos, so it includes the time the call
 * waited on its executor.
 */
public final class MethodTask implements Runnable {
    public final MainActivity activity;
    public final MethodCall call;
    public final long queuedAtNanos;
    public final ChannelResult result;
    public final int kind;

    public MethodTask(MainActivity activity, MethodCall call, long queuedAtNanos, ChannelResult result, int kind) {
        this.activity = activity;
        this.call = call;
        this.queuedAtNanos = queuedAtNanos;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        long started = System.nanoTime();
        try {
            Object value = this.activity.handleCommand(this.call);
            this.activity.mainHandler.post(new DispatchTask(2, this.result, value));
        } catch (Exception error) {
            Diagnostics.reportFailure$default(4, "channel-request", error);
            // The command's own user texts travel as exception messages; an exception without
            // one is named by its type.
            String message = error.getMessage();
            if (message == null || message.length() == 0) {
                message = error.getClass().getSimpleName();
            }
            this.activity.mainHandler.post(new DispatchTask(0, this.result, message));
        } finally {
            Diagnostics.instance.recordChannelTiming(this.call.method, this.queuedAtNanos, started);
        }
    }
}
