/*
 * Adds one raw insert, which writes an error notification row into oms.so_error_notify, to the
 * BaseMapper operations for FlowTask records.
 */
package com.calvatro.util.flow.core.mapper;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.util.flow.core.model.FlowTask;

import java.util.Map;

import org.apache.ibatis.annotations.Insert;

public interface FlowTaskMapper extends BaseMapper<FlowTask, Long> {

    /**
     * Map keys must match the #{} placeholders (flow, flowType, orderCode, errorType, errorMsg,
     * keyword, companyId, serverIp). is_deleted is fixed at 0, create_time comes from the
     * database's now(), and the int result is the inserted row count.
     */
    @Insert("insert into oms.so_error_notify (\n" +
            "             flow, flow_type, order_code, error_type, error_msg, keyword, company_id, server_ip, is_deleted, create_time\n" +
            "        ) values\n" +
            "           ( #{flow}, #{flowType}, #{orderCode}, #{errorType}, #{errorMsg}, #{keyword}, #{companyId}, #{serverIp}, 0, now())")
    int saveSoErrorNotify(Map<String,Object> map);

}
