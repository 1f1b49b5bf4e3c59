/*
 * Serializable bean describing one table column: its physical and display names, JDBC type,
 * foreign table, field and relation, key and null flags, size, precision, scale and default value.
 * It holds no logic; each field has a plain getter and setter.
 */
package com.brivoto.dt.core.jdbc.sql;

import java.io.Serializable;

public class ColumnInfo implements Serializable {
    private String name;//列物理名
    /**
     * Set and read independently of name; nothing here links the two.
     */
    private String dbName;
    private String mark;//列中文名
    /**
     * 列jdbc类型
     */
    private String jdbcType;
    private String foreignTable;//关联表
    private String foreginField;//关联列
    private String foreignRelation;//关联关系
    /**
     * Primitive flags and sizes start at false and 0 until set, so an unset length, precision or
     * scale reads as 0, not as missing.
     */
    private boolean pk;
    /**
     * Column length as a plain int, separate from precision and scale.
     */
    private int length;
    private boolean notNull;
    /**
     * 精度
     */
    private int precision;
    /**
     * 标度
     */
    private int scale;

    /**
     * default value
     */
    private String defaulted;

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(String jdbcType) {
        this.jdbcType = jdbcType;
    }


    public String getForeginField() {
        return foreginField;
    }

    public void setForeginField(String foreginField) {
        this.foreginField = foreginField;
    }

    public String getForeignRelation() {
        return this.foreignRelation;
    }

    public void setForeignRelation(String ForeignRelation) {
        this.foreignRelation = ForeignRelation;
    }


    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(String foreignTable) {
        this.foreignTable = foreignTable;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * The boolean flags use get-prefixed accessors (getPk, getNotNull), not is-prefixed ones.
     */
    public boolean getPk() {
        return pk;
    }

    public void setPk(boolean pk) {
        this.pk = pk;
    }

    public boolean getNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getDefaulted() {
        return defaulted;
    }

    public void setDefaulted(String defaulted) {
        this.defaulted = defaulted;
    }
}
