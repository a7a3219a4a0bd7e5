/*
 * Checks the JSON text that JsonBuilder and JsonAssist build and parse, with no Spring context,
 * through their getInstance objects. It covers the success and failure wrappers, and paged and
 * plain lists of DynaBean rows. It also covers a tree node written with an excluded property and a
 * null field left out, and a submitted array of records parsed into maps and into an id array.
 */
package com.je.core.facade.extjs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class JsonBuilderTest {

    private final JsonBuilder jsonBuilder = JsonBuilder.getInstance();
    private final JsonAssist jsonAssist = JsonAssist.getInstance();

    @Test
    public void successAndFailureResults() {
        // The obj text is inserted as it is, so a string value must already carry its quotes.
        assertEquals("{\"success\":true,\"obj\":\"保存成功\"}", jsonBuilder.returnSuccessJson("\"保存成功\""));
        // An empty obj text becomes JSON null.
        assertEquals("{\"success\":false,\"obj\":null}", jsonBuilder.returnFailureJson(""));
        assertEquals("{\"success\":true,\"obj\":{\"a\":1}}", jsonAssist.buildReturnSuccessJson4Obj("{\"a\":1}"));
    }

    @Test
    public void pagedAndPlainLists() {
        DynaBean row = new DynaBean("JE_DEMO_ORDER", false);
        row.set("ORDER_NO", "A-1");
        row.set("AMOUNT", 3);
        List<DynaBean> rows = Arrays.asList(row);
        // With paging on, the result is an object whose totalCount comes from the first argument,
        // 9, not from the single row.
        JSONObject page = JSONObject.fromObject(jsonBuilder.buildListPageJson(9L, rows, true));
        assertEquals(9, page.getInt("totalCount"));
        assertEquals("A-1", page.getJSONArray("rows").getJSONObject(0).getString("ORDER_NO"));
        // With paging off, the rows come out as a bare array.
        JSONArray plain = JSONArray.fromObject(jsonBuilder.buildListPageJson(1L, rows, false));
        assertEquals(3, plain.getJSONObject(0).getInt("AMOUNT"));
    }

    @Test
    public void treeJsonLeavesOutNullsAndExcludedProperties() {
        JSONTreeNode root = TreeUtil.buildRootNode();
        // The node is built with several null fields; nodeInfo must then be absent from the
        // output.
        JSONTreeNode child = TreeUtil.buildTreeNode("n1", "Node 1", "N1", null, null, null, root.getId());
        root.getChildren().add(child);
        // checked is left out because it is named in the exclusion array.
        JSONObject json = JSONObject.fromObject(jsonAssist.buildModelJson(root, new String[]{"checked"}));
        assertEquals("ROOT", json.getString("id"));
        JSONObject childJson = json.getJSONArray("children").getJSONObject(0);
        assertEquals("ROOT", childJson.getString("parent"));
        assertTrue(!childJson.has("nodeInfo") && !childJson.has("checked"));
    }

    @Test
    public void parsesSubmittedRecords() {
        String submitted = "[{\"JE_DEMO_ORDER_ID\":\"id1\",\"NO\":\"007\",\"ITEMS\":[1,2]},{\"JE_DEMO_ORDER_ID\":\"id2\",\"NO\":null}]";
        // Nested arrays such as ITEMS stay JSONArray values, and 007 keeps its zeros because it is
        // a JSON string.
        List<HashMap> records = jsonBuilder.toJsonArray(submitted);
        assertEquals("007", records.get(0).get("NO"));
        assertTrue(records.get(0).get("ITEMS") instanceof JSONArray);
        DynaBean bean = new DynaBean("JE_DEMO_ORDER", false);
        // $PK_CODE$ names the key that jsonSqlToIdsStr reads from each record, giving id1 and id2
        // in submitted order.
        bean.set("$PK_CODE$", "JE_DEMO_ORDER_ID");
        assertArrayEquals(new String[]{"id1", "id2"}, jsonBuilder.jsonSqlToIdsStr(bean, submitted));
        assertTrue(jsonAssist.yesOrNo2boolean("1") && !jsonAssist.yesOrNo2boolean(null));
    }
}
