/*
 * Bundles a step code, runtime step and meta; StepThread reads step and meta.
 */
package com.brivoto.dt.core.step;

/**
 * 步骤与其元数据的组合。
 *
 */
public class StepIntegration {

    public String stepCode;

    public IStep step;

    public IStepMeta meta;
}
