/*
 * Holds a recorded run as plain accessors, looked up by flow code and flow together, the pair that
 * every lookup in the example and the tests passes.
 */
package com.calvatro.util.flow.core.model;

/**
 * The recorded run of one flow code and flow: the node it stands at and its run data as JSON.
 */
public class FlowRun {

    private String flowCode;
    private String flow;
    /**
     * The node the run stands at: BuiltInNodeTest finds SLEEP while a sleep has not passed, PAUSE
     * after a pause and END once the run is done.
     */
    private String node;
    private String nodeData;
    /**
     * JSON text, not a map; the tests parse it and find orderId 7 from a start script, or
     * _flow_sleep_seconds 300 for a 5m sleep.
     */
    private String runData;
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

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getNodeData() {
        return nodeData;
    }

    public void setNodeData(String nodeData) {
        this.nodeData = nodeData;
    }

    public String getRunData() {
        return runData;
    }

    public void setRunData(String runData) {
        this.runData = runData;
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
