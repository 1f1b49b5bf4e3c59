package com.brivoto.dt.core.jdbc.sql;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 表信息：表物理名、中文名、列与序列
 */
@Data
public class TableInfo implements Serializable {
    private String dbName;//表物理名
    private String mark;//表中文名
    private List<ColumnInfo> columnInfos;
    private List<String> sequences;

    /**
     * The column with that physical name, ignoring case as Oracle does, or null.
     */
    public ColumnInfo getColumnInfoByDbName(String dbName) {
        // columnInfos must not be null; the first match wins, and a column with a null dbName
        // throws.
        for (ColumnInfo column : columnInfos) {
            if (column.getDbName().equalsIgnoreCase(dbName)) {
                return column;
            }
        }
        return null;
    }
}
