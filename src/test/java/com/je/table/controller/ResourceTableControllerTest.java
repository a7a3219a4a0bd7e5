package com.je.table.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.table.TableTestSupport;

import java.util.Map;

import org.junit.Test;

/**
 * /je/resourceTable: a table designed, applied to the database (CREATE, then ALTER for a renamed and a retyped column),
 * copied, imported from the database, shown through a view, and removed with its table.
 */
public class ResourceTableControllerTest extends TableTestSupport {

    @Test
    public void designAndApplyTable() throws Exception {
        String code = marker + "_ORDER";
        // The primary key code is derived from the table code by appending "_ID".
        JSONObject saved = answer(post("/je/resourceTable/doSave").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("RESOURCETABLE_TABLECODE", code).param("RESOURCETABLE_TABLENAME", "订单").param("RESOURCETABLE_TYPE", "PT")
                .param("SY_PARENT", "ROOT"));
        assertTrue(saved.getBooleanValue("success"));
        String tableId = keep(saved.getJSONObject("obj").getString("JE_CORE_RESOURCETABLE_ID"));
        assertEquals(code + "_ID", saved.getJSONObject("obj").getString("RESOURCETABLE_PKCODE"));
        // The type mapping is checked below: VARCHAR50 becomes varchar(50), FLOAT becomes
        // decimal(20,2), NUMBER becomes int(11), and CLOB becomes text.
        for (String column : new String[]{"ORDER_NO:VARCHAR50", "ORDER_AMOUNT:FLOAT", "ORDER_QTY:NUMBER", "ORDER_NOTE:CLOB"}) {
            answer(post("/je/table/tableColumn/addField").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLECOLUMN")
                    .param("TABLECOLUMN_CODE", column.split(":")[0]).param("TABLECOLUMN_TYPE", column.split(":")[1])
                    .param("TABLECOLUMN_RESOURCETABLE_ID", tableId));
        }
        // RESOURCETABLE_ISCREATE "0" marks a design not yet in the database, so applying it runs a
        // CREATE. "1" at the second apply runs an ALTER.
        JSONObject created = answer(post("/je/resourceTable/applyTable").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("pkValue", tableId).param("RESOURCETABLE_ISCREATE", "0"));
        assertEquals("表创建成功!", created.getString("obj"));
        Map<String, Object> columns = dbColumns(code);
        assertEquals("varchar(50)", columns.get(code + "_ID"));
        assertEquals("varchar(50)", columns.get("ORDER_NO"));
        assertEquals("decimal(20,2)", columns.get("ORDER_AMOUNT"));
        assertEquals("int(11)", columns.get("ORDER_QTY"));
        assertEquals("text", columns.get("ORDER_NOTE"));
        // The system column SY_CREATETIME is added by the apply and stored as varchar(20).
        assertEquals("varchar(20)", columns.get("SY_CREATETIME"));
        // This row must survive the rename below; its value is read back under the new column
        // name.
        pcServiceTemplate.executeSql("INSERT INTO " + code + "(" + code + "_ID,ORDER_NO) VALUES('1','A1')");

        String noId = columnId(tableId, "ORDER_NO");
        // The column is changed through its id, so ORDER_NO is renamed to ORDER_CODE and widened
        // to VARCHAR100 rather than dropped and re-added.
        answer(post("/je/table/tableColumn/doUpdateList").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLECOLUMN")
                .param("strData", "[{\"JE_CORE_TABLECOLUMN_ID\":\"" + noId + "\",\"TABLECOLUMN_CODE\":\"ORDER_CODE\",\"TABLECOLUMN_TYPE\":\"VARCHAR100\"}]"));
        JSONObject updated = answer(post("/je/resourceTable/applyTable").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("pkValue", tableId).param("RESOURCETABLE_ISCREATE", "1"));
        assertEquals("表更新成功!", updated.getString("obj"));
        columns = dbColumns(code);
        assertFalse(columns.containsKey("ORDER_NO"));
        assertEquals("varchar(100)", columns.get("ORDER_CODE"));
        assertEquals("A1", pcServiceTemplate.queryMapBySql("SELECT ORDER_CODE FROM " + code).get(0).get("ORDER_CODE"));
        // Exactly one trace row is left for this design after the CREATE and the ALTER.
        assertEquals(1L, ((Number) pcServiceTemplate.queryMapBySql("SELECT COUNT(*) N FROM JE_CORE_TABLETRACE WHERE TABLETRACE_RESOURCETABLE_ID=?",
                new Object[]{tableId}).get(0).get("N")).longValue());

        // Copying under a code already in use is refused with a message.
        JSONObject duplicate = answer(post("/je/resourceTable/copyTable").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("JE_CORE_RESOURCETABLE_ID", tableId).param("RESOURCETABLE_TABLECODE", code));
        assertEquals("表编码重复", duplicate.getString("obj"));
        JSONObject copied = answer(post("/je/resourceTable/copyTable").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("JE_CORE_RESOURCETABLE_ID", tableId).param("RESOURCETABLE_TABLECODE", code + "2"));
        // The copy is kept for cleanup. It is a design only (ISCREATE "0"), and it carries the
        // renamed ORDER_CODE column.
        keep(copied.getJSONObject("obj").getString("JE_CORE_RESOURCETABLE_ID"));
        assertEquals(code + "2_ID", copied.getJSONObject("obj").getString("RESOURCETABLE_PKCODE"));
        assertEquals("0", copied.getJSONObject("obj").getString("RESOURCETABLE_ISCREATE"));
        columnId(copied.getJSONObject("obj").getString("JE_CORE_RESOURCETABLE_ID"), "ORDER_CODE");
    }

    @Test
    public void importViewAndPhysicsRemove() throws Exception {
        String code = marker + "_RAW";
        // The table is built in plain SQL with a comment, a default and an index, so the import
        // has to read these from the database.
        pcServiceTemplate.executeSql("CREATE TABLE " + code + " (" + code + "_ID varchar(32) NOT NULL PRIMARY KEY, RAW_NAME varchar(100) COMMENT '名称', RAW_FLAG varchar(10) DEFAULT '1', KEY IDX_" + code + " (RAW_NAME))");
        pcServiceTemplate.executeSql("INSERT INTO " + code + "(" + code + "_ID,RAW_NAME) VALUES ('1','one')");
        JSONObject imported = answer(post("/je/resourceTable/imp").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("RESOURCETABLE_TABLECODE", code).param("RESOURCETABLE_TYPE", "PT").param("SY_PARENT", "ROOT"));
        String tableId = keep(imported.getJSONObject("obj").getString("JE_CORE_RESOURCETABLE_ID"));
        assertEquals(code + "_ID", imported.getJSONObject("obj").getString("RESOURCETABLE_PKCODE"));
        // An imported design is marked as already created.
        assertEquals("1", imported.getJSONObject("obj").getString("RESOURCETABLE_ISCREATE"));
        columnId(tableId, "RAW_NAME");
        // Applying the unchanged design must keep the DEFAULT '1', which is why the insert below
        // omits RAW_FLAG.
        tableManager.updateTable(tableId, false);
        pcServiceTemplate.executeSql("INSERT INTO " + code + "(" + code + "_ID,RAW_NAME) VALUES ('2','two')");
        assertEquals("applying an unchanged design keeps the database defaults", "1",
                pcServiceTemplate.queryMapBySql("SELECT RAW_FLAG FROM " + code + " WHERE RAW_NAME='two'").get(0).get("RAW_FLAG"));
        // Importing a table that already has a design is refused.
        JSONObject again = answer(post("/je/resourceTable/imp").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("RESOURCETABLE_TABLECODE", code).param("RESOURCETABLE_TYPE", "PT"));
        assertEquals("该表已经存在,不能重复导入", again.getString("obj"));

        String view = marker + "_V";
        // The view filters on RAW_NAME='two', so only one of the two rows is visible. The fields
        // parameter is passed as an empty list.
        JSONObject createdView = answer(post("/je/resourceTable/createView").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("RESOURCETABLE_TABLECODE", view).param("RESOURCETABLE_TABLENAME", "视图").param("SY_PARENT", "ROOT")
                .param("RESOURCETABLE_SQL", "SELECT " + code + "_ID AS VID, RAW_NAME FROM " + code + " WHERE RAW_NAME='two'").param("fields", "[]"));
        keep(createdView.getJSONObject("obj").getString("JE_CORE_RESOURCETABLE_ID"));
        JSONObject rows = answer(post("/je/load").param("tokenId", tokenId).param("tableCode", view));
        assertEquals(1, rows.getIntValue("totalCount"));
        assertEquals("two", rows.getJSONArray("rows").getJSONObject(0).getString("RAW_NAME"));

        // ids is comma-separated. The view and the table are removed together, along with their
        // database objects and the design's column rows.
        JSONObject removed = answer(post("/je/resourceTable/physicsRemove").param("tokenId", tokenId).param("tableCode", "JE_CORE_RESOURCETABLE")
                .param("ids", createdView.getJSONObject("obj").getString("JE_CORE_RESOURCETABLE_ID") + "," + tableId));
        assertEquals("物理删除成功!", removed.getString("obj"));
        assertTrue(dbColumns(code).isEmpty());
        assertTrue(dbColumns(view).isEmpty());
        assertTrue(pcServiceTemplate.queryMapBySql("SELECT 1 FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID=?", new Object[]{tableId}).isEmpty());
    }
}
