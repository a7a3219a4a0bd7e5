/*
 * Builds dictionaries directly in JE_CORE_DICTIONARY and JE_CORE_DICTIONARYITEM with the service
 * template and reads them back through DictionaryManager. saveDictionary inserts the dictionary
 * row, saveRoot adds a root item and writes its id back onto that row, and saveItem adds items
 * below a given parent, setting path, layer and order by hand. The tests then check item order,
 * English names, where filters, the bulk JSON of all list items, and filling the two caches.
 * Cleanup deletes items by subquery on the code, then the dictionaries, then both caches, so the
 * fixed codes can be used again.
 */
package com.je.dd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.core.entity.QueryInfo;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DictionaryItemVo;
import com.je.test.ContextTest;

/**
 * Dictionaries saved into JE_CORE_DICTIONARY / JE_CORE_DICTIONARYITEM and read back by code through DictionaryManager.
 */
public class DictionaryManagerTest extends ContextTest {

    /**
     * One code per test; cleanUp handles both codes whichever test ran, and deleting rows that are
     * not there does no harm.
     */
    private static final String LIST_CODE = "JE_TEST_C_LISTDIC";
    private static final String TREE_CODE = "JE_TEST_C_TREEDIC";

    @Autowired
    private DictionaryManager dictionaryManager;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @After
    public void cleanUp() {
        for (String code : new String[]{LIST_CODE, TREE_CODE}) {
            // Items go first: their subquery finds them through the dictionary rows, which are
            // deleted on the next line.
            serviceTemplate.deleteByWehreSql("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID IN "
                    + "(SELECT JE_CORE_DICTIONARY_ID FROM JE_CORE_DICTIONARY WHERE DICTIONARY_DDCODE='" + code + "')");
            serviceTemplate.deleteByWehreSql("JE_CORE_DICTIONARY", " AND DICTIONARY_DDCODE='" + code + "'");
            DicInfoCacheManager.removeCache(code);
            DicCacheManager.removeLikeCache(code);
        }
    }

    @Test
    public void listDictionaryWithThreeItemsIsReadBackByCode() {
        String dicId = saveDictionary(LIST_CODE, "LIST");
        String rootId = saveRoot(dicId);
        // saved out of order: the items come back by SY_ORDERINDEX
        saveItem(dicId, rootId, "/" + rootId, "C", "Third", "Third-en", 3);
        saveItem(dicId, rootId, "/" + rootId, "A", "First", "First-en", 1);
        saveItem(dicId, rootId, "/" + rootId, "B", "Second", "", 2);

        // With false the items carry their own names; the call with true below asks for English
        // names.
        List<DictionaryItemVo> items = dictionaryManager.getDicList(LIST_CODE, new QueryInfo(), false);
        assertEquals("A,B,C", codes(items));
        assertEquals("First", items.get(0).getText());
        assertEquals("Second", dictionaryManager.getItemNameByCode(items, "B"));
        // An unknown code gives an empty string, not null.
        assertEquals("", dictionaryManager.getItemNameByCode(items, "NONE"));

        List<DictionaryItemVo> en = dictionaryManager.getDicList(LIST_CODE, new QueryInfo(), true);
        // B's English name is empty, so its plain name "Second" is used; A and C have English
        // names, so those are used.
        assertEquals("English names where given, else the name", "First-en,Second,Third-en", texts(en));

        QueryInfo byCode = new QueryInfo();
        // The where clause is added to the item query, so only B is returned.
        byCode.setWhereSql(" AND DICTIONARYITEM_ITEMCODE='B'");
        assertEquals("B", codes(dictionaryManager.getDicList(LIST_CODE, byCode, false)));

        // getAllListDicItem answers a JSON object keyed by dictionary code, each entry an array of
        // item objects with "code", still in order (C is index 2).
        JSONObject all = dictionaryManager.getAllListDicItem(" AND DICTIONARY_DDCODE='" + LIST_CODE + "'");
        assertEquals(3, all.getJSONArray(LIST_CODE).size());
        assertEquals("C", all.getJSONArray(LIST_CODE).getJSONObject(2).getString("code"));

        // These two calls fill the caches: the item cache holds a string containing the names, and
        // the info cache holds the dictionary row.
        dictionaryManager.doProAllListDicItem();
        dictionaryManager.doProAllDicInfo();
        assertTrue(DicCacheManager.getCacheValue(LIST_CODE).contains("\"Third\""));
        assertEquals(dicId, DicInfoCacheManager.getCacheValue(LIST_CODE).getStr("JE_CORE_DICTIONARY_ID"));
    }

    @Test
    public void treeDictionaryIsReadBackByCodeInTreeOrder() {
        String dicId = saveDictionary(TREE_CODE, "TREE");
        String rootId = saveRoot(dicId);
        // B is saved before A, and A2 before A1, so the expected order can only come from
        // SY_ORDERINDEX, not from insert order.
        String b = saveItem(dicId, rootId, "/" + rootId, "B", "Branch B", "", 2);
        String a = saveItem(dicId, rootId, "/" + rootId, "A", "Branch A", "", 1);
        saveItem(dicId, a, "/" + rootId + "/" + a, "A2", "Leaf A2", "", 2);
        saveItem(dicId, a, "/" + rootId + "/" + a, "A1", "Leaf A1", "", 1);
        saveItem(dicId, b, "/" + rootId + "/" + b, "B1", "Leaf B1", "", 1);

        List<DictionaryItemVo> items = dictionaryManager.getDicList(TREE_CODE, new QueryInfo(), false);
        // Each branch is followed by its own children before the next branch: A, A1, A2, then B,
        // B1.
        assertEquals("every item below the root, depth first", "A,A1,A2,B,B1", codes(items));

        DynaBean dictionary = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", dicId);
        List<DictionaryItemVo> underA = new ArrayList<DictionaryItemVo>();
        // buildChildrenList fills the given list with the items below a, starting from that node
        // instead of the dictionary root.
        dictionaryManager.buildChildrenList(underA, dictionary, false, new QueryInfo(), a, "0");
        assertEquals("A1,A2", codes(underA));

        QueryInfo leaves = new QueryInfo();
        // In SQL LIKE, "_" matches exactly one character, so 'A_' matches A1 and A2 but not A
        // itself.
        leaves.setWhereSql(" AND DICTIONARYITEM_ITEMCODE LIKE 'A_'");
        assertEquals("items whose parent is filtered out stay below the start node", "A1,A2",
                codes(dictionaryManager.getDicList(TREE_CODE, leaves, false)));
    }

    private String saveDictionary(String code, String type) {
        DynaBean dictionary = new DynaBean("JE_CORE_DICTIONARY", true);
        // buildModelCreateInfo fills the creation fields on the bean before it is inserted.
        serviceTemplate.buildModelCreateInfo(dictionary);
        dictionary.set("JE_CORE_DICTIONARY_ID", JEUUID.uuid());
        dictionary.set("DICTIONARY_DDCODE", code);
        dictionary.set("DICTIONARY_DDNAME", code);
        dictionary.set("DICTIONARY_DDTYPE", type);
        // insert returns the stored bean, and the new id is read back from it.
        return serviceTemplate.insert(dictionary).getStr("JE_CORE_DICTIONARY_ID");
    }

    /** the root item, recorded on the dictionary as DICTIONARY_ITEMROOT_ID (as DdController.doSave does) */
    private String saveRoot(String dicId) {
        // The root has an empty parent id and an empty parent path.
        DynaBean root = item(dicId, "ROOT", "");
        root.set("SY_NODETYPE", "ROOT");
        // The path can use the id here because item() assigns the id before insert.
        root.set("SY_PATH", "/" + root.getStr("JE_CORE_DICTIONARYITEM_ID"));
        root.set("SY_LAYER", 0);
        String rootId = serviceTemplate.insert(root).getStr("JE_CORE_DICTIONARYITEM_ID");
        DynaBean dictionary = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", dicId);
        dictionary.set("DICTIONARY_ITEMROOT_ID", rootId);
        // The dictionary has to exist before the root (which holds its id), so the root id can
        // only be written back with an update afterwards.
        serviceTemplate.update(dictionary);
        return rootId;
    }

    private String saveItem(String dicId, String parentId, String parentPath, String code, String name, String nameEn, int order) {
        DynaBean item = item(dicId, parentId, parentPath);
        item.set("DICTIONARYITEM_ITEMCODE", code);
        item.set("DICTIONARYITEM_ITEMNAME", name);
        item.set("DICTIONARYITEM_ITEMNAME_EN", nameEn);
        item.set("SY_ORDERINDEX", order);
        item.set("SY_NODETYPE", "LEAF");
        item.set("SY_PATH", parentPath + "/" + item.getStr("JE_CORE_DICTIONARYITEM_ID"));
        // Layer counts path segments: "/r".split("/") gives ["", "r"], so 2 - 1 = 1; "/r/a" gives
        // 3 - 1 = 2; the root is set to 0 directly.
        item.set("SY_LAYER", parentPath.split("/").length - 1);
        return serviceTemplate.insert(item).getStr("JE_CORE_DICTIONARYITEM_ID");
    }

    private DynaBean item(String dicId, String parentId, String parentPath) {
        DynaBean item = new DynaBean("JE_CORE_DICTIONARYITEM", true);
        serviceTemplate.buildModelCreateInfo(item);
        // The id is generated here, not by insert, so that SY_PATH can be built from it before the
        // row is stored.
        item.set("JE_CORE_DICTIONARYITEM_ID", JEUUID.uuid());
        item.set("DICTIONARYITEM_DICTIONARY_ID", dicId);
        item.set("SY_PARENT", parentId);
        item.set("SY_PARENTPATH", parentPath);
        item.set("SY_FLAG", "1");
        return item;
    }

    private static String codes(List<DictionaryItemVo> items) {
        StringBuilder sb = new StringBuilder();
        for (DictionaryItemVo item : items) {
            // Joins with commas and adds none before the first item; an empty list gives "".
            sb.append(sb.length() > 0 ? "," : "").append(item.getCode());
        }
        return sb.toString();
    }

    private static String texts(List<DictionaryItemVo> items) {
        StringBuilder sb = new StringBuilder();
        for (DictionaryItemVo item : items) {
            sb.append(sb.length() > 0 ? "," : "").append(item.getText());
        }
        return sb.toString();
    }
}
