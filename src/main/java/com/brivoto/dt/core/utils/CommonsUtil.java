/*
 * Stateless static helpers used by channels and matching: reading database rows without regard to
 * case, turning database values into node text, walking xpaths and order strings, deciding which
 * nodes carry values or are skipped, summing batch counts, and building nodes from entry
 * definitions.
 */
package com.brivoto.dt.core.utils;

import com.brivoto.dt.core.bean.EntryInfoExt;
import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.config.Constant;
import com.brivoto.dt.core.config.DataTypeEnum;

import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * 通道与规约匹配共用的工具方法。
 */
public class CommonsUtil {

    /**
     * 按名称（忽略大小写）取Map中的值，用于数据库回读的记录
     */
    public static Object getMapKeyCaseValue(Map map, String name) {
        // A linear scan; if two keys differ only in case, whichever the map iterates first wins.
        // Null keys are skipped.
        for (Object key : map.keySet()) {
            if (key != null && key.toString().equalsIgnoreCase(name)) {
                return map.get(key);
            }
        }
        return null;
    }

    /**
     * 数据库值转为节点文本：日期时间按节点的pattern格式化，其余取字符串形式
     */
    public static String getValue(Object dbValue, String pattern, Node node) {
        if (!StringUtil.isEmpty(pattern)) {
            if (dbValue instanceof Date) {
                // A new SimpleDateFormat is made on every call, so no formatter instance is shared
                // between callers.
                return new SimpleDateFormat(pattern).format((Date) dbValue);
            }
            if (dbValue instanceof TemporalAccessor) {
                return DateTimeFormatter.ofPattern(pattern).format((TemporalAccessor) dbValue);
            }
        }
        // Without a pattern, or for a value that is not a date, the plain string form is used; a
        // null dbValue gives "null".
        return String.valueOf(dbValue);
    }

    /**
     * 上级xpath，如 a.b.c 得 a.b；没有上级时为空串
     */
    public static String getParentXpath(String xpath) {
        // Only the last segment is removed.
        int pos = xpath.lastIndexOf(Constant.XPATH_SYMBOL);
        return pos < 0 ? "" : xpath.substring(0, pos);
    }

    /**
     * order 等于 parentOrder 或在其之下：0-1 在 0-1-2 之上，不在 0-11 之上
     */
    public static boolean isCommonOrder(String parentOrder, String order) {
        // Appending ORDER_SYMBOL before startsWith is what stops a sibling with a longer number
        // from matching; a null order is never common.
        return order != null && (order.equals(parentOrder) || order.startsWith(parentOrder + Constant.ORDER_SYMBOL));
    }

    /**
     * 对象与数组节点不带字段值
     */
    public static boolean isContinueNode(String entryType) {
        return DataTypeEnum.isCollection(entryType);
    }

    /**
     * 规约标记为非表（isTable为false）的对象节点不写入数据行
     */
    public static boolean isSkipNode(Node node) {
        return DataTypeEnum.isObject(node.getEntryType()) && Boolean.FALSE.equals(node.getIsTable());
    }

    /**
     * 批量执行的影响行数之和，SUCCESS_NO_INFO(-2)按一行计
     */
    public static int intArrayVal(int[] counts) {
        int val = 0;
        if (counts != null) {
            for (int count : counts) {
                // For example, counts {1, -2, 1} sum to 3.
                val += count == Statement.SUCCESS_NO_INFO ? 1 : count;
            }
        }
        return val;
    }

    /**
     * 按业务项生成数据节点（两者字段同名）
     */
    public static Node getDataNode(EntryInfoExt entry, String value, String order) {
        Node node = new Node();
        // Spring copies every property with a matching name and type; value and order are set
        // afterwards, so they override anything copied.
        BeanUtils.copyProperties(entry, node);
        node.setValue(value);
        node.setOrder(order);
        return node;
    }

    /**
     * 对象、数组节点：不带值
     */
    public static Node getObjectNode(EntryInfoExt entry, String order) {
        // The node is built with a null value.
        return getDataNode(entry, null, order);
    }
}
