/*
 * Exposes FlowNodeConfig records, keyed by Long, through the generic BaseMapper operations.
 */
package com.calvatro.util.flow.core.mapper;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.util.flow.core.model.FlowNodeConfig;

public interface FlowNodeConfigMapper extends BaseMapper<FlowNodeConfig, Long> {

}
