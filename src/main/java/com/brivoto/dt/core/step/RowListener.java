package com.brivoto.dt.core.step;

import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.exceptions.DTStepException;

/**
 * 监听每个步骤的消息处理情况。
 *
 */
public interface RowListener {
    /**
     * 成功读取消息事件。
     *
     * @param from 消息从from表中读取时，在BaseStep（from表）中会调用该方法。
     * @param row  消息内容。
     * @throws DTStepException 异常。
     */
    void rowReadEvent(IStep from, Message<?> row) throws DTStepException;

    /**
     * 成功写入消息事件。
     *
     * @param to     消息写入to表中，在BaseStep（to表）中会调用该方法。
     * @param row    消息内容。
     * @throws DTStepException 异常。
     */
    void rowWrittenEvent(IStep to, Message<?> row) throws DTStepException;

    /**
     * 成功写入错误消息事件。
     *
     * @param step   错误消息写入错误流表中，在BaseStep（errorTo表）中会调用该方法。
     * @param row    消息内容。
     * @throws DTStepException 异常。
     */
    void errorRowWrittenEvent(IStep step, Message<?> row) throws DTStepException;
}
