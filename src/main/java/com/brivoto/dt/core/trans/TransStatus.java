/*
 * Lists the run states of a transformation, each with a numeric code. getTransStatusByCode maps a
 * code back to its constant and returns null for an unknown code.
 */
package com.brivoto.dt.core.trans;

public enum TransStatus {
	
	PREPARING(0, "准备"),
	RUNNING(1, "正在运行"),
	STOPPED(2, "停止"),
	FINISHED(3, "结束");
	
	private final int code;
	private final String description;
	
	private TransStatus(int code, String description) {
		this.code = code;
		this.description = description;
	}
	public int getCode() {
		return code;
	}
	public String getDescription() {
		return description;
	}
	
	public static TransStatus getTransStatusByCode(int code) {
		for (TransStatus c : TransStatus.values()) {
			if (c.code == code) {
				return c;
			}
		}
		return null;
	}
}
