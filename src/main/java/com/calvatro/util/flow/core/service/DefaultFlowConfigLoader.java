/*
 * Reads the four kinds of flow configuration rows (next steps, error routes, defaults and nodes)
 * through their mappers, and all four methods follow one pattern. Each builds a QueryParam that
 * selects all columns and keeps rows whose isDeleted is 0. It then lets the caller's consumer add
 * its own conditions to that same object before the mapper runs the query.
 */
package com.calvatro.util.flow.core.service;

import com.calvatro.db.mybatis.AbstractFilterParam;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.util.flow.core.mapper.FlowDefaultConfigMapper;
import com.calvatro.util.flow.core.mapper.FlowErrorConfigMapper;
import com.calvatro.util.flow.core.mapper.FlowNextConfigMapper;
import com.calvatro.util.flow.core.mapper.FlowNodeConfigMapper;
import com.calvatro.util.flow.core.model.FlowDefaultConfig;
import com.calvatro.util.flow.core.model.FlowErrorConfig;
import com.calvatro.util.flow.core.model.FlowNextConfig;
import com.calvatro.util.flow.core.model.FlowNodeConfig;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Resource;

public class DefaultFlowConfigLoader implements IFlowConfigLoader {

    @Resource
    private FlowNextConfigMapper flowNextConfigMapper;

    @Resource
    private FlowErrorConfigMapper flowErrorConfigMapper;

    @Resource
    private FlowDefaultConfigMapper flowDefaultConfigMapper;

    @Resource
    private FlowNodeConfigMapper flowNodeConfigMapper;

    @Override
    public List<FlowNextConfig> list(Consumer<AbstractFilterParam<?>> consumer) {
        // The isDeleted condition is set before the consumer runs, so every query here starts out
        // excluding deleted rows.
        QueryParam queryParam = new QueryParam().selectAll().eq("isDeleted", 0);
        // The consumer must not be null; it is called once, with the QueryParam typed as
        // AbstractFilterParam.
        consumer.accept(queryParam);
        return this.flowNextConfigMapper.list(queryParam);
    }

    @Override
    public List<FlowErrorConfig> listErrors(Consumer<AbstractFilterParam<?>> consumer) {
        QueryParam queryParam = new QueryParam().selectAll().eq("isDeleted", 0);
        consumer.accept(queryParam);
        return this.flowErrorConfigMapper.list(queryParam);
    }

    @Override
    public List<FlowDefaultConfig> listDefaults(Consumer<AbstractFilterParam<?>> consumer) {
        QueryParam queryParam = new QueryParam().selectAll().eq("isDeleted", 0);
        consumer.accept(queryParam);
        return this.flowDefaultConfigMapper.list(queryParam);
    }

    @Override
    public List<FlowNodeConfig> listNodes(Consumer<AbstractFilterParam<?>> consumer) {
        QueryParam queryParam = new QueryParam().selectAll().eq("isDeleted", 0);
        consumer.accept(queryParam);
        return this.flowNodeConfigMapper.list(queryParam);
    }
}
