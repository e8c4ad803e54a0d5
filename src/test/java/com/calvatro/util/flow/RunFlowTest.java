/*
 * Runs flows synchronously through FlowManager and checks the run record, the flow_task row and
 * the per-node tracks. Task rows and tracks appear only some time after startFlowSync returns, so
 * the test polls for them with await. The cases are: a task flow that keeps its run data; a data
 * start that keeps its data out of the run data; a flow with no next configs; and a looping flow
 * whose EXEC_TIMES count repeats.
 */
package com.calvatro.util.flow;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J1: a configured flow runs synchronously from INIT to END.
 */
class RunFlowTest extends FlowTestSupport {

    @Test
    void taskFlowRunsToEndAndIsRecorded() throws Exception {
        start("F1");
        path("F1", "START", "A", "B", "END");
        FlowIn in = new FlowIn("J1-1", TestFlow.F1);
        in.setData(Map.of("orderId", 7));
        // With run data on, the input map is stored as JSON in RUN_DATA, and the test reads
        // orderId 7 back from it.
        in.setRunData(true);
        in.setThrowError(true);

        FlowContext ctx = flowManager.startFlowSync(in);

        assertEquals("END", ctx.getCurrentNode());
        assertEquals("END", runNode("J1-1", "F1"));
        assertEquals(7, JSON.parseObject((String) run("J1-1", "F1").get("RUN_DATA")).get("orderId"));
        // The task status is written after the call returns, so the test polls until it reads END.
        await(() -> Integer.valueOf(FlowTaskStatus.END.get()).equals(taskStatus("J1-1", "F1")));
        assertEquals("{\"orderId\":7}", jdbc.queryForObject("select flow_data from flow_task where flow_code = 'J1-1'", String.class));
        // Each of the four nodes START, A, B and END gets one track. A ran once, so its EXEC_TIMES
        // is 1.
        await(() -> tracks("J1-1", "F1").size() == 4);
        List<Map<String, Object>> tracks = tracks("J1-1", "F1");
        assertEquals(List.of("START", "A", "B", "END"), tracks.stream().map(t -> t.get("NODE")).toList());
        assertEquals(1, tracks.get(1).get("EXEC_TIMES"));

        // INIT's task write and END's finish go to the flow pool's several threads: every finish
        // must find its task
        for (int i = 0; i < 20; i++) {
            flowManager.startFlowSync(new FlowIn("J1-1-" + i, TestFlow.F1));
        }
        // All 20 codes are distinct, so there are 20 task rows. Every one of them must reach
        // status 2 for the wait to end.
        await(() -> jdbc.queryForObject("select count(*) from flow_task where flow_code like 'J1-1-%' and status = 2", Integer.class) == 20);
    }

    @Test
    void syncStartWithDataKeepsContextDataOutOfRunData() throws Exception {
        start("F2");
        path("F2", "START", "A", "END");

        // The last argument is false. As the asserts below check, this puts orderId into the
        // context but not into the run data.
        FlowContext ctx = flowManager.startFlowSyncWithData("J1-2", TestFlow.F2, Map.of("orderId", 8), false);

        assertEquals(8, ctx.get("orderId"));
        assertFalse(ctx.getRunData().containsKey("orderId"));
        assertEquals("END", runNode("J1-2", "F2"));
        // a synchronous start is no task flow: INIT registers no task
        assertNull(taskStatus("J1-2", "F2"));
    }

    @Test
    void flowWithoutNextConfigsEndsAfterStart() throws Exception {
        start("F3");
        // Only start is configured for F3, with no next configs, so the run reports isEnd right
        // after START.
        assertTrue(flowManager.startFlowSync("J1-3", TestFlow.F3).isEnd());
    }

    @Test
    void repeatCountsOnlyTheLatestTrackOfANode() throws Exception {
        start("F4");
        path("F4", "START", "A");
        next("F4", "A", "B", "cond", "ctx.get('go') == null");
        next("F4", "B", "A", "cond", "ctx.get('go') != null");
        next("F4", "A", "END", "cond", "ctx.get('end') != null");

        // stops at B, then at the second A, then A runs again and ends
        flowManager.startFlowSync("J1-4", TestFlow.F4);
        await(() -> tracks("J1-4", "F4").size() == 3);
        flowManager.startFlowSyncWithData("J1-4", TestFlow.F4, Map.of("go", 1), false);
        await(() -> tracks("J1-4", "F4").size() == 4);
        flowManager.startFlowSyncWithData("J1-4", TestFlow.F4, Map.of("go", 1, "end", 1), false);
        await(() -> tracks("J1-4", "F4").size() == 5);

        List<Map<String, Object>> tracks = tracks("J1-4", "F4");
        assertEquals(List.of("START", "A", "B", "A", "END"), tracks.stream().map(t -> t.get("NODE")).toList());
        // On the second start, B runs again before going back to A, so B's track reaches 2. On the
        // third start, the later A runs again in the same way and reaches 2. The first A track
        // stays 1, so a repeat raises only the latest track of a node.
        assertEquals(List.of(1, 1, 2, 2, 1), tracks.stream().map(t -> t.get("EXEC_TIMES")).toList());
    }
}
