/*
 * Runs a transformation's begin rule script when it starts and its end rule script when it
 * finishes, acting as a TransListener. Each script is loaded through GroovyUtil.factory with its
 * MD5-derived id and source from TransMeta, then executed with the Trans. A load error, an
 * execution error or a false result is rethrown as a DTException that names the transformation
 * code. A null rule code skips the check, and transActive does nothing.
 */
package com.brivoto.dt.core.trans;

import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.utils.GroovyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/****
 * 校验任务
 */

public class VerifyTransRule implements TransListener {
	private static final Logger log = LoggerFactory.getLogger(VerifyTransRule.class);

	@Override
	public void transStarted(Trans trans) throws DTException {

		// transInfo never stores an empty code, so a code set only there is either null or
		// non-empty.
		if (trans.getTransMeta().getBeginRuleCode() == null)
			return;//没有执行脚本


		ITransHandler transHandler;
		try {
			transHandler = GroovyUtil.factory.loadTransInstance(trans.getTransMeta().getBeginRuleId(), trans.getTransMeta().getBeginRuleCode());
		} catch (Exception e) {
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务开始前脚本编译失败!", e);
		}
		boolean passed;
		try {
			passed = transHandler.execute(trans);
		} catch (Exception e) {
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务开始前脚本执行异常!" + e.getMessage(), e);
		}
		// A false result aborts the start by throwing. Unlike the two errors above, this exception
		// carries no cause.
		if (passed == false)
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务开始前脚本执行失败!");

	}

	@Override
	public void transActive(Trans trans) throws DTException {
	}

	@Override
	public void transFinished(Trans trans) throws DTException {

		if (trans.getTransMeta().getEndRuleCode() == null)
			return;//没有执行脚本


		ITransHandler transHandler;
		try {
			transHandler = GroovyUtil.factory.loadTransInstance(trans.getTransMeta().getEndRuleId(), trans.getTransMeta().getEndRuleCode());
		} catch (Exception e) {
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务结束后脚本编译失败!", e);
		}
		boolean passed;
		try {
			passed = transHandler.execute(trans);
		} catch (Exception e) {
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务结束后脚本执行异常!" + e.getMessage(), e);
		}
		// A false result fails the finish, as at start.
		if (passed == false)
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务结束后脚本执行失败!");
	}


}
