/*
 * Buffer holding at most one message; a new put replaces any unread one.
 */
package com.brivoto.dt.core.buffer;

import com.brivoto.dt.core.bean.Message;

/**
 * 单个消息
 */
public class SingleRowRowSet extends BaseRowSet implements IRowSet {


    private Message<?> row;

    public SingleRowRowSet() {

    }


    @Override
    public Message<?> getRow() {
        // Reading empties the slot, so a second get returns null until the next put.
        Message<?> retRow = row;
        this.row = null;
        return retRow;
    }

    @Override
    public boolean putRow(Message<?> rowData) {
        this.row = rowData;
        return true;
    }

    @Override
    public int size() {
        return this.row == null ? 0 : 1;
    }

    @Override
    public void clear() {
        this.row = null;
    }


}
