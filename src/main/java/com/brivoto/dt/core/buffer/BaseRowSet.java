/*
 * Holds what every row buffer shares: the source and target step codes naming the link, and an
 * atomic done flag a producer sets and a consumer reads.
 */
package com.brivoto.dt.core.buffer;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRowSet implements IRowSet {

	protected String formStepName;
	protected String toStepName;

	protected AtomicBoolean done = new AtomicBoolean(false);

	@Override
	public void setDone() {
		this.done.set(true);
	}

	@Override
	public boolean isDone() {
		return done.get();
	}

	@Override
	public String getCode() {
		// Steps "a" and "b" give "a-b"; an unset side shows as "null".
		return formStepName + "-" + toStepName;
	}

	@Override
	public void setFromToByStepCode(String from, String to) {
		this.formStepName = from;
		this.toStepName = to;
	}

	@Override
	public String getFormStepCode() {
		return this.formStepName;
	}

	@Override
	public String getToStepCode() {
		return this.toStepName;
	}
}
