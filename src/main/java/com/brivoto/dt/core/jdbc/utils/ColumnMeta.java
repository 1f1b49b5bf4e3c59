/*
 * A Lombok @Data bean. aggregateType is an int, so it defaults to 0, meaning no aggregate.
 */
package com.brivoto.dt.core.jdbc.utils;

import java.io.Serializable;

import lombok.Data;

/**
 * 查询列：列名、聚合类型（AggregateTypeEnum的index，0为无）、别名
 */
@Data
public class ColumnMeta implements Serializable {
	private String name;
	private int aggregateType;
	private String alia;
}
