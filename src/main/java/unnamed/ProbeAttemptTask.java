package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One connection of the delay probe (NetworkProbe.measureDelay). It opens TLS to the target
 * through the local SOCKS inbound and sends HTTP/1.1 GETs expecting 204 until the target has had
 * two attempts; while the server keeps the connection open, the next GET reuses it (newTls false).
 * Every attempt, a failed setup included, counts once in attempts and is logged as a
 * ProbeAttempt; each successful one adds its elapsed ms to samples. A failure propagates to the
 * probe loop, which opens a new connection for the remaining attempt.
 */
public final class ProbeAttemptTask implements SocketTask {
    public final Counter attempts;
    public final long generationAtStart;
    public final CancelCheck cancelCheck;
    public final long attemptDeadline;
    public final FlagHolder timedOut;
    public final Attempt attempt;
    public final int port;
    public final Pair config;
    public final String host;
    public final SSLSocketFactory sslFactory;
    public final ProbeTarget target;
    public final List samples;
    public final List log;
    public final AtomicBoolean aborted;

    public ProbeAttemptTask(Counter attempts, long generationAtStart, CancelCheck cancelCheck, long attemptDeadline, FlagHolder timedOut,
            Attempt attempt, int port, Pair config, String host, SSLSocketFactory sslFactory, ProbeTarget target, List samples,
            List log, AtomicBoolean aborted) {
        this.attempts = attempts;
        this.generationAtStart = generationAtStart;
        this.cancelCheck = cancelCheck;
        this.attemptDeadline = attemptDeadline;
        this.timedOut = timedOut;
        this.attempt = attempt;
        this.port = port;
        this.config = config;
        this.host = host;
        this.sslFactory = sslFactory;
        this.target = target;
        this.samples = samples;
        this.log = log;
        this.aborted = aborted;
    }

    @Override
    public final Object invoke(Object socket) throws IOException {
        Socket rawSocket = (Socket) socket;
        long deadline = this.attemptDeadline;
        this.attempt.deadline = deadline;
        // Writes have no timeout of their own. A socket still in use at the deadline is closed
        // here, with aborted set first so the probe loop counts the failure as a timeout.
        Future watchdog = NetworkProbe.scheduler.schedule(new DispatchTask(7, this.aborted, rawSocket),
                NetworkProbe.remainingTimeoutMs(deadline), TimeUnit.MILLISECONDS);
        try {
            NetworkProbe.ensureNotCancelled(this.generationAtStart, this.cancelCheck);
            this.attempts.value++;
            int number = this.attempts.value;
            long setupStart = System.nanoTime();
            SSLSocket sslSocket;
            try {
                sslSocket = NetworkProbe.connectThroughSocks(rawSocket, this.port, this.config, this.host, deadline, this.sslFactory);
            } catch (IOException | RuntimeException e) {
                long failedMs = (System.nanoTime() - setupStart) / 1000000L;
                this.log.add(new ProbeAttempt(this.target.name, number, true, failedMs, 0L, failedMs, false));
                throw e;
            }
            long setupMs = (System.nanoTime() - setupStart) / 1000000L;
            boolean newTls = true;
            while (true) {
                NetworkProbe.ensureNotCancelled(this.generationAtStart, this.cancelCheck);
                this.attempt.deadline = deadline;
                long requestStart = System.nanoTime();
                boolean persistent;
                try {
                    persistent = NetworkProbe.probeHttp(sslSocket, this.host, this.target.path, 204, true, deadline);
                } catch (IOException | RuntimeException e) {
                    long requestMs = (System.nanoTime() - requestStart) / 1000000L;
                    this.log.add(new ProbeAttempt(this.target.name, number, newTls, newTls ? setupMs : 0L, requestMs,
                            (newTls ? setupMs : 0L) + requestMs, false));
                    throw e;
                }
                long requestMs = (System.nanoTime() - requestStart) / 1000000L;
                // A new connection's sample includes its setup; a reused one measures the request
                // alone.
                long elapsedMs = (newTls ? setupMs : 0L) + requestMs;
                this.log.add(new ProbeAttempt(this.target.name, number, newTls, newTls ? setupMs : 0L, requestMs, elapsedMs, true));
                this.samples.add(Long.valueOf(elapsedMs));
                // The server closes a non-persistent connection, so the next attempt needs a new
                // one: the probe loop calls again with a fresh socket.
                if (this.attempts.value >= 2 || !persistent) {
                    return Unit.INSTANCE;
                }
                NetworkProbe.ensureNotCancelled(this.generationAtStart, this.cancelCheck);
                this.attempts.value++;
                number = this.attempts.value;
                newTls = false;
            }
        } finally {
            watchdog.cancel(false);
        }
    }
}
