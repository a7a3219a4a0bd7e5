/*
 * Exercises PCDynaServiceTemplate and PCServiceTemplate against the database through the Spring
 * context. Each test starts from a fresh record table and tree table: createTables first drops any
 * leftovers, and dropTables also clears what BeanUtils caches under both table names. The tests
 * cover insert, select, update and delete of DynaBean rows, and building and reshaping a tree
 * through SY_PARENT and SY_PATH. They also cover concurrent numbering kept in JE_CORE_CODEGENSEQ,
 * paging through the $WHERE$ and $ORDER$ keys, and the PlatformException that a missing table
 * raises.
 */
package com.je.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;

/**
 * The data layer through the program's own Spring context, on two tables of the test's own
 * (created before and dropped after each test) and the platform's code counter table.
 */
public class DataLayerTest extends ContextTest {

    private static final String RECORD = "JE_TEST_DLRECORD";
    private static final String TREE = "JE_TEST_DLTREE";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Before
    public void createTables() {
        // Dropping first lets a run start cleanly even when an earlier run left the tables behind.
        dropTables();
        // SY_CREATETIME is 20 wide to hold the 19-character time checked below.
        pcServiceTemplate.executeSql("CREATE TABLE " + RECORD + " (JE_TEST_DLRECORD_ID varchar(32) NOT NULL PRIMARY KEY,"
                + " RECORD_NAME varchar(100), RECORD_GROUP varchar(20), RECORD_NUM int, RECORD_FLAG varchar(10),"
                + " SY_CREATETIME varchar(20), SY_STATUS varchar(10), SY_MODIFYTIME varchar(20))");
        // SY_PARENT, SY_PATH, SY_NODETYPE, SY_LAYER and SY_ORDERINDEX are the tree columns the
        // tests set and read.
        pcServiceTemplate.executeSql("CREATE TABLE " + TREE + " (JE_TEST_DLTREE_ID varchar(32) NOT NULL PRIMARY KEY,"
                + " TREE_TEXT varchar(100), TREE_CODE varchar(50), SY_PARENT varchar(32), SY_PATH varchar(1000),"
                + " SY_NODETYPE varchar(20), SY_LAYER int, SY_ORDERINDEX int)");
    }

    @After
    public void dropTables() {
        pcServiceTemplate.executeSql("DROP TABLE IF EXISTS " + RECORD);
        pcServiceTemplate.executeSql("DROP TABLE IF EXISTS " + TREE);
        // The cache is cleared under each name so that a recreated table of the same name is read
        // afresh.
        BeanUtils.getInstance().clearCache(RECORD);
        BeanUtils.getInstance().clearCache(TREE);
    }

    @Test
    public void recordInsertSelectUpdateDelete() {
        DynaBean record = new DynaBean(RECORD, true);
        record.set("RECORD_NAME", "first");
        // The string 12 must read back as the int 12, and Boolean TRUE as 1; NOT_A_COLUMN has no
        // column and must not break the insert.
        record.set("RECORD_NUM", "12");
        record.set("RECORD_FLAG", Boolean.TRUE);
        record.set("NOT_A_COLUMN", "ignored");
        // Fills the create fields the assertions check: SY_STATUS 1 and a 19-character
        // SY_CREATETIME.
        serviceTemplate.buildModelCreateInfo(record);
        serviceTemplate.insert(record);
        // insert writes the generated 32-character key back into the same bean.
        String id = record.getStr("JE_TEST_DLRECORD_ID");
        assertEquals(32, id.length());

        DynaBean read = serviceTemplate.selectOneByPk(RECORD, id);
        assertEquals("first", read.getStr("RECORD_NAME"));
        assertEquals(12, read.getInt("RECORD_NUM"));
        assertEquals("1", read.getStr("RECORD_FLAG"));
        assertEquals("1", read.getStr("SY_STATUS"));
        assertEquals(19, read.getStr("SY_CREATETIME").length());
        // A loaded bean also carries the key column's name under $PK_CODE$.
        assertEquals("JE_TEST_DLRECORD_ID", read.getStr("$PK_CODE$"));

        read.set("RECORD_NAME", "changed");
        // An empty string for the int column is expected to be stored as null.
        read.set("RECORD_NUM", "");
        // Sets SY_MODIFYTIME, which is checked as non-null after the update.
        serviceTemplate.buildModelModifyInfo(read);
        serviceTemplate.update(read);
        DynaBean changed = serviceTemplate.selectOne(RECORD, " AND RECORD_NAME=?", new Object[]{"changed"});
        assertEquals(id, changed.getPkValue());
        assertNull(changed.get("RECORD_NUM"));
        assertNotNull(changed.get("SY_MODIFYTIME"));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("NAME", "changed");
        // :NAME is bound from the map entry NAME.
        assertEquals(1, serviceTemplate.selectCount(RECORD, " AND RECORD_NAME=:NAME", params));
        assertEquals(1, serviceTemplate.selectList(RECORD, " AND RECORD_NAME=:NAME", params).size());

        // delete returns the number of rows removed.
        assertEquals(1, serviceTemplate.delete(changed));
        assertNull(serviceTemplate.selectOneByPk(RECORD, id));

        insertRecord("a", "G", 1);
        insertRecord("b", "G", 2);
        DynaBean c = insertRecord("c", "H", 3);
        // The leading comma gives an empty first item, yet exactly one row, c's, is deleted.
        assertEquals(1, serviceTemplate.deleteByIds("," + c.getPkValue(), RECORD, ""));
        // Removes a and b, the two rows in group G, leaving the table empty.
        assertEquals(2, serviceTemplate.deleteByWehreSql(RECORD, " AND RECORD_GROUP='G'"));
        assertEquals(0, serviceTemplate.selectCount(RECORD, ""));
    }

    @Test
    public void treeLoadAndMove() {
        // R has children A and C, and B sits under A; A starts as GENERAL, and B and C as LEAF.
        DynaBean root = insertNode("R", null, "ROOT");
        DynaBean a = insertNode("A", root, "GENERAL");
        DynaBean b = insertNode("B", a, "LEAF");
        DynaBean c = insertNode("C", root, "LEAF");
        String rootId = root.getPkValue();

        JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(TREE);
        JSONTreeNode tree = pcServiceTemplate.buildJSONNewTree(
                pcServiceTemplate.getJsonTreeNodeList(rootId, TREE, template), rootId);
        assertEquals("R", tree.getText());
        // Siblings follow SY_ORDERINDEX, the first char code of the text, so A (65) comes before C
        // (67).
        assertEquals("[A, C]", texts(tree.getChildren()));
        assertEquals("[B]", texts(tree.getChildren().get(0).getChildren()));
        assertTrue(tree.getChildren().get(1).isLeaf());

        // move B from A to C, then the old and the new parent get their node types again
        b.set("SY_PARENT", c.getPkValue());
        // The path is rebuilt by hand as C's path followed by B's own key.
        b.set("SY_PATH", c.getStr("SY_PATH") + "/" + b.getPkValue());
        serviceTemplate.update(b);
        // After the move A has no child and is expected to turn LEAF, while C gains B and turns
        // GENERAL.
        serviceTemplate.updateTreePanent4NodeType(TREE, a.getPkValue());
        serviceTemplate.updateTreePanent4NodeType(TREE, c.getPkValue());
        assertEquals("LEAF", serviceTemplate.selectOneByPk(TREE, a.getPkValue()).getStr("SY_NODETYPE"));
        assertEquals("GENERAL", serviceTemplate.selectOneByPk(TREE, c.getPkValue()).getStr("SY_NODETYPE"));

        // loadTree gives maps with text and children and without the SY_PATH column; C comes
        // second by its order index.
        List<HashMap> children = serviceTemplate.loadTree(rootId, TREE, "SY_PATH", false, new QueryInfo());
        assertEquals(2, children.size());
        assertEquals("C", children.get(1).get("text"));
        assertFalse(children.get(1).containsKey("SY_PATH"));
        assertEquals("B", ((List<HashMap>) children.get(1).get("children")).get(0).get("text"));

        // Loads only the direct children of C, which is just B.
        List<JSONTreeNode> direct = pcServiceTemplate.getAsynJsonTreeNodeList(c.getPkValue(), TREE, template, new QueryInfo(), false, false);
        assertEquals("[B]", texts(direct));

        // deleting C takes B with it and leaves R with A only
        assertEquals(2, serviceTemplate.deleteTreeByIds(c.getPkValue(), TREE));
        assertEquals(2, serviceTemplate.selectCount(TREE, ""));
        // The tree is read again from the database so that the deletion shows.
        tree = pcServiceTemplate.buildJSONNewTree(pcServiceTemplate.getJsonTreeNodeList(rootId, TREE, template), rootId);
        assertEquals("[A]", texts(tree.getChildren()));
    }

    @Test
    public void codeGeneration() throws Exception {
        DynaBean bean = new DynaBean(RECORD, true);
        // The first code for a new function code is eight digits followed by the sequence 0001.
        String first = serviceTemplate.buildCode("RECORD_NAME", "JE_TEST_CODE_" + System.nanoTime(), bean);
        assertTrue(first, first.matches("\\d{8}0001"));

        final String funcCode = "JE_TEST_CODE_" + System.nanoTime();
        // Six threads draw 30 codes for one new function code at the same time; 30 distinct
        // results show that no two callers got the same number.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<String>> futures = new ArrayList<Future<String>>();
        for (int i = 0; i < 30; i++) {
            futures.add(pool.submit(new Callable<String>() {
                @Override
                public String call() {
                    return serviceTemplate.buildCode("RECORD_NAME", funcCode, new DynaBean(RECORD, false));
                }
            }));
        }
        Set<String> codes = new HashSet<String>();
        for (Future<String> future : futures) {
            codes.add(future.get());
        }
        pool.shutdown();
        assertEquals(30, codes.size());
        List<String> sorted = new ArrayList<String>(codes);
        Collections.sort(sorted);
        // With numbers 0001 to 0030 and no gaps, the largest code after sorting ends in 0030.
        assertTrue(sorted.get(29), sorted.get(29).endsWith("0030"));
        // Removes the counters that the runs create, matched by the JE_TEST_CODE_ prefix.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_CODEGENSEQ WHERE CODEGENSEQ_FUNCCODE LIKE 'JE_TEST_CODE_%'");
    }

    @Test
    public void pagingWithWhereAndOrder() {
        for (int i = 1; i <= 7; i++) {
            // n1, n3, n5 and n7 go into ODD, and n2, n4 and n6 into EVEN.
            insertRecord("n" + i, i % 2 == 0 ? "EVEN" : "ODD", i);
        }
        DynaBean query = new DynaBean(RECORD, true);
        query.set("$WHERE$", " AND RECORD_GROUP='ODD'");
        query.set("$ORDER$", " ORDER BY RECORD_NUM DESC");
        query.set("$QUERY_FIELDS$", "JE_TEST_DLRECORD_ID,RECORD_NUM");
        // The two numbers act as start row and row limit: ODD in descending order is 7, 5, 3, 1,
        // so starting at row 1 with 2 rows gives 5 and 3, while $A_COUNT$ counts all 4.
        List<DynaBean> page = serviceTemplate.selectList(query, 1, 2);
        assertEquals(4L, query.getLong("$A_COUNT$"));
        assertEquals(2, page.size());
        assertEquals(5, page.get(0).getInt("RECORD_NUM"));
        assertEquals(3, page.get(1).getInt("RECORD_NUM"));
        // Columns outside $QUERY_FIELDS$ are not loaded.
        assertFalse(page.get(0).containsKey("RECORD_NAME"));

        // This where text has no leading AND; EVEN in ascending order is 2, 4, 6, and starting at
        // row 2 leaves only 6.
        List<DynaBean> last = serviceTemplate.selectList(RECORD, "RECORD_GROUP='EVEN' ORDER BY RECORD_NUM", 2, 10);
        assertEquals(1, last.size());
        assertEquals(6, last.get(0).getInt("RECORD_NUM"));

        // Numbers above 4 are 5, 6 and 7; start 0 with limit 2 gives 5 and 6.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT RECORD_NUM FROM " + RECORD + " WHERE RECORD_NUM>? ORDER BY RECORD_NUM",
                new Object[]{4}, 0, 2);
        assertEquals("[{RECORD_NUM=5}, {RECORD_NUM=6}]", rows.toString());

        // With no $WHERE$ set, the bean's field values act as the filter, which matches the 3 EVEN
        // rows.
        DynaBean byValues = new DynaBean(RECORD, true);
        byValues.set("RECORD_GROUP", "EVEN");
        assertEquals(3, serviceTemplate.selectList(byValues).size());
    }

    @Test
    public void missingTableFails() {
        // Each path must wrap the database error in a PlatformException whose message names the
        // table.
        try {
            serviceTemplate.selectList("JE_TEST_NO_SUCH_TABLE", " AND 1=1");
            fail("select from a missing table");
        } catch (PlatformException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("JE_TEST_NO_SUCH_TABLE"));
        }
        try {
            serviceTemplate.insert(new DynaBean("JE_TEST_NO_SUCH_TABLE", false));
            fail("insert into a missing table");
        } catch (PlatformException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("JE_TEST_NO_SUCH_TABLE"));
        }
        try {
            pcServiceTemplate.queryMapBySql("SELECT * FROM JE_TEST_NO_SUCH_TABLE");
            fail("SQL on a missing table");
        } catch (PlatformException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("JE_TEST_NO_SUCH_TABLE"));
        }
    }

    private DynaBean insertRecord(String name, String group, int num) {
        DynaBean record = new DynaBean(RECORD, true);
        record.set("RECORD_NAME", name);
        record.set("RECORD_GROUP", group);
        record.set("RECORD_NUM", num);
        return serviceTemplate.insert(record);
    }

    private DynaBean insertNode(String text, DynaBean parent, String nodeType) {
        DynaBean node = new DynaBean(TREE, true);
        // The empty insert comes first to get the generated key, because SY_PATH has to end with
        // the node's own key; the update then stores the tree fields.
        serviceTemplate.insert(node);
        node.set("TREE_TEXT", text);
        node.set("SY_NODETYPE", nodeType);
        node.set("SY_PARENT", parent == null ? null : parent.getPkValue());
        node.set("SY_PATH", (parent == null ? "" : parent.getStr("SY_PATH")) + "/" + node.getPkValue());
        // SY_LAYER counts depth, with 0 at the root.
        node.set("SY_LAYER", parent == null ? 0 : parent.getInt("SY_LAYER") + 1);
        // The order index is the first char code of the text: A 65, B 66, C 67.
        node.set("SY_ORDERINDEX", (int) text.charAt(0));
        return serviceTemplate.update(node);
    }

    /**
     * Joins the node texts in List.toString form, for example [A, C].
     */
    private static String texts(List<JSONTreeNode> nodes) {
        List<String> texts = new ArrayList<String>();
        for (JSONTreeNode node : nodes) {
            texts.add(node.getText());
        }
        return texts.toString();
    }
}
