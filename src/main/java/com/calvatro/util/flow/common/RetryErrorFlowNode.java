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

        //正在重试的次数
        Integer retryTimes = ctx.get(FLOW_RETRY_TIMES, Integer.class);
        // The counter is kept in the context, so it survives across re-entries; the first entry
        // starts it at 1.
        if (retryTimes != null) {
            //超过重试次数
            if (retryTimes > getRetryTimes(ctx)) {
                //等待人工干预
                if(ctx.isTaskFlow()){
                    flowManager.pauseFlow(ctx.getFlowCode(), ctx.getFlow());
                }
                return;
            } else {
                ctx.set(FLOW_RETRY_TIMES, retryTimes+1);
            }
        } else {
            ctx.set(FLOW_RETRY_TIMES, 1);
        }
        // A retry reruns the whole flow under its top-level context, or this one when there is
        // none.
        FlowContext parent = ctx.getParent();
        if (parent == null) {
            parent = ctx;
        }
        flowManager.startFlowSync(ctx.getFlowCode(), ctx.getFlow(), parent);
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
