package com.calvatro.util.easyflow;

/**
 * 判断方法
 */
public interface IEasyDecision<T> {

    /**
     * 返回下一节点的分支序号
     *
     * @param context
     * @return
     */
    Integer decision(T context);
}
