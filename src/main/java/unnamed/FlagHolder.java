/*
 * Serializable mutable boolean whose string form is just "true" or "false".
 */
package unnamed;

import java.io.Serializable;

/** Serializable mutable boolean holder. */
public final class FlagHolder implements Serializable {
    public boolean enabled;

    @Override
    public String toString() {
        return String.valueOf(enabled);
    }
}
