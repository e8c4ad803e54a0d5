/*
 * A node handler: getNode identifies the node it serves, and onFlow runs it for a context.
 */
package com.calvatro.util.flow.core;

import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.IFlowNode;

public interface IFlowable {

  void onFlow(FlowContext flowCtx, String data) throws Exception;

  IFlowNode getNode();

}
