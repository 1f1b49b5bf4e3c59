/*
 * Unbounded FIFO row buffer on a LinkedList that never waits: puts always succeed and gets return
 * at once.
 */
package com.brivoto.dt.core.buffer;

import com.brivoto.dt.core.bean.Message;

import java.util.LinkedList;

public class QueueRowSet extends BaseRowSet implements IRowSet {

    private LinkedList<Message<?>> buffer;

    public QueueRowSet() {
        buffer = new LinkedList<Message<?>>();
    }


    @Override
    public Message<?> getRow() {
        // pollFirst returns null on an empty buffer instead of throwing.
        return buffer.pollFirst();
    }

    @Override
    public boolean putRow(Message<?> rowData) {
        // Never refuses a row, so this always returns true; a null row is stored like any other.
        buffer.add(rowData);
        return true;
    }

    @Override
    public int size() {
        return buffer.size();
    }

    @Override
    public void clear() {
        buffer.clear();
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
