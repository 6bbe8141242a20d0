/*
 * Holds a read index over items; hasNext is true while the index is below the size of the
 * ArrayList in items.
 */
package unnamed;

import java.util.ArrayList;

public final class ArrayCursor {
    public int cursor;
    public final Object items;

    public ArrayCursor(ArrayList<?> items) {
        this.items = items;
    }

    public ArrayCursor(int cursor, Item[] items) {
        this.cursor = cursor;
        this.items = items;
    }

    public boolean hasNext() {
        return cursor < ((ArrayList<?>) this.items).size();
    }
}
