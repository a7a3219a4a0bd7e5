package com.je.table.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.table.TableTestSupport;

import org.junit.Test;

/**
 * /je/table/tableColumn: the batch add on a table already in the database (added to it at once), the duplicate-code
 * check, and the removal of a column with the database column.
 */
public class TableColumnControllerTest extends TableTestSupport {

    @Test
    public void addAndRemoveColumns() throws Exception {
        String code = marker + "_ITEM";
        String tableId = design(code, "ITEM_NAME:VARCHAR100");
        tableManager.createTable(tableId);

        // Comma-separated codes and names pair up, and the single type applies to all of them.
        // Because the table already exists, the columns are added to it at once.
        JSONObject added = answer(post("/je/table/tableColumn/addField").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLECOLUMN")
                .param("TABLECOLUMN_CODE", "ITEM_PRICE,ITEM_QTY").param("TABLECOLUMN_NAME", "价格,数量").param("TABLECOLUMN_TYPE", "FLOAT2")
                .param("TABLECOLUMN_RESOURCETABLE_ID", tableId));
        assertEquals("添加成功", added.getString("obj"));
        assertEquals("decimal(20,2)", dbColumns(code).get("ITEM_PRICE"));
        assertEquals("decimal(20,2)", dbColumns(code).get("ITEM_QTY"));

        // The check fails because ITEM_QTY already exists; ITEM_NEW does not.
        JSONObject duplicate = answer(post("/je/table/tableColumn/checkColunmnCode").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLECOLUMN")
                .param("ids", "ITEM_QTY,ITEM_NEW").param("pkValue", tableId));
        assertFalse(duplicate.getBooleanValue("success"));
        assertEquals("qty", duplicate.getString("obj"));

        String qtyId = columnId(tableId, "ITEM_QTY");
        // Without TABLECOLUMN_TABLECODE the removal is refused and nothing is dropped, as the
        // later count of one removed record shows.
        JSONObject noTable = answer(post("/je/table/tableColumn/removeColumn").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLECOLUMN")
                .param("ids", qtyId));
        assertEquals("传入表code失败", noTable.getString("obj"));
        JSONObject removed = answer(post("/je/table/tableColumn/removeColumn").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLECOLUMN")
                .param("ids", qtyId).param("TABLECOLUMN_TABLECODE", code));
        assertEquals("1条记录被删除!", removed.getString("obj"));
        // The removal drops both the database column and the design row.
        assertFalse(dbColumns(code).containsKey("ITEM_QTY"));
        assertTrue(pcServiceTemplate.queryMapBySql("SELECT 1 FROM JE_CORE_TABLECOLUMN WHERE JE_CORE_TABLECOLUMN_ID=?", new Object[]{qtyId}).isEmpty());
    }
}
