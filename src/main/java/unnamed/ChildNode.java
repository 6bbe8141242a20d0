package unnamed;

/**
 * The handler a child job attaches to its parent; it is the parent's handle on the child.
 */
public abstract class ChildNode extends CancelNode implements ChildHandle {
}
