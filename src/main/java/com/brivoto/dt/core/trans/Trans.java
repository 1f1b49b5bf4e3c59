/*
 * Runs one batch of a TransMeta flow graph. execute stores the input, then prepareExecution
 * creates one row buffer for each outgoing edge and instantiates every step. startThreads then
 * attaches counting listeners and launches the steps. In Normal mode each step gets its own
 * thread; the two single-threaded modes sort the steps and poll them in turn on one thread. The
 * shared status field drives the single-thread loop and decides the final state, and stopAll can
 * flip it to STOPPED from any thread. prepareExecution must run before startThreads, which reads
 * the steps and rowsets it builds.
 */
package com.brivoto.dt.core.trans;

import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.buffer.BlockingQueueRowSet;
import com.brivoto.dt.core.buffer.IRowSet;
import com.brivoto.dt.core.buffer.SingleRowRowSet;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.exceptions.StackTrace;
import com.brivoto.dt.core.log.DTLogger;
import com.brivoto.dt.core.step.BaseStep;
import com.brivoto.dt.core.step.IStep;
import com.brivoto.dt.core.step.IStepMeta;
import com.brivoto.dt.core.step.Line;
import com.brivoto.dt.core.step.StepIntegration;
import com.brivoto.dt.core.step.StepListener;
import com.brivoto.dt.core.step.StepThread;
import com.brivoto.dt.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Trans  {
	private  TransMeta transMeta; // 转换元数据

	private Long batchId;
	private List<TransListener> transListeners;
	/**
	 * Counts steps that have reported finishing; it is recreated in startThreads, so it is null
	 * until then.
	 */
	private AtomicInteger finishedSteps;
	/**
	 * Counts steps currently between start and finish; the transition from zero to one fires the
	 * trans-active listeners.
	 */
	private AtomicInteger activeSteps;

	private Date startDate;
	private Date endDate;
	private Date currentDate;

	/**
	 * Moves PREPARING, then RUNNING, then FINISHED or STOPPED; the single-thread loop polls it
	 * through isStopped.
	 */
	private TransStatus status = TransStatus.PREPARING;

	/**
	 * steps and rowsets are rebuilt on each prepareExecution; lines refers to the list held by
	 * transMeta.
	 */
	public List<StepIntegration> steps;
	public List<IRowSet> rowsets;
	public List<Line> lines;

	private Message<?> inputData;  //输入数据
	
	private Message<?> outputData;  //输出数据

	private String errorMsg = null;

	/**
	 * VerifyTransRule is registered first, so it is notified before later listeners unless another
	 * is inserted at index 0.
	 */
	public Trans(Long batchId, TransMeta transMeta) {
		this.batchId = batchId;
		this.transMeta = transMeta;
		transListeners = Collections.synchronizedList(new ArrayList<>());
		this.addTransListener(new  VerifyTransRule()); // 添加数据验证的检查
	}

	public void setErrorMsg(String message) {
		this.errorMsg = message;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public TransStatus getStatus() {
		return status;
	}

	private String transLogHeader() {
		return String.format("任务：[%s]批次：[%s]", transMeta.getTransName(), batchId);
	}

	/**
	 * This returns once the threads are launched; it does not wait for any step to finish.
	 */
	public void execute(Message<?> inputData) throws  DTException {
		this.inputData = inputData;
		prepareExecution();
		startThreads();
	}

	/**
	 * The error message and start date are reset here, so a rerun starts from a clean state.
	 */
	public void prepareExecution() throws DTException  {
		DTLogger.info(transLogHeader() + "预备开始执行!");
		this.status = TransStatus.PREPARING;
		this.errorMsg = null;
		this.startDate = new Date();
		steps = new ArrayList<StepIntegration>();
		rowsets = new ArrayList<IRowSet>();
		lines = transMeta.getLines();
		
		//一.生成数据集IRowSet(两两相连的缓冲区)
		//注意:同一个步骤出线N次则生成N个数据集缓冲区
		for (IStepMeta thisStep : transMeta.getSteps()) {
			List<IStepMeta> nextSteps =  transMeta.findNextSteps(thisStep);
			int nrTargets = nextSteps.size();
			// A step with lines to B and C gets two buffers, A→B and A→C, so each downstream step
			// reads its own copy of the stream.
			for (int n = 0; n < nrTargets; n++) {
				IRowSet rowset = null; // 指定目标队列格式的
				switch (this.transMeta.getTransType()) {
				case Normal: // 正常的处理
					rowset = new BlockingQueueRowSet();
					break;
				case SerialSingleThreaded: // 严格按照指定顺序
					rowset = new SingleRowRowSet();
					break;
				case SingleThreaded: // 单线程
					rowset = new BlockingQueueRowSet();
					break;
				default:
					// An unknown mode throws before any step is created, leaving steps empty.
					throw new DTException(transLogHeader() + "未知流程处理模式: " + this.transMeta.getTransType());
				}
				rowset.setFromToByStepCode(thisStep.getStepCode(), nextSteps.get(n).getStepCode());
				this.rowsets.add(rowset);
			}
		}
		DTLogger.info(transLogHeader() + "开始实例化各步骤...");
		//二.实例化所有步骤
		for (IStepMeta thisStep : transMeta.getSteps()) {
			StepIntegration combi = new StepIntegration();
			combi.stepCode = thisStep.getStepCode();
			combi.meta = thisStep;
			// Buffers already exist at this point, because the first loop built them before each
			// step receives this Trans.
			combi.step = thisStep.getStep(thisStep, transMeta, this); // 创建步骤StepInfo
			this.steps.add(combi);
		}
	}

	public void startThreads() throws DTException {
		this.finishedSteps = new AtomicInteger(0); //完成的步骤数
		this.activeSteps = new AtomicInteger(0);   //正在运行的步骤数
		
		DTLogger.info(transLogHeader() + "开始启动各个步骤...");
		// Started listeners fire before any step is marked started, so they always run before
		// transActive.
		this.fireTransStartedListeners(); // 通知开始
		
		// 三. 对各个步骤添加StepListener监听器
		for (int i = 0; i < steps.size(); i++) {
			StepIntegration stepIntegration = steps.get(i);
			IStep step = stepIntegration.step;
			StepListener stepListener = new StepListener() {
				@Override
				public void stepActive(Trans trans, IStep step) {
					// Only the step that moves the count from 0 to 1 fires transActive. If every
					// active step finishes and another then starts, it fires again.
					if (activeSteps.incrementAndGet() == 1) {
						try {
							fireTransActiveListeners();
						} catch (Exception e) {
							DTLogger.error(transLogHeader() + "启动过程报错:" + e);
						}
					}
				}

				@Override
				public void stepFinished(Trans trans, IStep step) {
					// The last step to finish sets the final status. If any error message is
					// present, or stopAll has already stopped the trans, the status is STOPPED
					// rather than FINISHED. Because the check uses >=, extra finish calls after
					// that can fire the finished listeners again.
					if (finishedSteps.incrementAndGet() >= steps.size()) {
						if (StringUtil.isNotEmpty(trans.getErrorMsg()) || Trans.this.isStopped()) {
							Trans.this.setStopped();
						} else
							Trans.this.setFinished(); 
						try {
							fireTransFinishedListeners();
						} catch (Exception e) {
							String errorMsg = transLogHeader() + "结束时报错:" + e;
							step.setErrorsMsg(errorMsg);
							DTLogger.error(errorMsg, e);
						}
					}
					// The counter is decremented after the finish handling, so activeSteps stays
					// at least 1 while the finished listeners run.
					activeSteps.decrementAndGet();
				}
			};
			// 如果Step是BaseStep就在0号位插入StepListener监听器
			if (step instanceof BaseStep) {
				((BaseStep) step).getStepListeners().add(0, stepListener);
			} else {
				step.addStepListener(stepListener);
			}
			// The listener is in place before markStart, so the first step start fires transActive.
			step.markStart();
			step.initBeforeStart();
		}

		//四.根据任务执行模式来不同启动各个步骤线程
		setRunning(); //运行
		switch (transMeta.getTransType()) {
		case Normal: {
			for (int i = 0; i < steps.size(); i++) {
				StepIntegration combi = steps.get(i);
				// Each step gets its own thread, named "batchId - stepCode" for identification in
				// thread dumps.
				StepThread stepThread = new StepThread(combi);
				Thread thread = new Thread(stepThread);
				thread.setName(getBatchId() + " - " + combi.stepCode);
				thread.start();
			}
			break;
		}
		case SerialSingleThreaded:
		case SingleThreaded: {
			//步骤顺序优化，按照数据流向 上游步骤越少越靠前，所以每个步骤都排在它的下游步骤之前
			Collections.sort(steps, Comparator.comparingLong(
					c -> transMeta.getSteps().stream().filter(s -> transMeta.findPrevious(c.meta, s)).count()));
			//开启单线程执行任务
			new Thread(() -> {
				try {
					// Indexed by position in the sorted steps list, not by TransMeta order.
					boolean[] stepDone = new boolean[steps.size()];  // 存储指定的步骤
					int nrDone = 0; // 完成的步骤
					// Each pass gives every unfinished step one chance to read and process a row.
					// Passes repeat until all steps report done or the trans is stopped.
					while (nrDone < steps.size() && !isStopped()) {
						for (int i = 0; i < steps.size() && !isStopped(); i++) {
							StepIntegration integration = steps.get(i);
							if (stepDone[i])continue; // 当前的这一步已经完成
							Message<?> msg = integration.step.getRow(); // 获取一列的数据
							boolean mayProcess = true; // 可否处理,当该节点的上一节点是done状态时,该节点可以处理
							// With no row available, a step may still run with a null message, but
							// only if all its input buffers are done. A step with no inputs always
							// qualifies, because the loop below finds nothing to veto it.
							if (msg==null) { // 没有获取到数据集
								for (IRowSet rowSet:integration.step.getInputRowSets()) { // 遍历所有的输入rowSet
									if (!rowSet.isDone()) { // 有一个当前的输入rowSet没有处理完成
										mayProcess = false;
										break; // 退出当前循环即可
									}
								}
							}
							if (msg!=null || mayProcess) {
								Message<?> newmsg=msg;
								if (msg!=null) {
									// processRow receives a clone, so changes it makes do not
									// touch the message object returned by getRow.
									newmsg=msg.clone();
								}
								boolean ok = integration.step.processRow(integration.meta, newmsg); // 处理
								// A false result means the step has no more work; setOutputDone
								// lets downstream steps see their inputs as done.
								if (!ok) { // 完成
									integration.step.setOutputDone();
									stepDone[i] = true;
									nrDone++;
								}
							}
						}
					}
				} catch (Throwable e) {
					DTLogger.error(transLogHeader() + "任务处理器执行串行时出错", e);
					// The error message and stopAll's STOPPED status make the while loop exit on
					// the next check.
					this.setErrorMsg(transLogHeader() + "任务处理器执行串行时出错:" + StackTrace.getMessage(e));
					this.stopAll();
				} finally {
					// This runs on both normal and failed completion, so every step is disposed
					// and marked stopped exactly once from this thread.
					for (int i = 0; i < steps.size(); i++) { // 释放资源
						StepIntegration combi = steps.get(i);
						combi.step.dispose(combi.meta);
						combi.step.markStop();
					}
				}
			}).start();
			break;
		}

		default:
			break;
		}	
	}

	/**
	 * Builds a new list of the buffers leaving the given step code; it is empty when nothing
	 * matches. It needs prepareExecution first, because rowsets is null before that.
	 */
	public List<IRowSet> findRowSetFrom(String previousName) {
		List<IRowSet> rowset = new ArrayList<>();
		rowsets.forEach(r -> {
			if (r.getFormStepCode() != null && r.getFormStepCode().equals(previousName))
				rowset.add(r);
		});
		return rowset;
	}

	/**
	 * Same as findRowSetFrom, but matches on the buffer's target step code.
	 */
	public List<IRowSet> findRowSetTo(String nextName) {
		List<IRowSet> rowset = new ArrayList<>();
		rowsets.forEach(r -> {
			if (r.getToStepCode() != null && r.getToStepCode().equals(nextName))
				rowset.add(r);
		});
		return rowset;
	}

	public void setRunning() {
		this.status = TransStatus.RUNNING;
	}

	/**
	 * endDate is set here and in setStopped, so it marks whichever terminal state came last.
	 */
	public void setFinished() {
		this.endDate = new Date();
		this.status = TransStatus.FINISHED;
	}

	public void setStopped() {
		this.endDate = new Date();
		this.status = TransStatus.STOPPED;
	}

	public boolean isRunning() {
		return this.status.equals(TransStatus.RUNNING);
	}

	public boolean isStopped() {
		return this.status.equals(TransStatus.STOPPED);
	}

	public boolean isFinished() {
		return this.status.equals(TransStatus.FINISHED);
	}

	/**
	 * This does nothing before prepareExecution. Otherwise it flags each step and sets STOPPED at
	 * once, without waiting for the step threads.
	 */
	public void stopAll() {
		if (steps==null)return;
		this.steps.forEach(combi -> {
			stopStep(combi);
		});
		this.setStopped();
	}
	
	public void stopStep(StepIntegration combi) {
		IStep step = combi.step;
		// This only sets the step's stop flag; the step's own loop must observe the flag to end.
		step.setStopped(true);
	}


	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void addTransListener(TransListener transListener) {
		// Locks the same list the fire methods iterate, so adding a listener cannot interleave
		// with a notification pass.
		synchronized (transListeners) {
			this.transListeners.add(transListener);
		}
	}

	/**
	 * Index i follows List.add rules; a value outside 0..size throws IndexOutOfBoundsException.
	 */
	public void addTransListener(TransListener transListener, int i) {
		synchronized (transListeners) {
			this.transListeners.add(i, transListener);
		}
	}

	/**
	 * The lock is held while listeners run, and an exception from one listener skips the rest.
	 */
	protected void fireTransActiveListeners() throws DTException {
		synchronized (transListeners) {
			for (TransListener transListener : transListeners) {
				transListener.transActive(this);
			}
		}
	}

	protected void fireTransStartedListeners() throws DTException {
		synchronized (transListeners) {
			for (TransListener transListener : transListeners) {
				transListener.transStarted(this);
			}
		}
	}

	/**
	 * This is called from stepFinished on whichever step thread finishes last; callers catch and
	 * log its exceptions.
	 */
	protected void fireTransFinishedListeners() throws DTException {
		synchronized (transListeners) {
			for (TransListener transListener : transListeners) {
				transListener.transFinished(this);
			}
		}
	}
	
	

	public TransMeta getTransMeta() {
		return transMeta;
	}

	public void setTransMeta(TransMeta transMeta) {
		this.transMeta = transMeta;
	}

	public Long getBatchId() {
		return batchId;
	}

	public void setBatchId(Long batchId) {
		this.batchId = batchId;
	}

	public void setInputData(Message<?> inputData) {
		this.inputData = inputData;
	}
	public Message<?> getInputData() {
		return inputData;
	}

	public void setOutputData(Message<?> outputData) {
		this.outputData = outputData;
	}

	public Message<?> getOutputData() {
		return outputData;
	}
	
	
	
}
