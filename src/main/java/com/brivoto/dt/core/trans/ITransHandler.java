/*
 * Declares one callback that runs against a Trans and returns a boolean result.
 */
package com.brivoto.dt.core.trans;

public interface ITransHandler {
	boolean execute(Trans trans) throws Exception;
}
