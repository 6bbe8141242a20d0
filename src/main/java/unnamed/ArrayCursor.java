package unnamed;

import java.util.ArrayList;

/**
 * items is either an ArrayList or an Item array; hasNext works for both forms.
 */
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
        Object items = this.items;
        return cursor < (items instanceof Item[] ? ((Item[]) items).length : ((ArrayList<?>) items).size());
    }
}
