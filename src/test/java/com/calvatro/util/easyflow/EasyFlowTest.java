/*
 * Drives EasyFlowManager with flows given as JSON node arrays, each stored as a Spring property
 * named by its flow code, and checks which hooks of which node beans run by reading the log that
 * each context keeps. The node names in the JSON match the bean names: a decision bean picks the
 * branch from the context's branch value, and the Step beans log every hook call. Each test uses
 * its own flow code, so the property sources added in earlier runs do not clash.
 */
package com.calvatro.util.easyflow;

import com.calvatro.project.support.config.page.PageInfoManager;
import com.calvatro.util.flow.FlowTestSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J16: an easy flow stored as a JSON node array runs its node beans from start to end.
 */
class EasyFlowTest extends FlowTestSupport {

    /**
     * The context: "branch" feeds the decision, "log" records the steps.
     */
    static class Ctx extends HashMap<String, Object> {
        /**
         * A list per run; run returns it, so the assertions compare the exact order of the hook
         * calls.
         */
        final List<String> log = new ArrayList<>();
        Ctx(Integer branch) { put("branch", branch); }
    }

    static class Step implements IEasyFlow<Ctx> {
        private final String name;
        private final boolean runnable;
        Step(String name, boolean runnable) { this.name = name; this.runnable = runnable; }
        /**
         * Logs before it answers, so a node that is not runnable still shows up once, as off does.
         */
        @Override public boolean isRunnable(Ctx c) { c.log.add(name + ".isRunnable"); return runnable; }
        @Override public void beforeFlow(Ctx c) { c.log.add(name + ".beforeFlow"); }
        @Override public void onFlow(Ctx c) { c.log.add(name + ".onFlow"); }
        @Override public void afterFlow(Ctx c) { c.log.add(name + ".afterFlow"); }
    }

    @Configuration
    static class EasyBeans {
        @Bean public EasyFlowManager<Ctx> easyFlowManager() { return new EasyFlowManager<>(); }
        @Bean public PageInfoManager pageInfoManager() { return new PageInfoManager(); }
        /**
         * Returns the branch as it is, null included: a run with 2 takes next_node2, while 1 or
         * null keep next_node.
         */
        @Bean public IEasyDecision<Ctx> pick() { return c -> (Integer) c.get("branch"); }
        @Bean public Step stepA() { return new Step("stepA", true); }
        @Bean public Step stepB() { return new Step("stepB", true); }
        @Bean public Step off() { return new Step("off", false); }
    }

    @Override
    protected Class<?>[] configs() {
        return new Class<?>[] { EasyBeans.class };
    }

    @SuppressWarnings("unchecked")
    private List<String> run(String flowCode, String config, Integer branch, String... node) {
        if (config != null) {
            // addFirst puts this source ahead of the others, so the flow code resolves to this
            // JSON; with a null config no such property exists and nothing runs.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource(flowCode, Map.of(flowCode, config)));
        }
        EasyFlowManager<Ctx> manager = context.getBean(EasyFlowManager.class);
        Ctx ctx = new Ctx(branch);
        if (node.length == 0) {
            manager.startFlow(flowCode, ctx);
        } else {
            manager.startFlow(flowCode, ctx, node[0]);
        }
        return ctx.log;
    }

    /**
     * With branch 2, START goes to pick, which sends the run to off; off is not runnable, so only
     * its isRunnable is logged, and the run moves on to stepB, which runs all four hooks and
     * reaches END. END's own next_node, stepA, is not followed in any expected log.
     */
    private static final String FLOW = "[{node:'START',next_node:'pick'},"
            + "{node:'pick',type:'decision',next_node:'stepA',next_node2:'off'},"
            + "{node:'stepA',next_node:'END'},{node:'off',next_node:'stepB'},"
            + "{node:'stepB',next_node:'END'},{node:'END',next_node:'stepA'}]";

    @Test
    void runsNodeBeansFromStartToEndFollowingTheDecision() {
        assertEquals(List.of("off.isRunnable", "stepB.isRunnable", "stepB.beforeFlow", "stepB.onFlow", "stepB.afterFlow"),
                run("J16-1", FLOW, 2));
    }

    @Test
    void decisionOfOneOrNullKeepsNextNodeAndAStartNodeCanBeGiven() {
        List<String> stepA = List.of("stepA.isRunnable", "stepA.beforeFlow", "stepA.onFlow", "stepA.afterFlow");
        assertEquals(stepA, run("J16-2", FLOW, 1));
        assertEquals(stepA, run("J16-3", FLOW, null));
        assertEquals(List.of("stepB.isRunnable", "stepB.beforeFlow", "stepB.onFlow", "stepB.afterFlow"),
                run("J16-4", FLOW, 1, "stepB"));
    }

    @Test
    void nodeWithoutBeanThrowsAndMissingConfigRunsNothing() {
        assertThrows(IllegalStateException.class,
                () -> run("J16-5", "[{node:'start',next_node:'ghost'},{node:'ghost',next_node:'end'},{node:'end'}]", 1));
        assertTrue(run("J16-6", null, 1).isEmpty());
    }
}
