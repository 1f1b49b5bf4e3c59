/*
 * Builds an output Node tree from a flat list of schema entries, each pointing to its parent by
 * id, with root entries having a null parent or ROOT_PARENT_ID. doMatch walks the schema from the
 * root, compares input nodes to entries by type text and by xpath (optionally prefixed with
 * preAppend), and fills values or entry defaults. matchChildrenNode fills a matched collection's
 * children and marks the input nodes it uses as handled, so input nodes are changed by matching.
 * doDefault builds the same shape from defaults only. At each array entry the order string grows
 * by ORDER_SYMBOL plus an index.
 */
package com.brivoto.dt.core.utils;

import com.brivoto.dt.core.bean.EntryInfoExt;
import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.config.Constant;
import com.brivoto.dt.core.config.DataTypeEnum;
import com.brivoto.dt.core.exceptions.DTDataException;

import java.util.List;

/**
 * 描述：根据规约匹配保存transData
 * 1. 初始化数据结构及分层数据结构
 * 2. 将接口数据转化为传输数据
 * ------
 * 1. 初始化数据结构
 * 2. 将xml的数据解析为传输数据
 */
public class MatchMapping {

    /**
     * When true, a root entry's node is made first and the input node is matched against that
     * root's children, so input without the root wrapper level still lines up.
     */
    private boolean skipLevel;//跳过父级
    /**
     * Joined with XPATH_SYMBOL in front of each input node's xpath before comparison; null or
     * empty leaves xpaths unchanged.
     */
    private String preAppend;//匹配前缀

    /**
     * Leaves skipLevel false and preAppend null, so input xpaths are compared as they are.
     */
    public MatchMapping(){

    }

    public MatchMapping(boolean skipLevel,String preAppend){
        this.skipLevel = skipLevel;
        this.preAppend = preAppend;
    }
    /***
     * 根据树形数据转化规约值
     * @param schemaEntryList
     * @param parentEntry
     * @param inDataNode
     * @param outDataNode
     * @param level
     * @param order
     */
    private void matchChildrenNode(List<EntryInfoExt> schemaEntryList, EntryInfoExt parentEntry, Node inDataNode, Node outDataNode, int level, String order){
        if(parentEntry==null) return;

        String parentId =  parentEntry ==null ? Constant.ROOT_PARENT_ID :parentEntry.getEntryId();
        // An input node with no children ends the method here, so the collection gets no child
        // nodes at all, not even defaults for required fields.
        List<Node> dataNodeList = inDataNode.getChildren();//数据节点
        if(dataNodeList == null || dataNodeList.size() == 0) return;
        //循环schema node,根据xpath匹配
        for (int i = 0; i < schemaEntryList.size(); i++) {
            EntryInfoExt entry = schemaEntryList.get(i);
            String curParentId = entry.getParentId() == null ? Constant.ROOT_PARENT_ID : entry.getParentId();
            String xpath = entry.getEntryPath();

            if(StringUtil.isEmpty(xpath) || curParentId.equals(parentId) == false) continue;

            //剔除type不一样得
            //数据节点结构
            boolean canFind = false;
            // Data children match an entry by prefixed xpath and entry type text; a match is
            // marked handled so a repeated sibling with the same xpath is consumed at most once.
            for(int j=0;j<dataNodeList.size();j++){
                Node outTmpNode = dataNodeList.get(j);
                //如果已处理不再处理
                if(outTmpNode.isHandled() ||
                    entry.getEntryPath().equals(getMockXpath(outTmpNode)) == false ||
                        !StringUtil.isEquals(outTmpNode.getEntryType(), entry.getEntryType())) continue;

                //同级重复节点xpath标记已处理
                outTmpNode.setHandled(true);

                //设置值
                String dataNodeValue = outTmpNode.getValue();//数据
                // An empty input value falls back to the entry default, which may itself be empty
                // or null.
                if(StringUtil.isEmpty(dataNodeValue)){//数据为空设置默认值
                    dataNodeValue = entry.getEntryDefault();
                }

                String dataNodeOrder = order;
                //判断是否为数组类型
                if(DataTypeEnum.isArray(entry.getEntryType())){
                    // j counts all data children, not only matches, so with parent order "0" a
                    // match at index 2 gets "0" + ORDER_SYMBOL + "2".
                    dataNodeOrder = outDataNode.getOrder()+Constant.ORDER_SYMBOL+j;//order
                }

                Node tmpInNode = CommonsUtil.getDataNode(entry,dataNodeValue,dataNodeOrder);

                //如果是结构体或数组，则递归查询
                if(DataTypeEnum.isCollection(entry.getEntryType())){
                    // The recursion passes the same inDataNode, so nested entries are matched by
                    // full xpath against this same children list rather than the matched node's
                    // own children; the handled flags stop any node being used twice.
                    matchChildrenNode(schemaEntryList,entry,inDataNode,tmpInNode,level+1,dataNodeOrder);
                }

                outDataNode.addChildren(tmpInNode);
                canFind = true;
                //父级非结构体时继续匹配同级重复节点
                if(DataTypeEnum.isObject(parentEntry.getEntryType()) == false) continue;
                break;
            }

            if(canFind) continue;
            //没有必填字段，设置默认值
            String dataNodeValue = entry.getEntryDefault();
            if(StringUtil.isEmpty(dataNodeValue)){
                // An entry absent from the data with no default is skipped when nullable is null
                // or true; only nullable false yields a node, whose value is then empty or null.
                if(entry.getEntryNullable()==null || entry.getEntryNullable()==true) continue;
            }

            String dataNodeOrder = order;
            //判断是否为数组类型
            if(DataTypeEnum.isArray(entry.getEntryType())){
                dataNodeOrder = outDataNode.getOrder()+Constant.ORDER_SYMBOL+0;//order
            }

            Node tmpInNode = CommonsUtil.getDataNode(entry,dataNodeValue,dataNodeOrder);

            //如果是结构体或数组，则递归查询
            if(DataTypeEnum.isCollection(parentEntry.getEntryType())){
                matchChildrenNode(schemaEntryList,entry,inDataNode,tmpInNode,level+1,dataNodeOrder);
            }

            outDataNode.addChildren(tmpInNode);

        }
    }

    /**
     * 获取默认值
     * @param entry
     * @return
     * @throws DTDataException
     */
    private String getValue(EntryInfoExt entry) throws DTDataException {
        return entry.getEntryDefault();
    }

    /**
     * 获取模拟xpath
     * @param inDataNode
     * @return
     */
    private String getMockXpath(Node inDataNode){
        if(StringUtil.isEmpty(preAppend)) return inDataNode.getXpath();

        return preAppend + Constant.XPATH_SYMBOL + inDataNode.getXpath();
    }
    /***
     * 根据树形数据转化规约值
     * @param schemaEntryList
     * @param parentEntry
     * @param inDataNode
     * @param outDataNode
     * @param level
     * @param order
     * @return
     * @throws DTDataException
     */
    private Node doMatch(List<EntryInfoExt> schemaEntryList, EntryInfoExt parentEntry, Node inDataNode, Node outDataNode, int level, String order) throws DTDataException {

        String parentId =  parentEntry ==null ? Constant.ROOT_PARENT_ID :parentEntry.getEntryId();

        for (int i = 0; i < schemaEntryList.size(); i++) {
            EntryInfoExt entry = schemaEntryList.get(i);
            String curParentId = entry.getParentId() == null ? Constant.ROOT_PARENT_ID : entry.getParentId();
            String xpath = entry.getEntryPath();
            if(StringUtil.isEmpty(xpath) || curParentId.equals(parentId) == false) continue;

            // At the root outDataNode is replaced by a fresh object node for the entry, so the
            // null passed by the public doMatch is never dereferenced.
            if(level == Constant.ROOT_LEVEL) {
                outDataNode = CommonsUtil.getObjectNode(entry, order);
                // With skipLevel the same input node is matched against this root entry's children
                // one level down and the first root entry's node is returned; later root entries
                // are not visited.
                if(skipLevel) {
                    //传递上层是否跳级
                    doMatch(schemaEntryList, entry, inDataNode, outDataNode, level+1,order);
                    return outDataNode;
                }
            }

            //判断是否为数组类型
            // The array suffix goes on this entry's own order; later siblings keep the loop's order.
            String entryOrder = order;
            if(DataTypeEnum.isArray(entry.getEntryType())){
                entryOrder = outDataNode.getOrder()+Constant.ORDER_SYMBOL+0;//order
            }


            Node tempDataNode = null;
            // Only the input node itself is compared here: its prefixed xpath must equal the entry
            // path and its type text must match; a collection is then filled from the input's
            // children, a leaf from its value or default.
            if(inDataNode!=null && entry.getEntryPath().equals(getMockXpath(inDataNode)) && StringUtil.isEquals(inDataNode.getEntryType(), entry.getEntryType())){
                if(DataTypeEnum.isCollection(entry.getEntryType())){
                    tempDataNode = CommonsUtil.getObjectNode(entry,entryOrder);
                    matchChildrenNode(schemaEntryList,entry,inDataNode,tempDataNode,level+1, entryOrder);
                }else{
                    //设置值
                    String dataNodeValue = inDataNode.getValue();//数据
                    if(StringUtil.isEmpty(dataNodeValue)){
                        dataNodeValue = entry.getEntryDefault();
                    }
                    tempDataNode = CommonsUtil.getDataNode(entry,dataNodeValue,entryOrder);
                }
            }else{
                if(DataTypeEnum.isCollection(entry.getEntryType())){
                    //无匹配数据，按规约生成结构
                    tempDataNode = CommonsUtil.getObjectNode(entry,entryOrder);
                    //默认值
                    doMatch(schemaEntryList, entry,null, tempDataNode, level+1, entryOrder);
                }else{
                    //设置默认值
                    String dataNodeValue = entry.getEntryDefault();
                    tempDataNode = CommonsUtil.getDataNode(entry,dataNodeValue,entryOrder);
                }
            }

            //设置节点
            if(level == Constant.ROOT_LEVEL) {
                if(skipLevel){
                    outDataNode.addChildren(tempDataNode);
                    return outDataNode;
                }
                // Without skipLevel the result is the node built for the first root entry that has
                // a path.
                return tempDataNode;
            }

            // Below the root each node is attached to the parent node passed in and the method
            // returns null, so recursive callers rely only on this side effect.
            outDataNode.addChildren(tempDataNode);
        }

        return null;
    }

    /**
     * Builds nodes from schema defaults only, ignoring skipLevel and any input; at the root it
     * returns the first root entry's node, below it adds children to outDataNode.
     */
    private Node doDefault(List<EntryInfoExt> schemaEntryList, EntryInfoExt parentEntry, Node outDataNode, int level, String order) throws DTDataException {
        String parentId =  parentEntry ==null ? Constant.ROOT_PARENT_ID :parentEntry.getEntryId();

        for (int i = 0; i < schemaEntryList.size(); i++) {
            EntryInfoExt entry = schemaEntryList.get(i);
            String curParentId = entry.getParentId() == null ? Constant.ROOT_PARENT_ID : entry.getParentId();
            String xpath = entry.getEntryPath();

            if(StringUtil.isEmpty(xpath) || curParentId.equals(parentId) == false) continue;

            Node tempOutDataNode = null;

            //如果是结构体或数组，则递归查询
            if(DataTypeEnum.isCollection(entry.getEntryType())){
                tempOutDataNode = CommonsUtil.getObjectNode(entry,order);
                //判断是否为数组类型
                // The children of an array get "-0" on the order; the next siblings keep this one.
                String childOrder = order;
                if(DataTypeEnum.isArray(entry.getEntryType())){
                    childOrder = order+Constant.ORDER_SYMBOL+0;//order
                }
                doDefault(schemaEntryList, entry,tempOutDataNode, level+1, childOrder);
            }else{
                //获取默认值
                String dataValue = getValue(entry);
                tempOutDataNode = CommonsUtil.getDataNode(entry,dataValue,order);
            }

            //设置节点
            if(level == Constant.ROOT_LEVEL) {
                return tempOutDataNode;
            }

            if(outDataNode != null){
                outDataNode.addChildren(tempOutDataNode);
            }

        }

        return null;
    }

    /**
     * 根据规约匹配数据
     * @param schemaEntryList
     * @param dataNode
     * @return
     * @throws DTDataException
     */
    public Node doMatch(List<EntryInfoExt> schemaEntryList,Node dataNode) throws DTDataException {
        // A null or empty schema returns the input node unchanged; otherwise a new tree is
        // returned, or null when no root entry has a path.
        if(schemaEntryList!=null && schemaEntryList.size()>0){
            return doMatch(schemaEntryList, null, dataNode, null, Constant.ROOT_LEVEL,"0");
        }
        return dataNode;
    }

    /**
     * 获取输出规约默认数据（适用于skipLevel=false）
     * @param schemaEntryList
     * @return
     * @throws DTDataException
     */
    public Node doDefault(List<EntryInfoExt> schemaEntryList) throws DTDataException {
        // A null list gives null; an empty list, or one with no root entry that has a path, also
        // ends in null from the loop.
        if(schemaEntryList==null){
            return null;
        }
        return doDefault(schemaEntryList,null,null,Constant.ROOT_LEVEL,"0");
    }
}
