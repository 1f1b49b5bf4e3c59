/*
 * Integration tests that build Node trees by hand, write them through DataChannel.getInstance or
 * SingleDatabaseChannel to the TestDb MySQL service, and then inspect the tables. createTables
 * rebuilds dept and emp, and ch_parent and ch_child, before each test. The parent, kid, dept and
 * emp helpers set the xpaths, keys and order strings. write attaches a Heard listener, calls
 * process, then cleanup, then close, and returns what was heard together with process's
 * HandleResult. rows reduces a query to id mapped to name, or to name/parent_id, so one
 * assertEquals checks a whole table.
 */
package com.brivoto.dt.core.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivoto.dt.core.TestDb;
import com.brivoto.dt.core.bean.Node;
import com.brivoto.dt.core.bean.OperateMeta;
import com.brivoto.dt.core.cache.DataSourceCache;
import com.brivoto.dt.core.jdbc.JdbcTemplateAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Node trees written to ch_parent (auto-increment id) and ch_child (its parent_id names the
 * parent's key xpath chp.id).
 */
public class DatabaseChannelTest {

    /**
     * Built once and shared by every test; each write still asks getInstance for its channel.
     */
    static final OperateMeta OPERATE = OperateMeta.builder().serviceInfoExt(TestDb.mysqlService("channel-test")).build();

    JdbcTemplateAccessor db;

    @Before
    public void createTables() throws Exception {
        // The checks read through the accessor for the same service the channels write to.
        db = DataSourceCache.getJdbcTemplateAccessor(OPERATE.getServiceInfoExt());
        // emp goes before dept because emp's foreign key references dept; dropping dept first
        // would fail while emp exists.
        db.getJdbcTemplate().execute("drop table if exists emp");
        db.getJdbcTemplate().execute("drop table if exists dept");
        db.getJdbcTemplate().execute("create table dept(id varchar(10) primary key, founded date)");
        db.getJdbcTemplate().execute("create table emp(id varchar(10) primary key, dept_id varchar(10),"
                + " foreign key (dept_id) references dept(id))");
        // ch_child declares no foreign key; its link to ch_parent exists only through the tree's
        // foreign-key xpath.
        db.getJdbcTemplate().execute("drop table if exists ch_child");
        db.getJdbcTemplate().execute("drop table if exists ch_parent");
        db.getJdbcTemplate().execute("create table ch_parent(id int auto_increment primary key, name varchar(20))");
        // name is unique and at most 10 characters, so a repeated name, or "far too long" at 12
        // characters, is refused by MySQL.
        db.getJdbcTemplate().execute("create table ch_child(id varchar(20) primary key, parent_id int, name varchar(10) unique)");
    }

    /**
     * Like the example's helper, but the entry name and order are given explicitly.
     */
    static Node node(Node parent, String xpath, String entryName, String type, String value, String order) {
        Node node = new Node();
        node.setXpath(xpath);
        node.setEntryName(entryName);
        node.setEntryType(type);
        node.setValue(value);
        node.setOrder(order);
        if (parent != null) {
            parent.addChildren(node);
        }
        return node;
    }

    /** A ch_parent row whose id comes from auto-increment unless given, with its children. */
    static Node parent(String id, String name, Node... kids) {
        Node parent = node(null, "chp", "ch_parent", "3", null, "0");
        // When an id is passed, the tree targets the existing row with that key, as the later runs
        // in the first test do.
        Node key = node(parent, "chp.id", "id", "1", id, "0");
        key.setIsPrimary(true);
        key.setPkType("0");
        node(parent, "chp.name", "name", "0", name, "0");
        Node array = node(parent, "chp.kids", "kids", "4", null, "0");
        // Kid i and each of its fields get order "0-i"; for example, the second kid is "0-1",
        // which isCommonOrder places under the parent's "0".
        for (int i = 0; i < kids.length; i++) {
            kids[i].setOrder("0-" + i);
            for (Node field : kids[i].getChildren()) {
                field.setOrder("0-" + i);
            }
            array.addChildren(kids[i]);
        }
        return parent;
    }

    static Node kid(String id, String name) {
        // The kid's own orders start as null, and parent() fills them in.
        Node kid = node(null, "chp.kids.kid", "ch_child", "3", null, null);
        Node key = node(kid, "chp.kids.kid.id", "id", "0", id, null);
        key.setIsPrimary(true);
        // This key takes its value from the data; in the second test a kid without an id takes its
        // pkValue "f9" instead.
        key.setPkType("2");
        // parent_id has no value, and its foreign key names chp.id, the parent key's xpath; the
        // checks expect it to end up holding the parent's id.
        node(kid, "chp.kids.kid.parent_id", "parent_id", "1", null, null).setForeignKey("chp.id");
        node(kid, "chp.kids.kid.name", "name", "0", name, null);
        return kid;
    }

    /** A dept row, its key given and its date in dd/MM/yyyy, with emp rows joined by a real foreign key. */
    static Node dept(String id, String founded, Node... emps) {
        // Unlike ch_parent, dept's key is given, and the table has a real foreign key from emp.
        Node dept = node(null, "dept", "dept", "3", null, "0");
        Node key = node(dept, "dept.id", "id", "0", id, "0");
        key.setIsPrimary(true);
        key.setPkType("2");
        // The pattern tells the channel how to read the founded text; the tests read the column
        // back in ISO form.
        node(dept, "dept.founded", "founded", "5", founded, "0").setPattern("dd/MM/yyyy");
        Node array = node(dept, "dept.emps", "emps", "4", null, "0");
        for (Node emp : emps) {
            array.addChildren(emp);
        }
        return dept;
    }

    /** An emp row; a null deptId is taken from its dept. */
    static Node emp(String id, String deptId) {
        // Every emp and its fields share order "0-0", under the dept's "0", however many emps the
        // dept has.
        Node emp = node(null, "dept.emps.emp", "emp", "3", null, "0-0");
        Node key = node(emp, "dept.emps.emp.id", "id", "0", id, "0-0");
        key.setIsPrimary(true);
        key.setPkType("2");
        // A given deptId is kept as it is; the second dept in the third test uses this to point at
        // d9, which does not exist.
        node(emp, "dept.emps.emp.dept_id", "dept_id", "0", deptId, "0-0").setForeignKey("dept.id");
        return emp;
    }

    /**
     * Collects successes and failure messages in the order they arrive; write sets result to
     * process's return value.
     */
    static class Heard implements DataChannelListener {
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());
        final List<Node> written = Collections.synchronizedList(new ArrayList<>());
        HandleResult result;

        public void channelStarted(DataChannel channel) { }

        public void handlerSuccessed(Node node) { written.add(node); }

        /**
         * Only the message is kept, not the node that failed.
         */
        public void handlerFailed(Node node, String errorMsg) { messages.add(errorMsg); }

        public void channelStopped(DataChannel channel) { }
    }

    /** One channel run, as a caller makes it. */
    static Heard write(DataChannel channel, Node tree) throws Exception {
        Heard heard = new Heard();
        channel.addDataChannelListener(heard);
        // The assertions run after close, so they see everything the listener heard during the
        // whole run, not only during process.
        heard.result = channel.process(tree);
        channel.cleanup();
        channel.close();
        return heard;
    }

    Map<String, Object> rows(String sql) {
        Map<String, Object> rows = new HashMap<>();
        for (Map<String, Object> row : db.queryForList(sql)) {
            // For example, a child row c1 with name k1 and parent_id 7 becomes "c1" mapped to
            // "k1/7"; the dept checks alias founded as name to reuse this.
            rows.put(String.valueOf(row.get("id")), row.get("name") + (row.containsKey("parent_id") ? "/" + row.get("parent_id") : ""));
        }
        return rows;
    }

    @Test
    public void batchChannelInsertsTheTreeThenUpdatesItOnEveryLaterRun() throws Exception {
        Node first = parent(null, "p1", kid("c1", "k1"), kid("c2", "k2"));
        // An empty message list means the listener heard no failure.
        Heard heard = write(DataChannel.getInstance(OPERATE), first);
        assertEquals(Collections.emptyList(), heard.messages);
        // the parent is inserted at once for its auto-increment id; the two children are counted
        assertEquals(Integer.valueOf(2), heard.result.getCount());
        // After the run, the tree's own id node holds the key the database generated.
        String id = first.getChildren("id").getValue();
        Map<String, Object> expected = new HashMap<>();
        expected.put("c1", "k1/" + id);
        expected.put("c2", "k2/" + id);
        assertEquals(expected, rows("select * from ch_child"));

        // Runs "b" and "c" reuse that id, so each updates the same parent, and ch_parent stays a
        // single row.
        for (String run : new String[] {"b", "c"}) {
            // On the third run c2 has no name: an empty field keeps the row's value.
            String c2Name = run.equals("b") ? "k2b" : null;
            Node again = parent(id, "p1" + run, kid("c1", "k1" + run), kid("c2", c2Name));
            assertEquals(run, Collections.emptyList(), write(DataChannel.getInstance(OPERATE), again).messages);
            assertEquals(Collections.singletonMap(id, "p1" + run), rows("select * from ch_parent"));
            expected.put("c1", "k1" + run + "/" + id);
            // c2 keeps "k2b" from run b, because run c leaves its name empty.
            expected.put("c2", "k2b/" + id);
            assertEquals(run, expected, rows("select * from ch_child"));
        }
    }

    @Test
    public void batchChannelReportsRepeatedAndRejectedRowsAndWritesTheRest() throws Exception {
        // The tree below has five kids: d1, a second d1 with the same key, d2 with a name too
        // long, one keyed by a query, and one keyed by a fixed pkValue.
        Node sequenced = kid(null, "q");
        sequenced.getChildren("id").setPkType("1");
        // The expected row "q7" shows that the key is the result of running this select.
        sequenced.getChildren("id").setPkValue("select concat('q', 7)");
        Node fixed = kid(null, "f");
        fixed.getChildren("id").setPkValue("f9");
        Node tree = parent(null, "p", kid("d1", "ok"), kid("d1", "repeated"), kid("d2", "far too long"),
                sequenced, fixed);

        List<String> messages = write(DataChannel.getInstance(OPERATE), tree).messages;

        // Exactly two failures, the repeated d1 and the overlong d2, while the other three kids
        // are written.
        assertEquals(messages.toString(), 2, messages.size());
        // The repeat is reported in the channel's own words rather than as a driver error.
        assertTrue(messages.get(0), messages.get(0).startsWith("由于数据重复,被过滤!"));
        assertTrue(messages.get(1), messages.get(1).contains("Data too long for column 'name'"));
        String id = tree.getChildren("id").getValue();
        Map<String, Object> expected = new HashMap<>();
        expected.put("d1", "ok/" + id);
        expected.put("q7", "q/" + id);
        expected.put("f9", "f/" + id);
        assertEquals(expected, rows("select * from ch_child"));
    }

    @Test
    public void batchChannelWritesParentsBeforeTheirRowsAndReportsARefusedBatch() throws Exception {
        // Both emps have a null dept_id, and the check that follows finds them with dept_id d1, so
        // the dept row was in place before them.
        assertEquals(Collections.emptyList(),
                write(DataChannel.getInstance(OPERATE), dept("d1", "07/11/2019", emp("e1", null), emp("e2", null))).messages);
        assertEquals(Collections.singletonMap("d1", "2019-11-07"), rows("select id, founded as name from dept"));
        assertEquals(2, db.queryForList("select * from emp where dept_id = 'd1'").size());

        // e3 points at d9, which does not exist, so MySQL refuses it.
        List<String> messages = write(DataChannel.getInstance(OPERATE), dept("d2", "08/11/2019", emp("e3", "d9"))).messages;

        assertEquals(messages.toString(), 1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("foreign key constraint fails"));
        // The refused emp does not stop d2 from being written, and emp still holds only the first
        // two rows.
        assertEquals("2019-11-08", rows("select id, founded as name from dept").get("d2"));
        assertEquals(2, db.queryForList("select * from emp").size());
    }

    @Test
    public void batchChannelReportsABatchWhoseMessageHasNoRowNumber() throws Exception {
        // the driver's message quotes the value: "Duplicate entry 'seat row 5' for key ..."
        List<String> messages = write(DataChannel.getInstance(OPERATE),
                parent(null, "p", kid("s1", "seat row 5"), kid("s2", "seat row 5"))).messages;

        assertEquals(messages.toString(), 1, messages.size());
        // Both kids carry the same name, so MySQL refuses the batch and the channel reports it
        // once.
        assertTrue(messages.get(0), messages.get(0).contains("Duplicate entry 'seat row 5'"));
        // Neither s1 nor s2 is written, not even the first of the two.
        assertEquals(Collections.emptyMap(), rows("select * from ch_child"));
    }

    @Test
    public void batchChannelRefusesAnExistingRowWhenUpdateTypeIsZero() throws Exception {
        // Row 5 exists before the channel runs.
        db.update("insert into ch_parent(id, name) values(5, 'kept')");
        Map<String, Object> props = new HashMap<>();
        // updateType "0" is passed through propsMap; with it, writing key 5 is refused and the row
        // stays as it was.
        props.put("updateType", "0");
        OperateMeta noUpdates = OperateMeta.builder().serviceInfoExt(OPERATE.getServiceInfoExt()).propsMap(props).build();

        List<String> messages = write(DataChannel.getInstance(noUpdates), parent("5", "changed")).messages;

        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("数据已存在,不做更新处理!"));
        assertEquals(Collections.singletonMap("5", "kept"), rows("select * from ch_parent"));
    }

    @Test
    public void batchChannelAnswersANullTreeWithoutWriting() throws Exception {
        // A fresh channel with no listener; process is called alone, without cleanup or close.
        HandleResult result = DataChannel.getInstance(OPERATE).process(null);

        assertEquals(Integer.valueOf(0), result.getCount());
        assertEquals(Collections.singletonList("空数据操作"), result.getMsgLogList());
    }

    @Test
    public void singleChannelInsertsTheTreeThenUpdatesIt() throws Exception {
        // The single channel is driven through the same write helper as the batch channel.
        Node tree = parent(null, "s1", kid("s1", "a"));
        Heard inserted = write(new SingleDatabaseChannel(OPERATE), tree);
        assertEquals(Collections.emptyList(), inserted.messages);
        assertEquals(1, inserted.written.size());
        String id = tree.getChildren("id").getValue();

        Heard updated = write(new SingleDatabaseChannel(OPERATE), parent(id, "s2", kid("s1", "b")));

        assertEquals(Collections.emptyList(), updated.messages);
        // For the same one-parent, one-kid shape, the insert run expects one success call and the
        // update run two.
        assertEquals(2, updated.written.size());
        assertEquals(Collections.singletonMap(id, "s2"), rows("select * from ch_parent"));
        assertEquals(Collections.singletonMap("s1", "b/" + id), rows("select * from ch_child"));

        // A dept with no emps, written through the single channel; founded is read back in ISO
        // form.
        assertEquals(Collections.emptyList(), write(new SingleDatabaseChannel(OPERATE), dept("d1", "07/11/2019")).messages);
        assertEquals(Collections.singletonMap("d1", "2019-11-07"), rows("select id, founded as name from dept"));
    }
}
