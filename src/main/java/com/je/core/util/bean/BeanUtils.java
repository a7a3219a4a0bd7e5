/*
 * Loads and caches table descriptions: a resource-table bean carrying its column beans under
 * $TABLECOLUMNS$ and its key beans under $TABLEKEYS$. From these it derives primary key names and
 * tree templates, and it also turns submitted JSON records into DynaBeans. getResourceTable is the
 * entry point: on a TableCacheManager miss, loadResourceTable reads the registry tables through
 * the Spring-managed PCServiceTemplate and falls back to information_schema when the table, its
 * columns or its keys are not registered. Descriptions stay cached until clearCache or clearAll,
 * so registry edits are seen only after one of those. The description beans are built with
 * metaBean, which never starts a primary key lookup, because DynaBean's key lookup comes back into
 * this class.
 */
package com.je.core.util.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.je.cache.service.table.TableCacheManager;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.SpringContextHolder;

import net.sf.json.JSON;

/**
 * DynaBean 工具：资源表（表、列、键的描述）的读取与缓存、主键、树模板、前台提交数据的转换。
 * <p>
 * 资源表取自 JE_CORE_RESOURCETABLE（列 JE_CORE_TABLECOLUMN、键 JE_CORE_TABLEKEY），
 * 结果为一个 JE_CORE_RESOURCETABLE 的 DynaBean，另带 {@code $TABLECOLUMNS$}（列的 DynaBean 列表）
 * 和 {@code $TABLEKEYS$}（键的 DynaBean 列表），按表编码缓存在 TableCacheManager。
 * 表还没有登记为资源表时，按数据库中的表结构（information_schema）生成同样格式的描述。
 */
public class BeanUtils {

    /**
     * The shared instance handed out by getInstance; it holds no state itself, since descriptions
     * live in TableCacheManager.
     */
    private static final BeanUtils INSTANCE = new BeanUtils();

    /** 资源表的键 */
    public static final String KEY_TABLE_COLUMNS = "$TABLECOLUMNS$";
    /**
     * Key under which a description holds its list of key beans, each read through TABLEKEY_TYPE
     * and TABLEKEY_COLUMNCODE.
     */
    public static final String KEY_TABLE_KEYS = "$TABLEKEYS$";

    protected BeanUtils() {
    }

    public static BeanUtils getInstance() {
        return INSTANCE;
    }

    /* ------------------------------------------------------------------ 资源表 */

    /**
     * 取得资源表描述（带 $TABLECOLUMNS$、$TABLEKEYS$），先取缓存。表不存在时为null
     */
    public DynaBean getResourceTable(String tableCode) {
        // Blank codes return null before the cache is touched, so an empty key is never cached or
        // queried.
        if (tableCode == null || tableCode.trim().length() == 0) {
            return null;
        }
        DynaBean table = TableCacheManager.getCacheValue(tableCode);
        // Only found descriptions are cached; a table that does not exist is queried again on
        // every call.
        if (table == null) {
            table = loadResourceTable(tableCode);
            if (table != null) {
                TableCacheManager.putCache(tableCode, table);
            }
        }
        return table;
    }

    /**
     * 移除一个表的资源表缓存
     */
    public void clearCache(String tableCode) {
        TableCacheManager.removeCache(tableCode);
    }

    /**
     * 清空所有资源表缓存
     */
    public void clearAll() {
        TableCacheManager.clearAllCache();
    }

    /**
     * 表的主键字段
     */
    public String getPKeyFieldNames(String tableCode) {
        DynaBean table = getResourceTable(tableCode);
        if (table == null) {
            // An unknown table falls back to the naming convention, e.g. "ORDERS" gives
            // "ORDERS_ID".
            return tableCode + "_ID";
        }
        return getPKeyFieldNames(table);
    }

    /**
     * 资源表的主键字段：RESOURCETABLE_PKCODE，其次类型为 Primary 的键，其次类型为 ID 的列，最后按约定为 表编码_ID
     */
    @SuppressWarnings("unchecked")
    public String getPKeyFieldNames(DynaBean table) {
        // getStr returns "" for null, so this one length check covers both an unset and a blank
        // value.
        String pkCode = table.getStr("RESOURCETABLE_PKCODE");
        if (pkCode.length() > 0) {
            return pkCode;
        }
        List<DynaBean> keys = (List<DynaBean>) table.get(KEY_TABLE_KEYS);
        if (keys != null) {
            // The first Primary key with a column wins, so for a composite key that is the first
            // key bean in list order.
            for (DynaBean key : keys) {
                if ("Primary".equals(key.getStr("TABLEKEY_TYPE")) && key.getStr("TABLEKEY_COLUMNCODE").length() > 0) {
                    return key.getStr("TABLEKEY_COLUMNCODE");
                }
            }
        }
        List<DynaBean> columns = (List<DynaBean>) table.get(KEY_TABLE_COLUMNS);
        if (columns != null) {
            for (DynaBean column : columns) {
                // Columns are checked in list order, which for registered tables is
                // TABLECOLUMN_CLASSIFY then SY_ORDERINDEX.
                if ("ID".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    return column.getStr("TABLECOLUMN_CODE");
                }
            }
        }
        return table.getStr("RESOURCETABLE_TABLECODE") + "_ID";
    }

    /**
     * 资源表所有列的编码，逗号分隔（用作查询字段）
     */
    @SuppressWarnings("unchecked")
    public String getNames4Sql(DynaBean table) {
        // Columns A, B, C give "A,B,C"; with no column list the result is "".
        StringBuilder names = new StringBuilder();
        List<DynaBean> columns = (List<DynaBean>) table.get(KEY_TABLE_COLUMNS);
        if (columns != null) {
            for (DynaBean column : columns) {
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(column.getStr("TABLECOLUMN_CODE"));
            }
        }
        return names.toString();
    }

    /**
     * 表的列编码（大写），表不存在时为空集合
     */
    @SuppressWarnings("unchecked")
    public Set<String> getColumnCodes(String tableCode) {
        Set<String> codes = new HashSet<String>();
        DynaBean table = getResourceTable(tableCode);
        if (table != null && table.get(KEY_TABLE_COLUMNS) != null) {
            for (DynaBean column : (List<DynaBean>) table.get(KEY_TABLE_COLUMNS)) {
                // Upper-casing lets callers test membership regardless of the case stored in the
                // registry, e.g. "sy_parent" is returned as "SY_PARENT".
                codes.add(column.getStr("TABLECOLUMN_CODE").toUpperCase());
            }
        }
        return codes;
    }

    /**
     * 按资源表构建一个空的DynaBean：带表编码、主键字段编码，每一列的值为null
     */
    @SuppressWarnings("unchecked")
    public DynaBean getDynaBeanByResourceTable(DynaBean table) {
        // Passes false so the constructor does no lookup of its own; the key code is taken from
        // this description on the next line.
        DynaBean bean = new DynaBean(table.getStr("RESOURCETABLE_TABLECODE"), false);
        bean.set(DynaBean.KEY_PK_CODE, getPKeyFieldNames(table));
        List<DynaBean> columns = (List<DynaBean>) table.get(KEY_TABLE_COLUMNS);
        if (columns != null) {
            for (DynaBean column : columns) {
                // Every column becomes a key with a null value, so containsKey is true for each of
                // them before any value is set.
                bean.set(column.getStr("TABLECOLUMN_CODE"), null);
            }
        }
        return bean;
    }

    /* ------------------------------------------------------------------ 树模板 */

    /**
     * 表的树模板
     * @see #buildJSONTreeNodeTemplate(List)
     */
    @SuppressWarnings("unchecked")
    public JSONTreeNode getTreeTemplate(String tableCode) {
        DynaBean table = getResourceTable(tableCode);
        // An unknown table yields an empty column list, which gives a template with every
        // attribute null.
        List<DynaBean> columns = table == null ? new ArrayList<DynaBean>() : (List<DynaBean>) table.get(KEY_TABLE_COLUMNS);
        JSONTreeNode template = buildJSONTreeNodeTemplate(columns);
        // The id falls back to getPKeyFieldNames only when no column had an ID tree type or column
        // type, e.g. a table whose key is named only in RESOURCETABLE_PKCODE.
        if (template.getId() == null && table != null) {
            template.setId(getPKeyFieldNames(table));
        }
        return template;
    }

    /**
     * 按表的列构建树模板：模板的每个属性为对应的列编码。
     * <p>
     * 列的 TABLECOLUMN_TREETYPE 指明它是树节点的哪个属性：ID、TEXT、CODE、PARENT、NODEINFO、NODEINFOTYPE、
     * NODETYPE、NODEPATH、PARENTPATH、LAYER、ICON、ICONCLS、HREF、HREFTARGET、DISABLED、DESCRIPTION、ORDERINDEX
     * （NORMAL 或空为普通列）。没有指明的属性按平台约定补上：ID 为类型 ID 的列，PARENT 为 SY_PARENT，
     * NODETYPE 为 SY_NODETYPE，NODEPATH 为 SY_PATH，PARENTPATH 为 SY_PARENTPATH，LAYER 为 SY_LAYER，
     * ORDERINDEX 为 SY_ORDERINDEX；TEXT 为第一个以 _TEXT 或 NAME 结尾、CODE 为第一个以 CODE 结尾、
     * ICONCLS、NODEINFO、NODEINFOTYPE 为第一个以它结尾的非 SY_ 列。
     */
    public JSONTreeNode buildJSONTreeNodeTemplate(List<DynaBean> columns) {
        // The passes run in order of priority, and each later pass fills only attributes still
        // null, so an explicit TABLECOLUMN_TREETYPE beats every convention and the SY_ names beat
        // the unprefixed names and suffix guesses.
        JSONTreeNode template = new JSONTreeNode();
        if (columns == null) {
            return template;
        }
        for (DynaBean column : columns) {
            String code = column.getStr("TABLECOLUMN_CODE");
            // getStr gives "" for a missing tree type, so toUpperCase never sees null, and
            // lower-case values such as "text" are accepted.
            String treeType = column.getStr("TABLECOLUMN_TREETYPE").toUpperCase();
            if (code.length() == 0 || treeType.length() == 0 || "NORMAL".equals(treeType)) {
                continue;
            }
            // In this pass a later column with the same tree type overwrites an earlier one,
            // unlike the later passes, which keep the first match.
            setTemplateField(template, treeType, code);
        }
        for (DynaBean column : columns) {
            String code = column.getStr("TABLECOLUMN_CODE");
            if (code.length() == 0) {
                continue;
            }
            String upper = code.toUpperCase();
            // The id test stands apart from the else-if chain below, so one column can set the id
            // and one SY_ attribute in the same iteration.
            if (template.getId() == null && "ID".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                template.setId(code);
            }
            // Inside the chain a column fills at most one attribute, and matching uses the
            // upper-cased code, so sy_path still sets the node path.
            if (template.getParent() == null && "SY_PARENT".equals(upper)) {
                template.setParent(code);
            } else if (template.getNodeType() == null && "SY_NODETYPE".equals(upper)) {
                template.setNodeType(code);
            } else if (template.getNodePath() == null && "SY_PATH".equals(upper)) {
                template.setNodePath(code);
            } else if (template.getParentPath() == null && "SY_PARENTPATH".equals(upper)) {
                template.setParentPath(code);
            } else if (template.getLayer() == null && "SY_LAYER".equals(upper)) {
                template.setLayer(code);
            } else if (template.getOrderIndex() == null && "SY_ORDERINDEX".equals(upper)) {
                template.setOrderIndex(code);
            }
        }
        // 部门、角色、岗位及其树视图的树字段不带 SY_ 前缀：ID、TEXT、PARENT、NODETYPE、PATH、PARENTPATH、LAYER
        for (DynaBean column : columns) {
            String code = column.getStr("TABLECOLUMN_CODE");
            String upper = code.toUpperCase();
            // There is no empty-code check here; an empty code simply matches none of the names.
            if (template.getId() == null && "ID".equals(upper)) {
                template.setId(code);
            } else if (template.getText() == null && "TEXT".equals(upper)) {
                template.setText(code);
            } else if (template.getParent() == null && "PARENT".equals(upper)) {
                template.setParent(code);
            } else if (template.getNodeType() == null && "NODETYPE".equals(upper)) {
                template.setNodeType(code);
            } else if (template.getNodePath() == null && "PATH".equals(upper)) {
                template.setNodePath(code);
            } else if (template.getParentPath() == null && "PARENTPATH".equals(upper)) {
                template.setParentPath(code);
            } else if (template.getLayer() == null && "LAYER".equals(upper)) {
                template.setLayer(code);
            }
        }
        // _TEXT gets its own pass before the NAME/CODE pass so a _TEXT column wins wherever it
        // sits: with USER_NAME listed before DEPT_TEXT, the text is DEPT_TEXT.
        for (DynaBean column : columns) {
            String code = column.getStr("TABLECOLUMN_CODE");
            String upper = code.toUpperCase();
            // Skips system columns, any column ending in _ID and the id column itself, so none of
            // them can become the text or code.
            if (code.length() == 0 || upper.startsWith("SY_") || upper.endsWith("_ID") || code.equals(template.getId())) {
                continue;
            }
            if (template.getText() == null && upper.endsWith("_TEXT")) {
                template.setText(code);
            }
        }
        for (DynaBean column : columns) {
            String code = column.getStr("TABLECOLUMN_CODE");
            String upper = code.toUpperCase();
            if (code.length() == 0 || upper.startsWith("SY_") || upper.endsWith("_ID") || code.equals(template.getId())) {
                continue;
            }
            // These are plain suffix tests, so USERNAME and USER_NAME both qualify; a column taken
            // as text is not also tested for CODE in the same iteration.
            if (template.getText() == null && upper.endsWith("NAME")) {
                template.setText(code);
            } else if (template.getCode() == null && upper.endsWith("CODE")) {
                template.setCode(code);
            } else if (template.getIconCls() == null && upper.endsWith("ICONCLS")) {
                template.setIconCls(code);
            } else if (template.getNodeInfoType() == null && upper.endsWith("NODEINFOTYPE")) {
                template.setNodeInfoType(code);
            } else if (template.getNodeInfo() == null && upper.endsWith("NODEINFO")) {
                template.setNodeInfo(code);
            }
        }
        return template;
    }

    /**
     * Tree types outside this list are ignored without error.
     */
    private void setTemplateField(JSONTreeNode template, String treeType, String code) {
        if ("ID".equals(treeType)) {
            template.setId(code);
        } else if ("TEXT".equals(treeType)) {
            template.setText(code);
        } else if ("CODE".equals(treeType)) {
            template.setCode(code);
        } else if ("PARENT".equals(treeType)) {
            template.setParent(code);
        } else if ("NODEINFO".equals(treeType)) {
            template.setNodeInfo(code);
        } else if ("NODEINFOTYPE".equals(treeType)) {
            template.setNodeInfoType(code);
        } else if ("NODETYPE".equals(treeType)) {
            template.setNodeType(code);
        } else if ("NODEPATH".equals(treeType)) {
            template.setNodePath(code);
        } else if ("PARENTPATH".equals(treeType)) {
            template.setParentPath(code);
        } else if ("LAYER".equals(treeType)) {
            template.setLayer(code);
        } else if ("ICON".equals(treeType)) {
            template.setIcon(code);
        } else if ("ICONCLS".equals(treeType)) {
            template.setIconCls(code);
        } else if ("HREF".equals(treeType)) {
            template.setHref(code);
        } else if ("HREFTARGET".equals(treeType)) {
            template.setHrefTarget(code);
        } else if ("DISABLED".equals(treeType)) {
            template.setDisabled(code);
        } else if ("DESCRIPTION".equals(treeType)) {
            template.setDescription(code);
        } else if ("ORDERINDEX".equals(treeType)) {
            template.setOrderIndex(code);
        }
    }

    /* ------------------------------------------------------------------ 前台提交数据 */

    /**
     * 前台提交的修改记录（JSON数组）转为 DynaBean 列表，每个带表编码和主键字段编码（嵌套的JSON值存为JSON文本）
     */
    public List<DynaBean> buildUpdateList(String strData, String tableCode) {
        // Blank input returns an empty list without resolving the primary key.
        List<DynaBean> beans = new ArrayList<DynaBean>();
        if (strData == null || strData.trim().length() == 0) {
            return beans;
        }
        // Resolved once for all records; an unregistered table still gets tableCode_ID.
        String pkCode = getPKeyFieldNames(tableCode);
        for (HashMap record : JsonBuilder.getInstance().toJsonArray(strData)) {
            DynaBean bean = new DynaBean(tableCode, false);
            bean.set(DynaBean.KEY_PK_CODE, pkCode);
            for (Object entry : record.entrySet()) {
                Map.Entry<?, ?> field = (Map.Entry<?, ?>) entry;
                Object value = field.getValue();
                // Nested JSON objects or arrays are stored as their JSON text, e.g. {"a":1}, while
                // plain values are stored as parsed.
                bean.set(String.valueOf(field.getKey()), value instanceof JSON ? value.toString() : value);
            }
            beans.add(bean);
        }
        return beans;
    }

    /* ------------------------------------------------------------------ 读取 */

    private PCServiceTemplate getServiceTemplate() {
        // Fetched from the Spring context on each use; nothing is held in a field.
        return SpringContextHolder.getBean(PCServiceTemplate.class);
    }

    private DynaBean loadResourceTable(String tableCode) {
        PCServiceTemplate serviceTemplate = getServiceTemplate();
        // Registry lookup by table code, of which only the first matching row is used.
        List<Map> rows = serviceTemplate.queryMapBySql(
                "SELECT * FROM JE_CORE_RESOURCETABLE WHERE RESOURCETABLE_TABLECODE=?", new Object[]{tableCode});
        DynaBean table;
        List<DynaBean> columns;
        List<DynaBean> keys;
        if (!rows.isEmpty()) {
            table = toBean("JE_CORE_RESOURCETABLE", rows.get(0));
            String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
            // Ordering by classification and then SY_ORDERINDEX fixes the column order that
            // getPKeyFieldNames and the tree passes walk.
            columns = toBeans("JE_CORE_TABLECOLUMN", serviceTemplate.queryMapBySql(
                    "SELECT * FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID=? ORDER BY TABLECOLUMN_CLASSIFY,SY_ORDERINDEX",
                    new Object[]{tableId}));
            keys = toBeans("JE_CORE_TABLEKEY", serviceTemplate.queryMapBySql(
                    "SELECT * FROM JE_CORE_TABLEKEY WHERE TABLEKEY_RESOURCETABLE_ID=?", new Object[]{tableId}));
            // Columns and keys fall back to the live schema independently; e.g. registered columns
            // with no registered keys give registry columns plus database keys.
            if (columns.isEmpty()) {
                columns = loadDbColumns(serviceTemplate, tableCode);
            }
            if (keys.isEmpty()) {
                keys = loadDbKeys(serviceTemplate, tableCode);
            }
        } else {
            // information_schema filtered by DATABASE() limits the lookup to the connection's
            // current MySQL schema; no row means null is returned and nothing is cached.
            List<Map> dbTables = serviceTemplate.queryMapBySql(
                    "SELECT TABLE_NAME,TABLE_TYPE,TABLE_COMMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?",
                    new Object[]{tableCode});
            if (dbTables.isEmpty()) {
                return null;
            }
            Map dbTable = dbTables.get(0);
            columns = loadDbColumns(serviceTemplate, tableCode);
            keys = loadDbKeys(serviceTemplate, tableCode);
            table = metaBean("JE_CORE_RESOURCETABLE");
            table.set("RESOURCETABLE_TABLECODE", tableCode);
            // The table comment becomes the name, falling back to the code when the comment is
            // empty.
            table.set("RESOURCETABLE_TABLENAME", str(dbTable.get("TABLE_COMMENT")).length() > 0 ? str(dbTable.get("TABLE_COMMENT")) : tableCode);
            String type = "PT";
            // Views get type VIEW; otherwise a column named SY_PARENT in any case marks a TREE
            // table, and anything else is PT.
            if ("VIEW".equalsIgnoreCase(str(dbTable.get("TABLE_TYPE")))) {
                type = "VIEW";
            } else {
                for (DynaBean column : columns) {
                    if ("SY_PARENT".equalsIgnoreCase(column.getStr("TABLECOLUMN_CODE"))) {
                        type = "TREE";
                    }
                }
            }
            table.set("RESOURCETABLE_TYPE", type);
            table.set("RESOURCETABLE_ISCREATE", "1");
            // The loop does not stop at the first match, so with a composite primary key the last
            // Primary key column becomes RESOURCETABLE_PKCODE.
            for (DynaBean key : keys) {
                if ("Primary".equals(key.getStr("TABLEKEY_TYPE"))) {
                    table.set("RESOURCETABLE_PKCODE", key.getStr("TABLEKEY_COLUMNCODE"));
                }
            }
        }
        // Both lists are attached in either branch, so readers of the description find them
        // present, though possibly empty.
        table.set(KEY_TABLE_COLUMNS, columns);
        table.set(KEY_TABLE_KEYS, keys);
        return table;
    }

    /**
     * 数据库中表的列描述（不看资源表登记）
     */
    public List<DynaBean> getDbColumns(String tableCode) {
        // Bypasses both the cache and the registry, querying information_schema on every call.
        return loadDbColumns(getServiceTemplate(), tableCode);
    }

    /**
     * 按数据库中的表结构生成列描述
     */
    private List<DynaBean> loadDbColumns(PCServiceTemplate serviceTemplate, String tableCode) {
        List<Map> rows = serviceTemplate.queryMapBySql(
                "SELECT COLUMN_NAME,DATA_TYPE,CHARACTER_MAXIMUM_LENGTH,IS_NULLABLE,COLUMN_KEY,COLUMN_COMMENT FROM information_schema.COLUMNS "
                        + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", new Object[]{tableCode});
        List<DynaBean> columns = new ArrayList<DynaBean>();
        int index = 0;
        for (Map row : rows) {
            String code = str(row.get("COLUMN_NAME"));
            String dataType = str(row.get("DATA_TYPE")).toLowerCase();
            boolean primary = "PRI".equalsIgnoreCase(str(row.get("COLUMN_KEY")));
            Object lengthValue = row.get("CHARACTER_MAXIMUM_LENGTH");
            // CHARACTER_MAXIMUM_LENGTH is null for numeric and date types, giving 0 and an empty
            // TABLECOLUMN_LENGTH.
            long length = lengthValue instanceof Number ? ((Number) lengthValue).longValue() : 0L;
            DynaBean column = metaBean("JE_CORE_TABLECOLUMN");
            column.set("TABLECOLUMN_CODE", code);
            column.set("TABLECOLUMN_NAME", str(row.get("COLUMN_COMMENT")).length() > 0 ? str(row.get("COLUMN_COMMENT")) : code);
            column.set("TABLECOLUMN_TABLECODE", tableCode);
            // A primary key column is typed ID whatever its data type, which is what
            // getPKeyFieldNames and the tree template look for.
            column.set("TABLECOLUMN_TYPE", primary ? "ID" : columnType(dataType, length));
            column.set("TABLECOLUMN_LENGTH", length > 0 ? String.valueOf(length) : "");
            column.set("TABLECOLUMN_ISNULL", "YES".equalsIgnoreCase(str(row.get("IS_NULLABLE"))) ? "1" : "0");
            column.set("TABLECOLUMN_TREETYPE", "NORMAL");
            column.set("TABLECOLUMN_ISCREATE", "1");
            // Classification follows the SY_ prefix: SYS for system columns, PRO for the rest.
            column.set("TABLECOLUMN_CLASSIFY", code.toUpperCase().startsWith("SY_") ? "SYS" : "PRO");
            // The pre-increment makes the order 1-based, following ORDINAL_POSITION.
            column.set("SY_ORDERINDEX", ++index);
            columns.add(column);
        }
        return columns;
    }

    /**
     * 按数据库中的约束生成键描述（主键 Primary，外键 Foreign）
     */
    private List<DynaBean> loadDbKeys(PCServiceTemplate serviceTemplate, String tableCode) {
        List<Map> rows = serviceTemplate.queryMapBySql(
                "SELECT CONSTRAINT_NAME,COLUMN_NAME,REFERENCED_TABLE_NAME,REFERENCED_COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE "
                        + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", new Object[]{tableCode});
        List<DynaBean> keys = new ArrayList<DynaBean>();
        for (Map row : rows) {
            String constraint = str(row.get("CONSTRAINT_NAME"));
            String linkTable = str(row.get("REFERENCED_TABLE_NAME"));
            String type;
            // MySQL names the primary key constraint PRIMARY; other constraints are kept only when
            // they reference a table, so unique keys are skipped.
            if ("PRIMARY".equalsIgnoreCase(constraint)) {
                type = "Primary";
            } else if (linkTable.length() > 0) {
                type = "Foreign";
            } else {
                continue;
            }
            DynaBean key = metaBean("JE_CORE_TABLEKEY");
            key.set("TABLEKEY_CODE", constraint);
            key.set("TABLEKEY_TYPE", type);
            key.set("TABLEKEY_TABLECODE", tableCode);
            key.set("TABLEKEY_COLUMNCODE", str(row.get("COLUMN_NAME")));
            key.set("TABLEKEY_LINKTABLE", linkTable);
            key.set("TABLEKEY_LINECOLUMNCODE", str(row.get("REFERENCED_COLUMN_NAME")));
            key.set("TABLEKEY_ISCREATE", "1");
            keys.add(key);
        }
        return keys;
    }

    /**
     * 数据库列类型对应的平台列类型
     */
    private static String columnType(String dataType, long length) {
        if ("varchar".equals(dataType) || "char".equals(dataType)) {
            // Only these lengths map to a sized type, e.g. varchar(50) gives VARCHAR50 while
            // varchar(64) gives VARCHAR.
            if (length == 30 || length == 50 || length == 100 || length == 255 || length == 1000 || length == 4000) {
                return "VARCHAR" + length;
            }
            return "VARCHAR";
        }
        if ("int".equals(dataType) || "bigint".equals(dataType) || "smallint".equals(dataType)
                || "tinyint".equals(dataType) || "mediumint".equals(dataType)) {
            return "NUMBER";
        }
        if ("decimal".equals(dataType) || "double".equals(dataType) || "float".equals(dataType)) {
            return "FLOAT";
        }
        // Checked before the general text suffix, which would otherwise turn longtext into CLOB.
        if ("longtext".equals(dataType)) {
            return "BIGCLOB";
        }
        if (dataType.endsWith("text")) {
            return "CLOB";
        }
        if ("datetime".equals(dataType) || "timestamp".equals(dataType)) {
            return "DATETIME";
        }
        if ("date".equals(dataType)) {
            return "DATE";
        }
        // Any other type, e.g. blob or json, falls back to VARCHAR.
        return "VARCHAR";
    }

    private static List<DynaBean> toBeans(String tableCode, List<Map> rows) {
        List<DynaBean> beans = new ArrayList<DynaBean>();
        for (Map row : rows) {
            beans.add(toBean(tableCode, row));
        }
        return beans;
    }

    @SuppressWarnings("unchecked")
    private static DynaBean toBean(String tableCode, Map row) {
        DynaBean bean = metaBean(tableCode);
        // Row values are copied in after metaBean has set the table and key codes, with column
        // names used as keys exactly as returned by the query.
        bean.setBeanValues(row);
        return bean;
    }

    /**
     * 资源表、列、键这几张描述表的 DynaBean。主键按约定给出（不能再去读资源表，否则会循环读取）
     */
    private static DynaBean metaBean(String tableCode) {
        // Passes false so the constructor does not call lookupPkCode, which would go back through
        // getResourceTable.
        DynaBean bean = new DynaBean(tableCode, false);
        bean.set(DynaBean.KEY_PK_CODE, tableCode + "_ID");
        return bean;
    }

    private static String str(Object value) {
        // Maps null to "" so the string checks in this class need no null guards.
        return value == null ? "" : value.toString();
    }
}
