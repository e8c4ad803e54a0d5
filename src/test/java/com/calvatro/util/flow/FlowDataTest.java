/*
 * Checks how FlowRegistry picks one IFlowData provider for each data type and how a run uses them.
 * J10Beans declares two providers each for ORDER and USER, one for ITEMS and none for NONE, plus
 * the nodes READ and MISSING that ask for data. Provider counts its getData calls in loads and
 * collects the field names passed to onChange, so the tests can check that a run loads each type
 * once and that a change marked by a script reaches the provider.
 */
package com.calvatro.util.flow;

import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.flow.data.IFlowData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J10: IFlowData providers registered by FlowRegistry, loaded once per run, told of changes.
 */
class FlowDataTest extends FlowTestSupport {

    /**
     * NONE has no provider, so asking for it is expected to fail the run.
     */
    enum J10Data implements IFlowDataType { ORDER, ITEMS, USER, NONE }

    enum J10Node implements IFlowNode { READ, MISSING }

    /**
     * Returns the same data object on every call and records each call and each change notice.
     */
    static class Provider implements IFlowData<Object> {
        final J10Data type;
        final Object data;
        final AtomicInteger loads = new AtomicInteger();
        final List<String> changed = new ArrayList<>();

        Provider(J10Data type, Object data) {
            this.type = type;
            this.data = data;
        }

        public Object getData(FlowContext context) {
            loads.incrementAndGet();
            return data;
        }

        public void onChange(FlowContext context, List<String> changedFieldName) {
            changed.addAll(changedFieldName);
        }

        public IFlowDataType getType() {
            return type;
        }
    }

    /**
     * Declared after user for the same type; the test expects the registry to keep this provider
     * for USER.
     */
    @Primary
    static class PrimaryProvider extends Provider {
        PrimaryProvider(J10Data type) {
            super(type, "primary");
        }
    }

    @Configuration
    static class J10Beans {
        /**
         * order and laterOrder share ORDER; laterOrder is not primary, so order is expected to
         * stay registered.
         */
        @Bean public Provider order() { return new Provider(J10Data.ORDER, Map.of("vip", true)); }
        @Bean public Provider laterOrder() { return new Provider(J10Data.ORDER, Map.of()); }
        @Bean public Provider items() { return new Provider(J10Data.ITEMS, List.of("x", "y")); }
        @Bean public Provider user() { return new Provider(J10Data.USER, "first"); }
        @Bean public PrimaryProvider primaryUser() { return new PrimaryProvider(J10Data.USER); }

        /** Reads ORDER and ITEMS twice each. */
        @Bean
        public IFlowable readNode() {
            // Each type is read twice, yet one load per run is expected.
            return node(J10Node.READ, ctx -> {
                for (int i = 0; i < 2; i++) {
                    ctx.getData(J10Data.ORDER);
                    ctx.listData(J10Data.ITEMS);
                }
            });
        }

        @Bean
        public IFlowable missingNode() {
            return node(J10Node.MISSING, ctx -> ctx.getData(J10Data.NONE));
        }

        private static IFlowable node(J10Node node, java.util.function.Consumer<FlowContext> body) {
            return new IFlowable() {
                public void onFlow(FlowContext ctx, String data) { body.accept(ctx); }
                public IFlowNode getNode() { return node; }
            };
        }
    }

    @Override
    protected Class<?>[] configs() {
        return new Class<?>[] {J10Beans.class};
    }

    @Test
    void dataLoadsOncePerRunAndHearsOfChanges() throws Exception {
        Provider order = context.getBean("order", Provider.class);
        Provider items = context.getBean("items", Provider.class);
        start("F1");
        // The after-node script marks the field vip of ORDER as changed, and the test expects
        // onChange to receive exactly ["vip"].
        next("F1", "START", "READ", "on_after_node", "tracker.add('ORDER', 'vip')");
        // ORDER.vip is true and ITEMS holds two items, so the condition holds and B is taken.
        next("F1", "READ", "B", "cond", "ORDER.vip && ITEMS.size() == 2");
        next("F1", "READ", "C");
        path("F1", "B", "END");

        flowManager.startFlowSync("J10-1", TestFlow.F1);

        assertTrue(VISITS.contains("J10-1:B"));
        // ORDER is read by the script, by READ twice and by the condition, yet it is loaded once
        // in this run.
        assertEquals(1, order.loads.get());
        assertEquals(1, items.loads.get());
        assertEquals(List.of("vip"), order.changed);

        flowManager.startFlowSync("J10-1b", TestFlow.F1);
        // A new run loads again, so the count goes from 1 to 2.
        assertEquals(2, order.loads.get());
    }

    @Test
    void laterProviderReplacesOnlyWhenPrimary() throws Exception {
        FlowRegistry registry = context.getBean(FlowRegistry.class);
        assertSame(context.getBean("order"), registry.getFlowData(J10Data.ORDER));
        assertSame(context.getBean("primaryUser"), registry.getFlowData(J10Data.USER));

        start("F2");
        path("F2", "START", "MISSING", "END");
        // MISSING asks for NONE, which no provider serves.
        assertThrows(FlowConfigException.class, () -> flowManager.startFlowSync("J10-2", TestFlow.F2));
    }
}
