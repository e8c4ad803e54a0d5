/*
 * Seeds the run data when a flow starts. The node data is run as a script against the context, and
 * when the script returns a Map, each entry is copied into the run data under its key. Blank data,
 * a null result or a result that is not a Map leaves the context unchanged.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.core.IFlowable;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 启动流程
 */
@Component
public class StartFlowNode implements IFlowable {

    @Resource
    private FlowManager flowManager;

    @Override
    @SuppressWarnings("unchecked")
    public void onFlow(FlowContext ctx, String data) throws Exception {
        if(StringUtils.hasText(data)){
            Object scriptData = flowManager.getScriptExecutor().execute(data, ctx);
            // Any Map implementation qualifies, since the check is isAssignableFrom on the
            // result's runtime class.
            if(scriptData != null && Map.class.isAssignableFrom(scriptData.getClass())){
                Map<String, Object> map = (Map<String, Object>)scriptData;
                for(String key : map.keySet()){
                    ctx.setRunData(key, map.get(key));
                }
            }
        }
    }

    public CommonFlowNode getNode() {
        return CommonFlowNode.START;
    }

}
