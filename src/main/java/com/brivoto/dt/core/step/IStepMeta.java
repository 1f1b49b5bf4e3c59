package com.brivoto.dt.core.step;

import com.brivoto.dt.core.bean.OperateMeta;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.trans.Trans;
import com.brivoto.dt.core.trans.TransMeta;

import java.io.Serializable;
import java.util.Map;

/**
 * 步骤Meta的接口。
 *
 */

public interface IStepMeta extends Serializable {
    /**
     * 获取ID。
     *
     * @return ID。
     */
    String getStepId();

    /**
     * 获取步骤代码。
     *
     * @return 步骤代码。
     */
    String getStepCode();

    /**
     * 设置步骤ID。
     *
     * @param stepId ID。
     */
    void setStepId(String stepId);

    /**
     * 设置步骤代码。
     *
     * @param stepCode 步骤代码。
     */
    void setStepCode(String stepCode);

    /**
     * 设置属性。
     *
     * @param props 属性。
     */
    void setProps(Map props);

    /**
     * 获取属性。
     *
     * @return Map
     */
    Map getProps();

    /**
     * 设置属性。
     *
     * @param props 属性String类型。
     */
    void setPropsString(String props);

    /**
     * 设置算子信息。
     *
     * @param operateMeta 算子信息。
     */
    void setOperateMeta(OperateMeta operateMeta);

    /**
     * 获取算子信息。
     *
     * @return OperateMeta
     */
    OperateMeta getOperateMeta();

    /**
     * 设置输入、输出规则。
     *
     * @param beginRuleCode 输入规则。
     * @param endRuleCode   输出规则。
     */
    void setRuleCode(String beginRuleCode, String endRuleCode);

    /**
     * 获取输入规则。
     *
     * @return 输入规则。
     */
    String getBeginRuleCode();

    /**
     * 获取输出规则。
     *
     * @return 输出规则。
     */
    String getEndRuleCode();

    /**
     * 设置默认值。
     */
    void setDefault();

    /**
     * 步骤在DT内核中的实现类。
     *
     * @param stepMeta  步骤Meta。
     * @param transMeta 转换Meta。
     * @param trans     转换Trans。
     * @return IStep
     * @throws DTException 异常。
     */
    IStep getStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) throws DTException;
}
