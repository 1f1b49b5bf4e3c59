/*
 * Database operation kinds, each with a name and a string code; the String constants repeat those
 * codes for comparisons such as DataChannel's check against UPDATE.
 */
package com.brivoto.dt.core.channel;

public enum DbOperateEnum {

    /**
     * Codes run 0 to 7 in order, then jump to 9 for None.
     */
    Default("default", "0"),
    /**
     * Create's name is "insert", matching the INSERT constant.
     */
    Create("insert", "1"),
    Retrieve("retrieve", "2"),
    Update("update", "3"),
    Delete("delete", "4"),
    Count("count", "5"),
    Query_Sql("query_sql", "6"),
    Count_Sql("count_sql", "7"),

    None("none", "9");

    public static final String DEFAULT = "0";
    public static final String INSERT = "1";
    public static final String RETRIEVE = "2";
    public static final String UPDATE = "3";
    public static final String DELETE = "4";
    public static final String COUNT = "5";
    public static final String QUERY_SQL = "6";
    public static final String COUNT_SQL = "7";
    public static final String NONE = "9";

    private String name;
    private String code;

    private DbOperateEnum(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }


    public String getName() {
        return name;
    }
}
