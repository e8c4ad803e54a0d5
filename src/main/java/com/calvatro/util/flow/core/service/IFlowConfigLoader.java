/*
 * Loads the four kinds of flow configuration as lists. Each method passes the caller's consumer a
 * filter to add conditions to before the rows are read, so callers choose which rows come back.
 */
package com.calvatro.util.flow.core.service;

import com.calvatro.db.mybatis.AbstractFilterParam;
import com.calvatro.util.flow.core.model.FlowDefaultConfig;
import com.calvatro.util.flow.core.model.FlowErrorConfig;
import com.calvatro.util.flow.core.model.FlowNextConfig;
import com.calvatro.util.flow.core.model.FlowNodeConfig;

import java.util.List;
import java.util.function.Consumer;

public interface IFlowConfigLoader {

    List<FlowNextConfig> list(Consumer<AbstractFilterParam<?>> consumer);

    List<FlowErrorConfig> listErrors(Consumer<AbstractFilterParam<?>> consumer);

    List<FlowDefaultConfig> listDefaults(Consumer<AbstractFilterParam<?>> consumer);

    List<FlowNodeConfig> listNodes(Consumer<AbstractFilterParam<?>> consumer);
}
