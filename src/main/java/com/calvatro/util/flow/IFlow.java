/*
 * Names a flow; by default ofFlow ignores its argument, returning itself.
 */
package com.calvatro.util.flow;

/**
 * 流程编号
 */
public interface IFlow {

    String name();

    default IFlow ofFlow(String name) {
        return this;
    }
}
