/*
 * Pairs a message header with an untyped body by implementing Message over Object; Lombok adds the
 * constructors, a builder and toString, while the accessors are written by hand.
 */
package com.brivoto.dt.core.bean;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GeneralMessage implements Message<Object>, Serializable {

    private static final long serialVersionUID = 4268801052358035098L;

    private MessageHeader header;

    private Object body;

    public GeneralMessage(MessageHeader header) {
        this.header = header;
    }

    @Override
    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    @Override
    public MessageHeader getHeader() {
        return this.header;
    }

    @Override
    public Object getBody() {
        return this.body;
    }

    @Override
    public void setBody(Object body) {
        this.body = body;
    }

    /**
     * Calls the header's own clone but passes the same body reference, so a mutable body is shared
     * by both messages; a null header throws NullPointerException.
     */
    @Override
    public Message<Object> clone() {
        return new GeneralMessage(this.header.clone(), body);
    }

}
