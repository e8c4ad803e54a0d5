/*
 * Holds one node's track within a run as plain accessors, keyed by flow code and flow, with its
 * first and last visit times and a visit count.
 */
package com.calvatro.util.flow.core.model;

import java.util.Date;

/**
 * A visit of one node in a run; execTimes counts repeated visits.
 */
public class FlowRunTrack {

    private Long id;
    private String flowCode;
    private String flow;
    private String node;
    /**
     * Text kept apart from the run data; FlowDefaultConfig has a trackData field of its own.
     */
    private String trackData;
    /**
     * A mutable java.util.Date; the getter and setter hand over the same object, not a copy.
     */
    private Date firstExecTime;
    private Date lastExecTime;
    /**
     * Boxed, so it may be null before it is set; the example prints it beside each node it lists.
     */
    private Integer execTimes;
    private Integer isDeleted;
    private String serverIp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }

    public Date getFirstExecTime() {
        return firstExecTime;
    }

    public void setFirstExecTime(Date firstExecTime) {
        this.firstExecTime = firstExecTime;
    }

    public Date getLastExecTime() {
        return lastExecTime;
    }

    public void setLastExecTime(Date lastExecTime) {
        this.lastExecTime = lastExecTime;
    }

    public Integer getExecTimes() {
        return execTimes;
    }

    public void setExecTimes(Integer execTimes) {
        this.execTimes = execTimes;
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
