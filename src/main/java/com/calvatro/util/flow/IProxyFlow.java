/*
 * A flow that picks other flow names from the context.
 */
package com.calvatro.util.flow;

/**
 * 一个代理流，根据配置，调用不同的流.
 */
public interface IProxyFlow extends IFlow {
    String nextName(FlowContext ctx);

    String runName(FlowContext ctx);

    String trackName(FlowContext ctx);
}
