/*
 * Base class for the flow tests: one Spring context per test class, built from FlowExampleConfig,
 * TestNodes and the classes that configs returns, with TestFlow registered in FlowRegistry. Tests
 * build flows by writing config rows through start, path and next, which all go through insert, so
 * the cached configs are cleared after each row. Results are read from VISITS, written by
 * RecordNode, and from the flow_run, flow_task and flow_run_track tables through run, runNode,
 * taskStatus and tracks. The context and VISITS outlive a single test, so the tests give each run
 * its own flow code, such as "J5-1".
 */
package com.calvatro.util.flow;

import com.calvatro.example.FlowExampleConfig;
import com.calvatro.project.component.cache.event.CacheClearEvent;
import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.core.IFlowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One Spring context for each test class: the example's wiring, the test nodes A to E and FAIL,
 * and the configurations a class adds; the flows of TestFlow are registered.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class FlowTestSupport {

    /**
     * Every value is registered at startup, so tests can start any of them once their config rows
     * exist.
     */
    public enum TestFlow implements IFlow { F1, F2, F3, F4, F5, F6, F7, F8, F9, SO_ORDER }

    public enum TestNode implements IFlowNode { A, B, C, D, E, FAIL }

    /**
     * Every visit of a test node, as "flowCode:node", with "(data)" when the node gets data.
     */
    public static final List<String> VISITS = Collections.synchronizedList(new ArrayList<>());

    protected AnnotationConfigApplicationContext context;
    protected FlowManager flowManager;
    protected JdbcTemplate jdbc;

    /**
     * Configurations that the test class adds to the context.
     */
    protected Class<?>[] configs() {
        return new Class<?>[0];
    }

    /**
     * The PER_CLASS lifecycle lets this method be non-static, so it can call the subclass's
     * configs.
     */
    @BeforeAll
    void startContext() {
        context = new AnnotationConfigApplicationContext();
        context.register(FlowExampleConfig.class, TestNodes.class);
        if (configs().length > 0) {
            context.register(configs());
        }
        // refresh must come after all registrations; the beans are read only once it is done.
        context.refresh();
        flowManager = context.getBean(FlowManager.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        context.getBean(FlowRegistry.class).registerFlows(TestFlow.values());
    }

    @AfterAll
    void closeContext() {
        context.close();
    }

    /**
     * Adds a row, then clears the cached configs.
     */
    protected void insert(String table, Object... columnsAndValues) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Arguments alternate between column and value, so ("flow", "F1", "node", "A") gives two
        // columns.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            columns.add((String) columnsAndValues[i]);
            values.add(columnsAndValues[i + 1]);
        }
        // For two columns this builds "insert into t (flow, node) values (?, ?)"; names are
        // concatenated while values are bound.
        jdbc.update("insert into " + table + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        // Without clearing the memory cache, a start could read configs cached before this row.
        context.publishEvent(new CacheClearEvent(this, CacheClearEvent.CacheType.MEMORY));
    }

    protected void start(String flow, Object... columnsAndValues) {
        // Every flow starts at START; extra pairs, such as error_node, add columns to the same
        // row.
        List<Object> row = new ArrayList<>(List.of("flow", flow, "start_node", "START"));
        row.addAll(List.of(columnsAndValues));
        insert("flow_default_config", row.toArray());
    }

    /**
     * Next configs of one flow along the nodes given, such as "START", "A", "END".
     */
    protected void path(String flow, String... nodes) {
        // START, A, END writes START to A and A to END; fewer than two nodes writes nothing.
        for (int i = 0; i + 1 < nodes.length; i++) {
            next(flow, nodes[i], nodes[i + 1]);
        }
    }

    protected void next(String flow, String node, String nextNode, Object... columnsAndValues) {
        // next_flow is always the same flow, so routes never cross into another flow.
        List<Object> row = new ArrayList<>(List.of("flow", flow, "node", node, "next_flow", flow, "next_node", nextNode));
        row.addAll(List.of(columnsAndValues));
        insert("flow_next_config", row.toArray());
    }

    protected Map<String, Object> run(String flowCode, String flow) {
        List<Map<String, Object>> rows = jdbc.queryForList("select * from flow_run where flow_code = ? and flow = ?", flowCode, flow);
        // First matching row, or null when the run never wrote one.
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected String runNode(String flowCode, String flow) {
        Map<String, Object> run = run(flowCode, flow);
        return run == null ? null : (String) run.get("NODE");
    }

    protected Integer taskStatus(String flowCode, String flow) {
        // Only rows with is_deleted = 0 count, and the first match is returned, or null if there
        // is none.
        List<Integer> rows = jdbc.queryForList("select status from flow_task where flow_code = ? and flow = ? and is_deleted = 0",
                Integer.class, flowCode, flow);
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected List<Map<String, Object>> tracks(String flowCode, String flow) {
        // Ordered by id, so rows come back in the order they were written.
        return jdbc.queryForList("select * from flow_run_track where flow_code = ? and flow = ? order by id", flowCode, flow);
    }

    /**
     * Waits up to ten seconds for a write of the flow pool.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 checks at 100 ms apart make up the ten seconds; the assertion checks once more after
        // the last sleep.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 10 seconds");
    }

    public static class RecordNode implements IFlowable {
        private final TestNode node;

        public RecordNode(TestNode node) {
            this.node = node;
        }

        @Override
        public void onFlow(FlowContext ctx, String data) {
            // Records "J5-1:A", or "J5-1:A(x)" when the node gets data "x".
            VISITS.add(ctx.getFlowCode() + ":" + node + (data == null ? "" : "(" + data + ")"));
            // FAIL records its visit before throwing, so failed attempts show up in the counts.
            if (node == TestNode.FAIL) {
                throw new IllegalStateException("node FAIL failed");
            }
        }

        @Override
        public IFlowNode getNode() {
            return node;
        }
    }

    @Configuration
    static class TestNodes {
        @Bean public RecordNode nodeA() { return new RecordNode(TestNode.A); }
        @Bean public RecordNode nodeB() { return new RecordNode(TestNode.B); }
        @Bean public RecordNode nodeC() { return new RecordNode(TestNode.C); }
        @Bean public RecordNode nodeD() { return new RecordNode(TestNode.D); }
        @Bean public RecordNode nodeE() { return new RecordNode(TestNode.E); }
        @Bean public RecordNode nodeFail() { return new RecordNode(TestNode.FAIL); }
    }
}
