/*
 * Fork and join proxy nodes; from matches a key by exact, case-sensitive name and returns null for
 * any other key, null included.
 */
package com.calvatro.util.flow;

/**
 * 一个代理节点，根据配置，调用不同的节点
 */
public enum ProxyFlowNode implements IProxyFlowNode {
    /**
     * 扇出
     */
    FORK,
    /**
     * 扇入
     */
    JOIN;

    public static IFlowNode from(String key) {
        for (IFlowNode item : ProxyFlowNode.values()) {
            if (item.name().equals(key)) {
                return item;
            }
        }
        return null;
    }

}
