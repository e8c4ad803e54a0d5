/*
 * For task flows, resumes the task of the flow named by the node data, under the current flow
 * code. Other runs pass through.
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
 * 重启暂停的流程
 */
@Component
public class ResumeFlowNode implements IFlowable {

    @Resource
    private FlowManager flowManager;

    public void onFlow(FlowContext ctx, String data) throws Exception {
        if(ctx.isTaskFlow()){
            // Unlike the error, slow and speed nodes, this node does not fall back to the current
            // flow when the data is blank. The data goes straight to ofFlow.
            flowManager.resumeFlow(ctx.getFlowCode(), flowManager.ofFlow(data));
        }
    }

    public IFlowNode getNode() {
        return CommonFlowNode.RESUME;
    }

}
