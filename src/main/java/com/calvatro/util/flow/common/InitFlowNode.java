/*
 * Built-in first node of a flow. For task flows it resumes the task after a restart, or else moves
 * the task into the RUNNABLE state with the current run data. Other runs do nothing here.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.FlowTaskStatus;
import com.calvatro.util.flow.core.IFlowable;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 流程初始化
 */
@Component
public class InitFlowNode implements IFlowable {

    @Resource
    private FlowManager flowManager;

    /**
     * 系统内置初始化流程
     */
    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {

        //系统崩溃后的重启动
        if(ctx.isTaskFlow()){
            // The restart check comes first, so a restarted run resumes its existing task instead
            // of registering a new runnable one.
            if(ctx.isRestart()){
                //重启恢复图
                flowManager.resumeFlow(ctx.getFlowCode(), ctx.getFlow());
            } else {
                //内部任务流程进入系统， 激活-->运行态
                flowManager.taskFlow(ctx.getFlowCode(), ctx.getFlow(), ctx.getRunData(), FlowTaskStatus.RUNNABLE);
            }
        }
    }

    public CommonFlowNode getNode() {
        return CommonFlowNode.INIT;
    }

}
