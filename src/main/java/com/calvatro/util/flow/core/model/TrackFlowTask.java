/*
 * Records one tracking entry for a flow node: the context, the flow and node names, optional track
 * data and the time the entry was created; nothing can be changed after construction.
 */
package com.calvatro.util.flow.core.model;

import com.calvatro.util.flow.FlowContext;

import java.util.Date;

import org.springframework.util.Assert;

public class TrackFlowTask {
    private FlowContext ctx;
    private String flow;
    private String node;
    private String trackData;
    private Date execTime;

    /**
     * ctx, flow and node are checked non-null with Spring's Assert; trackData may be null.
     * execTime is taken at construction from new Date().
     */
    public TrackFlowTask(FlowContext ctx, String flow, String node, String trackData) {
        Assert.notNull(ctx, "ctx cannot null");
        Assert.notNull(flow, "flow cannot null");
        Assert.notNull(node, "node cannot null");

        this.ctx = ctx;
        this.flow = flow;
        this.node = node;
        this.trackData = trackData;
        this.execTime = new Date();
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

    public String getTrackData() {
        return trackData;
    }

    public Date getExecTime() {
        return execTime;
    }
}
