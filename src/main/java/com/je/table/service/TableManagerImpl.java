/*
 * Keeps the resource-table registry and the MySQL schema in step. Metadata is first written with
 * ISCREATE=0 by doSave, copy and addColumns. createTable or updateTable then read it through
 * metaList and build one CREATE TABLE or one ALTER TABLE. markCreated then sets every ISCREATE
 * flag and resets OLDCODE and OLDTABLECODE to the current codes; those OLD fields are the state
 * shared between an edit and the next update, naming the database object still to be renamed.
 * Import, view and sync paths go the other way, reading database structure through BeanUtils and
 * PCDataService into rows marked as created.
 */
package com.je.table.service;

import com.je.cache.service.table.DynaCacheManager;
import com.je.core.entity.extjs.DbIndex;
import com.je.core.entity.extjs.DbModel;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDataService;
import com.je.core.service.PCDynaBeanTemplate;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DataBaseUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 资源表服务的实现（MySQL）。
 * <p>
 * 资源表（JE_CORE_RESOURCETABLE，树形：模块 MODULE 下为表 PT、树形表 TREE、视图 VIEW）的列、键、索引登记在
 * JE_CORE_TABLECOLUMN、JE_CORE_TABLEKEY、JE_CORE_TABLEINDEX，ISCREATE=1 表示已在数据库中创建。
 * 创建表按登记信息生成 CREATE TABLE；更新表按未创建的列、改过编码（OLDCODE）或类型的列、未创建的键和索引生成一条 ALTER TABLE。
 * 表结构变化后清除该表的资源表缓存与模型缓存，通用的增删改查随即按新结构工作。
 */
@Component("tableManager")
public class TableManagerImpl implements TableManager {

    private static final String TABLE = "JE_CORE_RESOURCETABLE";
    private static final String COLUMN = "JE_CORE_TABLECOLUMN";
    private static final String KEY = "JE_CORE_TABLEKEY";
    private static final String INDEX = "JE_CORE_TABLEINDEX";

    /** 修改信息列：编码、名称、类型 */
    private static final String[][] UPDATE_COLUMNS = {{"SY_MODIFYTIME", "修改时间", "DATETIME"},
            {"SY_MODIFYUSER", "修改人编码", "VARCHAR50"}, {"SY_MODIFYUSERID", "修改人主键", "VARCHAR50"},
            {"SY_MODIFYUSERNAME", "修改人", "VARCHAR100"}, {"SY_MODIFYORG", "修改部门编码", "VARCHAR50"},
            {"SY_MODIFYORGID", "修改部门主键", "VARCHAR50"}, {"SY_MODIFYORGNAME", "修改部门", "VARCHAR100"}};
    /** 登记信息列 */
    private static final String[][] CREATE_COLUMNS = {{"SY_CREATETIME", "登记时间", "DATETIME"},
            {"SY_CREATEUSER", "登记人编码", "VARCHAR50"}, {"SY_CREATEUSERID", "登记人主键", "VARCHAR50"},
            {"SY_CREATEUSERNAME", "登记人", "VARCHAR100"}, {"SY_CREATEORG", "登记部门编码", "VARCHAR50"},
            {"SY_CREATEORGID", "登记部门主键", "VARCHAR50"}, {"SY_CREATEORGNAME", "登记部门", "VARCHAR100"},
            {"SY_STATUS", "数据状态", "YESORNO"}, {"SY_ORDERINDEX", "排序字段", "NUMBER"}};
    /** 树形列 */
    private static final String[][] TREE_COLUMNS = {{"SY_PARENT", "父节点主键", "FOREIGNKEY"},
            {"SY_NODETYPE", "节点类型", "VARCHAR50"}, {"SY_LAYER", "层次", "NUMBER"}, {"SY_PATH", "路径", "VARCHAR1000"},
            {"SY_PARENTPATH", "父节点路径", "VARCHAR1000"}, {"SY_TREEORDERINDEX", "树形排序", "VARCHAR", "383"}};
    /** SaaS列 */
    private static final String[][] SAAS_COLUMNS = {{"SY_ZHID", "租户主键", "VARCHAR50"}, {"SY_ZHMC", "租户名称", "VARCHAR255"}};
    /** 扩展列 */
    private static final String[][] EXTEND_COLUMNS = {{"SY_JTGSID", "集团公司主键", "VARCHAR50"},
            {"SY_JTGSMC", "集团公司名称", "VARCHAR255"}, {"SY_FLAG", "标记", "VARCHAR50"}, {"SY_DISABLED", "是否禁用", "YESORNO"}};
    /** 流程列 */
    private static final String[][] PROCESS_COLUMNS = {{"SY_AUDFLAG", "审批状态", "VARCHAR50"},
            {"SY_PIID", "流程实例主键", "VARCHAR255"}, {"SY_PDID", "流程定义主键", "VARCHAR255"},
            {"SY_STARTEDUSER", "启动人主键", "VARCHAR100"}, {"SY_STARTEDUSERNAME", "启动人", "VARCHAR255"},
            {"SY_APPROVEDUSERS", "已审批人主键", "CLOB"}, {"SY_APPROVEDUSERNAMES", "已审批人", "CLOB"},
            {"SY_PREAPPROVUSERS", "待审批人主键", "CLOB"}, {"SY_PREAPPROVUSERNAMES", "待审批人", "CLOB"},
            {"SY_LASTFLOWUSER", "上一步处理人", "VARCHAR100"}, {"SY_LASTFLOWUSERID", "上一步处理人主键", "VARCHAR50"},
            {"SY_LASTFLOWINFO", "上一步处理信息", "CLOB"}, {"SY_CURRENTTASK", "当前任务", "VARCHAR100"},
            {"SY_WARNFLAG", "预警标记", "VARCHAR50"}, {"SY_WFWARN", "预警信息", "CLOB"}};
    /** 审核信息列 */
    private static final String[][] SH_COLUMNS = {{"SY_ACKFLAG", "审核标记", "YESORNO"},
            {"SY_ACKUSERID", "审核人主键", "VARCHAR50"}, {"SY_ACKUSERNAME", "审核人", "VARCHAR100"},
            {"SY_ACKTIME", "审核时间", "DATETIME"}};

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PCDynaBeanTemplate dynaBeanTemplate;
    /**
     * Supplies the live columns and indexes of a database table for update, import and sync.
     */
    @Autowired
    private PCDataService pcDataService;

    /* ------------------------------------------------------------------ 资源表 */

    @Override
    public DynaBean doSave(DynaBean dynaBean) {
        // Tags the bean with its target table before creation info is built and the row is saved.
        dynaBean.set(DynaBean.KEY_TABLE_CODE, TABLE);
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // Saving never creates the database table; createTable or updateTable does that later from
        // these rows.
        dynaBean.set("RESOURCETABLE_ISCREATE", "0");
        String type = dynaBean.getStr("RESOURCETABLE_TYPE");
        String tableCode = dynaBean.getStr("RESOURCETABLE_TABLECODE");
        // Only PT and TREE entries get a primary-key code and generated columns; modules and views
        // are saved bare.
        if (isTable(type)) {
            dynaBean.set("RESOURCETABLE_PKCODE", tableCode + "_ID");
        }
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        dynaBeanTemplate.doChildrenTree(inserted, null);
        if (isTable(type)) {
            String tableId = inserted.getStr("JE_CORE_RESOURCETABLE_ID");
            String pkCode = tableCode + "_ID";
            // The key column gets order 0, so it sorts ahead of the system columns, which
            // addColumns numbers from 301 upward.
            DynaBean pk = newColumn(inserted, pkCode, "主键ID", "ID", "", 0);
            pk.set("TABLECOLUMN_ISNULL", "0");
            serviceTemplate.insert(pk);
            DynaBean key = new DynaBean(KEY, true);
            // Key and index names are JE_ plus DateUtils.getUniqueTime.
            key.set("TABLEKEY_CODE", "JE_" + DateUtils.getUniqueTime());
            key.set("TABLEKEY_TYPE", "Primary");
            key.set("TABLEKEY_COLUMNCODE", pkCode);
            key.set("TABLEKEY_TABLECODE", tableCode);
            key.set("TABLEKEY_RESOURCETABLE_ID", tableId);
            key.set("TABLEKEY_ISCREATE", "0");
            serviceTemplate.buildModelCreateInfo(key);
            serviceTemplate.insert(key);
            // The primary-key index is registered as unique and SYS, but createTable and
            // updateTable skip indexes on the primary-key column because PRIMARY KEY already
            // covers it.
            DynaBean index = new DynaBean(INDEX, true);
            index.set("TABLEINDEX_NAME", "JE_" + DateUtils.getUniqueTime());
            index.set("TABLEINDEX_FIELDCODE", pkCode);
            index.set("TABLEINDEX_FIELDNAME", "主键ID");
            index.set("TABLEINDEX_TABLECODE", tableCode);
            index.set("TABLEINDEX_RESOURCETABLE_ID", tableId);
            index.set("TABLEINDEX_CLASSIFY", "SYS");
            index.set("TABLEINDEX_UNIQUE", "1");
            index.set("TABLEINDEX_ISCREATE", "0");
            serviceTemplate.buildModelCreateInfo(index);
            serviceTemplate.insert(index);
            // With the key column at order 0, the nine creation columns get 301 to 309 and the
            // seven modification columns 310 to 316; for TREE the six tree columns get 317 to 322.
            addColumns(inserted, CREATE_COLUMNS);
            addColumns(inserted, UPDATE_COLUMNS);
            if ("TREE".equals(type)) {
                addColumns(inserted, TREE_COLUMNS);
            }
        }
        // Re-read so the caller receives the row as stored, including the tree fields set during
        // the save.
        return serviceTemplate.selectOneByPk(TABLE, inserted.getStr("JE_CORE_RESOURCETABLE_ID"));
    }

    @Override
    public DynaBean doUpdate(DynaBean dynaBean) {
        dynaBean.set(DynaBean.KEY_TABLE_CODE, TABLE);
        DynaBean old = serviceTemplate.selectOneByPk(TABLE, dynaBean.getStr("JE_CORE_RESOURCETABLE_ID"));
        String tableCode = dynaBean.getStr("RESOURCETABLE_TABLECODE");
        // Only a non-empty code that differs from the stored one counts as a rename.
        if (old != null && StringUtil.isNotEmpty(tableCode) && !tableCode.equals(old.getStr("RESOURCETABLE_TABLECODE"))) {
            // 改了编码：已创建的表记下原编码，应用时改名
            if ("1".equals(old.getStr("RESOURCETABLE_ISCREATE")) && StringUtil.isEmpty(old.getStr("RESOURCETABLE_OLDTABLECODE"))) {
                dynaBean.set("RESOURCETABLE_OLDTABLECODE", old.getStr("RESOURCETABLE_TABLECODE"));
            }
            // Columns, keys and indexes also carry the table code, so each metadata table is
            // rewritten by resource-table id.
            for (String meta : new String[]{"TABLECOLUMN", "TABLEKEY", "TABLEINDEX"}) {
                pcServiceTemplate.executeSql("UPDATE JE_CORE_" + meta + " SET " + meta + "_TABLECODE=? WHERE " + meta + "_RESOURCETABLE_ID=?",
                        new Object[]{tableCode, old.getStr("JE_CORE_RESOURCETABLE_ID")});
            }
            // The old code's cache entry is dropped because nothing is registered under that code
            // any more.
            clearTableCache(old.getStr("RESOURCETABLE_TABLECODE"));
        }
        serviceTemplate.buildModelModifyInfo(dynaBean);
        serviceTemplate.update(dynaBean);
        DynaBean updated = serviceTemplate.selectOneByPk(TABLE, dynaBean.getStr("JE_CORE_RESOURCETABLE_ID"));
        clearTableCache(updated.getStr("RESOURCETABLE_TABLECODE"));
        return updated;
    }

    @Override
    public Boolean removeTable(String ids, boolean physics) {
        boolean success = true;
        // Each id removes its whole subtree: the node plus every row whose SY_PATH starts with its
        // path and a slash.
        for (String id : ids.split(",")) {
            DynaBean table = serviceTemplate.selectOneByPk(TABLE, id);
            if (table == null) {
                continue;
            }
            List<DynaBean> tables = serviceTemplate.selectList(TABLE, " AND (JE_CORE_RESOURCETABLE_ID=? OR SY_PATH LIKE ?)",
                    new Object[]{id, table.getStr("SY_PATH") + "/%"}, null);
            for (DynaBean one : tables) {
                String tableCode = one.getStr("RESOURCETABLE_TABLECODE");
                // Objects are dropped only when physics is requested and they were created; views
                // and tables use different statements, and modules drop nothing.
                if (physics && "1".equals(one.getStr("RESOURCETABLE_ISCREATE"))) {
                    try {
                        if ("VIEW".equals(one.getStr("RESOURCETABLE_TYPE"))) {
                            pcServiceTemplate.executeSql("DROP VIEW IF EXISTS " + quote(tableCode));
                        } else if (isTable(one.getStr("RESOURCETABLE_TYPE"))) {
                            pcServiceTemplate.executeSql("DROP TABLE IF EXISTS " + quote(tableCode));
                        }
                    } catch (Exception e) {
                        // A failed drop keeps that node's metadata, makes the overall result false
                        // and moves on to the next node.
                        success = false;
                        continue;
                    }
                }
                String tableId = one.getStr("JE_CORE_RESOURCETABLE_ID");
                // Trace rows are removed together with columns, keys and indexes.
                for (String meta : new String[]{"TABLECOLUMN", "TABLEKEY", "TABLEINDEX", "TABLETRACE"}) {
                    pcServiceTemplate.executeSql("DELETE FROM JE_CORE_" + meta + " WHERE " + meta + "_RESOURCETABLE_ID=?", new Object[]{tableId});
                }
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_RESOURCETABLE WHERE JE_CORE_RESOURCETABLE_ID=?", new Object[]{tableId});
                clearTableCache(tableCode);
            }
            // The former parent's node type is recalculated once the subtree is gone.
            serviceTemplate.updateTreePanent4NodeType(TABLE, table.getStr("SY_PARENT"));
        }
        return success;
    }

    /* ------------------------------------------------------------------ 创建、更新数据库表 */

    @Override
    public void createTable(String tableId) {
        DynaBean table = serviceTemplate.selectOneByPk(TABLE, tableId);
        // Unknown ids and non-table entries such as modules and views are ignored.
        if (table == null || !isTable(table.getStr("RESOURCETABLE_TYPE"))) {
            return;
        }
        String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
        List<DynaBean> columns = metaList(COLUMN, tableId);
        List<String> parts = new ArrayList<String>();
        // Columns are emitted in SY_ORDERINDEX order, which becomes the physical column order.
        for (DynaBean column : columns) {
            parts.add(columnDdl(column));
        }
        String pkCode = pkCode(table, tableId);
        if (StringUtil.isNotEmpty(pkCode)) {
            parts.add("PRIMARY KEY (" + quote(pkCode) + ")");
        }
        for (DynaBean column : columns) {
            // Each unique column gets its own UNIQUE KEY named by uniqueName: column CODE gives
            // `UNI_CODE`.
            if ("1".equals(column.getStr("TABLECOLUMN_UNIQUE"))) {
                parts.add("UNIQUE KEY " + uniqueName(column.getStr("TABLECOLUMN_CODE")) + " (" + quote(column.getStr("TABLECOLUMN_CODE")) + ")");
            }
        }
        for (DynaBean index : metaList(INDEX, tableId)) {
            // Indexes on the primary-key column are left out because the PRIMARY KEY clause
            // already indexes it.
            if (!index.getStr("TABLEINDEX_FIELDCODE").equals(pkCode)) {
                parts.add(indexDdl(index));
            }
        }
        for (DynaBean key : metaList(KEY, tableId)) {
            // Only foreign keys come from the key rows here; the primary key came from pkCode
            // above.
            if ("Foreign".equals(key.getStr("TABLEKEY_TYPE"))) {
                parts.add(foreignKeyDdl(key));
            }
        }
        // The table comment is the resource-table name escaped by literal. If execute throws a
        // PlatformException, markCreated is not reached and every flag stays 0.
        execute("CREATE TABLE " + quote(tableCode) + " (" + StringUtil.buildSplitString(parts.toArray(new String[0]), ",")
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 ROW_FORMAT=DYNAMIC COMMENT='" + literal(table.getStr("RESOURCETABLE_TABLENAME")) + "'", tableCode);
        markCreated(tableId, tableCode);
    }

    @Override
    public void updateTable(String tableId, boolean isFuncs) {
        DynaBean table = serviceTemplate.selectOneByPk(TABLE, tableId);
        if (table == null || !isTable(table.getStr("RESOURCETABLE_TYPE"))) {
            return;
        }
        String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
        String oldTableCode = table.getStr("RESOURCETABLE_OLDTABLECODE");
        // Database table names are compared in upper case against the registered codes.
        List<String> dbTables = DataBaseUtils.getDataBaseTableNames();
        // A rename applies only when the old code differs and the old table still exists. Failing
        // that, a table missing under the current code is created from scratch instead of altered.
        if (StringUtil.isNotEmpty(oldTableCode) && !oldTableCode.equals(tableCode) && dbTables.contains(oldTableCode.toUpperCase())) {
            execute("RENAME TABLE " + quote(oldTableCode) + " TO " + quote(tableCode), tableCode);
            if (isFuncs) {
                // Function rows that point at the old table name follow the rename only when
                // isFuncs is set.
                pcServiceTemplate.executeSql("UPDATE JE_CORE_FUNCINFO SET FUNCINFO_TABLENAME=? WHERE FUNCINFO_TABLENAME=?", new Object[]{tableCode, oldTableCode});
            }
            clearTableCache(oldTableCode);
        } else if (!dbTables.contains(tableCode.toUpperCase())) {
            createTable(tableId);
            return;
        }
        // 库中的列：编码（大写）对应 类型 NULL/NOT NULL；类型与可否为空都同设计的列不再修改（保留库中的默认值）
        Map<String, String> dbColumns = new HashMap<String, String>();
        for (Map row : pcServiceTemplate.queryMapBySql("SELECT COLUMN_NAME,COLUMN_TYPE,IS_NULLABLE FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?", new Object[]{tableCode})) {
            // Each database column maps to "COLUMN_TYPE NULL" or "COLUMN_TYPE NOT NULL", such as
            // "varchar(50) NOT NULL", the same shape as the middle of columnDdl's output.
            dbColumns.put(String.valueOf(row.get("COLUMN_NAME")).toUpperCase(), row.get("COLUMN_TYPE") + ("YES".equals(row.get("IS_NULLABLE")) ? " NULL" : " NOT NULL"));
        }
        Set<String> dbIndexes = new HashSet<String>();
        for (DbIndex dbIndex : pcDataService.loadTableIndex(tableCode)) {
            dbIndexes.add(dbIndex.getIndexName().toUpperCase());
        }
        List<String> parts = new ArrayList<String>();
        Map<String, String> renamed = new HashMap<String, String>();
        // Columns are handled in metadata order, and each yields at most one column clause and at
        // most one unique-key clause.
        for (DynaBean column : metaList(COLUMN, tableId)) {
            String code = column.getStr("TABLECOLUMN_CODE");
            String oldCode = column.getStr("TABLECOLUMN_OLDCODE");
            // A column whose old code still exists in the database is renamed and redefined in one
            // CHANGE clause, and the pair is remembered for the function updates below.
            if (StringUtil.isNotEmpty(oldCode) && !oldCode.equals(code) && dbColumns.containsKey(oldCode.toUpperCase())) {
                parts.add("CHANGE " + quote(oldCode) + " " + columnDdl(column));
                renamed.put(oldCode, code);
            } else if (dbColumns.containsKey(code.toUpperCase())) {
                String definition = columnDdl(column);
                // The substring drops the quoted code and its space at the front and the COMMENT
                // clause at the end: `NAME` varchar(100) NULL COMMENT 'x' leaves "varchar(100)
                // NULL". MODIFY is added only when that differs, ignoring case, from the database
                // value.
                if (!definition.substring(quote(code).length() + 1, definition.lastIndexOf(" COMMENT '")).equalsIgnoreCase(dbColumns.get(code.toUpperCase()))) {
                    parts.add("MODIFY " + definition);
                }
            } else {
                // A code found in the database under neither name is added.
                parts.add("ADD " + columnDdl(column));
            }
            boolean unique = "1".equals(column.getStr("TABLECOLUMN_UNIQUE"));
            // The existing unique index is looked up under the old code's name, since the database
            // index was made for that column; stripQuote removes the backticks so the bare name
            // can match the database index names.
            boolean hasUnique = dbIndexes.contains(stripQuote(uniqueName(StringUtil.getDefaultValue(oldCode, code))).toUpperCase());
            if (unique && !hasUnique) {
                parts.add("ADD UNIQUE KEY " + uniqueName(code) + " (" + quote(code) + ")");
            } else if (!unique && hasUnique) {
                // The drop also uses the old code's name, because that is the index currently in
                // the database.
                parts.add("DROP INDEX " + uniqueName(StringUtil.getDefaultValue(oldCode, code)));
            }
        }
        String pkCode = pkCode(table, tableId);
        for (DynaBean key : metaList(KEY, tableId)) {
            // Created keys are skipped, so only new key rows produce clauses.
            if ("1".equals(key.getStr("TABLEKEY_ISCREATE"))) {
                continue;
            }
            if ("Foreign".equals(key.getStr("TABLEKEY_TYPE"))) {
                parts.add("ADD " + foreignKeyDdl(key));
            } else if ("Primary".equals(key.getStr("TABLEKEY_TYPE"))) {
                // A table that already has a primary key has it dropped in the same statement:
                // DROP PRIMARY KEY, ADD PRIMARY KEY (`c`).
                boolean dbPk = !pcServiceTemplate.queryMapBySql("SELECT 1 FROM information_schema.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?"
                        + " AND CONSTRAINT_TYPE='PRIMARY KEY'", new Object[]{tableCode}).isEmpty();
                parts.add((dbPk ? "DROP PRIMARY KEY, " : "") + "ADD PRIMARY KEY (" + quote(key.getStr("TABLEKEY_COLUMNCODE")) + ")");
            }
        }
        for (DynaBean index : metaList(INDEX, tableId)) {
            // An index is added only if it is uncreated, not on the primary-key column, and not
            // already in the database under the same name.
            if (!"1".equals(index.getStr("TABLEINDEX_ISCREATE")) && !index.getStr("TABLEINDEX_FIELDCODE").equals(pkCode)
                    && !dbIndexes.contains(index.getStr("TABLEINDEX_NAME").toUpperCase())) {
                parts.add("ADD " + indexDdl(index));
            }
        }
        if (!parts.isEmpty()) {
            // All clauses go into one ALTER TABLE joined by ", ", such as ALTER TABLE `T` ADD `A`
            // varchar(50) NULL COMMENT 'A', DROP INDEX `UNI_B`; nothing runs when no clause was
            // produced.
            execute("ALTER TABLE " + quote(tableCode) + " " + StringUtil.buildSplitString(parts.toArray(new String[0]), ", "), tableCode);
        }
        if (isFuncs) {
            for (Map.Entry<String, String> entry : renamed.entrySet()) {
                // Functions are found by tableCode, the table's current name after any rename
                // above.
                String funcIds = "(SELECT JE_CORE_FUNCINFO_ID FROM JE_CORE_FUNCINFO WHERE FUNCINFO_TABLENAME=?)";
                // Renamed columns are pushed into function columns and fields so they keep
                // pointing at the same data.
                pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCECOLUMN SET RESOURCECOLUMN_CODE=? WHERE RESOURCECOLUMN_CODE=? AND RESOURCECOLUMN_FUNCINFO_ID IN "
                        + funcIds, new Object[]{entry.getValue(), entry.getKey(), tableCode});
                pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCEFIELD SET RESOURCEFIELD_CODE=? WHERE RESOURCEFIELD_CODE=? AND RESOURCEFIELD_FUNCINFO_ID IN "
                        + funcIds, new Object[]{entry.getValue(), entry.getKey(), tableCode});
            }
        }
        // Runs even when no ALTER was needed, so the flags and old codes always end up matching
        // the current metadata.
        markCreated(tableId, tableCode);
    }

    /**
     * 表与其列、键、索引记为已创建：列的原编码、原唯一性改为当前值
     */
    private void markCreated(String tableId, String tableCode) {
        // OLDTABLECODE becomes the current code, so a later code change starts its rename from
        // this name.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCETABLE SET RESOURCETABLE_ISCREATE='1',RESOURCETABLE_OLDTABLECODE=? WHERE JE_CORE_RESOURCETABLE_ID=?",
                new Object[]{tableCode, tableId});
        // OLDCODE and OLDUNIQUE become the current values, which lets the next updateTable tell
        // new renames from applied ones.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_TABLECOLUMN SET TABLECOLUMN_ISCREATE='1',TABLECOLUMN_OLDCODE=TABLECOLUMN_CODE,"
                + "TABLECOLUMN_OLDUNIQUE=TABLECOLUMN_UNIQUE WHERE TABLECOLUMN_RESOURCETABLE_ID=?", new Object[]{tableId});
        pcServiceTemplate.executeSql("UPDATE JE_CORE_TABLEKEY SET TABLEKEY_ISCREATE='1' WHERE TABLEKEY_RESOURCETABLE_ID=?", new Object[]{tableId});
        pcServiceTemplate.executeSql("UPDATE JE_CORE_TABLEINDEX SET TABLEINDEX_ISCREATE='1' WHERE TABLEINDEX_RESOURCETABLE_ID=?", new Object[]{tableId});
        clearTableCache(tableCode);
    }

    /* ------------------------------------------------------------------ 复制、导入 */

    @Override
    public DynaBean copyTable(DynaBean dynaBean) {
        DynaBean source = serviceTemplate.selectOneByPk(TABLE, dynaBean.getStr("JE_CORE_RESOURCETABLE_ID"));
        // With no source row or no new code, nothing is written and the result is null.
        if (source == null || StringUtil.isEmpty(dynaBean.getStr("RESOURCETABLE_TABLECODE"))) {
            return null;
        }
        // An empty name or parent falls back to the source's; copyTable always renames the key
        // column.
        return copy(source, dynaBean.getStr("RESOURCETABLE_TABLECODE"),
                StringUtil.getDefaultValue(dynaBean.getStr("RESOURCETABLE_TABLENAME"), source.getStr("RESOURCETABLE_TABLENAME")),
                StringUtil.getDefaultValue(dynaBean.getStr("SY_PARENT"), source.getStr("SY_PARENT")), true);
    }

    @Override
    public DynaBean pasteTable(String newTableCode, DynaBean dynaBean, String useNewName) {
        DynaBean source = serviceTemplate.selectOneByPk(TABLE, dynaBean.getStr("JE_CORE_RESOURCETABLE_ID"));
        // The source name is kept; the key column is renamed only when useNewName is "1".
        return copy(source, newTableCode, source.getStr("RESOURCETABLE_TABLENAME"),
                StringUtil.getDefaultValue(dynaBean.getStr("SY_PARENT"), source.getStr("SY_PARENT")), "1".equals(useNewName));
    }

    /**
     * 复制资源表及其列、键、索引为未创建的新表；renamePk 时主键改为 新表编码_ID
     */
    private DynaBean copy(DynaBean source, String newCode, String newName, String parentId, boolean renamePk) {
        String sourceId = source.getStr("JE_CORE_RESOURCETABLE_ID");
        String oldPk = pkCode(source, sourceId);
        String newPk = renamePk ? newCode + "_ID" : oldPk;
        DynaBean table = new DynaBean(TABLE, true);
        // All source values are copied, then the id, tree position and link fields are removed so
        // the save assigns fresh ones.
        table.setBeanValues(source.getValues());
        for (String field : new String[]{"JE_CORE_RESOURCETABLE_ID", "SY_PATH", "SY_PARENTPATH", "SY_ORDERINDEX", "SY_TREEORDERINDEX",
                "RESOURCETABLE_OLDTABLECODE", "RESOURCETABLE_CHILDTABLECODES", "RESOURCETABLE_PARENTTABLECODES"}) {
            table.remove(field);
        }
        table.set("RESOURCETABLE_TABLECODE", newCode);
        table.set("RESOURCETABLE_TABLENAME", newName);
        table.set("RESOURCETABLE_PKCODE", newPk);
        table.set("RESOURCETABLE_ISCREATE", "0");
        table.set("SY_PARENT", parentId);
        // The copy starts as an uncreated leaf under the given parent.
        table.set("SY_NODETYPE", "LEAF");
        serviceTemplate.buildModelCreateInfo(table);
        DynaBean inserted = dynaBeanTemplate.doSave(table);
        dynaBeanTemplate.doChildrenTree(inserted, null);
        String newId = inserted.getStr("JE_CORE_RESOURCETABLE_ID");
        for (String meta : new String[]{"TABLECOLUMN", "TABLEKEY", "TABLEINDEX"}) {
            // Every column, key and index of the source is reinserted with a new id, the new table
            // id and code, and ISCREATE 0.
            for (DynaBean item : metaList("JE_CORE_" + meta, sourceId)) {
                item.set("JE_CORE_" + meta + "_ID", JEUUID.uuid());
                item.set(meta + "_RESOURCETABLE_ID", newId);
                item.set(meta + "_TABLECODE", newCode);
                item.set(meta + "_ISCREATE", "0");
                // COLUMN ends with TABLECOLUMN and KEY with TABLEKEY, so these tests pick the
                // branch for the metadata table being copied; the final else handles indexes.
                if (COLUMN.endsWith(meta)) {
                    // With renamePk, a source table ORDER keyed ORDER_ID copied to ORDER2 gets
                    // ORDER2_ID; the other columns keep their codes.
                    if (item.getStr("TABLECOLUMN_CODE").equals(oldPk)) {
                        item.set("TABLECOLUMN_CODE", newPk);
                    }
                    // OLDCODE equal to the code means the new table's first update sees no
                    // renames.
                    item.set("TABLECOLUMN_OLDCODE", item.getStr("TABLECOLUMN_CODE"));
                } else if (KEY.endsWith(meta)) {
                    // Each key gets a freshly generated code instead of the source's constraint
                    // name.
                    item.set("TABLEKEY_CODE", "JE_" + DateUtils.getUniqueTime());
                    if (item.getStr("TABLEKEY_COLUMNCODE").equals(oldPk)) {
                        item.set("TABLEKEY_COLUMNCODE", newPk);
                    }
                } else if (item.getStr("TABLEINDEX_FIELDCODE").equals(oldPk)) {
                    item.set("TABLEINDEX_FIELDCODE", newPk);
                }
                serviceTemplate.buildModelCreateInfo(item);
                serviceTemplate.insert(item);
            }
        }
        return serviceTemplate.selectOneByPk(TABLE, newId);
    }

    @Override
    public DynaBean impTable(DynaBean dynaBean) {
        return importDbObject(dynaBean, null);
    }

    @Override
    public DynaBean impView(DynaBean dynaBean) {
        return importDbObject(dynaBean, "VIEW");
    }

    /**
     * 按数据库中的表（或视图）登记资源表：列、键取自库中的结构（BeanUtils 对未登记的表按库结构生成的描述），索引取自库中的索引
     */
    @SuppressWarnings("unchecked")
    private DynaBean importDbObject(DynaBean dynaBean, String type) {
        String tableCode = dynaBean.getStr("RESOURCETABLE_TABLECODE");
        // The cache is cleared before the read so the description is fetched fresh, and again
        // after so the description built for the not yet registered object is not kept once the
        // rows below exist.
        clearTableCache(tableCode);
        DynaBean dbTable = BeanUtils.getInstance().getResourceTable(tableCode);
        clearTableCache(tableCode);
        // A null description means no such table or view exists, and the error names the code.
        if (dbTable == null) {
            throw new PlatformException("数据库中不存在【" + tableCode + "】", PlatformExceptionEnum.JE_CORE_TABLE_DDL_ERROR, new Object[]{tableCode});
        }
        dynaBean.set(DynaBean.KEY_TABLE_CODE, TABLE);
        // impView forces VIEW; impTable takes the type from the description.
        dynaBean.set("RESOURCETABLE_TYPE", StringUtil.getDefaultValue(type, dbTable.getStr("RESOURCETABLE_TYPE")));
        dynaBean.set("RESOURCETABLE_PKCODE", dbTable.getStr("RESOURCETABLE_PKCODE"));
        // Imported objects already exist, so they are registered as created, with OLDTABLECODE
        // equal to the code so no rename is pending.
        dynaBean.set("RESOURCETABLE_ISCREATE", "1");
        dynaBean.set("RESOURCETABLE_OLDTABLECODE", tableCode);
        if (StringUtil.isEmpty(dynaBean.getStr("RESOURCETABLE_TABLENAME"))) {
            dynaBean.set("RESOURCETABLE_TABLENAME", dbTable.getStr("RESOURCETABLE_TABLENAME"));
        }
        serviceTemplate.buildModelCreateInfo(dynaBean);
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        dynaBeanTemplate.doChildrenTree(inserted, null);
        String tableId = inserted.getStr("JE_CORE_RESOURCETABLE_ID");
        addDbColumns(inserted, (List<DynaBean>) dbTable.get(BeanUtils.KEY_TABLE_COLUMNS), new HashSet<String>());
        // Views get columns only; tables also get the key rows from the description and one
        // created index row per entry returned by loadTableIndex.
        if (!"VIEW".equals(inserted.getStr("RESOURCETABLE_TYPE"))) {
            for (DynaBean key : (List<DynaBean>) dbTable.get(BeanUtils.KEY_TABLE_KEYS)) {
                key.set(DynaBean.KEY_PK_CODE, "JE_CORE_TABLEKEY_ID");
                key.set("TABLEKEY_RESOURCETABLE_ID", tableId);
                serviceTemplate.buildModelCreateInfo(key);
                serviceTemplate.insert(key);
            }
            for (DbIndex dbIndex : pcDataService.loadTableIndex(tableCode)) {
                DynaBean index = new DynaBean(INDEX, true);
                index.set("TABLEINDEX_NAME", dbIndex.getIndexName());
                index.set("TABLEINDEX_FIELDCODE", dbIndex.getColumnName());
                index.set("TABLEINDEX_FIELDNAME", dbIndex.getColumnName());
                index.set("TABLEINDEX_TABLECODE", tableCode);
                index.set("TABLEINDEX_RESOURCETABLE_ID", tableId);
                index.set("TABLEINDEX_CLASSIFY", "PRO");
                index.set("TABLEINDEX_ISCREATE", "1");
                serviceTemplate.buildModelCreateInfo(index);
                serviceTemplate.insert(index);
            }
        }
        return serviceTemplate.selectOneByPk(TABLE, tableId);
    }

    /**
     * 把库中的列（BeanUtils 生成的列描述）登记为资源表已创建的列，跳过 exists 中已有的编码（大写）；返回登记的条数
     */
    int addDbColumns(DynaBean table, List<DynaBean> dbColumns, Set<String> exists) {
        int count = 0;
        for (DynaBean dbColumn : dbColumns) {
            // Codes are compared upper-cased against the caller's set.
            if (exists.contains(dbColumn.getStr("TABLECOLUMN_CODE").toUpperCase())) {
                continue;
            }
            // Each description becomes a row through newColumn, after which classification, null
            // flag and ISCREATE 1 are overridden from the database side.
            DynaBean column = newColumn(table, dbColumn.getStr("TABLECOLUMN_CODE"), dbColumn.getStr("TABLECOLUMN_NAME"),
                    dbColumn.getStr("TABLECOLUMN_TYPE"), dbColumn.getStr("TABLECOLUMN_LENGTH"), dbColumn.getInt("SY_ORDERINDEX"));
            column.set("TABLECOLUMN_CLASSIFY", dbColumn.getStr("TABLECOLUMN_CLASSIFY"));
            column.set("TABLECOLUMN_ISNULL", dbColumn.getStr("TABLECOLUMN_ISNULL"));
            column.set("TABLECOLUMN_ISCREATE", "1");
            serviceTemplate.insert(column);
            count++;
        }
        return count;
    }

    /* ------------------------------------------------------------------ 视图 */

    @Override
    public DynaBean createView(DynaBean dynaBean) {
        String tableCode = dynaBean.getStr("RESOURCETABLE_TABLECODE");
        // The view is created in the database first; if execute throws, no resource-table row is
        // saved.
        execute("CREATE VIEW " + quote(tableCode) + " AS " + dynaBean.getStr("RESOURCETABLE_SQL"), tableCode);
        dynaBean.set(DynaBean.KEY_TABLE_CODE, TABLE);
        dynaBean.set("RESOURCETABLE_TYPE", "VIEW");
        dynaBean.set("RESOURCETABLE_ISCREATE", "1");
        dynaBean.set("RESOURCETABLE_OLDTABLECODE", tableCode);
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        dynaBeanTemplate.doChildrenTree(inserted, null);
        return serviceTemplate.selectOneByPk(TABLE, inserted.getStr("JE_CORE_RESOURCETABLE_ID"));
    }

    @Override
    public DynaBean saveViewInfo(DynaBean table, String fields) {
        // Saving is an update without a forced sync, so given fields are used whenever there are
        // any.
        return updateViewInfo(table, fields, false);
    }

    @Override
    public DynaBean updateView(DynaBean dynaBean) {
        dynaBean.set(DynaBean.KEY_TABLE_CODE, TABLE);
        String tableCode = dynaBean.getStr("RESOURCETABLE_TABLECODE");
        // Without new SQL only the metadata row is updated.
        if (StringUtil.isNotEmpty(dynaBean.getStr("RESOURCETABLE_SQL"))) {
            execute("CREATE OR REPLACE VIEW " + quote(tableCode) + " AS " + dynaBean.getStr("RESOURCETABLE_SQL"), tableCode);
        }
        serviceTemplate.update(dynaBean);
        return serviceTemplate.selectOneByPk(TABLE, dynaBean.getStr("JE_CORE_RESOURCETABLE_ID"));
    }

    /**
     * 视图的列：fields 中给出的列（编码、名称、类型 ...）；sync 时或没有给出列时按库中视图的列，已登记的列留下名称
     */
    @Override
    public DynaBean updateViewInfo(DynaBean table, String fields, boolean sync) {
        String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
        String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
        Map<String, String> names = new HashMap<String, String>();
        // Names of registered columns are collected first so they survive the delete below.
        for (DynaBean column : metaList(COLUMN, tableId)) {
            names.put(column.getStr("TABLECOLUMN_CODE").toUpperCase(), column.getStr("TABLECOLUMN_NAME"));
        }
        List<HashMap> given = StringUtil.isEmpty(fields) ? new ArrayList<HashMap>() : JsonBuilder.getInstance().toJsonArray(fields);
        for (HashMap field : given) {
            // Names given in fields override registered ones; a missing name becomes an empty
            // string.
            names.put(String.valueOf(field.get("TABLECOLUMN_CODE")).toUpperCase(), StringUtil.getDefaultValue(field.get("TABLECOLUMN_NAME"), ""));
        }
        // All column rows of the view are deleted and rebuilt by one of the two branches.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID=?", new Object[]{tableId});
        clearTableCache(tableCode);
        // Database columns are used when sync is requested or no fields were given; each one takes
        // a non-empty collected name for its code, otherwise keeps the description's own name.
        if (sync || given.isEmpty()) {
            DynaBean dbView = BeanUtils.getInstance().getResourceTable(tableCode);
            for (DynaBean column : (List<DynaBean>) dbView.get(BeanUtils.KEY_TABLE_COLUMNS)) {
                String name = names.get(column.getStr("TABLECOLUMN_CODE").toUpperCase());
                if (StringUtil.isNotEmpty(name)) {
                    column.set("TABLECOLUMN_NAME", name);
                }
            }
            addDbColumns(table, (List<DynaBean>) dbView.get(BeanUtils.KEY_TABLE_COLUMNS), new HashSet<String>());
        } else {
            // Given fields are numbered 1, 2, 3 in their order, default to VARCHAR255, and are
            // marked created because the view already exists.
            int order = 0;
            for (HashMap field : given) {
                DynaBean column = newColumn(table, String.valueOf(field.get("TABLECOLUMN_CODE")), StringUtil.getDefaultValue(field.get("TABLECOLUMN_NAME"), ""),
                        StringUtil.getDefaultValue(field.get("TABLECOLUMN_TYPE"), "VARCHAR255"), StringUtil.getDefaultValue(field.get("TABLECOLUMN_LENGTH"), ""), ++order);
                column.set("TABLECOLUMN_CLASSIFY", "PRO");
                column.set("TABLECOLUMN_ISCREATE", "1");
                serviceTemplate.insert(column);
            }
        }
        clearTableCache(tableCode);
        return serviceTemplate.selectOneByPk(TABLE, tableId);
    }

    /**
     * 库中视图的查询语句（information_schema.VIEWS），没有时为空串
     */
    @Override
    public String getViewCreateSql(String tableCode) {
        List<Map> views = pcServiceTemplate.queryMapBySql("SELECT VIEW_DEFINITION FROM information_schema.VIEWS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?",
                new Object[]{tableCode});
        // An empty string is returned when the view is missing or its definition is null.
        return views.isEmpty() ? "" : StringUtil.getDefaultValue(views.get(0).get("VIEW_DEFINITION"), "");
    }

    /* ------------------------------------------------------------------ 同步、SQL、移动 */

    /**
     * 按库中的表结构同步：库中有而未登记的列登记为已创建，登记了而库中没有的列记为未创建
     */
    @Override
    public DynaBean syncTable(DynaBean table) {
        String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
        String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
        Set<String> dbColumns = new HashSet<String>();
        // Database column codes are kept as loadTableColumn returns them and compared below
        // against upper-cased registered codes.
        for (DbModel dbModel : pcDataService.loadTableColumn(tableCode)) {
            dbColumns.add(dbModel.getCode());
        }
        Set<String> registered = new HashSet<String>();
        for (DynaBean column : metaList(COLUMN, tableId)) {
            registered.add(column.getStr("TABLECOLUMN_CODE").toUpperCase());
            // Registered columns missing from the database are only flagged uncreated, not
            // deleted, so the next updateTable adds them back.
            if (!dbColumns.contains(column.getStr("TABLECOLUMN_CODE").toUpperCase())) {
                pcServiceTemplate.executeSql("UPDATE JE_CORE_TABLECOLUMN SET TABLECOLUMN_ISCREATE='0' WHERE JE_CORE_TABLECOLUMN_ID=?",
                        new Object[]{column.getStr("JE_CORE_TABLECOLUMN_ID")});
            }
        }
        // Database columns not yet registered are added as created rows, with the registered codes
        // as the skip set.
        addDbColumns(table, BeanUtils.getInstance().getDbColumns(tableCode), registered);
        clearTableCache(tableCode);
        return serviceTemplate.selectOneByPk(TABLE, tableId);
    }

    @Override
    public String generateSql(DynaBean table, String type) {
        if (table == null) {
            return null;
        }
        String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
        String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
        List<String> codes = new ArrayList<String>();
        List<String> ddls = new ArrayList<String>();
        for (DynaBean column : metaList(COLUMN, tableId)) {
            codes.add(column.getStr("TABLECOLUMN_CODE"));
            ddls.add(columnDdl(column));
        }
        String names = StringUtil.buildSplitString(codes.toArray(new String[0]), ",");
        String pkCode = pkCode(table, tableId);
        String op = StringUtil.getDefaultValue(type, "").toUpperCase();
        // CREATE and DDL give the same script: column definitions plus the primary key, one per
        // line, ending with a semicolon; unique keys, indexes and foreign keys are not included.
        if ("CREATE".equals(op) || "DDL".equals(op)) {
            if (StringUtil.isNotEmpty(pkCode)) {
                ddls.add("PRIMARY KEY (" + quote(pkCode) + ")");
            }
            return "CREATE TABLE " + quote(tableCode) + " (\n  " + StringUtil.buildSplitString(ddls.toArray(new String[0]), ",\n  ")
                    + "\n) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='" + literal(table.getStr("RESOURCETABLE_TABLENAME")) + "';";
        } else if ("SELECT".equals(op)) {
            // These statements use unquoted names: columns A_ID and A_NAME of table A give SELECT
            // A_ID,A_NAME FROM A WHERE 1=1.
            return "SELECT " + names + " FROM " + tableCode + " WHERE 1=1";
        } else if ("INSERT".equals(op)) {
            return "INSERT INTO " + tableCode + "(" + names + ") VALUES(" + StringUtil.buildSplitString(
                    java.util.Collections.nCopies(codes.size(), "?").toArray(new String[0]), ",") + ")";
        } else if ("UPDATE".equals(op)) {
            List<String> sets = new ArrayList<String>();
            for (String code : codes) {
                // Every column except the key is set: A_ID and A_NAME keyed on A_ID give UPDATE A
                // SET A_NAME=? WHERE A_ID=?.
                if (!code.equals(pkCode)) {
                    sets.add(code + "=?");
                }
            }
            return "UPDATE " + tableCode + " SET " + StringUtil.buildSplitString(sets.toArray(new String[0]), ",") + " WHERE " + pkCode + "=?";
        } else if ("DELETE".equals(op)) {
            return "DELETE FROM " + tableCode + " WHERE " + pkCode + "=?";
        }
        // An unknown or empty type gives null.
        return null;
    }

    /**
     * 移到新的父节点（table 的 SY_PARENT）下：节点与其子孙的路径、层次随之改变，新旧父节点的节点类型重新设定
     */
    @Override
    public DynaBean tableMove(DynaBean table, String oldParentId) {
        String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
        DynaBean moved = serviceTemplate.selectOneByPk(TABLE, tableId);
        DynaBean parent = serviceTemplate.selectOneByPk(TABLE, table.getStr("SY_PARENT"));
        String oldPath = moved.getStr("SY_PATH");
        // A parent id with no resource-table row is treated as a root at layer 0, so the node gets
        // path /parentId/tableId and layer 1.
        String parentPath = parent == null ? "/" + table.getStr("SY_PARENT") : parent.getStr("SY_PATH");
        String newPath = parentPath + "/" + tableId;
        // layerChange is new layer minus old: moving a layer-3 node under a layer-0 parent gives 1
        // - 3 = -2, applied to the node and every descendant.
        int layerChange = (parent == null ? 1 : parent.getInt("SY_LAYER") + 1) - moved.getInt("SY_LAYER");
        // The node's own parent, parent path and order are set first; the order falls back to the
        // current one when the request carries none.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCETABLE SET SY_PARENT=?,SY_PARENTPATH=?,SY_ORDERINDEX=? WHERE JE_CORE_RESOURCETABLE_ID=?",
                new Object[]{table.getStr("SY_PARENT"), parentPath, table.getInt("SY_ORDERINDEX", moved.getInt("SY_ORDERINDEX")), tableId});
        // SUBSTRING from oldPath.length()+1 keeps the part after the old path: with oldPath /M/T,
        // descendant /M/T/C becomes newPath/C and the node itself becomes newPath. The CASE leaves
        // the node's parent path as set just above and rewrites descendants' parent paths the same
        // way.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCETABLE SET SY_PATH=CONCAT(?,SUBSTRING(SY_PATH,?)),"
                        + "SY_PARENTPATH=CASE WHEN JE_CORE_RESOURCETABLE_ID=? THEN SY_PARENTPATH ELSE CONCAT(?,SUBSTRING(SY_PARENTPATH,?)) END,"
                        + "SY_LAYER=SY_LAYER+? WHERE JE_CORE_RESOURCETABLE_ID=? OR SY_PATH LIKE ?",
                new Object[]{newPath, oldPath.length() + 1, tableId, newPath, oldPath.length() + 1, layerChange, tableId, oldPath + "/%"});
        // The old parent's node type is recalculated only when an old parent is given; the new
        // parent's always is.
        if (StringUtil.isNotEmpty(oldParentId)) {
            serviceTemplate.updateTreePanent4NodeType(TABLE, oldParentId);
        }
        serviceTemplate.updateTreePanent4NodeType(TABLE, table.getStr("SY_PARENT"));
        return serviceTemplate.selectOneByPk(TABLE, tableId);
    }

    /* ------------------------------------------------------------------ 生成系统列 */

    @Override
    public void initSaasColumns(DynaBean table) {
        addColumns(table, SAAS_COLUMNS);
    }

    @Override
    public void initExtendColumns(DynaBean table) {
        addColumns(table, EXTEND_COLUMNS);
    }

    @Override
    public void initProcessColumns(DynaBean table) {
        addColumns(table, PROCESS_COLUMNS);
    }

    @Override
    public void initUpdateColumns(DynaBean table) {
        addColumns(table, UPDATE_COLUMNS);
    }

    @Override
    public void initShColumns(DynaBean table) {
        addColumns(table, SH_COLUMNS);
    }

    /**
     * 登记系统列（表中已有的编码跳过），排在业务列之后
     */
    private void addColumns(DynaBean table, String[][] definitions) {
        String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
        Set<String> exists = new HashSet<String>();
        // System columns go after business columns: numbering starts at the larger of 300 and the
        // current maximum, so a table whose highest order is 12 gets 301, 302 and on, and one at
        // 350 gets 351 and on.
        int order = 300;
        for (DynaBean column : metaList(COLUMN, tableId)) {
            // Codes are compared exactly here, not upper-cased.
            exists.add(column.getStr("TABLECOLUMN_CODE"));
            order = Math.max(order, column.getInt("SY_ORDERINDEX"));
        }
        for (String[] definition : definitions) {
            if (!exists.contains(definition[0])) {
                // The optional fourth element is a length, used only by SY_TREEORDERINDEX (383).
                serviceTemplate.insert(newColumn(table, definition[0], definition[1], definition[2], definition.length > 3 ? definition[3] : "", ++order));
            }
        }
        clearTableCache(table.getStr("RESOURCETABLE_TABLECODE"));
    }

    /**
     * 新的系统列（未创建，可为空）
     */
    private DynaBean newColumn(DynaBean table, String code, String name, String type, String length, int orderIndex) {
        // New rows default to SYS, nullable, not unique and uncreated, with OLDCODE equal to the
        // code so updateTable emits ADD for them.
        DynaBean column = new DynaBean(COLUMN, true);
        column.set("TABLECOLUMN_CODE", code);
        column.set("TABLECOLUMN_OLDCODE", code);
        column.set("TABLECOLUMN_NAME", name);
        column.set("TABLECOLUMN_TYPE", type);
        column.set("TABLECOLUMN_LENGTH", length);
        column.set("TABLECOLUMN_TREETYPE", "NORMAL");
        column.set("TABLECOLUMN_CLASSIFY", "SYS");
        column.set("TABLECOLUMN_ISNULL", "1");
        column.set("TABLECOLUMN_UNIQUE", "0");
        column.set("TABLECOLUMN_OLDUNIQUE", "0");
        column.set("TABLECOLUMN_ISCREATE", "0");
        column.set("TABLECOLUMN_TABLECODE", table.getStr("RESOURCETABLE_TABLECODE"));
        column.set("TABLECOLUMN_RESOURCETABLE_ID", table.getStr("JE_CORE_RESOURCETABLE_ID"));
        column.set("SY_ORDERINDEX", orderIndex);
        serviceTemplate.buildModelCreateInfo(column);
        return column;
    }

    /* ------------------------------------------------------------------ 痕迹、索引 */

    /**
     * 记下变化了的字段：TABLETRACE_OLDVALUE、TABLETRACE_NEWVALUE 为变化前后的值（JSON）
     */
    @Override
    public void saveTableTrace(String tableCode, DynaBean oldBean, DynaBean newBean, String type, String tableId) {
        Map<String, Object> oldValues = new HashMap<String, Object>();
        Map<String, Object> newValues = new HashMap<String, Object>();
        // Only fields present on the new bean are compared, by string value; keys starting with $
        // and SY_ system fields are ignored.
        for (Object key : newBean.getValues().keySet()) {
            String field = String.valueOf(key);
            if (field.startsWith("$") || field.startsWith("SY_")) {
                continue;
            }
            if (!oldBean.getStr(field).equals(newBean.getStr(field))) {
                oldValues.put(field, oldBean.get(field));
                newValues.put(field, newBean.get(field));
            }
        }
        // When no field changed, no trace row is written.
        if (newValues.isEmpty()) {
            return;
        }
        // The trace code comes from the metadata table's last segment: JE_CORE_TABLECOLUMN reads
        // TABLECOLUMN_CODE, falling back to TABLECOLUMN_NAME when that is empty.
        String prefix = tableCode.substring(tableCode.lastIndexOf('_') + 1);
        DynaBean trace = new DynaBean("JE_CORE_TABLETRACE", true);
        trace.set("TABLETRACE_RESOURCETABLE_ID", tableId);
        trace.set("TABLETRACE_TYPE", type);
        trace.set("TABLETRACE_TABLECODE", tableCode);
        trace.set("TABLETRACE_CODE", StringUtil.getDefaultValue(newBean.getStr(prefix + "_CODE"), newBean.getStr(prefix + "_NAME")));
        trace.set("TABLETRACE_OLDVALUE", JsonBuilder.getInstance().toJson(oldValues));
        trace.set("TABLETRACE_NEWVALUE", JsonBuilder.getInstance().toJson(newValues));
        serviceTemplate.buildModelCreateInfo(trace);
        serviceTemplate.insert(trace);
    }

    @Override
    public void deleteIndex(String tableCode, List<DynaBean> indexs) {
        for (DynaBean index : indexs) {
            // The database index is dropped only when it is registered as created and still listed
            // in information_schema.STATISTICS; the metadata row is deleted either way.
            if ("1".equals(index.getStr("TABLEINDEX_ISCREATE"))) {
                if (!pcServiceTemplate.queryMapBySql("SELECT 1 FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND INDEX_NAME=?",
                        new Object[]{tableCode, index.getStr("TABLEINDEX_NAME")}).isEmpty()) {
                    // A failed drop surfaces as a PlatformException from execute, which
                    // removeIndexByColumn returns as its message.
                    execute("DROP INDEX " + quote(index.getStr("TABLEINDEX_NAME")) + " ON " + quote(tableCode), tableCode);
                }
            }
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLEINDEX WHERE JE_CORE_TABLEINDEX_ID=?", new Object[]{index.getStr("JE_CORE_TABLEINDEX_ID")});
        }
        clearTableCache(tableCode);
    }

    @Override
    public DynaBean createIndexByColumn(DynaBean funcInfo, DynaBean resourceTable, String fieldCode, String columnId) {
        String tableId = resourceTable.getStr("JE_CORE_RESOURCETABLE_ID");
        String tableCode = resourceTable.getStr("RESOURCETABLE_TABLECODE");
        DynaBean column = serviceTemplate.selectOne(COLUMN, " AND TABLECOLUMN_RESOURCETABLE_ID=? AND TABLECOLUMN_CODE=?", tableId, fieldCode);
        // With no registered column for the field, no index is made and the result is null.
        if (column == null) {
            return null;
        }
        DynaBean index = new DynaBean(INDEX, true);
        index.set("TABLEINDEX_NAME", "JE_" + DateUtils.getUniqueTime());
        index.set("TABLEINDEX_FIELDCODE", fieldCode);
        index.set("TABLEINDEX_FIELDNAME", column.getStr("TABLECOLUMN_NAME"));
        index.set("TABLEINDEX_TABLECODE", tableCode);
        index.set("TABLEINDEX_RESOURCETABLE_ID", tableId);
        index.set("TABLEINDEX_CLASSIFY", "PRO");
        index.set("TABLEINDEX_UNIQUE", "0");
        index.set("TABLEINDEX_ISCREATE", "0");
        // For a created table the index is built in the database before anything is saved; a
        // failure returns null and leaves no index row and no flag change.
        if ("1".equals(resourceTable.getStr("RESOURCETABLE_ISCREATE"))) {
            try {
                pcServiceTemplate.executeSql("ALTER TABLE " + quote(tableCode) + " ADD " + indexDdl(index));
            } catch (Exception e) {
                return null;
            }
            index.set("TABLEINDEX_ISCREATE", "1");
        }
        serviceTemplate.buildModelCreateInfo(index);
        serviceTemplate.insert(index);
        // The function's resource column is flagged as indexed.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCECOLUMN SET RESOURCECOLUMN_INDEX='1' WHERE JE_CORE_RESOURCECOLUMN_ID=?", new Object[]{columnId});
        clearTableCache(tableCode);
        return index;
    }

    @Override
    public String removeIndexByColumn(String funcId, String fieldCode, String columnId) {
        DynaBean funcInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcId);
        // The table is found through the function's table name; a missing function or table gives
        // the error text.
        DynaBean table = funcInfo == null ? null : BeanUtils.getInstance().getResourceTable(funcInfo.getStr("FUNCINFO_TABLENAME"));
        if (table == null) {
            return "未找到功能的表!";
        }
        try {
            // Every index registered on the field is removed, whatever its name.
            deleteIndex(table.getStr("RESOURCETABLE_TABLECODE"), serviceTemplate.selectList(INDEX, " AND TABLEINDEX_RESOURCETABLE_ID=? AND TABLEINDEX_FIELDCODE=?",
                    new Object[]{table.getStr("JE_CORE_RESOURCETABLE_ID"), fieldCode}, null));
        } catch (PlatformException e) {
            return e.getMessage();
        }
        // The flag is reset only after the drop succeeded; an empty string means success.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RESOURCECOLUMN SET RESOURCECOLUMN_INDEX='0' WHERE JE_CORE_RESOURCECOLUMN_ID=?", new Object[]{columnId});
        return "";
    }

    /* ------------------------------------------------------------------ DDL */

    /**
     * 列的定义：`编码` 类型 [NOT] NULL COMMENT '名称'。
     * 类型：ID、FOREIGNKEY 为 varchar(50)；VARCHARn 为 varchar(n)，VARCHAR 按长度（默认255）；NUMBER 为 int；
     * FLOAT 为 decimal(20,长度)（默认2位小数），FLOAT2 为 decimal(20,2)；DOUBLE 为 double；CLOB 为 text，BIGCLOB 为 longtext；
     * 日期按字符串存放：DATE 为 varchar(12)，DATETIME 为 varchar(20)；YESORNO 为 varchar(4)；CUSTOM 的长度即为类型
     */
    public static String columnDdl(DynaBean column) {
        String type = column.getStr("TABLECOLUMN_TYPE");
        String length = column.getStr("TABLECOLUMN_LENGTH");
        String dbType;
        // ID and FOREIGNKEY share a fixed varchar(50).
        if ("ID".equals(type) || "FOREIGNKEY".equals(type)) {
            dbType = "varchar(50)";
        } else if ("VARCHAR".equals(type)) {
            // Plain VARCHAR takes its size from the length field: length 1000 gives varchar(1000),
            // while an empty or non-numeric length gives varchar(255). This exact match must come
            // before the prefix test below, which reads the size from the type name instead.
            dbType = "varchar(" + number(length, 255) + ")";
        } else if (type.startsWith("VARCHAR")) {
            // VARCHAR100 gives varchar(100); a non-numeric suffix falls back to 255.
            dbType = "varchar(" + number(type.substring(7), 255) + ")";
        } else if ("NUMBER".equals(type)) {
            // NUMBER with no length gives int(11).
            dbType = "int(" + number(length, 11) + ")";
        } else if ("FLOAT".equals(type)) {
            // For FLOAT the length is the scale: length 4 gives decimal(20,4).
            dbType = "decimal(20," + number(length, 2) + ")";
        } else if ("FLOAT2".equals(type)) {
            dbType = "decimal(20,2)";
        } else if ("DOUBLE".equals(type)) {
            dbType = "double";
        } else if ("CLOB".equals(type)) {
            dbType = "text";
        } else if ("BIGCLOB".equals(type)) {
            dbType = "longtext";
        } else if ("DATE".equals(type)) {
            dbType = "varchar(12)";
        } else if ("DATETIME".equals(type)) {
            dbType = "varchar(20)";
        } else if ("YESORNO".equals(type)) {
            dbType = "varchar(4)";
        } else if ("CUSTOM".equals(type) && StringUtil.isNotEmpty(length)) {
            dbType = length;
        } else {
            dbType = "varchar(255)";
        }
        // ID columns are always NOT NULL; others are only when TABLECOLUMN_ISNULL is "0", so an
        // empty flag means nullable.
        boolean notNull = "ID".equals(type) || "0".equals(column.getStr("TABLECOLUMN_ISNULL"));
        // The result reads `CODE` varchar(50) NULL COMMENT 'Code'; updateTable relies on this
        // layout when it cuts out the type part.
        return quote(column.getStr("TABLECOLUMN_CODE")) + " " + dbType + (notNull ? " NOT NULL" : " NULL")
                + " COMMENT '" + literal(column.getStr("TABLECOLUMN_NAME")) + "'";
    }

    /**
     * 索引：[UNIQUE] INDEX `索引名` (`列`)
     */
    private static String indexDdl(DynaBean index) {
        return ("1".equals(index.getStr("TABLEINDEX_UNIQUE")) ? "UNIQUE " : "") + "INDEX " + quote(index.getStr("TABLEINDEX_NAME"))
                + " (" + quote(index.getStr("TABLEINDEX_FIELDCODE")) + ")";
    }

    /**
     * 外键：CONSTRAINT 键编码 FOREIGN KEY (列) REFERENCES 关联表 (关联列) ON DELETE CASCADE ON UPDATE CASCADE
     */
    private static String foreignKeyDdl(DynaBean key) {
        return "CONSTRAINT " + quote(key.getStr("TABLEKEY_CODE")) + " FOREIGN KEY (" + quote(key.getStr("TABLEKEY_COLUMNCODE")) + ") REFERENCES "
                + quote(key.getStr("TABLEKEY_LINKTABLE")) + " (" + quote(key.getStr("TABLEKEY_LINECOLUMNCODE")) + ") ON DELETE CASCADE ON UPDATE CASCADE";
    }

    private static String uniqueName(String columnCode) {
        String name = "UNI_" + columnCode;
        // Names are cut to 64 characters, MySQL's identifier limit, so long column codes still
        // give a valid name; updateTable looks names up through the same cut.
        return quote(name.length() > 64 ? name.substring(0, 64) : name);
    }

    /**
     * 标识符加反引号
     */
    public static String quote(String name) {
        // Null becomes an empty name, and embedded backticks are doubled: a`b becomes `a``b`.
        return "`" + StringUtil.getDefaultValue(name, "").replace("`", "``") + "`";
    }

    private static String stripQuote(String quoted) {
        // Reverses quote by removing the outer backticks and undoing the doubling.
        return quoted.substring(1, quoted.length() - 1).replace("``", "`");
    }

    /**
     * 字符串字面量中的内容（引号、反斜杠转义）
     */
    private static String literal(String value) {
        // Backslashes and single quotes are doubled so the value stays inside a MySQL '...'
        // literal.
        return StringUtil.getDefaultValue(value, "").replace("\\", "\\\\").replace("'", "''");
    }

    private static int number(String value, int defaultValue) {
        try {
            // Empty, null or unparsable text returns the default; surrounding spaces are trimmed
            // before parsing.
            return StringUtil.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /* ------------------------------------------------------------------ 工具 */

    private static boolean isTable(String type) {
        // Only PT and TREE rows correspond to database tables.
        return "PT".equals(type) || "TREE".equals(type);
    }

    /**
     * 资源表的主键列：RESOURCETABLE_PKCODE，其次类型为 Primary 的键
     */
    private String pkCode(DynaBean table, String tableId) {
        String pkCode = table.getStr("RESOURCETABLE_PKCODE");
        // Falls back to the Primary key row; when neither exists the result is an empty string,
        // and createTable then omits the PRIMARY KEY clause.
        if (StringUtil.isEmpty(pkCode)) {
            DynaBean key = serviceTemplate.selectOne(KEY, " AND TABLEKEY_RESOURCETABLE_ID=? AND TABLEKEY_TYPE='Primary'", new Object[]{tableId});
            pkCode = key == null ? "" : key.getStr("TABLEKEY_COLUMNCODE");
        }
        return pkCode;
    }

    /**
     * 资源表的列、键或索引（按排序字段）
     */
    List<DynaBean> metaList(String metaTable, String tableId) {
        // Stripping the prefix turns JE_CORE_TABLEKEY into TABLEKEY, so rows are filtered on
        // TABLEKEY_RESOURCETABLE_ID.
        String prefix = metaTable.substring("JE_CORE_".length());
        return serviceTemplate.selectList(metaTable, " AND " + prefix + "_RESOURCETABLE_ID=? ORDER BY SY_ORDERINDEX", new Object[]{tableId}, null);
    }

    /**
     * 执行 DDL，出错时为 PlatformException（表DDL执行异常）
     */
    private void execute(String ddl, String tableCode) {
        try {
            pcServiceTemplate.executeSql(ddl);
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The message uses the innermost cause's text, while the original exception stays
            // attached as the cause.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new PlatformException("表【" + tableCode + "】DDL执行失败：" + cause.getMessage(), PlatformExceptionEnum.JE_CORE_TABLE_DDL_ERROR,
                    new Object[]{tableCode, ddl}, e);
        }
    }

    /**
     * 清除表的资源表缓存和模型缓存
     */
    static void clearTableCache(String tableCode) {
        // Empty codes are ignored; the method is package-visible so TableInfoManagerImpl can call
        // it after its own metadata changes.
        if (StringUtil.isNotEmpty(tableCode)) {
            BeanUtils.getInstance().clearCache(tableCode);
            DynaCacheManager.removeCache(tableCode);
        }
    }
}
