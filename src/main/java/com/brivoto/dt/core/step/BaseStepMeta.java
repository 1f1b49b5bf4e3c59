/*
 * Configuration holder for one step: its id, code, a property map, operator metadata and begin and
 * end rule codes. Subclasses implement getStep to build the runtime IStep from this metadata, a
 * TransMeta and a Trans.
 */
package com.brivoto.dt.core.step;

import com.brivoto.dt.core.bean.OperateMeta;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.trans.Trans;
import com.brivoto.dt.core.trans.TransMeta;
import com.brivoto.dt.core.utils.JsonUtil;
import com.brivoto.dt.core.utils.StringUtil;

import java.util.Map;

/**
 * 步骤元信息。
 *
 */
public abstract class BaseStepMeta implements IStepMeta {
    protected String stepId;
    protected String stepName;
    protected Map<String, Object> props;
    protected OperateMeta operateMeta;
    protected String beginRuleCode;
    protected String endRuleCode;

    @Override
    public String getStepId() {
        return stepId;
    }

    /**
     * The step code is stored in the stepName field; the getter and setter for the code both use
     * that field.
     */
    @Override
    public String getStepCode() {
        return stepName;
    }

    @Override
    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    @Override
    public void setStepCode(String stepCode) {
        this.stepName = stepCode;
    }

    @Override
    public void setProps(Map props) {
        this.props = props;
    }

    @Override
    public void setRuleCode(String beginRuleCode, String endRuleCode) {
        this.beginRuleCode = beginRuleCode;
        this.endRuleCode = endRuleCode;
    }

    @Override
    public String getBeginRuleCode() {
        return beginRuleCode;
    }

    @Override
    public String getEndRuleCode() {
        return endRuleCode;
    }

    @Override
    public Map<String, Object> getProps() {
        return this.props;
    }

    /**
     * When StringUtil.isEmpty reports the string as empty, the existing props are kept; otherwise
     * they are replaced wholesale by the parsed map.
     */
    @Override
    public void setPropsString(String props) {
        if (!StringUtil.isEmpty(props)) {
            this.props = JsonUtil.jsonString2Map(props);
        }
    }

    @Override
    public void setOperateMeta(OperateMeta operateMeta) {
        this.operateMeta = operateMeta;
    }

    @Override
    public OperateMeta getOperateMeta() {
        return operateMeta;
    }

    /**
     * operateMeta must be set first; this replaces props with the operator's property map.
     */
    @Override
    public void setDefault() {
        this.props = operateMeta.getPropsMap();
    }

    @Override
    public abstract IStep getStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) throws DTException;
}
