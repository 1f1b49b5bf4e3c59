package com.brivoto.dt.core.trans;

import com.brivoto.dt.core.exceptions.DTException;

/**
 * 定义了转换开始，结束，激活时间节点
 */
public interface TransListener {

	/**
	 * <p>
	 * Called when the transformation starts.
	 * </p>
	 * 
	 * @param trans The transformation running
	 * @throws DTException in case is something goes wrong.
	 */
	public void transStarted(Trans trans) throws DTException;

	/**
	 * <p>
	 * Called when the transformation first goes active: the first step starts to run.
	 * </p>
	 * 
	 * @param trans The transformation running
	 * @throws DTException in case is something goes wrong.
	 */
	public void transActive(Trans trans) throws DTException;

	/**
	 * <p>
	 * Called when a transformation finishes execution.
	 * </p>
	 * 
	 * @param trans The transformation running
	 * @throws DTException in case is something goes wrong.
	 */
	public void transFinished(Trans trans) throws DTException;


}
