/*
 * Defines the lifecycle of a flow script evaluator: beforeFlow prepares per-context state, execute
 * evaluates scripts against it, and afterFlow releases it.
 */
package com.calvatro.util.flow.core.script;

import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.core.FlowConfigException;

/**
 * 运行流程脚本执行器
 */
public interface IScriptExecutor {

    void beforeFlow(FlowContext ctx);

    /**
     * Each implementation here reads state that beforeFlow stored in the same context, so
     * beforeFlow must run first.
     */
    Object execute(String script, FlowContext ctx) throws FlowConfigException;

    void afterFlow(FlowContext ctx);
}
