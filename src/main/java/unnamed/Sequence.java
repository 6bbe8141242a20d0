package unnamed;

import java.util.Iterator;

/** A lazily iterated sequence of values (Kotlin Sequence). */
public interface Sequence {
    Iterator iterator();
}
