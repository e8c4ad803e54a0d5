/*
 * Checks that a node's next config is chosen by its condition script, with the config that has no
 * condition as the fallback, under each script executor the manager can be given. Each test writes
 * the rows for one flow through the support helpers, starts runs with start data, and then reads
 * VISITS and the flow_run row. use swaps both the plain and the condition executor and keeps the
 * earlier pair, so restoreExecutors can put them back after the test. Conflicting configs and a
 * run with no true condition are judged by what the start call throws or leaves behind.
 */
package com.calvatro.util.flow;

import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.core.script.EvalUtilScriptExecutor;
import com.calvatro.util.flow.core.script.IScriptExecutor;
import com.calvatro.util.flow.core.script.ScriptEngineExecutor;
import com.calvatro.util.flow.core.script.SpelScriptExecutor;
import com.calvatro.util.flow.data.IFlowData;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J4: next configs are chosen by their condition scripts, on each script executor.
 */
class ConditionRouteTest extends FlowTestSupport {

    /**
     * Data type that lets condition scripts read the Order provider under the name ORDER.
     */
    enum J4Data implements IFlowDataType { ORDER }

    /**
     * Flow data of the application's own class.
     */
    public static class Order {
        /**
         * Always true, so in the conditions below only amount decides the route.
         */
        public boolean isVip() { return true; }
    }

    @Configuration
    static class OrderDataConfig {
        @Bean
        public IFlowData<Order> orderData() {
            // Hands out a new Order on each call and ignores change notices; getType ties it to
            // ORDER.
            return new IFlowData<>() {
                public Order getData(FlowContext context) { return new Order(); }
                public void onChange(FlowContext context, List<String> changedFieldName) { }
                public IFlowDataType getType() { return J4Data.ORDER; }
            };
        }
    }

    /**
     * Executors in place before use ran; they stay null for tests that never call use, and then
     * restoreExecutors does nothing.
     */
    private IScriptExecutor script;
    private IScriptExecutor cond;

    @Override
    protected Class<?>[] configs() {
        return new Class<?>[] {OrderDataConfig.class};
    }

    /**
     * flowManager is shared by every test of the class, so an executor swapped in by one test
     * would otherwise stay in place for the later tests.
     */
    @AfterEach
    void restoreExecutors() {
        if (script != null) {
            flowManager.setScriptExecutor(script);
            flowManager.setCondScriptExecutor(cond);
        }
    }

    /**
     * Saves the current pair before replacing it, so both the plain and the condition scripts run
     * on the executor under test.
     */
    private void use(IScriptExecutor executor) {
        script = flowManager.getScriptExecutor();
        cond = flowManager.getCondScriptExecutor();
        flowManager.setScriptExecutor(executor);
        flowManager.setCondScriptExecutor(executor);
    }

    /**
     * Each row uses its own flow, so config rows written for one executor never mix with
     * another's; the SpEL row writes #amount and 'and', and also reads ORDER by index.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "F1|javascript|amount > 10 && ORDER.vip",
            "F2|nashorn|amount > 10 && ORDER.vip",
            "F3|spel|#amount > 10 and ORDER.vip and ['ORDER']['vip']",
            "F4|eval|amount > 10 && ORDER.vip"})
    void trueConditionWinsOverDefault(String flow, String executor, String script) throws Exception {
        FlowRegistry registry = context.getBean(FlowRegistry.class);
        switch (executor) {
            case "nashorn" -> use(new ScriptEngineExecutor("nashorn", registry));
            case "spel" -> use(new SpelScriptExecutor(registry));
            case "eval" -> use(new EvalUtilScriptExecutor(registry));
            // For "javascript" the executors already set on the manager stay in place.
            default -> { }
        }
        start(flow);
        path(flow, "START", "A");
        // A has a conditional config to B and an unconditional one to C, which is taken only when
        // the condition is false.
        next(flow, "A", "B", "cond", script);
        next(flow, "A", "C");
        path(flow, "B", "END");
        path(flow, "C", "END");

        // With amount 20, 20 > 10 and vip are both true, so the run is expected to go A to B; with
        // amount 5 the condition is false and C is taken.
        flowManager.startFlowSyncWithData("J4-" + flow + "-big", TestFlow.valueOf(flow), Map.of("amount", 20), false);
        flowManager.startFlowSyncWithData("J4-" + flow + "-small", TestFlow.valueOf(flow), Map.of("amount", 5), false);

        assertTrue(VISITS.contains("J4-" + flow + "-big:B") && !VISITS.contains("J4-" + flow + "-big:C"));
        assertTrue(VISITS.contains("J4-" + flow + "-small:C") && !VISITS.contains("J4-" + flow + "-small:B"));
        // The big run's flow_run row is expected to have reached END through B.
        assertEquals("END", runNode("J4-" + flow + "-big", flow));
    }

    @Test
    void evalConditionsReadValuesThatEarlierStepsSet() throws Exception {
        use(new EvalUtilScriptExecutor(context.getBean(FlowRegistry.class)));
        start("F8");
        // The after-node script of START to A sets amount to 20, so the condition at A sees 20
        // even for J4-9, which started with 5, and both runs are expected to reach B.
        next("F8", "START", "A", "on_after_node", "ctx.set('amount', 20)");
        next("F8", "A", "B", "cond", "amount > 10");
        next("F8", "A", "C");
        path("F8", "B", "END");
        path("F8", "C", "END");

        flowManager.startFlowSync("J4-8", TestFlow.F8);
        flowManager.startFlowSyncWithData("J4-9", TestFlow.F8, Map.of("amount", 5), false);

        assertTrue(VISITS.containsAll(List.of("J4-8:B", "J4-9:B")));
        assertFalse(VISITS.contains("J4-9:C"));
    }

    @Test
    void conflictingConfigsThrowAndNoMatchStops() throws Exception {
        start("F5");
        path("F5", "START", "A");
        // With amount 5, both 5 > 1 and 5 > 2 hold, so A has two true conditional configs.
        next("F5", "A", "B", "cond", "amount > 1");
        next("F5", "A", "C", "cond", "amount > 2");
        start("F6");
        // F6 gets two unconditional configs from A, to B and to C.
        path("F6", "START", "A", "B");
        next("F6", "A", "C");
        start("F7");
        path("F7", "START", "A");
        // F7 has only 5 > 100, which is false, and no fallback, so the run has no next node after
        // A.
        next("F7", "A", "B", "cond", "amount > 100");
        path("F7", "B", "END");

        Map<String, Object> data = Map.of("amount", 5);
        RuntimeException twoTrue = assertThrows(RuntimeException.class,
                () -> flowManager.startFlowSyncWithData("J4-5", TestFlow.F5, data, false));
        // Each start is expected to throw, and each error is told apart by a fragment of its
        // message.
        assertTrue(twoTrue.getMessage().contains("有多个满足条件的配置"));
        RuntimeException twoDefaults = assertThrows(RuntimeException.class,
                () -> flowManager.startFlowSyncWithData("J4-6", TestFlow.F6, data, false));
        assertTrue(twoDefaults.getMessage().contains("有多个满足条件的默认配置"));

        // No exception here: the run stops unfinished, its row stays at A, and B is never visited.
        FlowContext ctx = flowManager.startFlowSyncWithData("J4-7", TestFlow.F7, data, false);
        assertFalse(ctx.isEnd());
        assertEquals("A", runNode("J4-7", "F7"));
        assertFalse(VISITS.contains("J4-7:B"));
    }
}
