/*
 * Checks the engine's built-in nodes by building small flows through FlowTestSupport's start, next
 * and path helpers, running them with startFlowSync and then reading back the run row, its JSON
 * run data, the task status and the node visits. Each test owns its flow names and flow codes, so
 * rows left by other tests do not interfere. Task status changes are awaited rather than read at
 * once after a run.
 */
package com.calvatro.util.flow;

import com.alibaba.fastjson.JSON;
import com.calvatro.util.flow.core.FlowRegistry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * J7: the built-in nodes START, SUB, BRANCH, SLEEP, PAUSE, RESUME, SLOW and SPEED.
 */
class BuiltInNodeTest extends FlowTestSupport {

    enum Flow implements IFlow { BRA, BRS, BR1, SUB0, SUB1, SUB2, SUB3, SL1, SL2, SL3, SL4, P1, P2, P3 }

    @BeforeAll
    void registerFlows() {
        // Registers every enum constant before any test, since the tests refer to these flows by
        // name.
        context.getBean(FlowRegistry.class).registerFlows(Flow.values());
    }

    private static List<String> visits(String flowCode) {
        // Visits are recorded as code:node texts, such as J7-3:B, so the prefix keeps only this
        // code's visits.
        return VISITS.stream().filter(v -> v.startsWith(flowCode + ":")).toList();
    }

    private void awaitStatus(String flowCode, String flow, FlowTaskStatus status) throws InterruptedException {
        // The task status may be null, which never equals the boxed code, so the wait goes on.
        await(() -> Integer.valueOf(status.get()).equals(taskStatus(flowCode, flow)));
    }

    @Test
    void startScriptMakesRunDataThatBranchesReceive() throws Exception {
        for (String flow : List.of("BRA", "BRS")) {
            start(flow, "start_node_data", "({orderId: 7})");
            path(flow, "BRANCH", "END");
        }
        next("BRA", "START", "BRANCH", "node_data", "BR1");
        // BRS adds false to the branch's data: its branch then runs at once on the same code and
        // leaves no task, while BRA's branch ends later and leaves a RUNNABLE task.
        next("BRS", "START", "BRANCH", "node_data", "BR1,false");
        start("BR1");
        path("BR1", "START", "A", "END");

        // synchronous: the branch has run on the same code with the run data, and has no task
        assertEquals(7, flowManager.startFlowSync("J7-1", Flow.BRS).getRunData().get("orderId"));
        assertEquals("END", runNode("J7-1", "BR1"));
        assertEquals(7, JSON.parseObject((String) run("J7-1", "BR1").get("RUN_DATA")).get("orderId"));
        assertNull(taskStatus("J7-1", "BR1"));

        flowManager.startFlowSync("J7-2", Flow.BRA);
        await(() -> "END".equals(runNode("J7-2", "BR1")));
        awaitStatus("J7-2", "BR1", FlowTaskStatus.RUNNABLE);
    }

    @Test
    void subFlowRunsInsideAndFalseOnlyLogsItsFailure() throws Exception {
        start("SUB0");
        next("SUB0", "START", "SUB", "node_data", "SUB1");
        path("SUB0", "SUB", "END");
        start("SUB1");
        path("SUB1", "START", "B");
        next("SUB1", "B", "SUB", "node_data", "SUB2,false");
        path("SUB1", "SUB", "C", "END");
        start("SUB2");
        path("SUB2", "START", "FAIL", "END");
        start("SUB3");
        next("SUB3", "START", "SUB", "node_data", "SUB2");
        path("SUB3", "SUB", "END");

        assertEquals("END", flowManager.startFlowSync("J7-3", Flow.SUB0).getCurrentNode());
        // SUB2 fails at FAIL, but SUB1 calls it with false, so C still runs and SUB1 reaches END.
        assertEquals(List.of("J7-3:B", "J7-3:FAIL", "J7-3:C"), visits("J7-3"));
        assertEquals("END", runNode("J7-3", "SUB1"));

        // SUB3 calls SUB2 without false, so SUB2's failure comes out of startFlowSync with an
        // IllegalStateException as its cause.
        Exception e = assertThrows(Exception.class, () -> flowManager.startFlowSync("J7-4", Flow.SUB3));
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }

    @Test
    void sleepStopsUntilItsTimeHasPassed() throws Exception {
        String[][] sleeps = {{"SL1", "5s", "5"}, {"SL2", "5m", "300"}, {"SL3", "1h", "3600"}, {"SL4", "1d", "86400"}};
        for (String[] sleep : sleeps) {
            start(sleep[0]);
            next(sleep[0], "START", "SLEEP", "node_data", sleep[1]);
            path(sleep[0], "SLEEP", "A", "END");
            IFlow flow = flowManager.ofFlow(sleep[0]);

            flowManager.startFlowSync("J7-5", flow);
            // Starting again before the sleep time has passed leaves the run at SLEEP.
            flowManager.startFlowSync("J7-5", flow);
            assertEquals("SLEEP", runNode("J7-5", sleep[0]));
            Map<String, Object> runData = JSON.parseObject((String) run("J7-5", sleep[0]).get("RUN_DATA"));
            long seconds = Long.parseLong(sleep[2]);
            assertEquals(seconds, ((Number) runData.get("_flow_sleep_seconds")).longValue());

            // Moves the sleep start back by the sleep plus one second, e.g. 300 * 1000 + 1000 =
            // 301000 ms for 5m, so the next start finds that the time has passed and goes on
            // through A to END.
            runData.put("_flow_sleep_time", System.currentTimeMillis() - seconds * 1000 - 1000);
            jdbc.update("update flow_run set run_data = ? where flow_code = ? and flow = ?", JSON.toJSONString(runData), "J7-5", sleep[0]);
            assertEquals("END", flowManager.startFlowSync("J7-5", flow).getCurrentNode());
        }
        // One visit of A per flow, and there are four flows.
        assertEquals(4, visits("J7-5").size());
    }

    @Test
    void pauseStopsTheRunAndSlowSpeedResumeChangeTasks() throws Exception {
        start("P1");
        path("P1", "START", "SLOW", "A", "PAUSE", "B", "END");
        start("P2");
        next("P2", "START", "SPEED", "node_data", "P1");
        path("P2", "SPEED", "END");
        start("P3");
        next("P3", "START", "RESUME", "node_data", "P1");
        path("P3", "RESUME", "END");

        flowManager.startFlowSync(new FlowIn("J7-6", Flow.P1));
        assertEquals("PAUSE", runNode("J7-6", "P1"));
        // The run stops at PAUSE, so B, which comes after it, is not visited.
        assertEquals(List.of("J7-6:A"), visits("J7-6"));
        // SLOW with no data slows this flow's task; SPEED and RESUME change the flow they name
        awaitStatus("J7-6", "P1", FlowTaskStatus.SLOW);
        flowManager.startFlowSync(new FlowIn("J7-6", Flow.P2));
        awaitStatus("J7-6", "P1", FlowTaskStatus.RUNNABLE);
        // Pauses P1's task directly, so the test can show that RESUME sets it back to RUNNABLE.
        flowManager.pauseFlow("J7-6", Flow.P1);
        awaitStatus("J7-6", "P1", FlowTaskStatus.STOP);
        flowManager.startFlowSync(new FlowIn("J7-6", Flow.P3));
        awaitStatus("J7-6", "P1", FlowTaskStatus.RUNNABLE);
    }
}
