/*
 * Routes java.util.logging records to Android's Log. Each record's level is mapped to an Android
 * priority and a tag is chosen from LogRegistry.TAGS or the truncated logger name. If that tag
 * isn't loggable at that priority the record is dropped; otherwise the message, plus any stack
 * trace, is written one line at a time.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class LogHandler extends Handler {
    /**
     * Shared singleton; close and flush do nothing because publish writes each record straight to
     * Log.println.
     */
    public static final LogHandler INSTANCE = new LogHandler();
    
    @Override
    public void close() {
    }
    
    @Override
    public void flush() {
    }
    
    @Override
    public void publish(final LogRecord record) {
        final CopyOnWriteArraySet loggers = LogRegistry.LOGGERS;
        final String loggerName = record.getLoggerName();
        int verbositySeverity;
        // WARNING and SEVERE map to 5 (Log.WARN), INFO maps to 4 (Log.INFO), and every finer level
        // maps to 3 (Log.DEBUG).
        if (record.getLevel().intValue() > Level.INFO.intValue()) {
            verbositySeverity = 5;
        }
        else if (record.getLevel().intValue() == Level.INFO.intValue()) {
            verbositySeverity = 4;
        }
        else {
            verbositySeverity = 3;
        }
        final String message = record.getMessage();
        final Throwable thrown = record.getThrown();
        String shortName;
        if ((shortName = (String) LogRegistry.TAGS.get(loggerName)) == null) {
            shortName = Strings.truncate(loggerName, 23);
        }
        if (!Log.isLoggable(shortName, verbositySeverity)) {
            return;
        }
        String concat = message;
        if (thrown != null) {
            concat = message + "\n" + Log.getStackTraceString(thrown);
        }
        final int length = concat.length();
        int n = 0;
        // Emit line by line, splitting long lines into chunks of at most 4000 chars.
        while (n < length) {
            final int newlineIndex = Strings.indexOf(concat, '\n', n, 4);
            int n2;
            if (newlineIndex == -1) {
                n2 = length;
            }
            else {
                n2 = newlineIndex;
            }
            int i = n;
            while (true) {
                // Example: a 9000-char line with no newline prints the chunks [0,4000),
                // [4000,8000) and [8000,9000).
                final int n3 = Math.min(n2, i + 4000);
                final String substring = concat.substring(i, n3);
                Log.println(verbositySeverity, shortName, substring);
                n = n3;
                if (n >= n2) {
                    break;
                }
                i = n;
            }
            // Adding one skips the newline itself; after the last line, n passes length and the
            // loop ends.
            n = n2 + 1;
        }
    }
}
