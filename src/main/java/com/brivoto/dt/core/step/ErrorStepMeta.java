/*
 * Metadata that builds an ErrorStep; BaseStep.dispatch routes a predecessor's error rows to any
 * successor of this type. setDefault is a no-op, so no operateMeta is needed.
 */
package com.brivoto.dt.core.step;

import com.brivoto.dt.core.trans.Trans;
import com.brivoto.dt.core.trans.TransMeta;

/**
 * 错误处理步骤。
 *
 */
public class ErrorStepMeta extends BaseStepMeta implements IStepMeta {


    @Override
    public String getStepCode() {
        return this.stepName;
    }

    @Override
    public void setDefault() {
    }

    @Override
    public IStep getStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) {
        return new ErrorStep(stepMeta, transMeta, trans);
    }
}
