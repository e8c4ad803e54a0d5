/*
 * Hooks that let the host adjust the filter before task, run and run-track queries, and receive
 * each new task, run or track record.
 */
package com.calvatro.util.flow.core.service;

import com.calvatro.db.mybatis.AbstractFilterParam;
import com.calvatro.util.flow.core.model.FlowRun;
import com.calvatro.util.flow.core.model.FlowRunTrack;
import com.calvatro.util.flow.core.model.FlowTask;

public interface IFlowAware {

    void onQueryTask(AbstractFilterParam<?> filterParam);

    void onQueryRun(AbstractFilterParam<?> filterParam);

    void onQueryRunTrack(AbstractFilterParam<?> filterParam);

    /**
     * Unless overridden, config queries get the same filter changes as run queries.
     */
    default void onQueryConfig(AbstractFilterParam<?> filterParam) {
        this.onQueryRun(filterParam);
    }

    FlowTask onAddTask(FlowTask flowTask);

    FlowRun onAddRun(FlowRun flowRun);

    FlowRunTrack onAddRunTrack(FlowRunTrack flowRunTrack);
}
