/*
 * Builds unsaved DynaBean rows for one table column: a function grid column and a form field.
 * config fills the values both share under the given table prefix, and column and field then add
 * their own fixed defaults. Callers supply the order index and the primary-key and hidden flags,
 * and they insert the returned bean themselves.
 */
package com.je.develop.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;

/**
 * 由功能表的列生成功能的列（JE_CORE_RESOURCECOLUMN）和字段（JE_CORE_RESOURCEFIELD）配置：新建功能（FunInfoManagerImpl）
 * 和导入、同步功能列（ResColumnManagerImpl）共用。
 */
final class FuncConfigBuilder {

    /**
     * Only static helpers; instances are never created.
     */
    private FuncConfigBuilder() {
    }

    /**
     * Only the code, name, primary-key flag, hidden flag and order come from the arguments. Every
     * other grid setting starts at the same fixed default: feature switches are "0", width is 80,
     * alignment is left, the xtype is uxcolumn and blank values are allowed.
     */
    static DynaBean column(PCDynaServiceTemplate serviceTemplate, String funcId, DynaBean tableColumn, boolean pk, boolean hidden, int index) {
        DynaBean column = config(serviceTemplate, "JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN_", funcId, tableColumn, pk, hidden, index);
        column.set("RESOURCECOLUMN_QUICKQUERY", "0");
        column.set("RESOURCECOLUMN_WIDTH", "80");
        column.set("RESOURCECOLUMN_CONVERSION", "0");
        column.set("RESOURCECOLUMN_HIGHLIGHTING", "0");
        column.set("RESOURCECOLUMN_HYPERLINK", "0");
        column.set("RESOURCECOLUMN_ISDD", "0");
        column.set("RESOURCECOLUMN_MERGE", "0");
        column.set("RESOURCECOLUMN_LOCKED", "0");
        column.set("RESOURCECOLUMN_MORECOLUMN", "0");
        column.set("RESOURCECOLUMN_ENABLEICON", "0");
        column.set("RESOURCECOLUMN_LAZYLOAD", "0");
        column.set("RESOURCECOLUMN_ALIGN", "left");
        column.set("RESOURCECOLUMN_ORDER", "0");
        column.set("RESOURCECOLUMN_INDEX", "0");
        column.set("RESOURCECOLUMN_ALLOWBLANK", "1");
        column.set("RESOURCECOLUMN_QUERYTYPE", "no");
        column.set("RESOURCECOLUMN_XTYPE", "uxcolumn");
        column.set("RESOURCECOLUMN_ALLOWEDIT", "0");
        return column;
    }

    static DynaBean field(PCDynaServiceTemplate serviceTemplate, String funcId, DynaBean tableColumn, boolean pk, boolean hidden, int index) {
        DynaBean field = config(serviceTemplate, "JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_", funcId, tableColumn, pk, hidden, index);
        field.set("RESOURCEFIELD_DISABLED", "0");
        // A field is required ("0") when it is the primary key or when TABLECOLUMN_ISNULL is
        // exactly "0". A null or any other ISNULL value leaves it optional. For example, a
        // nullable non-key column gets "1", and a key column gets "0" whatever its ISNULL says.
        field.set("RESOURCEFIELD_ALLOWBLANK", pk || "0".equals(tableColumn.getStr("TABLECOLUMN_ISNULL")) ? "0" : "1");
        field.set("RESOURCEFIELD_EDITABLE", "0");
        field.set("RESOURCEFIELD_COLSPAN", 1);
        field.set("RESOURCEFIELD_ROWSPAN", 1);
        field.set("RESOURCEFIELD_XTYPE", fieldXtype(tableColumn.getStr("TABLECOLUMN_TYPE")));
        field.set("RESOURCEFIELD_READONLY", "0");
        field.set("RESOURCEFIELD_FIELDLAZY", "0");
        return field;
    }

    /**
     * 表的列对应的列（字段）配置中两者共有的部分：功能、编码、名称、主键、隐藏、系统模式、排序和创建信息
     *
     * @param prefix 配置表字段的前缀（RESOURCECOLUMN_ / RESOURCEFIELD_）
     */
    private static DynaBean config(PCDynaServiceTemplate serviceTemplate, String tableCode, String prefix, String funcId, DynaBean tableColumn, boolean pk, boolean hidden, int index) {
        DynaBean config = new DynaBean(tableCode, false);
        // Tells the bean that its key field is tableCode + "_ID", for example
        // JE_CORE_RESOURCECOLUMN_ID. The key value itself is not set here.
        config.set(DynaBean.KEY_PK_CODE, tableCode + "_ID");
        config.set(prefix + "FUNCINFO_ID", funcId);
        config.set(prefix + "CODE", tableColumn.getStr("TABLECOLUMN_CODE"));
        // When the table column has no name, its code is used as the name.
        config.set(prefix + "NAME", tableColumn.getStr("TABLECOLUMN_NAME", tableColumn.getStr("TABLECOLUMN_CODE")));
        config.set(prefix + "NAME_EN", "");
        // IFIMPL "1" marks the row as imported from a table column. ResColumnManagerImpl.doSync
        // only prunes rows that carry this mark.
        config.set(prefix + "IFIMPL", "1");
        config.set(prefix + "ISPK", pk ? "1" : "0");
        config.set(prefix + "HIDDEN", hidden ? "1" : "0");
        config.set(prefix + "SYSMODE", "CP");
        config.set(prefix + "DESCRIPTION", "");
        // SY_ORDERINDEX has no prefix because both config tables use the same column. The caller's
        // index decides where the row sorts.
        config.set("SY_ORDERINDEX", index);
        config.set("SY_FLAG", "1");
        // Called after all values are set, so the stamped bean is complete when it is returned.
        serviceTemplate.buildModelCreateInfo(config);
        return config;
    }

    /**
     * 表单字段类型按列类型：数值 numberfield，日期 datefield，日期时间 datetimefield，大文本 textarea，其余 textfield
     */
    private static String fieldXtype(String columnType) {
        // A null type is treated as empty and ends at textfield. Upper-casing makes every check
        // below case-insensitive.
        String type = columnType == null ? "" : columnType.toUpperCase();
        // This is a prefix match, so "number" becomes "NUMBER" and returns numberfield, as does
        // any type text that starts with FLOAT.
        if (type.startsWith("NUMBER") || type.startsWith("FLOAT")) {
            return "numberfield";
        }
        // This is an exact match. "DATETIME" fails it and is caught by the next check.
        if ("DATE".equals(type)) {
            return "datefield";
        }
        if ("DATETIME".equals(type)) {
            return "datetimefield";
        }
        // This is a suffix match, so both "CLOB" and "NCLOB" give textarea.
        if (type.endsWith("CLOB")) {
            return "textarea";
        }
        return "textfield";
    }
}
