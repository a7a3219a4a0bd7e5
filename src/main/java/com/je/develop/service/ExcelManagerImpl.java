/*
 * Exports a query result to an .xls file and imports .xls sheets into platform tables as set up in
 * an import configuration. exp gathers rows from a stored procedure, a wrapped custom SQL or a
 * plain table, takes headers from the function's visible data columns and writes one text cell per
 * value. impData and impPreviewData both go through readGroup, which finds the configuration,
 * opens the file, maps each header to a field through fieldMap and collects the non-blank rows.
 * impData then inserts or updates those rows, while impPreviewData only returns them.
 * buildSheetInfo lists each sheet and its first row so headers can be chosen.
 */
package com.je.develop.service;

import com.je.core.constants.doc.JEFileType;
import cn.hutool.core.util.StrUtil;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.document.util.DiskFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Excel 导入导出服务（.xls）。
 * <p>
 * 导出：第一行为列名（功能中显示的列的名称，功能没有列时为查询结果的字段），其下每行一条数据；sheet 名为标题。
 * <p>
 * 导入配置：JE_CORE_EXCELGROUP（GROUPCODE，EXCELGROUP_FILE）下的每个 sheet 配置 JE_CORE_EXCELSHEET
 * （EXCELSHEET_SHEETNO 第几个 sheet，从 1 起，空时按配置的顺序；EXCELSHEET_HEADROW 列名所在行，从 1 起，默认 1；
 * EXCELSHEET_TABLECODE 导入的表）及其字段对应 JE_CORE_EXCELFIELD（EXCELFIELD_NAME 列名，EXCELFIELD_CODE 表的字段）。
 * sheet 没有配置字段时，列名按表的字段编码、字段名称或这张表的功能中列的名称对应。有列名对应不上时报错，不导入任何数据。
 * 列名行以下的每个非空行为一条数据：带主键且主键已存在的修改，其余新增。
 * 文件字段（EXCELGROUP_FILE、GROUPTEM_FILE）的值为 "文件名*路径"。
 */
@Component("excelManager")
public class ExcelManagerImpl implements ExcelManager {

    /** 不是表中数据的列类型 */
    private static final Set<String> SPECIAL_COLUMN_XTYPES = new HashSet<String>(Arrays.asList(
            "morecolumn", "actioncolumn", "markcolumn", "postilcolumn", "funceditcolumn"));

    /**
     * serviceTemplate reads and writes beans, pcServiceTemplate runs raw SQL returning row maps,
     * and jeFileManager maps the export path to a file.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private JeFileManager jeFileManager;

    @SuppressWarnings("rawtypes")
    @Override
    public void exp(String title, String expPath, String funcId, String tableCode, String styleType, String whereSql, String orderSql,
                    String queryType, String datasourceName, String procedureName, String queryParamStr, String queryParamValueStr, String dbSql) {
        // Null where and order become empty. Both are appended as-is after WHERE 1=1, so whereSql
        // must begin with AND and orderSql with ORDER BY.
        String where = StringUtil.getDefaultValue(whereSql, "");
        String order = StringUtil.getDefaultValue(orderSql, "");
        List<Map> rows;
        if ("procedure".equals(queryType)) {
            List<Object> params = new ArrayList<Object>();
            // Parameter values come from a JSON object keyed by the names in queryParamStr, in
            // that name order. A name missing from the JSON binds null, and empty names are
            // skipped. Example: names a,,b with values {a:1} give params [1, null].
            JSONObject values = StringUtil.isEmpty(queryParamValueStr) ? new JSONObject() : JSONObject.fromObject(queryParamValueStr);
            for (String name : StringUtil.getDefaultValue(queryParamStr, "").split(",")) {
                if (StringUtil.isNotEmpty(name)) {
                    params.add(values.optString(name, null));
                }
            }
            // One ? per parameter, so two parameters build CALL name(?,?).
            rows = pcServiceTemplate.queryMapBySql("CALL " + procedureName + "(" + StrUtil.repeatAndJoin("?", params.size(), ",") + ")", params.toArray());
        } else if ("sql".equals(queryType)) {
            // The custom SQL is wrapped as derived table T so the same where and order text apply
            // to it.
            rows = pcServiceTemplate.queryMapBySql("SELECT * FROM (" + dbSql + ") T WHERE 1=1" + where + order);
        } else {
            rows = pcServiceTemplate.queryMapBySql("SELECT * FROM " + tableCode + " WHERE 1=1" + where + order);
        }
        Map<String, String> columns = new LinkedHashMap<String, String>();
        // Visible columns of the function in display order; a null RESOURCECOLUMN_HIDDEN counts as
        // visible.
        for (DynaBean column : serviceTemplate.selectList("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?"
                + " AND (RESOURCECOLUMN_HIDDEN IS NULL OR RESOURCECOLUMN_HIDDEN<>'1') ORDER BY SY_ORDERINDEX", new Object[]{funcId}, null)) {
            // Columns of these types carry no table data and are left out of the export.
            if (!SPECIAL_COLUMN_XTYPES.contains(column.getStr("RESOURCECOLUMN_XTYPE"))) {
                columns.put(column.getStr("RESOURCECOLUMN_CODE"), column.getStr("RESOURCECOLUMN_NAME"));
            }
        }
        // Without function columns, the keys of the first row, in that map's order, serve as both
        // code and header. With no rows either, the sheet gets only an empty header row.
        if (columns.isEmpty() && !rows.isEmpty()) {
            for (Object key : rows.get(0).keySet()) {
                columns.put(String.valueOf(key), String.valueOf(key));
            }
        }
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet(StringUtil.isNotEmpty(title) ? title : "Sheet1");
        CellStyle headStyle = workbook.createCellStyle();
        Font bold = workbook.createFont();
        bold.setBold(true);
        headStyle.setFont(bold);
        // Row 0 holds the bold headers, so data starts at row 1.
        Row head = sheet.createRow(0);
        int col = 0;
        for (String name : columns.values()) {
            head.createCell(col++).setCellValue(name);
            // col was already advanced, so col - 1 is the cell just created.
            head.getCell(col - 1).setCellStyle(headStyle);
        }
        int rowIndex = 1;
        for (Map data : rows) {
            Row row = sheet.createRow(rowIndex++);
            col = 0;
            for (String code : columns.keySet()) {
                // Values are looked up by the exact column code. Null or absent values become
                // empty cells, and every cell is written as text, so numbers export as strings.
                Object value = data.get(code);
                row.createCell(col++).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
        // The export path is resolved to a platform file, which FileOutputStream overwrites.
        File file = jeFileManager.readFile(expPath, JEFileType.PLATFORM);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
            workbook.close();
        } catch (IOException e) {
            // Any IOException while writing becomes a PlatformException with
            // JE_CORE_EXCEL_EXP_ERROR.
            throw new PlatformException("Excel文件写入失败", PlatformExceptionEnum.JE_CORE_EXCEL_EXP_ERROR, e);
        }
    }

    @Override
    public void impData(String groupCode, String filePath, HttpServletRequest request, JSONObject returnObj) {
        // Null means readGroup has already put an error into returnObj; no counts are written in
        // that case.
        List<SheetData> sheets = readGroup(groupCode, filePath, returnObj);
        if (sheets == null) {
            return;
        }
        int insertCount = 0;
        int updateCount = 0;
        for (SheetData sheet : sheets) {
            // Primary key field of the target table, used to choose between update and insert.
            String pkCode = BeanUtils.getInstance().getPKeyFieldNames(sheet.tableCode);
            for (Map<String, String> values : sheet.rows) {
                DynaBean bean = new DynaBean(sheet.tableCode, true);
                bean.setBeanValues(values);
                String pkValue = values.get(pkCode);
                // Updates only when the row carries a key that already exists; a blank or unknown
                // key leads to an insert. All values are the formatted cell strings.
                if (StringUtil.isNotEmpty(pkValue) && serviceTemplate.selectOneByPk(sheet.tableCode, pkValue) != null) {
                    serviceTemplate.buildModelModifyInfo(bean);
                    serviceTemplate.update(bean);
                    updateCount++;
                } else {
                    serviceTemplate.buildModelCreateInfo(bean);
                    serviceTemplate.insert(bean);
                    insertCount++;
                }
            }
        }
        // Totals across all sheets.
        returnObj.put("insertCount", insertCount);
        returnObj.put("updateCount", updateCount);
    }

    /**
     * 预览的文件：temIds 中第一个模板配置所在的导入模板（JE_EXCEL_GROUPTEM）的文件，没有时为导入配置的文件
     */
    @Override
    public void impPreviewData(String groupCode, String temIds, HttpServletRequest request, JSONObject returnObj) {
        String file = null;
        if (StringUtil.isNotEmpty(temIds)) {
            // Only the first id is used: temIds t1,t2 looks up t1.
            DynaBean temConfig = serviceTemplate.selectOneByPk("JE_EXCEL_CONFIGTEMP", temIds.split(",")[0]);
            DynaBean groupTem = temConfig == null ? null : serviceTemplate.selectOneByPk("JE_EXCEL_GROUPTEM", temConfig.getStr("JE_EXCEL_GROUPTEM_ID"));
            // A missing template config, template or file value leaves file null, and readGroup
            // then falls back to the configuration's own file.
            file = groupTem == null ? null : filePath(groupTem.getStr("GROUPTEM_FILE"));
        }
        List<SheetData> sheets = readGroup(groupCode, file, returnObj);
        if (sheets == null) {
            return;
        }
        JSONArray data = new JSONArray();
        for (SheetData sheet : sheets) {
            JSONObject sheetObj = new JSONObject();
            sheetObj.put("tableCode", sheet.tableCode);
            // Rows are already maps from field code to value, exactly as they would be imported.
            sheetObj.put("rows", sheet.rows);
            data.add(sheetObj);
        }
        returnObj.put("sheets", data);
    }

    /**
     * 每个 sheet：序号（从 1 起）、名称、第一行的列名
     */
    @Override
    public JSONArray buildSheetInfo(String groupId, String temId) {
        String file;
        // A template id takes precedence over the configuration id.
        if (StringUtil.isNotEmpty(temId)) {
            DynaBean groupTem = serviceTemplate.selectOneByPk("JE_EXCEL_GROUPTEM", temId);
            file = groupTem == null ? null : filePath(groupTem.getStr("GROUPTEM_FILE"));
        } else {
            DynaBean group = serviceTemplate.selectOneByPk("JE_CORE_EXCELGROUP", groupId);
            file = group == null ? null : filePath(group.getStr("EXCELGROUP_FILE"));
        }
        JSONArray sheets = new JSONArray();
        // With no record or no file value, the result is an empty array. A path that does not
        // exist fails in open and is rethrown as a PlatformException.
        if (StringUtil.isEmpty(file)) {
            return sheets;
        }
        try (Workbook workbook = open(file)) {
            DataFormatter formatter = new DataFormatter();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                JSONObject sheetObj = new JSONObject();
                sheetObj.put("sheetNo", i + 1);
                sheetObj.put("name", sheet.getSheetName());
                JSONArray columns = new JSONArray();
                // Headers are read from the sheet's first existing row, not from
                // EXCELSHEET_HEADROW.
                Row head = sheet.getRow(sheet.getFirstRowNum());
                // getLastCellNum is one past the last cell, so the loop covers every cell; a
                // missing cell formats as an empty string.
                for (int c = 0; head != null && c < head.getLastCellNum(); c++) {
                    columns.add(formatter.formatCellValue(head.getCell(c)));
                }
                sheetObj.put("columns", columns);
                sheets.add(sheetObj);
            }
        } catch (IOException e) {
            throw new PlatformException("读取Excel文件失败", PlatformExceptionEnum.JE_CORE_ERROR, e);
        }
        return sheets;
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * 按导入配置读取文件中各 sheet 的数据（列名已换成表的字段）；出错时写入 returnObj 的 error 并返回 null
     *
     * @param filePath 文件的绝对路径，为空时取导入配置的文件
     */
    private List<SheetData> readGroup(String groupCode, String filePath, JSONObject returnObj) {
        // Each early return below writes error and returns null, so callers import nothing.
        DynaBean group = serviceTemplate.selectOne("JE_CORE_EXCELGROUP", " AND GROUPCODE=?", new Object[]{groupCode});
        if (group == null) {
            returnObj.put("error", "导入配置【" + groupCode + "】不存在!");
            return null;
        }
        // Sheet configs come in SY_ORDERINDEX order, and the position i also gives the default
        // sheet number.
        List<DynaBean> sheetConfigs = serviceTemplate.selectList("JE_CORE_EXCELSHEET", " AND JE_CORE_EXCELGROUP_ID=? ORDER BY SY_ORDERINDEX",
                new Object[]{group.getStr("JE_CORE_EXCELGROUP_ID")}, null);
        if (sheetConfigs.isEmpty()) {
            returnObj.put("error", "导入配置【" + groupCode + "】没有配置sheet!");
            return null;
        }
        String file = StringUtil.isNotEmpty(filePath) ? filePath : filePath(group.getStr("EXCELGROUP_FILE"));
        if (StringUtil.isEmpty(file) || !new File(file).isFile()) {
            returnObj.put("error", "导入的Excel文件不存在!");
            return null;
        }
        List<SheetData> result = new ArrayList<SheetData>();
        try (Workbook workbook = open(file)) {
            DataFormatter formatter = new DataFormatter();
            for (int i = 0; i < sheetConfigs.size(); i++) {
                DynaBean config = sheetConfigs.get(i);
                // Without EXCELSHEET_SHEETNO, the i-th config reads the i-th sheet; for example,
                // the third config reads sheet 3. Numbers are 1-based and checked against the
                // workbook.
                int sheetNo = config.getInt("EXCELSHEET_SHEETNO", i + 1);
                if (sheetNo < 1 || sheetNo > workbook.getNumberOfSheets()) {
                    returnObj.put("error", "Excel文件中没有第" + sheetNo + "个sheet!");
                    return null;
                }
                SheetData data = new SheetData(config.getStr("EXCELSHEET_TABLECODE"));
                Map<String, String> fieldMap = fieldMap(config);
                Sheet sheet = workbook.getSheetAt(sheetNo - 1);
                // The 1-based head row becomes a 0-based index, with values below 1 treated as 1,
                // so HEADROW 3 reads row index 2.
                Row head = sheet.getRow(Math.max(config.getInt("EXCELSHEET_HEADROW", 1), 1) - 1);
                List<String> codes = new ArrayList<String>();
                for (int c = 0; head != null && c < head.getLastCellNum(); c++) {
                    String name = formatter.formatCellValue(head.getCell(c)).trim();
                    // Headers are matched trimmed and upper-cased. A blank header maps to an empty
                    // code, which keeps the column position but skips its values. A non-blank
                    // header with no field aborts the whole read.
                    String code = name.isEmpty() ? "" : fieldMap.get(name.toUpperCase());
                    if (code == null) {
                        returnObj.put("error", "第" + sheetNo + "个sheet的列【" + name + "】在表【" + data.tableCode + "】中没有对应的字段!");
                        return null;
                    }
                    codes.add(code);
                }
                // Data starts on the row after the header. Without a header row, the start is past
                // the last row, so the sheet yields no rows.
                for (int r = head == null ? sheet.getLastRowNum() + 1 : head.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    Map<String, String> values = new LinkedHashMap<String, String>();
                    // Only as many cells as there were headers are read; a missing row gives no
                    // values.
                    for (int c = 0; row != null && c < codes.size(); c++) {
                        String value = formatter.formatCellValue(row.getCell(c));
                        // Blank cells are left out, so the map holds only fields that had a value.
                        if (!codes.get(c).isEmpty() && !value.isEmpty()) {
                            values.put(codes.get(c), value);
                        }
                    }
                    // Rows with no values at all are skipped.
                    if (!values.isEmpty()) {
                        data.rows.add(values);
                    }
                }
                result.add(data);
            }
        } catch (IOException e) {
            // Errors opening or reading the file are reported under error rather than thrown.
            returnObj.put("error", "读取Excel文件失败!");
            return null;
        }
        return result;
    }

    /**
     * 列名（大写）对应的表字段：sheet 配置了字段时按配置，否则按表的字段编码和字段名称
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> fieldMap(DynaBean sheetConfig) {
        Map<String, String> map = new HashMap<String, String>();
        // Configured names are keyed trimmed and upper-cased, so lookups in readGroup ignore case
        // and surrounding spaces.
        for (DynaBean field : serviceTemplate.selectList("JE_CORE_EXCELFIELD", " AND JE_CORE_EXCELSHEET_ID=?",
                new Object[]{sheetConfig.getStr("JE_CORE_EXCELSHEET_ID")}, null)) {
            map.put(field.getStr("EXCELFIELD_NAME", "").trim().toUpperCase(), field.getStr("EXCELFIELD_CODE"));
        }
        // Automatic matching is used only when the sheet has no configured fields; a single
        // configured field turns it off.
        if (map.isEmpty()) {
            DynaBean table = BeanUtils.getInstance().getResourceTable(sheetConfig.getStr("EXCELSHEET_TABLECODE"));
            // An unknown table yields no columns, so every non-blank header then fails to match.
            List<DynaBean> columns = table == null ? new ArrayList<DynaBean>() : (List<DynaBean>) table.get(BeanUtils.KEY_TABLE_COLUMNS);
            for (DynaBean column : columns) {
                String code = column.getStr("TABLECOLUMN_CODE");
                // Both the field code and its name map to the code, so a header may use either.
                map.put(code.toUpperCase(), code);
                if (StringUtil.isNotEmpty(column.getStr("TABLECOLUMN_NAME"))) {
                    map.put(column.getStr("TABLECOLUMN_NAME").trim().toUpperCase(), code);
                }
            }
            // 由这张表的功能导出的文件，列名是功能中列的名称
            for (DynaBean column : serviceTemplate.selectList("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID IN (SELECT JE_CORE_FUNCINFO_ID"
                    + " FROM JE_CORE_FUNCINFO WHERE FUNCINFO_TABLENAME=?)", new Object[]{sheetConfig.getStr("EXCELSHEET_TABLECODE")}, "RESOURCECOLUMN_CODE,RESOURCECOLUMN_NAME")) {
                // A function column name is added only when its code is a real field of the table.
                // Example: a function column USERNAME shown as Full name lets a header Full name
                // import into USERNAME.
                String code = map.get(column.getStr("RESOURCECOLUMN_CODE", "").toUpperCase());
                if (code != null && StringUtil.isNotEmpty(column.getStr("RESOURCECOLUMN_NAME"))) {
                    map.put(column.getStr("RESOURCECOLUMN_NAME").trim().toUpperCase(), code);
                }
            }
        }
        return map;
    }

    /**
     * 文件字段的值（文件名*路径）中文件的绝对路径
     */
    private static String filePath(String fileValue) {
        if (StringUtil.isEmpty(fileValue)) {
            return null;
        }
        String path = fileValue.contains("*") ? fileValue.split("\\*")[1] : fileValue;
        // The relative path is joined to the platform base path with no separator added.
        return DiskFileUtil.getBasePath(JEFileType.PLATFORM) + path;
    }

    /**
     * The whole .xls (HSSF) workbook is loaded into memory, so the stream can be closed while the
     * workbook stays usable.
     */
    private static Workbook open(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new HSSFWorkbook(in);
        }
    }

    /** 一个 sheet 的数据：导入的表及各行（字段 → 值） */
    private static final class SheetData {
        /**
         * Target table from the sheet config. readGroup fills rows in sheet order, one map per
         * non-blank row.
         */
        private final String tableCode;
        private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        private SheetData(String tableCode) {
            this.tableCode = tableCode;
        }
    }
}
