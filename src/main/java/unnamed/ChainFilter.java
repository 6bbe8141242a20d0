package unnamed;

import java.util.Locale;
import java.util.Map;

/**
 * Small one-argument functions; kind selects which one runs, and the argument is cast to what
 * that kind expects.
 */
public final class ChainFilter implements Function1 {
    public final int kind;

    public ChainFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.kind) {
            // The next link of a cause chain; null ends the chain.
            case 4:
            case 6:
            case 11:
                return ((Throwable) p1).getCause();

            // A cause's type name for the log; names outside the known set are logged as
            // "unknown", so nothing unexpected reaches the report.
            case 5: {
                String name = p1.getClass().getSimpleName();
                return Diagnostics.exceptionNames.contains(name) ? name : "unknown";
            }

            // One line of the diagnostics report per request still running.
            case 7:
                return "pending " + ((HttpEventLogger) p1).logLine();

            // A response body read as UTF-8 text: 8 for the updater's manifest, 9 for the manifest
            // fetched by the connect worker.
            case 8:
            case 9:
                return ((CloseableResource) p1).getSession().readUtf8();

            // Forwards an updater status map to the event stream, if one is attached.
            case 10: {
                VpnSetupFunction listener = AppState.listener;
                if (listener != null) {
                    listener.invoke((Map) p1);
                }
                return Unit.INSTANCE;
            }

            // One byte as two lower-case hex digits; the manifest's sha256 is compared exactly.
            case 13:
                return String.format(Locale.ROOT, "%02x", ((Byte) p1).byteValue() & 0xFF);

            default:
                throw new IllegalStateException("Unknown kind " + this.kind);
        }
    }
}
