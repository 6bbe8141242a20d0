/*
 * Runs tasks for a BoundedDispatcher on a single worker. It runs the current task, takes the next
 * one from nextTask, and stops when that returns null. After a long run it re-dispatches itself so
 * other work can use the thread.
 */
package unnamed;

public final class TaskDrainer implements Runnable {
    public final BoundedDispatcher owner;
    public Runnable task;

    public TaskDrainer(BoundedDispatcher owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        BoundedDispatcher boundedDispatcher = this.owner;
        BaseDispatcher dispatcher = boundedDispatcher.dispatcher;
        int tasksRun = 0;
        do {
            try {
                this.task.run();
            } catch (Throwable th) {
                // A throwing task is reported with an empty context and the loop goes on, so later
                // queued tasks still run.
                ExceptionHandlers.handle(EmptyContext.INSTANCE, th);
            }
            Runnable next = boundedDispatcher.nextTask();
            if (next == null) {
                return;
            }
            this.task = next;
            tasksRun++;
            // After 16 tasks, hand back to the dispatcher if it wants to dispatch.
        } while (tasksRun < 16 || !dispatcher.needsDispatch());
        dispatcher.dispatch(boundedDispatcher, this);
    }
}
