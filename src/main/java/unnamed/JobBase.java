package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The state holder of a job. The state is an EmptyState, a single CompletionNode, a NodeList, an
 * InactiveList or a FinishingState while the job is incomplete, and any other object (such as a
 * Failure) once it is done. Every change goes through STATE.
 */
public class JobBase {
    public static final AtomicReferenceFieldUpdater<JobBase, Object> STATE =
        AtomicReferenceFieldUpdater.newUpdater(JobBase.class, Object.class, "_state");

    private volatile Object _state;

    public JobBase(boolean active) {
        this._state = active ? EmptyState.ACTIVE : EmptyState.NEW;
    }

    public final Object getState() {
        return this._state;
    }

    /**
     * Replaces a single-node state by a list holding that node, unless the state changed first.
     */
    public final void promoteNode(CompletionNode node) {
        NodeList list = new NodeList();
        list.nodes.add(node);
        STATE.compareAndSet(this, node, list);
    }

    /**
     * Appends node to list while the state is still expect; false when the state changed.
     */
    public final boolean tryAddNode(IncompleteState expect, NodeList list, CompletionNode node) {
        synchronized (list) {
            if (this._state != expect) {
                return false;
            }
            list.nodes.add(node);
            return true;
        }
    }

    /**
     * Detaches node: a single-node state goes back to an empty active one, a list loses the node.
     * A finished job is left as it is.
     */
    public final void removeNode(CompletionNode node) {
        while (true) {
            Object state = this._state;
            if (state instanceof CompletionNode) {
                if (state != node) {
                    return;
                }
                if (STATE.compareAndSet(this, state, EmptyState.ACTIVE)) {
                    return;
                }
                continue;
            }
            if (state instanceof IncompleteState) {
                NodeList list = ((IncompleteState) state).getNodeList();
                if (list != null) {
                    synchronized (list) {
                        list.nodes.remove(node);
                    }
                }
            }
            return;
        }
    }
}
