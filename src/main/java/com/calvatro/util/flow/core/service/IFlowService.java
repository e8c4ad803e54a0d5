package com.calvatro.util.flow.core.service;

import com.calvatro.util.flow.core.model.FlowDefaultConfig;
import com.calvatro.util.flow.core.model.FlowNextConfig;
import com.calvatro.util.flow.core.model.FlowNodeConfig;
import com.calvatro.util.flow.core.model.FlowRun;
import com.calvatro.util.flow.core.model.FlowRunTrack;
import com.calvatro.util.flow.core.model.MarkFlowTask;
import com.calvatro.util.flow.core.model.TaskFlowTask;
import com.calvatro.util.flow.core.model.TrackFlowTask;

import java.util.List;

/**
 * Flow operations are mostly keyed by flowCode and flow. Config lookups are keyed by flow and node
 * instead.
 */
public interface IFlowService {

    boolean isSlowFlow(String flowCode, String flow);

    Integer getFlowStatus(String flowCode, String flow);

    void slowFlow(String flowCode, String flow);

    void speedFlow(String flowCode, String flow);

    void pauseFlow(String flowCode, String flow);

    void resumeFlow(String flowCode, String flow);

    void finishFlow(String flowCode, String flow);

    /**
     * Takes several flow codes at once, so one flow can be deleted for many codes in a single
     * call.
     */
    void deleteFlow(String[] flowCodes, String flow);

    String getRunNode(String flowCode, String flow);

    /**
     * Decides whether every one of the given flows has reached the end for flowCode.
     */
    boolean isFlowEnd(String flowCode, List<String> flows);

    FlowRun getFlowByCode(String flowCode, String flow);

    void markFlow(List<MarkFlowTask> markFlowTasks);

    List<FlowRunTrack> listFlowTrack(String flowCode, String flow);

    void taskFlow(List<TaskFlowTask> taskFlowTaskList);

    /**
     * Returns the configured next steps from node inside flow. The result can contain more than
     * one entry.
     */
    List<FlowNextConfig> getFlowConfigs(String flow, String node);

    NextFlow getErrorFlow(String flow, String node);

    FlowDefaultConfig getDefault(String flow);

    FlowNodeConfig getNode(String node);

    void trackFlow(List<TrackFlowTask> trackFlowTasks);
}
