package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The completion handlers of an active job, in the order they were added. Adding happens under the
 * list's lock (JobBase.tryAddNode).
 */
public final class NodeList implements IncompleteState {
    public final CopyOnWriteArrayList<CompletionNode> nodes = new CopyOnWriteArrayList<>();

    @Override
    public final NodeList getNodeList() {
        return this;
    }

    @Override
    public final String toString() {
        return "List{" + this.nodes + "}";
    }
}
