/*
 * Base for channels that process Node data for an OperateMeta, with running totals, a listener
 * list, and helpers that bind string values to JDBC statements or render them as debug SQL text.
 * getInstance picks the subclass from the service type; subclasses implement process and close and
 * call the fire methods on start, stop, success and failure. Each fire method holds the list lock
 * while iterating and logs a listener's exception instead of propagating it, so later listeners
 * still run.
 */
package com.brivoto.dt.core.channel;

import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.bean.OperateMeta;
import com.brivoto.dt.core.config.DataTypeEnum;
import com.brivoto.dt.core.exceptions.DTException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataChannel {

    protected Logger log = LoggerFactory.getLogger(DataChannel.class);
    protected OperateMeta operate;
    /**
     * Public Long counters; the base class itself never updates them.
     */
    public Long consumeTotal = 0l;
    public Long readDataTotal = 0l;
    public Long writeDataTotal = 0l;
    protected List<DataChannelListener> dataChannelListeners;


    public DataChannel(OperateMeta operate) {
        this.operate = operate;
        // Adding and firing both lock this list, so a listener added during a fire waits until the
        // loop ends.
        dataChannelListeners = Collections.synchronizedList(new ArrayList<DataChannelListener>());
    }

    public OperateMeta getOperate() {
        return operate;
    }

    public abstract boolean close() throws DTException;

    /**
     * No-op hook that subclasses may override.
     */
    public void cleanup() throws DTException {

    }

    public abstract HandleResult process(Node node) throws DTException;


    public static DataChannel getInstance(OperateMeta operate) {
        DataChannel instance = null;
        // Only database services get a channel, a BatchDatabaseChannel; any other service type
        // returns null, so callers must check.
        switch (operate.getServiceInfoExt().getServiceType()){
            case ChannelTypeEnum.DATABASE:
                return new BatchDatabaseChannel(operate);
            default:
                break;
        }
        return instance;
    }

    protected void setTypeValue(PreparedStatement ps, int index, String val, String type) throws SQLException {
        // A null value is bound with setObject whatever the type; with a non-null value a null
        // type throws NullPointerException from the String switch.
        if (val == null) {
            ps.setObject(index, val);
        } else switch (type) {
            case DataTypeEnum.STRING:
            case DataTypeEnum.CHAR:
            case DataTypeEnum.DATE:
                ps.setObject(index, val);
                break;

            // Numeric types are parsed from the string, so "12a" as INTEGER throws
            // NumberFormatException to the caller.
            case DataTypeEnum.INTEGER:
                ps.setInt(index, Integer.parseInt(val));
                break;
            case DataTypeEnum.LONG:
                ps.setLong(index, Long.parseLong(val));
                break;
            case DataTypeEnum.FLOAT:
                ps.setFloat(index, Float.parseFloat(val));
                break;
            case DataTypeEnum.DOUBLE:
                ps.setDouble(index, Double.parseDouble(val));
                break;
            // parseBoolean gives true only for "true" in any case; any other text binds false.
            case DataTypeEnum.BOOLEAN:
                ps.setBoolean(index, Boolean.parseBoolean(val));
                break;
            // Unknown type codes fall back to setObject with the raw string.
            default:
                ps.setObject(index, val);
                break;
        }
    }

    protected StringBuffer setDebugTypeValue(StringBuffer sqlValue, String opt, String name, String val, String type) {
        if (sqlValue == null) {
            sqlValue = new StringBuffer();
        }

        // Values are comma-joined: appending "1" then "2" to an empty buffer yields '1','2'.
        if (sqlValue.length() > 0) {
            sqlValue.append(",");
        }

        // For updates each value gets its column name first, so name age with value 5 gives
        // age='5'.
        if (opt.equals(DbOperateEnum.UPDATE)) {
            sqlValue.append(name + "=");
        }

        // A null value appends the bare word null, unquoted.
        if (val == null) {
            sqlValue.append(val);
        } else switch (type) {
            // Dates render as a TO_DATE call with a yyyy-MM-dd mask; every other type is wrapped
            // in single quotes as is.
            case DataTypeEnum.DATE:
                sqlValue.append("TO_DATE('" + val + "','yyyy-MM-dd')");
                break;
            case DataTypeEnum.STRING:
            case DataTypeEnum.INTEGER:
            case DataTypeEnum.LONG:
            case DataTypeEnum.FLOAT:
            case DataTypeEnum.DOUBLE:
            case DataTypeEnum.BOOLEAN:
            case DataTypeEnum.CHAR:
            default:
                sqlValue.append("'");
                sqlValue.append(val);
                sqlValue.append("'");
                break;
        }
        return sqlValue;
    }


    public void addDataChannelListener(DataChannelListener dataChannelListener) {
        synchronized (dataChannelListeners) {
            dataChannelListeners.add(dataChannelListener);
        }
    }

    protected void fireChannelStartedListeners() {
        synchronized (dataChannelListeners) {
            for (DataChannelListener dataChannelListener : dataChannelListeners) {
                try {
                    dataChannelListener.channelStarted(this);
                } catch (Exception ex) {
                    log.error("fireChannelStartedListeners \u5e7f\u64ad\u9519\u8bef", ex);
                }
            }
        }
    }

    protected void fireChannelStoppedListeners() {
        synchronized (dataChannelListeners) {
            for (DataChannelListener dataChannelListener : dataChannelListeners) {
                try {
                    dataChannelListener.channelStopped(this);
                } catch (Exception ex) {
                    log.error("fireChannelStartedListeners \u5e7f\u64ad\u9519\u8bef", ex);
                }
            }
        }
    }

    protected void fireHandlerSuccessedListeners(Node node) {
        synchronized (dataChannelListeners) {
            for (DataChannelListener dataChannelListener : dataChannelListeners) {
                try {
                    dataChannelListener.handlerSuccessed(node);
                } catch (Exception ex) {
                    log.error("fireChannelStartedListeners \u5e7f\u64ad\u9519\u8bef", ex);
                }
            }
        }
    }

    protected void fireHandlerFailedListeners(Node node, String errorMsg) {


        synchronized (dataChannelListeners) {
            for (DataChannelListener dataChannelListener : dataChannelListeners) {
                try {
                    dataChannelListener.handlerFailed(node, errorMsg);
                } catch (Exception ex) {
                    log.error("fireChannelStartedListeners \u5e7f\u64ad\u9519\u8bef", ex);
                }
            }
        }
    }

}
