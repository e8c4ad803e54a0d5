/*
 * Tracks execution status per flow code and flow pair, and switches flows between slow and normal
 * mode through FlowManager. Each monitor(ctx) call creates or updates a FlowItemStatus in a
 * concurrent map keyed by getKey, counts repeated visits to the same node, and calls slowFlow or
 * speedFlow once a threshold is reached. monitorEnd(ctx) marks the item as not running, and every
 * 60th call first purges items that have been idle too long. The daemon thread start() runs scans
 * running items every 30 seconds and interrupts any whose last execution is too old. Getters
 * expose counters and an optionally filtered view of the statuses.
 */
package com.calvatro.util.flow.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.util.flow.FlowContext;
import com.calvatro.util.flow.FlowManager;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowMonitor {
  private Logger logger = LoggerFactory.getLogger(getClass());
  private FlowManager flowMgr;
  private Instant startTime;
  private Instant lastExecTime;

  /**
   * Incremented only by monitorEnd; its value decides when the periodic purge runs.
   */
  private final AtomicLong totalExecTimes = new AtomicLong();

  /**
   * Holds the size of the collection last returned by getItemStatus, not a live count of the map.
   */
  private int currentTasks;

  /**
   * Entries appear in monitor and disappear when a context ends or when clear finds them idle.
   */
  private Map<String, FlowItemStatus> itemStatuses = Maps.newConcurrentMap();

  /**
   * Filter used by getItemStatus; null means flow code is not filtered.
   */
  private String filterFlowCode;

  private String filterFlow;


  /**
   * Static, so it is shared by all instances; each construction replaces it with the newest
   * monitor's thread.
   */
  private static Thread monitorThread = null;

  /**
   * Set only by the shutdown hook; the scan loop checks it before each pass.
   */
  private static volatile boolean cancelTask = false;

  static {
    // The hook sets the flag and then interrupts, so a scan thread asleep in its 30-second pause
    // exits at once instead of finishing the sleep.
    Runtime.getRuntime().addShutdownHook(new Thread(()->{
      cancelTask = true;
      monitorThread.interrupt();
    }));
  }



  /**
   * startTime is recorded before start() and later read by getDurationMinutes and getStartTime.
   */
  public FlowMonitor(FlowManager flowMgr) {
    this.flowMgr = flowMgr;
    startTime = Instant.now();
    start();
  }

  private void start() {
    monitorThread = new Thread(() -> {
      try {
        for (; !cancelTask; ) {
          // Copies the values into an array so the scan works on a snapshot while monitor and
          // clear change the map.
          for (FlowItemStatus itemStatus : itemStatuses.values().toArray(new FlowItemStatus[]{})) {

            // Only items between a monitor and a monitorEnd call have a running flag and a thread
            // reference.
            if (!itemStatus.running || itemStatus.threadRef == null) {
              continue;
            }
            try {
              // The reference is weak, so a finished thread can be collected; a null result means
              // there is nothing to interrupt.
              Thread flowThread = itemStatus.threadRef.get();
              if (flowThread != null) {
                long seconds = Duration.between(itemStatus.getLastExecTime().toInstant(), Instant.now()).getSeconds();
                // The limit is 10000 * 60 = 600000 seconds; an item last updated 700000 seconds
                // ago gets its thread interrupted.
                if (seconds > 10000 * 60) {
                  logger.warn("Flow {}[{}] thread[{}] is timeout, exceed {} seconds", itemStatus.getFlowCode(), itemStatus.getFlow()
                      , flowThread.getName(), seconds);
                  flowThread.interrupt();
                }
              }
            } catch (Exception e) {
              logger.error("写日志时发生异常", e);
            }
          }

          // An interrupt during this sleep leaves both loops through the InterruptedException
          // handler below.
          Thread.sleep(1000 * 30);
        }

      } catch (InterruptedException ignore) {
        logger.info("流程监控线程退出");
      } catch (Throwable e) {
        logger.error("流程监控线程发生异常", e);
      }


    }, "flow-monitor-thread");
    monitorThread.setDaemon(true);
    monitorThread.start();
  }

  /**
   * Changes only the local flag and never calls flowMgr; because keys are unique per pair, at most
   * one item matches.
   */
  public void setSlow(String flowCode, String flow) {

    for (FlowItemStatus status : itemStatuses.values()) {
      if (status.getFlow().equals(flow) && status.getFlowCode().equals(flowCode)) {
        status.setSlow(true);
      }
    }
  }

  public void monitorEnd(FlowContext ctx) {
    long execTimes = totalExecTimes.incrementAndGet();
    lastExecTime = Instant.now();

    // With totalExecTimes at 60, 120, 180 and so on, items idle for more than 1800 seconds are
    // removed before this context is handled.
    if (execTimes % 60 == 0) {
      clear(FlowManager.STATUS_EXPIRED_SECONDS);
    }


    String flowCode = ctx.getFlowCode();
    String flow = ctx.getFlow().name();
    String node = ctx.getCurrentNode();

    // A key that is already gone, such as one removed when its context ended, is ignored.
    FlowItemStatus status = itemStatuses.get(getKey(flowCode, flow));
    if (status != null) {
      status.monitorEnd(node);
    }
  }

  public void monitor(FlowContext ctx) {
    String flowCode = ctx.getFlowCode();
    String flow = ctx.getFlow().name();
    String node = ctx.getCurrentNode();

    // compute on the concurrent map runs this update atomically per key, so two threads cannot
    // both create or advance the same status.
    itemStatuses.compute(getKey(flowCode, flow), (key, itemStatus) -> {

      if (itemStatus != null) {
        if (ctx.isEnd()) {
          // Returning null from compute removes the entry, so an ended context drops its status.
          return null;
        }

        if (ctx.isErrorNode()) {
          // Error nodes leave the counters and the slow state unchanged.
          return itemStatus;
        }

        itemStatus.monitor(node);

        // With getToSlowFlowTimes() = 5 and the same node seen repeatedly, continuousTimes reaches
        // 5, 5 % 5 == 0, and the flow is slowed.
        if (!itemStatus.isSlow() && itemStatus.getContinuousTimes() % flowMgr.getToSlowFlowTimes() == 0) {
          itemStatus.setSlow(true);
          flowMgr.slowFlow(flowCode, ctx.getFlow());
          logger.info("Slow flow {}: {}", flow, flowCode);
        } else if (itemStatus.isSlow() && itemStatus.getContinuousSlowTimes() % 3 == 0 ) {
          itemStatus.setSlow(false);
          flowMgr.speedFlow(flowCode, ctx.getFlow());
          logger.info("Speed flow {}: {}", flow, flowCode);
        }


        return itemStatus;
      } else {
        // A new status starts with execTimes 1 but no running flag or thread reference, so the
        // scanner ignores it until the next monitor call.
        FlowItemStatus status = new FlowItemStatus();
        status.setFlowCode(flowCode);
        status.setFlow(flow);
        status.setCurrentNode(node);
        status.setExecTimes(1);
        status.setFirstExecTime(new Date());
        status.setLastExecTime(new Date());
        status.setSlow(flowMgr.isSlowFlow(flowCode, flowMgr.ofFlow(flow)));

        return status;
      }

    });


  }

  public boolean isSlowStatus(String flowCode, String flow) {
    FlowItemStatus status = itemStatuses.get(getKey(flowCode, flow));
    return status != null ? status.isSlow() : false;
  }

  /**
   * Removing entries while iterating is allowed because the concurrent map's iterator is weakly
   * consistent; each removed item also triggers removeQueueCache.
   */
  public void clear(long expiredSeconds) {
    for (FlowItemStatus status : itemStatuses.values()) {
      long seconds = Duration.between(status.getLastExecTime().toInstant(), Instant.now()).getSeconds();
      if (seconds > expiredSeconds) {
        String key = getKey(status.getFlowCode(), status.getFlow());
        logger.debug("Remove flow item status {} as timeout seconds: {}", key, seconds);
        itemStatuses.remove(key);
        flowMgr.removeQueueCache(status.getFlowCode(), status.getFlow());
      }
    }
  }


  /**
   * Whole minutes since construction, truncated toward zero.
   */
  public long getDurationMinutes() {
    return Duration.between(startTime, Instant.now()).toMinutes();
  }

  public Date getStartTime() {
    if (startTime == null) {
      return null;
    }
    return Date.from(startTime);
  }

  public Date getLastExecTime() {
    if (lastExecTime == null) {
      return null;
    }
    return Date.from(lastExecTime);
  }

  /**
   * Without filters this returns the live map view; otherwise it builds a new list of items that
   * match every non-null filter.
   */
  public Collection<FlowItemStatus> getItemStatus() {
    if (filterFlow == null && filterFlowCode == null) {
      currentTasks = itemStatuses.size();
      return itemStatuses.values();
    }

    List<FlowItemStatus> result = Lists.newArrayList();
    if (filterFlow != null || filterFlowCode != null) {
      for (FlowItemStatus status : itemStatuses.values()) {
        if (filterFlow != null && !status.getFlow().equals(filterFlow)) {
          continue;
        }

        if (filterFlowCode != null && !status.getFlowCode().equals(filterFlowCode)) {
          continue;
        }

        result.add(status);
      }
    }

    currentTasks = result.size();

    return result;
  }

  public int getCurrentTasks() {
    return currentTasks;
  }

  public long getTotalExecTimes() {
    return totalExecTimes.get();
  }

  /**
   * For example, flowCode "A" and flow "B" give the key "A&B".
   */
  private String getKey(String flowCode, String flow) {
    return flowCode + "&" + flow;
  }

  public void setFilterFlowCode(String filterFlowCode) {
    this.filterFlowCode = filterFlowCode;
  }

  public void setFilterFlow(String filterFlow) {
    this.filterFlow = filterFlow;
  }

  /**
   * One record per key, updated inside compute by monitor and outside it by monitorEnd and
   * setSlow.
   */
  public static class FlowItemStatus {
    private WeakReference<Thread> threadRef;
    private String flowCode;
    private String flow;
    private String currentNode;
    private Date firstExecTime;
    private Date lastExecTime;
    private long execTimes;
    /**
     * Counts consecutive same-node visits in normal mode; monitor checks it against the slow
     * threshold.
     */
    private long continuousTimes;
    /**
     * Counts consecutive same-node visits in slow mode; monitor checks it against the speed-up
     * interval of 3.
     */
    private long continuousSlowTimes;

    private boolean slow;
    /**
     * True from monitor until monitorEnd; read by the scan thread.
     */
    private boolean running;


    /**
     * A change of node resets the current mode's counter to 1, and a repeat adds 1. For example,
     * with slow false, nodes A, A, B give continuousTimes n+1, n+2, then 1.
     */
    public void monitor(String node) {
      if (!node.equals(currentNode)) {
        setCurrentNode(node);
        if (slow) {
          setContinuousSlowTimes(1);
        } else {
          setContinuousTimes(1);
        }

      } else {
        if (slow) {
          setContinuousSlowTimes(getContinuousSlowTimes() + 1);
        } else {
          setContinuousTimes(getContinuousTimes() + 1);
        }
      }
      setExecTimes(getExecTimes() + 1);
      setLastExecTime(new Date());

      // Replaced on every call, so the scanner always interrupts the thread that ran the latest
      // step.
      threadRef = new WeakReference<>(Thread.currentThread());
      running = true;
    }


    public void monitorEnd(String node) {
      threadRef = null;
      running = false;
    }


    public String getFlowCode() {
      return flowCode;
    }

    public void setFlowCode(String flowCode) {
      this.flowCode = flowCode;
    }

    public String getFlow() {
      return flow;
    }

    public void setFlow(String flow) {
      this.flow = flow;
    }

    public String getCurrentNode() {
      return currentNode;
    }

    public void setCurrentNode(String currentNode) {
      this.currentNode = currentNode;
    }

    public long getExecTimes() {
      return execTimes;
    }

    public void setExecTimes(long execTimes) {
      this.execTimes = execTimes;
    }

    public Date getFirstExecTime() {
      return firstExecTime;
    }

    public void setFirstExecTime(Date firstExecTime) {
      this.firstExecTime = firstExecTime;
    }

    public Date getLastExecTime() {
      return lastExecTime;
    }

    public void setLastExecTime(Date lastExecTime) {
      this.lastExecTime = lastExecTime;
    }

    public long getContinuousTimes() {
      return continuousTimes;
    }

    public void setContinuousTimes(long continuousTimes) {
      this.continuousTimes = continuousTimes;
    }

    public long getContinuousSlowTimes() {
      return continuousSlowTimes;
    }

    public void setContinuousSlowTimes(long continuousSlowTimes) {
      this.continuousSlowTimes = continuousSlowTimes;
    }

    public boolean isSlow() {
      return slow;
    }

    public void setSlow(boolean slow) {
      this.slow = slow;
    }


  }
}
