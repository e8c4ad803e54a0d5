/*
 * Handles both sides of a fork's join point. Inside a concurrent branch flow, reaching this node
 * ends the branch: it is marked at END, finished, and its run interrupted. In the parent, the node
 * data is the JSON array of branch names written by ForkFlowNode, and the parent moves on only
 * once every listed branch has ended.
 */
package com.calvatro.util.flow.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.ConcurrentFlow;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlow;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.ProxyFlowNode;
import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.flow.core.model.MarkFlowTask;
import com.calvatro.util.flow.core.service.IFlowService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 合并流程
 */
@Component
public class JoinFlowNode implements IFlowable {

    @Resource
    private IFlowService flowService;

    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {
        // A non-null result means the current flow's name is one of the concurrent branch names,
        // so this run is a branch, not the parent.
        IFlow concurrent = ConcurrentFlow.from(ctx.getFlow().name());
        if(concurrent != null) {
            //标记主流程至结束
            flowService.markFlow(Lists.newArrayList(new MarkFlowTask(ctx, ctx.getFlow().name(), CommonFlowNode.END.name(), data)));
            //标记流程结束
            flowService.finishFlow(ctx.getFlowCode(), ctx.getFlow().name());
            // The run's closing mark keeps END as the current node.
            ctx.setCurrentNode(CommonFlowNode.END.name());
            ctx.interrupt();
        } else if(StringUtils.hasText(data)) {
            JSONArray array = JSON.parseArray(data);
            List<String> forks = Lists.newArrayList();
            for(int i=0; i < array.size(); i++) {
                forks.add(array.getString(i));
            }
            // The listed branches are checked together under the parent's flow code.
            boolean isAllEnd = flowService.isFlowEnd(ctx.getFlowCode(), forks);
            if(isAllEnd) {
                // If any listed branch has not ended, next() is not called here.
                ctx.next();
            }
        }
    }

    public IFlowNode getNode() {
        return ProxyFlowNode.JOIN;
    }

}
