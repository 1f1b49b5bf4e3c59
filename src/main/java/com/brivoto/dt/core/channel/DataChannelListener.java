/*
 * Callbacks a DataChannel fires on start, on each node's success or failure, and on stop; the
 * channel logs any exception these throw.
 */
package com.brivoto.dt.core.channel;

import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.exceptions.DTException;

public interface DataChannelListener {


	public void channelStarted(DataChannel channel) throws DTException;

	public void handlerSuccessed(Node node) throws DTException;

	public void handlerFailed(Node node, String errorMsg) throws DTException;

	public void channelStopped(DataChannel channel) throws DTException;

}
