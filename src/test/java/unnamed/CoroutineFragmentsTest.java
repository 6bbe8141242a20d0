package unnamed;

import static org.junit.Assert.*;
import static unnamed.XrayConfigUtils.*;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class CoroutineFragmentsTest {

    @Test
    public void queuedTasksAllRunAndAFailingOneGoesToTheUncaughtHandlerWithItsContext() throws Exception {
        var uncaught = new AtomicReference<Throwable>();
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r);
            t.setUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
            return t;
        });
        var dispatcher = new BoundedDispatcher(new BaseDispatcher(pool), 2);
        var done = new CountDownLatch(99);
        var failure = new IllegalStateException("task 50");
        for (int i = 0; i < 100; i++) {
            boolean fails = i == 50;
            dispatcher.dispatch(dispatcher, () -> {
                if (fails) throw failure;
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertSame(failure, uncaught.get());
        assertEquals("EmptyCoroutineContext", failure.getSuppressed()[0].getMessage());
    }

    static final class Segment extends RefCountedSegment {
        Segment(long id, SegmentOwner prev, int pointers) { super(id, prev, pointers); }
        @Override public int getMaxSlots() { return ChannelConstants.SEGMENT_SIZE; }
        @Override public void onCleanup(int index, ExecutionContext context) {}
    }

    @Test
    public void aSegmentWithEverySlotCleanedAndNoPointerLeavesTheList() {
        var a = new Segment(0, null, 0);
        var b = new Segment(1, a, 1);
        var c = new Segment(2, b, 0);
        a.trySetNext(b);
        b.trySetNext(c);
        assertTrue(b.tryAcquire());
        assertFalse(b.tryRetire());
        assertFalse(b.tryRetire());
        for (int i = 0; i < ChannelConstants.SEGMENT_SIZE - 1; i++) b.release();
        assertSame(b, a.getNext());
        b.release();
        assertSame(c, a.getNext());
        assertTrue(b.canRetire());
        assertFalse(b.tryAcquire());
    }

    @Test
    public void completionHandlersAreListedDisposedAndCalledOnceTheJobIsCancellingOrDone() {
        var seen = new ArrayList<Throwable>();
        class Node extends CompletionNode {
            @Override public void invoke(Throwable cause) { seen.add(cause); }
        }
        var job = new JobBase(true);
        var first = attachCompletion(job, new Node(), 0);
        assertTrue(first instanceof CompletionWrapper);
        assertSame(first, job.getState());
        attachCompletion(job, new Node(), 1).dispose();
        assertEquals(List.of(first), ((NodeList) job.getState()).nodes);

        var cause = new IOException("cancelled");
        JobBase.STATE.set(job, new FinishingState((NodeList) job.getState(), false, cause));
        assertSame(NonDisposableHandle.INSTANCE, attachCompletion(job, new Node(), 2));
        assertEquals(List.of(first), ((FinishingState) job.getState()).getNodeList().nodes);
        JobBase.STATE.set(job, new Failure(cause));
        assertSame(NonDisposableHandle.INSTANCE, attachCompletion(job, new Node(), 3));
        assertEquals(List.of(cause, cause), seen);

        var fresh = new JobBase(false);
        attachCompletion(fresh, new Node(), 0);
        assertEquals(1, ((InactiveList) fresh.getState()).getNodeList().nodes.size());
    }

    @Test
    public void aContextWithoutThreadElementsNeedsNoThreadStateAndOneWithAnElementRecordsIt() {
        ExecutionContext empty = EmptyContext.INSTANCE;
        assertEquals(0, threadElementCount(empty));
        Object state = updateThreadContext(empty, null);
        assertSame(NO_ELEMENTS_MARKER, state);
        restoreThreadContext(empty, state);

        ThreadElement element = new ThreadElement() {};
        ExecutionContext withElement = (initial, operation) -> operation.invoke(initial, element);
        assertEquals(1, threadElementCount(withElement));
        assertArrayEquals(new ThreadElement[]{element}, ((ThreadState) updateThreadContext(withElement, null)).elements);
    }

    static final class Step extends LambdaBase implements Continuation {
        Step(Continuation completion) { super(completion); }
        @Override protected Object invokeSuspend(Object value) { return "resumed with " + value; }
    }

    @Test
    public void aResumeLambdaResumesTheLambdaWithUnitWhoseResultReachesItsCompletion() {
        var results = new ArrayList<Object>();
        var step = new Step(results::add);
        assertSame(Unit.INSTANCE, new ResumeLambda(step).invoke(new IOException("ignored")));
        assertEquals(List.of("resumed with " + Unit.INSTANCE), results);
        assertEquals(2, step.getArity());
        assertEquals("interface unnamed.Continuation", new Step(null).toString());
    }

    @Test
    public void aCursorOverTheArrayFormStopsAtItsLength() {
        assertTrue(new ArrayCursor(0, new Item[1]).hasNext());
        assertFalse(new ArrayCursor(1, new Item[1]).hasNext());
    }
}
