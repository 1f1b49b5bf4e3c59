/*
 * Declares no fields or methods; only its serialVersionUID is set.
 */
package com.brivoto.dt.core.bean;

import java.io.Serializable;

/**
 * 自定义规则（IRuleHandler）的处理结果
 */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;
}
