package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.core.IFlowable;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 错误重试流程
 */
@Component
public class RetryErrorFlowNode implements IFlowable{

    public static final String RETRY_TIMES = "_retry_times";

    private static final String FLOW_RETRY_TIMES = "_flow_retry_times";

    private static final int DEFAULT_RETRY_TIMES = 3;

    @Resource
    private FlowManager flowManager;

    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {
        // A retry reruns the whole flow under its top-level context, or this one when there is
        // none.
        FlowContext parent = ctx.getParent();
        if (parent == null) {
            parent = ctx;
        }

        //正在重试的次数
        Integer retryTimes = ctx.get(FLOW_RETRY_TIMES, Integer.class);
        // The counter is kept in that top-level context, which every rerun reads through its
        // parent; the first entry starts it at 1. Reruns are no task flows, so the top-level
        // context tells whether the task is paused.
        if (retryTimes != null) {
            //超过重试次数
            if (retryTimes >= getRetryTimes(ctx)) {
                //等待人工干预
                if(parent.isTaskFlow()){
                    flowManager.pauseFlow(ctx.getFlowCode(), ctx.getFlow());
                }
                return;
            } else {
                parent.set(FLOW_RETRY_TIMES, retryTimes+1);
            }
        } else {
            parent.set(FLOW_RETRY_TIMES, 1);
        }
        FlowContext rerun = flowManager.startFlowSync(ctx.getFlowCode(), ctx.getFlow(), parent);
        // A rerun that reached END ends this run there too: its failure is cleared, END is
        // recorded, and the task, which the rerun does not hold, is finished.
        if (rerun != null && flowManager.isEnd(rerun.getCurrentNode())) {
            ctx.setException(null);
            ctx.setErrorNode(false);
            ctx.setCurrentNode(CommonFlowNode.END.name());
            if(ctx.isTaskFlow()){
                flowManager.finishFlow(ctx.getFlowCode(), ctx.getFlow());
            }
        }
        // The rerun has already happened synchronously, so this run must not go further.
        ctx.interrupt();
    }

    private int getRetryTimes(FlowContext ctx) {
        Integer retryTimes = ctx.get(RETRY_TIMES, Integer.class);
        if (retryTimes != null) {
            return retryTimes;
        }
        return DEFAULT_RETRY_TIMES;
    }

    public IFlowNode getNode() {
        return CommonFlowNode.RETRY_ERROR;
    }

}
