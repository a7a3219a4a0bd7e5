/*
 * Keeps a function's grid columns and form fields in step with the columns of its table. impl
 * compares the existing codes case-insensitively with the table's columns and inserts rows built
 * by FuncConfigBuilder after the current highest order index. doSync first deletes imported rows
 * whose code has disappeared, then calls impl. buildDefault and getTreeTableCodes work on a single
 * bean and share no state with the import path.
 */
package com.je.develop.service;

import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 功能列服务。
 * <p>
 * 导入（impl）：功能表中还没有对应列（字段）的表列，各建一个功能列和一个功能字段（主键和 SY_ 系统列隐藏），排在已有的之后。
 * 同步（doSync）：先删去由表列导入（IFIMPL 为 1）、而表中已没有该列的功能列和字段（特殊列、查询列除外），再导入。
 */
@Component("resColumnManager")
public class ResColumnManagerImpl implements ResColumnManager {

    private static final String FUNC_TABLE = "JE_CORE_FUNCINFO";

    /** 特殊列的默认编码和名称：类型、编码、名称 */
    private static final String[][] SPECIAL_COLUMNS = {
            {"morecolumn", "MORECOLUMN", "更多"},
            {"actioncolumn", "ACTIONCOLUMN", "操作"},
            {"markcolumn", "SY__MARK", "标记"},
            {"postilcolumn", "SY__POSTIL", "批注"},
            {"funceditcolumn", "SY_FUNCEDIT", "编辑标记"}};

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private StaticizeManager staticizeManager;

    @Override
    public String impl(DynaBean funcInfo) {
        // A null funcInfo, an empty table name or a table that cannot be resolved all return the
        // failure JSON. Success returns "".
        DynaBean table = funcInfo == null || StringUtil.isEmpty(funcInfo.getStr("FUNCINFO_TABLENAME")) ? null
                : BeanUtils.getInstance().getResourceTable(funcInfo.getStr("FUNCINFO_TABLENAME"));
        if (table == null) {
            return JsonBuilder.getInstance().returnFailureJson("\"功能表不存在，不能导入列!\"");
        }
        String funcId = funcInfo.getStr("JE_CORE_FUNCINFO_ID");
        // FUNCINFO_PKNAME, when set, overrides the table's own primary key names.
        String pkCode = StringUtil.getDefaultValue(funcInfo.getStr("FUNCINFO_PKNAME"), BeanUtils.getInstance().getPKeyFieldNames(table));
        // Codes are upper-cased so that matching ignores case. Columns and fields are checked
        // separately, so a code that lacks only a field gets only a field.
        Set<String> columnCodes = codes("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN_", funcId);
        Set<String> fieldCodes = codes("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_", funcId);
        // New rows are numbered after the current maximum. Example: a max of 7 gives 8, 9 and so
        // on. A function with no rows starts at 1.
        int columnIndex = maxOrder("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN_", funcId);
        int fieldIndex = maxOrder("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_", funcId);
        for (DynaBean tableColumn : tableColumns(table)) {
            String code = tableColumn.getStr("TABLECOLUMN_CODE");
            boolean pk = code.equalsIgnoreCase(pkCode);
            // The key column is always hidden, and so is any SY_ column. Example: SY_CREATETIME is
            // hidden but is not the key.
            boolean hidden = pk || code.toUpperCase().startsWith("SY_");
            if (!columnCodes.contains(code.toUpperCase())) {
                // The index is incremented only when a row is inserted, so the new rows are
                // numbered without gaps.
                serviceTemplate.insert(FuncConfigBuilder.column(serviceTemplate, funcId, tableColumn, pk, hidden, ++columnIndex));
            }
            if (!fieldCodes.contains(code.toUpperCase())) {
                serviceTemplate.insert(FuncConfigBuilder.field(serviceTemplate, funcId, tableColumn, pk, hidden, ++fieldIndex));
            }
        }
        staticizeManager.clearFuncAllStatize(funcInfo.getStr("FUNCINFO_FUNCCODE"), true);
        return "";
    }

    /**
     * dynaBean 带 RESOURCECOLUMN_FUNCINFO_ID（所属功能）
     */
    @Override
    public void doSync(DynaBean dynaBean) {
        // If the owning function is missing, nothing happens, not even an import.
        DynaBean funcInfo = serviceTemplate.selectOneByPk(FUNC_TABLE, dynaBean.getStr("RESOURCECOLUMN_FUNCINFO_ID"));
        if (funcInfo == null) {
            return;
        }
        DynaBean table = BeanUtils.getInstance().getResourceTable(funcInfo.getStr("FUNCINFO_TABLENAME"));
        // With no resolvable table, pruning is skipped. impl then returns its failure text, which
        // doSync ignores.
        if (table != null) {
            Set<String> tableCodes = new HashSet<String>();
            for (DynaBean tableColumn : tableColumns(table)) {
                tableCodes.add(tableColumn.getStr("TABLECOLUMN_CODE").toUpperCase());
            }
            // 查询列（OTHERCONFIG 带 noWhereSql，本不在表中）及其字段保留
            for (DynaBean queryColumn : serviceTemplate.selectList("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?"
                    + " AND RESOURCECOLUMN_OTHERCONFIG LIKE '%noWhereSql%'", new Object[]{funcInfo.getStr("JE_CORE_FUNCINFO_ID")}, "RESOURCECOLUMN_CODE")) {
                // Adding these codes keeps the query columns and any fields that share their
                // codes.
                tableCodes.add(queryColumn.getStr("RESOURCECOLUMN_CODE", "").toUpperCase());
            }
            // removeStale touches only rows with IFIMPL '1' and skips the special xtypes, so
            // hand-added and special rows survive.
            removeStale("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN_", funcInfo.getStr("JE_CORE_FUNCINFO_ID"), tableCodes);
            removeStale("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_", funcInfo.getStr("JE_CORE_FUNCINFO_ID"), tableCodes);
        }
        impl(funcInfo);
    }

    /**
     * 特殊列：编码、名称按类型补齐，不由表列导入，宽度 40，排在最前
     */
    @Override
    public void buildDefault(DynaBean dynaBean) {
        String xtype = dynaBean.getStr("RESOURCECOLUMN_XTYPE");
        for (String[] special : SPECIAL_COLUMNS) {
            // The xtype match ignores case. An unknown xtype gets no code or name but still
            // receives the defaults below.
            if (special[0].equalsIgnoreCase(xtype)) {
                setIfEmpty(dynaBean, "RESOURCECOLUMN_CODE", special[1]);
                setIfEmpty(dynaBean, "RESOURCECOLUMN_NAME", special[2]);
            }
        }
        setIfEmpty(dynaBean, "RESOURCECOLUMN_WIDTH", "40");
        setIfEmpty(dynaBean, "RESOURCECOLUMN_HIDDEN", "0");
        setIfEmpty(dynaBean, "RESOURCECOLUMN_ALIGN", "center");
        setIfEmpty(dynaBean, "RESOURCECOLUMN_SYSMODE", "CP");
        setIfEmpty(dynaBean, "SY_ORDERINDEX", "0");
        // These are always overwritten. IFIMPL "0" keeps doSync from ever pruning special columns.
        dynaBean.set("RESOURCECOLUMN_IFIMPL", "0");
        dynaBean.set("RESOURCECOLUMN_ISPK", "0");
        dynaBean.set("RESOURCECOLUMN_LAZYLOAD", "0");
        dynaBean.set("RESOURCECOLUMN_ALLOWEDIT", "0");
    }

    /**
     * FUNCINFO_FUNCDICCONFIG 为 JSON 数组，每项的 ddCode 为字典编码；树形字典（TREE）的项在 JE_CORE_DICTIONARYITEM 中
     */
    @Override
    public List<String> getTreeTableCodes(DynaBean funcInfo) {
        Set<String> tableCodes = new LinkedHashSet<String>();
        // A null funcInfo, an empty config or invalid JSON all give an empty list instead of an
        // error.
        String config = funcInfo == null ? "" : funcInfo.getStr("FUNCINFO_FUNCDICCONFIG");
        JSONArray items;
        try {
            items = StringUtil.isEmpty(config) ? new JSONArray() : JSONArray.fromObject(config);
        } catch (JSONException e) {
            items = new JSONArray();
        }
        for (Object item : items) {
            // Items that are not objects, and items without a ddCode, are skipped.
            String ddCode = item instanceof JSONObject ? ((JSONObject) item).optString("ddCode") : "";
            if (StringUtil.isNotEmpty(ddCode) && serviceTemplate.selectCount("JE_CORE_DICTIONARY",
                    " AND DICTIONARY_DDCODE=? AND DICTIONARY_DDTYPE='TREE'", ddCode) > 0) {
                // The LinkedHashSet removes duplicates, so the result is either empty or just
                // JE_CORE_DICTIONARYITEM. For example, two tree dictionaries still give one entry.
                tableCodes.add("JE_CORE_DICTIONARYITEM");
            }
        }
        return new ArrayList<String>(tableCodes);
    }

    private Set<String> codes(String tableCode, String prefix, String funcId) {
        Set<String> codes = new HashSet<String>();
        for (DynaBean row : serviceTemplate.selectList(tableCode, " AND " + prefix + "FUNCINFO_ID=?", new Object[]{funcId}, prefix + "CODE")) {
            // Only the code column is loaded. A null code is stored as "".
            codes.add(row.getStr(prefix + "CODE", "").toUpperCase());
        }
        return codes;
    }

    @SuppressWarnings("rawtypes")
    private int maxOrder(String tableCode, String prefix, String funcId) {
        List<Map> max = pcServiceTemplate.queryMapBySql("SELECT MAX(SY_ORDERINDEX) AS MAXINDEX FROM " + tableCode + " WHERE " + prefix + "FUNCINFO_ID=?", new Object[]{funcId});
        Object value = max.isEmpty() ? null : max.get(0).get("MAXINDEX");
        // MAX over no rows yields null, which becomes 0. Any value that is not a Number also
        // becomes 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private void removeStale(String tableCode, String prefix, String funcId, Set<String> tableCodes) {
        for (DynaBean row : serviceTemplate.selectList(tableCode, " AND " + prefix + "FUNCINFO_ID=? AND " + prefix + "IFIMPL='1'", new Object[]{funcId}, null)) {
            // A null XTYPE is not special, so such a row can be deleted.
            if (!tableCodes.contains(row.getStr(prefix + "CODE", "").toUpperCase()) && !isSpecial(row.getStr(prefix + "XTYPE"))) {
                serviceTemplate.delete(row);
            }
        }
    }

    private static boolean isSpecial(String xtype) {
        for (String[] special : SPECIAL_COLUMNS) {
            if (special[0].equalsIgnoreCase(xtype)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<DynaBean> tableColumns(DynaBean table) {
        List<DynaBean> columns = (List<DynaBean>) table.get(BeanUtils.KEY_TABLE_COLUMNS);
        // A table without a column list gives an empty list, so the callers' loops do nothing.
        return columns == null ? new ArrayList<DynaBean>() : columns;
    }

    private static void setIfEmpty(DynaBean bean, String key, String value) {
        // Only empty values are replaced; values already present are kept.
        if (StringUtil.isEmpty(bean.getStr(key))) {
            bean.set(key, value);
        }
    }
}
