/*
 * Exercises the dictionary item endpoints over HTTP against a dictionary that is built fresh
 * before each test and deleted after it. Setup inserts a root item and then a LIST dictionary
 * whose DICTIONARY_ITEMROOT_ID points at that root. Each test saves items through doSave, with the
 * root or another item as parent, and then calls the endpoint under test. It reads the dictionary
 * back through getDicItemByCode in itemsOf, and the codes helper from DdControllerTest joins the
 * result into a comma list. Cleanup deletes the shared and tenant item rows and the dictionary,
 * then drops both caches keyed by CODE.
 */
package com.je.dd.controller;

import static com.je.dd.controller.DdControllerTest.codes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;

/**
 * The dictionary item jobs of /je/dd/ddItem: an item saved (doSave), items changed in the list (doUpdateList),
 * removed (doRemove) and the dictionary's item codes checked (checkDdItems). Each write drops the dictionary's
 * cached items, so the next read by code shows the change.
 */
public class DdItemControllerTest extends ContextTest {

    /**
     * One fixed code for every test, so the dictionary caches keyed by it must be dropped in
     * cleanUp or one test's cached items would be read by the next.
     */
    private static final String CODE = "JE_TEST_J5_ITEMDIC";
    private static final String ITEM_TABLE = "JE_CORE_DICTIONARYITEM";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * tokenId comes from adminToken before each test; dicId and rootId are new UUIDs each time, so
     * cleanUp's where clauses reach only this test's rows.
     */
    private String tokenId;
    private String dicId;
    private String rootId;

    @Before
    public void loginAndMakeDictionary() throws Exception {
        tokenId = adminToken();
        dicId = JEUUID.uuid();
        rootId = JEUUID.uuid();
        // The root sits at layer 0 with an empty parent and the path "/" plus its own id; doSave
        // later builds a child's SY_PATH by appending the child id to this path.
        DynaBean root = new DynaBean(ITEM_TABLE, true);
        root.set("JE_CORE_DICTIONARYITEM_ID", rootId);
        root.set("DICTIONARYITEM_DICTIONARY_ID", dicId);
        root.set("DICTIONARYITEM_ITEMCODE", "ROOT");
        root.set("SY_NODETYPE", "ROOT");
        root.set("SY_PARENT", "");
        root.set("SY_PATH", "/" + rootId);
        root.set("SY_LAYER", 0);
        serviceTemplate.insert(root);
        // The dictionary is inserted after the root so it can carry rootId as
        // DICTIONARY_ITEMROOT_ID, the item tree the endpoints read from.
        DynaBean dictionary = new DynaBean("JE_CORE_DICTIONARY", true);
        dictionary.set("JE_CORE_DICTIONARY_ID", dicId);
        dictionary.set("DICTIONARY_DDCODE", CODE);
        dictionary.set("DICTIONARY_DDNAME", CODE);
        dictionary.set("DICTIONARY_DDTYPE", "LIST");
        dictionary.set("DICTIONARY_ITEMROOT_ID", rootId);
        serviceTemplate.insert(dictionary);
    }

    @After
    public void cleanUp() {
        // Items are deleted from both the shared and the tenant item table by dictionary id, and
        // only then is the dictionary row itself deleted.
        serviceTemplate.deleteByWehreSql(ITEM_TABLE, " AND DICTIONARYITEM_DICTIONARY_ID='" + dicId + "'");
        serviceTemplate.deleteByWehreSql("JE_JTGS_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='" + dicId + "'");
        serviceTemplate.deleteByWehreSql("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID='" + dicId + "'");
        // The caches are dropped after the rows, so the next read by CODE rebuilds from the now
        // empty tables.
        DicInfoCacheManager.removeCache(CODE);
        DicCacheManager.removeLikeCache(CODE);
    }

    @Test
    public void doSave() throws Exception {
        // Before any save the list is empty, because the root item itself is not listed; this read
        // also fills the cache, which the save below must drop.
        assertEquals("", codes(itemsOf()));
        JSONObject saved = answer(post("/je/dd/ddItem/doSave").param("tokenId", tokenId).param("tableCode", ITEM_TABLE)
                .param("DICTIONARYITEM_DICTIONARY_ID", dicId).param("SY_PARENT", rootId)
                .param("DICTIONARYITEM_ITEMCODE", "A").param("DICTIONARYITEM_ITEMNAME", "Alpha"));
        assertTrue(saved.getBooleanValue("success"));
        JSONObject item = saved.getJSONObject("obj");
        // The server assigns the new item's id, and it must be 32 characters long.
        assertEquals(32, item.getString("JE_CORE_DICTIONARYITEM_ID").length());
        // For example, with root id r and new id x, SY_PATH must be "/r/x": the parent's path
        // followed by the new id.
        assertEquals("/" + rootId + "/" + item.getString("JE_CORE_DICTIONARYITEM_ID"), item.getString("SY_PATH"));
        assertEquals("the cached (empty) list is dropped, and the new item is enabled", "A", codes(itemsOf()));
    }

    @Test
    public void doUpdateList() throws Exception {
        String a = saveItem("A", "Alpha", rootId);
        String b = saveItem("B", "Beta", rootId);
        // This read caches the list before the update, so the updated names below appear only if
        // doUpdateList drops that cache.
        assertEquals("Alpha", itemsOf().getJSONObject(0).getString("text"));
        JSONArray changes = new JSONArray();
        // Each change carries only the item id and the new name, with no dictionary id, so the
        // server has to find the dictionary from the stored row.
        changes.add(change(a, "Alpha2"));
        changes.add(change(b, "Beta2"));
        JSONObject updated = answer(post("/je/dd/ddItem/doUpdateList").param("tokenId", tokenId).param("tableCode", ITEM_TABLE)
                .param("strData", changes.toJSONString()));
        assertTrue(updated.getBooleanValue("success"));
        // The answer reports how many rows were updated: here 2, one for each change sent.
        assertEquals("2条记录被更新!", updated.getString("obj"));
        JSONArray items = itemsOf();
        assertEquals("the dictionary is found from the stored item, and its cache dropped", "Alpha2", items.getJSONObject(0).getString("text"));
        assertEquals("Beta2", items.getJSONObject(1).getString("text"));
    }

    @Test
    public void doRemove() throws Exception {
        // A1 is saved under A rather than under the root, giving a two-level tree: A with child
        // A1, and B beside A.
        String a = saveItem("A", "Alpha", rootId);
        saveItem("A1", "Alpha one", a);
        saveItem("B", "Beta", rootId);
        assertEquals("A,A1,B", codes(itemsOf()));
        // Only A's id is sent, yet the count below is 2 because A1 is removed along with it.
        JSONObject removed = answer(post("/je/dd/ddItem/doRemove").param("tokenId", tokenId).param("tableCode", ITEM_TABLE)
                .param("ids", a));
        assertTrue(removed.getBooleanValue("success"));
        assertEquals("an item goes with the items below it", "2条记录被删除!", removed.getString("obj"));
        // selectOneByPk answers null for the removed row.
        assertNull(serviceTemplate.selectOneByPk(ITEM_TABLE, a));
        assertEquals("B", codes(itemsOf()));
    }

    @Test
    public void checkDdItems() throws Exception {
        saveItem("A", "Alpha", rootId);
        saveItem("B", "Beta", rootId);
        // checkDdItems takes the dictionary id as pkValue; without zwfFlag it checks the shared
        // items.
        JSONObject valid = check();
        assertTrue(valid.getBooleanValue("success"));
        assertEquals("字典项合法!", valid.getString("obj"));
    }

    @Test
    public void checkDdItemsRefusesDuplicateAndEmptyCodes() throws Exception {
        saveItem("A", "Alpha", rootId);
        // The same code A is saved twice under the root, so the check must find a duplicate.
        String again = saveItem("A", "Again", rootId);
        JSONObject duplicate = check();
        assertFalse(duplicate.getBooleanValue("success"));
        // whichever of the two comes second is named
        assertTrue(duplicate.getString("obj"), duplicate.getString("obj").matches("字典项【(Alpha|Again)\\(A\\)】编码重复，请修改！"));

        // The duplicate is deleted straight from the table, so the next check fails only on the
        // item with an empty code; its message names the item by its name alone.
        serviceTemplate.deleteByIds(again, ITEM_TABLE, "JE_CORE_DICTIONARYITEM_ID");
        saveItem("", "Nameless", rootId);
        JSONObject empty = check();
        assertFalse(empty.getBooleanValue("success"));
        assertEquals("字典项【Nameless】编码为空，请检查！", empty.getString("obj"));
    }

    /** with zwfFlag=1 the current user's tenant's own items (JE_JTGS_DICTIONARYITEM) are checked */
    @Test
    public void checkDdItemsForTheTenant() throws Exception {
        // The id of the tenant that doSave stamped into SY_ZHID is read back from the stored item
        // and used for the tenant rows below.
        String zhId = serviceTemplate.selectOneByPk(ITEM_TABLE, saveItem("A", "Alpha", rootId)).getStr("SY_ZHID");
        tenantItem(zhId, "T", "Tenant");
        // The same code T under a different tenant id must not make this tenant's check fail.
        tenantItem("JE_TEST_J5_OTHERZH", "T", "Other tenant");
        assertTrue("another tenant's items are left out", tenantCheck().getBooleanValue("success"));

        // A second T for the same tenant now makes a duplicate within the tenant table.
        tenantItem(zhId, "T", "Tenant again");
        // The plain check reads only the shared items, so the tenant duplicate does not affect it.
        assertTrue("the shared items are still valid", check().getBooleanValue("success"));
        JSONObject duplicate = tenantCheck();
        assertFalse(duplicate.getBooleanValue("success"));
        assertTrue(duplicate.getString("obj"), duplicate.getString("obj").matches("字典项【Tenant( again)?\\(T\\)】编码重复，请修改！"));
    }

    /* ------------------------------------------------------------------ */

    private JSONObject check() throws Exception {
        // Checks the shared items of the test dictionary.
        return answer(post("/je/dd/ddItem/checkDdItems").param("tokenId", tokenId).param("pkValue", dicId));
    }

    private JSONObject tenantCheck() throws Exception {
        // The same check with zwfFlag=1, which reads the current tenant's rows in
        // JE_JTGS_DICTIONARYITEM.
        return answer(post("/je/dd/ddItem/checkDdItems").param("tokenId", tokenId).param("pkValue", dicId).param("zwfFlag", "1"));
    }

    /** an item below the parent, saved through doSave as the front end does; answers its id */
    private String saveItem(String code, String name, String parentId) throws Exception {
        // Goes through the same doSave endpoint as the doSave test, so the server fills in the id
        // and path.
        JSONObject saved = answer(post("/je/dd/ddItem/doSave").param("tokenId", tokenId).param("tableCode", ITEM_TABLE)
                .param("DICTIONARYITEM_DICTIONARY_ID", dicId).param("SY_PARENT", parentId)
                .param("DICTIONARYITEM_ITEMCODE", code).param("DICTIONARYITEM_ITEMNAME", name));
        // The new id is taken from the saved row that doSave returns under "obj".
        return saved.getJSONObject("obj").getString("JE_CORE_DICTIONARYITEM_ID");
    }

    private void tenantItem(String zhId, String code, String name) {
        // Tenant rows are inserted directly, without doSave, and carry only the dictionary id,
        // code, name, tenant id and LEAF node type.
        DynaBean item = new DynaBean("JE_JTGS_DICTIONARYITEM", true);
        item.set("DICTIONARYITEM_DICTIONARY_ID", dicId);
        item.set("DICTIONARYITEM_ITEMCODE", code);
        item.set("DICTIONARYITEM_ITEMNAME", name);
        item.set("SY_ZHID", zhId);
        item.set("SY_NODETYPE", "LEAF");
        serviceTemplate.insert(item);
    }

    private static JSONObject change(String id, String name) {
        // The change object becomes one element of doUpdateList's strData array: the primary key
        // plus the one field to change.
        JSONObject change = new JSONObject();
        change.put("JE_CORE_DICTIONARYITEM_ID", id);
        change.put("DICTIONARYITEM_ITEMNAME", name);
        return change;
    }

    private JSONArray itemsOf() throws Exception {
        // getDicItemByCode answers a bare JSON array of items (each with "text"), not the
        // success/obj wrapper that answer unpacks, so the body is parsed directly.
        return JSON.parseArray(body(post("/je/dd/dd/getDicItemByCode").param("tokenId", tokenId)
                .param("tableCode", "JE_CORE_DICTIONARY").param("DICTIONARY_DDCODE", CODE)));
    }
}
