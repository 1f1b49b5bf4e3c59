/*
 * A Lombok @Data bean with accessors for the two fields.
 */
package com.brivoto.dt.core.jdbc.sql;

import com.brivoto.dt.core.exceptions.DTStatusEnum;

import java.io.Serializable;

import lombok.Data;

/**
 * 建表结果：code 默认成功，失败时为 0；note 为说明
 */
@Data
public class ResultData implements Serializable {
    /**
     * Starts at the SUCCESS index, so a result that nobody sets reads as a success.
     */
    private int code = DTStatusEnum.SUCCESS.getIndex();
    private String note;
}
