/*
 * Tests task control on a context with two write nodes, W and WF, and a listener that collects
 * every FlowStatusEvent into EVENTS. Status changes happen after the call returns. The change
 * helper therefore waits for a new event for J6-1 before reading the task row. The other tests
 * cover pausing with a null flow and deleting several codes. They also check that each step
 * commits or rolls back on its own unless its config is atomic, and that a flow locked by another
 * thread is skipped.
 */
package com.calvatro.util.flow;

import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.flow.core.service.IFlowLock;
import com.calvatro.util.flow.event.FlowStatusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.calvatro.util.flow.FlowTaskStatus.*;
import static com.calvatro.util.flow.FlowTestSupport.TestFlow.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

/**
 * J6 task control, J14 transactions per step, J15 locks.
 */
class TaskControlTest extends FlowTestSupport {

    /**
     * W and WF are the two write nodes. WF throws after writing.
     */
    enum TxNode implements IFlowNode { W, WF }

    /**
     * The listener may run on other threads, so the list is synchronized. It is never cleared, so
     * callers compare counts before and after an action.
     */
    static final List<FlowStatusEvent> EVENTS = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected Class<?>[] configs() {
        return new Class<?>[] { Beans.class };
    }

    @BeforeAll
    void configure() {
        jdbc.execute("create table j14_write (v varchar(64))");
        start("F3");
        path("F3", "START", "W", "WF", "END");
        start("F4");
        path("F4", "START", "W");
        // With is_atomic on the W→WF config, W's step runs inside WF's transaction.
        next("F4", "W", "WF", "is_atomic", 1);
        next("F4", "WF", "END");
        start("F5");
        path("F5", "START", "A", "END");
    }

    private boolean is(FlowTaskStatus status, String code, String flow) {
        return Integer.valueOf(status.get()).equals(taskStatus(code, flow));
    }

    private long events(String code) {
        return EVENTS.stream().filter(e -> code.equals(e.getFlowCode())).count();
    }

    /**
     * Waits for at least one new event for J6-1, then checks the stored status. An event comes
     * even when the status stays the same, as the refused moves in the next test show.
     */
    private void change(Runnable action, FlowTaskStatus expected) throws InterruptedException {
        long before = events("J6-1");
        action.run();
        await(() -> events("J6-1") > before);
        assertEquals(expected.get(), taskStatus("J6-1", "F1"));
    }

    @Test
    void statusMovesOnlyFromAllowedStates() throws Exception {
        flowManager.taskFlow("J6-1", F1);
        flowManager.taskFlow("J6-1", F1, STOP); // a task exists: nothing added
        change(() -> flowManager.speedFlow("J6-1", F1), RUNNABLE);
        assertEquals(1, jdbc.queryForObject("select count(*) from flow_task where flow_code = 'J6-1'", Integer.class));
        change(() -> flowManager.slowFlow("J6-1", F1), SLOW);
        assertTrue(flowManager.isSlowFlow("J6-1", F1));
        change(() -> flowManager.resumeFlow("J6-1", F1), SLOW);
        change(() -> flowManager.pauseFlow("J6-1", F1), STOP);
        change(() -> flowManager.slowFlow("J6-1", F1), STOP);
        change(() -> flowManager.resumeFlow("J6-1", F1), RUNNABLE);
        change(() -> flowManager.finishFlow("J6-1", F1), END);
        change(() -> flowManager.pauseFlow("J6-1", F1), END);
        assertFalse(flowManager.isSlowFlow("J6-1", F1));
        // The last event carries the STOP that was asked for, even though the task stays END.
        FlowStatusEvent last = EVENTS.get(EVENTS.size() - 1);
        assertEquals("F1", last.getFlow());
        assertEquals(STOP, last.getFlowTaskStatus());
    }

    @Test
    void nullFlowMeansEveryFlowAndDeleteFlagsSeveralCodes() throws Exception {
        flowManager.taskFlow("J6-2", F1);
        flowManager.taskFlow("J6-2", F2);
        flowManager.taskFlow("J6-3", F1);
        flowManager.taskFlow("J6-4", F1);
        // A null flow pauses both of J6-2's tasks, on F1 and F2, and leaves the other codes alone.
        // The event it raises has a null flow.
        flowManager.pauseFlow("J6-2", null);
        await(() -> is(STOP, "J6-2", "F2"));
        assertEquals(STOP.get(), taskStatus("J6-2", "F1"));
        assertEquals(RUNNABLE.get(), taskStatus("J6-4", "F1"));
        assertTrue(EVENTS.stream().anyMatch(e -> "J6-2".equals(e.getFlowCode()) && e.getFlow() == null));

        // The delete targets F1 for both codes. After it, no F1 task is found for either one,
        // while J6-2's F2 task and J6-4 are untouched.
        flowManager.deleteFlow(new String[] { "J6-2", "J6-3" }, F1);
        await(() -> taskStatus("J6-3", "F1") == null);
        assertNull(taskStatus("J6-2", "F1"));
        assertEquals(STOP.get(), taskStatus("J6-2", "F2"));
        assertEquals(RUNNABLE.get(), taskStatus("J6-4", "F1"));
    }

    @Test
    void deleteRightAfterRegisteringDeletesTheTask() throws Exception {
        // Each delete is issued right after its register call. All 30 rows must end up flagged
        // with is_deleted = 1.
        for (int i = 0; i < 30; i++) {
            flowManager.taskFlow("J6-D" + i, F1);
            flowManager.deleteFlow(new String[] { "J6-D" + i }, F1);
        }
        await(() -> jdbc.queryForObject("select count(*) from flow_task where flow_code like 'J6-D%' and is_deleted = 1", Integer.class) == 30);
    }

    @Test
    void eachStepCommitsAndFailingNodeRollsBackWithAtomicStepJoined() throws Exception {
        // Transactions are switched on only for this test and switched off again in finally, so
        // the other tests run without them.
        flowManager.setSupportsTx(true);
        try {
            assertThrows(IllegalStateException.class, () -> flowManager.startFlowSync("J14-1", F3));
            assertThrows(IllegalStateException.class, () -> flowManager.startFlowSync("J14-2", F4));
        } finally {
            flowManager.setSupportsTx(false);
        }
        // J14-1: W committed before WF failed; J14-2: W ran atomically into WF and rolled back with it
        assertEquals(List.of("J14-1:W"), jdbc.queryForList("select v from j14_write order by v", String.class));
    }

    @Test
    void lockedFlowIsSkippedButItsHolderMayEnter() throws Exception {
        IFlowLock lock = context.getBean(IFlowLock.class);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ExecutorService other = Executors.newSingleThreadExecutor();
        Future<FlowContext> holder = other.submit(() -> {
            // The other thread takes the lock first and holds it until release, so the main thread
            // meets a locked flow.
            assertTrue(lock.tryLock("J15-1", "F5"));
            held.countDown();
            release.await(10, SECONDS);
            try {
                return flowManager.startFlowSync(new FlowIn("J15-1", F5));
            } finally {
                lock.unlock("J15-1", "F5");
            }
        });
        held.await(10, SECONDS);
        // While the lock is held, the sync start returns null and registering J15-1 adds no task.
        // Waiting for J15-2's row, which is registered after J15-1's, gives J15-1 time to appear
        // if it were going to.
        assertNull(flowManager.startFlowSync("J15-1", F5));
        flowManager.taskFlow("J15-1", F5);
        flowManager.taskFlow("J15-2", F5);
        await(() -> taskStatus("J15-2", "F5") != null);
        assertNull(taskStatus("J15-1", "F5"));
        assertFalse(VISITS.contains("J15-1:A"));

        // The holding thread may still run the flow itself and unlocks in finally.
        release.countDown();
        assertEquals("END", holder.get(10, SECONDS).getCurrentNode());
        other.shutdown();
        // INIT registered the task from the holding thread, END finished it
        await(() -> is(END, "J15-1", "F5"));
    }

    /**
     * Writes through a JdbcTemplate on the flow's DataSource, so into the step's transaction.
     */
    record WriteNode(TxNode node, DataSource dataSource) implements IFlowable {
        @Override
        public void onFlow(FlowContext ctx, String data) {
            new JdbcTemplate(dataSource).update("insert into j14_write (v) values (?)", ctx.getFlowCode() + ":" + node);
            // WF throws only after its insert, so the rollback must undo a write that was already
            // made.
            if (node == TxNode.WF) {
                throw new IllegalStateException("node WF failed after its write");
            }
        }

        @Override public IFlowNode getNode() { return node; }
    }

    @Configuration
    static class Beans {
        /**
         * The two beans share the record type and differ only by node.
         */
        @Bean WriteNode nodeW(DataSource dataSource) { return new WriteNode(TxNode.W, dataSource); }
        @Bean WriteNode nodeWF(DataSource dataSource) { return new WriteNode(TxNode.WF, dataSource); }

        @EventListener
        public void onStatus(FlowStatusEvent event) {
            EVENTS.add(event);
        }
    }
}
