/*
 * Tests for MatchMapping that build a small order schema as flat EntryInfoExt rows linked by
 * parentId, and data as Node trees, then check the trees it returns. doMatch should merge data
 * values with schema defaults. The two-argument constructor should let data that starts below the
 * schema root be matched under that root's path. doDefault should build the tree from defaults
 * alone. A last test checks that deepClone copies children.
 */
package com.brivoto.dt.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivoto.dt.core.bean.EntryInfoExt;
import com.brivoto.dt.core.bean.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MatchMappingTest {

    /** Type strings made at run time, as when read from XML, JSON or a database. */
    static String type(String code) {
        // new String gives an instance distinct from any literal, so matching must compare type
        // codes by value, not by identity.
        return new String(code);
    }

    static EntryInfoExt entry(List<EntryInfoExt> schema, String id, String parentId, String path, String type,
            String entryDefault, Boolean nullable) {
        EntryInfoExt entry = new EntryInfoExt();
        entry.setEntryId(id);
        entry.setParentId(parentId);
        entry.setEntryPath(path);
        // The name is the last path segment: "order.lines.line.sku" gives "sku", and "order" gives
        // lastIndexOf -1, so the whole string.
        entry.setEntryName(path.substring(path.lastIndexOf('.') + 1));
        entry.setEntryType(type(type));
        entry.setEntryDefault(entryDefault);
        entry.setEntryNullable(nullable);
        schema.add(entry);
        return entry;
    }

    /** order{code, status="NEW", note (not nullable), remark (nullable), lines[line (not nullable){sku, qty="1"}]} */
    static List<EntryInfoExt> schema() {
        List<EntryInfoExt> schema = new ArrayList<>();
        // The root row has a null parentId. Every other row points at its parent's entryId, and
        // its path extends the parent's path.
        entry(schema, "1", null, "order", "3", null, null);
        entry(schema, "2", "1", "order.code", "0", null, null);
        entry(schema, "3", "1", "order.status", "0", "NEW", null);
        entry(schema, "4", "1", "order.note", "0", null, false);
        entry(schema, "5", "1", "order.remark", "0", null, true);
        entry(schema, "6", "1", "order.lines", "4", null, null);
        entry(schema, "7", "6", "order.lines.line", "3", null, false);
        entry(schema, "8", "7", "order.lines.line.sku", "0", null, null);
        entry(schema, "9", "7", "order.lines.line.qty", "1", "1", null);
        return schema;
    }

    static Node data(Node parent, String xpath, String type, String value) {
        Node node = new Node();
        node.setXpath(xpath);
        // Same last-segment rule as entry, applied to the xpath.
        node.setEntryName(xpath.substring(xpath.lastIndexOf('.') + 1));
        node.setEntryType(type(type));
        node.setValue(value);
        if (parent != null) {
            parent.addChildren(node);
        }
        return node;
    }

    /**
     * Reads one named child's value from each node, keeping the nodes' order.
     */
    static List<String> values(List<Node> nodes, String name) {
        List<String> values = new ArrayList<>();
        for (Node node : nodes) {
            values.add(node.getChildren(name).getValue());
        }
        return values;
    }

    @Test
    public void doMatchTakesTheDataValuesAndTheSchemaDefaults() throws Exception {
        // Flat data: every node of the document under the root, in document order.
        Node root = data(null, "order", "3", null);
        data(root, "order.code", "0", "A1");
        data(root, "order.lines", "4", null);
        data(root, "order.lines.line", "3", null);
        data(root, "order.lines.line.sku", "0", "X");
        data(root, "order.lines.line.qty", "1", "2");
        // The second line has no qty, so its qty must come from the schema default "1".
        data(root, "order.lines.line", "3", null);
        data(root, "order.lines.line.sku", "0", "Y");

        Node out = new MatchMapping().doMatch(schema(), root);

        assertEquals("order", out.getXpath());
        List<String> names = new ArrayList<>();
        for (Node child : out.getChildren()) {
            names.add(child.getEntryName());
        }
        // note has no value but is declared not nullable, so it is kept with a null value; remark
        // is nullable and has no value, so it is left out.
        assertEquals(Arrays.asList("code", "status", "note", "lines"), names);
        assertEquals("A1", out.getChildren("code").getValue());
        assertEquals("NEW", out.getChildren("status").getValue());
        assertNull(out.getChildren("note").getValue());
        List<Node> lines = out.getChildren("lines").getChildren();
        // two matched lines, and no default line beside them
        assertEquals(Arrays.asList("X", "Y"), values(lines, "sku"));
        assertEquals(Arrays.asList("2", "1"), values(lines, "qty"));
    }

    @Test
    public void skipLevelMatchesDataWithoutTheRootUnderThePrefix() throws Exception {
        // The data starts at "lines" without the "order" level; the prefix "order" passed below
        // places it under the schema root.
        Node lines = data(null, "lines", "4", null);
        data(lines, "lines.line", "3", null);
        data(lines, "lines.line.sku", "0", "X");

        Node out = new MatchMapping(true, "order").doMatch(schema(), lines);

        assertEquals("order", out.getXpath());
        assertEquals("NEW", out.getChildren("status").getValue());
        Node line = out.getChildren("lines").getChildren().get(0);
        assertEquals("X", line.getChildren("sku").getValue());
        assertEquals("1", line.getChildren("qty").getValue());
    }

    @Test
    public void doDefaultBuildsTheSchemaTreeOfDefaults() throws Exception {
        Node out = new MatchMapping().doDefault(schema());

        assertEquals("NEW", out.getChildren("status").getValue());
        assertNull(out.getChildren("code").getValue());
        Node line = out.getChildren("lines").getChildren().get(0);
        assertEquals("order.lines.line", line.getXpath());
        assertEquals("1", line.getChildren("qty").getValue());
        // The one default line is expected to carry the order string "0-0".
        assertEquals("0-0", line.getOrder());
    }

    @Test
    public void aDeepCloneKeepsItsChildrenApartFromTheOriginal() throws Exception {
        Node out = new MatchMapping().doDefault(schema());
        Node code = out.getChildren("code");

        Node clone = out.deepClone();
        // Only the clone's "code" node gets a child, so the original "code" must still have none.
        clone.getChildren("code").addChildren(new Node());

        assertEquals(0, code.getChildren().size());
    }
}
