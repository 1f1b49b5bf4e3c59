package com.brivoto.dt.core.step;

import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.buffer.IRowSet;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.exceptions.DTStepException;
import com.brivoto.dt.core.trans.Trans;

import java.util.Date;
import java.util.List;

/**
 * 步骤接口类。
 *
 */
public interface IStep {

    /**
     * 获取转换信息。
     *
     * @return Trans
     */
    Trans getTrans();

    /**
     * 初始化步骤。
     *
     * @param stepMeta 原数据步骤。
     * @return 是否初始化成功。
     */
    boolean init(IStepMeta stepMeta);

    /**
     * 步骤处理业务逻辑。
     *
     * @param stepMeta 步骤信息。
     * @param msg 消息对象。
     * @return 是否成功。
     * @throws DTException 异常。
     */
    boolean processRow(IStepMeta stepMeta, Message<?> msg) throws DTException;

    /**
     * 释放步骤资源。
     *
     * @param stepMeta 步骤信息。
     */
    void dispose(IStepMeta stepMeta);

    /**
     * 返回步骤是否正在运行。
     *
     * @return 是否正在运行。
     */
    boolean isRunning();

    /**
     * 返回步骤是否停止。
     *
     * @return 是否停止。
     */
    boolean isStopped();

    /**
     * 设置步骤是否停止。
     *
     * @param stopped 步骤是否停止。
     */
    void setStopped(boolean stopped);

    /**
     * 停止所有的步骤。
     */
    void stopAll();

    /**
     * 设置步骤是否正在运行。
     *
     * @param running 步骤是否正在运行。
     */
    void setRunning(boolean running);

    /**
     * 标记步骤开始。
     */
    void markStart();

    /**
     * 标记步骤结束。
     */
    void markStop();

    /**
     * 步骤Code，唯一标识某个步骤。
     *
     * @return 返回步骤Code。
     */
    String getStepCode();

    /**
     * 步骤ID，唯一标识某个步骤。
     *
     * @return 返回步骤ID。
     */
    String getStepId();

    /**
     * 设置错误信息。
     *
     * @param errorsMsg 错误消息。
     */
    void setErrorsMsg(String errorsMsg);

    /**
     * 获取错误信息。
     *
     * @return 错误信息。
     */
    String getErrorsMsg();

    /**
     * 当前时刻消息输入数量。
     *
     * @return long
     */
    long getRowsInput();

    /**
     * 当前时刻消息输出数量。
     *
     * @return long
     */
    long getRowsOutput();

    /**
     * 返回错误的个数。
     *
     * @return 错误的个数。
     */
    long getErrors();

    /**
     * 向步骤消息中心推送消息。
     *
     * @param msg 消息对象。
     * @throws DTException 异常。
     */
    void putRow(Message<?> msg) throws DTException;

    /**
     * 添加输出消息。
     *
     * @param rowSet 流对象。
     * @param node 消息对象。
     * @throws DTException 异常。
     */
    void putRowToRowSet(IRowSet rowSet, Message<?> node) throws DTException;

    /**
     * 从步骤消息中心获取消息。
     *
     * @return Msg 返回消息。
     * @throws DTException 异常。
     */
    Message<?> getRow() throws DTException;

    /**
     * 获取流对象中的数据。
     *
     * @param rowSet 流对象。
     * @return Msg 返回消息。
     * @throws DTException 异常。
     */
    Message<?> getRowFrom(IRowSet rowSet) throws DTException;

    /**
     * 添加消息处理监视器。
     *
     * @param rowListener 消息处理监视器实现类。
     */
    void addRowListener(RowListener rowListener);

    /**
     * 移除消息处理监视器。
     *
     * @param rowListener 消息处理监视器实现类。
     */
    void removeRowListener(RowListener rowListener);

    /**
     * 获取所有消息处理监视器。
     *
     * @return List<RowListener>
     */
    List<RowListener> getRowListeners();

    /**
     * 返回输入流集合。
     *
     * @return List<IRowSet>
     */
    List<IRowSet> getInputRowSets();

    /**
     * 返回输出流集合。
     *
     * @return List<IRowSet>
     */
    List<IRowSet> getOutputRowSets();

    /**
     * 清除步骤关联的资源。
     */
    void cleanup();

    /**
     * 步骤执行前的初始化。
     *
     * @throws DTStepException 异常。
     */
    void initBeforeStart() throws DTStepException;

    /**
     * 添加步骤监视器。
     *
     * @param stepListener 步骤监视器实现类。
     */
    void addStepListener(StepListener stepListener);

    /**
     * 获取已处理的条数。
     *
     * @return long
     */
    long getProcessed();

    /**
     * 获取运行时间。
     *
     * @return long
     */
    long getRuntime();

    /**
     * 返回开始时间。
     *
     * @return 开始时间。
     */
    Date getStartTime();

    /**
     * 返回结束时间。
     *
     * @return 结束时间。
     */
    Date getStopTime();

    /**
     * 输出数据已经处理完毕，IStep步骤不再有数据继续推送。
     */
    void setOutputDone();

    /**
     * 获取步骤执行完消耗的时间。
     *
     * @return String
     */
    String consumedTime();
}
