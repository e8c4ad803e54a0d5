/*
 * Contract for registering flow data sources and looking them up by data type or type name.
 */
package com.calvatro.util.flow.core;

import com.calvatro.util.flow.IFlowDataType;
import com.calvatro.util.flow.data.IFlowData;

public interface IFlowDataRegistry {
  void registryFlowData(IFlowData<?> flowData) throws Exception;

  IFlowDataType fromDataTypeName(String name);

  <T> IFlowData<T> getFlowData(IFlowDataType dataType);

  IFlowDataType[] listDataTypes();

}
