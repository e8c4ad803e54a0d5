/*
 * Spring application event carrying a flow's code, name and task status.
 */
package com.calvatro.util.flow.event;

import com.calvatro.util.flow.FlowTaskStatus;

import org.springframework.context.ApplicationEvent;

public class FlowStatusEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private String flowCode;

    private String flow;

    private FlowTaskStatus flowTaskStatus;

    public FlowStatusEvent(String flowCode, String flow, FlowTaskStatus flowTaskStatus) {
        // flowCode becomes the event source, so getSource returns it; ApplicationEvent rejects a
        // null source, so flowCode must not be null.
        super(flowCode);
        this.flowCode = flowCode;
        this.flow = flow;
        this.flowTaskStatus = flowTaskStatus;
    }

    public String getFlowCode() {
        return flowCode;
    }

    public String getFlow() {
        return flow;
    }

    public FlowTaskStatus getFlowTaskStatus() {
        return flowTaskStatus;
    }
}
