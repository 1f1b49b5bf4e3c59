/*
 * Describes an input or output schema mapped to XML by field: code, id and name are attributes,
 * and each entry element becomes an item of entryList, searchable by path.
 */
package com.brivoto.dt.core.bean;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * 输入输出模型定义及配置
 */
public @XmlAccessorType(XmlAccessType.FIELD)
@Data
class SchemaInfoExt implements Serializable {

    private static final long serialVersionUID = -3478545836804891639L;
    @XmlAttribute
    private String             schemaId;
    @XmlAttribute(required = true)
    private String             schemaCode;
    @XmlAttribute
    private String             schemaName;
    @XmlElement(name="entry")
    private List<EntryInfoExt> entryList;

    /**
     * Returns the first entry whose path equals entryPath, or null if the list is null, empty or
     * has no match.
     */
    public EntryInfoExt getEntryInfo(String entryPath) {
        if(entryList != null && entryList.size() > 0) {
            for (EntryInfoExt entryInfoExt : entryList) {
                if(entryInfoExt.getEntryPath().equals(entryPath)) {
                    return entryInfoExt;
                }
            }
        }
        return null;
    }

    public boolean hasDeclared() {
        // Needs two or more entries; exactly one entry yields false.
        if(entryList != null && entryList.size() > 1) {
            return true;
        }
        return false;
    }
}
