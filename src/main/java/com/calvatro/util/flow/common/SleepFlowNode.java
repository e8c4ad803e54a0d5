/*
 * Holds a flow at this node for a configured time across repeated visits. The first visit stores
 * the start time and the duration in the run data and interrupts. Later visits interrupt again
 * until the time has passed, then remove both keys so the run continues past the node.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.core.IFlowable;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 流程超时停留流程， 停留间隔时间从数据中获取
 */
@Component
public class SleepFlowNode implements IFlowable {

    private static final String SLEEP_TIME = "_flow_sleep_time";
    private static final String SLEEP_SECONDS = "_flow_sleep_seconds";

    /**
     * Returned as the number of seconds when the node data is blank.
     */
    private static final long DEFAULT_SLEEP_SECONDS = 5000;

    @Override
    public void onFlow(FlowContext ctx, String data) throws Exception {
        String sleepSecondsStr = ctx.get(SLEEP_SECONDS, String.class);
        //初次休眠
        if (sleepSecondsStr== null){
            // The start time is stored in milliseconds. Later visits subtract it from the current
            // time.
            ctx.setRunData(SLEEP_TIME, System.currentTimeMillis());
            ctx.setRunData(SLEEP_SECONDS, getSleepSeconds(data));
            ctx.interrupt();
        } else {
            long sleepSeconds = Long.parseLong(sleepSecondsStr);
            long sleepTime = ctx.get(SLEEP_TIME,long.class);

            //休眠
            if (System.currentTimeMillis() - sleepTime < sleepSeconds * 1000) {
                ctx.interrupt();
            } else {
                //唤醒继续下一步操作
                ctx.removeRunData(SLEEP_SECONDS);
                // Removing both keys resets the node, so a later visit to it starts a fresh sleep.
                ctx.removeRunData(SLEEP_TIME);
            }
        }
    }


    /*
     * 获取时间类型
     * eg: 5m 5分钟偷懒
     * 只能设置一种时间类型
     */
    private long getSleepSeconds(String data){
        // Traces: "5m" parses 5 and returns 300. "1d" returns 86400. "90" ends in a digit, so it
        // reaches the last branch and returns 90. An unknown unit such as "5x" ends in
        // Long.parseLong on the whole string, which throws NumberFormatException.
        if (StringUtils.hasText(data)) {
            // 不带单位时整体按秒数解析
            long l = Character.isDigit(data.charAt(data.length() - 1))
                    ? Long.parseLong(data)
                    : Long.parseLong(data.substring(0, data.length() - 1));
            if (data.endsWith("m")) {
                return l * 60l;
            } else if (data.endsWith("h")) {
                return l * 60l * 60l;
            } else if (data.endsWith("d")) {
                return l * 60l * 60l * 24l;
            } else if (data.endsWith("s")) {
                return l;
            } else {
                return Long.parseLong(data);
            }
        } else {
            return DEFAULT_SLEEP_SECONDS;
        }
    }

    public IFlowNode getNode() {
        return CommonFlowNode.SLEEP;
    }

}
