/*
 * Maintains the column, key and index rows that describe one resource table, and alters an already
 * created MySQL table to match. Every add path (form, dictionary, other table, atom) first builds
 * unsaved DynaBean column rows. Those rows are then funnelled into insertColumns, which skips
 * known codes, fills defaults and order numbers, inserts, and asks TableManager.updateTable to
 * apply them. Removal paths run the database DDL first when asked and then delete the metadata
 * rows. Each of these changes ends with TableManagerImpl.clearTableCache for the affected code, so
 * later reads rebuild the table description.
 */
package com.je.table.service;

import cn.hutool.core.util.StrUtil;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 资源表明细服务的实现：列的批量添加（表已创建时随即加到数据库表中）、删除（可同时删除库中的列），键、索引的删除，
 * 按字典、其他表、原子添加列，树形路径的整理。
 */
@Component("tableInfoManager")
public class TableInfoManagerImpl implements TableInfoManager {

    private static final String TABLE = "JE_CORE_RESOURCETABLE";
    private static final String COLUMN = "JE_CORE_TABLECOLUMN";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private TableManager tableManager;

    /**
     * 添加列：TABLECOLUMN_CODE（及 TABLECOLUMN_NAME）可为逗号分隔的多个，其余属性相同
     */
    @Override
    public void addField(DynaBean tableColumn) {
        // Codes and names are split in parallel: codes "A,B" with names "Amount" give A named
        // Amount and B named B, because a missing or blank name falls back to the code.
        String[] codes = tableColumn.getStr("TABLECOLUMN_CODE").split(",");
        String[] names = tableColumn.getStr("TABLECOLUMN_NAME").split(",");
        List<DynaBean> columns = new ArrayList<DynaBean>();
        for (int i = 0; i < codes.length; i++) {
            // Each code gets its own clone, so the shared attributes such as type and length are
            // copied while code and name differ.
            DynaBean column = tableColumn.clone();
            column.set("TABLECOLUMN_CODE", codes[i].trim());
            column.set("TABLECOLUMN_NAME", i < names.length && StringUtil.isNotEmpty(names[i].trim()) ? names[i].trim() : codes[i].trim());
            columns.add(column);
        }
        insertColumns(tableColumn.getStr("TABLECOLUMN_RESOURCETABLE_ID"), columns);
    }

    /**
     * 登记列（表中已有的编码跳过），表已创建时随即更新表结构；返回登记的条数
     */
    private int insertColumns(String tableId, List<DynaBean> columns) {
        DynaBean table = serviceTemplate.selectOneByPk(TABLE, tableId);
        Set<String> exists = new HashSet<String>();
        // Existing codes are upper-cased so the duplicate check below ignores case.
        for (Map row : pcServiceTemplate.queryMapBySql("SELECT TABLECOLUMN_CODE FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID=?", new Object[]{tableId})) {
            exists.add(String.valueOf(row.get("TABLECOLUMN_CODE")).toUpperCase());
        }
        List<Map> max = pcServiceTemplate.queryMapBySql("SELECT MAX(SY_ORDERINDEX) AS MAXINDEX FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID=? "
                + "AND TABLECOLUMN_CLASSIFY='PRO'", new Object[]{tableId});
        // MAX is null when the table has no PRO columns, so numbering starts from 0; with a
        // maximum of 7, two new columns without an order get 8 and 9.
        int order = max.get(0).get("MAXINDEX") instanceof Number ? ((Number) max.get(0).get("MAXINDEX")).intValue() : 0;
        int count = 0;
        for (DynaBean column : columns) {
            String code = column.getStr("TABLECOLUMN_CODE");
            // exists.add returns false for a code already registered or already seen earlier in
            // this batch, so "a,A" inserts only the first; empty codes are skipped.
            if (StringUtil.isEmpty(code) || !exists.add(code.toUpperCase())) {
                continue;
            }
            column.set(DynaBean.KEY_TABLE_CODE, COLUMN);
            column.set(DynaBean.KEY_PK_CODE, "JE_CORE_TABLECOLUMN_ID");
            column.set("JE_CORE_TABLECOLUMN_ID", JEUUID.uuid());
            column.set("TABLECOLUMN_RESOURCETABLE_ID", tableId);
            column.set("TABLECOLUMN_TABLECODE", table.getStr("RESOURCETABLE_TABLECODE"));
            // OLDCODE equal to the code plus ISCREATE 0 make TableManager.updateTable emit ADD for
            // the column instead of CHANGE.
            column.set("TABLECOLUMN_OLDCODE", code);
            column.set("TABLECOLUMN_ISCREATE", "0");
            defaultValue(column, "TABLECOLUMN_TYPE", "VARCHAR255");
            defaultValue(column, "TABLECOLUMN_CLASSIFY", "PRO");
            defaultValue(column, "TABLECOLUMN_TREETYPE", "NORMAL");
            defaultValue(column, "TABLECOLUMN_ISNULL", "1");
            defaultValue(column, "TABLECOLUMN_UNIQUE", "0");
            // OLDUNIQUE starts equal to the unique flag that was given or defaulted just above.
            column.set("TABLECOLUMN_OLDUNIQUE", column.getStr("TABLECOLUMN_UNIQUE"));
            if (StringUtil.isEmpty(column.getStr("SY_ORDERINDEX"))) {
                column.set("SY_ORDERINDEX", ++order);
            }
            serviceTemplate.buildModelCreateInfo(column);
            serviceTemplate.insert(column);
            count++;
        }
        // The database table is altered only when it is already created and at least one row was
        // actually inserted; for an uncreated table the rows wait for createTable.
        if (count > 0 && "1".equals(table.getStr("RESOURCETABLE_ISCREATE"))) {
            tableManager.updateTable(tableId, false);
        }
        TableManagerImpl.clearTableCache(table.getStr("RESOURCETABLE_TABLECODE"));
        return count;
    }

    @Override
    public Integer removeColumn(DynaBean dynaBean, String ids, boolean isDdl) {
        String tableCode = dynaBean.getStr("TABLECOLUMN_TABLECODE");
        int count = 0;
        // Ids with no row are skipped, so the returned count is the number of columns actually
        // removed.
        for (String id : ids.split(",")) {
            DynaBean column = serviceTemplate.selectOneByPk(COLUMN, id);
            if (column == null) {
                continue;
            }
            String code = column.getStr("TABLECOLUMN_CODE");
            String tableId = column.getStr("TABLECOLUMN_RESOURCETABLE_ID");
            List<DynaBean> keys = serviceTemplate.selectList("JE_CORE_TABLEKEY", " AND TABLEKEY_RESOURCETABLE_ID=? AND TABLEKEY_COLUMNCODE=?",
                    new Object[]{tableId, code}, null);
            // The database is touched only on request and only for a created column; an uncreated
            // column exists only as metadata.
            if (isDdl && "1".equals(column.getStr("TABLECOLUMN_ISCREATE"))) {
                String alter = "";
                for (DynaBean key : keys) {
                    if ("Foreign".equals(key.getStr("TABLEKEY_TYPE")) && "1".equals(key.getStr("TABLEKEY_ISCREATE"))) {
                        // Foreign keys on the column go in the same ALTER statement ahead of the
                        // column drop; each fragment ends with ", " so the result reads DROP
                        // FOREIGN KEY `k`, DROP COLUMN `c`.
                        alter += "DROP FOREIGN KEY " + TableManagerImpl.quote(key.getStr("TABLEKEY_CODE")) + ", ";
                    }
                }
                pcServiceTemplate.executeSql("ALTER TABLE " + TableManagerImpl.quote(column.getStr("TABLECOLUMN_TABLECODE")) + " " + alter
                        + "DROP COLUMN " + TableManagerImpl.quote(code));
            }
            // Key and index rows that point at the column are removed with it, whether or not the
            // DDL ran.
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLEKEY WHERE TABLEKEY_RESOURCETABLE_ID=? AND TABLEKEY_COLUMNCODE=?", new Object[]{tableId, code});
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLEINDEX WHERE TABLEINDEX_RESOURCETABLE_ID=? AND TABLEINDEX_FIELDCODE=?", new Object[]{tableId, code});
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLECOLUMN WHERE JE_CORE_TABLECOLUMN_ID=?", new Object[]{id});
            TableManagerImpl.clearTableCache(column.getStr("TABLECOLUMN_TABLECODE"));
            count++;
        }
        TableManagerImpl.clearTableCache(tableCode);
        return count;
    }

    @Override
    public void impNewCols(DynaBean dynaBean) {
        DynaBean table = serviceTemplate.selectOneByPk(TABLE, dynaBean.getStr("TABLECOLUMN_RESOURCETABLE_ID"));
        if (table != null) {
            // Registering new database columns and flagging missing ones is left to
            // TableManager.syncTable; an unknown table id does nothing.
            tableManager.syncTable(table);
        }
    }

    /**
     * 按字典添加列：ids 为字段编码（逗号分隔），每个生成 编码_CODE、编码_NAME 两列，名称取 ddName
     */
    @Override
    public void addColumnByDD(HttpServletRequest request) {
        List<DynaBean> columns = new ArrayList<DynaBean>();
        for (String code : request.getParameter("ids").split(",")) {
            // Each code yields two columns that share ddName: code DEPT with name Dept gives
            // DEPT_CODE named "Dept编码" (VARCHAR50) and DEPT_NAME named Dept (VARCHAR255).
            addDictionaryColumns(columns, code.trim(), request.getParameter("ddName"));
        }
        insertColumns(request.getParameter("pkValue"), columns);
    }

    /**
     * 按字典列表添加列：strData 为字典（DICTIONARY_DDCODE、DICTIONARY_DDNAME）的JSON数组，
     * 每个字典生成 表前缀+字典编码_CODE、_NAME 两列（表前缀为表编码最后一段）
     */
    @Override
    public void addColumnByDDList(HttpServletRequest request) {
        String tableId = request.getParameter("pkValue");
        DynaBean table = serviceTemplate.selectOneByPk(TABLE, tableId);
        String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
        // The prefix is the part after the last underscore of the table code: JE_DEMO_ORDER gives
        // ORDER_, so dictionary SEX produces ORDER_SEX_CODE and ORDER_SEX_NAME.
        String prefix = tableCode.substring(tableCode.lastIndexOf('_') + 1) + "_";
        List<DynaBean> columns = new ArrayList<DynaBean>();
        for (HashMap dic : JsonBuilder.getInstance().toJsonArray(request.getParameter("strData"))) {
            // A dictionary entry without DICTIONARY_DDNAME takes the request's ddName as its
            // column name.
            addDictionaryColumns(columns, prefix + dic.get("DICTIONARY_DDCODE"), StringUtil.getDefaultValue(dic.get("DICTIONARY_DDNAME"), request.getParameter("ddName")));
        }
        insertColumns(tableId, columns);
    }

    private void addDictionaryColumns(List<DynaBean> columns, String code, String name) {
        DynaBean codeColumn = new DynaBean(COLUMN, false);
        codeColumn.set("TABLECOLUMN_CODE", code + "_CODE");
        codeColumn.set("TABLECOLUMN_NAME", name + "编码");
        codeColumn.set("TABLECOLUMN_TYPE", "VARCHAR50");
        columns.add(codeColumn);
        DynaBean nameColumn = new DynaBean(COLUMN, false);
        nameColumn.set("TABLECOLUMN_CODE", code + "_NAME");
        nameColumn.set("TABLECOLUMN_NAME", name);
        nameColumn.set("TABLECOLUMN_TYPE", "VARCHAR255");
        columns.add(nameColumn);
    }

    /**
     * 从其他表添加列：strData 为列（JE_CORE_TABLECOLUMN 的记录）的JSON数组，pkValue 为要添加到的资源表
     */
    @Override
    public Integer addColumnByTable(HttpServletRequest request) {
        List<DynaBean> columns = new ArrayList<DynaBean>();
        for (HashMap row : JsonBuilder.getInstance().toJsonArray(request.getParameter("strData"))) {
            DynaBean column = new DynaBean(COLUMN, false);
            // Only these attributes are carried over; ids, table links and the created flag are
            // reset by insertColumns, so each copy becomes a new uncreated column.
            for (String field : new String[]{"CODE", "NAME", "TYPE", "LENGTH", "ISNULL", "UNIQUE", "REMARK", "TREETYPE", "CHILDCONFIG"}) {
                column.set("TABLECOLUMN_" + field, row.get("TABLECOLUMN_" + field));
            }
            // A copied SY_ORDERINDEX is kept; insertColumns numbers only the columns that arrive
            // without one.
            column.set("SY_ORDERINDEX", row.get("SY_ORDERINDEX"));
            columns.add(column);
        }
        return insertColumns(request.getParameter("pkValue"), columns);
    }

    /**
     * 按原子添加列：strData 为原子字段（ATOMCOLUMN_CODE、_NAME、_TYPE、_LENGTH、_ISNULL、_REMARK）的JSON数组
     */
    @Override
    public Integer addColumnByAtom(String strData, String tableCode, String pkValue) {
        List<DynaBean> columns = new ArrayList<DynaBean>();
        for (HashMap row : JsonBuilder.getInstance().toJsonArray(strData)) {
            DynaBean column = new DynaBean(COLUMN, false);
            // Fields map one to one, ATOMCOLUMN_X to TABLECOLUMN_X; missing type, null flag and
            // the like are filled with insertColumns defaults.
            for (String field : new String[]{"CODE", "NAME", "TYPE", "LENGTH", "ISNULL", "REMARK"}) {
                column.set("TABLECOLUMN_" + field, row.get("ATOMCOLUMN_" + field));
            }
            columns.add(column);
        }
        return insertColumns(pkValue, columns);
    }

    /**
     * 由列生成原子字段：strData 为列（JE_CORE_TABLECOLUMN 的记录）的JSON数组
     */
    @Override
    public void addAtomByColumn(String strData, String atomId) {
        for (HashMap row : JsonBuilder.getInstance().toJsonArray(strData)) {
            // Each field is inserted directly, with no duplicate check against fields the atom
            // already has.
            DynaBean atomColumn = new DynaBean("JE_CORE_ATOMCOLUMN", true);
            atomColumn.set("ATOMCOLUMN_ATOM_ID", atomId);
            for (String field : new String[]{"CODE", "NAME", "TYPE", "LENGTH", "ISNULL", "REMARK"}) {
                atomColumn.set("ATOMCOLUMN_" + field, row.get("TABLECOLUMN_" + field));
            }
            serviceTemplate.buildModelCreateInfo(atomColumn);
            serviceTemplate.insert(atomColumn);
        }
    }

    @Override
    public Integer removeIndex(DynaBean dynaBean, String ids) {
        // One placeholder per id: ids "a,b" give IN (?,?), with the split array as parameters.
        List<DynaBean> indexs = serviceTemplate.selectList("JE_CORE_TABLEINDEX", " AND JE_CORE_TABLEINDEX_ID IN ("
                + StrUtil.repeatAndJoin("?", ids.split(",").length, ",") + ")", ids.split(","), null);
        tableManager.deleteIndex(dynaBean.getStr("TABLEINDEX_TABLECODE"), indexs);
        // The count is of index rows found, so ids with no row are not counted.
        return indexs.size();
    }

    @Override
    public Integer removeKey(DynaBean dynaBean, String ids, String deleteDdl) {
        String tableCode = dynaBean.getStr("TABLEKEY_TABLECODE");
        List<DynaBean> keys = serviceTemplate.selectList("JE_CORE_TABLEKEY", " AND JE_CORE_TABLEKEY_ID IN ("
                + StrUtil.repeatAndJoin("?", ids.split(",").length, ",") + ")", ids.split(","), null);
        for (DynaBean key : keys) {
            // Constraints are dropped only when deleteDdl is "1" and the key was created, and only
            // for Foreign and Primary types; the metadata row is deleted in every case.
            if ("1".equals(deleteDdl) && "1".equals(key.getStr("TABLEKEY_ISCREATE"))) {
                if ("Foreign".equals(key.getStr("TABLEKEY_TYPE"))) {
                    pcServiceTemplate.executeSql("ALTER TABLE " + TableManagerImpl.quote(tableCode) + " DROP FOREIGN KEY " + TableManagerImpl.quote(key.getStr("TABLEKEY_CODE")));
                } else if ("Primary".equals(key.getStr("TABLEKEY_TYPE"))) {
                    pcServiceTemplate.executeSql("ALTER TABLE " + TableManagerImpl.quote(tableCode) + " DROP PRIMARY KEY");
                }
            }
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLEKEY WHERE JE_CORE_TABLEKEY_ID=?", new Object[]{key.getStr("JE_CORE_TABLEKEY_ID")});
        }
        TableManagerImpl.clearTableCache(tableCode);
        return keys.size();
    }

    /**
     * 按父节点重新整理树形字段：从根节点（节点类型 ROOT）起逐层设定路径、父路径、层次、树形排序（按排序字段），
     * 有子节点的非根节点为 GENERAL，其余为 LEAF
     */
    @Override
    public void syncTreePath(String tableCode, String pkCode, String preFix) {
        String table = TableManagerImpl.quote(tableCode);
        String pk = TableManagerImpl.quote(pkCode);
        String parent = TableManagerImpl.quote(preFix + "PARENT");
        String path = TableManagerImpl.quote(preFix + "PATH");
        String nodeType = TableManagerImpl.quote(preFix + "NODETYPE");
        String layer = TableManagerImpl.quote(preFix + "LAYER");
        String treeOrder = TableManagerImpl.quote(preFix + "TREEORDERINDEX");
        // Nodes are processed level by level from every ROOT row: roots get path "/id", layer 0
        // and tree order 000001. Each pass then loads the children of the previous level, and the
        // loop ends at a level with no children.
        List<Map> level = pcServiceTemplate.queryMapBySql("SELECT " + pk + " AS ID FROM " + table + " WHERE " + nodeType + "='ROOT'");
        for (Map root : level) {
            pcServiceTemplate.executeSql("UPDATE " + table + " SET " + path + "=?," + TableManagerImpl.quote(preFix + "PARENTPATH") + "=''," + layer + "=0,"
                    + treeOrder + "='000001' WHERE " + pk + "=?", new Object[]{"/" + root.get("ID"), root.get("ID")});
            root.put("PATH", "/" + root.get("ID"));
            root.put("LAYER", 0);
            root.put("TREEORDER", "000001");
        }
        while (!level.isEmpty()) {
            List<Map> next = new ArrayList<Map>();
            for (Map node : level) {
                // Children are numbered in ORDERINDEX order, which fixes each child's tree-order
                // suffix.
                List<Map> children = pcServiceTemplate.queryMapBySql("SELECT " + pk + " AS ID FROM " + table + " WHERE " + parent + "=? ORDER BY "
                        + TableManagerImpl.quote(preFix + "ORDERINDEX"), new Object[]{node.get("ID")});
                int index = 1;
                for (Map child : children) {
                    child.put("PATH", node.get("PATH") + "/" + child.get("ID"));
                    child.put("LAYER", ((Number) node.get("LAYER")).intValue() + 1);
                    // Each level appends a six-character block: for root R and its second child C,
                    // C gets tree order 000001000002, layer 1 and path /R/C.
                    child.put("TREEORDER", node.get("TREEORDER") + StringUtil.preFillUp(String.valueOf(index++), 6, '0'));
                    // The node-type subquery reads from the derived table C because MySQL does not
                    // let a subquery select directly from the table being updated; a child that is
                    // itself a parent becomes GENERAL, otherwise LEAF.
                    pcServiceTemplate.executeSql("UPDATE " + table + " SET " + path + "=?," + TableManagerImpl.quote(preFix + "PARENTPATH") + "=?," + layer + "=?,"
                                    + treeOrder + "=?," + nodeType + "=CASE WHEN EXISTS(SELECT 1 FROM (SELECT " + parent + " FROM " + table + ") C WHERE C."
                                    + parent + "=?) THEN 'GENERAL' ELSE 'LEAF' END WHERE " + pk + "=?",
                            new Object[]{child.get("PATH"), node.get("PATH"), child.get("LAYER"), child.get("TREEORDER"), child.get("ID"), child.get("ID")});
                    next.add(child);
                }
            }
            level = next;
        }
    }

    private static void defaultValue(DynaBean bean, String field, String value) {
        // A value is filled in only when the field is empty, so values set by the caller are kept.
        if (StringUtil.isEmpty(bean.getStr(field))) {
            bean.set(field, value);
        }
    }
}
