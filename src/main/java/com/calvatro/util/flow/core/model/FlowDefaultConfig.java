/*
 * Carries one flow's row of settings as plain getters and setters with no checks or defaults, so
 * any field may be null until it is set. The example fills only flow, startNode and isDeleted, and
 * leaves the dependency, check, track data and error fields null.
 */
package com.calvatro.util.flow.core.model;

/**
 * The settings of one flow: its start node, dependency, check node, track data and error node.
 */
public class FlowDefaultConfig {

    private String flow;
    /**
     * Holds a node name as text; the example stores CommonFlowNode.START's name, the same text its
     * first next row uses as its node.
     */
    private String startNode;
    /**
     * Kept apart from startNode; BuiltInNodeTest fills it with the script ({orderId: 7}), and
     * orderId 7 then shows up in the run data.
     */
    private String startNodeData;
    private String dependsFlow;
    private String dependsFlowCode;
    private String checkNode;
    private String trackData;
    private String errorNode;
    /**
     * A boxed Integer, null until set; the example writes 0 in every row it inserts.
     */
    private Integer isDeleted;

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getStartNode() {
        return startNode;
    }

    public void setStartNode(String startNode) {
        this.startNode = startNode;
    }

    public String getStartNodeData() {
        return startNodeData;
    }

    public void setStartNodeData(String startNodeData) {
        this.startNodeData = startNodeData;
    }

    public String getDependsFlow() {
        return dependsFlow;
    }

    public void setDependsFlow(String dependsFlow) {
        this.dependsFlow = dependsFlow;
    }

    public String getDependsFlowCode() {
        return dependsFlowCode;
    }

    public void setDependsFlowCode(String dependsFlowCode) {
        this.dependsFlowCode = dependsFlowCode;
    }

    public String getCheckNode() {
        return checkNode;
    }

    public void setCheckNode(String checkNode) {
        this.checkNode = checkNode;
    }

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }

    public String getErrorNode() {
        return errorNode;
    }

    public void setErrorNode(String errorNode) {
        this.errorNode = errorNode;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }
}
