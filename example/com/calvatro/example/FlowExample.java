/*
 * Stores a small flow, START -> CHECK_STOCK -> SHIP -> END, in the config tables, runs it with
 * data, and prints the recorded run, its tracks and its task.
 */
package com.calvatro.example;

import com.calvatro.db.mybatis.BatchInsertParam;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowIn;
import com.calvatro.util.flow.FlowManager;
import com.calvatro.util.flow.IFlow;
import com.calvatro.util.flow.IFlowNode;
import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.flow.core.mapper.FlowDefaultConfigMapper;
import com.calvatro.util.flow.core.mapper.FlowNextConfigMapper;
import com.calvatro.util.flow.core.mapper.FlowTaskMapper;
import com.calvatro.util.flow.core.model.FlowDefaultConfig;
import com.calvatro.util.flow.core.model.FlowNextConfig;
import com.calvatro.util.flow.core.model.FlowRunTrack;
import com.calvatro.util.flow.core.model.FlowTask;
import com.calvatro.util.flow.core.service.IFlowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

public class FlowExample {

    /**
     * The constant's name ORDER is the flow text that every config row below uses; main registers
     * it before it writes those rows.
     */
    enum OrderFlow implements IFlow {
        ORDER
    }

    /**
     * The constant names are the node texts in the next-config rows, and each IFlowable bean's
     * getNode returns one of them, which ties the bean to its node.
     */
    enum OrderNode implements IFlowNode {
        CHECK_STOCK,
        SHIP
    }

    /**
     * Imports FlowExampleConfig, so a context built from this class alone brings up the engine,
     * the database and the mappers together with the two node beans.
     */
    @Configuration
    @Import(FlowExampleConfig.class)
    static class OrderNodes {

        @Bean
        public IFlowable checkStock() {
            return new IFlowable() {
                public void onFlow(FlowContext ctx, String data) {
                    // With the quantity 3 that main puts in the data, 3 <= 10 holds, so inStock is
                    // stored as true in the run data.
                    ctx.setRunData("inStock", ctx.get("quantity", Integer.class) <= 10);
                }

                public IFlowNode getNode() {
                    return OrderNode.CHECK_STOCK;
                }
            };
        }

        @Bean
        public IFlowable ship() {
            return new IFlowable() {
                public void onFlow(FlowContext ctx, String data) {
                    // Keeps the data string as carrier; in main, the only row with node data is
                    // CHECK_STOCK to SHIP, and it carries PARCEL.
                    ctx.setRunData("carrier", data);
                }

                public IFlowNode getNode() {
                    return OrderNode.SHIP;
                }
            };
        }
    }

    /**
     * The flow is registered and its default and next configs are stored before startFlowSync
     * runs, and the results are read only after the wait below.
     */
    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(OrderNodes.class)) {
            context.getBean(FlowRegistry.class).registerFlow(OrderFlow.ORDER);

            FlowDefaultConfig defaultConfig = new FlowDefaultConfig();
            defaultConfig.setFlow("ORDER");
            // START's name is the same text that the first next row uses as its node, so the run
            // begins at that row.
            defaultConfig.setStartNode(CommonFlowNode.START.name());
            defaultConfig.setIsDeleted(0);
            context.getBean(FlowDefaultConfigMapper.class).batchAdd(new BatchInsertParam<>(List.of(defaultConfig)));
            List<FlowNextConfig> nextConfigs = new ArrayList<>();
            // No row sets cond, so each node has one next node and the path runs START,
            // CHECK_STOCK, SHIP, END.
            nextConfigs.add(next("START", "CHECK_STOCK", null));
            nextConfigs.add(next("CHECK_STOCK", "SHIP", "PARCEL"));
            nextConfigs.add(next("SHIP", "END", null));
            context.getBean(FlowNextConfigMapper.class).batchAdd(new BatchInsertParam<>(nextConfigs));

            Map<String, Object> data = new HashMap<>();
            data.put("orderCode", "SO1001");
            data.put("quantity", 3);
            // SO1001 is the flow code that every lookup below passes, together with ORDER, to find
            // this run.
            FlowIn in = new FlowIn("SO1001", OrderFlow.ORDER);
            in.setData(data);
            in.setRunData(true);
            in.setThrowError(true);
            context.getBean(FlowManager.class).startFlowSync(in);

            // tracks and the task are written on the flow pool
            IFlowService flowService = context.getBean(IFlowService.class);
            // Polls up to 50 times at 100 ms each, about five seconds in all, and stops early once
            // three tracks are listed.
            for (int i = 0; i < 50 && flowService.listFlowTrack("SO1001", "ORDER").size() < 3; i++) {
                Thread.sleep(100);
            }
            // Waits a further half second, because the loop waits only for tracks and not for the
            // task row.
            Thread.sleep(500);
            System.out.println("run:   node=" + flowService.getRunNode("SO1001", "ORDER") + " runData="
                    + flowService.getFlowByCode("SO1001", "ORDER").getRunData());
            for (FlowRunTrack track : flowService.listFlowTrack("SO1001", "ORDER")) {
                System.out.println("track: node=" + track.getNode() + " execTimes=" + track.getExecTimes());
            }
            // Lists every task row whose flowCode is SO1001, whatever its flow.
            for (FlowTask task : context.getBean(FlowTaskMapper.class).list(new QueryParam().selectAll().eq("flowCode", "SO1001"))) {
                System.out.println("task:  flow=" + task.getFlow() + " status=" + task.getStatus() + " flowData=" + task.getFlowData());
            }
        }
    }

    /**
     * Builds one live row whose flow and next flow are both ORDER; cond, the hook nodes and
     * isAtomic stay null.
     */
    private static FlowNextConfig next(String node, String nextNode, String nodeData) {
        FlowNextConfig cfg = new FlowNextConfig();
        cfg.setFlow("ORDER");
        cfg.setNode(node);
        cfg.setNextFlow("ORDER");
        cfg.setNextNode(nextNode);
        cfg.setNodeData(nodeData);
        cfg.setIsDeleted(0);
        return cfg;
    }
}
