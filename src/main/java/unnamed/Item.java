package unnamed;

/**
 * An element of the array form of an ArrayCursor.
 */
public final class Item {
}
