/*
 * Runs named flows for a business code node by node, stores where each run stopped, and queues
 * task, mark and track records so they can be written in batches. Asynchronous starts go through
 * the task pool and are deduplicated per code and flow for ten minutes, while synchronous starts
 * run on the caller's thread. Both reach doStartFlow, which takes the per-flow lock, restores the
 * saved node and run data, and hands a FlowContext to doFlow, which picks each successor through
 * condition scripts and routes failures to configured error flows. Status requests and queue
 * drains run on the flow pool and monitor updates on a one-thread monitor pool, and postConstruct
 * must run before any start or request because it builds the executors and the default script
 * executors.
 */
package com.calvatro.util.flow;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.util.ArrayUtils;
import com.calvatro.util.flow.core.FlowConfigException;
import com.calvatro.util.flow.core.FlowMonitor;
import com.calvatro.util.flow.core.FlowRegistry;
import com.calvatro.util.flow.core.IFlowable;
import com.calvatro.util.flow.core.mapper.FlowTaskMapper;
import com.calvatro.util.flow.core.model.FlowDefaultConfig;
import com.calvatro.util.flow.core.model.FlowNextConfig;
import com.calvatro.util.flow.core.model.FlowNodeConfig;
import com.calvatro.util.flow.core.model.FlowRun;
import com.calvatro.util.flow.core.model.FlowThreadPoolStatus;
import com.calvatro.util.flow.core.model.MarkFlowTask;
import com.calvatro.util.flow.core.model.TaskFlowTask;
import com.calvatro.util.flow.core.model.TrackFlowTask;
import com.calvatro.util.flow.core.script.IScriptExecutor;
import com.calvatro.util.flow.core.script.JavaScriptExecutor;
import com.calvatro.util.flow.core.service.DefaultFlowService;
import com.calvatro.util.flow.core.service.IFlowAware;
import com.calvatro.util.flow.core.service.IFlowLock;
import com.calvatro.util.flow.core.service.IFlowService;
import com.calvatro.util.flow.core.service.NextFlow;
import com.calvatro.util.flow.data.IFlowData;
import com.calvatro.util.value.ValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskDecorator;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

public class FlowManager {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Milliseconds in ten minutes (10 × 60 × 1000 = 600000); startFlow ignores a repeated start of
     * the same code and flow within this window.
     */
    public static final long TEN_MINUTE = 10 * 60 * 1000;

    /**
     * Thirty minutes in seconds (30 × 60 = 1800); clearStatus falls back to this when it is given
     * zero or a negative age.
     */
    public static final long STATUS_EXPIRED_SECONDS = 30 * 60;

    /**
     * Default for toSlowFlowTimes, which setSlowTimes also restores when it is given a count of
     * zero or less.
     */
    public static final int TO_SLOW_FLOW_TIMES = 10;

    /**
     * Default queue capacity of the task pool and the default limit on starts tracked in
     * flowInQueue; the monitor pool's queue holds four times this, 20000.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 5000;
    /**
     * Ten threads per available processor; postConstruct uses the smaller of this and
     * taskExecThreadCount as the core size and the larger as the maximum, so with 8 processors and
     * the default count both are 80.
     */
    public static final int DEFAULT_THREAD_COUNT = Runtime.getRuntime().availableProcessors() * 10;

    /**
     * All four test keys share the _ODY_FLOW_TEST prefix, which doStartFlow uses to put them in
     * the context cache instead of the context data.
     */
    public static final String TEST_MODE = "_ODY_FLOW_TEST_MODE";
    /**
     * Names the node a test run starts at, in place of the saved node or INIT.
     */
    public static final String TEST_NODE = "_ODY_FLOW_TEST_NODE";

    /**
     * Holds a node that replaces the chosen next node once; doFlow clears it right after using it.
     */
    public static final String TEST_NEXT = "_ODY_FLOW_TEST_NEXT";

    /**
     * Names a node at which a test run stops: when the chosen next node equals it, the context is
     * marked ended.
     */
    public static final String TEST_END = "_ODY_FLOW_TEST_END";

    /**
     * Task status records waiting for asyncTaskFlow to write them in one batch; taskFlow fills it
     * only while asyncTaskFlow is on.
     */
    Queue<TaskFlowTask> taskQueue = new ConcurrentLinkedQueue<TaskFlowTask>();

    /**
     * Run position records queued by markFlow and written in batches by asyncMarkFlow.
     */
    Queue<MarkFlowTask> markQueue = new ConcurrentLinkedQueue<MarkFlowTask>(); 

    /**
     * Node visit records queued by trackFlow and written in batches by asyncTrackFlow, which
     * asyncDelayFlow schedules on the flow pool.
     */
    Queue<TrackFlowTask> trackQueue =  new ConcurrentLinkedQueue<TrackFlowTask>();

    /**
     * Number of pending background jobs per kind ("TaskFlow", "SlowFlow", "Monitor" and so on); a
     * job's count goes up when it is handed to a pool and down at the end of the job.
     */
    Map<String, AtomicInteger> mgtTaskCounter = Maps.newConcurrentMap();

    /**
     * One thread for monitor updates with a bounded queue of 20000 jobs; once that queue is full,
     * DiscardPolicy drops further submissions without throwing, so monitoring can miss runs but
     * never fails the flow that submitted them.
     */
    ThreadPoolExecutor monitorExec = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(DEFAULT_THREAD_POOL_SIZE * 4),
            new ThreadFactoryBuilder().setNameFormat("flow-monitor-pool-thread-%s")
                    .setThreadFactory(Executors.defaultThreadFactory()).build(),
                    new ThreadPoolExecutor.DiscardPolicy()
    );


    /**
     * Resolves flows, node handlers and data types by name; it is also handed to each FlowContext
     * and to the default JavaScriptExecutor.
     */
    private FlowRegistry registry;
    /**
     * Reads and writes runs, tasks and flow configuration; most of the persistent work in this
     * class goes through it.
     */
    private IFlowService flowService;
    private IScriptExecutor scriptExecutor;

    /**
     * Runs the condition scripts of next-node configs; postConstruct makes it the same object as
     * scriptExecutor when it is unset, and doFlow calls its beforeFlow and afterFlow only when it
     * is a different object.
     */
    private IScriptExecutor condScriptExecutor;

    /**
     * Must be set whenever supportsTx is true, because doFlow then opens, commits and rolls back
     * its transactions through it.
     */
    private PlatformTransactionManager tx;
    /**
     * Per code and flow lock; taskFlow and doStartFlow skip their work when tryLock fails instead
     * of waiting for the lock.
     */
    private IFlowLock lock;
    /**
     * Applied to both executors in postConstruct, so it has to be set before that runs.
     */
    private TaskDecorator taskDecorator;
    /**
     * trackFlow and markFlow turn the track and mark records on or off; the two async flags choose
     * queueing and batch writing over writing each record at once.
     */
    private boolean trackFlow = true;
    private boolean markFlow = true;
    private boolean asyncMarkFlow = true;
    private boolean asyncTaskFlow = true;
    /**
     * When true, doFlow runs its steps in a REQUIRES_NEW transaction obtained from tx.
     */
    private boolean supportsTx;
    @Autowired
    private FlowTaskMapper flowTaskMapper;
    /**
     * Runs asynchronous flow starts; it is either injected through setTaskExec or built in
     * postConstruct.
     */
    private ThreadPoolExecutor taskExec;
    /**
     * Runs status requests, queue drains and the delayed track drain; the default pool has
     * flowExecThreadCount threads and an unbounded queue.
     */
    private ThreadPoolExecutor flowExec;
    /**
     * Spring wrappers over taskExec and flowExec that apply taskDecorator to every task; both are
     * built in postConstruct.
     */
    private ConcurrentTaskExecutor taskExecutor;
    private ConcurrentTaskExecutor flowExecutor;

    /**
     * Queue capacity of a default taskExec and also the cap on flowInQueue entries; a change after
     * postConstruct only moves the cap.
     */
    private int taskExecThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;
    private int taskExecThreadCount = DEFAULT_THREAD_COUNT;

    /**
     * Fixed thread count of a default flowExec; it has no effect on an injected pool.
     */
    private int flowExecThreadCount = 3;

    /**
     * Start time in milliseconds for each code&flow key whose asynchronous start is queued or
     * running; an entry is removed when its run ends or when submitting it fails.
     */
    private Map<String,Long> flowInQueue = new ConcurrentHashMap<>();

    /**
     * One shared monitor instance; getFlowStatus sets its filters and returns this same object to
     * every caller.
     */
    private FlowMonitor flowMonitor = new FlowMonitor(this);

    private int toSlowFlowTimes = TO_SLOW_FLOW_TIMES;

    /**
     * State kept by isTaskExecBusy: the last verdict, plus the time, completed task count and
     * queue size at which it was measured.
     */
    private boolean lastQueryBusy;
    private long lastQueryBusyTime;
    private long lastQueryBusyCompletedTaskCount;
    private long lastQueryBusyWaitTaskCount;

    /**
     * True while a delayed track drain is scheduled or running, so that asyncDelayFlow keeps at
     * most one such drain pending.
     */
    private volatile AtomicBoolean trackTaskRunning = new AtomicBoolean();

    @Resource
    public void setRegistry(FlowRegistry registry) {
        this.registry = registry;
    }

    @Resource
    public void setFlowService(IFlowService flowService) {
        this.flowService = flowService;
    }

    @Resource
    public void setLock(IFlowLock lock) {
        this.lock = lock;
    }

    public boolean isMarkFlow() {
        return markFlow;
    }

    public void setMarkFlow(boolean markFlow) {
        this.markFlow = markFlow;
    }

    public boolean isAsyncMarkFlow() {
        return asyncMarkFlow;
    }

    public void setAsyncMarkFlow(boolean asyncMarkFlow) {
        this.asyncMarkFlow = asyncMarkFlow;
    }

    public boolean isAsyncTaskFlow() {
        return asyncTaskFlow;
    }

    public void setAsyncTaskFlow(boolean asyncTaskFlow) {
        this.asyncTaskFlow = asyncTaskFlow;
    }

    public boolean isTrackFlow() {
        return trackFlow;
    }

    public void setTrackFlow(boolean trackFlow) {
        this.trackFlow = trackFlow;
    }

    public boolean isSupportsTx() {
        return supportsTx;
    }

    public void setSupportsTx(boolean supportsTx) {
        this.supportsTx = supportsTx;
    }

    public void setToSlowFlowTimes(int toSlowFlowTimes) {
        this.toSlowFlowTimes = toSlowFlowTimes;
    }

    public int getToSlowFlowTimes() {
        return toSlowFlowTimes;
    }

    public int getTaskExecThreadCount() {
        return taskExecThreadCount;
    }

    public void setTaskExecThreadCount(int taskExecThreadCount) {
        this.taskExecThreadCount = taskExecThreadCount;
    }

    public int getTaskExecThreadPoolSize() {
        return taskExecThreadPoolSize;
    }

    public void setTaskExecThreadPoolSize(int taskExecThreadPoolSize) {
        this.taskExecThreadPoolSize = taskExecThreadPoolSize;
    }

    public int getFlowExecThreadCount() {
        return flowExecThreadCount;
    }

    public void setFlowExecThreadCount(int flowExecThreadCount) {
        this.flowExecThreadCount = flowExecThreadCount;
    }

    public void setTaskDecorator(TaskDecorator taskDecorator) {
        this.taskDecorator = taskDecorator;
    }
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.tx = transactionManager;
    }

    /**
     * Takes effect only when called before postConstruct; otherwise postConstruct builds a default
     * pool.
     */
    public void setTaskExec(ThreadPoolExecutor taskExec) {
        this.taskExec = taskExec;
    }

    public void setFlowExec(ThreadPoolExecutor flowExec) {
        this.flowExec = flowExec;
    }

    /**
     * Wraps the current pool in a FlowThreadPoolStatus; taskExec stays null until it is injected
     * or postConstruct runs.
     */
    public FlowThreadPoolStatus getTaskExecThreadPoolStatus() {
        return new FlowThreadPoolStatus(taskExec);
    }

    public FlowThreadPoolStatus getFlowExecThreadPoolStatus() {
        return new FlowThreadPoolStatus(flowExec);
    }

    public IScriptExecutor getScriptExecutor() {
        return scriptExecutor;
    }

    public void setScriptExecutor(IScriptExecutor scriptExecutor) {
        this.scriptExecutor = scriptExecutor;
    }

    public IScriptExecutor getCondScriptExecutor() {
        return condScriptExecutor;
    }

    public void setCondScriptExecutor(IScriptExecutor condScriptExecutor) {
        this.condScriptExecutor = condScriptExecutor;
    }

    /**
     * Fills in whatever was not injected: a task pool with a bounded queue of
     * taskExecThreadPoolSize, a flow pool of flowExecThreadCount fixed threads, Spring executors
     * wrapping both with taskDecorator, and one JavaScriptExecutor over the registry for both
     * script roles.
     */
    @PostConstruct
    public void postConstruct() {
        if(taskExec == null) {
            // With an ArrayBlockingQueue, threads above the core size are only added once the
            // queue is full, and a keep-alive of 0 ends those extra threads as soon as they go
            // idle. The default abort policy rejects a submission when the pool is full, and
            // startFlow passes that rejection on to its caller.
            taskExec = new ThreadPoolExecutor(Math.min(taskExecThreadCount,DEFAULT_THREAD_COUNT), Math.max(taskExecThreadCount,DEFAULT_THREAD_COUNT), 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(taskExecThreadPoolSize),
                    new ThreadFactoryBuilder().setNameFormat("flow-task-pool-thread-%s")
                            .setThreadFactory(Executors.defaultThreadFactory()).build());
        }

        if(flowExec == null) {
            flowExec = new ThreadPoolExecutor(flowExecThreadCount, flowExecThreadCount, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(),
                    new ThreadFactoryBuilder().setNameFormat("flow-exec-pool-thread-%s")
                            .setThreadFactory(Executors.defaultThreadFactory()).build());
        }

        taskExecutor = new ConcurrentTaskExecutor(taskExec);
        flowExecutor = new ConcurrentTaskExecutor(flowExec);
        // From here on, every task passed through either wrapper is wrapped by the same decorator
        // before it runs.
        taskExecutor.setTaskDecorator(this.taskDecorator);
        flowExecutor.setTaskDecorator(this.taskDecorator);


        if(scriptExecutor == null) {
            scriptExecutor = new JavaScriptExecutor(registry);
        }
        // Conditions default to the main executor; doFlow compares the two by identity so that
        // beforeFlow and afterFlow do not run twice on one executor.
        if(condScriptExecutor == null) {
            condScriptExecutor = scriptExecutor;
        }
    }

    /**
     * Called at the end of every doFlow. It drains the mark queue on the calling thread, then
     * schedules a track drain on the flow pool unless one is already pending. The one-second sleep
     * lets more track records build up so that one batch covers several runs, and the
     * compareAndSet lets only one of several racing callers schedule the drain.
     */
    private void asyncDelayFlow() {
        if(isMarkFlow() && asyncMarkFlow) {
            asyncMarkFlow();
        }
        if(isTrackFlow()) {
            // Cheap check before the compareAndSet; records queued at this moment are left for the
            // pending drain or for a later one.
            if(trackTaskRunning.get()) return;
            if(trackTaskRunning.compareAndSet(false, true)) {
                mgtTaskCounter.putIfAbsent("TrackTask", new AtomicInteger(0));
                mgtTaskCounter.get("TrackTask").incrementAndGet();
                flowExecutor.execute(() -> {
                    try {
                        Thread.sleep(1000); //sleep a delay to collect abundant tasks
                    } catch (Exception e) {}
                    asyncTrackFlow();
                    // Cleared only after the drain, so records queued while it runs wait until the
                    // next doFlow schedules another drain.
                    trackTaskRunning.set(false);
                    mgtTaskCounter.get("TrackTask").decrementAndGet();
                });
            }
        }
    }

    /**
     * Takes every record currently in the mark queue and writes them in a single markFlow call. A
     * failed write is logged and its records are not put back, and records added during the drain
     * can land in this batch or in the next one.
     */
    private void asyncMarkFlow() {
        if(isMarkFlow() && asyncMarkFlow) {
            List<MarkFlowTask> tasks = Lists.newArrayList();
            MarkFlowTask task;
            while((task = markQueue.poll()) != null) {
                tasks.add(task);
            }
            if(!tasks.isEmpty()) {
                try {
                    logger.info("Mark count: " + tasks.size());
                    flowService.markFlow(tasks);
                } catch (Exception e) {
                    logger.error("An exception occurred on mark flows which size is " + tasks.size(), e);
                }
            }
        }
    }

    /**
     * Same drain-and-batch rule as asyncMarkFlow. Drains run one at a time, so a status change
     * that drains first finds every task registered before it written.
     */
    private synchronized void asyncTaskFlow() {
        if(asyncTaskFlow) {
            List<TaskFlowTask> tasks = Lists.newArrayList();
            TaskFlowTask task;
            while((task = taskQueue.poll()) != null) {
                tasks.add(task);
            }
            if(!tasks.isEmpty()) {
                try {
                    logger.info("Task count: " + tasks.size());
                    flowService.taskFlow(tasks);
                } catch (Exception e) {
                    // The whole batch is dropped after logging; the service is not retried and the
                    // polled tasks are not requeued.
                    logger.error("An exception occurred on task flows which size is " + tasks.size(), e);
                }
            }
        }
    }

    /**
     * Same drain rule for track records. It runs on the flow pool through asyncDelayFlow and,
     * unlike asyncTaskFlow, is not synchronized; trackTaskRunning keeps drains from asyncDelayFlow
     * to one at a time.
     */
    private void asyncTrackFlow() {
        if(isTrackFlow()) {
            List<TrackFlowTask> tasks = Lists.newArrayList();
            TrackFlowTask task;
            while((task = trackQueue.poll()) != null) {
                tasks.add(task);
            }
            if(!tasks.isEmpty()) {
                try {
                    logger.info("Track count: " + tasks.size());
                    flowService.trackFlow(tasks);
                } catch (Exception e) {
                    logger.error("An exception occurred on track flows which size is " + tasks.size(), e);
                }
            }
        }
    }

    /**
     * Stops new work on both pools and waits up to 60 seconds for each, then stops the monitor
     * pool at once. It returns whether each pool finished in time, or null when the wait is
     * interrupted or anything else throws. Shutting the task pool first lets runs that are still
     * finishing hand their drains and requests to the flow pool while it still accepts work.
     */
    public Map<String, Object> shutdownGracefully() {
        try {
            taskExec.shutdown();
            boolean taskExecAwaitResult = taskExec.awaitTermination(60, TimeUnit.SECONDS);

            flowExec.shutdown();
            boolean flowExecAwaitResult = flowExec.awaitTermination(60, TimeUnit.SECONDS);

            logger.info("=== Shutdown FlowManger ===\n{}\n{}\ntaskExecAwaitResult: {}, flowExecAwaitResult: {}",
                    getThreadPoolExecutorStatus(), getMgtThreadPoolExecutorStatus(), taskExecAwaitResult, flowExecAwaitResult);

            monitorExec.shutdownNow();

            return ImmutableMap.of("taskExecAwaitResult", taskExecAwaitResult, "flowExecAwaitResult", flowExecAwaitResult);
        } catch (Exception e) {
            logger.error("An exception occurred on awaitTermination flow tasks", e);
            return null;
        }

    }

    /**
     * Spring calls this when the context closes, so bean shutdown can wait up to two minutes, 60
     * seconds for each pool.
     */
    @PreDestroy
    public void destroy() {
        shutdownGracefully();
    }

    /**
     * Interrupts the running work on all three pools and returns, for each pool, how many queued
     * tasks it removed without running them.
     */
    public Map<String, Integer> shutdownNow() {

        int taskExecWaitCount = taskExec.shutdownNow().size();

        int flowExecWaitCount = flowExec.shutdownNow().size();

        int flowMonitorWaitCount = monitorExec.shutdownNow().size();

        return ImmutableMap.of("taskExecWaitCount", taskExecWaitCount, "flowExecWaitCount", flowExecWaitCount, "flowMonitorWaitCount", flowMonitorWaitCount);
    }

    /**
     * ThreadPoolExecutor's toString, which includes the pool size, active threads, queued tasks
     * and completed tasks.
     */
    public String getThreadPoolExecutorStatus() {
        return taskExec.toString();
    }

    public String getMgtThreadPoolExecutorStatus() {
        return flowExec.toString();
    }

    /**
     * Works out the verdict again at most once a minute and otherwise returns the cached one. Busy
     * means the queue grew by more tasks than were completed since the last check: completed 1000
     * then 1100 (+100) while the queue went from 50 to 300 (+250) gives busy. The first check, or
     * any check while the recorded completed count is 0, only records a baseline and keeps the
     * earlier verdict, which starts as false.
     */
    public synchronized boolean isTaskExecBusy() {
        if(System.currentTimeMillis() - lastQueryBusyTime > 60 * 1000) {
            //compare with the counts recorded at the previous check
            if(lastQueryBusyCompletedTaskCount > 0) {
                long completedTaskCount = taskExec.getCompletedTaskCount() - lastQueryBusyCompletedTaskCount;
                long waitTaskCount = taskExec.getQueue().size() - lastQueryBusyWaitTaskCount;
                lastQueryBusy = waitTaskCount > completedTaskCount;
            }
            lastQueryBusyTime = System.currentTimeMillis();
            lastQueryBusyCompletedTaskCount = taskExec.getCompletedTaskCount();
            lastQueryBusyWaitTaskCount = taskExec.getQueue().size();
        }
        return lastQueryBusy;
    }

    /**
     * Sets the filters on the single shared monitor and returns that monitor, so the filters stay
     * in place for later callers as well.
     */
    public FlowMonitor getFlowStatus(String flowCode, String flow) {
        flowMonitor.setFilterFlowCode(flowCode);
        flowMonitor.setFilterFlow(flow);
        return flowMonitor;
    }

    /**
     * A zero or negative age falls back to 1800 seconds.
     */
    public void clearStatus(long expiredSeconds) {
        flowMonitor.clear(expiredSeconds > 0 ? expiredSeconds : STATUS_EXPIRED_SECONDS);
    }

    /**
     * Lets a caller clear a pending start so the same code and flow can be started again before
     * its ten-minute window ends.
     */
    public void removeQueueCache(String flowCode, String flow){
        flowInQueue.remove(getCacheKey(flowCode, flow));
    }

    /**
     * Zero or a negative count restores the default of 10.
     */
    public void setSlowTimes(int times) {
        toSlowFlowTimes = times > 0 ? times : TO_SLOW_FLOW_TIMES;
    }

    /**
     * Registry lookup by flow name; isDependsFlowOk uses it to build a try run of a dependency
     * flow.
     */
    public IFlow ofFlow(String name) {
        return registry.fromFlowName(name);
    }

    public IFlowNode ofFlowNode(String name) {
        return registry.fromFlowNodeName(name);
    }

    /**
     * Passes the flow's name to the service, so flow must not be null here, unlike the status
     * requests below.
     */
    public boolean isSlowFlow(String flowCode, IFlow flow) {
        return flowService.isSlowFlow(flowCode, flow.name());
    }

    /**
     * The slow, speed, pause, resume, finish and delete requests run on the flow pool and do
     * nothing once that pool is shut down. Each one catches its own exceptions so a failure is
     * logged and does not end the pooled task. A status change first writes the queued tasks, so
     * it applies to a task that a run registered before asking for it.
     */
    public void slowFlow(String flowCode, IFlow flow) {
        if(flowExec.isShutdown()) return;
        // A null flow is sent on as a null name, both to the service and in the log message.
        String name = flow != null ? flow.name() : null;

        mgtTaskCounter.putIfAbsent("SlowFlow", new AtomicInteger(0));
        mgtTaskCounter.get("SlowFlow").incrementAndGet();
        flowExecutor.submit(() -> {
            try { //avoid exception on slow flow  and be blocked at pool thread
                asyncTaskFlow();
                flowService.slowFlow(flowCode, name);
                // Of these requests only the slow one updates the in-memory monitor; the others
                // change stored status alone.
                flowMonitor.setSlow(flowCode, name);
            } catch (Exception e) {
                logger.error("An exception occurred on slowFlow: " + flowCode + "[" + name + "]", e);
            }
            mgtTaskCounter.get("SlowFlow").decrementAndGet();
        });
    }

    /**
     * Counterpart of slowFlow, except that it leaves flowMonitor untouched.
     */
    public void speedFlow(String flowCode, IFlow flow) {
        if(flowExec.isShutdown()) return;
        String name = flow != null ? flow.name() : null;

        mgtTaskCounter.putIfAbsent("SpeedFlow", new AtomicInteger(0));
        mgtTaskCounter.get("SpeedFlow").incrementAndGet();
        flowExecutor.submit(() -> {
            try { //avoid exception on speed flow and be blocked at pool thread
                asyncTaskFlow();
                flowService.speedFlow(flowCode, name);
            } catch (Exception e) {
                logger.error("An exception occurred on speedFlow: " + flowCode + "[" + name + "]", e);
            }
            mgtTaskCounter.get("SpeedFlow").decrementAndGet();
        });
    }

    public void pauseFlow(String flowCode, IFlow flow) {
        if(flowExec.isShutdown()) return;
        String name = flow != null ? flow.name() : null;

        mgtTaskCounter.putIfAbsent("PauseFlow", new AtomicInteger(0));
        mgtTaskCounter.get("PauseFlow").incrementAndGet();
        flowExecutor.submit(() -> {
            try { //avoid exception on pause flow and be blocked at pool thread
                asyncTaskFlow();
                flowService.pauseFlow(flowCode, name);
            } catch (Exception e) {
                logger.error("An exception occurred on pauseFlow: " + flowCode + "[" + name + "]", e);
            }
            mgtTaskCounter.get("PauseFlow").decrementAndGet();
        });
    }

    public void resumeFlow(String flowCode, IFlow flow) {
        if(flowExec.isShutdown()) return;
        String name = flow != null ? flow.name() : null;

        mgtTaskCounter.putIfAbsent("ResumeFlow", new AtomicInteger(0));
        mgtTaskCounter.get("ResumeFlow").incrementAndGet();
        flowExecutor.submit(() -> {
            try { //avoid exception on resume flow and be blocked at pool thread
                asyncTaskFlow();
                flowService.resumeFlow(flowCode, name);
            } catch (Exception e) {
                logger.error("An exception occurred on resumeFlow: " + flowCode + "[" + name + "]", e);
            }
            mgtTaskCounter.get("ResumeFlow").decrementAndGet();
        });
    }

    /**
     * doStartFlow also calls this when a saved run is already at END, instead of running that flow
     * again.
     */
    public void finishFlow(String flowCode, IFlow flow) {
        if(flowExec.isShutdown()) return;
        String name = flow != null ? flow.name() : null;

        mgtTaskCounter.putIfAbsent("FinishFlow", new AtomicInteger(0));
        mgtTaskCounter.get("FinishFlow").incrementAndGet();
        flowExecutor.submit(() -> {
            try { //avoid exception on finish flow and be blocked at pool thread
                asyncTaskFlow();
                flowService.finishFlow(flowCode, name);
            } catch (Exception e) {
                logger.error("An exception occurred on finishFlow: " + flowCode + "[" + name + "]", e);
            }
            mgtTaskCounter.get("FinishFlow").decrementAndGet();
        });
    }

    /**
     * Takes several codes in one request; the error log joins them with commas.
     */
    public void deleteFlow(String[] flowCodes, IFlow flow) {
        if(flowExec.isShutdown()) return;
        String name = flow != null ? flow.name() : null;

        mgtTaskCounter.putIfAbsent("DeleteFlow", new AtomicInteger(0));
        mgtTaskCounter.get("DeleteFlow").incrementAndGet();
        flowExecutor.submit(() -> {
            try { //avoid exception on delete flow and be blocked at pool thread
                asyncTaskFlow();
                flowService.deleteFlow(flowCodes, name);
            } catch (Exception e) {
                logger.error("An exception occurred on deleteFlow: " + ArrayUtils.join(flowCodes, ",") + "[" + name + "]" , e);
            }
            mgtTaskCounter.get("DeleteFlow").decrementAndGet();
        });
    }

    /**
     * Shorthand that records RUNNABLE with no data.
     */
    public void taskFlow(String flowCode, IFlow flow) {
        taskFlow(flowCode, flow, null, FlowTaskStatus.RUNNABLE);
    }

    public void taskFlow(String flowCode, IFlow flow, FlowTaskStatus status) {
        taskFlow(flowCode, flow, null, status);
    }

    /**
     * Records a task status for a code and flow while holding the per-flow lock; if the lock is
     * held elsewhere, the request is dropped without notice. In async mode the record is queued
     * and each call schedules its own drain, so the first drain can write records from several
     * calls and later drains may find an empty queue. Otherwise the record is written at once on
     * the caller's thread.
     */
    public void taskFlow(String flowCode, IFlow flow, Map<String, Object> flowData, FlowTaskStatus status) {

        if(lock.tryLock(flowCode, flow.name())) {
            try {
                if(asyncTaskFlow) {
                    taskQueue.add(new TaskFlowTask(flowCode, flow.name(), flowData, status));

                    mgtTaskCounter.putIfAbsent("TaskFlow", new AtomicInteger(0));
                    mgtTaskCounter.get("TaskFlow").incrementAndGet();

                    flowExecutor.execute(() -> {
                        asyncTaskFlow();
                        mgtTaskCounter.get("TaskFlow").decrementAndGet();
                    });

                } else {
                    flowService.taskFlow(Lists.newArrayList(new TaskFlowTask(flowCode, flow.name(), flowData, status)));
                }
            } finally {
                // Released in finally, so a failing direct write does not leave the lock held.
                lock.unlock(flowCode, flow.name());
            }
        }
    }

    public Future<FlowContext> startFlow(String flowCode, IFlow flow) {
        return startFlow(new FlowIn(flowCode, flow));
    }

    public Future<FlowContext> startFlow(String flowCode, IFlow flow, FlowContext parent) {
        FlowIn in = new FlowIn(flowCode, flow);
        in.setParent(parent);
        return startFlow(in);
    }

    /**
     * isRunData chooses whether the data goes to the context's run data or to its plain data, as
     * doStartFlow shows.
     */
    public Future<FlowContext> startFlowWithData(String flowCode, IFlow flow, Map<String, Object> data, boolean isRunData) {
        FlowIn in = new FlowIn(flowCode, flow);
        in.setData(data);
        in.setRunData(isRunData);
        return startFlow(in);
    }

    /**
     * Returns null when the same code and flow was started less than ten minutes ago and has not
     * finished yet. The future it returns yields the context, or null when the run threw, was
     * locked out or had nothing to do, because exceptions are logged inside the task and not
     * passed to the future.
     */
    public Future<FlowContext> startFlow(FlowIn in) {
        // A start is refused while more than taskExecThreadPoolSize keys are tracked; with the
        // default 5000 the check lets the map reach 5001 entries.
        if (flowInQueue.size() > taskExecThreadPoolSize){
            throw new TaskRejectedException("Task pool size "+ flowInQueue.size() +" is overtake the max size " + taskExecThreadPoolSize + "，cannot put any more");
        }
        // Flow code 1001 and flow PAY give the key 1001&PAY.
        String cacheKey = getCacheKey(in.getFlowCode(), in.getFlow().name());
        if (flowInQueue.containsKey(cacheKey)){
            // An entry older than ten minutes counts as stale: its time is refreshed and the start
            // goes ahead even if the earlier run has not finished.
            if (System.currentTimeMillis() - flowInQueue.get(cacheKey) < TEN_MINUTE) {
                logger.info("Task {} is already in queue", cacheKey);
                return null;
            }else{
                flowInQueue.replace(cacheKey, System.currentTimeMillis());
            }

        }else{
            flowInQueue.put(cacheKey, System.currentTimeMillis());
        }
        try {
            return taskExecutor.submit(() -> {
                FlowContext ctx = null;
                try {
                    // true puts the context in async mode, which turns on monitor records after
                    // the run.
                    ctx = doStartFlow(in, true);
                }catch (Throwable e){
                    logger.error("执行["+ in.getFlowCode() +"]流程"+ in.getFlow() +"时发生异常", e);
                    // Failures of flows whose name starts with SO_ are also saved as an error
                    // notification.
                    if (in.getFlow().name().startsWith("SO_")){
                        saveSoErrorNotify(in, e.getMessage());
                    }
                }finally {
                    // Done in finally, so the key is freed whether the run succeeded, failed or
                    // did nothing.
                    removeFromTaskInQueue(cacheKey);
                }
                return ctx;
            });
        }catch (RuntimeException e) {
            // A full task pool rejects the submission with TaskRejectedException from the Spring
            // wrapper; the key is freed before rethrowing so that the caller can try again.
            removeFromTaskInQueue(cacheKey);
            throw e;
        }
    }

    /**
     * Removes the key, then repeats the removal up to three more times while the key is still
     * present.
     */
    private void removeFromTaskInQueue(String cacheKey){
        int tryTimes = 3;//不成功可以尝试删除 3 次
        flowInQueue.remove(cacheKey);
        while(flowInQueue.containsKey(cacheKey) && tryTimes-- > 0){
            flowInQueue.remove(cacheKey);
        }
    }

    /**
     * Builds the parameter map for flowTaskMapper.saveSoErrorNotify from the start request: flow
     * name, the flow code as orderCode, errorType 1, the exception message, the taskStatus entry
     * of the start data as keyword (null when there is no data), a fixed companyId and the value
     * of OdyHelper.getLocalIp(). It runs inside the task's catch block, so an exception thrown
     * here fails the future instead of being logged.
     */
    private void saveSoErrorNotify(FlowIn in, String errorMsg){
        Map<String,Object> paramMap = new HashMap<String,Object>();
        paramMap.put("flow", in.getFlow().name());
        paramMap.put("orderCode", in.getFlowCode());
        paramMap.put("errorType", 1);
        paramMap.put("errorMsg", errorMsg);
        paramMap.put("keyword", in.getData() == null ? null : in.getData().get("taskStatus"));
        paramMap.put("companyId", 2915L);
        paramMap.put("serverIp",OdyHelper.getLocalIp());
        flowTaskMapper.saveSoErrorNotify(paramMap);
        logger.error("FlowManager.saveSoErrorNotify 执行完成");
    }

    /**
     * The synchronous shorthands build a FlowIn with false as the third argument and throwError
     * set, so the flow runs on the caller's thread and a failure recorded during the run is
     * rethrown at the end of doFlow.
     */
    public FlowContext startFlowSync(String flowCode, IFlow flow) throws Exception {
        FlowIn in = new FlowIn(flowCode, flow, false);
        in.setThrowError(true);
        return startFlowSync(in);
    }

    public FlowContext startFlowSyncWithData(String flowCode, IFlow flow, Map<String, Object> data, boolean isRunData) throws Exception {
        FlowIn in = new FlowIn(flowCode, flow, false);
        in.setData(data);
        in.setRunData(isRunData);
        in.setThrowError(true);
        return startFlowSync(in);
    }

    public FlowContext startFlowSync(String flowCode, IFlow flow, FlowContext parent) throws Exception {
        FlowIn in = new FlowIn(flowCode, flow, false);
        in.setParent(parent);
        in.setThrowError(true);
        return startFlowSync(in);
    }

    /**
     * Runs on the caller's thread with async mode off, so no monitor records are written; it
     * returns null when the lock is taken, the run is already at END, or a try run finds no saved
     * run.
     */
    public FlowContext startFlowSync(FlowIn in) throws Exception {
        return doStartFlow(in, false);
    }

    /**
     * Loads where this code's run stopped, builds the context and runs doFlow while holding the
     * lock for the request's lock code and flow name. It returns null without running when the
     * lock is held elsewhere, when a try run has no saved run, or when the saved node is END
     * outside test mode, and it throws when a restart is asked for a flow that never ran.
     */
    private FlowContext doStartFlow(FlowIn in, boolean isAsyncMode) throws Exception {
        String flowCode = in.getFlowCode();
        IFlow flow = in.getFlow();
        logger.info("[{}]流程{}尝试获取锁...", flowCode, flow);
        if(lock.tryLock(in.getLockCode(), flow.name())) {
            try {
                String flowName = flow.name();
                logger.info("[{}, {}]流程{}获取锁成功！", flowName, flowCode, flow);
                String nodeName = null;
                String nodeData = null;
                Map<String, Object> flowData = in.getData();
                Map<String, Object> runData = null;
                FlowRun flowRun = null;
                // With marking off nothing is loaded, so every run starts at INIT as if it were
                // new.
                if(isMarkFlow()) {
                    flowRun = flowService.getFlowByCode(flowCode, flowName);
                }
                if(flowRun != null) {
                    nodeName = flowRun.getNode();
                    nodeData = flowRun.getNodeData();
                    String runDataJson = flowRun.getRunData();
                    if(StringUtils.hasText(runDataJson)) {
                        // Run data saved as JSON becomes a map; blank text leaves it null.
                        runData = JSON.parseObject(runDataJson, Map.class);
                    }
                } else {
                    if(in.isTryRun()) {
                        logger.info("{}流程[{}]未运行且为tryRun模式，结束执行", flowName, flowCode);
                        return null;
                    }
                    if(in.isRestart()) {
                        throw new IllegalStateException("流程 [" + flowCode + "]" + flow + " 从未运行， 不能重启");
                    }
                }

                // A restart ignores the saved node and also begins at INIT, from which doFlow
                // moves to the restart node instead of the start node.
                if(nodeName == null || in.isRestart()) {
                    //流程首次执行，初始化数据
                    nodeName = CommonFlowNode.INIT.name();
                }

                FlowContext ctx = createFlowContext(flowCode, flow, in.getParent());
                ctx.setAsyncMode(isAsyncMode);

                ctx.setCurrentNode(nodeName);
                ctx.setTaskFlow(in.isTaskFlow());
                // The loaded run, possibly null, is kept in the context cache under _FlowRun.
                ctx.setCacheData("_FlowRun", flowRun);

                // With isRunData set, start data goes to the run data; otherwise keys with the
                // _ODY_FLOW_TEST prefix go to the cache, where the test keys are read from, and
                // all other keys go to the plain data.
                if(flowData != null) {
                    for (Map.Entry<String, Object> entry : flowData.entrySet()) {
                        if(in.isRunData()) {
                            ctx.setRunData(entry.getKey(), entry.getValue());
                        } else {
                            if (entry.getKey().startsWith("_ODY_FLOW_TEST")) {
                                ctx.setCacheData(entry.getKey(), entry.getValue());
                            } else {
                                ctx.set(entry.getKey(), entry.getValue());
                            }
                        }

                    }
                }
                if(runData != null) {
                    for (Map.Entry<String, Object> entry : runData.entrySet()) {
                        ctx.setRunData(entry.getKey(), entry.getValue());
                    }
                }
                // The restart of this request wins over the one stored with the run data.
                if(in.isRestart()) {
                    ctx.setRestart(in.isRestart());
                    ctx.setRestartNode(in.getRestartNode());
                }
                // A flow already saved at END is not run again; it is only passed to finishFlow.
                // Test mode skips this check and starts from the node named under TEST_NODE
                // instead, as no task flow, so that it changes no task.
                if(!ctx.isTestMode() && isEnd(nodeName)) {
                    logger.info("流程{}已经结束", flowCode);
                    finishFlow(flowCode, flow);
                    return null;
                }
                if(ctx.isTestMode()) {
                    ctx.setCurrentNode((String)ctx.getCacheData(TEST_NODE));
                    ctx.setTaskFlow(false);
                }
                doFlow(ctx, nodeData, flowRun, in.isThrowError());
                return ctx;
            } finally {
                // Unlocked with the same lock code that tryLock used, whichever way the block is
                // left.
                lock.unlock(in.getLockCode(), flow.name());
            }
        } else {
            logger.info("Acquire lock failed, flowCode:{}, flow:{}", flowCode, flow.name());
        }
        return null;
    }

    /**
     * Runs nodes in a loop until no next node is chosen: each pass runs the current node's
     * handler, or accepts it as a virtual node, then picks the successor from the INIT defaults or
     * from the next-node configs. A node failure rolls back that step's transaction and, after the
     * start nodes, redirects to the error flow configured for the node, with errorNode set so that
     * a second failure is thrown. The finally block always records the position, drains marks,
     * closes the scripts and completes the transaction.
     */
    private void doFlow(FlowContext ctx, String nodeData, FlowRun run, boolean throwError) throws Exception {
        String flowCode = ctx.getFlowCode();
        String currentFlow = null;
        String flowName = null;
        String flowNameOnNext = null;
        String flowNameOnRun = null;
        String flowNameOnTrack = null;

        String nodeName = ctx.getCurrentNode();
        String currentNodeData = null;

        String onBeforeFlow = null;
        String onAfterFlow = null;

        String trackData = null;
        String trackDataValue = null;

        TransactionStatus txStatus = null;
        TransactionDefinition txDefinition = null;
        // With supportsTx each step runs in a new transaction that suspends any transaction of the
        // caller; steps whose config is atomic are not committed and share the open transaction
        // with the steps after them.
        if(supportsTx) {
            txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            txStatus = tx.getTransaction(txDefinition);
        }

        // isStartFlow stays true while the run is still at INIT or START and turns false for good
        // at the first other node, and isInitNode also only goes from true to false. Once
        // dependsOk or canTrackData is true, it is not checked again in this run.
        boolean isStartFlow = true;
        boolean isInitNode = true;
        boolean dependsOk = false;
        boolean canTrackData = false;
        try {
            // Script hooks are opened before the loop and closed in the finally block, whatever
            // happens in between.
            scriptExecutor.beforeFlow(ctx);

            if(condScriptExecutor != scriptExecutor) {
                condScriptExecutor.beforeFlow(ctx);
            }

            do {
                long start = System.currentTimeMillis();
                // Flow names are worked out again only when the context's flow changes; a proxy
                // flow can give separate names for choosing next nodes, for the stored position
                // and for track records.
                if(!ctx.getFlow().name().equals(currentFlow)) {
                    flowName =  ctx.getFlow().name();
                    flowNameOnTrack =  flowName;
                    flowNameOnRun =  flowName;
                    flowNameOnNext =  flowName;
                    if(ctx.getFlow() instanceof IProxyFlow) {
                        IProxyFlow proxyFlow = (IProxyFlow)ctx.getFlow();
                        flowNameOnNext = proxyFlow.nextName(ctx);
                        flowNameOnRun = proxyFlow.runName(ctx);
                        flowNameOnTrack = proxyFlow.trackName(ctx);
                    }
                    currentFlow = ctx.getFlow().name();
                }

                if(isInitNode) {
                    isInitNode = isInit(nodeName);
                }
                if(isStartFlow) {
                    isStartFlow = isInitNode || isStart(nodeName);
                }

                // Opens a new transaction when a commit or rollback has ended the previous step's
                // one.
                if(supportsTx && txStatus.isCompleted()) {
                    txStatus = tx.getTransaction(txDefinition);
                }

                // nodeName and nodeData are cleared so that the loop ends unless this pass sets a
                // successor.
                String currentNode = nodeName;
                currentNodeData = nodeData;
                nodeName = null;
                nodeData = null;

                // lastNode keeps the previous node, which the final mark uses when the run ends on
                // an error node.
                ctx.setLastNode(ctx.getCurrentNode());
                ctx.setCurrentNode(currentNode);
                try {

                    // After the start nodes, an unverified context runs the configured check node
                    // first; if the check leaves it unverified, the check node becomes the current
                    // node, its body below is skipped, and the next node is looked up from the
                    // check node.
                    if (!isStartFlow && ctx.isUnVerify()) {
                        String checkNode = doFlowCheck(ctx, flowCode, flowName, currentNodeData);
                        if (checkNode != null) {
                            currentNode = checkNode;
                        }
                    }

                    if (ctx.isVerified()) {
                        // The dependency flow is checked once per run, after the start nodes and
                        // not on error nodes; if it has not reached END the loop stops here and
                        // the stored position stays at this node for a later run.
                        if(!isStartFlow && !dependsOk && !ctx.isErrorNode()) {
                            String dependsFlow = getDependsFlow(flowCode, currentFlow, ctx);
                            dependsOk = isDependsFlowOk(flowCode, currentFlow, dependsFlow, ctx);

                            if (!dependsOk) {
                                logger.info("当前[{}]流程{}的依赖流程{}尚未结束", flowCode, currentFlow, dependsFlow);
                                break;
                            }
                        }

                        // INIT runs no tracking and no hooks; track data is computed only after
                        // START, but a track record is still written for START, with null data.
                        if(!isInitNode) {
                            if(!isStartFlow) {
                                // The track data script is looked up until one is found and then
                                // reused for the rest of the run; its result is stored as JSON.
                                if(!canTrackData) {
                                    trackData = getDefaultTrackData(flowCode, flowNameOnTrack);
                                    if (StringUtils.hasText(trackData)) {
                                        canTrackData = true;
                                    }
                                }
                                if(canTrackData){
                                    trackDataValue = JSON.toJSONString(scriptExecutor.execute(trackData, ctx));
                                }
                            }
                            // Error nodes get no track record.
                            if(!ctx.isErrorNode()) {
                                trackFlow(ctx, flowNameOnTrack, currentNode, trackDataValue);
                            }
                            // The before hook comes from the config that chose this node and runs
                            // only once; data changes it made are announced before the node body
                            // runs.
                            if (StringUtils.hasText(onBeforeFlow)) {
                                scriptExecutor.execute(onBeforeFlow, ctx);
                                onBeforeFlow = null;

                                checkDataChange(ctx);
                            }
                        }

                        // A node without a registered handler must be configured as virtual;
                        // otherwise a FlowConfigException ends this step.
                        IFlowable nodeHandler = registry.getFlowNode(currentNode);
                        if(nodeHandler == null) {
                            checkVirtualNode(currentNode);
                        } else {
                            logger.debug("执行[{}]流程节点：{}【{}】", flowCode, flowName, currentNode);
                            long nodeStart = System.currentTimeMillis();
                            nodeHandler.onFlow(ctx, currentNodeData);
                            if(logger.isDebugEnabled()) {
                                long nodeEnd = System.currentTimeMillis();
                                logger.debug("执行[{}]流程节点：{}【{}】结束，用时：{}ms", flowCode, flowName, currentNode, nodeEnd - nodeStart);
                            }
                        }

                        // Outside INIT, the after hook runs if there is one, and in every case the
                        // changed data is then announced to its IFlowData handlers.
                        if(!isInitNode) {
                            if (StringUtils.hasText(onAfterFlow)) {
                                scriptExecutor.execute(onAfterFlow, ctx);
                                onAfterFlow = null;

                                checkDataChange(ctx);
                            } else {
                                checkDataChange(ctx);
                            }
                        }
                    }

                    // A node can stop the run by interrupting or ending the context; the loop then
                    // leaves with nodeName still null.
                    if(ctx.isInterrupted()) {
                        logger.debug("当前[{}]流程被中断：{}【{}】", flowCode, flowName, currentNode);
                        break;
                    }

                    if(ctx.isEnd()) {
                        break;
                    }

                    // From INIT the successor is the restart node on a restart, otherwise the
                    // flow's start node with its start data. A restart without a restart node also
                    // falls back to the start node, without start data, and a missing default
                    // config throws FlowConfigException.
                    if(isInitNode) {
                        if(ctx.isRestart()) {
                            nodeName = ctx.getRestartNode();
                        } else {
                            nodeData = getStartNodeData(flowCode, flowName);
                        }
                        if(nodeName == null) {
                            nodeName = getStartNode(flowCode, flowName);
                        }
                    } else {
                        // EMPTY means the node has no next configs and ends the run; null means
                        // configs exist but none matched, which stops the loop without marking the
                        // end.
                        FlowNextConfig cfg = getNextFlowConfig(flowNameOnNext, currentNode, ctx);
                        boolean isEnd = FlowNextConfig.EMPTY.equals(cfg);
                        if(isEnd) {
                            ctx.setEnd();
                        }
                        if (cfg != null && !isEnd) {
                            flowName = cfg.getNextFlow();
                            nodeName = cfg.getNextNode();
                            onBeforeFlow = cfg.getOnBeforeNode();
                            onAfterFlow = cfg.getOnAfterNode();
                            nodeData = cfg.getNodeData();
                            // A successful choice clears any error state, so an error flow that
                            // reaches a normal next node goes back to normal handling.
                            ctx.setErrorNode(false);
                            ctx.setException(null);
                            // Choosing END sets the end flag as soon as it is chosen.
                            if(isEnd(nodeName)) {
                                ctx.setEnd();
                            }

                        }

                        if(ctx.isTestMode()) {
                            Object testEnd = ctx.getCacheData(TEST_END);
                            if(testEnd != null && testEnd.equals(nodeName)) {
                                ctx.setEnd();
                            }

                            Object testNext = ctx.getCacheData(TEST_NEXT);
                            if(testNext != null) {
                                nodeName = (String)testNext;
                                ctx.setCacheData(TEST_NEXT, null);
                            }
                        }

                        if(supportsTx && !isAtomic(cfg)) {
                            doCommitTx(txStatus);
                        }
                    }
                    ctx.reset();
                } catch (InterruptedException ie) {
                    if(supportsTx) {
                        doRollbackTx(txStatus);
                    }
                    logger.error("***执行流程[" + flowCode + "]" + flowName + "节点[" + ctx.getCurrentNode() + "]时发生中断", ie);
                    // Restores the interrupt flag and marks the context as failed; no error flow
                    // is looked up for an interrupt.
                    Thread.currentThread().interrupt();
                    ctx.setErrorNode(true);
                    ctx.setException(ie);
                } catch(Exception e) {
                    if(supportsTx) {
                        doRollbackTx(txStatus);
                    }

                    if(e instanceof FlowConfigException) {
                        logger.error("流程["+ flowCode + "]" + flowName +"配置错误", e);
                    } else {
                        logger.error("执行流程["+ flowCode + "]" + flowName + "节点[" + ctx.getCurrentNode() +"]时发生异常", e);
                    }

                    // A failure at INIT or START, or inside an error node, is rethrown at once.
                    // Elsewhere the exception is stored and, if the node has an error flow, the
                    // loop goes on at that flow's node with errorNode set; without one the loop
                    // normally ends, and the stored exception is thrown after cleanup only when
                    // throwError is set.
                    if( ctx.isErrorNode() || isStartFlow) throw e;

                    ctx.setException(e);

                    NextFlow errorFlow = flowService.getErrorFlow(flowNameOnNext, currentNode);
                    if(errorFlow != null) {
                        flowName = errorFlow.getFlow();
                        nodeName = errorFlow.getNode();

                        ctx.setErrorNode(true);
                    }
                } catch (Error e) {
                    if(supportsTx) {
                        doRollbackTx(txStatus);
                    }
                    logger.error("!!!执行流程["+ flowCode + "]" + flowName + "节点[" + ctx.getCurrentNode() +"]时发生错误", e);
                    // An Error is rethrown only when throwError is set; otherwise the run is
                    // marked as an error node and its Error is not stored, so it is not thrown at
                    // the end either.
                    ctx.setErrorNode(true);
                    if(throwError) throw e;
                }

                if(logger.isDebugEnabled()) {
                    long end = System.currentTimeMillis();
                    logger.debug("执行[{}]流程节点：{}【{}】完成，总耗时：{}ms", flowCode, flowName, currentNode, end - start);
                }
            } while(nodeName != null);

            if(ctx.isAsyncMode()) {
                //同步运行的流程不在此处记录监控信息
                monitor(ctx);
            }
        } finally {
            // The position is recorded even after an exception: an error node records the node
            // before it, and a later run starts again from that node.
            if (isMarkFlow()) {
                markFlow(ctx, flowNameOnRun, ctx.isErrorNode() ? ctx.getLastNode() :ctx.getCurrentNode(), currentNodeData);
            }
            // Drains marks and schedules track writes for failed runs as well.
            asyncDelayFlow();

            scriptExecutor.afterFlow(ctx);
            if(condScriptExecutor != scriptExecutor) {
                condScriptExecutor.afterFlow(ctx);
            }

            // Commits the open transaction unless it is rollback-only; this is where atomic steps'
            // shared work is committed when the loop ended before a later commit.
            if(supportsTx) {
                doCompleteTx(txStatus);
            }

            if(ctx.isAsyncMode()) {
                monitorEnd(ctx);
            }
        }

        // The exception stored from a node failure handled in the loop is thrown only here, after
        // all cleanup.
        if(throwError && ctx.getException() != null) {
            throw ctx.getException();
        }
    }

    /**
     * Skipped for test runs and once the flow pool is shut down; the job goes to the monitor pool,
     * which drops it without notice when its queue is full.
     */
    private void monitor(FlowContext ctx) {
        if(ctx.isTestMode()) return;
        if(flowExec.isShutdown()) return;

        mgtTaskCounter.putIfAbsent("Monitor", new AtomicInteger(0));
        mgtTaskCounter.get("Monitor").incrementAndGet();

        monitorExec.submit(() -> {
            try {
                flowMonitor.monitor(ctx);
            } catch (Exception e) {
                logger.error("An exception occurred on monitor flow : " + ctx.getFlowCode() + "[" + ctx.getFlow().name() + "]" , e);
            }
            mgtTaskCounter.get("Monitor").decrementAndGet();
        });
    }

    /**
     * Runs after cleanup for every asynchronous run, failed ones included, whereas monitor runs
     * only when no exception escaped the loop.
     */
    private void monitorEnd(FlowContext ctx) {
        if(ctx.isTestMode()) return;
        if(flowExec.isShutdown()) return;

        mgtTaskCounter.putIfAbsent("MonitorEnd", new AtomicInteger(0));
        mgtTaskCounter.get("MonitorEnd").incrementAndGet();

        monitorExec.submit(() -> {
            try {
                flowMonitor.monitorEnd(ctx);
            } catch (Exception e) {
                logger.error("An exception occurred on monitor flow : " + ctx.getFlowCode() + "[" + ctx.getFlow().name() + "]" , e);
            }
            mgtTaskCounter.get("MonitorEnd").decrementAndGet();
        });
    }
    /**
     * A flow with no dependency counts as ready; otherwise the dependency's stored node must be
     * END. While this flow is slow in the monitor, a dependency whose task status is END is marked
     * END and accepted, and one with no task status is run synchronously as a try run and accepted
     * if that leaves it at END. A dependency with no stored node but an END task status is also
     * marked END and accepted.
     */
    private boolean isDependsFlowOk(String flowCode, String currentFlow, String dependsFlow, FlowContext ctx){
        if (dependsFlow != null) {
            // The dependency can belong to another code, given by the dependsFlowCode script, and
            // defaults to this run's code.
            String dependsFlowCode = getDependsFlowCode(flowCode, currentFlow, ctx);
            String node = flowService.getRunNode(dependsFlowCode, dependsFlow);
            boolean isEnd = isEnd(node);
            if(!isEnd && flowMonitor.isSlowStatus(flowCode, currentFlow)) {
                //判断依赖流程的流程状态，如果已经结束但运行节点不为END，将依赖流程标记为END
                Integer status = flowService.getFlowStatus(dependsFlowCode, dependsFlow);
                if(status != null && FlowTaskStatus.END.get() == status) {
                    logger.warn("发现已结束的流程{}[{}]但运行节点不是END", dependsFlow, dependsFlowCode);
                    markFlow(ctx, dependsFlow, CommonFlowNode.END.name(), null);

                    //依赖流程走到END
                    return true;
                } else if(status == null) {
                    //依赖流程没有任务
                    logger.warn("发现无任务的流程{}[{}]但运行节点不是END", dependsFlow, dependsFlowCode);
                    FlowIn in = new FlowIn(dependsFlowCode, ofFlow(dependsFlow), false);
                    in.setTryRun(true);
                    try {
                        // If the try run returns no context or throws, isEnd stays false and the
                        // dependency counts as unfinished.
                        FlowContext dependsFlowCtx = startFlowSync(in);
                        isEnd = isEnd(dependsFlowCtx.getCurrentNode());
                    } catch (Exception e) {
                    }
                }
            }
            if(node == null) {
                Integer status = flowService.getFlowStatus(dependsFlowCode, dependsFlow);
                if(status != null && FlowTaskStatus.END.get() == status) {
                    logger.warn("发现状态已结束的流程{}[{}]但运行节点数据缺失", dependsFlow, dependsFlowCode);
                    markFlow(ctx, dependsFlow, CommonFlowNode.END.name(), null);
                    return true;
                }
            }
            return isEnd;
        }
        return true;
    }

    /**
     * Commits only a live transaction that is not rollback-only; a rollback-only one is left for
     * doCompleteTx to roll back.
     */
    private void doCommitTx(TransactionStatus txStatus) {
        if(!txStatus.isCompleted() && !txStatus.isRollbackOnly()) {
            tx.commit(txStatus);
        }
    }

    /**
     * Ignores a transaction that is already completed, since Spring refuses to complete one twice.
     */
    private void doRollbackTx(TransactionStatus txStatus) {
        if(!txStatus.isCompleted()) {
            tx.rollback(txStatus);
        }
    }

    /**
     * Final step in doFlow's finally: commits or rolls back whatever transaction is still open.
     */
    private void doCompleteTx(TransactionStatus txStatus) {
        if(!txStatus.isCompleted()) {
            if(txStatus.isRollbackOnly()) {
                tx.rollback(txStatus);
            } else {
                tx.commit(txStatus);
            }
        }
    }

    /**
     * Test runs and a null run name record nothing; otherwise the position is queued or written at
     * once, depending on asyncMarkFlow.
     */
    private void markFlow(FlowContext ctx, String flowNameOnRun, String currentNode, String currentNodeData) {
        if(ctx.isTestMode()) {
            return;
        }

        if(flowNameOnRun == null) return;

        if(asyncMarkFlow) {
            markQueue.add(new MarkFlowTask(ctx, flowNameOnRun, currentNode, currentNodeData));
        } else {
            flowService.markFlow(Lists.newArrayList(new MarkFlowTask(ctx, flowNameOnRun, currentNode, currentNodeData)));
        }
    }

    /**
     * Queued regardless of asyncMarkFlow; track records are written only in batches.
     */
    private void trackFlow(FlowContext ctx, String flowNameOnTrack, String currentNode, String trackData) throws Exception {
        if(ctx.isTestMode()) {
            return;
        }

        if(!isTrackFlow()) return;

        trackQueue.add(new TrackFlowTask(ctx, flowNameOnTrack, currentNode, trackData));
    }

    /**
     * Runs the flow's configured check node if it has a handler and returns the check node's name
     * when the context is still unverified afterwards. It returns null when no check node is
     * configured or the check verified the context; a configured check node without a handler
     * still returns its name if the context is unverified.
     */
    private String doFlowCheck(FlowContext ctx, String flowCode, String flowName, String currentNodeData) throws Exception {
        String checkFlow = getDefaultCheckNode(flowCode, flowName);
        if(checkFlow != null) {
            IFlowable checkFlowHandler = registry.getFlowNode(checkFlow);
            if(checkFlowHandler != null) {
                checkFlowHandler.onFlow(ctx, currentNodeData);
            }

            if(!ctx.isVerified()) {
                return checkFlow;
            }
        }
        return null;
    }

    /**
     * Both failures are FlowConfigException, which doFlow logs as a configuration error.
     */
    private void checkVirtualNode(String currentNode) {
        FlowNodeConfig node = flowService.getNode(currentNode);
        if(node == null) {
            throw new FlowConfigException("流程节点 " + currentNode + " 没有配置");
        }
        if(node.isVirtual()) {
            logger.debug("流程节点 " + currentNode + " 是一个虚拟节点");
        } else {
            throw new FlowConfigException("流程节点 " + currentNode + " 没有找到并且不是一个虚拟节点");
        }
    }

    /**
     * Each changed key that names a registered data type is passed, with its changed fields, to
     * that type's handler. The tracker is cleared only after every handler has run, so an
     * exception from a handler leaves the changes in place.
     */
    private void checkDataChange(FlowContext ctx) {
        if(ctx.getDataTracker().hasChange()) {
            for(String key : ctx.getDataTracker().getChangedKeys()) {
                IFlowDataType dataType = registry.fromDataTypeName(key);
                if(dataType != null) {
                    IFlowData<?> flowData = registry.getFlowData(dataType);
                    if (flowData != null) {
                        flowData.onChange(ctx, ctx.getDataTracker().getChangedFields(key));
                    }
                }
            }
            ctx.getDataTracker().clear();
        }
    }

    private FlowContext createFlowContext(String flowCode, IFlow flow, FlowContext parent) {
        FlowContext ctx = new FlowContext(flowCode, flow, registry);
        ctx.setParent(parent);
        return ctx;
    }

    /**
     * Unlike the other default lookups, a missing default config is an error here, because INIT
     * cannot move on without a start node.
     */
    private String getStartNode(String flowCode, String flow) {
        FlowDefaultConfig defaultConfig = flowService.getDefault(flow);
        if(defaultConfig != null) {
            return defaultConfig.getStartNode();
        }
        throw new FlowConfigException("流程 [" + flowCode + "]" + flow + " 没有默认的开始节点");
    }

    /**
     * Returns the dependency's flow name from the default config's script, converted to text, or
     * null when no script is configured.
     */
    private String getDependsFlow(String flowCode, String flow, FlowContext ctx) {
        FlowDefaultConfig defaultConfig = flowService.getDefault(flow);
        if(defaultConfig != null) {
            String codeScript = defaultConfig.getDependsFlow();
            if(codeScript != null) {
                return (String)ValueUtils.convert(scriptExecutor.execute(codeScript, ctx), String.class);
            }
        }
        return null;
    }

    /**
     * Falls back to the running code when no script is configured.
     */
    private String getDependsFlowCode(String flowCode, String flow, FlowContext ctx) {
        FlowDefaultConfig defaultConfig = flowService.getDefault(flow);
        if(defaultConfig != null) {
            String codeScript = defaultConfig.getDependsFlowCode();
            if(codeScript != null) {
                return (String)ValueUtils.convert(scriptExecutor.execute(codeScript, ctx), String.class);
            }
        }
        return flowCode;
    }

    /**
     * Start data for the step after INIT, or null when the flow has no default config.
     */
    private String getStartNodeData(String flowCode, String flow) {
        FlowDefaultConfig defaultConfig = flowService.getDefault(flow);
        if(defaultConfig != null) {
            return defaultConfig.getStartNodeData();
        }
        return null;
    }

    private String getDefaultCheckNode(String flowCode, String flow) {
        FlowDefaultConfig defaultConfig = flowService.getDefault(flow);
        if(defaultConfig != null) {
            return defaultConfig.getCheckNode();
        }
        return null;
    }

    private String getDefaultTrackData(String flowCode, String flow) {
        FlowDefaultConfig defaultConfig = flowService.getDefault(flow);
        if(defaultConfig != null) {
            return defaultConfig.getTrackData();
        }
        return null;
    }

    /**
     * Evaluates every candidate's condition instead of stopping at the first match; at most one
     * config without a condition and at most one matching conditional config are allowed, and a
     * second of either kind throws. A match wins over the default: {cond true, no cond} gives the
     * conditional config, {cond false, no cond} gives the default, and {cond false} alone gives
     * null. An empty list gives EMPTY.
     */
    private FlowNextConfig getNextFlowConfig(String flow, String nodeName, FlowContext ctx) throws Exception {
        List<FlowNextConfig> cfgs = flowService.getFlowConfigs(flow, nodeName);
        if(cfgs.isEmpty()) {
            return FlowNextConfig.EMPTY;
        }

        FlowNextConfig conditionCfg = null;
        FlowNextConfig defaultCfg = null;
        for(FlowNextConfig cfg : cfgs) {
            String conditionScript = cfg.getCond();
            boolean scriptNotEmpty = StringUtils.hasText(conditionScript);
            if (!scriptNotEmpty) {
                if (defaultCfg == null) {
                    defaultCfg = cfg;
                } else {
                    throw new RuntimeException("流程【" + cfg.getFlow() + "】的下个节点配置重复：有多个满足条件的默认配置[" + cfg.getFlow() + ", " + defaultCfg.getFlow() + "]");
                }
            }

            if (scriptNotEmpty) {
                boolean predicate = (Boolean) ValueUtils.convert(condScriptExecutor.execute(conditionScript, ctx), boolean.class);
                if (predicate) {
                    if (conditionCfg == null) {
                        conditionCfg = cfg;
                    } else {
                        throw new RuntimeException("流程【" + cfg.getFlow() + "】的下个节点配置重复：有多个满足条件的配置[" + conditionScript + ", " + conditionCfg.getCond() + "]");
                    }
                }
            }
        }

        if(conditionCfg != null) {
            return conditionCfg;
        } else if(defaultCfg != null) {
            return defaultCfg;
        }
        return null;
    }

    /**
     * Only an isAtomic value of exactly 1 counts; null or any other number means the step is
     * committed.
     */
    private boolean isAtomic(FlowNextConfig cfg) {
        if(cfg != null) {
            return Integer.valueOf(1).equals(cfg.getIsAtomic());
        }
        return false;
    }

    /**
     * Public so that callers can test a stored node against END; a null node is not END.
     */
    public boolean isEnd(String node) {
        return CommonFlowNode.END.name().equals(node);
    }

    private boolean isInit(String node) {
        return CommonFlowNode.INIT.name().equals(node);
    }

    private boolean isStart(String node) {
        return CommonFlowNode.START.name().equals(node);
    }

    /**
     * Only a DefaultFlowService supplies one; any other service, or none, gives null.
     */
    IFlowAware getFlowAware() {
        if(flowService != null &&  flowService instanceof DefaultFlowService) {
            return ((DefaultFlowService)flowService).getFlowAware();
        }
        return null;
    }

    /**
     * Key format is code&flow, for example 1001&PAY; the key is interned, so equal keys are one
     * shared String instance.
     */
    protected String getCacheKey(String flowCode, String flow){
        return (flowCode + "&" + flow).intern();
    }
}
