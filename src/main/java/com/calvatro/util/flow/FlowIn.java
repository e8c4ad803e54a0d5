/*
 * Holds the input for starting one flow: the code and flow, optional data and a parent context,
 * and switches for throwing errors, task mode, trial runs and restarting from a named node. The
 * class only stores these values; the code that starts the flow decides how they are used.
 */
package com.calvatro.util.flow;

import java.util.Map;

public class FlowIn {
    private String flowCode;
    private IFlow flow;
    private Map<String, Object> data;
    private boolean runData;
    /**
     * 是否抛出异常
     */
    private boolean throwError;
    /**
     * 是否是任务流程，两参构造时默认为true
     */
    private boolean taskFlow;
    /**
     * 是否试运行
     */
    private boolean tryRun;
    /**
     * 是否从指定结点重启流程
     */
    private boolean restart;
    private String restartNode;
    private FlowContext parent;
    /**
     * 锁码，默认为流程编码
     */
    private String lockCode;

    public FlowIn(String flowCode, IFlow flow) {
        this(flowCode, flow, true);
    }

    /**
     * taskFlow has no setter, so it is fixed at construction.
     */
    public FlowIn(String flowCode, IFlow flow, boolean taskFlow) {
        this.flowCode = flowCode;
        this.flow = flow;
        this.taskFlow = taskFlow;
        // The lock code starts as the flow code, but setFlowCode does not change it later, so call
        // setLockCode as well when both must match.
        this.lockCode = flowCode;
    }

    public String getFlowCode() {
        return flowCode;
    }

    public IFlow getFlow() {
        return flow;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public boolean isRunData() {
        return runData;
    }

    public void setRunData(boolean runData) {
        this.runData = runData;
    }

    public FlowContext getParent() {
        return parent;
    }

    public void setParent(FlowContext parent) {
        this.parent = parent;
    }

    public boolean isThrowError() {
        return throwError;
    }

    public void setThrowError(boolean throwError) {
        this.throwError = throwError;
    }

    public boolean isTryRun() {
        return tryRun;
    }

    public void setTryRun(boolean tryRun) {
        this.tryRun = tryRun;
    }

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public String getRestartNode() {
        return restartNode;
    }

    public void setRestartNode(String restartNode) {
        this.restartNode = restartNode;
    }

    public boolean isTaskFlow() {
        return taskFlow;
    }

    public void setFlowCode(String flowCode) {
        this.flowCode = flowCode;
    }

    public String getLockCode() {
        return lockCode;
    }

    public void setLockCode(String lockCode) {
        this.lockCode = lockCode;
    }
}
