/*
 * Gives FlowDefaultConfig records, keyed by Long, the generic data-access operations inherited
 * from BaseMapper.
 */
package com.calvatro.util.flow.core.mapper;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.util.flow.core.model.FlowDefaultConfig;

public interface FlowDefaultConfigMapper extends BaseMapper<FlowDefaultConfig, Long> {

}
