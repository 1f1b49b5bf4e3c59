/*
 * Holds the per-node state of a tree-shaped data transfer: the table and its derived alias,
 * selected, inserted and updated columns, where conditions, paging, parameters, key mappings, SQL
 * templates and the rows read from the source. Rows waiting to be written sit in two maps keyed by
 * a caller-given code; the opt value "1" selects the insert map and "3" the update map.
 * setNodeDataMap fills these maps, and the synchronized getDataBatchSize and getDataList drain
 * them in batches. getFieldSql prefixes columns with the alias set by setTableName.
 * setRetriveDataList marks the node as read through status, and resetQuery clears that state for
 * another read.
 */
package com.brivoto.dt.core.jdbc.utils;

import com.brivoto.dt.core.config.DataTypeEnum;
import com.brivoto.dt.core.jdbc.AggregateTypeEnum;
import com.brivoto.dt.core.utils.LocalHashMap;
import com.brivoto.dt.core.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbNodeMap implements Serializable{
	//树形结构的深度等级
	private int level;
	//ETL的读取xpath
	private String xpath;
	
	/**
	 * Set to true by setSelectCols once any column has an aggregate type, and never reset in this
	 * class.
	 */
	private boolean isAggregateQuery = false;
	
	private boolean isGroupQuery = false;
	//统一的sql模版
	private String selectSqlTemplate;
	private String countSqlTemplate;
	private String insertSqlTemplate;
	private String updateSqlTemplate;
	//存储要导入到目标数据库中的list集合数据
	private Map<String, Map> insertMap = null;
	private Map<String, Map> updateMap = null;
	//插入更新时keyMap
	private List<String> primaryKeys = null;
	
	private List<ColumnMeta> selectColsList = null;
	private List<String> insertColsList = null;
	private List<String> updateColsList = null;
	private List<ForeignKeyNode> foreignKeyNodeList = null;

	/**
	 * Condition fragments, joined with "and" by getWhereSql.
	 */
	private List<String> where = null;
	
	private String tableName;
	/**
	 * Derived in setTableName and used as the column prefix in getFieldSql.
	 */
	private String tableNameAlias;
	
	//分页参数值
	private Integer pageNo ;
	
	private Integer pageSize;
	
	private boolean isPaging;
	
	/**
	 * True once a retrieved list has been stored; resetQuery sets it back to false.
	 */
	private boolean status = false;
	//优先级
	private int priority;
	//存储从源数据库读取出来的list集合数据  
	private List<Map<String, Object>> retriveList = null;

	 //sql语句参数值
    private Object[] params;
	
	/**
	 * Groups the key mappings from one source xpath to one target xpath. setForeignKey keeps at
	 * most one node per pair.
	 */
	public class ForeignKeyNode{
		String sourceObjXpath;
		String targetObjXPath;
		
		LocalHashMap<String, String, String> referenceKeyMap = null;
		
		ForeignKeyNode(String sourceObjXpath, String targetObjXPath){
			this.sourceObjXpath = sourceObjXpath;
			this.targetObjXPath = targetObjXPath;
		}
		
		/**
		 * The first target key and type registered for a source key win. A later call for the same
		 * source key is ignored once the map returns a value for it.
		 */
		void setReference(String sourceKey, String targetKey, String dataType){			
			
			if (referenceKeyMap == null){				
				referenceKeyMap = new LocalHashMap<String, String, String>();
			}
			if (referenceKeyMap.get(sourceKey)!=null) {
				return;
			}
			referenceKeyMap.put(sourceKey, targetKey, dataType);
		}

		public String getTargetObjXPath() {
			return targetObjXPath;
		}

		public String getSourceObjXpath() {
			return sourceObjXpath;
		}

		public LocalHashMap<String, String, String> getReferenceKeyMap() {
			return referenceKeyMap;
		}
		  
	}

	public String getInsertSqlTemplate(){
		return insertSqlTemplate;
	}
	/**
	 * 获得SQL fields
	 * @return
	 */
	public String getFieldSql(){
		// Example: with alias orders_, a plain column amt and an aggregate column qty aliased
		// total, the result is orders_.amt, then the wrapper around orders_.qty followed by "as
		// total". A * column is wrapped without the prefix. Columns with a null name are skipped;
		// no select columns gives null, and only null-named columns give an empty string.
		StringBuffer sql =new StringBuffer();
		if(selectColsList!=null && selectColsList.size()>0){
			
			for(ColumnMeta column:selectColsList){
				if(column.getName()==null){
					continue;
				}
				if(sql.length()>0){
					sql.append(",");
				}
				if(column.getAggregateType()>0){
					
					String field = tableNameAlias+"."+column.getName();
					
					if("*".equals(column.getName().trim())){
						field = "*";
					}
					sql.append(AggregateTypeEnum.getFunWrapper(column.getAggregateType(), field));
					sql.append(" as ");
					if(!StringUtil.isEmpty(column.getAlia())){
						sql.append(column.getAlia());
					}else{
						sql.append(column.getName());
					}
				}else{
					sql.append(tableNameAlias);
					sql.append(".");
					sql.append(column.getName());
				}
			}
		}else
			return null;
		return sql.toString();
	}
	/**
	 * 获得 where 条件的 sql
	 * @return
	 */
	public String getWhereSql(){
		// Joins the fragments in insertion order, so a=1 and b=2 give "a=1 and b=2". With no
		// fragments the method returns null.
		StringBuffer sql = null;
		if(where!=null && where.size()>0){
			int index = 0;
			for(String sqlSegment:where){
				if(sql == null)sql =new StringBuffer();
				sql.append(sqlSegment);
				index++;
				if(index<where.size()){
					sql.append(" and ");
				}
			}
		}else 
			return null;
		if(sql==null)return null;
		return sql.toString();
	}
	
	

	public boolean isAggregateQuery() {
		return isAggregateQuery;
	}
	
	
	public boolean isGroupQuery() {
		return isGroupQuery;
	}
	
	

	public void setInsertSqlTemplate(String insertSqlTemplate) {
		this.insertSqlTemplate = insertSqlTemplate;
	}

	public String getUpdateSqlTemplate() {
		return updateSqlTemplate;
	}
	
	public String getSelectSqlTemplate() {
		return selectSqlTemplate;
	}

	public void setSelectSqlTemplate(String selectSqlTemplate) {
		this.selectSqlTemplate = selectSqlTemplate;
	}

	public String getCountSqlTemplate() {
		return countSqlTemplate;
	}

	public void setCountSqlTemplate(String countSqlTemplate) {
		this.countSqlTemplate = countSqlTemplate;
	}

	//get level
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	//get xpath
	public String getXpath() {
		return xpath;
	}
	
	//set xpath
	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	
	public void setUpdateSqlTemplate(String updateSqlTemplate) {
		this.updateSqlTemplate = updateSqlTemplate;
	}

	//get 批量长度
	public synchronized int getDataBatchSize(String opt, int batchSize, boolean flush){
		// Any opt other than "1" or "3" leaves the map null and so returns -1, as does an empty
		// map. With flush the method returns the full pending count; otherwise it returns
		// batchSize once that many rows wait, else -1. For example, 7 pending rows with batchSize
		// 5 give 5, and 3 pending rows give -1.
		Map<String, Map> _dataMap = null;
		
		if (opt.equals("1")){
			
			_dataMap = insertMap;
			
		}else if (opt.equals("3")){
			
			_dataMap = updateMap;
			
		}
		
		if (_dataMap == null || _dataMap.size() == 0){
			return -1;
		}
		
		if (flush){
			return _dataMap.size();
		}else if (_dataMap.size() >= batchSize){			
			return batchSize;
		}else{
			return -1;
		}
	}
	
	
	public synchronized List<LocalHashMap> getDataList(String opt, int batchSize, boolean flush){
		// An unknown opt or an empty map gives null.
		Map<String, Map> _dataMap = null;
		
		if (opt.equals("1")){
			
			_dataMap = insertMap;
			
		}else if (opt.equals("3")){
			
			_dataMap = updateMap;
			
		}
		
		if (_dataMap == null ||_dataMap.size() == 0){
			return null;
		}
		int start = 0;
		// end is how many rows to take: all of them when flushing, otherwise batchSize capped at
		// the pending count.
		int end = flush ? _dataMap.size() : (_dataMap.size() >= batchSize ?  batchSize : _dataMap.size());
		
		List<LocalHashMap> returnList = new ArrayList<LocalHashMap>();
		Iterator iterator = _dataMap.keySet().iterator();
		// Taking every row lets the map be cleared in one step instead of removing entries one by
		// one.
		if (flush || _dataMap.size() == batchSize){	
			while(iterator.hasNext()){
				String key = (String)iterator.next();
				returnList.add((LocalHashMap)_dataMap.get(key));
			}
			_dataMap.clear();
		}else {
			// Rows are removed as they are read until end counts down to zero. With 5 pending and
			// batchSize 2, end goes 1 then 0, so two rows leave and three stay; with fewer than
			// batchSize pending, all are taken. HashMap iteration order decides which rows go
			// first.
			while(iterator.hasNext()){
				String key = (String)iterator.next();
				returnList.add((LocalHashMap)_dataMap.get(key));
				iterator.remove();
				if (start == --end){
					break;
				}
			}
		}
		return returnList;
	}
	
	
	public synchronized int getDataListCount(){
		// Sums the pending insert and update rows; a map never created counts as zero.
		int count = 0;
		if (insertMap !=null){
			count += insertMap.size();
		}
		if (updateMap != null){
			count += updateMap.size();
		}
		return count;
	}
	
	//get node data map value
	public Map<String, Map> getDataNodeMap(String opt, String keyCode){
		
		Map<String, Map> _dataMap = null;
		
		if (opt.equals("1")){
			
			_dataMap = insertMap;
			
		}else if (opt.equals("3")){
			
			_dataMap = updateMap;
			
		}
		
		// A null keyCode or an unknown opt gives null rather than a lookup.
		if (_dataMap == null || _dataMap.size() == 0 || keyCode == null){
			return null;
		}
		
		return _dataMap.get(keyCode);		
	}
	
	//set insert data map value( data xpath, map)
	public void setNodeDataMap(String opt, String keyCode, Map dataNodeMap){
		// Other opt values are ignored, and the row is not stored.
		if (opt.equals("1")){
			
			if (insertMap == null){
				insertMap = new HashMap<String, Map>();
			}
			insertMap.put(keyCode, dataNodeMap);
			
		}else if (opt.equals("3")){
			
			if (updateMap == null){
				updateMap = new HashMap<String, Map>();
			}
			updateMap.put(keyCode, dataNodeMap);
			
		}		
	}
	
	//is update or insert
	public boolean isPrimaryKey(String primaryKey){

		// Matches case-insensitively, so ID and id are the same key. With no keys registered,
		// every name is treated as non-key.
		if (primaryKeys == null || primaryKeys.size() == 0 ){
			return false;
		}

		for (int j = 0; j < primaryKeys.size(); j++){
			String curKey = primaryKeys.get(j);

			if (curKey.equalsIgnoreCase(primaryKey)){
				return true;
			}
		}

		return false;
	}

	public List<String> getPrimaryKeys(){
		return primaryKeys;
	}

	//set insert/update key
	public void setPrimaryKey(String primaryKey){

		if (primaryKey == null){
			return;
		}
		if (primaryKeys == null){
			primaryKeys = new ArrayList<String>();
		}

		// Duplicates are not checked, so the same key can be listed twice.
		primaryKeys.add(primaryKey);
	}
	
	//get foreignKey
	public List<ForeignKeyNode> getForeignKey(){		
		return foreignKeyNodeList;
	}
	
	
	public void setForeignKey(String sourceObjXpath, String sourceKey, String targetObjXPath, String targetKey, String fieldDataType){
		
		// A null sourceKey is ignored. Mappings are grouped by the pair of source and target
		// xpaths, so several key columns between the same two nodes share one ForeignKeyNode.
		if (sourceKey == null){
			return;
		}
		if (foreignKeyNodeList == null){
			foreignKeyNodeList = new ArrayList<ForeignKeyNode>();
		}
		
		ForeignKeyNode curForeignKeyNode = null;
		
		for (ForeignKeyNode foreignKeyNode : foreignKeyNodeList){
			if (StringUtil.isEquals(sourceObjXpath, foreignKeyNode.sourceObjXpath) &&
					StringUtil.isEquals(targetObjXPath, foreignKeyNode.targetObjXPath)){
				curForeignKeyNode = foreignKeyNode;
				break;
			}
		}
		
		if (curForeignKeyNode == null){
			ForeignKeyNode foreignKeyNode = new ForeignKeyNode(sourceObjXpath, targetObjXPath);
			foreignKeyNode.setReference(sourceKey, targetKey,fieldDataType);
			foreignKeyNodeList.add(foreignKeyNode);
		}else{
			curForeignKeyNode.setReference(sourceKey, targetKey,fieldDataType);
		}
	}

	//get result table name
	public String getTableName(){
		return tableName;
	}
	//get result table alias
	public String getTableNameAlias(){
		return tableNameAlias;
	}
	//set result table name
	public void setTableName(String tableName){
		this.tableName = tableName;
		// The alias is lower-cased with / and $ turned into _, cut to start at the first letter,
		// and its last character becomes x when it is a digit. For example, T_ORDER1 becomes
		// t_orderx_. The name must be non-empty.
		String alias = tableName.toLowerCase().replace('/', '_').replace('$', '_');
		char[] chars = alias.toCharArray();
		if(!Character.isLetter(chars[0])){
			for(int i=1;i<chars.length;i++){
				if(Character.isLetter(chars[i])){
					alias = alias.substring(i);
					break;
				}
			}
		}
		if(Character.isDigit(alias.charAt(alias.length()-1))){
			alias = alias.substring(0, alias.length()-1)+'x';
		}
		// A dotted name such as HR.EMP instead uses the text after the first dot as given,
		// producing EMP_, and the cleaned alias is discarded.
		int pos = tableName.indexOf(".") ;
		if(pos!=-1 ){
			tableNameAlias=tableName.substring(pos+1) +"_";
		}else{
			tableNameAlias = alias+"_";
		}
	}
	public void setWhereCondition(String condition){
		if(where == null)
			where=new ArrayList<String>();
		where.add(condition);
	}
	public List<ColumnMeta> getSelectColsList() {
		return selectColsList;
	}
	public List<String> getInsertColsList() {
		return insertColsList;
	}
	public List<String> getUpdateColsList() {
		return updateColsList;
	}
	
	public void setSelectCols(ColumnMeta col ){
		if(col==null){
			return;
		}
		if(selectColsList==null){
			selectColsList =new ArrayList<ColumnMeta>();
		}
		selectColsList.add(col);
		
		// Any aggregate column turns the whole node into an aggregate query.
		if(col.getAggregateType()>0){
			isAggregateQuery = true;
		}
	}
	
	public void setInsertCols(String columnName){
		if(insertColsList==null){
			insertColsList =new ArrayList<String>();
		}
		insertColsList.add(columnName);
	}
	
	public void setUpdateCols(String columnName){
		if(updateColsList==null){
			updateColsList =new ArrayList<String>();
		}
		updateColsList.add(columnName);
	}
	
	public void setPaging(boolean isPaging, int pageNo, int pageSize){
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.isPaging = isPaging;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Object[] getParams() {
		return params;
	}
	
	public String getParamsStr() {
		
		StringBuffer sb = new StringBuffer();
		// Each value is followed by a comma, so the text ends with one. params must be set, or the
		// loop throws NullPointerException.
		for(Object obj : params){
			sb.append(obj).append(",");
		}
		
		return sb.toString();
	}

	public void setParams(Object[] params) {
		this.params = params;
	}
	
	public void setRetriveDataList(List<Map<String, Object>> dataList, boolean isPaging, int pageNo, int pageSize){		
		this.retriveList = dataList;
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.isPaging = isPaging;
		
		// status tells callers that the node's data has been read.
		status = true;
	}
	
	public void setRetriveDataList(List<Map<String, Object>> dataList){		
		this.retriveList = dataList;		
		status = true;
	}
	
	
	public List<Map<String, Object>> getRetriveDataList(){
		return retriveList;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getRetriveFieldDataValues(String field,String type){	
		// Returns null when the field name is empty or nothing was retrieved.
		if(StringUtil.isEmpty(field)||retriveList==null||retriveList.size()<=0)
			return null;
			
		StringBuffer sb = new StringBuffer();	
		
		// Builds a comma list of one field across all retrieved rows, skipping nulls. Numbers are
		// written as they are, e.g. 1,3; other values are quoted with inner quotes doubled, e.g.
		// 'it''s'. If every value is null, the result is an empty string.
		for(Map<String, Object> dataMeta: retriveList){
			if (dataMeta.get(field) == null){
				continue;
			}
			if(sb.length()>0){
				sb.append(",");
			}
			if(DataTypeEnum.isNumber(type)){
				sb.append(dataMeta.get(field));
			}else{
				sb.append("'"+String.valueOf(dataMeta.get(field)).replace("'", "''")+"'");
			}			
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Clears the retrieved rows, page number, page size and status, but keeps isPaging and the
	 * pending insert and update maps.
	 */
	public void resetQuery(){
		this.retriveList = null;
		this.pageNo = null;
		this.pageSize = null;
		status = false;
	}
}
