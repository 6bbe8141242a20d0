package unnamed;

/**
 * One node of the semantics tree the accessibility bridge exposes, known by its virtual view id.
 */
public final class SemanticsEntry {
    public final int id;

    public SemanticsEntry(int id) {
        this.id = id;
    }
}
