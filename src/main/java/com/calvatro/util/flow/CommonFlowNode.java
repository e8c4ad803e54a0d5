/*
 * Shared node kinds a flow can name, covering control steps such as branching, sleeping, pausing
 * and speed changes.
 */
package com.calvatro.util.flow;

/**
 * 通用流程节点类型
 */
public enum CommonFlowNode implements IFlowNode {
    INIT,
    START,
    END,
    ERROR,
    SUB,
    /**
     * 分支
     */
    BRANCH,
    /**
     * 休眠
     */
    SLEEP,
    /**
     * 暂停
     */
    PAUSE,
    /**
     * 恢复
     */
    RESUME,
    /**
     * 变慢
     */
    SLOW,
    /**
     * 变快
     */
    SPEED,

    RETRY_ERROR,
}
