/*
 * Asks the manager to speed up a flow under the current flow code. The target is the flow named in
 * the node data, or the current flow when that data is blank. Like the slow node, this runs for
 * every context, not only task flows.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.core.IFlowable;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 加速流程
 */
@Component
public class SpeedFlowNode implements IFlowable {

    @Resource
    private FlowManager flowManager;

    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {
        // Whitespace-only data counts as blank, so the current flow is used.
        String flow = StringUtils.hasText(data) ? data : null;
        flowManager.speedFlow(ctx.getFlowCode(), flow != null ? flowManager.ofFlow(flow) : ctx.getFlow());
    }

    public IFlowNode getNode() {
        return CommonFlowNode.SPEED;
    }

}
