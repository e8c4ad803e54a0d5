/*
 * Carries the state of one flow run and is passed to every node: the code, the flow, the registry,
 * node positions, and the verification, interruption, end and error flags, plus key/value data.
 * Lookups fall back to a parent context, so a child run sees its parent's values. Keys set through
 * setRunData are remembered so that getRunData can list them. cacheData is a separate map that get
 * never reads.
 */
package com.calvatro.util.flow;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calvatro.util.BaseContext;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.data.FlowDataTracker;
import com.calvatro.util.flow.data.IFlowData;
import com.calvatro.util.value.ValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程上下文，运行中传递给每一个节点
 */
public class FlowContext extends BaseContext<String, Object> {
    private FlowRegistry registry;
    private boolean asyncMode;
    private String flowCode;
    private IFlow flow;
    private FlowContext parent;
    private String lastNode;
    private String currentNode;

    /**
     * Both start true; setVerified clears unVerify for good, while reset only sets verified back
     * to true.
     */
    private boolean verified;
    private boolean unVerify;
    /**
     * 中断，可以做异常处理
     */
    private boolean interrupted;
    /**
     * 流程有没有被正常结束
     */
    private boolean end;
    /**
     * 流程异常
     */
    private Exception exception;
    /**
     * 当前节点是否异常节点
     */
    private boolean errorNode;
    /**
     * 运行数据的key集合
     */
    private Set<String> runDataKeys = Sets.newLinkedHashSet();
    /**
     * Built lazily from runDataKeys by getRunData and dropped whenever a run data key is added or
     * removed.
     */
    private Map<String, Object> runData;
    /**
     * 缓存数据
     */
    private Map<String, Object> cacheData = new HashMap<>();

    private FlowDataTracker dataTracker = new FlowDataTracker();

    public FlowContext(String flowCode, IFlow flow, FlowRegistry registry) {
        this.flowCode = flowCode;
        this.flow = flow;
        this.registry = registry;
        this.unVerify = true;
        this.verified = true;
    }

    /**
     * 当前上下文没有该值时从父上下文中查找
     */
    @Override
    public Object get(String key) {
        // A key held here with a null value also falls through to the parent, so a null can't hide
        // a parent's value.
        Object result = ctxMap.get(key);
        if (result == null && parent != null) {
            return parent.get(key);
        }
        return result;
    }

    public FlowDataTracker getDataTracker() {
        return dataTracker;
    }

    /**
     * next, nextYes and nextNo all write the plain key next, so the last call wins.
     */
    public void next() {
        set("next", "default");
    }

    public void nextYes() {
        set("next", "yes");
    }

    public void nextNo() {
        set("next", "no");
    }

    public void setCacheData(String key, Object value) {
        cacheData.put(key, value);
    }

    public Object getCacheData(String key) {
        return cacheData.get(key);
    }

    /**
     * Record the key, then drop the cached map so that the next getRunData call rebuilds it with
     * this value.
     */
    public void setRunData(String key, Object value) {
        this.runDataKeys.add(key);
        this.runData = null;
        set(key, value);
    }

    public void removeRunData(String key) {
        this.runDataKeys.remove(key);
        this.runData = null;
        ctxMap.remove(key);
    }

    void remove(String key) {
        ctxMap.remove(key);
    }

    /**
     * Values are read through get, so they can come from a parent, in key insertion order. Only
     * setRunData and removeRunData drop the cache, so later changes made through set or in a
     * parent stay unseen until then.
     */
    public Map<String, Object> getRunData() {
        if (runData != null) {
            return runData;
        }
        runData = Maps.newLinkedHashMap();
        for (String key : runDataKeys) {
            runData.put(key, this.get(key));
        }
        return runData;
    }

    /**
     * Calls the superclass get, so unlike get this never looks in the parent.
     */
    public Map<String, Object> getMap(String key) {
        return (Map<String, Object>) super.get(key);
    }

    public void reset() {
        verified = true;
    }

    /**
     * Only the presence of the key in cacheData counts, whatever its value.
     */
    public boolean isTestMode() {
        return getCacheData(FlowManager.TEST_MODE) != null;
    }

    public String getFlowCode() {
        return flowCode;
    }

    public IFlow getFlow() {
        return flow;
    }

    public FlowContext getParent() {
        return parent;
    }

    public void setParent(FlowContext parent) {
        this.parent = parent;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Set<String> keys() {
        return ctxMap.keySet();
    }

    public String getLastNode() {
        return lastNode;
    }

    public void setLastNode(String lastNode) {
        this.lastNode = lastNode;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isUnVerify() {
        return unVerify;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
        this.unVerify = false;
    }

    public boolean isErrorNode() {
        return errorNode;
    }

    public void setErrorNode(boolean errorNode) {
        this.errorNode = errorNode;
    }

    public boolean isAsyncMode() {
        return asyncMode;
    }

    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    public boolean isRestart() {
        Object restart = this.get("restart");
        // A missing value, here and in every parent, means false; otherwise the value is converted
        // to boolean.
        return restart != null ? (boolean) ValueUtils.convert(restart, boolean.class) : false;
    }

    public void setRestart(boolean restart) {
        this.setRunData("restart", restart);
    }

    public String getRestartNode() {
        return (String) ValueUtils.convert(this.get("restartNode"), String.class);
    }

    public void setRestartNode(String restartNode) {
        this.setRunData("restartNode", restartNode);
    }

    public boolean isTaskFlow() {
        Object taskFlow = this.get("taskFlow");
        return taskFlow != null ? (boolean) ValueUtils.convert(taskFlow, boolean.class) : false;
    }

    /**
     * Uses set rather than setRunData, so taskFlow, unlike restart and restartNode, is left out of
     * getRunData.
     */
    public void setTaskFlow(boolean taskFlow) {
        this.set("taskFlow", taskFlow);
    }

    public FlowRegistry getRegistry() {
        return registry;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void interrupt() {
        this.interrupted = true;
    }

    void setEnd() {
        this.end = true;
    }

    public boolean isEnd() {
        return end;
    }

    public <T> T getData(IFlowDataType type) {
        // The first call loads the data through the registry's provider and stores it under the
        // type name; later calls, including those from child contexts, reuse it. A null result is
        // loaded again on each call.
        T data = (T) this.get(type.name());
        if (data == null) {
            IFlowData<T> dataProvider = registry.getFlowData(type);
            if (dataProvider == null) {
                throw new FlowConfigException("Flow data provider " + type.name() + " cannot be found");
            }
            data = dataProvider.getData(this);
            this.set(type.name(), data);
        }
        return data;
    }

    public <T> List<T> listData(IFlowDataType type) {
        // Shares the type-name key with getData, so both must agree on whether the stored value is
        // a list.
        List<T> data = (List<T>) this.get(type.name());
        if (data == null) {
            IFlowData<List<T>> dataProvider = registry.getFlowData(type);
            if (dataProvider == null) {
                throw new FlowConfigException("Flow data provider " + type.name() + " cannot be found");
            }
            data = dataProvider.getData(this);
            this.set(type.name(), data);
        }
        return data;
    }
}
