/*
 * Step that forwards each message it receives unchanged to its outputs through putRow.
 */
package com.brivoto.dt.core.step;

import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.trans.Trans;
import com.brivoto.dt.core.trans.TransMeta;

/**
 * 自定义错误处理机制。
 *
 */
public class ErrorStep extends BaseStep implements IStep {
    /**
     * ErrorStep构造器。
     *
     * @param stepMeta 元数据信息。
     * @param transMeta 转换执行元数据。
     * @param trans 转换执行者。
     */
    public ErrorStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) {
        super(stepMeta, transMeta, trans);
    }

    /**
     * StepThread passes null once every input set is done; returning false makes the thread call
     * setOutputDone.
     */
    @Override
    public boolean processRow(final IStepMeta stepMeta, final Message<?> msg) throws DTException {
        // 表明已经处理完毕。
        if (msg == null) {
            return false;
        }
        putRow(msg);
        return true;
    }
}
