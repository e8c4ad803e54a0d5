/*
 * Tests that a FORK node starts one concurrent flow, named concurrent0, concurrent1 and so on, for
 * each outgoing config whose condition holds, and that the parent waits on JOIN. The parent's
 * NODE_DATA lists only the forks it waits for. Each test starts a fork or the parent again by
 * hand. The parent passes JOIN only when every fork it waits for has ended. A fork whose config
 * carries node_data false is left out of the wait and is never run. The second test resumes a
 * parent that stopped before FORK and checks that it still forks and joins.
 */
package com.calvatro.util.flow;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * J8: FORK records one concurrent flow per taken config; the parent passes JOIN once they end.
 */
class ForkJoinTest extends FlowTestSupport {

    /**
     * Polls until the task row of this flow under code J8 holds the given status. The status
     * number is boxed first, because taskStatus returns an Integer that may be null.
     */
    private void awaitStatus(String flow, FlowTaskStatus status) throws InterruptedException {
        await(() -> Integer.valueOf(status.get()).equals(taskStatus("J8", flow)));
    }

    @Test
    void forksFollowTheParentsConfigsAndTheParentPassesJoinOnceTheyEnd() throws Exception {
        start("F1");
        path("F1", "START", "FORK");
        // This condition is false, so E gets no fork. The three configs that are taken become
        // concurrent0, concurrent1 and concurrent2, in the order A, B, C, as the list assertion
        // below checks.
        next("F1", "FORK", "E", "cond", "1 == 2");
        next("F1", "FORK", "A");
        next("F1", "FORK", "B");
        // not waited for
        next("F1", "FORK", "C", "node_data", "false");
        path("F1", "A", "JOIN");
        path("F1", "B", "JOIN");
        // The parent can leave JOIN only through this condition. While a fork it waits for is
        // still running, the parent stays on JOIN, as the asserts after each restart show.
        next("F1", "JOIN", "D", "cond", "typeof next != 'undefined' && next == 'default'");
        path("F1", "D", "END");

        flowManager.startFlowSync(new FlowIn("J8", TestFlow.F1));
        assertEquals("JOIN", runNode("J8", "F1"));
        // concurrent2, the fork from C, is missing here because its config had node_data false.
        assertEquals("[\"concurrent0\",\"concurrent1\"]", run("J8", "F1").get("NODE_DATA"));
        assertEquals(List.of("A", "B", "C"), List.of(runNode("J8", "concurrent0"), runNode("J8", "concurrent1"), runNode("J8", "concurrent2")));
        // The fork that is not waited for is registered as a runnable task but is never started,
        // so it must still be RUNNABLE at the end.
        awaitStatus("concurrent2", FlowTaskStatus.RUNNABLE);

        flowManager.startFlowSync("J8", flowManager.ofFlow("concurrent0"));
        assertEquals("END", runNode("J8", "concurrent0"));
        awaitStatus("concurrent0", FlowTaskStatus.END);
        // concurrent1 has not ended yet
        flowManager.startFlowSync(new FlowIn("J8", TestFlow.F1));
        assertEquals("JOIN", runNode("J8", "F1"));

        flowManager.startFlowSync("J8", flowManager.ofFlow("concurrent1"));
        flowManager.startFlowSync(new FlowIn("J8", TestFlow.F1));
        assertEquals("END", runNode("J8", "F1"));
        awaitStatus("F1", FlowTaskStatus.END);
        // Only A, B and D appear among the visits. C never ran because concurrent2 was never
        // started.
        assertEquals(List.of("J8:A", "J8:B", "J8:D"), VISITS.stream().filter(v -> v.startsWith("J8:")).toList());
        assertEquals(FlowTaskStatus.RUNNABLE.get(), taskStatus("J8", "concurrent2"));
    }

    @Test
    void parentStoredBeforeForkPassesJoinOnceItsForkEnds() throws Exception {
        start("F2");
        path("F2", "START", "A");
        // The first start stops at A because go is unset. The second start sets go, which moves
        // the parent into FORK, and FORK forks only B.
        next("F2", "A", "FORK", "cond", "ctx.get('go') != null");
        path("F2", "FORK", "B", "JOIN");
        next("F2", "JOIN", "END", "cond", "typeof next != 'undefined' && next == 'default'");

        flowManager.startFlowSync(new FlowIn("J8-2", TestFlow.F2));
        assertEquals("A", runNode("J8-2", "F2"));
        FlowIn go = new FlowIn("J8-2", TestFlow.F2);
        go.setData(Map.of("go", true));
        flowManager.startFlowSync(go);
        assertEquals("[\"concurrent0\"]", run("J8-2", "F2").get("NODE_DATA"));

        flowManager.startFlowSync("J8-2", flowManager.ofFlow("concurrent0"));
        flowManager.startFlowSync(new FlowIn("J8-2", TestFlow.F2));
        assertEquals("END", runNode("J8-2", "F2"));
    }
}
