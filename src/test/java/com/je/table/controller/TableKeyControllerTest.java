package com.je.table.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.table.TableTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * /je/table/tableKey and /je/table/tableIndex: a foreign key between two designed tables and an index, created when
 * the table is applied, then removed from the design and the database.
 */
public class TableKeyControllerTest extends TableTestSupport {

    @Test
    public void foreignKeyAndIndex() throws Exception {
        String parent = marker + "_P";
        String child = marker + "_C";
        String parentId = design(parent, "P_NAME:VARCHAR50");
        // The parent must exist in the database before the child, whose foreign key references it.
        tableManager.createTable(parentId);
        // The child stays a design only. Its key and index are saved with ISCREATE "0" and come
        // into being when the child is created.
        String childId = design(child, "C_PARENT_ID:FOREIGNKEY", "C_NAME:VARCHAR50");

        JSONObject key = answer(post("/je/table/tableKey/doSave").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLEKEY")
                .param("TABLEKEY_TYPE", "Foreign").param("TABLEKEY_COLUMNCODE", "C_PARENT_ID").param("TABLEKEY_LINKTABLE", parent)
                .param("TABLEKEY_LINECOLUMNCODE", parent + "_ID").param("TABLEKEY_TABLECODE", child)
                .param("TABLEKEY_RESOURCETABLE_ID", childId).param("TABLEKEY_ISCREATE", "0"));
        String keyId = key.getJSONObject("obj").getString("JE_CORE_TABLEKEY_ID");
        JSONObject index = answer(post("/je/table/tableIndex/doSave").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLEINDEX")
                .param("TABLEINDEX_FIELDCODE", "C_NAME").param("TABLEINDEX_TABLECODE", child).param("TABLEINDEX_RESOURCETABLE_ID", childId)
                .param("TABLEINDEX_ISCREATE", "0").param("TABLEINDEX_UNIQUE", "1"));
        String indexId = index.getJSONObject("obj").getString("JE_CORE_TABLEINDEX_ID");
        // The index name is generated by the server and is read back to look it up in STATISTICS.
        String indexName = index.getJSONObject("obj").getString("TABLEINDEX_NAME");
        tableManager.createTable(childId);

        assertEquals(parent, constraints(child).get(0).get("REFERENCED_TABLE_NAME"));
        // NON_UNIQUE 0 means a unique index. It is compared as text because the numeric type
        // returned depends on the driver.
        assertEquals("0", indexes(child, indexName).get(0).get("NON_UNIQUE").toString());
        pcServiceTemplate.executeSql("INSERT INTO " + parent + "(" + parent + "_ID) VALUES('p1')");
        pcServiceTemplate.executeSql("INSERT INTO " + child + "(" + child + "_ID,C_PARENT_ID) VALUES('c1','p1')");
        // Deleting the parent row also removes the child row, so the key cascades on delete.
        pcServiceTemplate.executeSql("DELETE FROM " + parent);
        assertTrue(pcServiceTemplate.queryMapBySql("SELECT 1 FROM " + child).isEmpty());

        // deleteDdl "1" also drops the constraint in the database. The response reports the record
        // as updated.
        JSONObject removedKey = answer(post("/je/table/tableKey/removeKey").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLEKEY")
                .param("ids", keyId).param("TABLEKEY_TABLECODE", child).param("deleteDdl", "1"));
        assertEquals("1条记录被更新!", removedKey.getString("obj"));
        assertTrue(constraints(child).isEmpty());
        JSONObject removedIndex = answer(post("/je/table/tableIndex/removeIndex").param("tokenId", tokenId).param("tableCode", "JE_CORE_TABLEINDEX")
                .param("ids", indexId).param("TABLEINDEX_TABLECODE", child));
        assertEquals("1条已删除", removedIndex.getString("obj"));
        assertTrue(indexes(child, indexName).isEmpty());
    }

    /**
     * Only rows with a referenced table are returned, so primary and unique keys are left out.
     */
    private List<Map> constraints(String table) {
        return pcServiceTemplate.queryMapBySql("SELECT REFERENCED_TABLE_NAME FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA=DATABASE() "
                + "AND TABLE_NAME=? AND REFERENCED_TABLE_NAME IS NOT NULL", new Object[]{table});
    }

    /**
     * This returns one row per column of the named index and is empty once the index is gone.
     */
    private List<Map> indexes(String table, String name) {
        return pcServiceTemplate.queryMapBySql("SELECT NON_UNIQUE FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() "
                + "AND TABLE_NAME=? AND INDEX_NAME=?", new Object[]{table, name});
    }
}
