/*
 * Contract for a message made of a header and a typed body, with accessors and clone.
 */
package com.brivoto.dt.core.bean;

public interface Message<T> {
	MessageHeader getHeader();
	void setHeader(MessageHeader header);
	T getBody();
	void setBody(T body);
	Message<T> clone();
}
