/*
 * Copies a ThreadPoolExecutor's counters once, at construction, into plain fields, so the getters
 * read a fixed snapshot rather than the live pool.
 */
package com.calvatro.util.flow.core.model;

import java.util.concurrent.ThreadPoolExecutor;

public class FlowThreadPoolStatus {
    private int poolSize;
    private int largestPoolSize;
    private long taskCount;
    private long completedTaskCount;
    private int activeCount;
    private int queuedTaskCount;

    /**
     * Each value is read from the executor by a separate call, so tasks may start or finish
     * between reads and the counts need not agree exactly with one another.
     */
    public FlowThreadPoolStatus(ThreadPoolExecutor exec) {
        this.poolSize = exec.getPoolSize();
        this.largestPoolSize = exec.getLargestPoolSize();
        this.taskCount = exec.getTaskCount();
        this.completedTaskCount = exec.getCompletedTaskCount();
        this.activeCount = exec.getActiveCount();
        // Counts only tasks waiting in the queue, not those already running.
        this.queuedTaskCount = exec.getQueue().size();
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getLargestPoolSize() {
        return largestPoolSize;
    }

    public long getTaskCount() {
        return taskCount;
    }

    public long getCompletedTaskCount() {
        return completedTaskCount;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getQueuedTaskCount() {
        return queuedTaskCount;
    }
}
