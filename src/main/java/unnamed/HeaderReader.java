/*
 * Reads one block of header lines up to the first empty line, charging every line against a single
 * character budget. Each line becomes a name and value pair split at a colon.
 */
package unnamed;

import java.io.EOFException;

public final class HeaderReader {
    public final BufferedSource source;
    // Remaining byte budget shared by all header lines.
    public long limit = 262144L;

    public HeaderReader(BufferedSource source) {
        if (source == null) throw new NullPointerException();
        this.source = source;
    }

    public final Headers readHeaders() throws EOFException {
        HeadersBuilder result = new HeadersBuilder(6);
        for (String line; (line = source.readLine(limit)).length() != 0; ) {
            // Line length is subtracted from the budget, so a 100-character line leaves 262044 for
            // the next read.
            limit -= line.length();
            int colon = Strings.indexOf(line, ':', 1, 4);
            if (colon != -1) {
                result.add(line.substring(0, colon), line.substring(colon + 1));
            } else if (line.charAt(0) == ':') {
                result.add("", line.substring(1)); // Empty header name.
            } else {
                // A line with no usable colon is kept whole as the value.
                result.add("", line); // No header name.
            }
        }
        return result.build();
    }
}
