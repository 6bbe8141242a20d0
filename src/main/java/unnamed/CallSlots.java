/*
 * Holds one PrimarySlot and one SecondarySlot reference, both public and reassignable.
 */
package unnamed;

public final class CallSlots {

    public PrimarySlot primary;
    public SecondarySlot secondary;

}
