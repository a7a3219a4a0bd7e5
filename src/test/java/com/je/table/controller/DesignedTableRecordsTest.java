package com.je.table.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.table.TableTestSupport;

import org.junit.Test;

/**
 * Generic records (/je/doSave, /je/load) on a table designed and applied here: the table cache sees the new table,
 * and a column added afterwards.
 */
public class DesignedTableRecordsTest extends TableTestSupport {

    @Test
    public void saveAndLoadOnDesignedTable() throws Exception {
        String code = marker + "_REC";
        String tableId = design(code, "REC_NAME:VARCHAR100", "REC_QTY:NUMBER");
        // The table must exist in the database before records can be saved into it.
        tableManager.createTable(tableId);
        // "B" is saved before "A", so the first row proves the ORDER BY rather than the insertion
        // order.
        for (String name : new String[]{"B", "A"}) {
            JSONObject saved = answer(post("/je/doSave").param("tokenId", tokenId).param("tableCode", code)
                    .param("REC_NAME", name).param("REC_QTY", "3"));
            assertTrue(saved.getBooleanValue("success"));
            // The generated primary key is 32 characters long.
            assertEquals(32, saved.getJSONObject("obj").getString(code + "_ID").length());
        }
        JSONObject page = answer(post("/je/load").param("tokenId", tokenId).param("tableCode", code)
                .param("orderSql", " ORDER BY REC_NAME ASC").param("start", "0").param("limit", "10"));
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals("A", page.getJSONArray("rows").getJSONObject(0).getString("REC_NAME"));
        assertEquals(3, page.getJSONArray("rows").getJSONObject(0).getIntValue("REC_QTY"));
        // The creating user is filled in from the token's user, not from the request.
        assertEquals("admin", page.getJSONArray("rows").getJSONObject(0).getString("SY_CREATEUSER"));

        // This column is added after the table exists. The save below writes to it, which shows
        // the table cache picks up the new column.
        answer(post("/je/table/tableColumn/addField").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLECOLUMN")
                .param("TABLECOLUMN_CODE", "REC_NOTE").param("TABLECOLUMN_TYPE", "VARCHAR255").param("TABLECOLUMN_RESOURCETABLE_ID", tableId));
        answer(post("/je/doSave").param("tokenId", tokenId).param("tableCode", code).param("REC_NAME", "C").param("REC_NOTE", "new column"));
        JSONObject withNote = answer(post("/je/load").param("tokenId", tokenId).param("tableCode", code)
                .param("whereSql", " AND REC_NAME='C'"));
        assertEquals("new column", withNote.getJSONArray("rows").getJSONObject(0).getString("REC_NOTE"));
    }
}
