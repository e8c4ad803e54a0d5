/*
 * Per-flow lock keyed by a flowCode and flow pair.
 */
package com.calvatro.util.flow.core.service;

public interface IFlowLock {

    boolean tryLock(String flowCode, String flow);

    void unlock(String flowCode, String flow);
}
