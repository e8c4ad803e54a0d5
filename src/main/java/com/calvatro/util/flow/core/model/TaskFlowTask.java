/*
 * Pairs a flow code and flow name with the flow's data map and a FlowTaskStatus; there are no
 * setters.
 */
package com.calvatro.util.flow.core.model;

import com.calvatro.util.flow.FlowTaskStatus;

import java.util.Map;

import org.springframework.util.Assert;

public class TaskFlowTask {
    private String flowCode;
    private String flow;
    private Map<String, Object> flowData;
    private FlowTaskStatus status;

    /**
     * flowCode and flow must be non-null, or Assert throws IllegalArgumentException. flowData and
     * status may be null, and the map is kept as the same reference the caller passed.
     */
    public TaskFlowTask(String flowCode, String flow, Map<String, Object> flowData, FlowTaskStatus status) {
        Assert.notNull(flowCode, "flowCode cannot null");
        Assert.notNull(flow, "flow cannot null");
        this.flowCode = flowCode;
        this.flow = flow;
        this.flowData = flowData;
        this.status = status;
    }


    public String getFlowCode() {
        return flowCode;
    }

    public String getFlow() {
        return flow;
    }

    public Map<String, Object> getFlowData() {
        return flowData;
    }

    public FlowTaskStatus getStatus() {
        return status;
    }
}
