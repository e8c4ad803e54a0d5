/*
 * Extends the standard script context so that a variable which is unset or null falls back to flow
 * data. The name is looked up in the registry and, if it names a data type, the value comes from
 * the FlowContext stored under the attribute "ctx". ScriptEngineExecutor creates one per flow and
 * binds "ctx" before scripts run, and "ctx" must be set before any data type name is read.
 */
package com.calvatro.util.flow.core.script;

import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlowDataType;
import com.calvatro.util.flow.core.IFlowDataRegistry;

import javax.script.SimpleScriptContext;

public class FlowScriptContext extends SimpleScriptContext {

    private IFlowDataRegistry registry;

    public FlowScriptContext(IFlowDataRegistry registry) {
        this.registry = registry;
    }

    /**
     * The superclass searches engine scope, then global scope, and the fallback runs only when
     * both give null.
     */
    @Override
    public Object getAttribute(String name) {
        Object attr = super.getAttribute(name);
        //在流程数据中找到， 则不再执行下面抓取动作
        if (attr == null) {
            FlowContext ctx = (FlowContext) super.getAttribute("ctx");
            IFlowDataType data = registry.fromDataTypeName(name);
            if (data != null) {
                return ctx.getData(data);
            }
        }
        return attr;
    }

    /**
     * The fallback reads "ctx" from the same scope it was asked about, so it resolves flow data
     * only in a scope where "ctx" was set (engine scope in ScriptEngineExecutor).
     */
    @Override
    public Object getAttribute(String name, int scope) {
        Object attr = super.getAttribute(name, scope);
        //在流程数据中找到， 则不再执行下面抓取动作
        if (attr == null) {
            FlowContext ctx = (FlowContext) super.getAttribute("ctx", scope);
            IFlowDataType data = registry.fromDataTypeName(name);
            if (data != null) {
                return ctx.getData(data);
            }
        }
        return attr;
    }
}
