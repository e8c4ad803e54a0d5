/*
 * Collects flow nodes and flow data from Spring beans as they are created and serves lookups by
 * name. Each IFlowable bean is stored under its IFlowNode and under the node's name, and each
 * IFlowData bean under its type and the type's name. A later bean for the same key replaces an
 * earlier one only if its class carries @Primary. Flows are registered explicitly, and a
 * ConcurrentFlow named "concurrent" is added at construction; it also resolves the fork names
 * concurrent0, concurrent1 and so on, which no flow is registered under.
 */
package com.calvatro.util.flow.core;

import com.google.common.collect.Maps;
import com.calvatro.util.flow.ConcurrentFlow;
import com.calvatro.util.flow.IFlow;
import com.calvatro.util.flow.IFlowDataType;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.data.IFlowData;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class FlowRegistry implements IFlowRegistry, IFlowDataRegistry, BeanPostProcessor {
  /**
   * These plain HashMaps are filled during bean post-processing; name lookups go from name to key
   * object to registered instance.
   */
  private Map<IFlowNode, IFlowable> flowableMap = Maps.newHashMap();
  private Map<IFlowDataType, IFlowData<?>> flowDataMap = Maps.newHashMap();
  private Map<String, IFlow> flowMap = Maps.newHashMap();
  private Map<String, IFlowNode> flowNodeMap = Maps.newHashMap();
  private Map<String, IFlowDataType> flowDataTypeMap = Maps.newHashMap();


  public FlowRegistry() {
    registerFlow(new ConcurrentFlow(ConcurrentFlow.CONCURRENT));
  }


  /**
   * Registration happens before the bean's init callbacks, and the bean is returned unchanged.
   */
  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
    if (bean instanceof IFlowable) {
      registryFlowNode((IFlowable) bean);
    }

    if (bean instanceof IFlowData) {
      registryFlowData((IFlowData) bean);
    }

    return bean;
  }

  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    return bean;
  }


  @Override
  public void registryFlowNode(IFlowable flowable) throws BeansException {
    // The first registration wins unless the newcomer's own class is annotated @Primary;
    // getDeclaredAnnotation does not see an annotation inherited from a superclass.
    if (flowableMap.containsKey(flowable.getNode()) && flowable.getClass().getDeclaredAnnotation(Primary.class) == null) {
      return;
    }

    flowableMap.put(flowable.getNode(), flowable);
    flowNodeMap.put(flowable.getNode().name(), flowable.getNode());
  }

  @Override
  public void registryFlowData(IFlowData<?> flowData) throws BeansException {
    // A null type makes Assert.notNull throw IllegalArgumentException with this message.
    Assert.notNull(flowData.getType(), flowData.getClass() + " type is null");
    if (flowDataMap.containsKey(flowData.getType()) && flowData.getClass().getDeclaredAnnotation(Primary.class) == null) {
      return;
    }

    flowDataMap.put(flowData.getType(), flowData);
    flowDataTypeMap.put(flowData.getType().name(), flowData.getType());
  }

  @Override
  public void registerFlow(IFlow flow) {
    // A second flow with the same name overwrites the first.
    flowMap.put(flow.name(), flow);
  }

  public <T extends IFlow> void registerFlows(T[] flows) {
    for (IFlow flow : flows) {
      registerFlow(flow);
    }
  }


  @Override
  public IFlow fromFlowName(String name) {
    IFlow flow = flowMap.getOrDefault(name, flowMap.get(ConcurrentFlow.CONCURRENT));
    if (flow != null) {
      // Returns the result of ofFlow(name) on the stored flow, not the stored object itself; an
      // unregistered name goes to the "concurrent" flow, whose ofFlow gives null unless it is a
      // fork name.
      return flow.ofFlow(name);
    }
    return null;
  }

  @Override
  public IFlowNode fromFlowNodeName(String name) {
    // An unregistered name makes get return null, so this call throws NullPointerException;
    // getFlowNode returns null instead.
    return flowNodeMap.get(name).ofNode(name);
  }

  @Override
  public IFlowDataType fromDataTypeName(String name) {
    return flowDataTypeMap.get(name);
  }

  @Override
  public IFlowable getFlowNode(String name) {
    if (name == null) {
      return null;
    }
    IFlowNode node = flowNodeMap.get(name);
    if (node == null) {
      return null;
    }
    return flowableMap.get(node);
  }

  /**
   * An unknown name resolves to a null type, which the overload below turns into null.
   */
  public <T> IFlowData<T> getFlowData(String name) {
    return getFlowData(flowDataTypeMap.get(name));
  }

  @Override
  public <T> IFlowData<T> getFlowData(IFlowDataType dataType) {
    if (dataType == null) {
      return null;
    }
    // Unchecked cast; the caller's T is not verified against the stored data.
    return (IFlowData<T>) flowDataMap.get(dataType);
  }

  @Override
  public IFlowDataType[] listDataTypes() {
    // Returns a new array, so later registrations do not change it.
    return flowDataMap.keySet().toArray(new IFlowDataType[0]);
  }
}
