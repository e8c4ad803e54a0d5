/*
 * Checks FlowManager's monitoring of async runs: per-node exec counts that mark a task slow and
 * then clear it, dropping a status when its run ends or expires, the pool figures, the watchdog
 * thread, and the two kinds of shutdown. runAsync starts runs one after another and waits on each
 * future, and status copies the item list before reading it. The expiry test reaches the private
 * flowInQueue map by reflection to add queue keys. The shutdown test builds two more contexts with
 * SlowStatusListener, whose one-second sleep on each status event holds every flow pool thread so
 * that a task write queues behind them.
 */
package com.calvatro.util.flow;

import com.calvatro.example.FlowExampleConfig;
import com.calvatro.util.flow.core.FlowMonitor;
import com.calvatro.util.flow.core.FlowMonitor.FlowItemStatus;
import com.calvatro.util.flow.event.FlowStatusEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J11: async runs are monitored, slowed and sped up; statuses expire; the pools report and shut down.
 */
class FlowMonitorTest extends FlowTestSupport {

    /**
     * Copies the items, so a later change made on a flow thread does not alter the list being
     * read.
     */
    private List<FlowItemStatus> status(String flowCode, String flow) {
        return new ArrayList<>(flowManager.getFlowStatus(flowCode, flow).getItemStatus());
    }

    /**
     * Each run is awaited before the next one starts, so runs of one code never overlap; a run
     * slower than 10 seconds fails with a TimeoutException.
     */
    private void runAsync(String flowCode, TestFlow flow, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            flowManager.startFlow(flowCode, flow).get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void repeatedNodeSlowsTheTaskAndLaterRepeatsSpeedItAgain() throws Exception {
        start("F1");
        path("F1", "START", "A", "PAUSE");
        // With slowTimes 3, the fourth run that stops at PAUSE brings execTimes to 4, and the task
        // is expected to turn SLOW.
        flowManager.setSlowTimes(3);

        runAsync("J11-1", TestFlow.F1, 4);

        await(() -> Integer.valueOf(FlowTaskStatus.SLOW.get()).equals(taskStatus("J11-1", "F1")));
        FlowItemStatus item = status("J11-1", "F1").get(0);
        assertEquals("PAUSE", item.getCurrentNode());
        assertEquals(4, item.getExecTimes());
        assertTrue(item.isSlow());
        // A flow code that never ran has no items.
        assertTrue(status("J11-X", "F1").isEmpty());
        // Three more runs are expected to bring the task back to RUNNABLE, and the item read
        // earlier is the same object, now no longer slow.
        runAsync("J11-1", TestFlow.F1, 3);
        await(() -> Integer.valueOf(FlowTaskStatus.RUNNABLE.get()).equals(taskStatus("J11-1", "F1")));
        assertFalse(item.isSlow());
    }

    @Test
    void syncRunsAreNotMonitoredAndAnEndedRunDropsItsStatus() throws Exception {
        start("F2");
        path("F2", "START", "A");
        // Without go = 1 the condition is false and the run stays at A.
        next("F2", "A", "END", "cond", "ctx.get('go') == 1");

        // The sync run is expected to leave no status, while the async run with the same rows gets
        // one item.
        flowManager.startFlowSync("J11-2S", TestFlow.F2);
        runAsync("J11-2", TestFlow.F2, 1);
        await(() -> status("J11-2", "F2").size() == 1);
        // go = 1 lets the run reach END, after which its status is expected to be dropped.
        flowManager.startFlowWithData("J11-2", TestFlow.F2, Map.of("go", 1), false).get(10, TimeUnit.SECONDS);

        await(() -> status("J11-2", "F2").isEmpty());
        assertEquals("END", runNode("J11-2", "F2"));
        assertEquals("A", runNode("J11-2S", "F2"));
        assertTrue(status("J11-2S", "F2").isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    void clearStatusDropsExpiredStatusesAndTheirQueueKeys() throws Exception {
        start("F3");
        path("F3", "START", "PAUSE");
        runAsync("J11-3", TestFlow.F3, 1);
        runAsync("J11-3F", TestFlow.F3, 1);
        await(() -> status("J11-3", "F3").size() == 1 && status("J11-3F", "F3").size() == 1);
        // J11-3 is dated 120 seconds back, older than the 60 seconds given to clearStatus, while
        // J11-3F keeps a fresh time.
        status("J11-3", "F3").get(0).setLastExecTime(new Date(System.currentTimeMillis() - 120_000));
        Field field = FlowManager.class.getDeclaredField("flowInQueue");
        field.setAccessible(true);
        Map<String, Long> inQueue = (Map<String, Long>) field.get(flowManager);
        // Both runs get a queue key, so the test can check that only the expired run's key is
        // removed.
        inQueue.put(flowManager.getCacheKey("J11-3", "F3"), System.currentTimeMillis());
        inQueue.put(flowManager.getCacheKey("J11-3F", "F3"), System.currentTimeMillis());

        flowManager.clearStatus(60);

        assertTrue(status("J11-3", "F3").isEmpty());
        assertFalse(inQueue.containsKey(flowManager.getCacheKey("J11-3", "F3")));
        assertEquals(1, status("J11-3F", "F3").size());
        assertTrue(inQueue.containsKey(flowManager.getCacheKey("J11-3F", "F3")));
        // Empties the shared map so the added keys do not reach later tests.
        inQueue.clear();
    }

    @Test
    void poolFiguresComeFromTheRealPools() throws Exception {
        start("F4");
        path("F4", "START", "A", "END");
        // Baseline count; after one async run the task pool is expected to have taken exactly one
        // more task.
        long tasks = flowManager.getTaskExecThreadPoolStatus().getTaskCount();

        runAsync("J11-4", TestFlow.F4, 1);

        assertEquals(tasks + 1, flowManager.getTaskExecThreadPoolStatus().getTaskCount());
        assertTrue(flowManager.getTaskExecThreadPoolStatus().getPoolSize() >= 1);
        int flowThreads = flowManager.getFlowExecThreadPoolStatus().getPoolSize();
        // The flow pool has at least one thread and no more than the configured count.
        assertTrue(flowThreads >= 1 && flowThreads <= flowManager.getFlowExecThreadCount());
        await(() -> flowManager.getFlowExecThreadPoolStatus().getCompletedTaskCount() > 0);
        assertFalse(flowManager.isTaskExecBusy());
    }

    @Test
    void watchdogInterruptsAFlowThreadPastItsLimit() throws Exception {
        start("F5");
        path("F5", "START", "PAUSE");
        FlowMonitor monitor = flowManager.getFlowStatus("J11-5", "F5");
        // Baseline taken before the run; the wait below ends once the run has added to the total.
        long ended = monitor.getTotalExecTimes();
        runAsync("J11-5", TestFlow.F5, 1);
        await(() -> monitor.getTotalExecTimes() > ended);
        FlowItemStatus item = status("J11-5", "F5").get(0);
        // The watchdog is found by its thread name and is expected to be a daemon thread.
        Thread watchdog = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("flow-monitor-thread")).findFirst().orElseThrow();
        assertTrue(watchdog.isDaemon());

        CountDownLatch interrupted = new CountDownLatch(1);
        // This thread calls monitor on the item and dates its last exec time to the epoch, far
        // past any limit; the test expects the watchdog to interrupt its 40-second sleep within 35
        // seconds.
        Thread flowThread = new Thread(() -> {
            item.monitor("PAUSE");
            item.setLastExecTime(new Date(0));
            try {
                Thread.sleep(40_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        flowThread.start();

        assertTrue(interrupted.await(35, TimeUnit.SECONDS));
    }

    @Test
    void shutdownGracefullyDrainsThePoolsAndShutdownNowDropsQueuedWork() throws Exception {
        // Each context builds its own FlowManager, so shutting one down leaves the other and the
        // shared test context untouched.
        try (AnnotationConfigApplicationContext graceful = new AnnotationConfigApplicationContext(FlowExampleConfig.class, SlowStatusListener.class);
             AnnotationConfigApplicationContext now = new AnnotationConfigApplicationContext(FlowExampleConfig.class, SlowStatusListener.class)) {
            JdbcTemplate db = queueTaskBehindBusyFlowPool(graceful);
            // A graceful shutdown is expected to await both pools, let the queued task write land,
            // and reject any later start.
            assertEquals(Map.of("taskExecAwaitResult", true, "flowExecAwaitResult", true), graceful.getBean(FlowManager.class).shutdownGracefully());
            assertEquals(1, db.queryForObject("select count(*) from flow_task where flow_code = 'J11-6'", Integer.class));
            assertThrows(TaskRejectedException.class, () -> graceful.getBean(FlowManager.class).startFlow("J11-6", TestFlow.F6));

            db = queueTaskBehindBusyFlowPool(now);
            // shutdownNow is expected to drop the one queued flow pool job, so the task row is
            // never written.
            Map<String, Integer> dropped = now.getBean(FlowManager.class).shutdownNow();
            assertEquals(Map.of("taskExecWaitCount", 0, "flowExecWaitCount", 1, "flowMonitorWaitCount", 0), dropped);
            assertEquals(0, db.queryForObject("select count(*) from flow_task where flow_code = 'J11-6'", Integer.class));
        }
    }

    /**
     * Keeps every flow pool thread on a status event for a second, and queues a task write behind them.
     */
    private JdbcTemplate queueTaskBehindBusyFlowPool(AnnotationConfigApplicationContext ctx) throws Exception {
        FlowManager manager = ctx.getBean(FlowManager.class);
        // One finishFlow per flow pool thread, each expected to publish a status event that the
        // listener holds for a second.
        for (int i = 0; i < manager.getFlowExecThreadCount(); i++) {
            manager.finishFlow("J11-6B" + i, TestFlow.F6);
        }
        SlowStatusListener listener = ctx.getBean(SlowStatusListener.class);
        await(() -> listener.entries.get() == manager.getFlowExecThreadCount()); // past each thread's task drain
        // With every thread held in the listener, this task write has to wait in the flow pool
        // queue.
        manager.taskFlow("J11-6", TestFlow.F6);
        return new JdbcTemplate(ctx.getBean(DataSource.class));
    }

    /**
     * Registered as a bean through the context constructor; entries counts the events taken, one
     * for each busy thread.
     */
    static class SlowStatusListener {
        final AtomicInteger entries = new AtomicInteger();

        @EventListener
        public void onStatus(FlowStatusEvent event) throws InterruptedException {
            entries.incrementAndGet();
            Thread.sleep(1000);
        }
    }
}
