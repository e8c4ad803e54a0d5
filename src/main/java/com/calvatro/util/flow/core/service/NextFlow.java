/*
 * The flow and node to go on with.
 */
package com.calvatro.util.flow.core.service;

public class NextFlow {
    private String flow;
    private String node;

    public NextFlow(String flow, String node) {
        this.flow = flow;
        this.node = node;
    }

    public String getFlow() {
        return flow;
    }

    public String getNode() {
        return node;
    }
}
