/*
 * Binds ScriptEngineExecutor to the engine registered under the name "javascript", optionally with
 * a registry used to resolve flow data names.
 */
package com.calvatro.util.flow.core.script;

import com.calvatro.util.flow.core.IFlowDataRegistry;

/**
 * 对应javascript的脚本执行器
 */
public class JavaScriptExecutor extends ScriptEngineExecutor implements IScriptExecutor {

    public JavaScriptExecutor() {
        super("javascript", null);
    }

    public JavaScriptExecutor(IFlowDataRegistry registry) {
        super("javascript", registry);
    }

}
