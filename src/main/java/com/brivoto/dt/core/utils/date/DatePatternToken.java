/*
 * Maps Java date-pattern letter tokens to a regex, an Oracle format element and a MySQL format
 * specifier. getPattern passes a pattern to transPattern, which splits it into runs of ASCII
 * letters, looks up each run by exact token text and writes the Oracle or MySQL form, copying
 * every other character. For example "yyyy-MM-dd HH:mm:ss" becomes "YYYY-MM-DD HH24:MI:SS" for
 * Oracle and "%Y-%m-%d %H:%i:%s" for MySql.
 */
package com.brivoto.dt.core.utils.date;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 类描述：时间模板，日期pattern字符与正则、Oracle格式、MySql格式的对应关系
 */
public enum DatePatternToken {
    TOKEN_yy("yy","([1-9][0-9])","YY","%y"),
    TOKEN_yyyy("yyyy","([1-9][0-9]{3})","YYYY","%Y"),
    /**
     * Its formats are empty rather than null, so transPattern replaces "G" with nothing, while a
     * null format, as for EEE under Oracle, keeps the token.
     */
    TOKEN_G("G","(\\S+)","",""),  //紀元
    TOKEN_M("M","([1-9]|1[012])","MM","%m"),
    TOKEN_MM("MM","(0[1-9]|[1-9]|1[012])","MM","%m"),
    TOKEN_MMM("MMM","(\\S+)","MON","%b"),// 英文
    TOKEN_MMMM("MMMM","(\\S+)","MM","%M"),
    TOKEN_d("d","([1-9]|[12][0-9]|3[01])","DD","%e"),
    TOKEN_dd("dd","(0[1-9]|[1-9]|[12][0-9]|3[01])","DD","%d"),
    TOKEN_E("E","(\\S+)","DY","%a"),
    TOKEN_EE("EE","(\\S+)","DY","%a"),
    TOKEN_EEE("EEE","(\\S+)",null,"%a"),
    TOKEN_EEEE("EEEE","(\\S+)",null,"%W"),
    TOKEN_H("H","([0-9]|1[0-9]|2[0-3])","HH24","%k"),
    TOKEN_HH("HH"  ,"(0[0-9]|1[0-9]|2[0-3])","HH24","%H"),
    TOKEN_h("h","([1-9]|1[012])","HH","%l"),
    TOKEN_hh("hh"  ,"(0[1-9]|1[012])","HH","%h"),
    TOKEN_a("a","(\\S+)",null,"%p"),
    TOKEN_m("m","([0-9]|[1-5][0-9])","MI","%i"),
    TOKEN_mm("mm"  ,"([0-5][0-9])","MI","%i"),
    TOKEN_s("s","([0-9]|[1-5][0-9])","SS","%s"),
    TOKEN_ss("ss"  ,"([0-5][0-9])","SS","%s"),
    TOKEN_S("S","([1-9][0-9]{0,2})","FF","%f"),
    TOKEN_SSS("SSS"  ,"([0-9]{3})","FF3","%f"),
    TOKEN_z("z",  "(\\S+)",null,null),
    TOKEN_Z("Z",  "([\\-\\+][1-9][0-9]{1,3})",null,null),
    TOKEN_T("'T'",  "T",null,null),/*  特殊字符     */
    ;


    public final String token;
    public final String regex;
    public final String tokenOracle;
    public final String tokenMysql;

    private DatePatternToken(String token, String regex, String tokenOracle, String tokenMysql) {
        this.token = token;
        this.regex = regex;
        this.tokenOracle = tokenOracle;
        this.tokenMysql = tokenMysql;
    }

    public String getRegex() {
        return regex;
    }

    public String getTokenOracle() {
        return tokenOracle;
    }

    public String getTokenMysql() {
        return tokenMysql;
    }

    public String getToken() {
        return token;
    }

    /**
     * Exact, case-sensitive lookup over all constants; an unknown token gives null and a null
     * token throws NullPointerException.
     */
    public static String getRegex(String token){
        for(DatePatternToken c:DatePatternToken.values()){
            if(token.equals(c.token)){
                return c.regex;
            }
        }
        return null;
    }
    public static DatePatternToken getToken(String token){
        for(DatePatternToken c:DatePatternToken.values()){
            if(token.equals(c.token)){
                return c;
            }
        }
        return null;
    }

    public static String getPattern(String pattern,String dbType) {
        try {
            // A null dbType or pattern returns the pattern as is; an unknown dbType still runs the
            // walk but leaves every token unchanged.
            if(dbType == null || pattern == null) return pattern;
            // Twice the length is only a starting capacity; the writer grows if the output gets
            // longer.
            StringWriter writer = new StringWriter(pattern.length() * 2);
            transPattern(writer,pattern,dbType);
            return writer.toString();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return pattern;
        }
    }

    /**
     * 按数据库类型替换日期pattern中的字母token，其他字符原样输出
     *
     * @param out
     * @param str
     * @param dbType
     * @throws IOException
     */
    private static void transPattern(Writer out, String str,String dbType) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (str == null) {
            return;
        }
        // tokenStart is the first letter of the open run, -1 meaning no run is open; tokenEnd is
        // where the run stops.
        int tokenStart = -1;
        int tokenEnd = -1;
        int sz = str.length();
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            boolean isHandle = false;
            // Runs of letters are maximal, so "yyyyMMdd" is looked up as one run, matches no
            // constant and is written unchanged.
            if((ch>='a' && ch<='z') || (ch>='A' && ch<='Z')){
                if(tokenStart==-1){
                    tokenStart=i;
                }
                // A run reaching the end of the string is closed with tokenEnd = sz, since no
                // later non-letter will close it.
                if(i==sz-1){
                    tokenEnd=sz;
                    isHandle = true;
                }
            }else{
                isHandle = true;
                tokenEnd=i;
            }

            if(isHandle){
                if(tokenStart!=-1){
                    String token = str.substring(tokenStart,tokenEnd);
                    if("Oracle".equalsIgnoreCase(dbType)){
                        DatePatternToken patternToken = getToken(token);
                        if(patternToken!=null && patternToken.getTokenOracle()!=null){
                            token = patternToken.getTokenOracle();
                        }
                    }else if("MySql".equalsIgnoreCase(dbType)){
                        DatePatternToken patternToken = getToken(token);
                        if(patternToken!=null && patternToken.getTokenMysql()!=null){
                            token = patternToken.getTokenMysql();
                        }
                    }

                    out.write(token);
                    //当前字符不属于token时原样输出
                    if(tokenEnd!=sz){
                        out.write(ch);
                    }
                }else{
                    // A non-letter with no open run, such as the second of two adjacent
                    // separators, is copied alone.
                    out.write(ch);
                }

                tokenStart = -1;
                tokenEnd = -1;
            }
        }
    }
}
