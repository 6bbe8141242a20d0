package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Background task chosen by kind: 1 completes a browser login from its callback link, 2 reloads
 * the updater's pending release, 5 closes a probe socket that outlived its timeout.
 */
public final class CloseTask implements Runnable {
    public final int kind;
    public final Object arg;

    public CloseTask(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                // Runs on the shared executor so the token exchange stays off the main thread.
                try {
                    AppState.INSTANCE.exchange((String) this.arg);
                } catch (Exception error) {
                    Diagnostics.reportFailure$default(4, "login-callback", error);
                    // The validator's user texts travel as exception messages; an exception
                    // without one is named by its type.
                    String message = error.getMessage();
                    if (message == null || message.length() == 0) {
                        message = error.getClass().getSimpleName();
                    }
                    AppState.setState("error", message);
                }
                return;
            }
            case 2:
                // Queued first on the updater's executor, so it runs before any update flow.
                ((UpdateManager) this.arg).restorePending();
                return;
            default:
                // Closing the socket unblocks the task still using it; that task then fails with
                // a closed-socket error.
                try {
                    ((Closeable) this.arg).close();
                } catch (IOException ignored) {
                    // The socket is being abandoned; a failed close changes nothing.
                }
                return;
        }
    }
}
