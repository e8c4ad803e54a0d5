/*
 * Stores and reads the state of running flows in three tables through mappers. Task rows hold a
 * flow's status, run rows hold the node a flow stands at with its run data, and track rows count
 * how often each node ran. Writes are gathered per flow into batch inserts or updates, each in a
 * new transaction of its own, and most writes are serialized on interned lock strings built from
 * the method name and keys. An optional IFlowAware hook may amend queries and new rows. Flow
 * configs load lazily into four in-memory maps, and a memory cache-clear event resets them.
 */
package com.calvatro.util.flow.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calvatro.db.mybatis.BatchInsertParam;
import com.calvatro.db.mybatis.BatchUpdateParam;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.db.mybatis.UpdateFieldParam;
import com.calvatro.project.component.cache.event.CacheClearEvent;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.util.flow.CommonFlowNode;
import com.calvatro.util.flow.FlowTaskStatus;
import com.calvatro.util.flow.core.mapper.FlowRunMapper;
import com.calvatro.util.flow.core.mapper.FlowRunTrackMapper;
import com.calvatro.util.flow.core.mapper.FlowTaskMapper;
import com.calvatro.util.flow.core.model.FlowDefaultConfig;
import com.calvatro.util.flow.core.model.FlowErrorConfig;
import com.calvatro.util.flow.core.model.FlowNextConfig;
import com.calvatro.util.flow.core.model.FlowNodeConfig;
import com.calvatro.util.flow.core.model.FlowRun;
import com.calvatro.util.flow.core.model.FlowRunTrack;
import com.calvatro.util.flow.core.model.FlowTask;
import com.calvatro.util.flow.core.model.MarkFlowTask;
import com.calvatro.util.flow.core.model.TaskFlowTask;
import com.calvatro.util.flow.core.model.TrackFlowTask;
import com.calvatro.util.flow.event.FlowStatusEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;

public class DefaultFlowService implements IFlowService {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Resource
	private IFlowConfigLoader flowConfigLoader;
	
	@Resource
	private FlowRunMapper flowRunMapper;
	
	@Resource
	private FlowRunTrackMapper flowRunTrackMapper;
	
	@Resource
	private FlowTaskMapper flowTaskMapper;
	
	@Resource
	private ApplicationEventPublisher eventPublisher;
	
	/**
	 * begin, commit and rollback call this directly, so it must be set through
	 * setTransactionManager before any write method runs.
	 */
	private PlatformTransactionManager tx;
	
	/**
	 * Resolved once when the service is built; new task and track rows store it as is, and new run
	 * rows store it with the thread id appended.
	 */
	private String serverIp = OdyHelper.getLocalIp();
	
	/**
	 * Optional; when it is null, every hook call in this class is skipped.
	 */
	private IFlowAware flowAware;
	
	/**
	 * Next configs grouped by flow; this and the three maps below stay null until first use and go
	 * back to null when the cache is cleared.
	 */
	private Map<String, List<FlowNextConfig>> cacheConfigs;
	private Map<String, List<FlowErrorConfig>> cacheErrorConfigs;
	/**
	 * Holds one default config per flow, while node configs are keyed by node name.
	 */
	private Map<String, FlowDefaultConfig> cacheDefaultConfigs;
	private Map<String, FlowNodeConfig> cacheNodeConfigs;
	
	public IFlowAware getFlowAware() {
		return flowAware;
	}

	public void setFlowAware(IFlowAware flowAware) {
		this.flowAware = flowAware;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.tx = transactionManager;
	}
	
	/**
	 * A flow with no task row has a null status and gives false.
	 */
	@Override
	public boolean isSlowFlow(String flowCode, String flow) {
		Integer status = this.getFlowStatus(flowCode, flow);
		return status != null && FlowTaskStatus.SLOW.get() == status;
	}
	
	/**
	 * Reads only the status column of the undeleted task rows for the pair; with several rows the
	 * first one returned wins, and with none the result is null.
	 */
	@Override
	public Integer getFlowStatus(String flowCode, String flow) {
		Assert.notNull(flowCode, "Parameter flowCode is required");
		Assert.notNull(flow, "Parameter flow is required");
		QueryParam q = new QueryParam("status").eq("isDeleted", 0);
		q.eq("flowCode", flowCode).eq("flow", flow);
		if(flowAware != null) {
			flowAware.onQueryTask(q);
		}
		List<Integer> list = this.flowTaskMapper.listForInteger(q);
		if(list.isEmpty()) {
			return null;
		} else {
			return list.get(0);
		}
	}
	
	/**
	 * Each status change passes a guard on the current status, so only rows in an allowed source
	 * state move; e.g. slowFlow turns RUNNABLE into SLOW and leaves a STOP row alone.
	 */
	@Override
	public void slowFlow(String flowCode, String flow) {
		this.doChangeFlowStatus(flowCode, flow, FlowTaskStatus.SLOW.get(), up -> {
			up.eq("status", FlowTaskStatus.RUNNABLE.get());
		});
	}
	@Override
	public void speedFlow(String flowCode, String flow) {
		this.doChangeFlowStatus(flowCode, flow, FlowTaskStatus.RUNNABLE.get(), up -> {
			up.eq("status", FlowTaskStatus.SLOW.get());
		});
	}
	@Override
	public void pauseFlow(String flowCode, String flow) {
		this.doChangeFlowStatus(flowCode, flow, FlowTaskStatus.STOP.get(), up -> {
			up.in("status", new Integer[]{FlowTaskStatus.SLOW.get(), FlowTaskStatus.RUNNABLE.get()});
		});
	}
	@Override
	public void resumeFlow(String flowCode, String flow) {
		this.doChangeFlowStatus(flowCode, flow, FlowTaskStatus.RUNNABLE.get(), up -> {
			up.eq("status", FlowTaskStatus.STOP.get());
		});
	}
	/**
	 * END is reached from SLOW, RUNNABLE or STOP; a row already at END is left as it is.
	 */
	@Override
	public void finishFlow(String flowCode, String flow) {
		this.doChangeFlowStatus(flowCode, flow, FlowTaskStatus.END.get(), up -> {
			up.in("status", new Integer[]{FlowTaskStatus.SLOW.get(), FlowTaskStatus.RUNNABLE.get(), FlowTaskStatus.STOP.get()});
		});
	}
	
	/**
	 * Soft-deletes by setting isDeleted to 1 on the task rows of all given codes in one flow; its
	 * lock key holds only the flow, so it does not share a lock with status changes.
	 */
	@Override
	public void deleteFlow(String[] flowCodes, String flow) {
		Assert.notEmpty(flowCodes, "Parameter flowCodes cannot be empty");
		synchronized (this.getLockKey("deleteFlow", flow)) {
			TransactionStatus txStatus = this.begin();
			try {
				UpdateFieldParam p = new UpdateFieldParam("isDeleted", 1).withSkipNullValueFilter(true);
				p.in("flowCode", flowCodes).eq("flow",  flow);
				if(flowAware != null) {
					flowAware.onQueryTask(p);
				}
				this.flowTaskMapper.updateField(p);
				this.commit(txStatus);
			} catch(RuntimeException e) {
				this.rollback(txStatus);
				throw e;
			}
		}
	}
	
	/**
	 * The row filter is built in order: code and flow, then the hook, then the status guard. The
	 * event is published only after the commit, and it is published even when the guard matched no
	 * row. A failed update rolls back, publishes nothing and rethrows.
	 */
	private void doChangeFlowStatus(String flowCode, String flow, int status, Consumer<UpdateFieldParam> consumer) {
		Assert.notNull(flowCode, "Parameter flowCode is required");
		synchronized (this.getLockKey("doChangeFlowStatus", flowCode, flow)) {
			TransactionStatus txStatus = this.begin();
			try {
				UpdateFieldParam p = new UpdateFieldParam("status", status).withSkipNullValueFilter(true);
				p.eq("flowCode", flowCode).eq("flow",  flow);
				if(flowAware != null) {
					flowAware.onQueryTask(p);
				}
				if(consumer != null) {
					consumer.accept(p);
				}
				this.flowTaskMapper.updateField(p);
				this.commit(txStatus);
				eventPublisher.publishEvent(new FlowStatusEvent(flowCode, flow, FlowTaskStatus.of(status)));
			} catch(RuntimeException e) {
				this.rollback(txStatus);
				throw e;
			}
		}
	}
	
	/**
	 * Reads the node column of the undeleted run row for the pair.
	 */
	@Override
	public String getRunNode(String flowCode, String flow) {
		QueryParam q = new QueryParam("node").eq("isDeleted", 0).eq("flowCode", flowCode).eq("flow",  flow);
		if(flowAware != null) {
			flowAware.onQueryRun(q);
		}
		return this.flowRunMapper.getForString(q);
	}
	
	/**
	 * Counts the undeleted run rows of the code in the given flows whose node is not END; zero
	 * means ended, so flows with no run row at all also count as ended.
	 */
	@Override
	public boolean isFlowEnd(String flowCode, List<String> flows) {
		QueryParam q = new QueryParam().selectAll().eq("isDeleted", 0).eq("flowCode", flowCode).in("flow",  flows);
		q.neq("node", CommonFlowNode.END.name());
		if(flowAware != null) {
			flowAware.onQueryRun(q);
		}
		Integer count = this.flowRunMapper.count(q);
		return count.intValue() == 0;
	}
	
	@Override
	public FlowRun getFlowByCode(String flowCode, String flow) {
		QueryParam q = new QueryParam().selectAll().eq("isDeleted", 0).eq("flowCode", flowCode).eq("flow",  flow);
		if(flowAware != null) {
			flowAware.onQueryRun(q);
		}
		return this.flowRunMapper.get(q);
	}
	
	@Override
	public List<FlowRunTrack> listFlowTrack(String flowCode, String flow) {
		QueryParam q = new QueryParam().selectAll().eq("isDeleted", 0).eq("flowCode", flowCode).eq("flow",  flow);
		if(flowAware != null) {
			flowAware.onQueryRun(q);
		}
		return this.flowRunTrackMapper.list(q);
	}
	
	/**
	 * Inserts a task row for each code-and-flow pair that has no undeleted task yet; existing rows
	 * are not touched, so repeating a call adds nothing. A single task locks its own pair's key; a
	 * batch locks the whole service instance.
	 */
	@Override
	public void taskFlow(List<TaskFlowTask> tasks) {
		Object lock = tasks.size() == 1 ? this.getLockKey("taskFlow", 
				tasks.get(0).getFlowCode(), tasks.get(0).getFlow()) : this;
		synchronized (lock) {
			Map<String, List<String>> taskFlowAndCodes = Maps.newHashMap();
			List<FlowTask> preAddList = Lists.newArrayList();
			Set<String> checkRepeat = Sets.newHashSetWithExpectedSize(tasks.size());
			for(TaskFlowTask task : tasks) {
				String flowCode = task.getFlowCode();
				String repeatKey = flowCode + task.getFlow();
				if(checkRepeat.contains(repeatKey)) {
					continue;
				}
				checkRepeat.add(repeatKey);
				// Codes are grouped by flow so that one query per flow loads the rows that already
				// exist.
				List<String> codes = taskFlowAndCodes.get(task.getFlow());
				if(codes == null) {
					codes = Lists.newArrayList();
					taskFlowAndCodes.put(task.getFlow(), codes);
				}
				if(!codes.contains(flowCode)) {
					codes.add(flowCode);
				}
			}
			if(!taskFlowAndCodes.isEmpty()) {
				for(Entry<String, List<String>> entry : taskFlowAndCodes.entrySet()) {
					// Only flowCode and flow are selected, which is all the existence check needs.
					QueryParam param = new QueryParam("flowCode", "flow").eq("flow", entry.getKey());
					param.in("flowCode", entry.getValue()).eq("isDeleted", 0);
					if(flowAware != null) {
						flowAware.onQueryTask(param);
					}
					List<FlowTask> list = this.flowTaskMapper.list(param);
					// Every input task with this flow is checked, including duplicates skipped
					// above; an added task joins the list, so a repeated key is added once.
					for(TaskFlowTask task : tasks) {
						if(!task.getFlow().equals(entry.getKey())) {
							continue;
						}
						boolean anyMatch = list.stream().anyMatch(item -> item.getFlowCode().equals(task.getFlowCode()));
						if(!anyMatch) {
							// The new row takes the task's status, its flowData as JSON with null
							// map values kept, isDeleted 0 and this server's address; the hook may
							// return a replacement row.
							FlowTask po = new FlowTask();
							po.setFlowCode(task.getFlowCode());
							po.setFlow(task.getFlow());
							po.setFlowData(task.getFlowData() != null ? 
									JSON.toJSONString(task.getFlowData(), SerializerFeature.WriteMapNullValue) : null);
							po.setStatus(task.getStatus().get());
							po.setIsDeleted(0);
							po.setServerIp(this.serverIp);
							if(flowAware != null) {
								po = flowAware.onAddTask(po);
							}
							preAddList.add(po);
							list.add(po);
						}
					}
				}
			}
			
			// All inserts of the batch share one transaction; a failure rolls every row back and
			// rethrows.
			if(!preAddList.isEmpty()) {
				TransactionStatus txStatus = this.begin();
				try {
					this.flowTaskMapper.batchAdd(new BatchInsertParam<>(preAddList));
					this.commit(txStatus);
				} catch(Exception e) {
					this.rollback(txStatus);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Records the node each run now stands at, inserting a run row for a new pair and updating an
	 * existing one. Duplicates in the batch collapse to one task per pair, and the resulting run
	 * is cached in the task context.
	 */
	@Override
	public void markFlow(List<MarkFlowTask> tasks) {
		Object lock = tasks.size() == 1 ? this.getLockKey("refreshFlow", 
				tasks.get(0).getCtx().getFlowCode(), tasks.get(0).getFlow()) : this;
		synchronized (lock) {
			Map<String, List<String>> nullMarkFlowAndCodes = Maps.newHashMap();
			List<MarkFlowTask> nullMarkTasks = Lists.newArrayList();
			List<FlowRun> preAddList = Lists.newArrayList();
			List<FlowRun> preModList = Lists.newArrayList();
			Map<String, MarkFlowTask> checkRepeat = Maps.newLinkedHashMapWithExpectedSize(tasks.size());
			for(MarkFlowTask task : tasks) {
				String flowCode = task.getCtx().getFlowCode();
				String repeatKey = flowCode + task.getFlow();
				MarkFlowTask exist = checkRepeat.get(repeatKey);
				if(exist != null) {
					// A repeat replaces the kept task when its node is END or its addTime is
					// later. For example, with addTime 100 kept, a repeat at 90 on another node is
					// skipped, while a repeat at 90 on END replaces it; replace keeps the key's
					// first-seen position.
					if(!CommonFlowNode.END.name().equals(task.getNode()) && task.getAddTime() <= exist.getAddTime()) {
						logger.info("Skip mark flow: " + task);
						continue;
					} else {
						checkRepeat.replace(repeatKey, task);
						continue;
					}
				}
				checkRepeat.put(repeatKey, task);
			}
			for(MarkFlowTask task : checkRepeat.values()) {
				String flowCode = task.getCtx().getFlowCode();
				// A run cached under "_FlowRun" is reused without a query when its flow matches;
				// otherwise the task joins the per-flow lookup below.
				FlowRun run = (FlowRun) task.getCtx().getCacheData("_FlowRun");
				if(run == null || !run.getFlow().equals(task.getFlow())) {
					List<String> codes = nullMarkFlowAndCodes.computeIfAbsent(task.getFlow(), k -> Lists.newArrayList());
					if(!codes.contains(flowCode)) {
						codes.add(flowCode);
					}
					nullMarkTasks.add(task);
					continue;
				}
				String dataJson = task.getCtx().getRunData() != null ? 
						JSON.toJSONString(task.getCtx().getRunData(), SerializerFeature.WriteMapNullValue) : null;
				putMarkTaskInModList(task, run, preModList, dataJson);
			}
			
			if(!nullMarkFlowAndCodes.isEmpty()) {
				for(Entry<String, List<String>> entry : nullMarkFlowAndCodes.entrySet()) {
					// Loads the existing runs of this flow for the collected codes; a matching
					// code turns the task into an update of that row.
					QueryParam param = new QueryParam("flowCode", "flow", "runData").eq("flow", entry.getKey());
					param.in("flowCode", entry.getValue()).eq("isDeleted", 0);
					if(flowAware != null) {
						flowAware.onQueryRun(param);
					}
					List<FlowRun> list = this.flowRunMapper.list(param);
					for(MarkFlowTask task : nullMarkTasks) {
						if(!entry.getKey().equals(task.getFlow())) {
							continue;
						}
						String dataJson = task.getCtx().getRunData() != null ? 
								JSON.toJSONString(task.getCtx().getRunData(), SerializerFeature.WriteMapNullValue) : null;
						boolean matches = false;
						for(FlowRun run : list) {
							if(run.getFlowCode().equals(task.getCtx().getFlowCode())) {
								matches = true;
								putMarkTaskInModList(task, run, preModList, dataJson);
								break;
							}
						}
						if(!matches) {
							// No run row exists yet, so one is built from the task; its server
							// field is this address plus the thread id, e.g. the address followed
							// by "-42".
							FlowRun run = new FlowRun();
							run.setFlowCode(task.getCtx().getFlowCode());
							run.setFlow(task.getFlow());
							run.setNode(task.getNode());
							run.setNodeData(task.getNodeData());
							run.setRunData(dataJson);
							run.setIsDeleted(0);
							run.setServerIp(this.serverIp + "-" + Thread.currentThread().getId());
							if(flowAware != null) {
								run = flowAware.onAddRun(run);
							}
							preAddList.add(run);
							// Caching the new run lets a later mark of the same context take the
							// update path without a query.
							task.getCtx().setCacheData("_FlowRun", run);
						}
					}
				}
			}
			// Inserts and updates commit together in one new transaction, or roll back together
			// and rethrow.
			if(!preAddList.isEmpty() || !preModList.isEmpty()) {
				TransactionStatus txStatus = this.begin();
				try {
					if(!preAddList.isEmpty()) {
						this.flowRunMapper.batchAdd(new BatchInsertParam<>(preAddList));
					}
					if(!preModList.isEmpty()) {
						// The update matches rows by flow and flowCode and writes node, nodeData and
						// runData.
						BatchUpdateParam param = new BatchUpdateParam<>(preModList, true);
						param.withUpdateFields("node", "nodeData", "runData");
						param.eqField("flow").eqField("flowCode");
						if(flowAware != null) {
							flowAware.onQueryRun(param);
						}
						this.flowRunMapper.batchUpdate(param);
					}
					this.commit(txStatus);
				} catch(Exception e) {
					this.rollback(txStatus);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Run data is replaced only when the new JSON is non-null and differs, so a null run data
	 * keeps the stored value. The node is then set, the run is queued for update and it is cached
	 * in the context for the next mark.
	 */
	private void putMarkTaskInModList(MarkFlowTask task, FlowRun run, List<FlowRun> preModList, String dataJson) {
		if(dataJson != null && !dataJson.equals(run.getRunData())) {
			run.setRunData(dataJson);
		}
		// A run that stops again at the node it stands at keeps that node's data, such as the join
		// list that FORK wrote before the run's closing mark.
		if(!task.getNode().equals(run.getNode())) {
			run.setNodeData(task.getNodeData());
		}
		run.setNode(task.getNode());
		preModList.add(run);
		task.getCtx().setCacheData("_FlowRun", run);
	}
	
	/**
	 * Counts executions per node. A task on the same flow, code and node as the latest track
	 * raises its execTimes and sets lastExecTime and trackData; any other node starts a new row.
	 * For example, a latest track on node N with execTimes 2 goes to 3 for a task on N, while a
	 * task on M adds a row with execTimes 1. Unlike the other writes, this one takes no lock.
	 */
	@Override
	public void trackFlow(List<TrackFlowTask> tasks) {
		Map<String, List<String>> nullTrackFlowAndCodes = Maps.newHashMap();
		List<TrackFlowTask> nullTrackTasks = Lists.newArrayList();
		List<FlowRunTrack> preAddList = Lists.newArrayList();
		List<FlowRunTrack> preModList = Lists.newArrayList();
		for(TrackFlowTask task : tasks) {
			String flowCode = task.getCtx().getFlowCode();
			//使用缓存里的FlowRunTrack
			FlowRunTrack track = (FlowRunTrack) task.getCtx().getCacheData("_FlowRunTrack");
			// A context without a cached track is grouped by flow so that one query per flow loads
			// the latest tracks.
			if(track == null) {
				List<String> codes = nullTrackFlowAndCodes.get(task.getFlow());
				if(codes == null) {
					codes = Lists.newArrayList();
					nullTrackFlowAndCodes.put(task.getFlow(), codes);
				}
				if(!codes.contains(flowCode)) {
					codes.add(flowCode);
				}
				nullTrackTasks.add(task);
				continue;
			}
			if(!this.putTrackTaskInAddListOrModList(task, track, preAddList, preModList)) {
				FlowRunTrack newTrack = this.createFlowRunTrack(task);
				preAddList.add(newTrack);
				task.getCtx().setCacheData("_FlowRunTrack", newTrack);
			}
		}
		
		if(!nullTrackFlowAndCodes.isEmpty()) {
			// load the latest track (max id) of each flow and flowCode
			for(Entry<String, List<String>> entry : nullTrackFlowAndCodes.entrySet()) {
				// The subquery yields the max id per flow and code, and the join keeps only those
				// rows; the hook is applied to the subquery only, and the selected columns leave
				// out trackData.
				EntityQueryParam param = new EntityQueryParam(FlowRunTrack.class, "a").selects("flowCode", 
						"execTimes", "flow", "node", "firstExecTime", "lastExecTime");
				EntityQueryParam subQuery = new EntityQueryParam(FlowRunTrack.class, "b")
						.select("max(${id})", "id").eq("flow", entry.getKey());
				subQuery.in("flowCode", entry.getValue()).eq("isDeleted", 0);
				subQuery.groupBy("flow", "flowCode");
				param.joinSubQuery(subQuery).on("id", "id");
				if(flowAware != null) {
					flowAware.onQueryRunTrack(subQuery);
				}
				List<FlowRunTrack> tracks = this.flowRunTrackMapper.list(param);
				for(TrackFlowTask task : nullTrackTasks) {
					if(!task.getFlow().equals(entry.getKey())) {
						continue;
					}
					boolean matches = false;
					for(FlowRunTrack track : tracks) { 
						if(track.getFlowCode().equals(task.getCtx().getFlowCode())) {
							matches = this.putTrackTaskInAddListOrModList(task, track, preAddList, preModList);
							break;
						}
					}
					// No latest track, or one on another node, so a new track row starts for this
					// node.
					if(!matches) {
						FlowRunTrack newTrack = this.createFlowRunTrack(task);
						preAddList.add(newTrack);
						task.getCtx().setCacheData("_FlowRunTrack", newTrack);
					}
				}
			}
		}
		
		if(!preAddList.isEmpty() || !preModList.isEmpty()) {
			TransactionStatus txStatus = this.begin();
			try {
				if(!preAddList.isEmpty()) {
					this.flowRunTrackMapper.batchAdd(new BatchInsertParam<>(preAddList));
				}
				if(!preModList.isEmpty()) {
					// Tracks that were counted up are written back; firstExecTime is never changed
					// by a count, which is why it can help identify the row.
					BatchUpdateParam param = new BatchUpdateParam<>(preModList);
					param.withUpdateFields("execTimes", "lastExecTime", "trackData");
					// The update matches by flow, flowCode, node and first execution time, so an
					// earlier row of the same node keeps its own figures.
					param.eqField("flow").eqField("flowCode").eqField("node").eqField("firstExecTime");
					if(flowAware != null) {
						flowAware.onQueryRunTrack(param);
					}
					this.flowRunTrackMapper.batchUpdate(param);
				}
				this.commit(txStatus);
			} catch(Exception e) {
				this.rollback(txStatus);
				throw e;
			}
		}
	}
	
	/**
	 * The new track starts with execTimes 1 and firstExecTime set from the task; lastExecTime
	 * stays unset until the next run on the same node.
	 */
	private FlowRunTrack createFlowRunTrack(TrackFlowTask task) {
		FlowRunTrack track = new FlowRunTrack();
		track.setFlowCode(task.getCtx().getFlowCode());
		track.setFlow(task.getFlow());
		track.setNode(task.getNode());
		track.setTrackData(task.getTrackData());
		track.setFirstExecTime(task.getExecTime());
		track.setExecTimes(1);
		track.setIsDeleted(0);
		track.setServerIp(serverIp);
		if(flowAware != null) {
			track = flowAware.onAddRunTrack(track);
		}
		return track;
	}
	
	/**
	 * The match needs the same flow, code and node. On a match the given track is changed in place
	 * and cached, so a cached track carries its running count into later calls.
	 */
	private boolean putTrackTaskInAddListOrModList(TrackFlowTask task, FlowRunTrack track, 
			List<FlowRunTrack> preAddList, List<FlowRunTrack> preModList) {
		if(track.getFlow().equals(task.getFlow()) && track.getFlowCode().equals(task.getCtx().getFlowCode()) 
				&& track.getNode().equals(task.getNode())) {
			track.setLastExecTime(task.getExecTime());
			track.setExecTimes(track.getExecTimes() + 1);
			track.setTrackData(task.getTrackData());
			preModList.add(track);
			task.getCtx().setCacheData("_FlowRunTrack", track);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns a new list holding the flow's next configs whose node equals the given node.
	 */
	@Override
	public List<FlowNextConfig> getFlowConfigs(String flow, String node) {
		List<FlowNextConfig> flows = Lists.newArrayList();
		// A flow without next configs yields an empty list.
		for(FlowNextConfig cfg : loadAndCacheConfig().getOrDefault(flow, Collections.emptyList())) {
			if(cfg.getNode().equals(node)) {
				flows.add(cfg);
			}
		}
		return flows;
	}
	
	/**
	 * The first error config of the flow whose node matches wins; otherwise the default config's
	 * flow and error node are used, and the result is null when neither exists.
	 */
	@Override
	public NextFlow getErrorFlow(String flow, String node) {
		List<FlowErrorConfig> cfgs = loadAndCacheErrorConfig().get(flow);
		if(cfgs != null) {
			for(FlowErrorConfig cfg : cfgs) {
				if(cfg.getNode().equals(node)) {
					return new NextFlow(cfg.getErrorFlow(), cfg.getErrorNode());
				}
			}
		}
		FlowDefaultConfig defaultCfg = this.getDefault(flow);
		if(defaultCfg != null) {
			return new NextFlow(defaultCfg.getFlow(), defaultCfg.getErrorNode());
		}
		return null;
	}
	
	@Override
	public FlowDefaultConfig getDefault(String flow) {
		return loadAndCacheDefaultConfig().get(flow);
	}
	
	@Override
	public FlowNodeConfig getNode(String node) {
		return this.loadAndCacheNodeConfig().get(node);
	}
	
	/**
	 * The field is read once into a local, so a clearCache that runs at the same time cannot make
	 * this return null; two threads may both load, and the last assignment stays.
	 */
	private Map<String, List<FlowNextConfig>> loadAndCacheConfig() {
		Map<String, List<FlowNextConfig>> cached = cacheConfigs;
		if(cached == null) {
			List<FlowNextConfig> configs = flowConfigLoader.list(param -> {
				if(flowAware != null) {
					flowAware.onQueryConfig(param);
				}
			});
			cacheConfigs = cached = configs.stream().collect(Collectors.groupingBy(FlowNextConfig::getFlow));
		}
		return cached;
	}
	
	private Map<String, List<FlowErrorConfig>> loadAndCacheErrorConfig() {
		Map<String, List<FlowErrorConfig>> cached = cacheErrorConfigs;
		if(cached == null) {
			List<FlowErrorConfig> configs = flowConfigLoader.listErrors(param -> {
				if(flowAware != null) {
					flowAware.onQueryConfig(param);
				}
			});
			cacheErrorConfigs = cached = configs.stream().collect(Collectors.groupingBy(FlowErrorConfig::getFlow));
		}
		return cached;
	}
	
	private Map<String, FlowDefaultConfig> loadAndCacheDefaultConfig() {
		Map<String, FlowDefaultConfig> cached = cacheDefaultConfigs;
		if(cached == null) {
			List<FlowDefaultConfig> configs = flowConfigLoader.listDefaults(param -> {
				if(flowAware != null) {
					flowAware.onQueryConfig(param);
				}
			});
			// Collectors.toMap throws IllegalStateException on a repeated key, so two default
			// configs for one flow make the load fail; node configs below behave the same way.
			cacheDefaultConfigs = cached = configs.stream().collect(Collectors.toMap(FlowDefaultConfig::getFlow, Function.identity()));
		}
		return cached;
	}
	
	private Map<String, FlowNodeConfig> loadAndCacheNodeConfig() {
		Map<String, FlowNodeConfig> cached = cacheNodeConfigs;
		if(cached == null) {
			List<FlowNodeConfig> configs = flowConfigLoader.listNodes(param -> {
				if(flowAware != null) {
					flowAware.onQueryConfig(param);
				}
			});
			cacheNodeConfigs = cached = configs.stream().collect(Collectors.toMap(FlowNodeConfig::getNode, Function.identity()));
		}
		return cached;
	}
	
	/**
	 * Only memory-type events clear the maps, and the next getter call then reloads from the
	 * loader.
	 */
	@EventListener(CacheClearEvent.class)
	public void clearCache(CacheClearEvent event) {
		if(event.getType().isMemory()) {
			cacheConfigs = null;
			cacheErrorConfigs = null;
			cacheDefaultConfigs = null;
			cacheNodeConfigs = null;
		}
	}
	
	/**
	 * REQUIRES_NEW suspends any transaction of the caller, so these writes commit or roll back on
	 * their own.
	 */
	private TransactionStatus begin() {
		TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		return tx.getTransaction(txDefinition);
	}
	
	private void commit(TransactionStatus status) {
		tx.commit(status);
	}
	
	private void rollback(TransactionStatus status) {
		tx.rollback(status);
	}
	
	/**
	 * Joins the parts with a leading underscore each and interns the result, so equal keys are the
	 * same String object and can serve as a lock; e.g. the parts "doChangeFlowStatus", "A1", "F"
	 * give "_doChangeFlowStatus_A1_F".
	 */
	private String getLockKey(String ... objs) {
		StringBuilder buff = new StringBuilder();
		for(String obj : objs) {
			buff.append("_");
			buff.append(obj);
		}
		return buff.toString().intern();
	}
	
}
