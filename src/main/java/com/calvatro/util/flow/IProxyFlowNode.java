package com.calvatro.util.flow;

/**
 * 一个代理节点，根据配置，调用不同的节点
 */
public interface IProxyFlowNode extends IFlowNode {
}
