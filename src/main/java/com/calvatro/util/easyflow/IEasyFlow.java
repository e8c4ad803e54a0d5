/*
 * Steps a flow node runs: isRunnable gates the call, then beforeFlow, onFlow and afterFlow run in
 * order, and only onFlow must be written.
 */
package com.calvatro.util.easyflow;

/**
 * 轻代码流程功能
 *
 */
public interface IEasyFlow<T> {

    /**
     * 是否执行，一般了用来做功能开关
     *
     * @param context
     * @return
     */
    default boolean isRunnable(T context) {
        return true;
    }

    /**
     * 执行之前
     *
     * @param context
     */
    default void beforeFlow(T context) {
    }

    /**
     * 执行流程
     *
     * @param context
     */
    void onFlow(T context);

    /**
     * 执行之后
     *
     * @param context
     */
    default void afterFlow(T context) {
    }
}
