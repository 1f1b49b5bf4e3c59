/*
 * Holds one entry of a schema tree: its definition attributes, its data value, its validation
 * state and its child nodes, with Lombok @Data supplying the accessors not written here. The tree
 * is formed through the children list, which deepClone copies node by node while copy shares it.
 * getErrorNote, getChildrenData and getLocation build text from this node and its direct children
 * for error reporting. The xpath accessors read and write entryPath.
 */
package com.brivoto.dt.core.bean;

import com.brivoto.dt.core.utils.StringUtil;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class Node implements Serializable, Cloneable {
    private static final long serialVersionUID = -4150867207756321001L;
    /**
     * 业务项id
     */
    private String entryId;

    /**
     * 方案id
     */
    private String schemaId;
    /**
     * 别名
     */
    private String alias;
    /**
     * 父级id
     */
    private String parentId;
    /**
     * 业务项名称
     */
    private String entryName;
    /**
     * 数据类型
     */
    private String entryType;
    /**
     * 数据长度
     */
    private Integer entryTypeLen;
    /**
     * 是否可为空
     */
    private Boolean entryNullable;

    /**
     * 层级关系
     */
    private String entryPath;
    /**
     * 父级层级
     */
    private String parentEntryPath;
    /**
     * 是否表
     */
    private Boolean isTable;
    /**
     * 是否覆盖本级
     */
    private Boolean isCover;
    /**
     * 是否主键
     */
    private Boolean isPrimary;
    /**
     * 默认值
     */
    private String entryDefault;
    /**
     * 外键
     */
    private String foreignKey;
    /**
     * 是否字典转换
     */
    private Boolean isDictCvt;
    /**
     * 最大值
     */
    private String maxVal;
    /**
     * 最小值
     */
    private String minVal;
    /**
     * 业务项规则
     */
    private String pattern;
    /**
     * 主键类型
     */
    private String pkType;
    /**
     * 主键值
     */
    private String pkValue;
    /**
     * 排序位置
     */
    private Integer orderNum;
    /**
     * 隐式标识
     */
    private Boolean implicitFlag;
    /**
     * 是否多级字典转换
     */
    private Boolean isDictMulti;
    /**
     * 系统字典Code
     */
    private String dictCode;
    /**
     * 本地字典
     */
    private String localDict;
    /**
     * 说明
     */
    private String memo;
    /**
     * 数据值
     */
    private String value;
    /**
     * 业务项校验规则
     */
    private String ruleCode;

    /**
     * 子节点集合
     */
    private List<Node> children = new ArrayList<>();
    /**
     * 是否有效
     */
    private boolean isValid = true;
    /**
     * 是否已处理
     */
    private boolean handled;
    /**
     * 数据格式
     */
    private int dataFormat = -1;


    private String errorCode;

    private String errorMsg;

    /**
     * 数据顺序
     */
    private String order;

    private String dbOperate;

    private boolean init;

    public boolean isInit() {
        return init;
    }

    /**
     * xpath has no field of its own, so setting either xpath or entryPath changes both.
     */
    public String getXpath() {
        return getEntryPath();
    }

    public void setXpath(String xpath) {
        setEntryPath(xpath);
    }

    /**
     * Appends in order without checks, so duplicates and nulls are kept.
     */
    public void addChildren(Node child) {
        children.add(child);
    }


    /**
     * Shallow copy through Object.clone: every field, including the children list reference, is
     * shared with this node. Because the class implements Cloneable, the catch branch is not
     * reached and a non-null copy is returned.
     */
    public Node copy() {
        Node copy = null;
        try {
            copy = (Node) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * 深度克隆
     */
    public Node deepClone() {
        // The copy starts out sharing this node's children list; it gets a list of its own below
        // whenever this node has one, even an empty one.
        Node clone = copy();
        // A null children list stays null on the clone, because copy already carried the null
        // over.
        if (this.children != null) {
            List<Node> children = new ArrayList<>();
            for (Node node : this.children) {
                children.add(node.deepClone());
            }
            clone.setChildren(children);
        }

        return clone;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Joins this node's errorMsg with each direct child's non-empty errorMsg, putting a comma only
     * between pieces. For example, a null own message and children "a" and "b" give "a,b".
     * Grandchildren are not read.
     */
    public String getErrorNote() {
        StringBuffer sb = new StringBuffer();
        if (errorMsg != null) {
            sb.append(errorMsg);
        }
        if (children != null && children.size() > 0) {
            for (Node sub : children) {
                if (StringUtil.isNotEmpty(sub.getErrorMsg())) {
                    sb.append(sb.length() > 0 ? "," : "").append(sub.getErrorMsg());
                }
            }
        }
        return sb.toString();
    }
    public boolean isHandled(){
        return handled;
    }

    /**
     * An empty string counts as absent, so a value of "" falls back to entryDefault, which may
     * itself be null.
     */
    public String getValueOrDefault() {
        if (value != null && value.length() > 0) {
            return value;
        }
        return getEntryDefault();
    }

    /**
     * n counts the entries already written, so the check fires at the 52nd child: at most 51
     * entries are printed, then the ellipsis with no comma before it. Null values print as null.
     * With no children the result is "", not "{}".
     */
    public String getChildrenData() {
        StringBuffer sb = new StringBuffer();
        if (children != null && children.size() > 0) {
            sb.append("{");
            int n = 0;
            for (Node sub : children) {
                if (n > 50) {
                    sb.append("……");
                    break;
                }
                if (n != 0) {
                    sb.append(",");
                }
                sb.append(sub.getEntryName()).append(":\"").append(sub.getValue()).append("\"");
                n++;
            }
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * order is printed as stored, so a null order shows as null.
     */
    public String getLocation() {
        return String.format("路径:[%s] 位置:[%s],数据:%s", getXpath(), order, getChildrenData());
    }

    /**
     * Returns the first direct child whose entryName equals the argument, or null if none does.
     * children and each child's entryName must be non-null.
     */
    public Node getChildren(String entryName) {
        if (children.size() > 0) {
            for (Node node : children) {
                if (node.getEntryName().equals(entryName)) {
                    return node;
                }
            }
        }
        return null;
    }
}
