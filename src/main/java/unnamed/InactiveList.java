package unnamed;

/**
 * The state of a job that has handlers but has not been started.
 */
public final class InactiveList implements IncompleteState {
    public final NodeList list;

    public InactiveList(NodeList list) {
        this.list = list;
    }

    @Override
    public final NodeList getNodeList() {
        return this.list;
    }

    @Override
    public final String toString() {
        return "InactiveList" + this.list.nodes;
    }
}
