/*
 * Describes one schema entry as a serializable bean that JAXB can read and write as XML, covering
 * its type and length, path and parent path, keys, nullability, bounds, pattern, default and
 * dictionary settings, mostly as attributes.
 */
package com.brivoto.dt.core.bean;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class EntryInfoExt implements Serializable {
	private static final long serialVersionUID = 1L;
	private String entryId;
	private String schemaId;
	@XmlAttribute
	private String alias;
	private String parentId;
	private String entryName;
	@XmlAttribute(required = true)
	private String entryType;
	@XmlAttribute
	private Integer entryTypeLen;
	@XmlAttribute
	private Boolean entryNullable;
	@XmlAttribute(required = true)
	private String entryPath;
	@XmlAttribute
	private String parentEntryPath;
	@XmlAttribute
	private Boolean isTable;
	@XmlAttribute
	private Boolean isCover;
	@XmlAttribute
	private Boolean isPrimary;
	@XmlAttribute
	private String entryDefault;
	@XmlAttribute
	private String foreignKey;
	@XmlAttribute
	private Boolean isDictCvt;
	@XmlAttribute
	private String maxVal;
	@XmlAttribute
	private String minVal;
	@XmlAttribute
	private String pattern;
	@XmlAttribute
	private String pkType;
	@XmlAttribute
	private String pkValue;
	@XmlAttribute
	private Integer orderNum;
	@XmlAttribute
	private Boolean implicitFlag;
	@XmlAttribute
	private Boolean isDictMulti;
	@XmlAttribute
	private String dictCode;
	@XmlAttribute
	private String localDict;
	@XmlAttribute
	private String memo;
	@XmlElement
	public String ruleCode;
}
