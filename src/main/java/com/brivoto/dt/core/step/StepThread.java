/*
 * Runs one step's loop on its own thread. It marks the step running, then repeatedly pulls a
 * message with getRow and passes a clone to processRow until processRow returns false or the step
 * is stopped. Any Throwable is logged and recorded on both the step and the transformation, and
 * then every step is stopped. The finally block always disposes the step and calls markStop.
 */
package com.brivoto.dt.core.step;

import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.buffer.IRowSet;
import com.brivoto.dt.core.exceptions.StackTrace;
import com.brivoto.dt.core.log.DTLogger;

/**
 * StepThread类，每个步骤单独开启一个线程。
 *
 */
public class StepThread implements Runnable {
    private IStep step;
    private IStepMeta meta;


    public StepThread(StepIntegration combi) {
        this.step = combi.step;
        this.meta = combi.meta;
    }

    @Override
    public void run() {
        try {
            step.setRunning(true);
            DTLogger.info("步骤[{}]:线程开始执行该步骤...", step.getStepCode());
            while (!step.isStopped()) {
                // 获取输入流的数据。
                Message<?> node = step.getRow();
                // When getRow returns null, processRow is called with null only if every input set
                // is done. A step with no input sets therefore gets null on the first pass;
                // otherwise the loop spins again.
                boolean isDone = true;
                if (node == null) {
                    for (final IRowSet rowSet : step.getInputRowSets()) {
                        if (!rowSet.isDone()) {
                            isDone = false;
                            break;
                        }
                    }
                }
                if (node != null || isDone) {
                    Message<?> newMsg = node;
                    if (node != null) {
                        // putRow hands the same instance to every output set, so the step works on
                        // a clone and leaves the shared message untouched.
                        newMsg = node.clone();
                    }
                    if (!step.processRow(meta, newMsg)) {
                        // 输出数据已经处理完毕。
                        step.setOutputDone();
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            String errorMsg = "步骤:[" + step.getStepCode() + "]执行错误！" + StackTrace.getMessage(e);
            DTLogger.error(errorMsg, e);
            step.setErrorsMsg(errorMsg);
            step.getTrans().setErrorMsg(errorMsg);
            step.stopAll();
        } finally {
            // Runs after a normal finish and after an error alike, so every exit disposes the step
            // and records its stop time.
            step.dispose(meta);
            step.markStop();
        }
    }
}
