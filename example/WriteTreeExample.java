/*
 * Builds a small database service from system properties, recreates the two tables, and assembles
 * the order tree by hand with the node helper. It then runs a two-step Trans whose only line joins
 * the input step to the write step. main waits on a latch that the Trans listener releases when
 * the run finishes, and then prints the status and the table contents. The write step's channel is
 * made once in getStep and shared by every processRow call, so closing it at end of input ends the
 * whole channel run.
 */
import com.brivoto.dt.core.bean.GeneralMessage;
import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.bean.MessageHeader;
import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.bean.OperateMeta;
import com.brivoto.dt.core.bean.ServiceInfoExt;
import com.brivoto.dt.core.cache.DataSourceCache;
import com.brivoto.dt.core.channel.ChannelTypeEnum;
import com.brivoto.dt.core.channel.DataChannel;
import com.brivoto.dt.core.config.StepAttributes;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.jdbc.JdbcTemplateAccessor;
import com.brivoto.dt.core.step.BaseStep;
import com.brivoto.dt.core.step.BaseStepMeta;
import com.brivoto.dt.core.step.IStep;
import com.brivoto.dt.core.step.IStepMeta;
import com.brivoto.dt.core.step.Line;
import com.brivoto.dt.core.trans.Trans;
import com.brivoto.dt.core.trans.TransListener;
import com.brivoto.dt.core.trans.TransMeta;
import com.brivoto.dt.core.trans.TransType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A two-step transformation: the first step hands on the trans's input, a Node tree of an order
 * and its lines; the second writes it to MySQL through DataChannel.getInstance. Then the rows are
 * read back and printed. The database comes from -Ddt.db.host, port, name, user and password.
 */
public class WriteTreeExample {

    /** Hands on the input message once. */
    public static class InputStepMeta extends BaseStepMeta {
        @Override
        public IStep getStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) {
            return new BaseStep(stepMeta, transMeta, trans) {
                @Override
                public boolean processRow(IStepMeta meta, Message<?> msg) throws DTException {
                    // After the first putRow, a nonzero output count makes every later call return
                    // false without putting anything, so the input message goes on exactly once.
                    if (getRowsOutput() > 0) {
                        return false;
                    }
                    // The Trans's input data is the GeneralMessage given to execute in main, whose
                    // body is the order tree.
                    putRow(getTrans().getInputData());
                    return true;
                }
            };
        }
    }

    /** Writes each tree it receives, and ends the channel run when its input ends. */
    public static class WriteStepMeta extends BaseStepMeta {
        @Override
        public IStep getStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) {
            // One channel per step, built from the operate meta set on the write step in main;
            // both processRow branches use this same instance.
            DataChannel channel = DataChannel.getInstance(stepMeta.getOperateMeta());
            return new BaseStep(stepMeta, transMeta, trans) {
                @Override
                public boolean processRow(IStepMeta meta, Message<?> msg) throws DTException {
                    // A null message marks the end of input: cleanup runs before close, which is
                    // the same order the tests' write helper uses.
                    if (msg == null) {
                        channel.cleanup();
                        channel.close();
                        return false;
                    }
                    // The body is cast to Node, so a message carrying any other body throws
                    // ClassCastException here.
                    channel.process((Node) msg.getBody());
                    return true;
                }
            };
        }
    }

    /**
     * Entry name is the last xpath segment: "ex_order.lines.ex_line.sku" gives "sku", and an xpath
     * with no dot gives the whole string, because lastIndexOf returns -1. Every node gets order
     * "0", and a non-null parent receives the node as a child.
     */
    static Node node(Node parent, String xpath, String type, String value) {
        Node node = new Node();
        node.setXpath(xpath);
        node.setEntryName(xpath.substring(xpath.lastIndexOf('.') + 1));
        node.setEntryType(type);
        node.setValue(value);
        node.setOrder("0");
        if (parent != null) {
            parent.addChildren(node);
        }
        return node;
    }

    public static void main(String[] args) throws Exception {
        ServiceInfoExt service = new ServiceInfoExt();
        service.setServiceCode("example");
        service.setServiceType(ChannelTypeEnum.DATABASE);
        Map<String, Object> config = new HashMap<>();
        config.put(StepAttributes.key_dbType, "MySql");
        // Each connection setting is a system property with a fallback, so the example runs
        // against a local server with no arguments.
        config.put(StepAttributes.key_ip, System.getProperty("dt.db.host", "127.0.0.1"));
        config.put(StepAttributes.key_port, System.getProperty("dt.db.port", "3306"));
        config.put(StepAttributes.key_dbName, System.getProperty("dt.db.name", "test"));
        config.put(StepAttributes.key_user, System.getProperty("dt.db.user", "root"));
        config.put(StepAttributes.key_pwd, System.getProperty("dt.db.password", ""));
        service.setServiceConfigMap(config);

        // The same service object later goes into the write step's OperateMeta, so the printed
        // rows come from the database the channel wrote to.
        JdbcTemplateAccessor db = DataSourceCache.getJdbcTemplateAccessor(service);
        // The tables are dropped and recreated on every run, so the output shows only this run's
        // rows, and the auto_increment id starts afresh.
        db.getJdbcTemplate().execute("drop table if exists ex_line");
        db.getJdbcTemplate().execute("drop table if exists ex_order");
        db.getJdbcTemplate().execute("create table ex_order(id int auto_increment primary key, customer varchar(40))");
        db.getJdbcTemplate().execute("create table ex_line(sku varchar(20) primary key, order_id int, qty int)");

        // ex_order{id (auto-increment), customer, lines[ex_line{sku, order_id -> ex_order.id, qty}]}
        Node order = node(null, "ex_order", "3", null);
        Node id = node(order, "ex_order.id", "1", null);
        // The key node has no value; ex_order.id is declared auto_increment, so the database
        // supplies the key.
        id.setIsPrimary(true);
        id.setPkType("0");
        node(order, "ex_order.customer", "0", "Ada");
        Node lines = node(order, "ex_order.lines", "4", null);
        // Two lines: pen with qty 3 and ink with qty 1. Each is its own object node under the one
        // lines array node.
        for (String[] line : new String[][] {{"pen", "3"}, {"ink", "1"}}) {
            Node exLine = node(lines, "ex_order.lines.ex_line", "3", null);
            node(exLine, "ex_order.lines.ex_line.sku", "0", line[0]).setIsPrimary(true);
            // order_id has no value; its foreign key names the xpath of the order's key node, not
            // a table column.
            node(exLine, "ex_order.lines.ex_line.order_id", "1", null).setForeignKey("ex_order.id");
            node(exLine, "ex_order.lines.ex_line.qty", "1", line[1]);
        }

        InputStepMeta input = new InputStepMeta();
        input.setStepCode("input");
        WriteStepMeta write = new WriteStepMeta();
        write.setStepCode("write");
        // Only the write step needs an operate meta; getStep reads it to build the channel.
        write.setOperateMeta(OperateMeta.builder().serviceInfoExt(service).build());
        // Trans id 1, with the steps listed in this order and one Line from input to write, so
        // whatever input puts reaches write.
        Trans trans = new Trans(1L, new TransMeta(TransType.Normal, Arrays.asList(input, write),
                Arrays.asList(new Line(input, write))));
        // The latch of one is counted down only in transFinished; the other two callbacks do
        // nothing.
        CountDownLatch finished = new CountDownLatch(1);
        trans.addTransListener(new TransListener() {
            public void transStarted(Trans trans) { }

            public void transActive(Trans trans) { }

            public void transFinished(Trans trans) { finished.countDown(); }
        });
        trans.execute(new GeneralMessage(new MessageHeader(), order));
        // await gives up after 30 seconds and its result is not checked, so after a timeout the
        // status printed is whatever the Trans has at that moment.
        finished.await(30, TimeUnit.SECONDS);

        // The error text is appended only when getErrorMsg is non-null.
        System.out.println("trans " + trans.getStatus() + (trans.getErrorMsg() != null ? ": " + trans.getErrorMsg() : ""));
        System.out.println("ex_order: " + db.queryForList("select * from ex_order"));
        // Ordering by sku prints ink before pen, whatever the insert order was.
        System.out.println("ex_line:  " + db.queryForList("select * from ex_line order by sku"));
        db.closeConnection();
    }
}
