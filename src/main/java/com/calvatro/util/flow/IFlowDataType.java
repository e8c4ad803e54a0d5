/*
 * Names a data kind; FlowContext caches its data under this name.
 */
package com.calvatro.util.flow;

/**
 * 流程数据类型
 */
public interface IFlowDataType {
    String name();
}
