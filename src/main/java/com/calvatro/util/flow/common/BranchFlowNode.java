/*
 * Starts another flow from the current one under the same flow code and hands it the current run
 * data. The node data reads "flow[,async]", with async true by default. Async runs first register
 * a RUNNABLE task for the branch and then go through startFlow, while sync runs go through
 * startFlowSync.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowIn;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.FlowTaskStatus;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.value.ValueUtils;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 转发流程
 */
@Component
public class BranchFlowNode implements IFlowable{

    @Resource
    private FlowManager flowManager;

    /**
     *
     * @param ctx
     * @param flowData {flow},{async}
     * @throws Exception
     */
    public void onFlow(FlowContext ctx, String flowData) throws Exception {
        if(StringUtils.isEmpty(flowData)){
            throw new FlowConfigException("分支流程的数据配置不能为空");
        }
        // Trailing empty strings are dropped by split, so data such as "," gives an empty array
        // and the next check rejects it. "order,false" gives the branch "order" with async false.
        String[] items = flowData.split(",");
        if(items.length < 1){
            throw new FlowConfigException("子流程的数据配置错误，正确配置为：流程[,是否异步执行(默认true)]");
        }
        String branch = items[0];
        boolean async = true;
        if(items.length > 1){
            async = (boolean)ValueUtils.convert(items[1], boolean.class);
        }
        FlowIn in = new FlowIn(ctx.getFlowCode(), flowManager.ofFlow(branch), false);
        in.setData(ctx.getRunData());
        in.setRunData(true);
        if(async){
            //异步
            flowManager.taskFlow(ctx.getFlowCode(), flowManager.ofFlow(branch), ctx.getRunData(), FlowTaskStatus.RUNNABLE);
            flowManager.startFlow(in);
        }else{
            //同步执行
            flowManager.startFlowSync(in);
        }
    }

    public CommonFlowNode getNode(){
        return CommonFlowNode.BRANCH;
    }

}
