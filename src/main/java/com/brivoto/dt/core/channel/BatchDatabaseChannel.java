/*
 * Writes a tree of Node objects into a relational database, one table row per object node, queuing
 * the SQL and flushing it in batches. process fetches a JdbcTemplateAccessor, then doDefault makes
 * two depth-first passes over the tree. The first pass fills foreign-key fields from the
 * referenced parent objects and fills primary keys. It also picks insert or update by checking
 * whether a row with that key already exists. The second pass builds or reuses per-xpath SQL
 * templates, drops duplicate keys and queues each row's named parameters under its SQL text. A
 * flush runs every batchSize queued rows, and cleanup must run at the end to write what is still
 * queued.
 */
package com.brivoto.dt.core.channel;

import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.bean.OperateMeta;
import com.brivoto.dt.core.cache.DataSourceCache;
import com.brivoto.dt.core.cache.DbNodeCache;
import com.brivoto.dt.core.config.DataTypeEnum;
import com.brivoto.dt.core.exceptions.DTDBException;
import com.brivoto.dt.core.exceptions.DTStatusEnum;
import com.brivoto.dt.core.exceptions.StackTrace;
import com.brivoto.dt.core.jdbc.Dialect;
import com.brivoto.dt.core.jdbc.JdbcTemplateAccessor;
import com.brivoto.dt.core.jdbc.utils.DbNodeMap;
import com.brivoto.dt.core.log.DTLogger;
import com.brivoto.dt.core.utils.CommonsUtil;
import com.brivoto.dt.core.utils.LocalHashMap;
import com.brivoto.dt.core.utils.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds per-run state (queued statements, seen data keys, the accessor), so one instance serves
 * one run; process must run before cleanup, because cleanup uses the accessor that process sets.
 */
public class BatchDatabaseChannel extends DataChannel {
    /**
     * Flush threshold, compared against the inherited readDataTotal: every 2000th queued row
     * triggers a write of everything queued so far.
     */
    private int batchSize = 2000;
    // 按首次加入的顺序执行，父表语句先于子表
    Map<String, List<Map>> cacheSql = new LinkedHashMap<>();
    // 本次运行已处理的数据键（按xpath），DbNodeCache只共享sql模板
    private Map<String, DbNodeMap> batchCacheMap = new HashMap<>();
    /**
     * Null until connection() runs, and reset to null by close(); every SQL helper below
     * dereferences it.
     */
    private JdbcTemplateAccessor jdbcTemplateAccessor = null;

    public BatchDatabaseChannel(OperateMeta operate) {
        super(operate);
    }

    /**
     * 获取节点操作类型
     * 
     * @return
     */
    public String getUpdateType() {
        // Defaults to "1" when no "updateType" property is set. handleDataNode only checks for
        // "0", which rejects rows that already exist instead of updating them.
        String updateType = "1";
        if (operate.getPropsMap() != null
                && operate.getPropsMap().get("updateType") != null) {
            updateType = operate.getPropsMap().get("updateType").toString();
        }
        return updateType;
    }

    /**
     * 做正常的数据库操作
     * 
     * @param dataNode
     * @throws DTDBException
     */
    private HandleResult doDefault(Node dataNode) throws DTDBException {
        // The started and stopped listeners are paired through finally, so the stopped listener
        // fires even when key resolution or queuing throws.
        try {
            fireChannelStartedListeners();
            HandleResult result = new HandleResult();
            result.setCode(DTStatusEnum.SUCCESS.getIndex());
            result.setNote(DTStatusEnum.SUCCESS.getName());
            int count = 0;
            // A null tree is not an error: it returns a success code with count 0 and a note in
            // the error record.
            if (dataNode == null) {
                result.setErrorRecord("空数据操作");
                result.setCount(count);
                return result;
            }
            // Keys must be fully resolved before queuing, because handleDataNode reads each node's
            // dbOperate and key values set here. The root is passed twice so that foreign-key
            // lookups always search from the top of the tree.
            handleRefrenceNode(dataNode, dataNode);// 处理引用主键信息
            // The count is the number of rows queued (batchSaveDataNode adds 1 per row), not rows
            // confirmed written; real writes are added to writeDataTotal when batches flush.
            count = handleDataNode(dataNode, result, 1, count);
            result.setCount(count);
            return result;
        } finally {
            fireChannelStoppedListeners();
        }
    }

    @Override
    public void cleanup() throws DTDBException {
        // Flushes every statement still queued, in the order each SQL text was first seen. Any
        // failure messages from one statement are reported through a single synthetic invalid
        // Node.
        if (cacheSql.size() >= 0) {
            for (Map.Entry<String, List<Map>> entry : cacheSql.entrySet()) {
                String sqlStr = entry.getKey();
                List<Map> params = entry.getValue();
                StringBuffer sb = new StringBuffer();
                // batchSave may drop failing rows and retry, so the number added here can be
                // smaller than the number of queued parameter maps.
                writeDataTotal = writeDataTotal + batchSave(sqlStr, params, sb, 1);
                if (sb.length() > 0) {
                    Node dataNode = new Node();
                    dataNode.setErrorMsg(sb.toString());
                    dataNode.setValid(false);
                    fireHandlerFailedListeners(dataNode, dataNode.getErrorMsg());
                }
            }
            // Clearing batchCacheMap as well resets the duplicate-key filter, so a later run on
            // this instance starts fresh.
            cacheSql.clear();
            batchCacheMap.clear();
        }
    }

    @Override
    public boolean close() throws DTDBException {
        // The accessor's pool belongs to DataSourceCache, which hands it to this service's next channel.
        jdbcTemplateAccessor = null;
        return true;
    }

    public boolean connection() throws DTDBException {
        // Called on every process call, so each processed tree reuses whatever accessor
        // DataSourceCache returns for this service.
        jdbcTemplateAccessor = DataSourceCache.getJdbcTemplateAccessor(operate.getServiceInfoExt());
        return true;
    }

    @Override
    public HandleResult process(Node dataNode) throws DTDBException {
        try {
            this.connection();
            // The operation is fixed to DEFAULT, so only the doDefault branch can be taken; the
            // default branch throws for anything else.
            String operateType = DbOperateEnum.DEFAULT;
            HandleResult result = null;
            switch (operateType) {
                case DbOperateEnum.DEFAULT:
                    result = this.doDefault(dataNode);
                    break;
                default:
                    throw new DTDBException("操作不存在或未实现");
            }
            return result;
        } catch (Exception e) {
            String rootExpMsg = StackTrace.getMessage(e);
            throw new DTDBException("数据库操作异常：" + rootExpMsg);
        }
    }


    /**
     * 递归解析处理所有主外键中的引用主键
     * 
     * @param dataNode
     * @throws DTDBException
     */
    private void handleRefrenceNode(Node dataNode, Node originalNode) throws DTDBException {
        // Invalid nodes are skipped along with their whole subtree, so a failure in a parent stops
        // its children from being processed.
        if (dataNode == null || !dataNode.isValid()) {
            return;
        }
        List<Node> dataChildrenList = dataNode.getChildren();
        // A collection (object or array) with no children is marked invalid, which later keeps
        // handleDataNode from writing it.
        if (DataTypeEnum.isCollection(dataNode.getEntryType())
                && (dataChildrenList == null || dataChildrenList.size() == 0)) {
            dataNode.setValid(false);
            dataNode.setErrorMsg("无子节点数据");
            return;
        } else if (dataNode.getEntryType().equals(DataTypeEnum.OBJECT)) {// 对象节点
            handlePrimaryAndForeign(originalNode, dataNode);// 处理当前节点主外键
            if(!dataNode.isValid()){
                return;
            }
        } else if (dataNode.getEntryType().equals(DataTypeEnum.ARRAY)) {
            // Arrays hold no columns of their own, so they only pass the walk through to their
            // elements.
            dataNode.setValid(true);
        }
        if (dataChildrenList != null && dataChildrenList.size() > 0) {
            // Only collection children are followed; leaf children are columns, already handled by
            // handlePrimaryAndForeign on their parent object.
            for (int i = 0; i < dataChildrenList.size(); i++) {
                Node tempNode = dataChildrenList.get(i);
                if (DataTypeEnum.isCollection(tempNode.getEntryType())) {
                    handleRefrenceNode(tempNode, originalNode);
                }
            }
        }
    }

    /**
     * 处理主外键关联关系
     * 
     * @param originalNode 查找外键引用对象的根节点
     * @param dataNode 数据节点
     * @throws DTDBException
     */
    private void handlePrimaryAndForeign(Node originalNode, Node dataNode) throws DTDBException {
        if (dataNode == null) {
            return;
        }
        List<Node> childrenList = dataNode.getChildren();
        if (childrenList == null) {
            return;
        }
        // The handled flag makes this idempotent. A parent object reached first as a foreign-key
        // target is not resolved again when the walk later arrives at it, and the reverse holds
        // too.
        if (!dataNode.isHandled()) {
            // 处理引用主键字段
            boolean isValidNode = this.handleFKNode(originalNode, dataNode, childrenList);
            // 处理主键字段
            isValidNode = this.handlerPKNode(dataNode, childrenList, isValidNode);
            // The node is marked handled before the validity check, so a node that failed stays
            // failed and is never retried.
            dataNode.setHandled(true);
            dataNode.setValid(isValidNode);
            if (!isValidNode) {
                dataNode.setErrorMsg("处理主外键失败！请检查是否设置了主键");
                return;
            }
            // 根据主/外键判断数据新增或修改类型
            if (dataNode.getDbOperate() == null) {
                // Only reached when setPrimaryValue did not already decide (NONE after a sequence
                // insert, or INSERT for an SQL-generated or empty key). With no primary-key
                // columns, sqlKey is null and the row is treated as new.
                String sqlKey = getDataNodeSqlByKey(dataNode);
                Map nodeDataMap = null;
                if (!StringUtil.isEmpty(sqlKey)) {
                    DTLogger.debug("查询主键sql：{}",sqlKey);
                    nodeDataMap =jdbcTemplateAccessor.queryForMap(sqlKey) ;
                }
                // A row found by primary key turns this into an update. Empty leaf values are then
                // filled from that row, so the update template does not overwrite stored columns
                // with blanks.
                if (nodeDataMap != null) {// 判断是否是子节点最终数据,主键存在则为更新数据操作
                    dataNode.setDbOperate(DbOperateEnum.UPDATE);// 存在则更新
                    for (int i = 0; i < childrenList.size(); i++) {// 同步节点值,若当前节点有值则不覆盖
                        Node curNode = childrenList.get(i);
                        // A leaf keeps its own value when present. If empty, it is filled from the
                        // database only when isCover is null or true, so isCover=false leaves the
                        // field empty even for updates.
                        if (!DataTypeEnum.isCollection(curNode.getEntryType())
                                && StringUtil.isEmpty(curNode.getValue()) && (curNode.getIsCover() == null
                                        || curNode.getIsCover().booleanValue())) {// 值由数据库对应的记录中回显
                            Object nodeValue = CommonsUtil.getMapKeyCaseValue(nodeDataMap, curNode.getEntryName());
                            if(nodeValue != null){
                                String val =CommonsUtil.getValue(nodeValue, curNode.getPattern(), curNode);
                                curNode.setValue(val);
                            }
                        }
                    }
                } else {
                    dataNode.setDbOperate(DbOperateEnum.INSERT);// 否则则新增
                }
            }
        }
    }

    /**
     * Fills every non-collection primary-key child that has no foreign key. Primary keys that are
     * also foreign keys were already copied by handleFKNode.
     */
    private boolean handlerPKNode(Node dataNode, List<Node> childrenList, boolean isValid) throws DTDBException {
        boolean isValidNode =isValid; 
        for (int j = 0; j < childrenList.size(); j++) {
            Node curNode = childrenList.get(j);
            if (dataNode.isHandled() || DataTypeEnum.isCollection(curNode.getEntryType())) {
                continue;
            }
            String foreignKeyName = curNode.getForeignKey();
            // An example trace: for a primary field with pkType "1" and a pkValue query returning
            // "42", the value becomes "42" and the node becomes INSERT. If every source leaves the
            // value empty, the node is invalid.
            if (isTrue(curNode.getIsPrimary()) && StringUtil.isEmpty(foreignKeyName)) {// 处理主键
                setPrimaryValue(curNode, dataNode);
                if (StringUtil.isEmpty(curNode.getValue())) {
                    curNode.setErrorMsg("主键字段值为空:" + dataNode.getChildrenData());
                    curNode.setHandled(true);
                    isValidNode = false;
                }
            }
        }
        return isValidNode;
    }

    /**
     * Returns false when any foreign key cannot be resolved. Every bad field gets its own error
     * message and is marked handled, so one bad key does not hide another.
     */
    private boolean handleFKNode(Node originalNode, Node dataNode, List<Node> childrenList) throws DTDBException {
        boolean isValidNode =true; 
        for (int j = 0; j < childrenList.size(); j++) {
            Node curNode = childrenList.get(j);
            if (dataNode.isHandled() || DataTypeEnum.isCollection(curNode.getEntryType())) {
                continue;
            }
            String foreignKeyName = curNode.getForeignKey();
            // A field that already has a value keeps it; only empty foreign-key fields are looked
            // up in the tree.
            if (!StringUtil.isEmpty(foreignKeyName) && StringUtil.isEmpty(curNode.getValue())) {// 处理引用主键
                Node foreignRefNode = getForeignKeyParentNode(originalNode, curNode, foreignKeyName);
                if (foreignRefNode != null && foreignRefNode.getChildren() != null
                        && foreignRefNode.getChildren().size() != 0) {
                    // The referenced parent's own keys are resolved first, which may run its
                    // sequence insert, so that its primary-key value exists before it is copied
                    // here.
                    this.handlePrimaryAndForeign(originalNode, foreignRefNode);// 处理父节点的主外键（引用主键已经处理了数据）
                    String foreignKeyNameValue = null;
                    for (int k = 0; k < foreignRefNode.getChildren().size(); k++) {
                        Node tempNode = foreignRefNode.getChildren().get(k);
                        // The foreign key is the xpath of a field inside the referenced object.
                        // The first child with that exact xpath supplies the value, and an empty
                        // value there counts as not found.
                        if (foreignKeyName.equals(tempNode.getXpath())) {
                            if (!StringUtil.isEmpty(tempNode.getValue())) {
                                foreignKeyNameValue = tempNode.getValue();
                            }
                            break;
                        }
                    }
                    if (!StringUtil.isEmpty(foreignKeyNameValue)) {
                        curNode.setValue(foreignKeyNameValue);
                        curNode.setHandled(true);
                    } else {
                        curNode.setErrorMsg("找不到外键所索引的对象-外键:[" + foreignKeyName + "]");
                        curNode.setHandled(true);
                        isValidNode = false;
                    }
                } else {
                    // Reached when no related object was found or it has no children; the field's
                    // order is added to the message to locate which element failed.
                    curNode.setErrorMsg("找不到外键所索引的对象-外键:[" + foreignKeyName + "]索引值[" + curNode.getOrder() + "]");
                    curNode.setHandled(true);
                    isValidNode = false;
                }
            }
        }
        return isValidNode;
    }

    /**
     * Looks for the object whose xpath is the parent of the foreign key's xpath, searching
     * depth-first from searchNode and returning the first match.
     */
    private Node getForeignKeyParentNode(Node searchNode, Node targetNode, String foreignKey)
            throws DTDBException {
        String foreignKeyParentXpath = CommonsUtil.getParentXpath(foreignKey);
        // An xpath match alone is not enough inside arrays. CommonsUtil.isCommonOrder must also
        // accept the two orders, so the child links to the parent element it sits under and not to
        // a sibling element with the same xpath.
        if (foreignKeyParentXpath.equals(searchNode.getXpath())) {// 这里需要注意xpath为数组时的属性索引问题
            if (CommonsUtil.isCommonOrder(searchNode.getOrder(), targetNode.getOrder())) {
                return searchNode;
            }
        }
        if (searchNode.getChildren() == null || searchNode.getChildren().size() <= 0) {
            return null;
        }
        List<Node> childrenNodeList = searchNode.getChildren();
        for (int i = 0; i < childrenNodeList.size(); i++) {// 每个引用外键，都是下级，所以判断起点开始。重复次数偏高
            Node tempSearchNode = childrenNodeList.get(i);
            // Prunes the search: only children whose xpath is a prefix of the target parent xpath
            // can contain it, so unrelated branches are not walked.
            if (foreignKeyParentXpath.startsWith(tempSearchNode.getXpath())) {// 性能消耗
                Node foreignNode = null;
                if ((foreignNode = getForeignKeyParentNode(tempSearchNode, targetNode, foreignKey)) != null) {// 找到后马上返回
                    return foreignNode;
                }
            }
        }
        return null;
    }

    /**
     * 按主键类型设置主键值
     * 
     * @param curNode
     * @param dataNode
     * @throws DTDBException
     */
    private void setPrimaryValue(Node curNode, Node dataNode) throws DTDBException {
        // An incoming value always wins over pkType, pkValue and the default.
        if (!StringUtil.isEmpty(curNode.getValue())) {// 有值则直接跳过
            return;
        }
        if (curNode.getPkType() != null) {
            switch (curNode.getPkType()) {
                case "0":// 序列
                    // Builds a fresh template instead of using DbNodeCache; setUpdateSqlTemplate
                    // leaves pkType "0" keys out of the insert columns, so the database generates
                    // the key.
                    DbNodeMap dbNodeMap = new DbNodeMap();
                    dbNodeMap.setXpath(dataNode.getXpath());
                    dbNodeMap.setLevel(1);
                    setUpdateSqlTemplate(dataNode, dbNodeMap);
                    LocalHashMap dataMap = new LocalHashMap();
                    this.getNodeLocalMap(dataNode, dataMap);// 获取数据
                    if (!dataMap.isEmpty()) {
                        String sql = dbNodeMap.getInsertSqlTemplate();
                        // Inserts the row immediately to obtain the generated id. If the node has
                        // no writable leaves (empty map), nothing is inserted and the key stays
                        // empty, which then forces INSERT below.
                        Long seqId = jdbcTemplateAccessor.insertAndReturnId(sql, dataMap);
                        if (seqId != null) {
                            curNode.setValue(String.valueOf(seqId));// 获取序列
                            // NONE stops handleDataNode from queuing a second insert for this row,
                            // but its children are still walked and written.
                            dataNode.setDbOperate(DbOperateEnum.NONE);// 已插入，后续不再入库
                        } else {
                            throw new DTDBException("无法获取到主键值");
                        }
                    }
                    break;
                case "1":// sql
                    // pkType "1" treats pkValue as a query returning one value, for example a
                    // sequence select; with no query, the value falls through to the default
                    // below.
                    if (StringUtil.isEmpty(curNode.getPkValue())) {
                        break;
                    }
                    String seqId = jdbcTemplateAccessor.queryForObject(curNode.getPkValue(),
                            String.class);
                    curNode.setValue(seqId);
                    dataNode.setDbOperate(DbOperateEnum.INSERT);
                    break;
                default:// 原值不变
                    // Any other pkType, or a null one skipping the switch, treats pkValue as a
                    // literal key value.
                    if (!StringUtil.isEmpty(curNode.getPkValue())) {
                        curNode.setValue(curNode.getPkValue());
                    }
            }
        }
        if (StringUtil.isEmpty(curNode.getValue()) && !StringUtil.isEmpty(curNode.getEntryDefault())) {// 无值读取默认值
            curNode.setValue(curNode.getEntryDefault());
        }
        // A key that is still empty here makes the node INSERT, so the by-key lookup in
        // handlePrimaryAndForeign is skipped; handlerPKNode then marks the node invalid anyway.
        if (StringUtil.isEmpty(curNode.getValue())) {// 若没有值，则肯定是入库操作
            dataNode.setDbOperate(DbOperateEnum.INSERT);
        }
    }

    /**
     * 获取按主键查询该节点记录的sql，这里主要用于判断主键是否存在
     * 
     * @param dataNode
     * @return
     */
    private String getDataNodeSqlByKey(Node dataNode) throws DTDBException {
        // Builds a select on every primary-key column joined with "and". For keys id=5 and code=A
        // it reads "select * from T where <id>=<5> and <code>=<A>", with names and literal values
        // formatted by the dialect.
        if (dataNode == null || !DataTypeEnum.isObject(dataNode.getEntryType())) {
            return null;
        }
        List<Node> childrenList = dataNode.getChildren();
        if (childrenList == null || childrenList.isEmpty()) {
            return null;
        }
        StringBuffer where = new StringBuffer();
        String tableName = dataNode.getEntryName();
        for (int i = 0; i < childrenList.size(); i++) {
            Node curNode = childrenList.get(i);
            if (!isTrue(curNode.getIsPrimary())) {
                continue;
            }
            // Throws instead of skipping, so one empty primary key stops the whole tree through
            // process's exception path.
            if (StringUtil.isEmpty(curNode.getValue())) {// 主键字段为空，这说明为数据错误，不做处理
                throw new DTDBException(
                        "获取操作类型（新增或修改）时出错：主键字段值为空[" + curNode.getEntryName() + "]," + "位置：" + curNode.getOrder());
            }
            if (where.length() > 0) {
                where.append(" and ");
            }
            String column_name = jdbcTemplateAccessor.getDialect().getColumnName(curNode.getEntryName());
            String curValue = jdbcTemplateAccessor.getDialect().getColumnValue(curNode.getEntryType(), curNode.getPattern(), curNode.getValue());
            where.append(column_name + "=" + curValue);
        }
        // No primary-key columns means no lookup is possible, and the caller then treats the row
        // as INSERT.
        if (where.length() == 0) {
            return null;
        }
        return "select * from " + tableName + " where " + where.toString();
    }

    /**
     * 设置数据库数据字段模板化更新语句
     * 
     * @param dataNode
     * @param dbNodeMap
     */
    private void setUpdateSqlTemplate(Node dataNode, DbNodeMap dbNodeMap) {
        // Builds named-parameter insert and update templates from the leaf children. Each
        // placeholder is ":" plus the dialect column name, formatted by the dialect for the node's
        // type and pattern.
        List<Node> children = dataNode.getChildren();
        if (children == null || children.size() == 0) {
            return;
        }
        Dialect dialect = jdbcTemplateAccessor.getDialect();
        StringBuffer insertField = new StringBuffer();
        StringBuffer insertVals = new StringBuffer();
        StringBuffer updateSetVal = new StringBuffer();
        StringBuffer where = new StringBuffer();
        String tableName = dataNode.getEntryName();
        for (int i = 0; i < children.size(); i++) {
            Node curNode = children.get(i);
            if (DataTypeEnum.isObject(curNode.getEntryType())
                    || DataTypeEnum.isArray(curNode.getEntryType())) {
                continue;
            }
            String column_name = dialect.getColumnName(curNode.getEntryName());
            // The placeholder is passed through getColumnValue like a real value, so type-specific
            // wrapping from the dialect also appears around the bind parameter.
            String curVal = dialect.getColumnValue(curNode.getEntryType(), curNode.getPattern(), ":" + column_name);

            // Primary keys become the update's where clause and are never set by it, so an update
            // cannot change a row's key.
            if (isTrue(curNode.getIsPrimary())) {// 设置主键条件
                if (where.length() > 0) {
                    where.append(" and ");
                }
                where.append(column_name + "= :" + column_name);
                dbNodeMap.setPrimaryKey(column_name);
            }
            if (!isTrue(curNode.getIsPrimary())) {// 设置更新值
                dbNodeMap.setUpdateCols(column_name);
                if (updateSetVal.length() > 0) {
                    updateSetVal.append(",");
                }
                updateSetVal.append(column_name + " = " + curVal);
            }
            // Sequence primary keys (pkType "0") are left out of the insert because the database
            // assigns them. Other primary keys are inserted like ordinary columns. For id(pk,"0"),
            // name and age, the insert lists only name and age.
            if (!isTrue(curNode.getIsPrimary()) || (isTrue(curNode.getIsPrimary())
                    && !StringUtil.isEquals(curNode.getPkType(), "0"))) {// 设置插入字段
                dbNodeMap.setInsertCols(column_name);
                if (insertField.length() > 0) {
                    insertField.append(",");
                }
                insertField.append(column_name);

                if (insertVals.length() > 0) {
                    insertVals.append(",");
                }
                insertVals.append(curVal);
            }
        }
        // With no primary key, the where clause is empty; with no leaves at all, the method
        // returns early and leaves both templates unset.
        String insertSql = "insert into " + tableName + "(" + insertField.toString() + ")"
                + " values(" + insertVals.toString() + ")";
        String updateSql = "update " + tableName + " set " + updateSetVal.toString() + " where "
                + where.toString();
        dbNodeMap.setInsertSqlTemplate(insertSql);
        dbNodeMap.setUpdateSqlTemplate(updateSql);
    }

    /**
     * 获取节点参数信息
     * 
     * @param dataNode
     * @return
     */
    private String getNodeLocalMap(Node dataNode, LocalHashMap nodeValueMap) {
        // Fills nodeValueMap with each writable leaf's name, value and type, and returns the
        // node's data key: primary values joined by "&", for example "7&A".
        List<Node> childrenList = dataNode.getChildren();
        if (childrenList == null || childrenList.size() == 0) {
            return null;
        }
        StringBuffer dataKey = new StringBuffer();
        for (int j = 0; j < childrenList.size(); j++) {
            Node curNode = childrenList.get(j);
            // Leaves that CommonsUtil.isContinueNode rejects are neither bound as parameters nor
            // part of the key.
            if (CommonsUtil.isContinueNode(curNode.getEntryType())) {
                continue;
            }
            String nodeName = curNode.getEntryName();
            String nodeValue = curNode.getValue();
            if (isTrue(curNode.getIsPrimary())) {// 主键值拼接为数据键
                if (dataKey.length() > 0) {
                    dataKey.append("&");
                }
                dataKey.append(nodeValue);
            }
            nodeValueMap.put(nodeName, nodeValue,curNode.getEntryType());
        }
        // Without a primary key, each row gets a random UUID, so rows without keys are never
        // filtered as duplicates of one another.
        if (dataKey == null || dataKey.length() == 0) {
            dataKey.append(UUID.randomUUID());// 只有在主键为空的情况下生成
        }
        return dataKey.toString();
    }

    /**
     * 加载数据列表到入库
     * 
     * @param dataNode
     * @param result
     * @throws DTDBException
     */
    private int handleDataNode(Node dataNode, HandleResult result, int level, int count)
            throws DTDBException {
        // Invalid nodes were already reported elsewhere, so they and their subtrees add nothing to
        // the count.
        if (!dataNode.isValid()) {
            return count;
        }

        List<Node> childrenList = dataNode.getChildren();
        if (childrenList == null || childrenList.size() == 0) {
            return count;
        }
        if (dataNode.getEntryType().equals(DataTypeEnum.OBJECT)
                && !CommonsUtil.isSkipNode(dataNode)) {// 数据只有子节点是对象，才能作为这个表操作
            String xpath = dataNode.getXpath();// 节点对应的数据库xpath路径
            String opt = dataNode.getDbOperate();
            // Templates are cached per xpath in the shared DbNodeCache. Every node with the same
            // xpath reuses the first template built, together with the level it was first seen at.
            DbNodeMap dbNodeMap = DbNodeCache.getDbNode(xpath);
            if (dbNodeMap == null) {
                dbNodeMap = new DbNodeMap();
                dbNodeMap.setXpath(xpath);
                dbNodeMap.setLevel(level);
                this.setUpdateSqlTemplate(dataNode, dbNodeMap);
                DbNodeCache.putDbNode(xpath, dbNodeMap);
            }
            // batchCacheMap lives only for this run and records which data keys were already
            // queued per xpath and operation, so a repeated key is caught even after a batch
            // flush.
            DbNodeMap dataKeyMap = batchCacheMap.computeIfAbsent(xpath, key -> new DbNodeMap());
            // 获取数据
            LocalHashMap nodeValueMap = new LocalHashMap();
            // Key and parameters are read after key resolution, so they include copied foreign
            // keys and any sequence id.
            String dataKey = this.getNodeLocalMap(dataNode, nodeValueMap);

            /*
             * 数据库操作情况 1.新增 3.更新 9.已入库，跳过
             */
            if (opt != null && !opt.equals(DbOperateEnum.NONE)) {
                List<String> colsList = null;
                if (opt.equals(DbOperateEnum.INSERT)) {
                    colsList = dbNodeMap.getInsertColsList();
                } else {
                    colsList = dbNodeMap.getUpdateColsList();
                }
                if (colsList != null && colsList.size() > 0) {
                    // updateType "0" rejects existing rows. The node is marked invalid, but its
                    // children are still walked below.
                    if (opt.equals(DbOperateEnum.UPDATE)
                            && StringUtil.isEquals(this.getUpdateType(), "0")) {// 数据已存在
                        String errorMsg = "数据已存在,不做更新处理!" + dataNode.getLocation();
                        dataNode.setErrorMsg(errorMsg);
                        dataNode.setValid(false);
                        this.fireHandlerFailedListeners(dataNode, errorMsg);
                    } else if (dataKeyMap.getDataNodeMap(opt, dataKey) == null) {// 主键重复过滤
                        dataKeyMap.setNodeDataMap(opt, dataKey, nodeValueMap);
                        String sql = null;
                        if (opt.equals(DbOperateEnum.INSERT)) {
                            sql = dbNodeMap.getInsertSqlTemplate();
                        } else {
                            sql = dbNodeMap.getUpdateSqlTemplate();
                        }
                        count = count + this.batchSaveDataNode(sql, nodeValueMap, result, dataNode,opt);
                    } else {// 因为重复数据，被过滤
                        String errorMsg = "由于数据重复,被过滤!" + dataNode.getLocation();
                        dataNode.setErrorMsg(errorMsg);
                        dataNode.setValid(false);
                        this.fireHandlerFailedListeners(dataNode, errorMsg);
                    }
                }
            }
        }
        // Parents are queued before their children. Because cacheSql keeps first-seen order, a
        // parent table's statement is flushed before its child table's statement.
        for (int j = 0; j < childrenList.size(); j++) {
            Node tempNode = childrenList.get(j);
            if (DataTypeEnum.isCollection(tempNode.getEntryType())
                    && tempNode.getChildren() != null && tempNode.getChildren().size() > 0) {
                count = this.handleDataNode(tempNode, result, level + 1, count);
            }
        }
        return count;
    }

    /**
     * 保存数据库
     * 
     * @param sql
     * @param nodeValueMap
     * @param result
     * @return
     * @throws DTDBException
     */
    private int saveDataNode(String sql, LocalHashMap nodeValueMap,HandleResult result,Node dataNode)
            throws DTDBException {
        int count = 0;
        Long startTime = System.currentTimeMillis();
        DTLogger.info(String.format("-->sql:{%s},param:%s", sql,nodeValueMap));
        try {
            count = jdbcTemplateAccessor.update(sql,nodeValueMap);
            this.fireHandlerSuccessedListeners(dataNode);
        } catch (SQLException e) {
            String rootExpMsg = StackTrace.getMessage(e);
            String errorMsg = "入库失败!sql语句[" + sql + "] " + dataNode.getLocation() + rootExpMsg;
            DTLogger.error(errorMsg);
            result.setErrorRecord(errorMsg);
            dataNode.setErrorMsg(errorMsg);
            dataNode.setValid(false);
            this.fireHandlerFailedListeners(dataNode, errorMsg);
        }
        if (log.isDebugEnabled()) {
            Long stopTime = System.currentTimeMillis();
            Long consumeTime = stopTime - startTime;
            this.consumeTotal = this.consumeTotal + consumeTime;
        }
        return count;
    }

    /**
     * Queues the row and returns 1. The actual write happens when readDataTotal reaches a multiple
     * of batchSize, or in cleanup.
     */
    private int batchSaveDataNode(String sql, LocalHashMap nodeValueMap,HandleResult result,Node dataNode,String opt)
            throws DTDBException {
        // readDataTotal counts every queued row across all statements, so one threshold covers all
        // tables together.
        this.readDataTotal++;
        // The SQL text is the grouping key; rows for the same table and operation share one batch.
        List<Map> paramsList = cacheSql.get(sql);        
        if(paramsList == null){
            paramsList = new ArrayList<>();
            cacheSql.put(sql, paramsList);
        }
        paramsList.add(nodeValueMap);
        DTLogger.debug("sql:{} 参数:{}",sql, nodeValueMap);
        // With batchSize 2000, the 2000th, 4000th and so on queued rows trigger a flush of all
        // groups in first-seen order.
        if (this.readDataTotal % this.batchSize == 0) {
            Long startTime = System.currentTimeMillis();
            for (Map.Entry<String, List<Map>> entry : cacheSql.entrySet()) {
                String sqlStr = entry.getKey();
                List<Map> params = entry.getValue();
                StringBuffer sb = new StringBuffer();
                writeDataTotal = writeDataTotal + batchSave(sqlStr, params, sb, 1);
                if (sb.length() > 0) {
                    // 失败的是此前缓存的数据，不是触发本次入库的节点
                    Node errorNode = new Node();
                    errorNode.setErrorMsg(sb.toString());
                    result.setErrorRecord(errorNode.getErrorMsg());
                    errorNode.setValid(false);
                    this.fireHandlerFailedListeners(errorNode,errorNode.getErrorMsg());
                }
            }

            if (log.isDebugEnabled()) {
                Long stopTime = System.currentTimeMillis();
                Long consumeTime = stopTime - startTime;
                this.consumeTotal = this.consumeTotal + consumeTime;
            }
            // After a flush the queue starts empty; batchCacheMap is kept, so duplicates across
            // flushes are still rejected.
            cacheSql.clear();
        }
        return 1;
    }



    /**
     * Runs one named-parameter batch. On failure it removes the row the error message points to
     * and retries the rest; the message carries a level prefix per retry.
     */
    private int batchSave(String sqlStr, List<Map> params, StringBuffer sb, int level) {
        try {
            return jdbcTemplateAccessor.batchExcuteByNameParameter(sqlStr, params);
        } catch (Exception e) {
            // 去掉出错行后重试剩余数据；未指明出错行时整批失败
            String error = String.valueOf(e.getMessage());
            // The "(?s)" flag lets the message span lines, but it must end in "at row N". For "...
            // at row 3", rowAt points at "at row ".
            int rowAt = error.matches("(?s).*at row \\d+") ? error.lastIndexOf("at row ") : -1;
            Object paramMap = params;
            if (rowAt >= 0) {
                // "at row " has 7 characters, so the digits start at rowAt+7. The row number is
                // 1-based, so "at row 3" removes list index 2 from the queued list itself.
                paramMap = params.remove(Integer.parseInt(error.substring(rowAt + 7)) - 1);
            }
            String rootExpMsg =e.getMessage();
            // The range shown comes from readDataTotal, not the failing batch: with readDataTotal
            // 4000 it is (3999/2000)=1, giving "2000-4000".
            long batchIndex = ((this.readDataTotal - 1) / this.batchSize);
            String errorMsg = level + ".批量入库失败!sql语句[" + sqlStr + "] [第"
                    + (batchIndex * this.batchSize) + "-" + ((batchIndex + 1) * this.batchSize)
                    + "范围的数据]数据：[" + paramMap + "]" + rootExpMsg;
            sb.append(errorMsg).append("\n");
            DTLogger.error(errorMsg);
            // Each retry appends one more line to sb. When no row is named, the whole remaining
            // batch is counted as 0 written.
            return rowAt >= 0 ? batchSave(sqlStr, params, sb, level + 1) : 0;
        }
    }


    /**
     * Treats a null Boolean as false, so key flags left unset on a node count as not set.
     */
    private boolean isTrue(Boolean b) {
        if (b == null || !b) {
            return false;
        }
        return true;
    }
}
