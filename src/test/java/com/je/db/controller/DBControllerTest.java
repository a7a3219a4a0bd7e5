/*
 * Exercises the database-entry endpoints through MockMvc, against an entry that points at the
 * test's own database. saveDb posts an entry and then stamps its SY_FLAG with the marker;
 * removeDbEntries deletes by that stamp after each test. The single test checks an entry with the
 * working password and one with a wrong password. It creates one designed table and one raw table
 * to see which is reported as lacking a design, then exports the designed table's structure to an
 * .xls and opens it with POI. marker, tokenId, pcServiceTemplate, tableManager and design are
 * inherited.
 */
package com.je.db.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONObject;
import com.je.document.util.JeFileUtil;
import com.je.table.TableTestSupport;

import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Test;

/**
 * /je/db/db on a database entry (JE_CORE_DB) that points at the test's own database: the counts before a migration,
 * a wrong password, the database tables that have no design, and the export of a design to Excel.
 */
public class DBControllerTest extends TableTestSupport {

    @After
    public void removeDbEntries() {
        // Deletes by the marker stamp rather than by id, so entries made before a failing
        // assertion are removed too.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DB WHERE SY_FLAG=?", new Object[]{marker});
    }

    @Test
    public void checkDatabaseAndExportDesign() throws Exception {
        // The entry points back at the database the test runs on, so the counts it reports come
        // from real tables.
        String url = ((DruidDataSource) wac.getBean("dataSource")).getUrl();
        String dbId = saveDb(url, "");
        JSONObject checked = answer(post("/je/db/db/doCheckInfo").param("tokenId", tokenId).param("tableCode", "JE_CORE_DB").param("pkValue", dbId));
        assertTrue(checked.getBooleanValue("success"));
        // The check writes a text holding a people count into its answer and stores a text holding
        // a table count in DB_DQXTNR.
        assertTrue(checked.getJSONObject("obj").getString("DB_JCNR").contains("人员共"));
        assertTrue(String.valueOf(pcServiceTemplate.queryMapBySql("SELECT DB_DQXTNR FROM JE_CORE_DB WHERE JE_CORE_DB_ID=?", new Object[]{dbId})
                .get(0).get("DB_DQXTNR")).contains("表共"));
        // A second entry with a wrong password yields the link-error message in a normal answer,
        // not a failed request.
        JSONObject refused = answer(post("/je/db/db/doCheckInfo").param("tokenId", tokenId).param("tableCode", "JE_CORE_DB")
                .param("pkValue", saveDb(url, "wrong-password")));
        assertEquals("数据库链接错误，请检查链接信息!", refused.getString("obj"));

        String designed = marker + "_D";
        // One table is made through the design manager, so it has a design; the other is created
        // with plain SQL, so it has none.
        tableManager.createTable(design(designed, "D_NAME:VARCHAR50"));
        String raw = marker + "_NODESIGN";
        pcServiceTemplate.executeSql("CREATE TABLE " + raw + " (ID varchar(32))");
        try {
            String noDesign = answer(post("/je/db/db/doCheckTableInfo").param("tokenId", tokenId).param("tableCode", "JE_CORE_DB")
                    .param("pkValue", dbId)).getString("obj");
            assertTrue(noDesign.contains(raw));
            // The designed name is matched with a following < so it counts only as a whole entry
            // in the answer, not as part of a longer name.
            assertFalse(noDesign.contains(designed + "<"));
        } finally {
            // The raw table is dropped even when the assertions above fail.
            pcServiceTemplate.executeSql("DROP TABLE " + raw);
        }

        // whereSql carries just the designed table's name here, so it narrows the export to that
        // table.
        JSONObject exported = answer(post("/je/db/db/expDbExcel").param("tokenId", tokenId).param("tableCode", "JE_CORE_DB")
                .param("type", "TABLES").param("title", "表结构").param("whereSql", designed).param("fileName", marker + ".xls"));
        assertEquals("/JE/data/upload/tableinfo/" + marker + ".xls", exported.getString("obj"));
        // The answered path is relative to the web root, so it is joined to
        // JeFileUtil.webrootAbsPath to open the file.
        HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(JeFileUtil.webrootAbsPath + exported.getString("obj"))).getSheetAt(0);
        assertEquals("表结构", sheet.getRow(0).getCell(0).getStringCellValue());
        StringBuilder codes = new StringBuilder();
        // The third cell (index 2) of each row holds column codes. Missing rows and cells are
        // skipped, since POI returns null for them.
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            if (sheet.getRow(i) != null && sheet.getRow(i).getCell(2) != null) {
                codes.append(sheet.getRow(i).getCell(2).toString()).append(',');
            }
        }
        assertTrue(codes.toString().contains("D_NAME,"));
        // The designed table's key column, named the table code plus _ID, is exported along with
        // D_NAME.
        assertTrue(codes.toString().contains(designed + "_ID,"));
        // A file name that climbs out of the upload folder is refused with a message instead of
        // being written.
        JSONObject badName = answer(post("/je/db/db/expDbExcel").param("tokenId", tokenId).param("tableCode", "JE_CORE_DB")
                .param("type", "TABLES").param("title", "x").param("whereSql", designed).param("fileName", "../x.xls"));
        assertEquals("文件名不合法!", badName.getString("obj"));
    }

    private String saveDb(String url, String password) throws Exception {
        JSONObject saved = answer(post("/je/db/db/doSave").param("tokenId", tokenId).param("tableCode", "JE_CORE_DB").param("DB_DBTYPE_CODE", "mysql")
                .param("DB_ADDRESS", url).param("DB_USERNAME", "root").param("DB_PASSWORD", password));
        String id = saved.getJSONObject("obj").getString("JE_CORE_DB_ID");
        // The marker is written straight into the saved row, so removeDbEntries can find every
        // entry this test made.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_DB SET SY_FLAG=? WHERE JE_CORE_DB_ID=?", new Object[]{marker, id});
        return id;
    }
}
