package com.brivoto.dt.core.step;

import com.brivoto.dt.core.trans.Trans;

/**
 * Both callbacks run on the step's thread and hold the step listener list lock.
 */
public interface StepListener {
    /**
     * 当步骤为活跃状态时的回调方法。
     *
     * @param trans Trans对象。
     * @param step  正在处理的Step。
     */
    void stepActive(Trans trans, IStep step);

    /**
     * 当步骤完成时的回调方法。
     *
     * @param trans Trans对象。
     * @param step  正在处理的Step。
     */
    void stepFinished(Trans trans, IStep step);
}
