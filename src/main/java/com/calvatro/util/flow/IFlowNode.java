/*
 * Names a node; by default ofNode ignores its argument, returning itself.
 */
package com.calvatro.util.flow;

/**
 * 流程节点类型
 */
public interface IFlowNode {

    String name();

    default IFlowNode ofNode(String name) {
        return this;
    }
}
