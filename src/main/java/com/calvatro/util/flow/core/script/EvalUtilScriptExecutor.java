/*
 * beforeFlow must run first. It stores a FlowDataMap in the flow context under a reserved key, and
 * execute reads that map back and uses it without a null check. The map is seeded with every
 * registered data type name mapped to null and exposes the context as "ctx". afterFlow clears the
 * stored map, so a later beforeFlow on the same context builds a fresh one.
 */
package com.calvatro.util.flow.core.script;

import com.calvatro.util.eval.CondAnalysisUtils;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlowDataType;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.IFlowDataRegistry;

import java.util.HashMap;

/**
 * Evaluates scripts with CondAnalysisUtils against a map built once per flow context and brought
 * up to date with the context's values on each call.
 */
public class EvalUtilScriptExecutor implements IScriptExecutor {

    /**
     * Reserved context key for the cached map; execute skips it when copying, so the map is never
     * put into itself.
     */
    private static final String SCRIPT_CONTEXT_KEY = "__EVAL_SCRIPT_CONTEXT_KEY";

    private IFlowDataRegistry registry;

    public EvalUtilScriptExecutor(IFlowDataRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void beforeFlow(FlowContext ctx) {
        // Reuses a map already stored in ctx; execute copies in the keys added to ctx later.
        FlowDataMap context = (FlowDataMap) ctx.get(SCRIPT_CONTEXT_KEY);
        if (context == null) {
            context = new FlowDataMap(ctx, this.registry);
            //放入ctx中所有key
            IFlowDataType[] dataTypes = registry.listDataTypes();
            if (dataTypes != null) {
                for (IFlowDataType data : dataTypes) {
                    // Null placeholders make every data type name a key of the map while leaving
                    // the value to FlowDataMap.get, which fetches from flow data when the stored
                    // value is null.
                    context.put(data.name(), null);
                }
            }
            for (String key : ctx.keys()) {
                context.put(key, ctx.get(key));
            }
            context.put("ctx", ctx);
            ctx.set(SCRIPT_CONTEXT_KEY, context);
        }
    }

    @Override
    public Object execute(String script, FlowContext ctx) throws FlowConfigException {
        FlowDataMap context = (FlowDataMap) ctx.get(SCRIPT_CONTEXT_KEY);
        //放入ctx中所有key
        for (String key : ctx.keys().toArray(new String[0])) {
            if (!SCRIPT_CONTEXT_KEY.equals(key)) {
                context.put(key, ctx.get(key));
            }
        }
        return CondAnalysisUtils.eval(script, context);
    }

    @Override
    public void afterFlow(FlowContext ctx) {
        // Dropping the cached map makes the next beforeFlow on this context rebuild it.
        ctx.set(SCRIPT_CONTEXT_KEY, null);
    }

    /**
     * HashMap whose get falls back to flow data: when the stored value is null or absent and the
     * key names a registered data type, the value comes from ctx.getData; any other key returns
     * what is stored.
     */
    public static class FlowDataMap extends HashMap<String, Object> {

        private FlowContext ctx;
        private IFlowDataRegistry registry;

        public FlowDataMap(FlowContext ctx, IFlowDataRegistry registry) {
            this.ctx = ctx;
            this.registry = registry;
        }

        @Override
        public Object get(Object key) {
            Object value = super.get(key);
            //在流程数据中找到， 则不再执行下面抓取动作
            if (value == null) {
                // Keys are cast to String, so a lookup with a non-String key throws
                // ClassCastException.
                IFlowDataType type = registry.fromDataTypeName((String) key);
                if (type != null) {
                    return ctx.getData(type);
                }
            }
            return value;
        }
    }
}
