/*
 * Runs another flow synchronously under the same flow code, with the current context passed as its
 * parent. The node data reads "flow[,throwError]", with throwError true by default. When it is
 * true, a failure in the child is wrapped and rethrown. Otherwise the failure is only logged and
 * this node returns normally.
 */
package com.calvatro.util.flow.common;

import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.value.ValueUtils;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 树状子流程
 */
@Component
public class SubFlowNode implements IFlowable{
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private FlowManager flowManager;

    @Override
    public void onFlow(FlowContext ctx, String flowData) throws Exception {
        if(StringUtils.isEmpty(flowData)){
            throw new FlowConfigException("子流程的数据配置不能为空");
        }
        // Data such as "," splits into an empty array, which the next check rejects.
        String[] items = flowData.split(",");
        if(items.length < 1){
            throw new FlowConfigException("子流程的数据配置错误，正确配置为：流程[,异常是否抛出(默认true)]");
        }
        String branch = items[0];
        boolean throwError = true;
        if(items.length > 1){
            throwError = (boolean)ValueUtils.convert(items[1], boolean.class);
        }
        try {
            //同步执行
            flowManager.startFlowSync(ctx.getFlowCode(), flowManager.ofFlow(branch), ctx);
        } catch (Exception e){
            if(throwError){
                // The child's exception is kept as the cause of the wrapping exception.
                throw new Exception("执行子流程时发生异常",e);
            } else {
                logger.error("执行子流程时发生异常（异常设置为不向上抛出）", e);
            }
        }
    }

    public CommonFlowNode getNode(){
        return CommonFlowNode.SUB;
    }

}
