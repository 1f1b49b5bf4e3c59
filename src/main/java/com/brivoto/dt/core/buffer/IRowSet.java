/*
 * Contract for a buffer carrying Message rows from one step to another, with a done flag and
 * clearing.
 */
package com.brivoto.dt.core.buffer;

import com.brivoto.dt.core.bean.Message;

public interface IRowSet {
	boolean putRow(Message<?> rowData);

	Message<?> getRow();

	void setDone();

	boolean isDone();

	int size();

	void setFromToByStepCode(String from, String to);

	String getFormStepCode();

	String getToStepCode();

	String getCode();

	void clear();
}
