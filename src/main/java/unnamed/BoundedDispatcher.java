package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs blocks on another dispatcher with at most parallelism of them at a time. Blocks wait in a
 * queue; each worker is a TaskDrainer that takes blocks from it until it is empty.
 */
public final class BoundedDispatcher extends BaseDispatcher {
    public final BaseDispatcher dispatcher;
    public final int parallelism;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger runningWorkers = new AtomicInteger();
    // Allocating and releasing a worker slot happen under this lock.
    private final Object workerAllocationLock = new Object();

    public BoundedDispatcher(BaseDispatcher dispatcher, int parallelism) {
        super(dispatcher.executor);
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    @Override
    public final boolean needsDispatch() {
        return this.dispatcher.needsDispatch();
    }

    /**
     * Queues the block and starts a new worker when fewer than parallelism are running.
     */
    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        this.queue.add(block);
        if (this.runningWorkers.get() >= this.parallelism || !tryAllocateWorker()) {
            return;
        }
        Runnable task = nextTask();
        if (task == null) {
            return;
        }
        this.dispatcher.dispatch(this, new TaskDrainer(this, task));
    }

    private boolean tryAllocateWorker() {
        synchronized (this.workerAllocationLock) {
            if (this.runningWorkers.get() >= this.parallelism) {
                return false;
            }
            this.runningWorkers.incrementAndGet();
            return true;
        }
    }

    /**
     * The next queued block for a running worker, or null when the queue is empty; the worker's
     * slot is then released. A block queued while the slot was being released is still taken, so
     * no block is left without a worker.
     */
    public final Runnable nextTask() {
        while (true) {
            Runnable task = this.queue.poll();
            if (task != null) {
                return task;
            }
            synchronized (this.workerAllocationLock) {
                this.runningWorkers.decrementAndGet();
                if (this.queue.isEmpty()) {
                    return null;
                }
                this.runningWorkers.incrementAndGet();
            }
        }
    }
}
