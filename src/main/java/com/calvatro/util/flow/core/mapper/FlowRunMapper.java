/*
 * Exposes FlowRun records, keyed by Long, through the generic BaseMapper operations.
 */
package com.calvatro.util.flow.core.mapper;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.util.flow.core.model.FlowRun;

public interface FlowRunMapper extends BaseMapper<FlowRun, Long> {
}
