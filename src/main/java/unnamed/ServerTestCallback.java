package unnamed;

import com.lorvoro.jservice_client.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Completes a testAll call when its background batch ends. The outcome is the batch result, or
 * the Throwable that ended it; the reply is sent once, on the main thread.
 */
public final class ServerTestCallback implements Function1 {
    public final MainActivity activity;
    public final ChannelResult result;
    public final AtomicBoolean completed = new AtomicBoolean();

    public ServerTestCallback(MainActivity activity, ChannelResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Object invoke(Object outcome) {
        // A channel reply may be sent only once; later outcomes are dropped.
        if (!this.completed.compareAndSet(false, true)) {
            return Unit.INSTANCE;
        }
        if (outcome instanceof Throwable) {
            Throwable error = (Throwable) outcome;
            String message = error.getMessage();
            if (message == null || message.length() == 0) {
                message = error.getClass().getSimpleName();
            }
            this.activity.mainHandler.post(new DispatchTask(0, this.result, message));
        } else {
            this.activity.mainHandler.post(new DispatchTask(2, this.result, outcome));
        }
        return Unit.INSTANCE;
    }
}
