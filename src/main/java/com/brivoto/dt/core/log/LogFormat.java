package com.brivoto.dt.core.log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * 日志格式。
 *
 */
public class LogFormat {
    /**
     * 格式化消息。
     * @param appendLogPattern 日志格式。
     * @param appendLogArguments 参数。
     * @return String
     */
    public static String format(String appendLogPattern, Object... appendLogArguments) {
        // SLF4J fills each {} placeholder in order, so pattern "a={}" with argument 5 gives "a=5".
        // A trailing Throwable argument is not substituted.
        FormattingTuple ft = MessageFormatter.arrayFormat(appendLogPattern, appendLogArguments);
        return ft.getMessage();
    }
}
