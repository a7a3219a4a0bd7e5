/*
 * Drives the function designer end to end over MockMvc. The @Before method designs a fresh table
 * through the table-resource endpoints, gives it one ORDER_NAME column and applies the design. The
 * single test then creates a function on that table, checks its derived key name, path and
 * generated column and field rows, loads it, makes a soft copy, moves that copy under the original
 * and removes it. Every function code starts with the table name, so the @After method can find
 * all of them with one LIKE prefix query and clear their dependent rows before removing the
 * functions and the table.
 */
package com.je.develop.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.table.service.TableManager;
import com.je.test.ContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Functions (/je/develop/funcInfo) on a table designed through /je/resourceTable: created with columns and fields from the
 * table's columns, loaded as the front end loads it, copied (hard and soft), moved in the tree, removed.
 * Saving and removing functions and tables posts licence-refused events: this class stays under eleven.
 */
public class FuncInfoControllerTest extends ContextTest {

    /**
     * Base path of the function controller; each request appends an action name to it.
     */
    private static final String URL = "/je/develop/funcInfo/";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private TableManager tableManager;

    /**
     * The nanosecond clock makes the name unique per test instance, so repeated runs don't collide
     * with a table left in the database. The same name is the original function's code and the
     * prefix of every code the cleanup looks for.
     */
    private final String table = "TF" + System.nanoTime();
    private String token;
    private String tableId;

    /**
     * The steps must run in this order: save the table resource and read its generated id from
     * obj, add ORDER_NAME under that id, then apply the design. The test's ORDER_NAME column and
     * field assertions depend on this column.
     */
    @Before
    public void designTable() throws Exception {
        token = adminToken();
        tableId = answer(post("/je/resourceTable/doSave").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("RESOURCETABLE_TABLECODE", table).param("RESOURCETABLE_TABLENAME", "订单").param("RESOURCETABLE_TYPE", "PT")
                .param("SY_PARENT", "ROOT")).getJSONObject("obj").getString("JE_CORE_RESOURCETABLE_ID");
        answer(post("/je/table/tableColumn/addField").param("tokenId", token).param("tableCode", "JE_CORE_TABLECOLUMN")
                .param("TABLECOLUMN_CODE", "ORDER_NAME").param("TABLECOLUMN_NAME", "名称").param("TABLECOLUMN_TYPE", "VARCHAR255")
                .param("TABLECOLUMN_RESOURCETABLE_ID", tableId).param("TABLECOLUMN_TABLECODE", table).param("TABLECOLUMN_ISNULL", "1"));
        answer(post("/je/resourceTable/applyTable").param("tokenId", token).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("JE_CORE_RESOURCETABLE_ID", tableId).param("pkValue", tableId));
    }

    /**
     * Dependent rows go first. For each function whose code starts with the table name (the
     * original and its _S soft copy), the reliance rows and the column, field and button rows are
     * deleted by function id before the function row. The designed table is removed last.
     */
    @After
    public void removeFunctionsAndTable() {
        for (DynaBean func : serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE LIKE ?", new Object[]{table + "%"}, null)) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCRELYON WHERE FUNCRELYON_FUNCINFO_ID=?", new Object[]{func.getStr("JE_CORE_FUNCINFO_ID")});
            // All three configuration tables follow one naming scheme, JE_CORE_X with an
            // X_FUNCINFO_ID column, so one statement template covers them.
            for (String config : new String[]{"RESOURCECOLUMN", "RESOURCEFIELD", "RESOURCEBUTTON"}) {
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_" + config + " WHERE " + config + "_FUNCINFO_ID=?", new Object[]{func.getStr("JE_CORE_FUNCINFO_ID")});
            }
            serviceTemplate.delete(func);
        }
        tableManager.removeTable(tableId, true);
    }

    @Test
    public void functionOnADesignedTableIsCreatedLoadedCopiedMovedAndRemoved() throws Exception {
        JSONObject func = answer(post(URL + "doSave").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO")
                .param("FUNCINFO_FUNCCODE", table).param("FUNCINFO_FUNCNAME", "订单").param("FUNCINFO_NODEINFOTYPE", "FUNC")
                .param("FUNCINFO_TABLENAME", table).param("SY_PARENT", "ROOT").param("SY_PATH", "/ROOT")).getJSONObject("obj");
        String funcId = func.getString("JE_CORE_FUNCINFO_ID");
        // The key name is derived from the table name, so table TF123 gives TF123_ID. The path is
        // the parent path /ROOT with the new id appended.
        assertEquals(table + "_ID", func.getString("FUNCINFO_PKNAME"));
        assertEquals("/ROOT/" + funcId, func.getString("SY_PATH"));
        // Saving also generated a column row and a field row for the table column. The column
        // takes its display name from the name given in designTable.
        assertEquals("名称", serviceTemplate.selectOne("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=? AND RESOURCECOLUMN_CODE='ORDER_NAME'",
                new Object[]{funcId}).getStr("RESOURCECOLUMN_NAME"));
        assertEquals(1L, serviceTemplate.selectCount("JE_CORE_RESOURCEFIELD", " AND RESOURCEFIELD_FUNCINFO_ID=? AND RESOURCEFIELD_CODE='ORDER_NAME'", funcId));

        // getFuncByCode returns the configuration the front end loads; the raw body only has to
        // mention the table column.
        String config = body(post(URL + "getFuncByCode").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("FUNCINFO_FUNCCODE", table));
        assertTrue(config.contains("ORDER_NAME"));
        // The tree loaded from ROOT and filtered to SY_JESYS='1' must list the new function, whose
        // code is the table name.
        assertTrue(body(post(URL + "loadGridTree").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("node", "ROOT")
                .param("whereSql", " AND SY_JESYS='1'")).contains(table));

        // With createNew=1, a new function with code table_S is made as a soft copy of oldFuncId.
        // The original gets one FUNCRELYON row with regard MT naming the copy, and the copy gets
        // as many column rows as the original.
        JSONObject soft = answer(post(URL + "copySoftFun").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("createNew", "1")
                .param("oldFuncId", funcId).param("FUNCINFO_FUNCCODE", table + "_S").param("FUNCINFO_FUNCNAME", "软连接")
                .param("FUNCINFO_NODEINFOTYPE", "FUNC").param("SY_PARENT", "ROOT").param("SY_PATH", "/ROOT"));
        String softId = soft.getJSONObject("obj").getString("JE_CORE_FUNCINFO_ID");
        assertEquals(1L, serviceTemplate.selectCount("JE_CORE_FUNCRELYON", " AND FUNCRELYON_FUNCINFO_ID=? AND FUNCRELYON_FUNCCODE=? AND FUNCRELYON_REGARD='MT'", funcId, table + "_S"));
        assertEquals(serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", funcId),
                serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", softId));
        // Copying into a function id that doesn't exist ("none") must answer success false.
        assertFalse(answer(post(URL + "funcCopy").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("oldFuncId", funcId)
                .param("JE_CORE_FUNCINFO_ID", "none")).getBooleanValue("success"));

        // Moves the soft copy from ROOT to under the original. Its stored path then becomes the
        // new parent's path plus its own id, e.g. /ROOT/<funcId>/<softId>.
        answer(post(URL + "treeMove").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("JE_CORE_FUNCINFO_ID", softId)
                .param("SY_PARENT", funcId).param("oldParentId", "ROOT").param("newParentId", funcId).param("toPid", funcId));
        assertEquals("/ROOT/" + funcId + "/" + softId, serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", softId).getStr("SY_PATH"));

        // Removing one id reports a count of one in the message, and the copy's column rows are
        // removed with it.
        assertEquals("1个功能已删除！", answer(post(URL + "doRemove").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO").param("ids", softId)).getString("obj"));
        assertEquals(0L, serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", softId));
        // A remove request with no ids parameter is refused with success false.
        assertFalse(answer(post(URL + "doRemove").param("tokenId", token).param("tableCode", "JE_CORE_FUNCINFO")).getBooleanValue("success"));
    }
}
