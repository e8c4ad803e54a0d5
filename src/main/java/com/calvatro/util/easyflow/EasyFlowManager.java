/*
 * Runs a flow whose nodes are kept as a JSON array in page configuration under the flow code. The
 * array is reread and indexed by node name on every start, then walked from a start node. Each
 * node name is also the name of a Spring bean: a decision node's bean returns a branch number, and
 * any other node's bean runs isRunnable, beforeFlow, onFlow and afterFlow in that order. The walk
 * follows each node's next_node field and stops at the end node or at a name missing from the map.
 */
package com.calvatro.util.easyflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calvatro.project.support.config.page.PageInfoManager;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 轻代码流程管理
 *
 */
@Component
public class EasyFlowManager<T> {
    private static final Logger logger = LoggerFactory.getLogger(EasyFlowManager.class);

    private static final String START = "start";
    private static final String END = "end";
    private static final String DECISION = "decision";

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private PageInfoManager pageInfoManager;

    public void startFlow(String flowCode, T flowContext) {
        startFlow(flowCode, flowContext, START);
    }

    /**
     * node must match a map key; start and end nodes are stored under the lowercase constants,
     * whatever case the config uses.
     */
    public void startFlow(String flowCode, T flowContext, String node) {
        Map<String, JSONObject> flowChain = flatMap(flowCode);
        runFlow(flowChain, flowContext, node);
    }

    private void runFlow(Map<String, JSONObject> flowChain, T flowContext, String node) {
        JSONObject flowNode = flowChain.get(node);
        if (null == flowNode) {
            return;
        }
        // Base name of the field holding the next node; a decision result is appended to pick a
        // branch field.
        String next = "next_node";
        // START节点只代表开始，不执行实现
        // END 节点只代表结束，不执行实现
        if (!isStart(flowNode)) {
            if(isEnd(flowNode)){
                return;
            }
            if (isDecision(flowNode)) {
                IEasyDecision flowBean = getFlowBean(node);
                Integer result = flowBean.decision(flowContext);
                // A null result keeps next_node. A result of 1 or less also keeps next_node when
                // next_node plus that number is blank. Example: 2 reads next_node2, and 1 reads
                // next_node1 only if it is set. If the chosen field is missing, the next name is
                // null, nothing matches it, and the flow ends.
                boolean isSkipSplicing = null == result || result <= 1 && StringUtils.isBlank(flowNode.getString(next + result));
                if (!isSkipSplicing) {
                    next += result;
                }
            } else {
                IEasyFlow flowBean = getFlowBean(node);
                if (flowBean.isRunnable(flowContext)) {
                    // 执行前
                    flowBean.beforeFlow(flowContext);
                    // 执行流程
                    flowBean.onFlow(flowContext);
                    // 执行后
                    flowBean.afterFlow(flowContext);
                }
            }
        }
        // Start nodes only pass control on here; each step adds a stack frame until a node is
        // missing or the end node returns.
        runFlow(flowChain, flowContext, flowNode.getString(next));
    }

    /**
     * 把节点集合转换成Map，方便进行流程编排
     *
     * @param flowCode
     * @return key为节点名称，
     * 当key == START ，表示开始,
     * 当key == END，表示结束
     * value 为JSONObject
     */
    private Map<String, JSONObject> flatMap(String flowCode) {
        Map<String, JSONObject> innerMap = Maps.newHashMap();
        String flowConfig = pageInfoManager.getStringByKey(flowCode);
        if (StringUtils.isNotBlank(flowConfig)) {
            JSONArray flowData = JSON.parseArray(flowConfig);
            for (int i = 0; i < flowData.size(); i++) {
                JSONObject flowNode = flowData.getJSONObject(i);
                if (isStart(flowNode)) {
                    innerMap.put(START, flowNode);
                } else if (isEnd(flowNode)) {
                    innerMap.put(END, flowNode);
                } else {
                    // Other nodes are keyed by their node field, so a later entry with the same
                    // name replaces an earlier one.
                    innerMap.put(flowNode.getString("node"), flowNode);
                }
            }
        } else {
            logger.error("找不到流程 [" + flowCode + "] 的配置");
        }
        return innerMap;
    }

    /**
     * 获取动态节点bean
     *
     * @param node
     * @param <T>
     * @return
     */
    private <T> T getFlowBean(String node) {
        try {
            // Any lookup failure becomes an IllegalStateException naming the node; a bean of the
            // wrong type fails later, at the caller's assignment.
            return (T) applicationContext.getBean(node);
        } catch (Exception e) {
            logger.error("加载流程节点异常，node=" + node);
            throw new IllegalStateException("加载流程节点异常，node=" + node);
        }
    }

    private boolean isStart(JSONObject flowNode) {
        return START.equalsIgnoreCase(flowNode.getString("node"));
    }

    private boolean isEnd(JSONObject flowNode) {
        return END.equalsIgnoreCase(flowNode.getString("node"));
    }

    private boolean isDecision(JSONObject flowNode) {
        return DECISION.equalsIgnoreCase(flowNode.getString("type"));
    }
}
