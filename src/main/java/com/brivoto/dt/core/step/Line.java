/*
 * Serializable directed link from one step meta to another; the no-argument constructor leaves
 * both ends null.
 */
package com.brivoto.dt.core.step;

import java.io.Serializable;

/**
 * 连接数据结构。
 *
 */
public class Line implements Serializable {
    private IStepMeta from;

    private IStepMeta to;

    public IStepMeta getFrom() {
        return from;
    }

    public void setFrom(IStepMeta from) {
        this.from = from;
    }

    public IStepMeta getTo() {
        return to;
    }

    public void setTo(IStepMeta to) {
        this.to = to;
    }

    public Line(IStepMeta from, IStepMeta to) {
        this.from = from;
        this.to = to;
    }

    public Line() {
    }

}
