/*
 * Enumerates execution statuses, each with a display name and a signed integer code. It formats a
 * status as "code:name", with an optional message in braces.
 */
package com.brivoto.dt.core.exceptions;

public enum DTStatusEnum {
	/** 执行中 */
	DOING("执行中", 2),
	/** 成功 */
	SUCCESS("成功", 1),
	/** 失败 */
	FAILURE("失败", -1),
	/** 异常 */
	EXCEPTION("异常", -2),
	/** 未定义 */
	UNDEFINED("未知状态", -3);

	private String name;
	private int index;

	private DTStatusEnum(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	/**
	 * Appends the message only when it has non-blank text, so getName("  ") returns the bare name.
	 */
	public String getName(String msg) {
		if (msg != null && !"".equals(msg.trim())) {
			return name + "{"+msg+"}";
		}
		return name;
	}

	public int getIndex() {
		return index;
	}
	@Override
	public String toString(){
	  return index + ":" + name;
	}
	
	/**
	 * Unlike getName(String), this appends even a blank msg; for example, FAILURE.toString("x")
	 * gives "-1:失败{x}".
	 */
	public String toString(String msg){
	  if(msg != null){
	    return index + ":" + name + "{"+msg+"}";
	  }
	  return index + ":" + name;
	}
	
	/**
	 * Any code other than 2, 1 or -1 counts as an exception, including unknown codes such as 0 as
	 * well as EXCEPTION (-2) and UNDEFINED (-3).
	 */
	public static boolean isException(int index) {
		if (index != DOING.getIndex() && index != SUCCESS.getIndex() && index != FAILURE.getIndex() ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty string rather than null for an unmatched code.
	 */
	public static String getNameById(int index) {
		for (DTStatusEnum c : DTStatusEnum.values()) {
			if (c.getIndex() == index) {
				return c.getName();
			}
		}
		return "";
	}
	
	public static String getNoteTag(){
    return "note";
  }
	
	public static String getCodeTag(){
    return "code";
  }
}
