/*
 * Declares how a transformation graph is built and queried. Step metadata and the lines between
 * steps can be appended, inserted at a position, removed by index or instance, and looked up by
 * index or code. Other methods walk one level upstream or downstream of a step, count those
 * neighbours, and return Node field sets for a step, its predecessors or its successors.
 */
package com.brivoto.dt.core.trans;

import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.step.IStepMeta;
import com.brivoto.dt.core.step.Line;

import java.util.List;

public interface ITrans {

	public void addStepMeta(IStepMeta stepMeta);

	public void addStepMeta(int pos, IStepMeta stepMeta);

	public void addLine(Line line);

	public void addLine(int pos, Line line);

	public List<Line> getLines();

	public List<IStepMeta> getSteps();

	public IStepMeta getStep(int index);

	public IStepMeta getStep(String code);

	public void removeLine(int index);

	public void removeLine(Line line);

	public void removeStep(int index);

	public List<IStepMeta> findPreviousSteps(IStepMeta stepMeta);

	public List<IStepMeta> findNextSteps(IStepMeta stepMeta);

	/**
	 * 获取当前步骤到上级步骤的所有数据集
	 */
	public Node getPrevInfoFields(IStepMeta stepMeta);

	/**
	 * 获取当前步骤的数据集
	 */
	public Node getFields(IStepMeta stepMeta);

	/**
	 * 获取当前步骤到下级步骤的所有数据集
	 */
	public Node getNextFields(IStepMeta stepMeta);

	/**
	 * 获取当前步骤到下一层步骤的个数
	 */
	public int findNextStepsCount(IStepMeta stepMeta);

	/**
	 * 获取当前步骤到上一层步骤的个数
	 */
	public int findPrevStepsCount(IStepMeta stepMeta);

}
