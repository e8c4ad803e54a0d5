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
 * Flow operations are mostly keyed by companyId and flowCode. Config lookups are keyed by node
 * codes instead.
 */
public interface IFlowService {

    boolean isSlowFlow(String companyId, String flowCode);

    Integer getFlowStatus(String companyId, String flowCode);

    void slowFlow(String companyId, String flowCode);

    void speedFlow(String companyId, String flowCode);

    void pauseFlow(String companyId, String flowCode);

    void resumeFlow(String companyId, String flowCode);

    void finishFlow(String companyId, String flowCode);

    /**
     * Takes several company ids at once, so one flowCode can be deleted across companies in a
     * single call.
     */
    void deleteFlow(String[] companyIds, String flowCode);

    String getRunNode(String companyId, String flowCode);

    /**
     * Decides whether flowCode has reached the end within the given list of flow codes.
     */
    boolean isFlowEnd(String flowCode, List<String> flowCodes);

    FlowRun getFlowByCode(String companyId, String flowCode);

    void markFlow(List<MarkFlowTask> markFlowTasks);

    List<FlowRunTrack> listFlowTrack(String companyId, String flowCode);

    void taskFlow(List<TaskFlowTask> taskFlowTaskList);

    /**
     * Returns the configured next steps from currentCode inside flowCode. The result can contain
     * more than one entry.
     */
    List<FlowNextConfig> getFlowConfigs(String currentCode, String flowCode);

    NextFlow getErrorFlow(String currentCode, String flowCode);

    FlowDefaultConfig getDefault(String currentCode);

    FlowNodeConfig getNode(String flowCode);

    void trackFlow(List<TrackFlowTask> trackFlowTasks);
}
