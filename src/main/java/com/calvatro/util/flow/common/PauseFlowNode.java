/*
 * Stops the current run at this node by interrupting the context. No task state is changed.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.core.IFlowable;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 暂停流程
 */
@Component
public class PauseFlowNode implements IFlowable {

    @Resource
    private FlowManager flowManager;

    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {
        ctx.interrupt();
    }

    public IFlowNode getNode() {
        return CommonFlowNode.PAUSE;
    }

}
