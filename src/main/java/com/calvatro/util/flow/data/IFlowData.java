/*
 * A typed data source for a flow context that can be told which fields changed.
 */
package com.calvatro.util.flow.data;

import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlowDataType;

import java.util.List;

public interface IFlowData<T> {

    T getData(FlowContext context);

    void onChange(FlowContext context, List<String> changedFieldName);

    IFlowDataType getType();
}
