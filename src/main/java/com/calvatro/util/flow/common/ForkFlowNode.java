/*
 * Splits the current flow into concurrent branches. Each next-node config whose condition script
 * is blank or evaluates true becomes a numbered concurrent flow (CONCURRENT plus an index), which
 * is marked to start at that config's next node and then registered as a task. The parent is then
 * marked at JOIN with the list of branches to wait for, and its run is interrupted. JoinFlowNode
 * later reads that list to decide when the parent moves on.
 */
package com.calvatro.util.flow.common;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.calvatro.util.flow.ConcurrentFlow;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.ProxyFlowNode;
import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.flow.core.model.FlowNextConfig;
import com.calvatro.util.flow.core.model.MarkFlowTask;
import com.calvatro.util.flow.core.service.IFlowService;
import com.calvatro.util.value.ValueUtils;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 并发流程
 */
@Component
public class ForkFlowNode implements IFlowable {

    @Resource
    private IFlowService flowService;
    @Resource
    private FlowManager flowManager;

    public void onFlow(FlowContext ctx, String data) throws Exception {
        // These are the outgoing configs of the current node in the current flow, and each one is
        // a candidate branch.
        List<FlowNextConfig> cfgs = this.flowService.getFlowConfigs(ctx.getFlow().name(), ctx.getCurrentNode());
        if(cfgs.size() > 0) {
            // The index grows only for configs that pass, so branch names stay contiguous. With
            // three configs where only the second condition is false, the branches get indexes 0
            // and 1.
            int index = 0;
            List<String> joinFlows = Lists.newArrayList();
            for(FlowNextConfig cfg : cfgs) {
                boolean predicate = true;
                String conditionScript = cfg.getCond();
                boolean scriptNotEmpty = StringUtils.hasText(conditionScript);
                if(scriptNotEmpty) {
                    predicate = (boolean)ValueUtils.convert(this.flowManager.getScriptExecutor().execute(conditionScript, ctx), boolean.class);
                }
                if(predicate) {
                    String forkFlow = ConcurrentFlow.CONCURRENT + index;
                    // The parent flow's name sits in the run data while each branch is marked with
                    // this context. It is removed after the loop so it does not stay in the
                    // parent's run data.
                    ctx.setRunData("proxyFlow", ctx.getFlow().name());
                    this.flowService.markFlow(Lists.newArrayList(new MarkFlowTask(ctx, forkFlow, cfg.getNextNode(), cfg.getNodeData())));
                    this.flowManager.taskFlow(ctx.getFlowCode(), this.flowManager.ofFlow(forkFlow));
                    // A branch whose node data is exactly "false" still starts, but it is left off
                    // the join list, so the parent does not wait for it.
                    if(!"false".equals(cfg.getNodeData())) {
                        joinFlows.add(forkFlow);
                    }
                    ++index;
                }
            }
            ctx.removeRunData("proxyFlow");
            // The JSON array of branch names becomes the JOIN node data, which JoinFlowNode parses
            // back into the list it checks.
            String nodeData = JSON.toJSONString(joinFlows);
            this.flowService.markFlow(Lists.newArrayList(new MarkFlowTask(ctx, ctx.getFlow().name(), ProxyFlowNode.JOIN.name(), nodeData)));
            // The parent stops here and resumes at JOIN, which the run's closing mark keeps as the
            // current node; with no configs at all it simply falls through.
            ctx.setCurrentNode(ProxyFlowNode.JOIN.name());
            ctx.interrupt();
        }
    }

    public IFlowNode getNode() {
        return ProxyFlowNode.FORK;
    }

}
