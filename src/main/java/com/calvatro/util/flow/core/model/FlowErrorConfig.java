/*
 * Holds one error row as plain accessors with no checks: for a node of a flow, the flow and node
 * to take when that node fails.
 */
package com.calvatro.util.flow.core.model;

/**
 * The node that a flow goes on with when the given node fails.
 */
public class FlowErrorConfig {

    private String flow;
    private String node;
    /**
     * Kept apart from flow, so the row can point into another flow, while FlowDefaultConfig keeps
     * only one errorNode per flow.
     */
    private String errorFlow;
    private String errorNode;
    private Integer isDeleted;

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

    public String getErrorFlow() {
        return errorFlow;
    }

    public void setErrorFlow(String errorFlow) {
        this.errorFlow = errorFlow;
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
