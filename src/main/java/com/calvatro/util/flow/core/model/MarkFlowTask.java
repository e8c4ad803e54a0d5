/*
 * Carries a flow context together with a flow name, a node name and optional node data, and stamps
 * the creation time in epoch milliseconds; only that timestamp can be changed afterwards.
 */
package com.calvatro.util.flow.core.model;

import com.calvatro.util.flow.FlowContext;

import org.springframework.util.Assert;

public class MarkFlowTask {
    FlowContext ctx;
    String flow;
    String node;
    String nodeData;

    /**
     * Set to System.currentTimeMillis() by the constructor; setAddTime can overwrite it.
     */
    private long addTime;

    /**
     * ctx, flow and node must be non-null, or Spring's Assert throws IllegalArgumentException;
     * nodeData may be null.
     */
    public MarkFlowTask(FlowContext ctx, String flow, String node, String nodeData) {
        Assert.notNull(ctx, "ctx cannot null");
        Assert.notNull(flow, "flow cannot null");
        Assert.notNull(node, "node cannot null");

        this.ctx = ctx;
        this.flow = flow;
        this.node = node;
        this.nodeData = nodeData;
        this.addTime = System.currentTimeMillis();
    }

    public FlowContext getCtx() {
        return ctx;
    }

    public String getFlow() {
        return flow;
    }

    public String getNode() {
        return node;
    }

    public String getNodeData() {
        return nodeData;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    /**
     * Omits ctx and nodeData and prints only the flow, the node and the timestamp.
     */
    @Override
    public String toString(){
        return "flow='" + flow + '\'' +
                ", node='" + node + '\'' +
                ", addTime=" + addTime;
    }
}
