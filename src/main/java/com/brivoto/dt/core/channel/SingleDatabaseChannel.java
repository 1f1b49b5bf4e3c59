/*
 * Writes a tree of Node data into a relational database through a JdbcTemplateAccessor taken from
 * DataSourceCache. process connects first, then doDefault makes two passes over the tree. The
 * first pass (handleRefrenceNode) fills foreign key values from the referenced object nodes and
 * primary key values from sequences, auto-increment inserts, configured values or defaults, then
 * looks each object row up by primary key to choose insert or update. The second pass
 * (handleDataNode) builds insert and update SQL templates cached per xpath, drops rows whose
 * primary key values repeat, and runs each statement through saveDataNode, which updates the
 * channel's counters and listeners.
 */
package com.brivoto.dt.core.channel;

import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.bean.OperateMeta;
import com.brivoto.dt.core.cache.DataSourceCache;
import com.brivoto.dt.core.config.DataTypeEnum;
import com.brivoto.dt.core.exceptions.DTDBException;
import com.brivoto.dt.core.exceptions.DTStatusEnum;
import com.brivoto.dt.core.exceptions.StackTrace;
import com.brivoto.dt.core.jdbc.Dialect;
import com.brivoto.dt.core.jdbc.JdbcTemplateAccessor;
import com.brivoto.dt.core.jdbc.utils.DbNodeMap;
import com.brivoto.dt.core.utils.CommonsUtil;
import com.brivoto.dt.core.utils.LocalHashMap;
import com.brivoto.dt.core.utils.StringUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 单数据库通道：处理主键、外键后按节点插入或更新关系型数据库
 */
public class SingleDatabaseChannel extends DataChannel {
	/**
	 * Null until connection() runs and set back to null by close(); every helper that builds or
	 * runs SQL dereferences it, so connection() has to come first.
	 */
	private JdbcTemplateAccessor jdbcTemplateAccessor = null;

	public SingleDatabaseChannel(OperateMeta operate) {
		super(operate);
	}

	/**
	 * Reads the "updateType" property, defaulting to "1"; handleDataNode compares it with "0" and,
	 * when they match, reports rows already in the table as failures instead of updating them.
	 */
	public String getUpdateType() {
		String updateType = "1";
		if (operate.getPropsMap() != null && operate.getPropsMap().get("updateType") != null) {
			updateType = operate.getPropsMap().get("updateType").toString();
		}
		return updateType;
	}

	/**
	 * 默认操作,返回错误集合与插入数量
	 * 
	 * @param dataNode
	 * @return HandleResult
	 */
	private HandleResult doDefault(Node dataNode) throws DTDBException {
		// The finally block fires the stopped listeners even when the null-node branch returns
		// early or a helper throws.
		try {
			fireChannelStartedListeners();
			HandleResult result = new HandleResult();
			// 标识错误提示
			result.setCode(DTStatusEnum.SUCCESS.getIndex());
			result.setNote(DTStatusEnum.SUCCESS.getName());
			// 记录操作成功数量
			int count = 0;
			// A null node keeps the success code and note; only the error record and a count of 0
			// are set.
			if (dataNode == null) {
				result.setErrorRecord("空数据操作");
				result.setCount(count);
				return result;
			}
			// The first pass must finish before writing starts, because handleDataNode relies on
			// the dbOperate values and valid flags set here.
			handleRefrenceNode(dataNode, dataNode);
			// Created per call, so cached templates and duplicate filtering only span one process
			// call.
			Map<String, DbNodeMap> batchCacheMap = new HashMap<String, DbNodeMap>();
			// 开始处理数据
			count = handleDataNode(dataNode, result, batchCacheMap, 1, count);
			result.setCount(count);
			return result;
		} finally {
			fireChannelStoppedListeners();
		}

	}

	@Override
	public boolean close() throws DTDBException {
		// The accessor's pool belongs to DataSourceCache, which hands it to this service's next channel.
		this.jdbcTemplateAccessor = null;
		return true;
	}

	/**
	 * Called on every process call, so the accessor is fetched again from DataSourceCache each
	 * time.
	 */
	public boolean connection() throws DTDBException {
		this.jdbcTemplateAccessor = DataSourceCache.getJdbcTemplateAccessor(this.operate.getServiceInfoExt());
		return true;
	}

	@Override
	public HandleResult process(Node dataNode) throws DTDBException {
		try {
			connection();
			String operateType = DbOperateEnum.DEFAULT;
			HandleResult result;
			switch (operateType) {
			case DbOperateEnum.DEFAULT:
				result = doDefault(dataNode);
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
	 * 与程序处理相关的非对象，数组和非叶子节点的值只是初始标签，后续会填充为子节点的集合
	 * 
	 * @param dataNode
	 * @param originalNode
	 * @throws DTDBException
	 */
	private void handleRefrenceNode(Node dataNode, Node originalNode) throws DTDBException {
		// An invalid node is skipped together with its whole subtree.
		if (dataNode == null || !dataNode.isValid()) {
			return;
		}
		List<Node> dataChildrenList = dataNode.getChildren();
		// An empty object or array is marked invalid, which makes handleDataNode skip it later.
		if (DataTypeEnum.isCollection(dataNode.getEntryType())) {
			if (dataChildrenList == null || dataChildrenList.size() == 0) {
				dataNode.setValid(false);
				dataNode.setErrorMsg("无子节点数据");
				return;
			}
		}
		// 处理对象节点的主键与外键
		if (dataNode.getEntryType().equals(DataTypeEnum.OBJECT)) {
			// If the key handling fails, the node's children are not visited here, and
			// handleDataNode also stops at the invalid node, so none of its descendants are
			// written.
			handlePrimaryAndForeign(originalNode, dataNode);
			if (!dataNode.isValid()) {
				return;
			}
		} else if (dataNode.getEntryType().equals(DataTypeEnum.ARRAY)) {
			dataNode.setValid(true);
		}
		if (dataChildrenList != null && dataChildrenList.size() > 0) {
			for (int i = 0; i < dataChildrenList.size(); i++) {
				Node tempNode = dataChildrenList.get(i);
				// Only collection children are visited; originalNode stays the top node, so every
				// foreign key search starts from the root.
				if (DataTypeEnum.isCollection(tempNode.getEntryType())) {
					handleRefrenceNode(tempNode, originalNode);
				}
			}

		}
	}

	/**
	 * 处理非集合节点的主键，外键
	 * 
	 * @param originalNode
	 * @param dataNode
	 * @throws DTDBException
	 */
	private void handlePrimaryAndForeign(Node originalNode, Node dataNode) throws DTDBException {
		// Runs both from the tree walk and from handleFKNode for a referenced node.
		if (dataNode == null || dataNode.getChildren() == null) {
			return;
		}
		List<Node> childrenList = dataNode.getChildren();
		/* 避免向上的主外键循环递归 */
		String sqlKey = null;
		// The handled flag makes any later call for the same node a no-op, so a node referenced by
		// many children is resolved and queried only once, and upward key references do not
		// recurse forever.
		if (!dataNode.isHandled()) {
			// Foreign keys come first because an auto-increment primary key (pkType "0") inserts
			// the row at once using the current child values, which must already hold the foreign
			// key values.
			boolean isValidNode = handleFKNode(originalNode, dataNode, childrenList);
			isValidNode = handlerPKNode(dataNode, childrenList, isValidNode);
			dataNode.setHandled(true);
			dataNode.setValid(isValidNode);
			if (!isValidNode) {
				dataNode.setErrorMsg("处理主外键失败！请检查是否设置了主键");
				return;
			}
			// 如果操作类型已确定无需继续判断
			if (dataNode.getDbOperate() == null) {
				// 根据主键判断数据行是否已经存在
				sqlKey = getDataNodeSqlByKey(dataNode);// 多主键
				// The lookup only runs when setPrimaryValue left dbOperate null; with no primary
				// key children sqlKey is null, nodeDataMap stays null and the row becomes an
				// INSERT.
				Map nodeDataMap = null;
				if (!StringUtil.isEmpty(sqlKey)) {
					nodeDataMap = jdbcTemplateAccessor.queryForMap(sqlKey);
				}
				// 存在数据则将原数据库值填充当前对象内容，并改为更新类型3
				if (nodeDataMap != null) {
					dataNode.setDbOperate(DbOperateEnum.UPDATE);
					for (int i = 0; i < childrenList.size(); i++) {
						Node curNode = childrenList.get(i);
						// 忽略集合
						if (DataTypeEnum.isCollection(curNode.getEntryType())) {
							continue;
						} // 存在常规值无需覆盖
						// Only empty child values are filled from the existing row, and only when
						// isCover is null or true, with the database value formatted through the
						// child's pattern.
						if (StringUtil.isEmpty(curNode.getValue())) {// 应包含null
							if (curNode.getIsCover() == null || curNode.getIsCover() == true) {// 默认可以进行覆盖操作
								/** 根据节点名称去找数据表字段（忽略大小写） **/
								Object nodeValue = CommonsUtil.getMapKeyCaseValue(nodeDataMap, curNode.getEntryName());
								if (nodeValue != null) {
									String val = CommonsUtil.getValue(nodeValue, curNode.getPattern(), curNode);
									curNode.setValue(val);
								}
							}
						}

					}
				} else {
					// 不存在则为插入操作
					dataNode.setDbOperate(DbOperateEnum.INSERT);
				}
			}
		}
	}

	/**
	 * 处理本节点的主键
	 * 
	 * @param dataNode
	 * @param childrenList
	 * @param isValid
	 * @return boolean
	 * @throws DTDBException
	 */
	private boolean handlerPKNode(Node dataNode, List<Node> childrenList, boolean isValid) throws DTDBException {
		// Starts from the foreign key result, so a failure in either step leaves the node invalid;
		// primary keys that also carry a foreign key are left to handleFKNode.
		boolean isValidNode = isValid;
		for (int j = 0; j < childrenList.size(); j++) {
			Node curNode = childrenList.get(j);
			if (!dataNode.isHandled()) {
				// 类型
				if (!DataTypeEnum.isCollection(curNode.getEntryType())) {
					String foreignKeyName = curNode.getForeignKey();
					if (Boolean.TRUE.equals(curNode.getIsPrimary()) &&StringUtil.isEmpty(foreignKeyName))
					{
						setPrimaryValue(curNode, dataNode);
						if (StringUtil.isEmpty(curNode.getValue())) {
							curNode.setErrorMsg("主键字段值为空");
							curNode.setHandled(true);
							isValidNode = false;
						}
					}
				}
			}
		}
		return isValidNode;
	}

	/**
	 * 处理外键包含父表主键的查询
	 * 
	 * @param originalNode
	 *            整个包含所有节点的顶级节点
	 * @param dataNode
	 *            当前数据对象节点
	 * @param childrenList
	 * @return boolean
	 * @throws DTDBException
	 */
	private boolean handleFKNode(Node originalNode, Node dataNode, List<Node> childrenList) throws DTDBException {
		// For each non-collection child with a foreign key and no value, finds the referenced
		// object node, resolves that node's keys first, then copies the value of its child whose
		// xpath equals the foreign key. A failure marks the child handled with an error and moves
		// on, so every broken reference on the node gets its own message.
		boolean isValidNode = true;
		for (int j = 0; j < childrenList.size(); j++) {//循环子集属性
			Node curNode = childrenList.get(j);
			if (!dataNode.isHandled()) {
				// 类型
				if (!DataTypeEnum.isCollection(curNode.getEntryType())) {
					String foreignKeyName = curNode.getForeignKey();
					// 处理外键
					if (!StringUtil.isEmpty(foreignKeyName) && StringUtil.isEmpty(curNode.getValue())) {
						// 这里需要寻找外键值，有多层
						Node foreignRefNode = getForeignKeyParentNode(originalNode, curNode, foreignKeyName);
						if (foreignRefNode == null || foreignRefNode.getChildren() == null
								|| foreignRefNode.getChildren().size() == 0) {
							curNode.setErrorMsg("找不到外键所索引的对象-外键:[" + foreignKeyName + "]索引值[" + curNode.getOrder() + "]");
							curNode.setHandled(true);
							isValidNode = false;
							continue;
						}
						// Resolving the referenced node first makes sure its primary key has been
						// generated before its value is copied.
						handlePrimaryAndForeign(originalNode, foreignRefNode);
						String foreignKeyNameValue = null;
						for (int k = 0; k < foreignRefNode.getChildren().size(); k++) {
							Node tempNode = foreignRefNode.getChildren().get(k);
							// The first child matching the xpath ends the search; if its value is
							// empty, foreignKeyNameValue stays null and the check below fails.
							if (foreignKeyName.equals(tempNode.getXpath())) {
								if (!StringUtil.isEmpty(tempNode.getValue())) {
									foreignKeyNameValue = tempNode.getValue();
								}
								break;
							}
						}
						if (StringUtil.isEmpty(foreignKeyNameValue)) {
							curNode.setErrorMsg("找不到外键所索引的对象-外键:[" + foreignKeyName + "]");
							curNode.setHandled(true);
							isValidNode = false;
							continue;
						}
						curNode.setValue(foreignKeyNameValue);
						curNode.setHandled(true);
					}
				}
			}
		}
		return isValidNode;
	}

	/**
	 * Depth-first search from the root that only descends into children whose xpath is a prefix of
	 * the wanted parent xpath. A match also needs CommonsUtil.isCommonOrder to accept the two
	 * orders, so within arrays the referenced element is picked by order rather than by the first
	 * xpath hit; the first match wins.
	 */
	private Node getForeignKeyParentNode(Node searchNode, Node targetNode, String foreignKey) throws DTDBException {
		String foreignKeyParentXpath = CommonsUtil.getParentXpath(foreignKey);
		if (foreignKeyParentXpath.equals(searchNode.getXpath())
				&& CommonsUtil.isCommonOrder(searchNode.getOrder(), targetNode.getOrder())) {
			return searchNode;
		}
		if (searchNode.getChildren() != null && searchNode.getChildren().size() > 0) {
			List<Node> childrenNodeList = searchNode.getChildren();
			for (int i = 0; i < childrenNodeList.size(); i++) {
				Node foreignNode = null;
				Node tempSearchNode = childrenNodeList.get(i);
				if (foreignKeyParentXpath.startsWith(tempSearchNode.getXpath())) {
					if ((foreignNode = getForeignKeyParentNode(tempSearchNode, targetNode, foreignKey)) != null) {
						return foreignNode;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 设置主键的值
	 * 
	 * @param curNode
	 * @param dataNode
	 * @throws DTDBException
	 */
	private void setPrimaryValue(Node curNode, Node dataNode) throws DTDBException {
		// A value that is already set is kept and no key is generated.
		if(!StringUtil.isEmpty(curNode.getValue())){
		return;
		}
		if (curNode.getPkType() != null) {
			switch (curNode.getPkType()) {
			case "0":
				/**
				 * 0：自增长，先插入数据并取回生成的主键值，设置为当前主键的值
				 **/
				DbNodeMap dbNodeMap = new DbNodeMap();
				dbNodeMap.setXpath(dataNode.getXpath());
				dbNodeMap.setLevel(1);
				setUpdateSqlTemplate(dataNode, dbNodeMap);
				LocalHashMap dataMap = new LocalHashMap();
				/** 1.获取数据 **/
				getNodeLocalMap(dataNode, dataMap);
				// If the node has no value children, nothing is inserted, the key stays empty and
				// the code below falls back to the default or INSERT.
				if (!dataMap.isEmpty()) {
					String sql = dbNodeMap.getInsertSqlTemplate();
					Long seqId = jdbcTemplateAccessor.insertAndReturnId(sql, dataMap);
					if (seqId != null) {
						curNode.setValue(String.valueOf(seqId));
						// NONE makes handleDataNode skip this row, since it is already in the
						// table.
						dataNode.setDbOperate(DbOperateEnum.NONE);// 已插入，跳过后续保存
					} else {
						throw new DTDBException("无法获取到主键值");
					}
				}
				break;
			case "1":
				/**
				 * 1：业务主键，通过序列语句查询获取主键值
				 */
				if (StringUtil.isEmpty(curNode.getPkValue())) {
					/** 序列号为空 **/
				} else {
					// pkValue holds a query whose single result becomes the key; forcing INSERT
					// skips the existence lookup in handlePrimaryAndForeign.
					String seqId = jdbcTemplateAccessor.queryForObject(curNode.getPkValue(), String.class);
					curNode.setValue(seqId);
					dataNode.setDbOperate(DbOperateEnum.INSERT);
				}
				break;
			case "2":
			// Here pkValue is used as the literal key value, and dbOperate is left as it is so the
			// existence lookup can still choose between insert and update.
			default:
				/**
				 * 其他：直接使用配置的主键值
				 */
				if (!StringUtil.isEmpty(curNode.getPkValue())) {
					curNode.setValue(curNode.getPkValue());
				}
				break;
			}
		}
		// 未获取到主键值时使用默认值
		if (StringUtil.isEmpty(curNode.getValue()) && !StringUtil.isEmpty(curNode.getEntryDefault())) {
			curNode.setValue(curNode.getEntryDefault());
		}
		// 主键值为空按新增处理
		if (StringUtil.isEmpty(curNode.getValue())) {
			dataNode.setDbOperate(DbOperateEnum.INSERT);
		}
	}

	/**
	 * 根据主键生成查询数据表唯一数据的语句
	 * 
	 * @param dataNode
	 * @return String
	 * @throws DTDBException
	 */
	private String getDataNodeSqlByKey(Node dataNode) throws DTDBException {
		// Builds the WHERE clause from every primary key child, including those filled from
		// foreign keys, with values inlined as text through the dialect rather than bound. For
		// children id=5 and code=A the result is "select * from <table> where id=5 and code=A",
		// with names and values shaped by the dialect. Returns null when no child is a primary
		// key.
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
			// 非主键
			if (!Boolean.TRUE.equals(curNode.getIsPrimary())) {
				continue;
			}
			// 主键没有值
			if (StringUtil.isEmpty(curNode.getValue())) {
				throw new DTDBException("获取操作类型（新增或修改）时出错：主键字段值为空[" + curNode.getEntryName() + "],位置：" + curNode.getOrder());
			}
			if (where.length() > 0) {
				where.append(" and ");
			}
			String column_name = jdbcTemplateAccessor.getDialect().getColumnName(curNode.getEntryName());
			String curValue = jdbcTemplateAccessor.getDialect().getColumnValue(curNode.getEntryType(),
					curNode.getPattern(), curNode.getValue());
			where.append(column_name + "=" + curValue);

		}
		if (where.length() == 0) {
			return null;
		} else {
			return "select * from " + tableName + " where " + where.toString();
		}
	}

	/**
	 * 根据对象节点的子节点生成插入与更新语句模板
	 * 
	 * @param dataNode
	 * @param dbNodeMap
	 */
	private void setUpdateSqlTemplate(Node dataNode, DbNodeMap dbNodeMap) {
		// One pass over the value children builds all three clauses with named parameters
		// ":column". For children id (primary, pkType "0") and name, the insert is "insert into
		// T(name) values(:name)" and the update is "update T set name = :name where id= :id", with
		// the value parts shaped by dialect.getColumnValue. The parameter names come from the
		// dialect column names.
		List<Node> children = dataNode.getChildren();
		if (children == null || children.size() == 0) {
			return;
		}
		Dialect dialect = jdbcTemplateAccessor.getDialect();
		StringBuffer insertField = new StringBuffer();
		StringBuffer insertVals = new StringBuffer();
		StringBuffer updateSetVal = new StringBuffer();
		StringBuffer where = new StringBuffer();// 根据多个主键生成多条件
		String tableName = dataNode.getEntryName();
		for (int i = 0; i < children.size(); i++) {
			Node curNode = children.get(i);
			// 跳过对象与数组节点
			if (DataTypeEnum.isObject(curNode.getEntryType()) || DataTypeEnum.isArray(curNode.getEntryType())) {
				continue;
			}
			String column_name = dialect.getColumnName(curNode.getEntryName());
			String curVal = dialect.getColumnValue(curNode.getEntryType(), curNode.getPattern(), ":" + column_name);// 用于更新，插入语句
			// Primary key columns only go into the WHERE clause and are never in the SET list.
			if (Boolean.TRUE.equals(curNode.getIsPrimary())) {// 主键查询中使用
				if (where.length() > 0) {
					where.append(" and ");
				}
				where.append(column_name + "= :" + column_name);
				dbNodeMap.setPrimaryKey(column_name);
			}
			// 只更新非主键
			if (!Boolean.TRUE.equals(curNode.getIsPrimary())) {
				dbNodeMap.setUpdateCols(column_name);
				if (updateSetVal.length() > 0) {
					updateSetVal.append(",");
				}
				updateSetVal.append(column_name + " = " + curVal);
			}

			// 自增长主键不参与插入
			if (Boolean.TRUE.equals(curNode.getIsPrimary()) && StringUtil.isEquals(curNode.getPkType(), "0")) {
				continue;
			}
			// 插入缓存多个字段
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
		String insertSql = "insert into " + tableName + "(" + insertField.toString() + ") values("
				+ insertVals.toString() + ")";
		String updateSql = "update " + tableName + " set " + updateSetVal.toString() + " where " + where.toString();
		dbNodeMap.setInsertSqlTemplate(insertSql);
		dbNodeMap.setUpdateSqlTemplate(updateSql);
	}

	/**
	 * 将对象节点下非集合子节点的值放入参数Map，返回由主键值组成的数据标识
	 * 
	 * @param dataNode
	 * @param nodeValueMap
	 * @return String
	 */
	private String getNodeLocalMap(Node dataNode, LocalHashMap nodeValueMap) {
		// Primary key values are joined with "&" in child order, e.g. id=5 and code=A give "5&A".
		// handleDataNode uses this key to drop repeated rows. Without any primary key a random
		// UUID is used, so such rows are never treated as duplicates.
		List<Node> childrenList = dataNode.getChildren();
		if (childrenList == null || childrenList.size() == 0) {
			return null;
		}
		StringBuffer dataKey = new StringBuffer();
		for (int j = 0; j < childrenList.size(); j++) {
			Node curNode = childrenList.get(j);
			if (CommonsUtil.isContinueNode(curNode.getEntryType())) {
				continue;
			}
			String nodeName = curNode.getEntryName();// 原有配置名称
			String nodeValue = curNode.getValue();
			if (curNode.getIsPrimary() != null && curNode.getIsPrimary()) {
				if (dataKey.length() > 0) {
					dataKey.append("&");
				}
				dataKey.append(nodeValue);
			}
			nodeValueMap.put(nodeName, nodeValue, curNode.getEntryType());
		}
		if (dataKey == null || dataKey.length() == 0) {
			dataKey.append(UUID.randomUUID());
		}
		return dataKey.toString();
	}

	/**
	 * 对数据中的数据对象进行处理
	 * 
	 * @param dataNode
	 * @param result
	 * @param batchCacheMap
	 * @param level
	 * @param count
	 * @return 累计的操作成功数量
	 * @throws DTDBException
	 */
	private int handleDataNode(Node dataNode, HandleResult result, Map<String, DbNodeMap> batchCacheMap, int level,
			int count) throws DTDBException {
		// Invalid nodes, whether from key handling, an earlier duplicate or a failed write, are
		// skipped together with their subtrees.
		if(!dataNode.isValid()){
			return count;
		}
		List<Node> childrenList = dataNode.getChildren();
		if (childrenList == null || childrenList.size() == 0) {
			return count;
		}
		if (dataNode.getEntryType().equals(DataTypeEnum.OBJECT)) {
			/**
			 * 是否应该跳过此类型数据
			 */
			if (!CommonsUtil.isSkipNode(dataNode)) {
				String xpath = dataNode.getXpath();
				String opt = dataNode.getDbOperate();
				DbNodeMap dbNodeMap = null;
				// The first node seen at an xpath fixes the column lists and SQL for every later
				// node at the same xpath in this call.
				if (batchCacheMap.get(xpath) == null) {
					dbNodeMap = new DbNodeMap();// 以对象路径作为缓存的key(同xpath)
					dbNodeMap.setXpath(xpath);
					dbNodeMap.setLevel(level);
					setUpdateSqlTemplate(dataNode, dbNodeMap);
					batchCacheMap.put(xpath, dbNodeMap);
				} else {
					dbNodeMap = batchCacheMap.get(xpath);
				}
				LocalHashMap nodeValueMap = new LocalHashMap();
				String dataKey = getNodeLocalMap(dataNode, nodeValueMap);
				// NONE marks a row already inserted by an auto-increment key.
				if (opt == null || opt.equals(DbOperateEnum.NONE) ) {
					/** 无操作类型或已处理的节点直接跳过 **/
				} else {/** 单条待处理数据 **/
					List<String> colsList = opt.equals(DbOperateEnum.INSERT) ? dbNodeMap
							.getInsertColsList() : dbNodeMap.getUpdateColsList();
					// An empty column list means nothing is written and nothing is reported, e.g.
					// an update of an object whose only columns are primary keys.
					if (colsList != null && colsList.size() > 0) {
						if (opt.equals(DbOperateEnum.UPDATE) && StringUtil.isEquals(getUpdateType(), "0")) {
							// 数据已存在,不做更新处理!
							String errorMsg = "数据已存在,不做更新处理!"+dataNode.getLocation();
							dataNode.setErrorMsg(errorMsg);
							dataNode.setValid(false);
							fireHandlerFailedListeners(dataNode, errorMsg);
						}else if (dbNodeMap.getDataNodeMap(opt, dataKey) == null) {
							dbNodeMap.setNodeDataMap(opt, dataKey, nodeValueMap);
							String sql = null;
							if (opt.equals(DbOperateEnum.INSERT)) {
								sql = dbNodeMap.getInsertSqlTemplate();
							} else {
								sql = dbNodeMap.getUpdateSqlTemplate();
							}
							 count += saveDataNode(sql, nodeValueMap, result, dataNode);
						} else {
							// 相同数据已处理过，过滤重复数据
							String errorMsg = "由于数据重复,被过滤!"+dataNode.getLocation();
							dataNode.setErrorMsg(errorMsg);
							dataNode.setValid(false);
							fireHandlerFailedListeners(dataNode, errorMsg);
						}
					}
				}
			}
		}
		// Children are handled after their parent, so a parent row is written before its child
		// rows, one level deeper each step.
		for (int j = 0; j < childrenList.size(); j++) {
			Node tempNode = childrenList.get(j);
			if (DataTypeEnum.isCollection(tempNode.getEntryType())) {
				if (tempNode.getChildren() != null && tempNode.getChildren().size() > 0) {
					count = handleDataNode(tempNode, result, batchCacheMap, level + 1, count);
				}
			}
		}
		return count;
	}

	/**
	 * 执行单条插入或更新语句
	 * 
	 * @param sql
	 * @param nodeValueMap
	 * @param result
	 * @param dataNode
	 * @return 影响行数
	 * @throws DTDBException
	 */
	private int saveDataNode(String sql, LocalHashMap nodeValueMap, HandleResult result, Node dataNode)
			throws DTDBException {
		// readDataTotal counts each attempt, while writeDataTotal adds the affected row count,
		// which stays 0 when the write fails.
		int count = 0;
		this.readDataTotal++;
		Long startTime = System.currentTimeMillis();
		log.info(String.format("-->sql:{%s},param:%s", sql, nodeValueMap));
		try {
			count = jdbcTemplateAccessor.update(sql, nodeValueMap);// 影响行数
			fireHandlerSuccessedListeners(dataNode);
		} catch (SQLException e) {
			String rootExpMsg = StackTrace.getMessage(e);
			String errorMsg = "入库失败!sql语句[" + sql + "] "+ dataNode.getLocation() + rootExpMsg;
			log.error(errorMsg);
			result.setErrorRecord(errorMsg);
			dataNode.setErrorMsg(errorMsg);
			dataNode.setValid(false);
			
			fireHandlerFailedListeners(dataNode, errorMsg);
		}
		this.writeDataTotal = this.writeDataTotal + count;
		// consumeTotal only grows while debug logging is enabled.
		if (log.isDebugEnabled()) {
			Long stopTime = System.currentTimeMillis();
			Long consumeTime = stopTime - startTime;
			this.consumeTotal = this.consumeTotal + consumeTime;
		}
		return count;
	}

}
