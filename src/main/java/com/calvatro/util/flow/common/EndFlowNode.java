/*
 * For task flows, marks the task of the current flow finished through the manager. Any other run
 * passes through this node with no effect.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.core.IFlowable;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 结束流程
 */
@Component
public class EndFlowNode implements IFlowable {

    @Resource
    private FlowManager flowManager;

    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {
        // Only task flows are finished here.
        if(ctx.isTaskFlow()){
            flowManager.finishFlow(ctx.getFlowCode(), ctx.getFlow());
        }
    }

    public CommonFlowNode getNode() {
        return CommonFlowNode.END;
    }

}
