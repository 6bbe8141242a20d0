package unnamed;

/** Slot type of CloseableResource.holder; nothing stores anything in it. */
public final class Holder {
}
