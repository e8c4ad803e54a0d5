/*
 * Runs flow scripts through a JSR-223 engine chosen by name. beforeFlow builds or reuses a
 * FlowScriptContext stored in the flow context, declaring every registered data type name and
 * binding ctx and the data tracker. execute then copies the context's current values into engine
 * scope and evaluates the script. Compiled scripts are cached by script text and shared across
 * flows, while each flow context keeps its own ScriptContext until afterFlow clears it.
 */
package com.calvatro.util.flow.core.script;

import com.google.common.collect.Maps;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlowDataType;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.IFlowDataRegistry;

import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用底层ScriptEngine来执行脚本
 */
public class ScriptEngineExecutor implements IScriptExecutor {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final String SCRIPT_CONTEXT_KEY = "__SCRIPT_CONTEXT_KEY";

    /**
     * Maps full script text to its compiled form; entries are never removed, so the cache grows
     * with the number of distinct scripts.
     */
    private Map<String, CompiledScript> compiledMap = Maps.newConcurrentMap();

    private ScriptEngine engine;

    /**
     * True only when the engine implements Compilable; setPreCompile can turn it off, but never on
     * for an engine that cannot compile.
     */
    private boolean supportsPreCompile;

    private IFlowDataRegistry registry;

    public ScriptEngineExecutor(String engineName, IFlowDataRegistry registry) {
        this.registry = registry;
        ScriptEngineManager manager = new ScriptEngineManager();
        // getEngineByName returns null when no engine has this name, and in that case
        // supportsPreCompile ends up false.
        this.engine = manager.getEngineByName(engineName);
        this.supportsPreCompile = this.engine instanceof Compilable;
    }

    @Override
    public void beforeFlow(FlowContext ctx) {
        ScriptContext context = (ScriptContext) ctx.get(SCRIPT_CONTEXT_KEY);
        if (context == null) {
            context = new FlowScriptContext(this.registry);
            //预置所有流程数据类型名
            IFlowDataType[] dataTypes = registry.listDataTypes();
            if (dataTypes != null) {
                for (IFlowDataType data : dataTypes) {
                    // Names declared with null values let FlowScriptContext resolve them from flow
                    // data when a script reads them.
                    context.setAttribute(data.name(), null, ScriptContext.ENGINE_SCOPE);
                }
            }
            ctx.set(SCRIPT_CONTEXT_KEY, context);
        }
        // Rebound on every call, even when the context is reused, so these names always refer to
        // this flow context.
        context.setAttribute("ctx", ctx, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("tracker", ctx.getDataTracker(), ScriptContext.ENGINE_SCOPE);
    }

    @Override
    public void afterFlow(FlowContext ctx) {
        // Dropping the cached context makes the next beforeFlow create a new one.
        ctx.set(SCRIPT_CONTEXT_KEY, null);
    }

    @Override
    public Object execute(String script, FlowContext ctx) throws FlowConfigException {

        ScriptContext context = (ScriptContext) ctx.get(SCRIPT_CONTEXT_KEY);

        // Every key except the reserved one is copied on each call, so scripts see current values;
        // a key set in ctx replaces the declared null and with it the flow-data fallback for that
        // name.
        for (String key : ctx.keys().toArray(new String[0])) {
            if (!SCRIPT_CONTEXT_KEY.equals(key)) {
                context.setAttribute(key, ctx.get(key), ScriptContext.ENGINE_SCOPE);
            }
        }

        return this.doExecuteScript(script, context);
    }

    private Object doExecuteScript(String script, ScriptContext context) throws FlowConfigException {
        try {
            Object value = null;
            if (supportsPreCompile) {
                // The lock is the interned string of the script's hash code, so scripts with equal
                // hash codes share a lock, while the map itself is keyed by the full script text.
                String hashCode = String.valueOf(script.hashCode());
                // Double-checked lookup: the unlocked read skips locking once a script is
                // compiled, and the read repeated inside the lock stops two threads from compiling
                // the same script twice.
                CompiledScript compiled = compiledMap.get(script);
                if (compiled == null) {
                    synchronized (hashCode.intern()) {
                        compiled = compiledMap.get(script);
                        if (compiled == null) {
                            compiled = ((Compilable) engine).compile(script);
                            compiledMap.put(script, compiled);
                        }
                    }
                }
                value = compiled.eval(context);
            } else {
                value = engine.eval(script, context);
            }
            logger.debug("eval script: " + script + " = " + value);
            return value;
        } catch (ScriptException e) {
            try {
                // On any ScriptException the script is retried wrapped in parentheses. For
                // example, {a:1, b:2} fails to parse as a block, but ({a:1, b:2}) evaluates to an
                // object literal. The retry is neither compiled nor cached.
                return engine.eval("(" + script + ")", context);
            } catch (ScriptException e1) {
                // If the retry fails too, the exception from the first attempt is the cause, not
                // the one from the retry.
                throw new FlowConfigException("\u6267\u884c\u811a\u672c[" + script + "]\u53d1\u751f\u9519\u8bef", e);
            }
        }
    }

    /**
     * Has effect only on a Compilable engine; turning it off leaves already compiled scripts in
     * compiledMap.
     */
    public void setPreCompile(boolean preCompile) {
        this.supportsPreCompile = preCompile && engine instanceof Compilable;
    }
}
