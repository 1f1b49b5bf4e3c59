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

		// Only a null code skips the script. An empty code was never stored by transInfo, so it
		// stays null too.
		if (trans.getTransMeta().getBeginRuleCode() == null)
			return;//没有执行脚本


		try {

			// The id, derived from the rule text, is passed with the code to the script loader.
			ITransHandler transHandler = GroovyUtil.factory.loadTransInstance(trans.getTransMeta().getBeginRuleId(), trans.getTransMeta().getBeginRuleCode());
			try {
				// Any exception from the script, including the DTException thrown here for a false
				// result, is wrapped once more by this inner catch and then again by the outer one
				// as a compile failure, so the outermost message always says compile failure.
				if (transHandler.execute(trans) == false)
					throw new DTException(trans.getTransMeta().getTransCode() + ":任务开始前脚本执行失败!");
			} catch (Exception e) {
				throw new DTException(trans.getTransMeta().getTransCode() + ":任务开始前脚本执行异常!" + e.getMessage(), e);

			}
		} catch (Exception e) {
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务开始前脚本编译失败!", e);
		}

	}

	@Override
	public void transActive(Trans trans) throws DTException {
	}

	@Override
	public void transFinished(Trans trans) throws DTException {

		// The same rule as at start applies: without an end rule code no script runs.
		if (trans.getTransMeta().getEndRuleCode() == null)
			return;//没有执行脚本


		try {

			ITransHandler transHandler = GroovyUtil.factory.loadTransInstance(trans.getTransMeta().getEndRuleId(), trans.getTransMeta().getEndRuleCode());
			try {
				// A false result fails the finish, and the wrapping is the same as at start, so
				// the outer message reports a compile failure.
				if (transHandler.execute(trans) == false)
					throw new DTException(trans.getTransMeta().getTransCode() + ":任务结束后脚本执行失败!");

			} catch (Exception e) {
				throw new DTException(trans.getTransMeta().getTransCode() + ":任务结束后脚本执行异常!" + e.getMessage(), e);
			}
		} catch (Exception e) {
			throw new DTException(trans.getTransMeta().getTransCode() + ":任务结束后脚本编译失败!", e);
		}
	}


}
