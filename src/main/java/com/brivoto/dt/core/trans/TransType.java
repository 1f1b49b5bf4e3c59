/*
 * Lists the execution modes a transformation can take, each with a numeric code.
 * getTransTypeByCode finds the matching constant by a linear scan, or returns null when no code
 * matches.
 */
package com.brivoto.dt.core.trans;

public enum TransType {

	SingleThreaded(0, "单线程一个步骤一个步骤执行"),
	Normal(1, "并发处理"),
	SerialSingleThreaded(2, "一行走完所有步骤，再执行下一行");
	
	private final int code;
	private final String description;
	
	private TransType(int code, String description) {
		this.code = code;
		this.description = description;
	}
	public int getCode() {
		return code;
	}
	public String getDescription() {
		return description;
	}
	
	public static TransType getTransTypeByCode(int code) {
		for (TransType c : TransType.values()) {
			if (c.code == code) {
				return c;
			}
		}
		return null;
	}
}
