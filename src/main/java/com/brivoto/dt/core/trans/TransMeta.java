/*
 * Holds the definition of a transformation: its steps, the lines that link them into a directed
 * graph, run settings, and optional begin and end rule scripts, each with an MD5-derived id. Graph
 * queries walk the lines list and match by step code, except findPreviousSteps, which compares
 * step objects. findPrevious answers backward reachability across any number of hops and memoises
 * its answers in loopCache. Every line change and clear() empties that cache, so cached answers
 * match the current lines.
 */
package com.brivoto.dt.core.trans;

import com.brivoto.dt.core.step.IStepMeta;
import com.brivoto.dt.core.step.Line;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务元数据
 */
@Data
@NoArgsConstructor
public class TransMeta implements Serializable {

    /** 任务ID */
    private String transId;
    /** 任务编码 */
    private String transCode;
    /** 任务名称 */
    private String transName;
    /** 开始任务规则编码 */
    private String beginRuleCode;
    /** 结束任务规则编码 */
    private String endRuleCode;
    /** 开始任务规则ID */
    private String beginRuleId;
    /** 结束任务规则ID */
    private String endRuleId;
    /** 任务步骤 */
    private List<IStepMeta> steps;
    /** 任务线 */
    private List<Line> lines;
    /** 缓冲区大小（保留） */
    private int rowsetSize = 1000;
    /** 任务属性 */
    private Map<String, Object> props;
    /** 任务类型 */
    private TransType transType = TransType.Normal;
    /** 这里缓存循环，防止死循环和提高效率 */
    protected Map<String, Boolean> loopCache = new HashMap<String, Boolean>();

    /**
     * Keeps the given lists themselves, so later add and remove calls change the caller's lists.
     * The no-arg constructor leaves steps, lines and props null until they are set.
     */
    public TransMeta(TransType transtype, List<IStepMeta> steps, List<Line> lines) {
        this.transType = transtype;
        this.steps = steps;
        this.lines = lines;
        this.props = new HashMap<>();

    }

    /***
     * 初始化
     */
    public void transInfo(String transId, String transCode, String transName, String beginRuleCode,
                          String endRuleCode) {
        this.transId = transId;
        this.transCode = transCode;
        this.transName = transName;
        try {
            // A null or empty rule code leaves both the code field and its id field as they were.
            if (beginRuleCode != null && beginRuleCode.length() > 0) {
                this.beginRuleCode = beginRuleCode;
                // The id is the MD5 digest of the script text, read as an unsigned number and
                // printed in hex. Because toString(16) drops leading zeros, an id may be shorter
                // than 32 characters. Equal scripts always get equal ids.
                this.beginRuleId = new BigInteger(1, MessageDigest.getInstance("MD5").digest(beginRuleCode.getBytes()))
                        .toString(16);
            }
            if (endRuleCode != null && endRuleCode.length() > 0) {
                this.endRuleCode = endRuleCode;
                this.endRuleId = new BigInteger(1, MessageDigest.getInstance("MD5").digest(endRuleCode.getBytes()))
                        .toString(16);
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected. If it is hit,
            // the exception is only printed, and any id not yet assigned stays as it was.
            e.printStackTrace();
        }
    }

    public void init() {

    }

    public int getRowsetSize() {
        return rowsetSize;
    }

    public void setRowsetSize(int rowsetSize) {
    }

    public TransType getTransType() {
        return transType;
    }

    public void setTransType(TransType transType) {
        this.transType = transType;
    }

    public void addStepMeta(IStepMeta meta) {
        this.steps.add(meta);
    }

    public void addStepMeta(int index, IStepMeta meta) {
        this.steps.add(index, meta);
    }

    /**
     * Adding or removing a line changes what is reachable, so cached findPrevious answers are
     * dropped.
     */
    public void addLine(Line line) {
        this.lines.add(line);
        loopCache.clear();
    }

    public void addLine(int index, Line line) {
        this.lines.add(index, line);
        loopCache.clear();
    }

    public List<Line> getLines() {
        return lines;
    }

    public List<IStepMeta> getSteps() {
        return this.steps;
    }

    public IStepMeta getStep(int i) {
        return steps.get(i);
    }

    /**
     * Returns the first step whose code equals name, or null when no step matches.
     */
    public IStepMeta getStep(String name) {
        for (IStepMeta meta : steps) {
            if (meta.getStepCode().equals(name))
                return meta;
        }
        return null;
    }

    public void removeLine(int i) {
        lines.remove(i);
        loopCache.clear();
    }

    public void removeLine(Line line) {
        lines.remove(line);
        loopCache.clear();
    }

    public void removeStep(int i) {
        steps.remove(i);
    }

    public void removeStep(IStepMeta meta) {
        steps.remove(meta);
    }

    /**
     * Collects the from-side of each line whose to-side equals the given step object, so a step
     * linked by two lines appears twice.
     */
    public List<IStepMeta> findPreviousSteps(IStepMeta stepMeta) {
        List<IStepMeta> prevSteps = new ArrayList<IStepMeta>();
        for (Line line : lines) {
            if (line.getTo().equals(stepMeta)) {
                prevSteps.add(line.getFrom());
            }
        }
        return prevSteps;
    }

    /**
     * Matches on step code rather than on the object. A step with two lines to the same target
     * lists that target twice.
     */
    public List<IStepMeta> findNextSteps(IStepMeta stepMeta) {
        List<IStepMeta> nextSteps = new ArrayList<>();
        for (Line line : lines) {
            if (line.getFrom().getStepCode().equals(stepMeta.getStepCode())) {
                nextSteps.add(line.getTo());
            }
        }
        return nextSteps;
    }

    /**
     * Uses the same match as findNextSteps but only counts the lines, without building a list.
     */
    public int findNextStepsCount(IStepMeta stepMeta) {
        int count = 0;
        for (Line line : lines) {
            if (line.getFrom().getStepCode().equals(stepMeta.getStepCode())) {
                count++;
            }
        }
        return count;
    }

    public int findPrevStepsCount(IStepMeta stepMeta) {
        int count = 0;
        for (Line line : lines) {
            if (line.getTo().getStepCode().equals(stepMeta.getStepCode())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The key joins both step codes, for example "C - A". Trace with lines A->B and B->C and the
     * call findPrevious(C, A): the only previous step of C is B, which is not A, so the method
     * recurses into findPrevious(B, A). There the previous step A matches, so "B - A" and then "C
     * - A" are cached as true.
     */
    public boolean findPrevious(IStepMeta startStep, IStepMeta stepToFind) {
        String key = startStep.getStepCode() + " - " + stepToFind.getStepCode();

        Boolean result = loopCache.get(key);
        if (result != null) {
            return result.booleanValue();
        }

        // A step counts as previous if it can be reached by walking lines backwards any number of
        // hops. The key is cached as false before the walk, so a cycle that leads back here ends.
        loopCache.put(key, false);
        List<IStepMeta> previousSteps = findPreviousSteps(startStep);
        for (int i = 0; i < previousSteps.size(); i++) {
            IStepMeta stepMeta = previousSteps.get(i);
            if (stepMeta.getStepCode().equals(stepToFind.getStepCode())) {
                // Results are cached until a line is added or removed, or clear() is called.
                loopCache.put(key, true);
                return true;
            }

            boolean found = findPrevious(stepMeta, stepToFind);
            if (found) {
                loopCache.put(key, true);
                return true;
            }
        }
        loopCache.put(key, false);
        return false;
    }

    /**
     * Resets only the graph and the cache. Ids, codes, props, rowsetSize and type keep their
     * values.
     */
    public void clear() {
        loopCache.clear();
        this.steps = new ArrayList<IStepMeta>();
        this.lines = new ArrayList<Line>();
    }

}
