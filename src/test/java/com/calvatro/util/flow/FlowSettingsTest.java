/*
 * Checks the settings of flow_default_config (check_node, depends_flow, depends_flow_code,
 * start_node_data, track_data) and the on_before_node and on_after_node scripts of
 * flow_next_config. J9Nodes adds CHECK, which sets the verified flag from the start data, and LOG,
 * which appends to a context value so the order of script and node steps can be read back. Each
 * test writes its rows, starts runs synchronously, and checks VISITS, the flow_run row or the
 * flow_run_track rows.
 */
package com.calvatro.util.flow;

import com.alibaba.fastjson.JSON;
import com.calvatro.util.flow.core.IFlowable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J9: the settings of flow_default_config and the node scripts of next configs.
 */
class FlowSettingsTest extends FlowTestSupport {

    enum J9Node implements IFlowNode { CHECK, LOG }

    @Configuration
    static class J9Nodes {
        /** Verifies the context only when it holds ok = true. */
        @Bean
        public IFlowable checkNode() {
            // Boolean.TRUE.equals makes a missing or false ok leave the context unverified.
            return node(J9Node.CHECK, ctx -> ctx.setVerified(Boolean.TRUE.equals(ctx.get("ok"))));
        }

        /** Appends "node" to the context value log. */
        @Bean
        public IFlowable logNode() {
            return node(J9Node.LOG, ctx -> ctx.set("log", ctx.get("log") + ",node"));
        }

        private static IFlowable node(J9Node node, java.util.function.Consumer<FlowContext> body) {
            return new IFlowable() {
                public void onFlow(FlowContext ctx, String data) { body.accept(ctx); }
                public IFlowNode getNode() { return node; }
            };
        }
    }

    @Override
    protected Class<?>[] configs() {
        return new Class<?>[] {J9Nodes.class};
    }

    @Test
    void uncheckedRunRoutesFromCheckNode() throws Exception {
        // An unverified run is expected to take the paths from CHECK, so ok = false goes to B,
        // while ok = true keeps to START, A and END.
        start("F1", "check_node", "CHECK");
        path("F1", "START", "A", "END");
        path("F1", "CHECK", "B", "END");

        flowManager.startFlowSyncWithData("J9-1-no", TestFlow.F1, Map.of("ok", false), false);
        flowManager.startFlowSyncWithData("J9-1-ok", TestFlow.F1, Map.of("ok", true), false);

        assertTrue(VISITS.contains("J9-1-no:B"));
        assertFalse(VISITS.contains("J9-1-no:A"));
        assertTrue(VISITS.contains("J9-1-ok:A"));
        assertFalse(VISITS.contains("J9-1-ok:B"));
        assertEquals("END", runNode("J9-1-no", "F1"));
    }

    @Test
    void runWaitsUntilDependsFlowIsAtEnd() throws Exception {
        // The depends columns are written as quoted literals, unlike the plain flow name in the
        // flow column.
        start("F2", "depends_flow", "'F3'", "depends_flow_code", "'J9-2-dep'");
        path("F2", "START", "A", "END");
        start("F3");
        path("F3", "START", "END");

        FlowContext waiting = flowManager.startFlowSync("J9-2", TestFlow.F2);
        // Until J9-2-dep has ended in F3, the run does not go on: A is not visited, though its row
        // already points to A.
        assertFalse(waiting.isEnd());
        assertFalse(VISITS.contains("J9-2:A"));
        assertEquals("A", runNode("J9-2", "F2"));

        flowManager.startFlowSync("J9-2-dep", TestFlow.F3);
        // The dependency has now reached END, so the same start runs A and ends.
        FlowContext ctx = flowManager.startFlowSync("J9-2", TestFlow.F2);

        assertTrue(ctx.isEnd());
        assertTrue(VISITS.contains("J9-2:A"));
        assertEquals("END", runNode("J9-2", "F2"));
    }

    @Test
    void startDataTrackDataAndNodeScripts() throws Exception {
        // With amount 5, the start data script gives orderNo "N5", which is stored in RUN_DATA,
        // and track_data builds {"no":"N5"} from it.
        start("F4", "start_node_data", "({orderNo: 'N' + amount})", "track_data", "({no: orderNo})");
        next("F4", "START", "LOG", "on_before_node", "ctx.set('log', 'before')",
                "on_after_node", "ctx.set('log', ctx.get('log') + ',after')");
        path("F4", "LOG", "END");

        FlowContext ctx = flowManager.startFlowSyncWithData("J9-4", TestFlow.F4, Map.of("amount", 5), false);

        // The before script sets "before", the node appends ",node" and the after script appends
        // ",after".
        assertEquals("before,node,after", ctx.get("log"));
        assertEquals("N5", JSON.parseObject((String) run("J9-4", "F4").get("RUN_DATA")).get("orderNo"));
        // Track rows are written later, so the test waits for three: the first has no track data
        // and the next two carry {"no":"N5"}.
        await(() -> tracks("J9-4", "F4").size() == 3);
        List<Map<String, Object>> tracks = tracks("J9-4", "F4");
        assertNull(tracks.get(0).get("TRACK_DATA"));
        assertEquals("{\"no\":\"N5\"}", tracks.get(1).get("TRACK_DATA"));
        assertEquals("{\"no\":\"N5\"}", tracks.get(2).get("TRACK_DATA"));
    }
}
