/*
 * Adapts a project-wide IProjectLock to per-flow locks keyed by flowCode and flow; unlock needs
 * the same pair that tryLock got.
 */
package com.calvatro.util.flow.core.service;

import com.calvatro.project.component.lock.IProjectLock;

public class FlowProjectLock implements IFlowLock {

    protected static final String CACHE_PREFIX = "FLOW_LOCK_";

    private IProjectLock lock;

    public FlowProjectLock(IProjectLock lock) {
        this.lock = lock;
    }

    @Override
    public boolean tryLock(String flowCode, String flow) {
        return this.lock.tryLock(getCacheKey(flowCode, flow));
    }

    @Override
    public void unlock(String flowCode, String flow) {
        this.lock.unlock(getCacheKey(flowCode, flow));
    }

    protected String getCacheKey(String flowCode, String flow) {
        // For A1 and PAY the key is FLOW_LOCK_A1&PAY, and intern makes equal keys one shared
        // String instance.
        return (CACHE_PREFIX + flowCode + "&" + flow).intern();
    }

}
