/*
 * Drives the dictionary endpoints under /je/dd/dd through MockMvc as the admin user. It checks
 * their JSON answers, the rows left in JE_CORE_DICTIONARY and JE_CORE_DICTIONARYITEM, and the two
 * dictionary caches. Tests build dictionaries through saveDic, which posts to doSaveDic and
 * records the new id in dicIds. cleanUp then deletes those dictionaries with their shared and
 * per-tenant items and evicts both codes from the caches, so one test never sees another's data.
 * itemsOf reads a code's items through getDicItemByCode, and codes and firstText reduce such
 * answers for comparison.
 */
package com.je.dd.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.cache.service.EhcacheManager;
import com.je.cache.service.funcInfo.FuncInfoCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;

/**
 * The dictionary jobs of /je/dd/dd: a dictionary with its items saved in one post (doSaveDic), its items read by
 * code (getDicItemByCode, getDicItemByCodes, getAllListDicItem), the dictionary list (initLoad), the cache cleared
 * (clearCache) and the dictionary removed (doRemove).
 */
public class DdControllerTest extends ContextTest {

    /**
     * The codes are fixed so cleanUp can evict their cache entries by name. Rows are tracked
     * separately by id in dicIds.
     */
    private static final String CODE = "JE_TEST_J5_DIC";
    private static final String CODE2 = "JE_TEST_J5_DIC2";
    /** a dictionary function made by the test */
    private static final String FUNC = "JE_TEST_J5_DICFUNC";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    private String tokenId;

    @Before
    public void login() throws Exception {
        // Every request posts this token to act as the admin user, so login must run before any
        // post.
        tokenId = adminToken();
    }

    /** the dictionaries the test saved: their items (shared and per tenant) and themselves go afterwards */
    private final List<String> dicIds = new ArrayList<String>();

    @After
    public void cleanUp() {
        for (String dicId : dicIds) {
            // Items are deleted before their dictionary row, from the shared item table and from
            // the per-tenant table that getDicItemByCodeForTheTenant fills directly.
            serviceTemplate.deleteByWehreSql("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='" + dicId + "'");
            serviceTemplate.deleteByWehreSql("JE_JTGS_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='" + dicId + "'");
            serviceTemplate.deleteByWehreSql("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID='" + dicId + "'");
        }
        for (String code : new String[]{CODE, CODE2}) {
            // The info cache is cleared by exact code. The item cache is cleared by likeness, so
            // answers cached under keys built from the code, not only under the bare code, go too.
            DicInfoCacheManager.removeCache(code);
            DicCacheManager.removeLikeCache(code);
        }
    }

    @Test
    public void doSaveDic() throws Exception {
        // The test picks the dictionary and root ids itself, so it can check that the root id is
        // recorded on the dictionary and in its cache.
        String dicId = JEUUID.uuid();
        dicIds.add(dicId);
        String rootId = JEUUID.uuid();
        JSONObject saved = answer(post("/je/dd/dd/doSaveDic").param("tokenId", tokenId)
                .param("dicStr", dicStr(dicId, CODE, "LIST"))
                .param("strData", items(dicId, rootId, "A:Alpha", "B:Beta")));
        assertTrue(saved.getBooleanValue("success"));
        assertEquals("数据字典添加成功!", saved.getString("obj"));

        DynaBean dictionary = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", dicId);
        assertEquals("the root item is recorded on the dictionary", rootId, dictionary.getStr("DICTIONARY_ITEMROOT_ID"));
        // Three rows: the root plus the two leaves.
        assertEquals(3, serviceTemplate.selectCount("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID=?", new Object[]{dicId}));
        assertEquals(rootId, DicInfoCacheManager.getCacheValue(CODE).getStr("DICTIONARY_ITEMROOT_ID"));
        // Only the leaves are answered, in the order they were saved; the root is left out.
        assertEquals("A,B", codes(itemsOf(CODE)));
    }

    @Test
    public void doSaveDicRefusesMissingData() throws Exception {
        // No strData is posted, so the save is refused and no dictionary row with the code is
        // written.
        JSONObject noItems = answer(post("/je/dd/dd/doSaveDic").param("tokenId", tokenId)
                .param("dicStr", dicStr(JEUUID.uuid(), CODE, "LIST")));
        assertFalse(noItems.getBooleanValue("success"));
        assertEquals("传入信息出错!", noItems.getString("obj"));
        assertEquals(0, serviceTemplate.selectCount("JE_CORE_DICTIONARY", " AND DICTIONARY_DDCODE=?", new Object[]{CODE}));
    }

    @Test
    public void getDicItemByCode() throws Exception {
        saveDic(CODE, "A:Alpha", "B:Beta", "C:Gamma");
        JSONArray all = itemsOf(CODE);
        assertEquals("A,B,C", codes(all));
        // Each answered item carries its item code as code and its item name as text.
        assertEquals("Alpha", all.getJSONObject(0).getString("text"));

        JSONArray filtered = list(post("/je/dd/dd/getDicItemByCode").param("tokenId", tokenId)
                .param("tableCode", "JE_CORE_DICTIONARY").param("DICTIONARY_DDCODE", CODE)
                .param("whereSql", " AND DICTIONARYITEM_ITEMCODE IN ('A','C')"));
        assertEquals("a where clause narrows the items", "A,C", codes(filtered));
        // The cache, filled by the read above, still holds all three items. The narrowed answer
        // was neither taken from it nor written over it.
        assertEquals("the narrowed answer is not cached", "A,B,C", codes(JSON.parseArray(DicCacheManager.getCacheValue(CODE))));
        // An unknown code answers an empty array rather than an error.
        assertEquals("an unknown code has no items", 0, itemsOf("JE_TEST_J5_NONE").size());
    }

    /** a dictionary kept by each tenant (DICTIONARY_ZWFFLAG=1) answers the current user's tenant's own items */
    @Test
    public void getDicItemByCodeForTheTenant() throws Exception {
        String dicId = saveDic(CODE, "A:Alpha");
        // the logged-in user's tenant, as saving stamped it on the dictionary
        String zhId = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", dicId).getStr("SY_ZHID");
        String rootId = JEUUID.uuid();
        // Per-tenant items are inserted straight into JE_JTGS_DICTIONARYITEM: a root and a leaf
        // for this tenant, and a leaf for another tenant under the same root.
        tenantItem(rootId, dicId, zhId, "ROOT", "ROOT", "", "/" + rootId);
        String other = JEUUID.uuid();
        tenantItem(other, dicId, "JE_TEST_J5_OTHERZH", "O", "Other tenant", rootId, "/" + rootId + "/" + other);
        String own = JEUUID.uuid();
        tenantItem(own, dicId, zhId, "T", "Tenant", rootId, "/" + rootId + "/" + own);
        // Without the tenant flag, the shared items are answered and the per-tenant rows have no
        // effect.
        assertEquals("A", codes(itemsOf(CODE)));
        // DICTIONARY_ZWFFLAG=1 makes the lookup answer from the per-tenant rows, filtered to the
        // current user's tenant.
        JSONArray tenant = list(post("/je/dd/dd/getDicItemByCode").param("tokenId", tokenId)
                .param("tableCode", "JE_CORE_DICTIONARY").param("DICTIONARY_DDCODE", CODE).param("DICTIONARY_ZWFFLAG", "1"));
        assertEquals("another tenant's items are left out", "T", codes(tenant));
        // After the tenant answer, the shared read still gives A, so the two answers did not
        // overwrite one cache entry.
        assertEquals("each answer is cached under its own key", "A", codes(itemsOf(CODE)));
    }

    @Test
    public void getDicItemByCodes() throws Exception {
        saveDic(CODE, "A:Alpha");
        saveDic(CODE2, "X:Ex", "Y:Why");
        // One request for three codes answers an object keyed by each code asked for.
        JSONObject answer = answer(post("/je/dd/dd/getDicItemByCodes").param("tokenId", tokenId)
                .param("ddListCodes", CODE + "," + CODE2 + ",JE_TEST_J5_NONE"));
        assertEquals("A", codes(answer.getJSONArray(CODE)));
        assertEquals("X,Y", codes(answer.getJSONArray(CODE2)));
        // An unknown code still gets its key, with an empty array.
        assertEquals(0, answer.getJSONArray("JE_TEST_J5_NONE").size());
    }

    @Test
    public void getAllListDicItem() throws Exception {
        saveDic(CODE, "A:Alpha", "B:Beta");
        JSONObject answer = answer(post("/je/dd/dd/getAllListDicItem").param("tokenId", tokenId));
        assertTrue(answer.getBooleanValue("success"));
        // The answer's obj is keyed by dictionary code; only this test's dictionary is inspected.
        JSONArray items = answer.getJSONObject("obj").getJSONArray(CODE);
        assertEquals(2, items.size());
        // Index 1 is the second leaf, Beta, so items keep their saved order here too.
        assertEquals("Beta", items.getJSONObject(1).getString("text"));
    }

    @Test
    public void initLoad() throws Exception {
        String dicId = saveDic(CODE, "A:Alpha");
        // whereSql narrows the list to the one dictionary saved here, hence the total count of 1.
        JSONObject answer = answer(post("/je/dd/dd/initLoad").param("tokenId", tokenId)
                .param("tableCode", "JE_CORE_DICTIONARY").param("whereSql", " AND DICTIONARY_DDCODE='" + CODE + "'"));
        assertEquals(1, answer.getIntValue("totalCount"));
        JSONObject row = answer.getJSONArray("rows").getJSONObject(0);
        assertEquals(dicId, row.getString("JE_CORE_DICTIONARY_ID"));
        assertEquals("LIST", row.getString("DICTIONARY_DDTYPE"));
        // The tenant flag reads 0 because dicStr never sends it.
        assertEquals("0", row.getString("DICTIONARY_ZWFFLAG"));
    }

    @Test
    public void clearCache() throws Exception {
        String dicId = saveDic(CODE, "A:Alpha");
        assertEquals("A", codes(itemsOf(CODE)));
        // Renaming the item with direct SQL bypasses the endpoints, so nothing tells the cache.
        serviceTemplate.executeSql("UPDATE JE_CORE_DICTIONARYITEM SET DICTIONARYITEM_ITEMNAME='Changed' WHERE DICTIONARYITEM_DICTIONARY_ID='" + dicId + "' AND DICTIONARYITEM_ITEMCODE='A'");
        assertEquals("the cached items are answered until the cache is cleared", "Alpha", firstText(itemsOf(CODE)));

        // Clearing by ddCode makes the next read go to the database and see the new name.
        JSONObject cleared = answer(post("/je/dd/dd/clearCache").param("tokenId", tokenId).param("ddCode", CODE));
        assertTrue(cleared.getBooleanValue("success"));
        assertEquals("清除成功!", cleared.getString("obj"));
        assertEquals("Changed", firstText(itemsOf(CODE)));
    }

    @Test
    public void doRemove() throws Exception {
        String dicId = saveDic(CODE, "A:Alpha");
        // Saving put the dictionary into the info cache, and the removal must take it out.
        assertNotNull(DicInfoCacheManager.getCacheValue(CODE));
        JSONObject removed = answer(post("/je/dd/dd/doRemove").param("tokenId", tokenId)
                .param("tableCode", "JE_CORE_DICTIONARY").param("ids", dicId));
        assertTrue(removed.getBooleanValue("success"));
        assertEquals("1条记录被删除!", removed.getString("obj"));
        assertNull(serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", dicId));
        assertNull("the dictionary leaves the cache", DicInfoCacheManager.getCacheValue(CODE));
    }

    @Test
    public void doRemoveWritesTheDevelopLog() throws Exception {
        String dicId = saveDic(CODE, "A:Alpha");
        // The current setting is kept so the finally block can restore it. The test turns the
        // develop log on by writing 1 straight into sysConfigCache, where WebUtils.getSysVar
        // looked it up.
        String developLog = WebUtils.getSysVar("JE_SYS_DEVELOPLOG");
        EhcacheManager.putCache("sysConfigCache", "JE_SYS_DEVELOPLOG", "1");
        try {
            answer(post("/je/dd/dd/doRemove").param("tokenId", tokenId).param("tableCode", "JE_CORE_DICTIONARY").param("ids", dicId));
            // The log row is found by the dictionary code, and it names the action, the type, the
            // removed id and the acting user.
            DynaBean log = serviceTemplate.selectOne("JE_CORE_DEVELOPLOG", " AND DEVELOPLOG_CODE='" + CODE + "'");
            assertEquals("DELETE", log.getStr("DEVELOPLOG_ACT_CODE"));
            assertEquals("DIC", log.getStr("DEVELOPLOG_TYPE_CODE"));
            assertEquals("the removed dictionary's id", dicId, log.getStr("DEVELOPLOG_PKVALUE"));
            assertEquals("管理员", log.getStr("DEVELOPLOG_USERNAME"));
        } finally {
            EhcacheManager.putCache("sysConfigCache", "JE_SYS_DEVELOPLOG", developLog);
            // The setting is restored first, then the log row this removal wrote is deleted.
            serviceTemplate.deleteByWehreSql("JE_CORE_DEVELOPLOG", " AND DEVELOPLOG_CODE='" + CODE + "'");
        }
    }

    /**
     * The dictionary function's child relation to the items, marked "delete children", removes a dictionary's items
     * with it when the front end posts the function code.
     */
    @Test
    public void doRemoveTakesTheItemsThroughTheFunctionsChildRelation() throws Exception {
        // A second dictionary shows that the removal does not reach other dictionaries' items.
        String dicId = saveDic(CODE, "A:Alpha", "B:Beta");
        String otherId = saveDic(CODE2, "X:Ex");
        String funcId = JEUUID.uuid();
        String relationId = JEUUID.uuid();
        try {
            // A function record on JE_CORE_DICTIONARY with code FUNC, which doRemove looks up
            // through the funcCode parameter.
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_FUNCINFO(JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE,FUNCINFO_FUNCNAME,"
                    + "FUNCINFO_NODEINFOTYPE,FUNCINFO_TABLENAME,FUNCINFO_PKNAME) VALUES(?,?,?,'FUNC','JE_CORE_DICTIONARY','JE_CORE_DICTIONARY_ID')",
                    new Object[]{funcId, FUNC, FUNC});
            // An enabled child relation from that function to the item table.
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_FUNCRELATION(JE_CORE_FUNCRELATION_ID,FUNCRELATION_FUNCINFO_ID,"
                    + "FUNCRELATION_ENABLED,FUNCRELATION_TABLENAME) VALUES(?,?,'1','JE_CORE_DICTIONARYITEM')", new Object[]{relationId, funcId});
            // The field link says a dictionary's JE_CORE_DICTIONARY_ID equals its items'
            // DICTIONARYITEM_DICTIONARY_ID, with the delete-children mark set to 1.
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ASSOCIATIONFIELD(JE_CORE_ASSOCIATIONFIELD_ID,ASSOCIATIONFIELD_FUNCRELAT_ID,"
                    + "ASSOCIATIONFIELD_DELCHILD,ASSOCIATIONFIELD_ASSOCIATION,ASSOCIATIONFIELD_PRIFIELDCODE,ASSOCIATIONFIELD_CHIFIELDCODE) "
                    + "VALUES(?,?,'1','=','JE_CORE_DICTIONARY_ID','DICTIONARYITEM_DICTIONARY_ID')", new Object[]{JEUUID.uuid(), relationId});

            JSONObject removed = answer(post("/je/dd/dd/doRemove").param("tokenId", tokenId)
                    .param("tableCode", "JE_CORE_DICTIONARY").param("funcCode", FUNC).param("ids", dicId));
            assertEquals("1条记录被删除!", removed.getString("obj"));
            assertEquals("the removed dictionary's items go too", 0, serviceTemplate.selectCount("JE_CORE_DICTIONARYITEM",
                    " AND DICTIONARYITEM_DICTIONARY_ID=?", new Object[]{dicId}));
            // The count is 2, the root and X, because saveDic always adds a root item.
            assertEquals("another dictionary's items stay", 2, serviceTemplate.selectCount("JE_CORE_DICTIONARYITEM",
                    " AND DICTIONARYITEM_DICTIONARY_ID=?", new Object[]{otherId}));
        } finally {
            // The rows are removed child first. The function is also evicted from its cache, so a
            // cached copy does not outlive the rows.
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FUNCRELAT_ID=?", new Object[]{relationId});
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCRELATION WHERE JE_CORE_FUNCRELATION_ID=?", new Object[]{relationId});
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCINFO WHERE JE_CORE_FUNCINFO_ID=?", new Object[]{funcId});
            FuncInfoCacheManager.removeCache(FUNC);
        }
    }

    /* ------------------------------------------------------------------ */

    /** a list dictionary with a root and the given code:name items, saved through doSaveDic; answers its id */
    private String saveDic(String code, String... items) throws Exception {
        // The id is recorded before posting, so cleanUp removes the dictionary even if the save
        // assertion below fails.
        String dicId = JEUUID.uuid();
        dicIds.add(dicId);
        JSONObject saved = answer(post("/je/dd/dd/doSaveDic").param("tokenId", tokenId)
                .param("dicStr", dicStr(dicId, code, "LIST")).param("strData", items(dicId, JEUUID.uuid(), items)));
        assertTrue(saved.getBooleanValue("success"));
        return dicId;
    }

    /**
     * doSaveDic takes the dictionary as a one-element JSON array; the name is set to the code.
     */
    private static String dicStr(String dicId, String code, String type) {
        JSONObject dic = new JSONObject();
        dic.put("JE_CORE_DICTIONARY_ID", dicId);
        dic.put("DICTIONARY_DDCODE", code);
        dic.put("DICTIONARY_DDNAME", code);
        dic.put("DICTIONARY_DDTYPE", type);
        JSONArray dics = new JSONArray();
        dics.add(dic);
        return dics.toJSONString();
    }

    /** the root item, then one leaf below it for each code:name */
    private static String items(String dicId, String rootId, String... codeNames) {
        JSONArray items = new JSONArray();
        JSONObject root = new JSONObject();
        root.put("JE_CORE_DICTIONARYITEM_ID", rootId);
        root.put("DICTIONARYITEM_DICTIONARY_ID", dicId);
        root.put("DICTIONARYITEM_ITEMCODE", "ROOT");
        root.put("DICTIONARYITEM_ITEMNAME", "ROOT");
        root.put("SY_NODETYPE", "ROOT");
        root.put("SY_PARENT", "");
        root.put("SY_PATH", "/" + rootId);
        root.put("SY_LAYER", 0);
        items.add(root);
        // order numbers the leaves from 1 in argument order; the root gets no order index.
        int order = 1;
        for (String codeName : codeNames) {
            String id = JEUUID.uuid();
            JSONObject item = new JSONObject();
            item.put("JE_CORE_DICTIONARYITEM_ID", id);
            item.put("DICTIONARYITEM_DICTIONARY_ID", dicId);
            // Each argument must be code:name. With no colon, index 1 is out of bounds and the
            // call throws; with more colons, the name is only the second part.
            item.put("DICTIONARYITEM_ITEMCODE", codeName.split(":")[0]);
            item.put("DICTIONARYITEM_ITEMNAME", codeName.split(":")[1]);
            item.put("SY_NODETYPE", "LEAF");
            item.put("SY_PARENT", rootId);
            // Each leaf's path is the root path plus its own id, one level below the root
            // (SY_LAYER 1).
            item.put("SY_PATH", "/" + rootId + "/" + id);
            item.put("SY_LAYER", 1);
            item.put("SY_ORDERINDEX", order++);
            items.add(item);
        }
        return items.toJSONString();
    }

    private void tenantItem(String id, String dicId, String zhId, String code, String name, String parent, String path) {
        // The bean is built for the per-tenant item table and inserted directly, bypassing
        // doSaveDic.
        DynaBean item = new DynaBean("JE_JTGS_DICTIONARYITEM", true);
        item.set("JE_JTGS_DICTIONARYITEM_ID", id);
        item.set("DICTIONARYITEM_DICTIONARY_ID", dicId);
        item.set("DICTIONARYITEM_ITEMCODE", code);
        item.set("DICTIONARYITEM_ITEMNAME", name);
        item.set("SY_ZHID", zhId);
        // An empty parent marks the root; any other parent makes a leaf.
        item.set("SY_NODETYPE", parent.isEmpty() ? "ROOT" : "LEAF");
        item.set("SY_PARENT", parent);
        item.set("SY_PATH", path);
        serviceTemplate.insert(item);
    }

    /**
     * The plain read of a code's items, with no tenant flag and no whereSql. Its answer is cached
     * under the code, as the cache checks above show.
     */
    private JSONArray itemsOf(String code) throws Exception {
        return list(post("/je/dd/dd/getDicItemByCode").param("tokenId", tokenId)
                .param("tableCode", "JE_CORE_DICTIONARY").param("DICTIONARY_DDCODE", code));
    }

    /** the codes of the answered items, comma-separated (DdItemControllerTest reads them too) */
    static String codes(JSONArray rows) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            // There is no separator before the first code, so an empty array gives an empty
            // string.
            codes.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString("code"));
        }
        return codes.toString();
    }

    private static String firstText(JSONArray rows) {
        // Throws on an empty array; both callers read it only after an item was saved.
        return rows.getJSONObject(0).getString("text");
    }

    private JSONArray list(MockHttpServletRequestBuilder request) throws Exception {
        // Parses the response body as a JSON array, for endpoints whose answer is a bare list
        // rather than an object.
        return JSON.parseArray(body(request));
    }
}
