/*
 * Base runtime step that moves messages between row sets. The constructor looks up the previous
 * and next steps from TransMeta, takes this step's input and output row sets from Trans, moves the
 * output set that feeds an ErrorStepMeta successor into errorRowSet, and then calls init. A worker
 * thread pulls messages with getRow, hands them to processRow, pushes results with putRow or
 * putError, and finishes with setOutputDone. The read, write and error counters and the running
 * and stopped flags are atomics, because other threads read them while the step runs. markStart
 * and markStop record the times and notify the step listeners.
 */
package com.brivoto.dt.core.step;

import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.buffer.IRowSet;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.exceptions.DTStepException;
import com.brivoto.dt.core.log.DTLogger;
import com.brivoto.dt.core.trans.Trans;
import com.brivoto.dt.core.trans.TransMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每一个步骤都是由BaseStep来实现的。
 *
 */
public class BaseStep implements IStep {
    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(BaseStep.class);
    private Trans trans;

    protected IStepMeta stepMeta;

    private String stepCode;

    /**
     * rowsRead counts only the non-null messages returned by getRow. rowsWritten counts putRow
     * calls and is incremented before delivery, so a message whose delivery is cut short by a stop
     * is still counted.
     */
    public AtomicLong rowsRead;
    public AtomicLong rowsWritten;

    /**
     * Incremented by putError even when there is no error row set to deliver to.
     */
    protected AtomicLong rowsError;

    protected List<IRowSet> inputRowSets;
    protected List<IRowSet> outputRowSets;

    protected List<IStepMeta> nextSteps;
    protected List<IStepMeta> prevSteps;

    /**
     * Stays null when no successor is an ErrorStepMeta; putError then only counts the row and
     * notifies listeners.
     */
    private IRowSet errorRowSet;

    private AtomicBoolean running;

    private AtomicBoolean stopped;

    public boolean first;

    private boolean init;

    private Date startTime;

    private Date stopTime;

    protected List<StepListener> stepListeners;

    protected List<RowListener> rowListeners;

    /**
     * Becomes true after the first putRow has waited for the transformation to start, so later
     * calls skip that wait.
     */
    private boolean checkTransRunning;

    private String errorMsg;

    /**
     * 构建BaseStep。
     *
     * @param stepMeta 步骤。
     * @param transMeta 转换。
     * @param trans 执行者。
     */
    public BaseStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) {
        this.stepMeta = stepMeta;
        this.trans = trans;
        this.stepCode = stepMeta.getStepCode();
        this.errorMsg = null;

        this.stepListeners = Collections.synchronizedList(new ArrayList<StepListener>());
        this.rowListeners = Collections.synchronizedList(new ArrayList<RowListener>());

        // The previous and next steps must be known before dispatch runs, because dispatch scans
        // nextSteps for the error successor.
        this.prevSteps = transMeta.findPreviousSteps(stepMeta);
        this.nextSteps = transMeta.findNextSteps(stepMeta);

        this.rowsRead = new AtomicLong(0);
        this.rowsWritten = new AtomicLong(0);

        this.rowsError = new AtomicLong(0);

        this.running = new AtomicBoolean(false);
        this.stopped = new AtomicBoolean(false);

        this.first = true;
        this.checkTransRunning = false;

        // dispatch needs trans and stepCode, which are assigned above.
        dispatch();

        // Because this runs inside the constructor, a subclass override of init executes before
        // that subclass's own field initializers have run.
        init(stepMeta);
    }

    @Override
    public Trans getTrans() {
        return trans;
    }

    @Override
    public boolean init(IStepMeta stepMeta) {
        DTLogger.info("步骤:[" + getStepCode() + "]正在初始化init()。");

        init = true;

        return init;
    }

    /**
     * 分配输入、输出流和错误步骤。
     */
    private void dispatch() {
        // Both lists are looked up by stepCode. The output list is the one dispatch may shorten by
        // taking out the error set.
        inputRowSets = trans.findRowSetTo(stepCode);
        outputRowSets = trans.findRowSetFrom(stepCode);

        if (nextSteps != null && nextSteps.size() > 0) {
            for (IStepMeta nextStep : nextSteps) {
                // Only the first output row set that leads to an ErrorStepMeta successor becomes
                // the error set. It is removed so that putRow never sends normal rows to it.
                if (nextStep instanceof ErrorStepMeta) {
                    for (int rowsetNr = 0; rowsetNr < outputRowSets.size(); rowsetNr++) {
                        IRowSet outputRowSet = outputRowSets.get(rowsetNr);
                        if (outputRowSet.getToStepCode().equalsIgnoreCase(nextStep.getStepCode())) {
                            errorRowSet = outputRowSet;
                            outputRowSets.remove(rowsetNr);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void dispose(IStepMeta stepMeta) {
        // Clears both row set lists and then calls the cleanup hook, which is empty here.
        inputRowSets.clear();
        outputRowSets.clear();
        cleanup();
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void setRunning(boolean running) {
        this.running.set(running);
    }

    @Override
    public boolean isStopped() {
        return this.stopped.get();
    }

    @Override
    public void setStopped(boolean stopped) {
        this.stopped.set(stopped);
    }

    /**
     * Marks this step stopped before asking the transformation to stop everything, so this step's
     * own put and get loops exit.
     */
    @Override
    public void stopAll() {
        this.stopped.set(true);
        trans.stopAll();
    }

    @Override
    public String getStepCode() {
        // Reads the code from the meta on every call rather than from the cached stepCode field.
        return stepMeta.getStepCode();
    }

    @Override
    public String getStepId() {
        return stepMeta.getStepId();
    }

    @Override
    public long getErrors() {
        return rowsError.get();
    }

    @Override
    public void setErrorsMsg(String errorsMsg) {
        this.errorMsg = errorsMsg;
    }

    @Override
    public String getErrorsMsg() {
        return errorMsg;
    }

    @Override
    public long getRowsInput() {
        return rowsRead.get();
    }

    @Override
    public long getRowsOutput() {
        return rowsWritten.get();
    }

    @Override
    public void putRow(Message<?> msg) throws DTException {
        // Stamps the header first, so listeners and downstream steps see this step as the sender.
        msg.getHeader().setLastStepCode(getStepCode());
        // The first call polls every millisecond until the transformation is running or the step
        // is stopped. An InterruptedException is swallowed and the loop continues.
        if (!checkTransRunning) {
            while (!trans.isRunning() && !stopped.get()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
            checkTransRunning = true;
        }

        // Listeners and the write counter are updated even when there are no output sets to
        // deliver to.
        for (RowListener listener : rowListeners) {
            listener.rowWrittenEvent(this, msg);
        }
        rowsWritten.incrementAndGet();

        if (outputRowSets.isEmpty()) {
            return;
        }

        // The same message instance goes to every output set. A set that refuses the row is
        // retried in a busy loop until it accepts or the step stops, so one full set delays
        // delivery to the sets after it. A stop also skips the remaining sets.
        for (final IRowSet rowSet : outputRowSets) {
            while (!rowSet.putRow(msg)) {
                if (isStopped()) {
                    return;
                }
            }
        }
    }

    @Override
    public void putRowToRowSet(IRowSet rowSet, Message<?> node) throws DTException {
        // Same retry-until-accepted-or-stopped loop as putRow, but without the header stamp,
        // listeners or counters.
        while (!rowSet.putRow(node)) {
            if (isStopped()) {
                return;
            }
        }
    }

    @Override
    public Message<?> getRowFrom(IRowSet rowSet) throws DTException {
        Message<?> row = null;

        // Polls a single set until a row arrives, the step stops, or the set is done and empty;
        // the last two cases return null.
        while (!isStopped() && row == null) {
            row = rowSet.getRow();
            if (rowSet.isDone() && row == null) {
                return null;
            }
        }

        return row;
    }

    @Override
    public Message<?> getRow() throws DTException {
        Message<?> row = null;
        if (inputRowSets.isEmpty()) {
            return null;
        }

        // Scans the sets in order and keeps the first non-null row. A done set that yields null is
        // removed and r is stepped back, so the set that shifted into slot r is checked next; for
        // example, with [A done and empty, B], A is removed and B is read at index 0. A set that
        // is empty but not done is skipped, so the call returns null without blocking.
        int r = 0;
        while (r < inputRowSets.size() && row == null) {
            if (inputRowSets.get(r).isDone()) {
                row = inputRowSets.get(r).getRow();
                if (row == null) {
                    inputRowSets.remove(inputRowSets.get(r));
                    r--;
                }
            } else {
                row = inputRowSets.get(r).getRow();
            }
            r++;
        }

        // The counter and the read events fire only when an actual row was obtained.
        if (row != null) {
            rowsRead.incrementAndGet();

            for (RowListener listener : rowListeners) {
                listener.rowReadEvent(this, row);
            }
        }

        return row;
    }

    /**
     * Counts the row and notifies listeners, then delivers it to the error set if there is one,
     * retrying until the set accepts it or the step stops.
     */
    public void putError(Message<?> node) throws DTException {
        rowsError.incrementAndGet();

        for (RowListener listener : rowListeners) {
            listener.errorRowWrittenEvent(this, node);
        }

        if (errorRowSet != null) {
            while (!errorRowSet.putRow(node)) {
                if (isStopped()) {
                    return;
                }
            }
        }
    }

    @Override
    public void addRowListener(RowListener rowListener) {
        rowListeners.add(rowListener);
    }

    @Override
    public void removeRowListener(RowListener rowListener) {
        rowListeners.remove(rowListener);
    }

    @Override
    public List<RowListener> getRowListeners() {
        return rowListeners;
    }

    @Override
    public List<IRowSet> getInputRowSets() {
        return inputRowSets;
    }

    @Override
    public List<IRowSet> getOutputRowSets() {
        return outputRowSets;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void initBeforeStart() throws DTStepException {

    }

    /**
     * The default returns false, which StepThread treats as the end of processing and answers with
     * setOutputDone.
     */
    @Override
    public boolean processRow(IStepMeta smi, Message<?> node) throws DTException {
        return false;
    }

    @Override
    public void addStepListener(StepListener stepListener) {
        stepListeners.add(stepListener);
    }

    /**
     * Returns the larger of the read and write counts; for example, 10 read and 12 written gives
     * 12.
     */
    @Override
    public long getProcessed() {
        if (getRowsInput() > getRowsOutput()) {
            return getRowsInput();
        } else {
            return getRowsOutput();
        }
    }

    /**
     * Elapsed time in milliseconds. While running it is now minus start; after markStop it is stop
     * minus start, for example 4500 − 1000 = 3500; before markStart it is 0.
     */
    @Override
    public long getRuntime() {
        long lapsed;
        if (startTime != null && stopTime == null) {
            lapsed = new Date().getTime() - startTime.getTime();
        } else if (startTime != null && stopTime != null) {
            lapsed = stopTime.getTime() - startTime.getTime();
        } else {
            lapsed = 0;
        }
        return lapsed;
    }

    @Override
    public void markStart() {
        startTime = new Date();
        // 调用stepActive方法。
        synchronized (stepListeners) {
            for (StepListener stepListener : stepListeners) {
                stepListener.stepActive(trans, this);
            }
        }
    }

    @Override
    public void markStop() {
        stopTime = new Date();
        // 调用stepFinished()方法。
        synchronized (stepListeners) {
            for (StepListener stepListener : stepListeners) {
                stepListener.stepFinished(trans, this);
            }
        }
        // Running is cleared only after every stepFinished callback has returned.
        setRunning(false);
    }

    public List<StepListener> getStepListeners() {
        return stepListeners;
    }

    public void setStepListeners(List<StepListener> stepListeners) {
        // Wrapped so that markStart and markStop can lock on it in the same way as on the default
        // list.
        this.stepListeners = Collections.synchronizedList(stepListeners);
    }

    @Override
    public void setOutputDone() {
        DTLogger.info("步骤" + getStepCode() + ":数据已经处理完毕。");

        // Marking every output set and the error set done lets downstream getRow and getRowFrom
        // calls detect the end of input once those sets are drained.
        for (IRowSet rs : outputRowSets) {
            rs.setDone();
        }

        if (errorRowSet != null) {
            errorRowSet.setDone();
        }
    }

    @Override
    public String consumedTime() {
        return null;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public Date getStopTime() {
        return stopTime;
    }
}
