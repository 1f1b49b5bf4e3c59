/*
 * A Lombok @Data header that carries one field, the code of the last step; clone gives a shallow
 * copy of it.
 */
package com.brivoto.dt.core.bean;

import java.io.Serializable;

import lombok.Data;

/**
 * 消息头
 */
@Data
public class MessageHeader implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * 最后处理该消息的步骤
     */
    private String lastStepCode;

    @Override
    public MessageHeader clone() {
        try {
            // The class implements Cloneable, so super.clone copies the field, and the checked
            // exception is only rewrapped as unchecked.
            return (MessageHeader) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
