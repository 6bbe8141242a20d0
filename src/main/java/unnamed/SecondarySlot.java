package unnamed;

/**
 * What a CallSlots holds in its secondary slot.
 */
public final class SecondarySlot {
}
