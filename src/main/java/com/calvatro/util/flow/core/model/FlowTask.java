/*
 * Holds a task row for a flow code and flow as plain accessors, with its flow data and its status
 * code.
 */
package com.calvatro.util.flow.core.model;

/**
 * A task of one flow code and flow; status holds a FlowTaskStatus code.
 */
public class FlowTask {

    private String flowCode;
    private String flow;
    private String flowData;
    /**
     * Compared as a number: BuiltInNodeTest waits until Integer.valueOf of a FlowTaskStatus code
     * equals it, and finds no task at all for a branch run with false.
     */
    private Integer status;
    private Integer isDeleted;
    private String serverIp;

    public String getFlowCode() {
        return flowCode;
    }

    public void setFlowCode(String flowCode) {
        this.flowCode = flowCode;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getFlowData() {
        return flowData;
    }

    public void setFlowData(String flowData) {
        this.flowData = flowData;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
}
