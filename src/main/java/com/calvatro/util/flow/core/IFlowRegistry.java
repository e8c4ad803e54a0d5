/*
 * Contract for registering flows and flow-node handlers and resolving them, or their nodes, by
 * name.
 */
package com.calvatro.util.flow.core;

import com.calvatro.util.flow.IFlow;
import com.calvatro.util.flow.IFlowNode;

public interface IFlowRegistry {
  void registerFlow(IFlow flow);

  void registryFlowNode(IFlowable flowable) throws Exception;

  IFlow fromFlowName(String name);

  IFlowNode fromFlowNodeName(String name);

  IFlowable getFlowNode(String name);

}
