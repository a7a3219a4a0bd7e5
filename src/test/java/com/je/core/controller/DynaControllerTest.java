/*
 * Integration tests for the generic create, read, update, delete, enable, disable, copy and tree
 * actions, driven through MockMvc against two seeded tables. Every row a test creates carries the
 * per-instance marker: in LOGINLOG_DLR_CODE for the plain table, in DICTIONARYITEM_DICTIONARY_ID
 * for the tree table. The @After method deletes exactly those rows. A token is obtained before
 * each test, and the body override adds it to every request. The save helpers return the generated
 * key from the answer's obj, and row reads the stored row straight from the database to check what
 * the controller wrote.
 */
package com.je.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.test.ContextTest;

/**
 * The generic actions of AbstractDynaController through /je/...: on the plain table JE_SYS_LOGINLOG (rows marked by
 * LOGINLOG_DLR_CODE) and the tree table JE_CORE_DICTIONARYITEM (rows marked by DICTIONARYITEM_DICTIONARY_ID).
 */
public class DynaControllerTest extends ContextTest {

    private static final String TABLE = "JE_SYS_LOGINLOG";
    private static final String TREE = "JE_CORE_DICTIONARYITEM";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * JUnit builds a new instance for each test method, so every test gets its own marker and sees
     * none of the other tests' rows.
     */
    private final String marker = "M" + System.nanoTime();
    private String tokenId;

    @Before
    public void login() throws Exception {
        tokenId = adminToken();
    }

    /**
     * Deletes by marker rather than by id, which also removes rows whose id a failed test never
     * captured.
     */
    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_LOGINLOG WHERE LOGINLOG_DLR_CODE=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DICTIONARYITEM WHERE DICTIONARYITEM_DICTIONARY_ID=?", new Object[]{marker});
    }

    @Test
    public void doSave() throws Exception {
        // Only tableCode and column values are posted; the key and the SY_ columns checked below
        // are filled in by the save.
        JSONObject saved = answer(post("/je/doSave").param("tableCode", TABLE).param("LOGINLOG_DLR_CODE", marker)
                .param("LOGINLOG_DLR_NAME", "A").param("LOGINLOG_DLIP", "127.0.0.1"));
        assertTrue(saved.getBooleanValue("success"));
        String id = saved.getJSONObject("obj").getString("JE_SYS_LOGINLOG_ID");
        // The generated key is 32 characters long.
        assertEquals(32, id.length());
        assertEquals("127.0.0.1", row(TABLE, id).get("LOGINLOG_DLIP"));
        assertTrue(String.valueOf(row(TABLE, id).get("SY_CREATETIME")).length() > 0);
        // SY_CREATEUSER holds the code of the logged-in administrator behind the token.
        assertEquals("admin", row(TABLE, id).get("SY_CREATEUSER"));
    }

    @Test
    public void load() throws Exception {
        // Saved in the order A, C, B, so neither insert order nor name order matches the
        // descending sort by chance.
        for (String name : new String[]{"A", "C", "B"}) {
            save(name);
        }
        // Descending by name gives C, B, A; start=1 skips one row and limit=1 keeps one, so the
        // page is B (start is a zero-based offset), while totalCount still counts all three.
        JSONObject page = answer(post("/je/load").param("tableCode", TABLE)
                .param("whereSql", " AND LOGINLOG_DLR_CODE='" + marker + "'")
                .param("sort", "[{\"property\":\"LOGINLOG_DLR_NAME\",\"direction\":\"DESC\"}]")
                .param("start", "1").param("limit", "1"));
        assertEquals(3, page.getIntValue("totalCount"));
        assertEquals(1, page.getJSONArray("rows").size());
        assertEquals("B", page.getJSONArray("rows").getJSONObject(0).getString("LOGINLOG_DLR_NAME"));

        // Without start and limit the whole result comes back in the order given by orderSql: A
        // first, C last.
        JSONObject all = answer(post("/je/load").param("tableCode", TABLE)
                .param("whereSql", " AND LOGINLOG_DLR_CODE='" + marker + "'")
                .param("orderSql", " ORDER BY LOGINLOG_DLR_NAME ASC"));
        assertEquals(3, all.getIntValue("totalCount"));
        assertEquals("A", all.getJSONArray("rows").getJSONObject(0).getString("LOGINLOG_DLR_NAME"));
        assertEquals("C", all.getJSONArray("rows").getJSONObject(2).getString("LOGINLOG_DLR_NAME"));
    }

    @Test
    public void getInfoById() throws Exception {
        String id = save("A");
        JSONObject read = answer(post("/je/getInfoById").param("tableCode", TABLE).param("pkValue", id));
        assertEquals("A", read.getString("LOGINLOG_DLR_NAME"));

        // The marker is no primary key, so the lookup finds nothing and answers a failure.
        JSONObject missing = answer(post("/je/getInfoById").param("tableCode", TABLE).param("pkValue", marker));
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("未查询到记录!", missing.getString("obj"));
    }

    @Test
    public void doUpdate() throws Exception {
        String id = save("A");
        // Only the key and the changed column are posted.
        JSONObject updated = answer(post("/je/doUpdate").param("tableCode", TABLE)
                .param("JE_SYS_LOGINLOG_ID", id).param("LOGINLOG_DLR_NAME", "C"));
        assertTrue(updated.getBooleanValue("success"));
        assertEquals("C", updated.getJSONObject("obj").getString("LOGINLOG_DLR_NAME"));
        assertEquals("C", row(TABLE, id).get("LOGINLOG_DLR_NAME"));
        // Columns not posted keep their stored values; the update does not blank them.
        assertEquals(marker, row(TABLE, id).get("LOGINLOG_DLR_CODE"));
    }

    @Test
    public void doRemove() throws Exception {
        String a = save("A");
        String b = save("B");
        // ids takes a comma-separated list, and the message reports how many rows were removed.
        JSONObject removed = answer(post("/je/doRemove").param("tableCode", TABLE).param("ids", a + "," + b));
        assertTrue(removed.getBooleanValue("success"));
        assertEquals("2条记录被删除!", removed.getString("obj"));
        assertNull(row(TABLE, a));
        assertNull(row(TABLE, b));
    }

    @Test
    public void doCopy() throws Exception {
        String id = save("A");
        // Posted columns override the copied values, and the copy gets a new key.
        JSONObject copied = answer(post("/je/doCopy").param("tableCode", TABLE).param("pkValue", id)
                .param("LOGINLOG_DLR_NAME", "B"));
        assertTrue(copied.getBooleanValue("success"));
        String copyId = copied.getJSONObject("obj").getString("JE_SYS_LOGINLOG_ID");
        assertFalse(id.equals(copyId));
        assertEquals("B", row(TABLE, copyId).get("LOGINLOG_DLR_NAME"));
        // Columns not posted are taken from the source row, which itself stays unchanged.
        assertEquals("127.0.0.1", row(TABLE, copyId).get("LOGINLOG_DLIP"));
        assertEquals("A", row(TABLE, id).get("LOGINLOG_DLR_NAME"));
    }

    @Test
    public void doDisable() throws Exception {
        String a = save("A");
        String b = save("B");
        JSONObject disabled = answer(post("/je/doDisable").param("tableCode", TABLE).param("ids", a + "," + b));
        assertTrue(disabled.getBooleanValue("success"));
        assertEquals("2条记录被禁用!", disabled.getString("obj"));
        // Disabling sets SY_STATUS to the text "0".
        assertEquals("0", row(TABLE, a).get("SY_STATUS"));
        assertEquals("0", row(TABLE, b).get("SY_STATUS"));
    }

    @Test
    public void doEnable() throws Exception {
        String a = save("A");
        // The row is disabled first so the enable has something to undo; its status afterwards
        // must be "1".
        answer(post("/je/doDisable").param("tableCode", TABLE).param("ids", a));
        JSONObject enabled = answer(post("/je/doEnable").param("tableCode", TABLE).param("ids", a));
        assertTrue(enabled.getBooleanValue("success"));
        assertEquals("1条记录被启用!", enabled.getString("obj"));
        assertEquals("1", row(TABLE, a).get("SY_STATUS"));
    }

    @Test
    public void doUpdateList() throws Exception {
        String a = save("A");
        String b = save("B");
        JSONArray strData = new JSONArray();
        // Each entry names its key and only the columns to change; the asserts check that the
        // other column of each row keeps its value.
        strData.add(new JSONObject().fluentPut("JE_SYS_LOGINLOG_ID", a).fluentPut("LOGINLOG_DLR_NAME", "A2"));
        strData.add(new JSONObject().fluentPut("JE_SYS_LOGINLOG_ID", b).fluentPut("LOGINLOG_DLIP", "10.0.0.2"));
        JSONObject updated = answer(post("/je/doUpdateList").param("tableCode", TABLE).param("strData", strData.toJSONString()));
        assertTrue(updated.getBooleanValue("success"));
        assertEquals("2条记录被更新!", updated.getString("obj"));
        assertEquals("A2", row(TABLE, a).get("LOGINLOG_DLR_NAME"));
        assertEquals("127.0.0.1", row(TABLE, a).get("LOGINLOG_DLIP"));
        assertEquals("B", row(TABLE, b).get("LOGINLOG_DLR_NAME"));
        assertEquals("10.0.0.2", row(TABLE, b).get("LOGINLOG_DLIP"));
    }

    @Test
    public void getTree() throws Exception {
        // TOP gets the marker as its parent id, an id no real row has; the other nodes hang below
        // TOP.
        String top = saveNode(marker, "TOP");
        String first = saveNode(top, "FIRST");
        saveNode(first, "DEEP");
        saveNode(top, "SECOND");

        // node names the subtree root; children nest under "children" in save order, FIRST before
        // SECOND, with DEEP under FIRST.
        JSONObject tree = answer(post("/je/getTree").param("tableCode", TREE).param("node", top));
        assertEquals(top, tree.getString("id"));
        JSONArray children = tree.getJSONArray("children");
        assertEquals(2, children.size());
        assertEquals("FIRST", children.getJSONObject(0).getString("text"));
        assertEquals("SECOND", children.getJSONObject(1).getString("text"));
        assertEquals("DEEP", children.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("text"));
        // TOP was saved without children and must be GENERAL once it has them.
        assertEquals("GENERAL", row(TREE, top).get("SY_NODETYPE"));

        // whereSql filters the tree's nodes, here dropping FIRST, which leaves SECOND as the only
        // child.
        JSONObject filtered = answer(post("/je/getTree").param("tableCode", TREE).param("node", top)
                .param("whereSql", " AND DICTIONARYITEM_ITEMCODE!='FIRST'"));
        assertEquals(1, filtered.getJSONArray("children").size());
        assertEquals("SECOND", filtered.getJSONArray("children").getJSONObject(0).getString("text"));
    }

    @Test
    public void treeMove() throws Exception {
        String top = saveNode(marker, "TOP");
        String first = saveNode(top, "FIRST");
        String second = saveNode(top, "SECOND");
        String deep = saveNode(second, "DEEP");

        // Moves SECOND, with DEEP below it, under FIRST by posting its key and the new SY_PARENT.
        JSONObject moved = answer(post("/je/treeMove").param("tableCode", TREE)
                .param("JE_CORE_DICTIONARYITEM_ID", second).param("SY_PARENT", first));
        assertTrue(moved.getBooleanValue("success"));
        assertEquals(first, moved.getJSONObject("obj").getString("SY_PARENT"));
        Map<String, Object> firstRow = row(TREE, first);
        // The moved node's path is rebuilt from its new parent's path, and DEEP's path and layer
        // follow: DEEP ends two layers below FIRST.
        assertEquals(firstRow.get("SY_PATH") + "/" + second, row(TREE, second).get("SY_PATH"));
        assertEquals(firstRow.get("SY_PATH") + "/" + second + "/" + deep, row(TREE, deep).get("SY_PATH"));
        assertEquals(((Number) firstRow.get("SY_LAYER")).intValue() + 2, ((Number) row(TREE, deep).get("SY_LAYER")).intValue());
        // FIRST gained a child, so its node type is GENERAL.
        assertEquals("GENERAL", firstRow.get("SY_NODETYPE"));

        // Moving FIRST under DEEP, which now sits below it, would make a cycle and is refused.
        JSONObject intoOwnChild = answer(post("/je/treeMove").param("tableCode", TREE)
                .param("JE_CORE_DICTIONARYITEM_ID", first).param("SY_PARENT", deep));
        assertFalse(intoOwnChild.getBooleanValue("success"));
        // The refused move leaves the earlier result in place.
        assertEquals(first, row(TREE, second).get("SY_PARENT"));
    }

    @Test
    public void treeNodesCopyDisableRemoveWithSubtree() throws Exception {
        String top = saveNode(marker, "TOP");
        String first = saveNode(top, "FIRST");
        String deep = saveNode(first, "DEEP");
        String second = saveNode(top, "SECOND");

        // The copy of FIRST sits under TOP, its path ends with its own new key, and it is a LEAF
        // with no children of its own.
        JSONObject copied = answer(post("/je/doCopy").param("tableCode", TREE).param("pkValue", first));
        String copyId = copied.getJSONObject("obj").getString("JE_CORE_DICTIONARYITEM_ID");
        Map<String, Object> copy = row(TREE, copyId);
        assertEquals(top, copy.get("SY_PARENT"));
        assertEquals(row(TREE, top).get("SY_PATH") + "/" + copyId, copy.get("SY_PATH"));
        assertEquals("LEAF", copy.get("SY_NODETYPE"));
        // TOP already has FIRST and SECOND as children one and two, so the copy is number three.
        assertEquals(3, ((Number) copy.get("SY_ORDERINDEX")).intValue());

        // doTree=true extends the disable to the subtree, FIRST and DEEP, hence two rows, while
        // SECOND keeps its status.
        JSONObject disabled = answer(post("/je/doDisable").param("tableCode", TREE).param("ids", first).param("doTree", "true"));
        assertEquals("2条记录被禁用!", disabled.getString("obj"));
        assertEquals("0", row(TREE, deep).get("SY_STATUS"));
        assertFalse("0".equals(row(TREE, second).get("SY_STATUS")));

        // Removing FIRST removes DEEP as well, with no doTree parameter posted.
        JSONObject removed = answer(post("/je/doRemove").param("tableCode", TREE).param("ids", first));
        assertEquals("2条记录被删除!", removed.getString("obj"));
        assertNull(row(TREE, deep));
        // Removing the last two children of TOP turns it back into a LEAF.
        removed = answer(post("/je/doRemove").param("tableCode", TREE).param("ids", second + "," + copyId));
        assertEquals("2条记录被删除!", removed.getString("obj"));
        assertEquals("LEAF", row(TREE, top).get("SY_NODETYPE"));
    }

    @Test
    public void refusedWithoutKeyOrStatusColumn() throws Exception {
        // No primary key is posted, so the update is refused with the key message.
        JSONObject update = answer(post("/je/doUpdate").param("tableCode", TABLE).param("LOGINLOG_DLR_NAME", "A"));
        assertFalse(update.getBooleanValue("success"));
        assertEquals("传入表名或者主键失败!", update.getString("obj"));

        // No ids at all: the remove fails.
        JSONObject remove = answer(post("/je/doRemove").param("tableCode", TABLE));
        assertFalse(remove.getBooleanValue("success"));

        // JE_CORE_ROLE_USER has no SY_STATUS column, and the refusal names that column; the marker
        // id matches no row anyway.
        JSONObject disable = answer(post("/je/doDisable").param("tableCode", "JE_CORE_ROLE_USER").param("ids", marker));
        assertFalse(disable.getBooleanValue("success"));
        assertEquals("表【JE_CORE_ROLE_USER】没有状态字段SY_STATUS!", disable.getString("obj"));
    }

    @Test
    public void checkFieldUniquen() throws Exception {
        String id = save("A");
        // FIELDCODE names the column to check and the parameter of the same name carries the
        // value; the marker already sits in a saved row, so the check fails.
        JSONObject taken = answer(post("/je/checkFieldUniquen").param("tableCode", TABLE).param("FIELDCODE", "LOGINLOG_DLR_CODE")
                .param("LOGINLOG_DLR_CODE", marker));
        assertFalse(taken.getBooleanValue("success"));
        assertEquals("违反唯一性约束!", taken.getString("obj"));

        JSONObject free = answer(post("/je/checkFieldUniquen").param("tableCode", TABLE).param("FIELDCODE", "LOGINLOG_DLR_CODE")
                .param("LOGINLOG_DLR_CODE", marker + "X"));
        assertTrue(free.getBooleanValue("success"));

        // Posting the row's own key excludes that row, so its current value counts as unique.
        JSONObject itself = answer(post("/je/checkFieldUniquen").param("tableCode", TABLE).param("FIELDCODE", "LOGINLOG_DLR_CODE")
                .param("LOGINLOG_DLR_CODE", marker).param("JE_SYS_LOGINLOG_ID", id));
        assertTrue(itself.getBooleanValue("success"));
    }

    @Test
    public void selectList() throws Exception {
        save("A");
        save("B");
        // This endpoint answers a bare JSON array, so the body is parsed directly.
        JSONArray list = JSON.parseArray(body(post("/je/selectList").param("tableCode", TABLE)
                .param("whereSql", " AND LOGINLOG_DLR_CODE='" + marker + "'").param("orderSql", " ORDER BY LOGINLOG_DLR_NAME DESC")));
        assertEquals(2, list.size());
        assertEquals("B", list.getJSONObject(0).getString("LOGINLOG_DLR_NAME"));
    }

    @Test
    public void selectOne() throws Exception {
        String id = save("A");
        save("B");
        // The where clause matches exactly one row, A, whose key must come back.
        JSONObject one = answer(post("/je/selectOne").param("tableCode", TABLE)
                .param("whereSql", " AND LOGINLOG_DLR_CODE='" + marker + "' AND LOGINLOG_DLR_NAME='A'"));
        assertEquals(id, one.getString("JE_SYS_LOGINLOG_ID"));
    }

    private String save(String name) throws Exception {
        // Saves one plain row under the marker and returns the generated key from obj.
        return answer(post("/je/doSave").param("tableCode", TABLE).param("LOGINLOG_DLR_CODE", marker)
                .param("LOGINLOG_DLR_NAME", name).param("LOGINLOG_DLIP", "127.0.0.1"))
                .getJSONObject("obj").getString("JE_SYS_LOGINLOG_ID");
    }

    private String saveNode(String parentId, String name) throws Exception {
        // Saves one tree node under parentId, stamped with the marker for cleanup; code and name
        // both take the given name, which the tree shows as text.
        return answer(post("/je/doSave").param("tableCode", TREE).param("DICTIONARYITEM_DICTIONARY_ID", marker)
                .param("SY_PARENT", parentId).param("DICTIONARYITEM_ITEMCODE", name).param("DICTIONARYITEM_ITEMNAME", name))
                .getJSONObject("obj").getString("JE_CORE_DICTIONARYITEM_ID");
    }

    private Map<String, Object> row(String table, String id) {
        // Key columns follow the pattern table name plus _ID, and the table name is spliced into
        // the SQL, so only the two table constants are passed; null when no row matches, which the
        // remove tests rely on.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT * FROM " + table + " WHERE " + table + "_ID=?", new Object[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** every request carries the token of the login before the test */
    @Override
    protected String body(MockHttpServletRequestBuilder request) throws Exception {
        // Skipped while tokenId is still null, so a request made before login() goes out without a
        // token.
        if (tokenId != null) {
            request.param("tokenId", tokenId);
        }
        return super.body(request);
    }
}
