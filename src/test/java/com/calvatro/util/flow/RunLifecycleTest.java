/*
 * Builds the flow context with two extra classes. HoldNodeBean blocks the HOLD node on a shared
 * latch. TaskPoolSetter gives FlowManager a task pool with one thread and one queue slot. The
 * tests cover asynchronous starts: futures that give the context, a null result when a flow fails,
 * and refusal when the pool is full. They also cover continued runs of the same code resuming at
 * the stored node, restarts at a chosen node, config reload on a memory cache clear, and test
 * mode. All flows are configured once before the tests. Each test uses its own codes because the
 * tests share the tables and VISITS. RELEASE is counted down only once, in fullTaskPoolRefuses, so
 * HOLD blocks only until that happens.
 */
package com.calvatro.util.flow;

import com.calvatro.project.component.cache.event.CacheClearEvent;
import com.calvatro.project.component.cache.event.CacheClearEvent.CacheType;
import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.core.IFlowable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.task.TaskRejectedException;

import static com.calvatro.util.flow.FlowTaskStatus.*;
import static com.calvatro.util.flow.FlowTestSupport.TestFlow.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

/**
 * J2 async starts (on a task pool of one thread and one queue slot), J3 continued runs, J12 config
 * reload, J13 test mode.
 */
class RunLifecycleTest extends FlowTestSupport {

    /**
     * HOLD is the node that F3 passes through. The bean below makes it block.
     */
    enum HoldNode implements IFlowNode { HOLD }

    /**
     * This latch can be used once. After the countdown, every later HOLD step passes at once.
     */
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    @Override
    protected Class<?>[] configs() {
        return new Class<?>[] { HoldNodeBean.class, TaskPoolSetter.class };
    }

    @BeforeAll
    void configure() {
        start("F1");
        path("F1", "START", "A", "END");
        start("F3");
        path("F3", "START", "HOLD", "END");
        start("F4");
        next("F4", "START", "A");
        next("F4", "A", "B", "cond", "ctx.get('go') != null");
        next("F4", "B", "END");
        start("F5");
        path("F5", "START", "A", "PAUSE", "B");
        next("F5", "B", "END", "cond", "false");
        start("F6");
        path("F6", "START", "A", "END");
        start("F7");
        path("F7", "START", "A", "B", "C", "D", "E", "END");
        start("F8");
        next("F8", "START", "A");
        next("F8", "A", "B", "node_data", "manager");
        next("F8", "B", "C", "node_data", "bank", "cond", "ctx.get('approved') != null");
        next("F8", "C", "END", "cond", "ctx.get('funds') != null");
    }

    private boolean is(FlowTaskStatus status, String code, String flow) {
        return Integer.valueOf(status.get()).equals(taskStatus(code, flow));
    }

    /**
     * Locks VISITS while streaming over it, since flow threads may add to it concurrently. It
     * keeps only this code's entries and strips the prefix, so "J3-1:A" becomes "A".
     */
    private static List<String> visits(String code) {
        synchronized (VISITS) {
            return VISITS.stream().filter(v -> v.startsWith(code + ":")).map(v -> v.substring(code.length() + 1)).toList();
        }
    }

    @Test
    void asyncStartsGiveTheContext() throws Exception {
        // The parent context is built directly from the registry bean. The test then checks that
        // the same object comes back as getParent of the started flow.
        FlowContext parent = new FlowContext("P", F1, context.getBean(FlowRegistry.class));
        assertEquals("END", flowManager.startFlow("J2-1", F1).get(10, SECONDS).getCurrentNode());
        assertSame(parent, flowManager.startFlow("J2-2", F1, parent).get(10, SECONDS).getParent());
        // With true, the data is kept as run data and shows up in the future's context. The task
        // row reaches END afterwards.
        FlowContext ctx = flowManager.startFlowWithData("J2-3", F1, Map.of("orderId", 7), true).get(10, SECONDS);
        assertEquals(7, ctx.getRunData().get("orderId"));
        await(() -> is(END, "J2-3", "F1"));
    }

    @Test
    void failingAsyncFlowGivesNullAndNotifiesOnlySoFlows() throws Exception {
        // neither flow has a default config: INIT fails to find the start node
        assertNull(flowManager.startFlowWithData("J2-4", SO_ORDER, Map.of("taskStatus", "PAID"), false).get(10, SECONDS));
        assertNull(flowManager.startFlowWithData("J2-5", F2, Map.of("taskStatus", "PAID"), false).get(10, SECONDS));
        assertNull(flowManager.startFlow("J2-0", SO_ORDER).get(10, SECONDS));
        // Only the two SO_ORDER failures, J2-4 and J2-0, leave a row, and J2-5 on F2 leaves none.
        // In descending order "J2-4" sorts before "J2-0". KEYWORD holds the taskStatus value that
        // was passed in the data.
        List<Map<String, Object>> rows = jdbc.queryForList("select * from oms.so_error_notify order by order_code desc");
        assertEquals(2, rows.size());
        assertEquals("J2-4", rows.get(0).get("ORDER_CODE"));
        assertEquals("SO_ORDER", rows.get(0).get("FLOW"));
        assertEquals("PAID", rows.get(0).get("KEYWORD"));
    }

    @Test
    void fullTaskPoolRefuses() throws Exception {
        // J2-6 takes the only thread and blocks in HOLD until RELEASE. J2-7 takes the only queue
        // slot.
        Future<FlowContext> running = flowManager.startFlow("J2-6", F3);
        Future<FlowContext> queued = flowManager.startFlow("J2-7", F3);
        // J2-6 is still in the queue
        assertNull(flowManager.startFlow("J2-6", F3));
        // J2-8 finds no free thread and no free queue slot, so the pool refuses it.
        assertThrows(TaskRejectedException.class, () -> flowManager.startFlow("J2-8", F3));
        // Releasing the latch lets both held flows pass HOLD and end.
        RELEASE.countDown();
        assertEquals("END", running.get(10, SECONDS).getCurrentNode());
        assertEquals("END", queued.get(10, SECONDS).getCurrentNode());
    }

    @Test
    void stoppedRunResumesAtItsNodeAndEndedRunOnlyFinishesItsTask() throws Exception {
        flowManager.startFlowSyncWithData("J3-1", F4, Map.of("orderId", 7), true);
        // The stored run data is kept, with orderId 7.
        assertEquals("A", runNode("J3-1", "F4")); // no config matched: stopped without END

        // This call passes false, yet orderId still comes from the run data stored by the first
        // start. The run resumes at A, runs A again and then moves on to B, so the visits are A,
        // A, B.
        FlowContext ctx = flowManager.startFlowSyncWithData("J3-1", F4, Map.of("go", true), false);
        assertEquals(7, ctx.getRunData().get("orderId"));
        assertEquals(List.of("A", "A", "B"), visits("J3-1"));
        assertEquals("END", runNode("J3-1", "F4"));

        // Adds a task row by hand for a run that has already ended.
        jdbc.update("insert into flow_task (flow_code, flow, status) values ('J3-1', 'F4', 1)");
        // An ended run gives null and runs no node, since the visit count stays 3. It only moves
        // its task to END.
        assertNull(flowManager.startFlowSync("J3-1", F4));
        assertEquals(3, visits("J3-1").size());
        await(() -> is(END, "J3-1", "F4"));
    }

    @Test
    void restartJumpsToItsNodeAndResumesTheTask() throws Exception {
        flowManager.startFlowSync(new FlowIn("J3-2", F5));
        // F5 stops at PAUSE after visiting A, and pausing moves the task to STOP.
        assertEquals("PAUSE", runNode("J3-2", "F5"));
        flowManager.pauseFlow("J3-2", F5);
        await(() -> is(STOP, "J3-2", "F5"));

        FlowIn in = new FlowIn("J3-2", F5);
        in.setRestart(true);
        in.setRestartNode("B");
        // The restart jumps straight to B without running A again. It stops at B because B's END
        // condition is false. The task goes back to RUNNABLE.
        flowManager.startFlowSync(in);
        assertEquals(List.of("A", "B"), visits("J3-2"));
        assertEquals("B", runNode("J3-2", "F5"));
        await(() -> is(RUNNABLE, "J3-2", "F5"));

        // the restart node of this request wins over the one stored with the run data
        in.setRestartNode("A");
        flowManager.startFlowSync(in);
        assertEquals(List.of("A", "B", "A"), visits("J3-2"));
    }

    @Test
    void resumedNodeGetsItsOwnNodeData() throws Exception {
        // The first start stops at B(manager) because approved is unset. The second start runs B
        // again with its own data, then C(bank), and stops because funds is unset. The third start
        // runs C(bank) again and then ends.
        flowManager.startFlowSync("J3-4", F8);
        flowManager.startFlowSyncWithData("J3-4", F8, Map.of("approved", true), false);
        flowManager.startFlowSyncWithData("J3-4", F8, Map.of("funds", true), false);
        assertEquals(List.of("A", "B(manager)", "B(manager)", "C(bank)", "C(bank)"), visits("J3-4"));
        assertEquals("END", runNode("J3-4", "F8"));
    }

    @Test
    void tryRunAndRestartOfNeverRunFlow() throws Exception {
        FlowIn tryRun = new FlowIn("J3-3", F1, false);
        tryRun.setTryRun(true);
        // A try run of a code that never ran returns null. A restart of the same code throws
        // IllegalStateException. Neither one visits a node or leaves a run record.
        assertNull(flowManager.startFlowSync(tryRun));
        FlowIn restart = new FlowIn("J3-3", F1, false);
        restart.setRestart(true);
        assertThrows(IllegalStateException.class, () -> flowManager.startFlowSync(restart));
        assertTrue(visits("J3-3").isEmpty());
        assertNull(run("J3-3", "F1"));
    }

    @Test
    void memoryCacheClearReloadsConfigs() throws Exception {
        flowManager.startFlowSync("J12-1", F6);
        // The stored configs now send START to B and B to END, but the cached configs still send
        // START to A.
        jdbc.update("update flow_next_config set next_node = 'B' where flow = 'F6' and node = 'START'");
        jdbc.update("insert into flow_next_config (flow, node, next_flow, next_node) values ('F6', 'B', 'F6', 'END')");
        // A REMOTE clear does not reload the configs, so J12-2 still visits A.
        context.publishEvent(new CacheClearEvent(this, CacheType.REMOTE));
        flowManager.startFlowSync("J12-2", F6);
        assertEquals(List.of("A"), visits("J12-2"));
        // A MEMORY clear reloads the configs, so J12-3 takes the new path and visits B.
        context.publishEvent(new CacheClearEvent(this, CacheType.MEMORY));
        flowManager.startFlowSync("J12-3", F6);
        assertEquals(List.of("B"), visits("J12-3"));
    }

    @Test
    void testModeRunsBetweenNamedNodesAndRecordsNothing() throws Exception {
        FlowIn in = new FlowIn("J13-1", F7);
        // The test run starts at TEST_NODE B. TEST_NEXT D makes it go from B straight to D,
        // skipping C. It stops at TEST_END E, so the visits are B, D, E.
        in.setData(Map.of(FlowManager.TEST_MODE, true, FlowManager.TEST_NODE, "B", FlowManager.TEST_NEXT, "D",
                FlowManager.TEST_END, "E"));
        assertEquals("E", flowManager.startFlowSync(in).getCurrentNode());
        assertEquals(List.of("B", "D", "E"), visits("J13-1"));
        // a test run that reaches END leaves the real task of its code as it was
        jdbc.update("insert into flow_task (flow_code, flow, status) values ('J13-3', 'F7', 1)");
        FlowIn toEnd = new FlowIn("J13-3", F7);
        // Starting at E, the test run reaches END. The hand-inserted task must still read RUNNABLE
        // at the end of the test.
        toEnd.setData(Map.of(FlowManager.TEST_MODE, true, FlowManager.TEST_NODE, "E"));
        assertEquals("END", flowManager.startFlowSync(toEnd).getCurrentNode());

        // the writes of a normal run come after any the test run queued
        flowManager.startFlowSync(new FlowIn("J13-2", F7));
        // The normal run has seven tracks, START to END, plus a task row. Once these appear, any
        // writes the test runs queued earlier have had their turn, so the absence checks below are
        // meaningful.
        await(() -> tracks("J13-2", "F7").size() == 7 && taskStatus("J13-2", "F7") != null);
        assertNull(run("J13-1", "F7"));
        assertTrue(tracks("J13-1", "F7").isEmpty());
        assertNull(taskStatus("J13-1", "F7"));
        assertEquals(RUNNABLE.get(), taskStatus("J13-3", "F7"));
    }

    static class HoldNodeBean implements IFlowable {
        /**
         * Blocks for at most 10 seconds. The result of await is ignored, so a timeout lets the
         * node finish normally.
         */
        @Override public void onFlow(FlowContext ctx, String data) throws Exception { RELEASE.await(10, SECONDS); }
        @Override public IFlowNode getNode() { return HoldNode.HOLD; }
    }

    /**
     * Gives FlowManager a task pool of one thread and one queue slot before its postConstruct.
     */
    static class TaskPoolSetter implements BeanPostProcessor, PriorityOrdered {
        @Override
        public Object postProcessBeforeInitialization(Object bean, String name) {
            // The pool is replaced before FlowManager is initialized, so its postConstruct already
            // sees the small pool.
            if (bean instanceof FlowManager manager) {
                manager.setTaskExec(new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1)));
            }
            return bean;
        }

        /**
         * As a PriorityOrdered post-processor with the highest precedence, this one is registered
         * among the first.
         */
        @Override public int getOrder() { return HIGHEST_PRECEDENCE; }
    }
}
