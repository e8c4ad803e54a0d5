/*
 * Checks what happens when a node throws: an error config for the node or the flow's error_node
 * takes over the run, a failure with no route reaches the caller, RETRY_ERROR reruns the flow and
 * then pauses its task, and Errors or interrupts roll back the node's writes when transactions are
 * on. PushNodeConfig adds PUSH, which fails until its third visit for a flow code, and HALT, which
 * writes a row before it throws. The tests read the visits of one flow code, the flow_run row and
 * the flow_task status, and use await where the task write comes later.
 */
package com.calvatro.util.flow;

import com.calvatro.util.flow.common.RetryErrorFlowNode;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.IFlowable;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J5: a failing node takes its error route, pauses or retries its task, or reaches the caller.
 */
class FailingNodeTest extends FlowTestSupport {

    /**
     * Boxed status compared with equals against the boxed value returned by taskStatus.
     */
    private static final Integer STOP = FlowTaskStatus.STOP.get();

    enum PushNode implements IFlowNode { PUSH, HALT }

    @Override
    protected Class<?>[] configs() {
        return new Class<?>[] {PushNodeConfig.class};
    }

    @Configuration
    static class PushNodeConfig {
        /**
         * Fails on its first two attempts for a flow code.
         */
        @Bean
        public IFlowable push() {
            return new IFlowable() {
                // The visit is added before counting, so the count is 1 and then 2 on the first
                // two attempts, both below 3 and failing; the third attempt passes.
                public void onFlow(FlowContext ctx, String data) {
                    VISITS.add(ctx.getFlowCode() + ":PUSH");
                    if (visits(ctx.getFlowCode()).size() < 3) {
                        throw new IllegalStateException("attempt " + visits(ctx.getFlowCode()).size());
                    }
                }

                public IFlowNode getNode() {
                    return PushNode.PUSH;
                }
            };
        }

        /**
         * Writes a row, then throws an Error, or an InterruptedException for codes ending in "i".
         */
        @Bean
        public IFlowable halt(DataSource dataSource) {
            return new IFlowable() {
                public void onFlow(FlowContext ctx, String data) throws Exception {
                    // The flow code goes into the node column so the rows can be counted later;
                    // the row is written before the throw, so only a rollback removes it.
                    new JdbcTemplate(dataSource).update("insert into flow_node_config (node) values (?)", ctx.getFlowCode());
                    // "J5-12i" takes this branch, while "J5-12" goes on to the StackOverflowError.
                    if (ctx.getFlowCode().endsWith("i")) {
                        throw new InterruptedException();
                    }
                    throw new StackOverflowError();
                }

                public IFlowNode getNode() {
                    return PushNode.HALT;
                }
            };
        }
    }

    /**
     * The colon in the prefix keeps "J5-1" from matching the visits of "J5-10" or "J5-11".
     */
    private static List<String> visits(String flowCode) {
        return VISITS.stream().filter(v -> v.startsWith(flowCode + ":")).toList();
    }

    @Test
    void failingNodeTakesItsErrorRouteElseTheDefaultErrorNode() throws Exception {
        // F1: the node's own route to ERROR wins over the default error node C
        start("F1", "error_node", "C");
        path("F1", "START", "A", "FAIL", "B", "END");
        // F1 also has error_node C, but this error config for node FAIL sends the run to ERROR,
        // and the test expects ERROR to win.
        insert("flow_error_config", "flow", "F1", "node", "FAIL", "error_flow", "F1", "error_node", "ERROR");
        start("F2", "error_node", "C");
        path("F2", "START", "FAIL", "B", "END");
        path("F2", "C", "END");

        FlowContext ctx = flowManager.startFlowSync(new FlowIn("J5-1", TestFlow.F1));
        assertEquals("ERROR", ctx.getCurrentNode());
        // the failed node is recorded, so that a later start tries it again
        assertEquals("FAIL", runNode("J5-1", "F1"));
        // The task status is written after the call returns, so the test waits for STOP.
        await(() -> STOP.equals(taskStatus("J5-1", "F1")));

        // F2 has no error config, so the failure at FAIL goes to the default error node C, and C
        // leads to END.
        assertEquals("END", flowManager.startFlowSync("J5-2", TestFlow.F2).getCurrentNode());
        // B is never visited after FAIL fails.
        assertEquals(List.of("J5-1:A", "J5-1:FAIL"), visits("J5-1"));
        assertEquals(List.of("J5-2:FAIL", "J5-2:C"), visits("J5-2"));
    }

    @Test
    void failuresWithoutRouteOrInStartOrInAnErrorNodeReachTheCaller() throws Exception {
        start("F3");
        path("F3", "START", "A", "FAIL", "END");
        // F3 has no error node, so the exception reaches the caller and the run row stays at A.
        assertThrows(IllegalStateException.class, () -> flowManager.startFlowSync("J5-3", TestFlow.F3));
        assertEquals("A", runNode("J5-3", "F3"));
        // a FlowIn does not ask for errors: without a route the failure stays on the context
        assertEquals(IllegalStateException.class, flowManager.startFlowSync(new FlowIn("J5-4", TestFlow.F3)).getException().getClass());

        // A start_node_data script that reads an unset name fails while the run starts, and that
        // fails the call even with a FlowIn.
        start("F4", "start_node_data", "noSuchValue.x");
        path("F4", "START", "A", "END");
        assertThrows(FlowConfigException.class, () -> flowManager.startFlowSync(new FlowIn("J5-5", TestFlow.F4)));
        // The error node is FAIL itself, so FAIL runs once as a node and once as the error node, 2
        // visits, and then the exception reaches the caller.
        start("F5", "error_node", "FAIL");
        path("F5", "START", "FAIL", "END");
        assertThrows(IllegalStateException.class, () -> flowManager.startFlowSync(new FlowIn("J5-6", TestFlow.F5)));
        assertEquals(2, visits("J5-6").size());
    }

    @Test
    void nodeWithoutBeanFailsUnlessItIsVirtual() throws Exception {
        start("F6");
        path("F6", "START", "GHOST", "A", "END");
        // GHOST has no IFlowable bean, so the run fails on config.
        assertThrows(FlowConfigException.class, () -> flowManager.startFlowSync("J5-7", TestFlow.F6));

        // Once GHOST is marked virtual, it is passed over and the run goes on to A and END; insert
        // clears the cache, so the new row is seen.
        insert("flow_node_config", "node", "GHOST", "is_virtual", 1);
        assertEquals("END", flowManager.startFlowSync("J5-8", TestFlow.F6).getCurrentNode());
        assertEquals(List.of("J5-8:A"), visits("J5-8"));
    }

    @Test
    void retryErrorRerunsTheFlowThenPausesTheTaskAndThrows() throws Exception {
        start("F7", "error_node", "RETRY_ERROR");
        path("F7", "START", "FAIL", "END");

        // The only node, FAIL, fails on every attempt, so the reruns run out and the exception
        // reaches the caller.
        assertThrows(IllegalStateException.class, () -> flowManager.startFlowSync(new FlowIn("J5-9", TestFlow.F7)));
        // the first run and three reruns
        assertEquals(4, visits("J5-9").size());
        // After the reruns the task is set to STOP.
        await(() -> STOP.equals(taskStatus("J5-9", "F7")));

        FlowIn in = new FlowIn("J5-10", TestFlow.F7);
        // RETRY_TIMES of 1 in the start data allows one rerun: the first run plus one rerun gives
        // 2 visits.
        in.setData(Map.of(RetryErrorFlowNode.RETRY_TIMES, 1));
        assertThrows(IllegalStateException.class, () -> flowManager.startFlowSync(in));
        assertEquals(2, visits("J5-10").size());
    }

    @Test
    void retryErrorEndsTheRunWhenARerunReachesEnd() throws Exception {
        start("F8");
        path("F8", "START", "PUSH", "END");
        // PUSH fails on visits 1 and 2 and passes on visit 3, so a rerun reaches END.
        insert("flow_error_config", "flow", "F8", "node", "PUSH", "error_flow", "F8", "error_node", "RETRY_ERROR");

        FlowContext ctx = flowManager.startFlowSync(new FlowIn("J5-11", TestFlow.F8));

        // The rerun that passes clears the failure, so the context carries no exception and the
        // task ends with status END.
        assertNull(ctx.getException());
        assertEquals(3, visits("J5-11").size());
        assertEquals("END", runNode("J5-11", "F8"));
        await(() -> Integer.valueOf(FlowTaskStatus.END.get()).equals(taskStatus("J5-11", "F8")));
    }

    @Test
    void errorsAndInterruptsRollBackTheNodeAndReachTheCaller() throws Exception {
        start("F9");
        path("F9", "START", "HALT", "END");
        // Transactions are switched on only for this test; the finally block switches them off
        // again because the manager is shared by the whole class.
        flowManager.setSupportsTx(true);
        try {
            assertThrows(StackOverflowError.class, () -> flowManager.startFlowSync("J5-12", TestFlow.F9));
            assertThrows(InterruptedException.class, () -> flowManager.startFlowSync("J5-12i", TestFlow.F9));
            // The interrupt flag is expected to be set again on the calling thread;
            // Thread.interrupted also clears it, so later sleeps in await are not cut short.
            assertTrue(Thread.interrupted());
        } finally {
            flowManager.setSupportsTx(false);
        }
        // The pattern matches the rows of both runs, and a count of 0 means both inserts were
        // rolled back.
        assertEquals(0, jdbc.queryForObject("select count(*) from flow_node_config where node like 'J5-12%'", Integer.class));
        // The interrupted run's row stays at START.
        assertEquals("START", runNode("J5-12i", "F9"));
    }
}
