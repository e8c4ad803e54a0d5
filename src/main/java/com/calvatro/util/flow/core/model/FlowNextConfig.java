/*
 * Holds one edge of a flow graph as plain accessors: it leads from a node of one flow to a node of
 * a flow named separately, with an optional condition, hook nodes, node data and an atomic flag,
 * all as text or boxed integers.
 */
package com.calvatro.util.flow.core.model;

/**
 * The next node of a flow's node, taken when cond is empty or true.
 */
public class FlowNextConfig {

    /**
     * Stands for a node that has no next configs at all.
     */
    public static final FlowNextConfig EMPTY = new FlowNextConfig();

    private String flow;
    private String node;
    /**
     * Kept apart from flow; the example sets both to ORDER, so its steps stay inside one flow.
     */
    private String nextFlow;
    private String nextNode;
    private String cond;
    private String onBeforeNode;
    private String onAfterNode;
    /**
     * In the rows shown it feeds the next node: a START to SLEEP row with 5m gives a run data
     * _flow_sleep_seconds of 300, and a START to BRANCH row with BR1,false names the branch flow.
     */
    private String nodeData;
    /**
     * Boxed like isDeleted, so it stays null when unset.
     */
    private Integer isAtomic;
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

    public String getNextFlow() {
        return nextFlow;
    }

    public void setNextFlow(String nextFlow) {
        this.nextFlow = nextFlow;
    }

    public String getNextNode() {
        return nextNode;
    }

    public void setNextNode(String nextNode) {
        this.nextNode = nextNode;
    }

    public String getCond() {
        return cond;
    }

    public void setCond(String cond) {
        this.cond = cond;
    }

    public String getOnBeforeNode() {
        return onBeforeNode;
    }

    public void setOnBeforeNode(String onBeforeNode) {
        this.onBeforeNode = onBeforeNode;
    }

    public String getOnAfterNode() {
        return onAfterNode;
    }

    public void setOnAfterNode(String onAfterNode) {
        this.onAfterNode = onAfterNode;
    }

    public String getNodeData() {
        return nodeData;
    }

    public void setNodeData(String nodeData) {
        this.nodeData = nodeData;
    }

    public Integer getIsAtomic() {
        return isAtomic;
    }

    public void setIsAtomic(Integer isAtomic) {
        this.isAtomic = isAtomic;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }
}
