package unnamed;

/**
 * What a CallSlots holds in its primary slot.
 */
public final class PrimarySlot {
}
