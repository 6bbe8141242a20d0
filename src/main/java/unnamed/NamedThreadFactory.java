package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory of the two background executors: kind 0 is the diagnostics log executor, kind 1
 * the probe-timeout scheduler. Every thread is a daemon, so neither executor keeps the process
 * alive.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.kind == 0 ? "diagnostics-log" : "probe-timeout");
        thread.setDaemon(true);
        return thread;
    }
}
