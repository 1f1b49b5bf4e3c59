package com.brivoto.dt.core.rule;

import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.bean.Result;

/**
 * This is a plug-in point for custom rules. An implementation receives the message, the rule's own
 * parameters and a logic expression, and it reports through a Result.
 */
public interface IRuleHandler {
    /**
     * 自定义规则处理方法。可以根据现有的规则来开发扩展。
     * @param msg 消息对象。
     * @param params 规则所拥有的参数。
     * @param expression 逻辑表达式。
     * @return Result对象。
     * @throws Exception 异常。
     */
    Result execute(Node msg, Node params, Node expression) throws Exception;
}
