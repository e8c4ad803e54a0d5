/*
 * Evaluates scripts as Spring Expression Language against a StandardEvaluationContext cached per
 * flow context. beforeFlow makes a FlowDataMap the root object, so bare names resolve through
 * MapAccessor to map entries and, for registered data type names, to flow data. execute then
 * copies the flow context's keys in as #variables before parsing. afterFlow removes the cached
 * evaluation context.
 */
package com.calvatro.util.flow.core.script;

import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlowDataType;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.IFlowDataRegistry;

import java.util.HashMap;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelScriptExecutor implements IScriptExecutor {

    private static final String SCRIPT_CONTEXT_KEY = "__SPEL_SCRIPT_CONTEXT_KEY";

    private ExpressionParser parser = new SpelExpressionParser();

    private IFlowDataRegistry registry;

    public SpelScriptExecutor(IFlowDataRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void beforeFlow(FlowContext ctx) {
        FlowDataMap map = (FlowDataMap) ctx.get(SCRIPT_CONTEXT_KEY);
        if (map == null) {
            map = new FlowDataMap(ctx, registry);
            //预置所有流程数据类型名
            IFlowDataType[] dataTypes = registry.listDataTypes();
            if (dataTypes != null) {
                for (IFlowDataType data : dataTypes) {
                    // MapAccessor reads only keys the map contains, so each data type name is
                    // seeded with null; the overridden get then supplies the value from flow data.
                    map.put(data.name(), null);
                }
            }
            StandardEvaluationContext context = new StandardEvaluationContext(map);
            context.addPropertyAccessor(new MapAccessor());
            // ctx is a variable, read in expressions as #ctx, not as a property of the root
            // object.
            context.setVariable("ctx", ctx);
            ctx.set(SCRIPT_CONTEXT_KEY, context);
        }
    }

    @Override
    public Object execute(String script, FlowContext ctx) throws FlowConfigException {
        StandardEvaluationContext context = (StandardEvaluationContext) ctx.get(SCRIPT_CONTEXT_KEY);
        //放入ctx中所有key
        for (String key : ctx.keys().toArray(new String[0])) {
            if (!SCRIPT_CONTEXT_KEY.equals(key)) {
                // Context keys become variables: key orderCode is read as #orderCode, while bare
                // names still resolve against the root FlowDataMap.
                context.setVariable(key, ctx.get(key));
            }
        }
        // Every call parses the script again, since parsed expressions are not cached; parse and
        // evaluation failures surface as Spring's runtime expression exceptions rather than
        // FlowConfigException.
        SpelExpression expression = (SpelExpression) parser.parseExpression(script);
        return expression.getValue(context);
    }

    @Override
    public void afterFlow(FlowContext ctx) {
        ctx.set(SCRIPT_CONTEXT_KEY, null);
    }

    /**
     * Root object for expressions: get returns the stored value, or, for a null or absent value
     * under a registered data type name, the value fetched from the flow context.
     */
    private static class FlowDataMap extends HashMap<String, Object> {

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
                IFlowDataType type = registry.fromDataTypeName((String) key);
                if (type != null) {
                    return ctx.getData(type);
                }
            }
            return value;
        }
    }
}
