/*
 * Bounded buffer between steps, backed by a non-fair ArrayBlockingQueue with capacity
 * Constant.ROWS_IN_ROWSET; puts and gets wait up to configured millisecond timeouts rather than
 * blocking forever.
 */
package com.brivoto.dt.core.buffer;

import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.config.Constant;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingQueueRowSet  extends BaseRowSet
		implements IRowSet {
	private BlockingQueue<Message<?>> queArray;
	private int timeoutPut = Constant.ROWSET_PUT_TIMEOUT;
	private int timeoutGet = Constant.ROWSET_GET_TIMEOUT;

	public BlockingQueueRowSet() {
		queArray = new ArrayBlockingQueue<Message<?>>(Constant.ROWS_IN_ROWSET, false);
	}

	@Override
	public boolean putRow(Message<?> msg) {
		try {
			// Returns false if the queue is still full when the timeout ends; an interrupt or a
			// null message also gives false.
			return queArray.offer(msg, timeoutPut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	public Message<?> getRow() {
		try {
			// Returns null both on timeout and on interrupt.
			return queArray.poll(timeoutGet, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public int size() {
		return queArray.size();
	}

	@Override
	public void clear() {
		queArray.clear();
	}
}
