/*
 * For task flows, pauses the task through the manager. The target is the flow named in the node
 * data, or the current flow when that data is blank.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.core.IFlowable;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 错误流程
 */
@Component
public class ErrorFlowNode implements IFlowable {

    @Resource
    private FlowManager flowManager;

    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {
        if(ctx.isTaskFlow()){
            // Data that is empty or only whitespace counts as absent, so the current flow is
            // paused.
            String flow = StringUtils.hasText(data) ? data : null;
            flowManager.pauseFlow(ctx.getFlowCode(), flow != null ? flowManager.ofFlow(flow) : ctx.getFlow());
        }
    }

    public CommonFlowNode getNode() {
        return CommonFlowNode.ERROR;
    }

}
