/*
 * Round-trips a throwaway table through the Excel endpoints. Setup creates a table with two
 * commented columns, registers a function over it, inserts two rows, and adds an import group and
 * sheet config whose id and code are both the table name. The test exports the rows and checks the
 * workbook, empties the table, and imports the file back through a group template. It then points
 * the group at a workbook with an unknown column and checks the sheet info and the preview's
 * refusal. Teardown removes the function, the template, sheet and group rows, and the table, and
 * clears the bean cache for its name.
 */
package com.je.develop.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.BeanUtils;
import com.je.develop.service.FunInfoManager;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;
import com.je.test.TestFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Excel (/je/develop/excel): a function's rows exported to .xls and imported back into its table by an import config;
 * a sheet with a column the table lacks is refused with the import's own message.
 */
public class ExcelControllerTest extends ContextTest {

    private static final String URL = "/je/develop/excel/";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private FunInfoManager funInfoManager;
    @Autowired
    private JeFileManager jeFileManager;

    /**
     * The name is unique for each instance through nanoTime, and it also serves as the group's id
     * and code and the sheet's id.
     */
    private final String table = "TX" + System.nanoTime();
    private String funcId;
    private String groupId;

    @Before
    public void tableFunctionAndImportConfig() {
        // The column comments 名称 and 数量 are what the export writes as header cells, as the test
        // checks.
        pcServiceTemplate.executeSql("CREATE TABLE " + table + " (" + table + "_ID varchar(32) NOT NULL PRIMARY KEY,"
                + " X_NAME varchar(50) COMMENT '名称', X_NUM int COMMENT '数量')");
        // Drops any cached entry for this table name before a function is built on the new table.
        BeanUtils.getInstance().clearCache(table);
        funcId = TestFunctions.create(serviceTemplate, funInfoManager, table, table).getStr("JE_CORE_FUNCINFO_ID");
        pcServiceTemplate.executeSql("INSERT INTO " + table + " VALUES ('a','甲',3),('b','乙',5)");
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_EXCELGROUP (JE_CORE_EXCELGROUP_ID,GROUPCODE,GROUPNAME) VALUES (?,?,'导入')", new Object[]{table, table});
        // Sheet number 1 of the group's workbook is mapped to the test table.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_EXCELSHEET (JE_CORE_EXCELSHEET_ID,JE_CORE_EXCELGROUP_ID,EXCELSHEET_SHEETNO,EXCELSHEET_TABLECODE)"
                + " VALUES (?,?,1,?)", new Object[]{table, table, table});
        groupId = table;
    }

    @After
    public void removeRows() {
        funInfoManager.removeFuncInfoById(funcId);
        pcServiceTemplate.executeSql("DELETE FROM JE_EXCEL_GROUPTEM WHERE GROUPCODE=?", new Object[]{table});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_EXCELSHEET WHERE JE_CORE_EXCELGROUP_ID=?", new Object[]{groupId});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_EXCELGROUP WHERE GROUPCODE=?", new Object[]{table});
        pcServiceTemplate.executeSql("DROP TABLE IF EXISTS " + table);
        BeanUtils.getInstance().clearCache(table);
    }

    @Test
    public void rowsExportedToXlsAreImportedBackAndAWrongColumnIsRefused() throws Exception {
        String token = adminToken();
        // X_NUM descending puts (乙,5) before (甲,3); with the header in row 0 that gives 乙 in row 1
        // and 甲 in row 2, so the last row index is 2.
        String path = answer(post(URL + "exp").param("tokenId", token).param("tableCode", table).param("funcId", funcId).param("fileName", "订单.xls")
                .param("title", "订单").param("orderSql", " ORDER BY X_NUM DESC")).getString("obj");
        File file = jeFileManager.readFile(path, JEFileType.PLATFORM);
        try (InputStream in = new FileInputStream(file); Workbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("订单");
            assertEquals("名称", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("数量", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("甲", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
        }

        // The table is emptied so the rows counted after the import can only have come from the
        // file.
        pcServiceTemplate.executeSql("DELETE FROM " + table);
        // GROUPTEM_FILE takes the form "display name*stored path"; saving this template row for
        // the group imports the file into the table.
        answer(post(URL + "doSave").param("tokenId", token).param("tableCode", "JE_EXCEL_GROUPTEM").param("GROUPCODE", table)
                .param("GROUPTEM_FILE", "订单.xls*" + path));
        // The count is 2 only if both rows came back with their exact names and numbers.
        assertEquals(2L, serviceTemplate.selectCount(table, " AND ((X_NAME='甲' AND X_NUM=3) OR (X_NAME='乙' AND X_NUM=5))"));

        String bad = "/JE/data/upload/" + table + ".xls";
        try (Workbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(jeFileManager.readFile(bad, JEFileType.PLATFORM))) {
            Row head = workbook.createSheet("订单").createRow(0);
            head.createCell(0).setCellValue("名称");
            head.createCell(1).setCellValue("不存在");
            workbook.createSheet().createRow(0).createCell(0).setCellValue("x");
            workbook.write(out);
        }
        // The group's file now points at the bad workbook, in the same "name*path" form.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_EXCELGROUP SET EXCELGROUP_FILE=? WHERE GROUPCODE=?", new Object[]{"bad.xls*" + bad, table});
        // loadSheetInfo lists the header cells of the group's first sheet as its columns.
        assertEquals("[\"名称\",\"不存在\"]", JSON.parseArray(body(post(URL + "loadSheetInfo").param("tokenId", token).param("groupId", groupId)))
                .getJSONObject(0).getJSONArray("columns").toJSONString());
        com.alibaba.fastjson.JSONObject refused = answer(post(URL + "doPreviewData").param("tokenId", token).param("groupCode", table));
        assertFalse(refused.getBooleanValue("success"));
        // The refusal names the sheet by number, the column that has no field, and the table.
        assertEquals("第1个sheet的列【不存在】在表【" + table + "】中没有对应的字段!", refused.getString("obj"));
        jeFileManager.deleteFile(bad, JEFileType.PLATFORM);
        // The exported file read back above is deleted as well.
        file.delete();
    }
}
