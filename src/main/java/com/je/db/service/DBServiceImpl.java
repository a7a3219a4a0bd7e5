/*
 * Copies table metadata and row data from a second database into the database this application
 * runs on, and can also export table definitions as an .xls sheet. JdbcUtil reaches the source
 * using the connection details and option flags held in a DynaBean. doDb does the full run: it
 * fixes dictionary codes, tree paths and core flags, counts records, then calls the table,
 * function, phone, system, RBAC, workflow and business steps in that order. Most of these steps
 * are built on syncData, which reads source rows and updates or inserts local rows by primary key.
 * Table metadata is ordered parent-first before TableManager creates or alters physical tables.
 * The doOverride methods use syncTableData instead, which deletes the matching local rows first
 * and then inserts everything again.
 */
package com.je.db.service;

import com.je.cache.service.MenuStaticizeCacheManager;
import com.je.cache.service.funcInfo.FuncInfoCacheManager;
import com.je.cache.service.funcInfo.FuncInfoSaasCacheManager;
import com.je.cache.service.funcInfo.FuncStaticizeCacheManager;
import com.je.cache.service.funcInfo.FuncUserPermCacheManager;
import com.je.cache.service.rbac.UserHomeCacheManager;
import com.je.cache.service.table.TableCacheManager;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.extjs.DbModel;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDataService;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DataBaseUtils;
import com.je.core.util.JdbcUtil;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.table.service.TableManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered as dbService. It keeps no state beyond the injected services, so each
 * call works only on its arguments and on the two databases.
 */
@Component("dbService")
public class DBServiceImpl implements DBService{

    /**
     * Used for all DynaBean reads and writes against the local database: selectList, selectOne,
     * selectOneByPk, selectCount, insert and update.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Creates or alters physical local tables from JE_CORE_RESOURCETABLE metadata, addressed by
     * the metadata row id. It is called only after that metadata has been written or flagged.
     */
    @Autowired
    private TableManager tableManager;
    /**
     * Runs plain SQL strings on the local database. It is used for bulk DELETE and UPDATE
     * statements and for the per-row key lookups in doWfData.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    /**
     * Used only by doOverrideTableDB, to read the columns a physical local table really has.
     */
    @Autowired
    private PCDataService pcDataService;

    /**
     * Replaces local table metadata with the source's. Every non-ROOT JE_CORE_RESOURCETABLE row
     * except those of the four metadata tables is deleted locally and inserted again from the
     * source, together with each copied table's columns, keys, indexes, traces and display rows.
     * If the connection fails, it only sets ERROR on the bean and returns, and nothing local is
     * touched.
     */
    @Override
    public void doOverrideDB(DynaBean dynaBean) {
        // The driver defaults to the SQL Server one. Any DB_DBTYPE_CODE other than exactly "mysql"
        // or "oracle" keeps it, because the comparison is case-sensitive.
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = dynaBean.getStr("DB_ADDRESS");
        String dbUsername = dynaBean.getStr("DB_USERNAME");
        String dbPassword = dynaBean.getStr("DB_PASSWORD");
        if("mysql".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "com.mysql.jdbc.Driver";
        }else if("oracle".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName,dbAddress,dbUsername,dbPassword);
        // A null helper and a helper without a connection both count as failure. ERROR is set on
        // the bean so the caller can show it, and the method returns before any data is read or
        // written.
        if(jdbcUtil ==null || (jdbcUtil != null && jdbcUtil.getConnection() == null)){
            System.out.println("数据库链接错误，请检查链接信息!");
            dynaBean.set("ERROR","数据库链接错误，请检查链接信息!");
            return;
        }
        // The returned definitions are not kept. These are two of the table codes that
        // syncTableInfo later passes to syncTableData, which loads their definitions through the
        // same getResourceTable call.
        BeanUtils.getInstance().getResourceTable("JE_CORE_TABLETRACE");
        BeanUtils.getInstance().getResourceTable("JE_CORE_TABLEDISPLAY");
        // The four metadata tables are kept out of the resource-table copy. Because the child
        // copies run only for tables returned by that copy, their own column, key and index rows
        // are not replaced either.
        String[] dbTables = new String[]{"JE_CORE_RESOURCETABLE","JE_CORE_TABLECOLUMN","JE_CORE_TABLEINDEX","JE_CORE_TABLEKEY"};
        // ORDER BY SY_LAYER is passed in, so syncTableData keeps this ordering instead of adding
        // its default one. Rows with a lower layer, which are closer to ROOT, are inserted first.
        syncTableInfo(jdbcUtil," AND RESOURCETABLE_TABLECODE NOT IN ("+StringUtil.buildArrayToString(dbTables)+") ORDER BY SY_LAYER",true);
        jdbcUtil.close();
    }

    /**
     * Rebuilds physical local tables from local metadata. The source connection is opened only to
     * check the login, and it is closed straight away. PT and TREE tables are handled in
     * parent-first order. For a table that exists, the metadata columns it lacks are flagged
     * uncreated and the table is altered. For a table that is missing, all its columns, keys and
     * indexes are flagged uncreated and the table is created.
     */
    public void doOverrideTableDB(DynaBean dynaBean){
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = dynaBean.getStr("DB_ADDRESS");
        String dbUsername = dynaBean.getStr("DB_USERNAME");
        String dbPassword = dynaBean.getStr("DB_PASSWORD");
        if("mysql".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "com.mysql.jdbc.Driver";
        }else if("oracle".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName,dbAddress,dbUsername,dbPassword);
        if(jdbcUtil ==null || (jdbcUtil != null && jdbcUtil.getConnection() == null)){
            System.out.println("数据库链接错误，请检查链接信息!");
            dynaBean.set("ERROR","数据库链接错误，请检查链接信息!");
            return;
        }
        jdbcUtil.close();
        String[] dbTables = new String[]{"JE_CORE_RESOURCETABLE","JE_CORE_TABLECOLUMN","JE_CORE_TABLEINDEX","JE_CORE_TABLEKEY"};
        // Only PT and TREE tables are loaded, so the type check inside the loop acts as a second
        // guard. The four metadata tables are excluded here as well.
        List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE"," AND RESOURCETABLE_TYPE IN ('TREE','PT') AND RESOURCETABLE_TABLECODE NOT IN ("+StringUtil.buildArrayToString(dbTables)+")" );
        List<DynaBean> resultTables = orderTable(tables);
        // These are the physical table names of the local database. They are compared by exact
        // string with the upper-cased table code below.
        List<String> nowTableCodes = DataBaseUtils.getInstance().getDataBaseTableNames();
        for(DynaBean table:resultTables){
            String targerTableCode = table.getStr("RESOURCETABLE_TABLECODE","").toUpperCase();
            String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
            String tableType = table.getStr("RESOURCETABLE_TYPE");
            if(!"PT".equals(tableType) && !"TREE".equals(tableType)){
                continue;
            }
            if(nowTableCodes.contains(targerTableCode)){
                // The physical columns come from the live table. Each one is matched against a
                // metadata column whose TABLECOLUMN_CODE is upper-cased first.
                List<DbModel> dbModels = pcDataService.loadTableColumn(targerTableCode);
                List<DynaBean> fields = serviceTemplate.selectList("JE_CORE_TABLECOLUMN"," AND TABLECOLUMN_RESOURCETABLE_ID='"+tableId+"'" );
                for(DynaBean field:fields){
                    String fieldCode = field.getStr("TABLECOLUMN_CODE","").toUpperCase();
                    // A metadata column with no physical match is flagged
                    // TABLECOLUMN_ISCREATE='0', so the updateTable call that follows sees it as
                    // not yet created. Example: metadata columns A, B and C against physical
                    // columns A and C flags only B.
                    Boolean have = false;
                    for(DbModel dbModel:dbModels){
                        if(fieldCode.equals(dbModel.getCode())){
                            have = true;
                        }
                    }
                    if(!have){
                        field.set("TABLECOLUMN_ISCREATE","0");
                        serviceTemplate.update(field);
                    }
                }
                // This runs only after every missing column has been flagged, so it sees the final
                // flags for this table.
                tableManager.updateTable(table.getStr("JE_CORE_RESOURCETABLE_ID"),false);
            }else{
                // The table is missing, so every column, key and index it owns is flagged
                // uncreated before createTable. That way none of them is treated as already
                // present.
                pcServiceTemplate.executeSql(" UPDATE JE_CORE_TABLECOLUMN SET TABLECOLUMN_ISCREATE='0' WHERE TABLECOLUMN_RESOURCETABLE_ID='"+tableId+"'");
                pcServiceTemplate.executeSql(" UPDATE JE_CORE_TABLEKEY SET TABLEKEY_ISCREATE='0' WHERE TABLEKEY_RESOURCETABLE_ID='"+tableId+"'");
                pcServiceTemplate.executeSql(" UPDATE JE_CORE_TABLEINDEX SET TABLEINDEX_ISCREATE='0' WHERE TABLEINDEX_RESOURCETABLE_ID='"+tableId+"'");
                tableManager.createTable(table.getStr("JE_CORE_RESOURCETABLE_ID"));
            }
        }
    }

    /**
     * Copies the row data of every PT and TREE table listed in local metadata from the source, in
     * parent-first order from orderTable. deleteData is true, so each table's matching local rows
     * are deleted first and every source row is inserted. Three link tables are filled again at
     * the end.
     */
    public void doOverrideTableData(DynaBean dynaBean){
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = dynaBean.getStr("DB_ADDRESS");
        String dbUsername = dynaBean.getStr("DB_USERNAME");
        String dbPassword = dynaBean.getStr("DB_PASSWORD");
        if("mysql".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "com.mysql.jdbc.Driver";
        }else if("oracle".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "oracle.jdbc.OracleDriver";
        }
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName,dbAddress,dbUsername,dbPassword);
        if(jdbcUtil ==null || (jdbcUtil != null && jdbcUtil.getConnection() == null)){
            System.out.println("数据库链接错误，请检查链接信息!");
            dynaBean.set("ERROR","数据库链接错误，请检查链接信息!");
            return;
        }
        String[] dbTables = new String[]{"JE_CORE_RESOURCETABLE","JE_CORE_TABLECOLUMN","JE_CORE_TABLEINDEX","JE_CORE_TABLEKEY"};
        List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE"," AND RESOURCETABLE_TYPE IN ('TREE','PT') AND RESOURCETABLE_TABLECODE NOT IN ("+StringUtil.buildArrayToString(dbTables)+")" );
        List<DynaBean> resultsTables = orderTable(tables);
        for(DynaBean table:resultsTables){
            String tableCode = table.getStr("RESOURCETABLE_TABLECODE","");
            // A fresh source connection is opened for each table after the previous one is closed.
            // The three final syncs and the last close use the connection opened for the last
            // table.
            jdbcUtil.close();
            jdbcUtil = JdbcUtil.getInstance(driverName,dbAddress,dbUsername,dbPassword);
            String whereSql = "";
            // Tree tables skip their ROOT row, and the local delete uses the same filter, so the
            // local ROOT survives. Rows load by layer so parents are inserted before children. The
            // department, role and sentry tables name these columns NODETYPE and LAYER, without
            // the SY_ prefix.
            if(table.getStr("RESOURCETABLE_TYPE","").equals("TREE")){
                whereSql = " AND SY_NODETYPE!='ROOT' ORDER BY SY_LAYER";
                if(ArrayUtils.contains(new String[]{"JE_CORE_DEPARTMENT","JE_CORE_ROLE","JE_CORE_SENTRY"}, tableCode)) {
                    whereSql = " AND NODETYPE!='ROOT' ORDER BY LAYER";
                }
            }
            syncTableData(jdbcUtil, tableCode, whereSql, true);
        }
        // These link tables are filled last. syncTableData empties them in full while it syncs
        // users, departments, roles, permissions and functions. With an empty where clause, their
        // own delete clears them once more before they are inserted again.
        syncTableData(jdbcUtil, "JE_CORE_ROLE_USER", "", true);
        syncTableData(jdbcUtil, "JE_CORE_ROLE_PERM", "", true);
        syncTableData(jdbcUtil, "JE_CORE_ASSOCIATIONFIELD", "", true);
        jdbcUtil.close();
    }

    /**
     * Copies the resource-table rows that match whereSql, then copies each copied table's columns,
     * keys, indexes, traces and display rows, filtered by that table's id, with the same
     * deleteData setting. Only tables returned by the first call get their details copied.
     */
    private void syncTableInfo(JdbcUtil jdbcUtil,String whereSql,Boolean deleteData){
        List<DynaBean> tables = syncTableData(jdbcUtil, "JE_CORE_RESOURCETABLE",whereSql,deleteData);
        for(DynaBean table:tables){
            String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
            JSONObject columnObj = new JSONObject();
            columnObj.put("type","view");
            if("PT".equals(table.getStr("RESOURCETABLE_TYPE")) || "TREE".equals(table.getStr("RESOURCETABLE_TYPE"))){
                columnObj.put("type","table");
            }
            String columnSql = " AND TABLECOLUMN_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String keySql = " AND TABLEKEY_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String indexSql = " AND TABLEINDEX_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String traceSql = " AND TABLETRACE_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String displaySql = " AND TABLEDISPLAY_TABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            syncTableData(jdbcUtil, "JE_CORE_TABLECOLUMN",columnSql,deleteData);
            syncTableData(jdbcUtil, "JE_CORE_TABLEKEY",keySql,deleteData);
            syncTableData(jdbcUtil, "JE_CORE_TABLEINDEX",indexSql,deleteData);
            syncTableData(jdbcUtil, "JE_CORE_TABLETRACE",traceSql,deleteData);
            syncTableData(jdbcUtil, "JE_CORE_TABLEDISPLAY",displaySql,deleteData);
        }
    }

    /**
     * Returns the tables reordered so that each table comes before any table that names it in
     * RESOURCETABLE_PARENTTABLECODES, a comma-separated list of codes. The first pass inserts each
     * table in front of the first table already placed that lists it as a parent, and otherwise
     * appends it. The second pass moves any parent still found after its child. Example: C(parents
     * B), A(none), B(parents A) gives [C,A] after two steps, then [B,C,A]. Pass two finds B's
     * parent A at index 2 and moves it, giving [A,B,C].
     */
    @Override
    public List<DynaBean> orderTable(List<DynaBean> tables){
        List<DynaBean> resultTables = new ArrayList<DynaBean>();
        // Parallel to resultTables: the parent-code string of the table at each position. It is
        // only read during the first pass.
        List<String> haveTableCodes = new ArrayList<String>();
        // Parallel to resultTables: the table's own code at each position. The second pass uses it
        // to find where a parent currently sits.
        List<String> haveSelfTableCodes = new ArrayList<String>();
        for(DynaBean table:tables){
            Boolean flag = false;
            Integer addIndex = 0;
            // Finds the first table already placed that lists the current table as a parent. An
            // empty parent string names no table and is skipped.
            for(Integer i=0;i<haveTableCodes.size();i++){
                String parentTableCodes = haveTableCodes.get(i);
                if(StringUtil.isEmpty(parentTableCodes)){
                    continue;
                }
                for(String parentTableCode:parentTableCodes.split(",")){
                    if(table.getStr("RESOURCETABLE_TABLECODE").equals(parentTableCode)){
                        flag=true;
                        break;
                    }
                }
                if(flag){
                    addIndex = i;
                    break;
                }
            }
            // Inserting at addIndex shifts that child and everything after it one place right. All
            // three lists are inserted at the same index so their positions stay aligned.
            if(flag){
                resultTables.add(addIndex,table);
                haveTableCodes.add(addIndex,table.getStr("RESOURCETABLE_PARENTTABLECODES",""));
                haveSelfTableCodes.add(addIndex,table.getStr("RESOURCETABLE_TABLECODE",""));
            }else{
                resultTables.add(table);
                haveTableCodes.add(table.getStr("RESOURCETABLE_PARENTTABLECODES",""));
                haveSelfTableCodes.add(table.getStr("RESOURCETABLE_TABLECODE"));
            }
        }
        // The first pass only places a table ahead of children that were already placed. A parent
        // that arrived before any of its children was simply appended, and can end up behind a
        // child inserted later, as with A in the example.
        for(int i=0;i<resultTables.size();i++){
            DynaBean table = resultTables.get(i);
            String parentCodes = table.getStr("RESOURCETABLE_PARENTTABLECODES","");
            for(String parentCode:parentCodes.split(",")){
                // indexOf returns -1 for an unknown code and for the empty string that split gives
                // when there are no parents, so only listed parents that sit after position i
                // move. The parent is inserted at i and its old copy, now one place further right,
                // is removed at parentIndex+1. i-- makes the outer loop re-examine position i,
                // where the moved parent now sits, so its own parents are checked too.
                int parentIndex = haveSelfTableCodes.indexOf(parentCode);
                if(parentIndex>i){
                    DynaBean parent = resultTables.get(parentIndex);
                    resultTables.add(i,parent);
                    haveSelfTableCodes.add(i,parentCode);
                    resultTables.remove(parentIndex+1);
                    haveSelfTableCodes.remove(parentIndex+1);
                    i--;
                }
            }
        }
        return resultTables;
    }

    /**
     * Copies rows of tableCode from the source into the local table and returns the local beans
     * that were written. Only the columns listed for that table in the source's own
     * JE_CORE_TABLECOLUMN are selected. Values are then assigned per local column definition, so
     * any local column the source lacks becomes null. With deleteData true, matching local rows
     * and some link tables are deleted first and every source row is inserted. With false, a row
     * is updated when a local row with the same key exists and inserted otherwise.
     */
    @Override
    public List<DynaBean> syncTableData(JdbcUtil jdbcUtil, String tableCode, String whereSql, Boolean deleteData){
        // The local definition supplies the column list that setDataVals walks and the primary-key
        // field used for the lookup.
        DynaBean table = BeanUtils.getInstance().getResourceTable(tableCode);
        List<DynaBean> columns = (List<DynaBean>)table.get("$TABLECOLUMNS$");
        String pkField = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
        // The column list comes from the source's metadata, so the SELECT below names only columns
        // the source declares for this table code.
        List<HashMap> tableColumns = jdbcUtil.query("SELECT TABLECOLUMN_CODE,TABLECOLUMN_NAME from JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID IN (SELECT JE_CORE_RESOURCETABLE_ID FROM JE_CORE_RESOURCETABLE WHERE RESOURCETABLE_TABLECODE='"+tableCode+"')");
        List<String> fields = new ArrayList<String>();
        for(HashMap vals:tableColumns){
            String fieldCode = vals.get("TABLECOLUMN_CODE")+"";
            fields.add(fieldCode);
        }
        String fieldNames = StringUtil.buildSplitString(ArrayUtils.getArray(fields),",");
        List<DynaBean> lists = new ArrayList<DynaBean>();
        // Reads of the resource table always skip the ROOT row. When the caller gave no ORDER BY,
        // the default of layer then order index keeps parents ahead of children.
        if("JE_CORE_RESOURCETABLE".equals(tableCode)){
            whereSql = " AND SY_NODETYPE!='ROOT'" + whereSql;
            if(whereSql.indexOf("ORDER BY")==-1){
                whereSql += " ORDER BY SY_LAYER,SY_ORDERINDEX ASC";
            }
        }
        System.out.println(whereSql);
        List<HashMap> tableInfos = jdbcUtil.query("SELECT "+fieldNames+" from "+tableCode+" WHERE 1=1 "+whereSql);
        // Which link tables are emptied depends on tableCode. Users or departments clear role-user
        // links; roles clear role-user and role-permission links; permissions clear
        // role-permission links; functions clear association fields. These deletes have no filter,
        // so they empty the whole link table even when whereSql narrows the main delete.
        if(deleteData){
            //如果需要删除，先清空关联数据，再清空目标表数据
            if("JE_CORE_ENDUSER".equals(tableCode) || "JE_CORE_DEPARTMENT".equals(tableCode)){
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_USER WHERE 1=1 ");
            }else if("JE_CORE_ROLE".equals(tableCode)){
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_USER WHERE 1=1 ");
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_PERM WHERE 1=1 ");
            }else if("JE_CORE_PERMISSION".equals(tableCode)){
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_PERM WHERE 1=1 ");
            }else if("JE_CORE_FUNCINFO".equals(tableCode)){
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE 1=1 ");
            }
            // DELETE uses the where clause only up to any ORDER BY, since a DELETE statement does
            // not take one. The resource table always has an ORDER BY by now. Example: " AND
            // SY_NODETYPE!='ROOT' ORDER BY SY_LAYER" deletes with " AND SY_NODETYPE!='ROOT'".
            if("JE_CORE_RESOURCETABLE".equals(tableCode)){
                pcServiceTemplate.executeSql(" DELETE FROM " + tableCode + " WHERE 1=1 " + whereSql.substring(0,whereSql.indexOf("ORDER BY")));
            }else if(whereSql.indexOf("ORDER BY")!=-1){
                pcServiceTemplate.executeSql(" DELETE FROM "+tableCode+" WHERE 1=1 "+whereSql.substring(0,whereSql.indexOf("ORDER BY")));
            }else{
                pcServiceTemplate.executeSql(" DELETE FROM "+tableCode+" WHERE 1=1 "+ whereSql);
            }
        }
        for(HashMap vals:tableInfos){
            // The key value is turned into text, so a missing key becomes "null". It is only used
            // when a lookup is actually made.
            String pkValue = vals.get(pkField) + "";
            System.out.println("原始数据：" + JsonBuilder.getInstance().toJson(vals));
            DynaBean targer = null;
            // With deleteData the local rows were just removed, so no lookup is made and each row
            // goes to the insert branch. A table without a primary-key field also goes straight to
            // insert.
            if (StringUtil.isNotEmpty(pkField) && !deleteData) {
                targer = serviceTemplate.selectOneByPk(tableCode, pkValue);
            }
            if (targer != null) {
                // Set value
                setDataVals(vals, targer, columns, "mysql");
                // $TABLE_CODE$ tells the service template which table the bean belongs to. It is
                // set before each update and insert in this file.
                targer.set("$TABLE_CODE$", tableCode);
                // The bean returned by update replaces the one passed in, so the returned list
                // holds what the service template gives back.
                targer = serviceTemplate.update(targer);
                lists.add(targer);
            } else {
                targer = new DynaBean(tableCode, true);
                // Set value
                setDataVals(vals, targer, columns, "mysql");
                System.out.println(JsonBuilder.getInstance().toJson(targer));
                targer.set("$TABLE_CODE$", tableCode);
                // The inserted bean, as returned by insert, is what goes into the list. Callers
                // such as syncTableInfo read its id to filter the child copies.
                targer = serviceTemplate.insert(targer);
                lists.add(targer);
            }
        }
        return lists;
    }

    /**
     * Lists physical tables of the local database that have no VIEW, PT or TREE row in
     * JE_CORE_RESOURCETABLE, matching codes while ignoring case. Names that contain "$", start
     * with JBPM4 or equal SYSDIAGRAMS are left out of the result.
     */
    @Override
    public List<String> checkDbTableInfo(DynaBean dynaBean){
        List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE"," AND RESOURCETABLE_TYPE IN ('VIEW','PT','TREE')");
        List<String> tableNames = DataBaseUtils.getDataBaseTableNames();
        List<String> noTables = new ArrayList<String>();
        for(String tableCode:tableNames){
            Boolean have = false;
            for(DynaBean table:tables){
                String tableC = table.getStr("RESOURCETABLE_TABLECODE");
                if(tableCode.equalsIgnoreCase(tableC)){
                    have=true;
                    break;
                }
            }
            if(!have && tableCode.indexOf("$")==-1 && !tableCode.startsWith("JBPM4") && !"SYSDIAGRAMS".equals(tableCode)){
                noTables.add(tableCode);
            }
        }
        return noTables;
    }

    /**
     * Runs the full migration from the source described by the bean into the local database, in a
     * fixed order. The bean carries the option flags DB_TABLE, DB_FUNC, DB_RBAC, DB_WFDATA and
     * DB_YWDATA, receives the record-count texts, and is saved locally at the end. The method
     * stops early with ERROR set if the source database type differs from the local one or the
     * source cannot be reached.
     */
    @Override
    public void doDb(DynaBean dynaBean) {
        String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        String dbAddress = dynaBean.getStr("DB_ADDRESS");
        String dbUsername = dynaBean.getStr("DB_USERNAME");
        String dbPassword = dynaBean.getStr("DB_PASSWORD");
        if("mysql".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "com.mysql.jdbc.Driver";
        }else if("oracle".equals(dynaBean.getStr("DB_DBTYPE_CODE"))){
            driverName = "oracle.jdbc.OracleDriver";
        }
        // Only databases of the same type are migrated: DB_DBTYPE_CODE must equal the local
        // PCDaoTemplateImpl.DBNAME, ignoring case. This check runs before any connection is
        // opened.
        if(!PCDaoTemplateImpl.DBNAME.equalsIgnoreCase(dynaBean.getStr("DB_DBTYPE_CODE"))){
            System.out.println("当前系统数据库与目标数据库不一致，无法迁移!");
            dynaBean.set("ERROR","当前系统数据库与目标数据库不一致，无法迁移!");
            return;
        }
        // Every later step uses the connection opened here. The same object is reused between step
        // groups through resetConnection.
        JdbcUtil jdbcUtil = JdbcUtil.getInstance(driverName,dbAddress,dbUsername,dbPassword);
        if(jdbcUtil ==null || (jdbcUtil != null && jdbcUtil.getConnection() == null)){
            System.out.println("数据库链接错误，请检查链接信息!");
            dynaBean.set("ERROR","数据库链接错误，请检查链接信息!");
            return;
        }
        //检查字典编码重复
        doCheckSameDicCode(jdbcUtil,dynaBean);
        //整理树形
        doSyncTreePath(jdbcUtil,dynaBean);
        //同步前，查询当前系统数据信息
        System.gc();
        // By this point the dictionaries whose codes clash have been deleted locally, and the tree
        // fields have been rewritten on the source. Later copies ordered by SY_LAYER therefore
        // read rebuilt layers. This first doCheckInfo call, with true, stores local and source
        // counts before anything is copied.
        jdbcUtil.resetConnection();
        // After this count, doSyncCoreInfo must run before the table, function and system steps.
        // It copies local SY_JECORE flags onto the source, and those steps filter the source with
        // SY_JECORE!='1'.
        doCheckInfo(jdbcUtil, dynaBean, true);
        //同步je_core_ jecore为1的基础数据
        doSyncCoreInfo(jdbcUtil, dynaBean);
        //表数据
        doTableInfo(jdbcUtil, dynaBean);
        //功能数据
        doFuncInfo(jdbcUtil, dynaBean);
        //手机数据
        doPhoneInfo(jdbcUtil, dynaBean);
        //系统模块数据
        doSysInfo(jdbcUtil, dynaBean);
        // The long copy groups are separated by System.gc and resetConnection on the same
        // jdbcUtil. The RBAC, workflow and business steps each return at once when their flag is
        // "0".
        System.gc();
        jdbcUtil.resetConnection();
        //rbac数据
        doRabcData(jdbcUtil, dynaBean);
        System.gc();
        jdbcUtil.resetConnection();
        //工作流数据
        doWfData(jdbcUtil, dynaBean);
        System.gc();
        jdbcUtil.resetConnection();
        //业务数据数据
        doYwData(jdbcUtil, dynaBean);
        System.gc();
        // This second count, with false, stores local counts after the copy in DB_DRWJCNR. The
        // source is not counted again.
        doCheckInfo(jdbcUtil, dynaBean, false);
        //收尾工作
        jdbcUtil.close();
        // Saves the bean, which now holds the count texts set by both doCheckInfo calls. The
        // source connection was closed just before.
        serviceTemplate.update(dynaBean);
        //清空缓存
        UserHomeCacheManager.clearAllCache();
        // The cached menus, functions, permissions and table definitions are cleared, so the
        // copied metadata is read fresh on the next request.
        MenuStaticizeCacheManager.clearAllCache();
        FuncStaticizeCacheManager.clearAllCache();
        FuncInfoCacheManager.clearAllCache();
        FuncInfoSaasCacheManager.clearAllCache();
        FuncUserPermCacheManager.clearAllCache();
        TableCacheManager.clearAllCache();
    }

    /**
     * The core copier behind the doDb steps. It reads source rows of tableCode that match whereSql
     * and writes each one locally, updating a matched row or inserting a new one, with fix-ups for
     * certain table codes. Rows are matched by primary key. When the table has none, they are
     * matched by equality on every local column except ENABLED and TYPE. obj receives OLDSIZE,
     * UPDATECOUNT, INSERTCOUNT and ERRORCOUNT, and may carry a "type" key that is read for column,
     * key and index inserts.
     */
    private List<DynaBean> syncData(JdbcUtil jdbcUtil, String tableCode, String whereSql, DynaBean dynaBean,JSONObject obj,Boolean catchData) {
        DynaBean table = BeanUtils.getInstance().getResourceTable(tableCode);
        List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
        String fieldNames = BeanUtils.getInstance().getNames4Sql(table);
        String pkField = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
        List<HashMap> tableColumns = jdbcUtil.query("SELECT TABLECOLUMN_CODE,TABLECOLUMN_NAME from JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID IN (SELECT JE_CORE_RESOURCETABLE_ID FROM JE_CORE_RESOURCETABLE WHERE RESOURCETABLE_TABLECODE='"+tableCode+"')");
        List<String> fields = new ArrayList<String>();
        for(HashMap vals:tableColumns){
            String fieldCode = vals.get("TABLECOLUMN_CODE")+"";
            fields.add(fieldCode);
        }
        // The SELECT list is rebuilt from the source's JE_CORE_TABLECOLUMN rows for this table,
        // replacing the list built from the local definition. Columns the source does not declare
        // are not queried.
        fieldNames = StringUtil.buildSplitString(ArrayUtils.getArray(fields),",");
        List<DynaBean> lists = new ArrayList<DynaBean>();
        List<HashMap> tableInfos = jdbcUtil.query("SELECT "+fieldNames+" from "+tableCode+" WHERE 1=1 "+whereSql);

        // OLDSIZE is the number of source rows read, stored as text. The three counters are stored
        // as numbers after the loop.
        obj.put("OLDSIZE", tableInfos.size() + "");
        int updateCount = 0;
        int insertCount = 0;
        int errorCount = 0;
        for(HashMap vals:tableInfos){
            DynaBean targer = null;
            // With a primary key, the row is found by the key value converted to text. This is the
            // only path where an existing row is later written back with update.
            if(StringUtil.isNotEmpty(pkField)){
                //如果有主键，按主键进行同步
                String pkValue = vals.get(pkField)+"";
                targer =serviceTemplate.selectOneByPk(tableCode,pkValue);
            }else{
                //如果没有主键，根据所有字段信息进行查询，进行查询
                String unqinuSql = "";
                // Without a key, each local column except ENABLED and TYPE must equal the source
                // value as text, so a row counts as existing only if all those values match. A
                // null source value is compared as the literal 'null'.
                for(DynaBean column:columns){
                    if(!ArrayUtils.contains(new String[]{"ENABLED","TYPE"},column.getStr("TABLECOLUMN_CODE"))){
                        unqinuSql += " AND "+ column.getStr("TABLECOLUMN_CODE")+"='"+vals.get(column.getStr("TABLECOLUMN_CODE"))+"'";
                    }
                }
                targer =serviceTemplate.selectOne(tableCode,unqinuSql);
            }
            if(targer!=null){
                // Set value
                setDataVals(vals, targer, columns, dynaBean.getStr("DB_DBTYPE_CODE"));
                targer.set("$TABLE_CODE$",tableCode);
                //资源表处理
                if("JE_CORE_RESOURCETABLE".equals(tableCode)){
                    // Update path: RESOURCETABLE_ISCREATE becomes "1" when a physical table with
                    // that code exists locally, compared ignoring case, and "0" otherwise.
                    // doTableInfo later uses this flag to choose between alter and create.
                    if("PT".equals(targer.getStr("RESOURCETABLE_TYPE")) || "TREE".equals(targer.getStr("RESOURCETABLE_TYPE"))){
                        List<String> tableNames = DataBaseUtils.getInstance().getDataBaseTableNames();
                        boolean flag = false;
                        for (String tableN:tableNames){
                            if (tableN.equalsIgnoreCase(targer.getStr("RESOURCETABLE_TABLECODE"))){
                                flag = true;
                                break;
                            }
                        }
                        if(!flag){
                            targer.set("RESOURCETABLE_ISCREATE","0");
                        }else{
                            targer.set("RESOURCETABLE_ISCREATE","1");
                        }
                    }
                }else if("JE_CORE_RESOURCEBUTTON".equals(tableCode)) {
                    // Button icons are only filled in when the source row has neither icon column.
                    formatJe4JeplusBtn(targer, vals);
                }else if("JE_CORE_MENU".equals(tableCode)){
                    // A menu row from a source without MENU_FONTICONCLS gets a default icon class.
                    // Top-level entries, whose parent is ROOT, get one class and all other entries
                    // get another.
                    if(!vals.containsKey("MENU_FONTICONCLS")){
                        if("ROOT".equals(targer.getStr("SY_PARENT"))){
                            targer.set("MENU_FONTICONCLS", "fa fa-circle-o");
                        }else{
                            targer.set("MENU_FONTICONCLS", "fa fa-file-o");
                        }
                    }
                }else if("JE_CORE_RESOURCEFIELD".equals(tableCode)) {
                    // Fieldset fields with an empty OTHERCONFIG get a default JSON colour set, an
                    // empty background and RESOURCEFIELD_LOCATE "1". A non-empty OTHERCONFIG is
                    // kept as copied.
                    if("fieldset".equals(targer.getStr("RESOURCEFIELD_XTYPE"))){
                        String otherConfig = targer.getStr("RESOURCEFIELD_OTHERCONFIG");
                        if(StringUtil.isEmpty(otherConfig)){
                            JSONObject otherObj = new JSONObject();
                            otherObj.put("borderTopColor","#ffffff");
                            otherObj.put("borderColor","#ffffff");
                            otherObj.put("titleBgColor","#ffffff");
                            otherObj.put("titleColor","#000000");
                            otherObj.put("basicColor","#ffffff");
                            targer.set("RESOURCEFIELD_OTHERCONFIG",otherObj.toString());
                            targer.set("RESOURCEFIELD_BGCOLOR","");
                            targer.set("RESOURCEFIELD_LOCATE","1");
                        }
                    }
                }else if("JE_CORE_DATASOURCE".equals(tableCode)){
                    // An empty DATASOURCE_FOR defaults to chart.
                    String forVal = targer.getStr("DATASOURCE_FOR");
                    if(StringUtil.isEmpty(forVal)){
                        targer.set("DATASOURCE_FOR","chart");
                    }
                }else if("JE_CORE_ROLE".equals(tableCode)){
                    // An empty ROLERANK defaults to SYS.
                    String forVal = targer.getStr("ROLERANK");
                    if(StringUtil.isEmpty(forVal)){
                        targer.set("ROLERANK","SYS");
                    }
                }
                // Only keyed tables are written back. A row matched on all its values has nothing
                // to change, so it is only counted and returned. With catchData true, a failed
                // update is printed and the unsaved bean is still returned.
                if(StringUtil.isNotEmpty(pkField)){
                    if(catchData){
                        try{
                            targer=serviceTemplate.update(targer);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        targer=serviceTemplate.update(targer);
                    }
                }
                // TYPE_ is set on the returned bean after the write. It tells callers whether the
                // row was updated or inserted.
                targer.set("TYPE_", "UPDATE");
                lists.add(targer);
                updateCount++;
            }else{
                // Insert path: a new local bean is filled from the source row with the same
                // fix-ups as the update path, plus the ISCREATE and workflow rules below.
                targer = new DynaBean(tableCode,true);
                // Set value
                setDataVals(vals, targer, columns, dynaBean.getStr("DB_DBTYPE_CODE"));
                //资源表处理
                if("JE_CORE_RESOURCETABLE".equals(tableCode)){
                    if("PT".equals(targer.getStr("RESOURCETABLE_TYPE")) || "TREE".equals(targer.getStr("RESOURCETABLE_TYPE"))){
                        List<String> tableNames = DataBaseUtils.getInstance().getDataBaseTableNames();
                        // Unlike the update path, this name check is case-sensitive and only sets
                        // "0". If a physical table is found, the copied value is kept.
                        if(!tableNames.contains(targer.getStr("RESOURCETABLE_TABLECODE"))){
                            targer.set("RESOURCETABLE_ISCREATE","0");
                        }
                    }
                }else if("JE_CORE_TABLECOLUMN".equals(tableCode)){
                    // An obj type of "table" comes from the callers that copy PT and TREE tables.
                    // New columns, keys and indexes of such tables are flagged uncreated, so the
                    // later createTable or updateTable call builds them.
                    if(obj.containsKey("type") && "table".equals(obj.getString("type"))){
                        targer.set("TABLECOLUMN_ISCREATE","0");
                    }
                }else if("JE_CORE_TABLEKEY".equals(tableCode)){
                    if(obj.containsKey("type") && "table".equals(obj.getString("type"))){
                        targer.set("TABLEKEY_ISCREATE","0");
                    }
                }else if("JE_CORE_TABLEINDEX".equals(tableCode)){
                    if(obj.containsKey("type") && "table".equals(obj.getString("type"))){
                        targer.set("TABLEINDEX_ISCREATE","0");
                    }
                }else if("JE_CORE_RESOURCEBUTTON".equals(tableCode)) {
                    formatJe4JeplusBtn(targer, vals);
                }else if("JE_CORE_MENU".equals(tableCode)){
                    if(!vals.containsKey("MENU_FONTICONCLS")){
                        if("ROOT".equals(targer.getStr("SY_PARENT"))){
                            targer.set("MENU_FONTICONCLS", "fa fa-circle-o");
                        }else{
                            targer.set("MENU_FONTICONCLS", "fa fa-file-o");
                        }
                    }
                }else if("JE_CORE_RESOURCEFIELD".equals(tableCode)) {
                    if("fieldset".equals(targer.getStr("RESOURCEFIELD_XTYPE"))){
                        String otherConfig = targer.getStr("RESOURCEFIELD_OTHERCONFIG");
                        if(StringUtil.isEmpty(otherConfig)){
                            JSONObject otherObj = new JSONObject();
                            otherObj.put("borderTopColor","#ffffff");
                            otherObj.put("borderColor","#ffffff");
                            otherObj.put("titleBgColor","#ffffff");
                            otherObj.put("titleColor","#000000");
                            otherObj.put("basicColor","#ffffff");
                            targer.set("RESOURCEFIELD_OTHERCONFIG",otherObj.toString());
                            targer.set("RESOURCEFIELD_BGCOLOR","");
                            targer.set("RESOURCEFIELD_LOCATE","1");
                        }
                    }
                }else if("JE_CORE_DATASOURCE".equals(tableCode)){
                    String forVal = targer.getStr("DATASOURCE_FOR");
                    if(StringUtil.isEmpty(forVal)){
                        targer.set("DATASOURCE_FOR","chart");
                    }
                }else if("JE_CORE_PROCESSINFO".equals(tableCode)){
                    // When workflow data is not migrated (DB_WFDATA "0"), only new process rows
                    // whose LASTVERSION is "none" are inserted, with deploy status and version
                    // reset to "0". Any other new process row is skipped by continue and not
                    // counted.
                    if("0".equals(dynaBean.getStr("DB_WFDATA"))){
                        if("none".equals(targer.getStr("PROCESSINFO_LASTVERSION"))){
                            targer.set("PROCESSINFO_DEPLOYSTATUS","0");
                            targer.set("PROCESSINFO_PDVERSION","0");
                        }else{
                            continue;
                        }
                    }
                }else if("JE_CORE_ROLE".equals(tableCode)){
                    String forVal = targer.getStr("ROLERANK");
                    if(StringUtil.isEmpty(forVal)){
                        targer.set("ROLERANK","SYS");
                    }
                }
                targer.set("$TABLE_CODE$",tableCode);
                // With catchData true, a failed insert is printed and left out of the returned
                // list, but insertCount still counts it. With false, the exception leaves the
                // method and ends the caller's step.
                if(catchData){
                    try{
                        targer = serviceTemplate.insert(targer);
                        targer.set("TYPE_", "INSERT");
                        lists.add(targer);
                    }catch (Exception e){
                        System.out.println("数据插入失败,"+e.getMessage());
                    }
                }else{
                    targer = serviceTemplate.insert(targer);
                    targer.set("TYPE_", "INSERT");
                    lists.add(targer);
                }
                insertCount++;
            }
        }
        // These counts replace any earlier values in obj. A caller that shares one obj across
        // calls must read them before its next syncData call.
        obj.put("UPDATECOUNT", updateCount);
        obj.put("INSERTCOUNT", insertCount);
        obj.put("ERRORCOUNT", errorCount);
        return lists;
    }

    /**
     * Writes record counts for 17 fixed tables into the bean, one text line per table: the label
     * followed by the count. Local counts go to DB_DQXTNR when before is true and to DB_DRWJCNR
     * otherwise. Only the before call also counts the same tables on the source, into DB_JCNR.
     */
    @Override
    public void doCheckInfo(JdbcUtil jdbcUtil, DynaBean dynaBean, Boolean before) {
        List<JSONObject> tableInfos = new ArrayList<JSONObject>();
        tableInfos.add(buildTableInfo("表","JE_CORE_RESOURCETABLE",""));
        tableInfos.add(buildTableInfo("功能","JE_CORE_FUNCINFO",""));
        tableInfos.add(buildTableInfo("数据字典","JE_CORE_DICTIONARY",""));
        tableInfos.add(buildTableInfo("工作流","JE_CORE_PROCESSINFO",""));
        tableInfos.add(buildTableInfo("首页规划","JE_CORE_PROTAL",""));
        tableInfos.add(buildTableInfo("菜单","JE_CORE_MENU",""));
        tableInfos.add(buildTableInfo("手机APP","JE_PHONE_APK",""));
        tableInfos.add(buildTableInfo("图表","JE_CORE_CHARTS",""));
        tableInfos.add(buildTableInfo("报表","JE_CORE_REPORT",""));
        tableInfos.add(buildTableInfo("数据源","JE_CORE_DATASOURCE",""));
        tableInfos.add(buildTableInfo("定时任务","JE_SYS_TIMEDTASK",""));
        tableInfos.add(buildTableInfo("系统变量","JE_CORE_CONFIG",""));
        tableInfos.add(buildTableInfo("导入模版","JE_SYS_DATATEMPLATE",""));
        tableInfos.add(buildTableInfo("部门","JE_CORE_DEPARTMENT",""));
        tableInfos.add(buildTableInfo("人员","JE_CORE_ENDUSER",""));
        tableInfos.add(buildTableInfo("角色","JE_CORE_ROLE",""));
        tableInfos.add(buildTableInfo("岗位","JE_CORE_SENTRY",""));
        StringBuffer jcrz = new StringBuffer();
        StringBuffer dbrz = new StringBuffer();
        for(JSONObject obj:tableInfos){
            String tableName = obj.getString("name");
            String tableCode = obj.getString("code");
            String whereSql = obj.getString("whereSql");
            // Every where clause built above is empty, so these are whole-table counts.
            Long count = serviceTemplate.selectCount(tableCode, whereSql);
            jcrz.append(tableName+"共"+count+"个\n");
        }
        if(before){
            dynaBean.set("DB_DQXTNR", jcrz.toString());
        }else{
            dynaBean.set("DB_DRWJCNR", jcrz.toString());
        }
        if(before){
            for(JSONObject obj:tableInfos){
                String tableName = obj.getString("name");
                String tableCode = obj.getString("code");
                String whereSql = obj.getString("whereSql");
                // Counts the source with plain SQL through jdbcUtil, and an empty result leaves 0.
                // Example: a result row with COUNTNUM=42 gives the line for that label with 42.
                List<HashMap> vals = jdbcUtil.query(" SELECT COUNT(*) COUNTNUM FROM "+tableCode+" WHERE 1=1"+whereSql);
                long count = 0;
                if(vals!=null && vals.size()>0){
                    count = Long.parseLong(vals.get(0).get("COUNTNUM")+"");
                }
                dbrz.append(tableName+"共"+count+"个\n");
            }
            dynaBean.set("DB_JCNR", dbrz.toString());
        }
    }

    /**
     * Copies table metadata from the source in three stages. Resource-table rows come first, then
     * each copied table's columns, keys, indexes, traces and display rows. Last, the physical
     * local tables are created or altered in parent-first order, and the resource-table counts are
     * logged.
     */
    public void doTableInfo(JdbcUtil jdbcUtil, DynaBean dynaBean) {
        // Both the source rows flagged core and the ids of local core tables are excluded. A table
        // that is core locally is therefore not overwritten even when its source flag differs.
        List<DynaBean> sysTables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " AND SY_JECORE='1'", "JE_CORE_RESOURCETABLE_ID,SY_JECORE,SY_JESYS");
        String whereSql = " AND SY_JECORE!='1' AND JE_CORE_RESOURCETABLE_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(sysTables, "JE_CORE_RESOURCETABLE_ID")) + ")";
        // DB_TABLE "1" drops both filters, so every non-ROOT resource table on the source is
        // copied.
        if("1".equals(dynaBean.get("DB_TABLE"))){
            whereSql = "";
        }
        JSONObject obj = new JSONObject();
        // Copied in layer order without the ROOT row, so parent rows are written before their
        // children.
        List<DynaBean> tables = syncData(jdbcUtil, "JE_CORE_RESOURCETABLE",whereSql+" AND SY_NODETYPE!='ROOT' ORDER BY SY_LAYER",dynaBean,obj,false);
        for(DynaBean table:tables){
            String tableId = table.getStr("JE_CORE_RESOURCETABLE_ID");
            // A columnObj type of "table" for PT and TREE makes syncData flag inserted columns,
            // keys and indexes as uncreated. One object serves all five child copies of a table;
            // only its type key is read.
            JSONObject columnObj = new JSONObject();
            columnObj.put("type","view");
            if("PT".equals(table.getStr("RESOURCETABLE_TYPE")) || "TREE".equals(table.getStr("RESOURCETABLE_TYPE"))){
                columnObj.put("type","table");
            }
            String columnSql = " AND TABLECOLUMN_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String keySql = " AND TABLEKEY_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String indexSql = " AND TABLEINDEX_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String traceSql = " AND TABLETRACE_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            String displaySql = " AND TABLEDISPLAY_TABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'";
            syncData(jdbcUtil, "JE_CORE_TABLECOLUMN",columnSql,dynaBean,columnObj,false);
            syncData(jdbcUtil, "JE_CORE_TABLEKEY",keySql,dynaBean,columnObj,false);
            syncData(jdbcUtil, "JE_CORE_TABLEINDEX",indexSql,dynaBean,columnObj,false);
            syncData(jdbcUtil, "JE_CORE_TABLETRACE",traceSql,dynaBean,columnObj,false);
            syncData(jdbcUtil, "JE_CORE_TABLEDISPLAY",displaySql,dynaBean,columnObj,false);
        }
        // Applies the same parent-first ordering as orderTable to the tables just copied, so a
        // parent table exists before a child table that refers to it is built.
        List<DynaBean> resultTables = new ArrayList<DynaBean>();
        List<String> haveTableCodes = new ArrayList<String>();
        List<String> haveSelfTableCodes = new ArrayList<String>();
        for(DynaBean table:tables){
            Boolean flag = false;
            Integer addIndex = 0;
            for(Integer i=0;i<haveTableCodes.size();i++){
                String parentTableCodes = haveTableCodes.get(i);
                if(StringUtil.isEmpty(parentTableCodes)){
                    continue;
                }
                for(String parentTableCode:parentTableCodes.split(",")){
                    if(table.getStr("RESOURCETABLE_TABLECODE").equals(parentTableCode)){
                        flag=true;
                        break;
                    }
                }
                if(flag){
                    addIndex = i;
                    break;
                }
            }
            if(flag){
                resultTables.add(addIndex,table);
                haveTableCodes.add(addIndex,table.getStr("RESOURCETABLE_PARENTTABLECODES",""));
                haveSelfTableCodes.add(addIndex,table.getStr("RESOURCETABLE_TABLECODE",""));
            }else{
                resultTables.add(table);
                haveTableCodes.add(table.getStr("RESOURCETABLE_PARENTTABLECODES",""));
                haveSelfTableCodes.add(table.getStr("RESOURCETABLE_TABLECODE"));
            }
        }
        for(int i=0;i<resultTables.size();i++){
            DynaBean table = resultTables.get(i);
            String parentCodes = table.getStr("RESOURCETABLE_PARENTTABLECODES","");
            for(String parentCode:parentCodes.split(",")){
                int parentIndex = haveSelfTableCodes.indexOf(parentCode);
                if(parentIndex>i){
                    DynaBean parent = resultTables.get(parentIndex);
                    resultTables.add(i,parent);
                    haveSelfTableCodes.add(i,parentCode);
                    resultTables.remove(parentIndex+1);
                    haveSelfTableCodes.remove(parentIndex+1);
                    i--;
                }
            }
        }
        // Only PT and TREE tables get physical changes. RESOURCETABLE_ISCREATE "1", set by
        // syncData when the table exists locally, means alter. Any other value means create.
        for(DynaBean table:resultTables){
            String isCreate = table.getStr("RESOURCETABLE_ISCREATE","");
            String tableType = table.getStr("RESOURCETABLE_TYPE");
            if(!"PT".equals(tableType) && !"TREE".equals(tableType)){
                continue;
            }
            if("1".equals(isCreate)){
                tableManager.updateTable(table.getStr("JE_CORE_RESOURCETABLE_ID"),false);
            }else{
                tableManager.createTable(table.getStr("JE_CORE_RESOURCETABLE_ID"));
            }
        }
        // obj still holds the counts of the resource-table call, because the child copies wrote
        // theirs into columnObj.
        doLog("TABLE","资源表", "JE_CORE_RESOURCETABLE", "需处理表信息"+obj.getString("OLDSIZE")+"个，添加操作："+obj.getString("INSERTCOUNT")+",修改操作:"+obj.getString("UPDATECOUNT")+"，错误数据"+obj.getString("ERRORCOUNT"),"1",dynaBean);
    }

    /**
     * Copies function definitions from the source, and for each copied function replaces its
     * detail rows. Unless DB_FUNC is "1", functions flagged core on the source, and functions
     * whose id is core locally, are skipped, as in doTableInfo. Only the function-level counts are
     * logged.
     */
    @Override
    public void doFuncInfo(JdbcUtil jdbcUtil, DynaBean dynaBean) {
        List<DynaBean> sysFuncs = serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND SY_JECORE='1'", "JE_CORE_FUNCINFO_ID,SY_JECORE,SY_JESYS");
        String whereSql = " AND SY_JECORE!='1' AND JE_CORE_FUNCINFO_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(sysFuncs, "JE_CORE_FUNCINFO_ID")) + ")";
        if("1".equals(dynaBean.get("DB_FUNC"))){
            whereSql = "";
        }
        JSONObject obj = new JSONObject();
        List<DynaBean> funcs = syncData(jdbcUtil, "JE_CORE_FUNCINFO",whereSql+" AND SY_NODETYPE!='ROOT' ORDER BY SY_LAYER ASC",dynaBean,obj,false);
        for(DynaBean func:funcs){
            String funcId = func.getStr("JE_CORE_FUNCINFO_ID");
            // Deleting before copying means detail rows removed on the source also disappear
            // locally. Group-query and function-permission rows are only deleted here. Rely-on
            // rows are only copied, so existing ones are updated by key.
            String delColumnSql = "DELETE FROM JE_CORE_RESOURCECOLUMN WHERE RESOURCECOLUMN_FUNCINFO_ID='"+funcId+"'";
            pcServiceTemplate.executeSql(delColumnSql);
            String delAssFieldSql = " DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FID='"+funcId+"'";
            pcServiceTemplate.executeSql(delAssFieldSql);
            String delChildSql = "DELETE FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID='"+funcId+"'";
            pcServiceTemplate.executeSql(delChildSql);
            String delBtnSql = "DELETE FROM JE_CORE_RESOURCEBUTTON WHERE RESOURCEBUTTON_FUNCINFO_ID='"+funcId+"'";
            pcServiceTemplate.executeSql(delBtnSql);
            String delFieldSql = "DELETE FROM JE_CORE_RESOURCEFIELD WHERE RESOURCEFIELD_FUNCINFO_ID='"+funcId+"'";
            pcServiceTemplate.executeSql(delFieldSql);
            String delQuerySql = "DELETE FROM JE_CORE_QUERYSTRATEGY WHERE QUERYSTRATEGY_FUNCINFO_ID='"+funcId+"'";
            pcServiceTemplate.executeSql(delQuerySql);
            String delGroupQuerySql = "DELETE FROM JE_CORE_GROUPQUERY WHERE GROUPQUERY_GNID='"+funcId+"'";
            pcServiceTemplate.executeSql(delGroupQuerySql);
            String delFuncSql = "DELETE FROM JE_SAAS_FUNCPERM WHERE JE_CORE_FUNCINFO_ID='"+funcId+"'";
            pcServiceTemplate.executeSql(delFuncSql);
            syncData(jdbcUtil, "JE_CORE_RESOURCEFIELD"," AND RESOURCEFIELD_FUNCINFO_ID='"+funcId+"'",dynaBean,new JSONObject(),false);
            syncData(jdbcUtil, "JE_CORE_RESOURCECOLUMN"," AND RESOURCECOLUMN_FUNCINFO_ID='"+funcId+"'",dynaBean,new JSONObject(),false);
            syncData(jdbcUtil, "JE_CORE_RESOURCEBUTTON"," AND RESOURCEBUTTON_FUNCINFO_ID='"+funcId+"'",dynaBean,new JSONObject(),false);
            syncData(jdbcUtil, "JE_CORE_FUNCRELYON"," AND FUNCRELYON_FUNCINFO_ID='"+funcId+"'",dynaBean,new JSONObject(),false);
            List<DynaBean> childrens = syncData(jdbcUtil, "JE_CORE_FUNCRELATION"," AND FUNCRELATION_FUNCINFO_ID='"+funcId+"'",dynaBean,new JSONObject(),false);
            // Association fields are copied per relation just copied, using the relation id from
            // the returned bean. Relations that failed to copy are not in the list, so their
            // fields are not copied.
            for(DynaBean children:childrens){
                syncData(jdbcUtil, "JE_CORE_ASSOCIATIONFIELD"," AND ASSOCIATIONFIELD_FUNCRELAT_ID='"+children.getStr("JE_CORE_FUNCRELATION_ID")+"'",dynaBean,new JSONObject(),false);
            }
            syncData(jdbcUtil, "JE_CORE_QUERYSTRATEGY"," AND QUERYSTRATEGY_FUNCINFO_ID='"+funcId+"'",dynaBean,new JSONObject(),false);
        }
        doLog("FUNC","功能", "JE_CORE_FUNCINFO", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
    }

    /**
     * Copies phone APK records with their apps, app fields and app versions, then phone plugins
     * with their files, and logs each group. Child copies use new JSONObjects, so obj keeps the
     * APK counts and then the plugin counts for the two log rows.
     */
    public void doPhoneInfo(JdbcUtil jdbcUtil, DynaBean dynaBean) {
        JSONObject obj = new JSONObject();
        List<DynaBean> phones = syncData(jdbcUtil, "JE_PHONE_APK","",dynaBean,obj,false);
        for(DynaBean phone:phones){
            String apkId = phone.getStr("JE_PHONE_APK_ID");
            syncData(jdbcUtil, "JE_PHONE_APP", " AND APP_APK_ID='" + apkId + "' ORDER BY SY_LAYER", dynaBean, new JSONObject(), false);
            // Fields and versions are chosen through a subquery on the source's app table for this
            // APK. The apps must exist on the source, not locally.
            syncData(jdbcUtil, "JE_PHONE_APPFIELD", " AND APPFIELD_APP_ID IN (SELECT JE_PHONE_APP_ID FROM JE_PHONE_APP WHERE APP_APK_ID='" + apkId + "')", dynaBean, new JSONObject(), false);
            syncData(jdbcUtil, "JE_PHONE_APPVERSION", " AND APPVERSION_APP_ID IN (SELECT JE_PHONE_APP_ID FROM JE_PHONE_APP WHERE APP_APK_ID='" + apkId + "')", dynaBean, new JSONObject(), false);
        }
        doLog("PHONE", "手机", "JE_PHONE_APK", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        // obj is reused here. The plugin call overwrites the APK counts, which were already
        // logged.
        List<DynaBean> plugins = syncData(jdbcUtil, "JE_PHONE_PLUGIN","",dynaBean,obj,false);
        for(DynaBean plugin:plugins){
            String pluginId = plugin.getStr("JE_PHONE_PLUGIN_ID");
            syncData(jdbcUtil, "JE_PHONE_PLUGIN_FILE", " AND FILE_PLUGIN_ID='" + pluginId + "' ORDER BY SY_LAYER", dynaBean, new JSONObject(), false);
        }
        doLog("PHONE", "手机插件", "JE_PHONE_PLUGIN", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
    }

    /**
     * Copies system configuration tables one after another, with a log row after most of them.
     * Dictionaries, menus, charts, reports and data sources skip records whose id is core locally.
     * With DB_YWDATA "1" it also copies numbering, document, history, calendar and mail tables,
     * and mostly tolerates write errors.
     */
    @Override
    public void doSysInfo(JdbcUtil jdbcUtil, DynaBean dynaBean){
        // This filter on the source core flag is applied to dictionaries and menus only. Charts,
        // reports and data sources are filtered by local core ids alone.
        String whereSql = " AND SY_JECORE!='1'";
        JSONObject obj = new JSONObject();
        List<DynaBean> coreDds = serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND SY_JECORE='1' ", "JE_CORE_DICTIONARY_ID,DICTIONARY_DDCODE");
        String ddSql = " AND JE_CORE_DICTIONARY_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(coreDds, "JE_CORE_DICTIONARY_ID")) + ")";
        // Dictionary items are copied per dictionary copied here. Dictionaries that were skipped
        // keep their local items.
        List<DynaBean> dics = syncData(jdbcUtil, "JE_CORE_DICTIONARY", whereSql + ddSql + "", dynaBean,obj,false);
        for(DynaBean dic:dics){
            syncData(jdbcUtil, "JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='"+dic.getStr("JE_CORE_DICTIONARY_ID")+"'", dynaBean,new JSONObject(),false);
        }
        doLog("SYS", "数据字典", "JE_CORE_DICTIONARY", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        // obj is shared by every call below, and each syncData call overwrites its keys. Each
        // doLog therefore reads the counts of the call just before it.
        syncData(jdbcUtil, "JE_CORE_PROCESSINFO", "", dynaBean,obj,false);
        doLog("SYS", "工作流", "JE_CORE_PROCESSINFO", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_CONFIG", "", dynaBean,obj,false);
        doLog("SYS", "系统变量", "JE_CORE_CONFIG", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        List<DynaBean> coreMenus = serviceTemplate.selectList("JE_CORE_MENU", " AND SY_JECORE='1' ", "JE_CORE_MENU_ID,MENU_CODE");
        String menuSql = " AND JE_CORE_MENU_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(coreMenus, "JE_CORE_MENU_ID")) + ")";
        syncData(jdbcUtil, "JE_CORE_MENU", whereSql+menuSql+" ORDER BY SY_LAYER asc", dynaBean,obj,false);
        doLog("SYS", "菜单", "JE_CORE_MENU", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_PROTAL", "", dynaBean,obj, false);
        doLog("SYS", "首页门户", "JE_CORE_PROTAL", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_SYS_TIMEDTASK", "", dynaBean,obj, false);
        doLog("SYS", "定时任务", "JE_SYS_TIMEDTASK", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        // JE_SYS_TASKEXCLUDES gets no log row of its own, because the next call overwrites its
        // counts before any doLog runs.
        syncData(jdbcUtil, "JE_SYS_TASKEXCLUDES", "", dynaBean,obj, false);
        syncData(jdbcUtil, "JE_SYS_FILEBUILDER", "", dynaBean,obj, false);
        doLog("SYS", "类生成器", "JE_SYS_FILEBUILDER", "需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        List<DynaBean> coreCharts = serviceTemplate.selectList("JE_CORE_CHARTS", " AND SY_JECORE='1' ", "JE_CORE_CHARTS_ID,CHARTS_CODE");
        String chartSql = " AND JE_CORE_CHARTS_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(coreCharts, "JE_CORE_CHARTS_ID")) + ")";
        syncData(jdbcUtil, "JE_CORE_CHARTS", chartSql+" ORDER BY SY_LAYER asc", dynaBean,obj,false);
        doLog("SYS", "图表", "JE_CORE_CHARTS", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        List<DynaBean> coreReports = serviceTemplate.selectList("JE_CORE_REPORT", " AND SY_JECORE='1' ", "JE_CORE_REPORT_ID,REPORT_CODE");
        String reportSql = " AND JE_CORE_REPORT_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(coreReports, "JE_CORE_REPORT_ID")) + ")";
        syncData(jdbcUtil, "JE_CORE_REPORT", reportSql + " ORDER BY SY_LAYER asc", dynaBean,obj,false);
        doLog("SYS", "报表", "JE_CORE_REPORT", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        List<DynaBean> coreDataSources = serviceTemplate.selectList("JE_CORE_DATASOURCE", " AND SY_JECORE='1' ", "JE_CORE_DATASOURCE_ID,DATASOURCE_CODE");
        String dataSourceSql = " AND JE_CORE_DATASOURCE_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(coreDataSources, "JE_CORE_DATASOURCE_ID")) + ")";
        syncData(jdbcUtil, "JE_CORE_DATASOURCE", dataSourceSql + " ORDER BY SY_LAYER asc", dynaBean,obj,false);
        doLog("SYS", "数据源", "JE_CORE_DATASOURCE", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_SYS_NOTICE", "", dynaBean,obj, false);
        doLog("SYS", "公文公告", "JE_SYS_NOTICE", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_INDUSTRY", "", dynaBean,obj, false);
        doLog("SYS", "工业图", "JE_CORE_INDUSTRY", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_SYS_DATATEMPLATE", "", dynaBean,obj, false);
        doLog("SYS", "导入模版", "JE_SYS_DATATEMPLATE", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_SYS_DATAFIELD", "", dynaBean,obj, false);
        doLog("SYS", "数据字段", "JE_SYS_DATAFIELD", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        // Every copy in this block except the mail settings runs with catchData true, so one
        // failing row does not stop the rest.
        if("1".equals(dynaBean.getStr("DB_YWDATA"))){
            syncData(jdbcUtil, "JE_CORE_CODEGENSEQ", "", dynaBean,obj, true);
            doLog("SYS", "业务编号", "JE_CORE_CODEGENSEQ", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
            syncData(jdbcUtil, "JE_CORE_DOCUMENT", "", dynaBean,obj, true);
            doLog("SYS", "附件基础表", "JE_CORE_DOCUMENT", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_CORE_PAGENICKED", "", dynaBean,obj, true);
            doLog("SYS", "页面留痕", "JE_CORE_PAGENICKED", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_CORE_PROCESSLOG", "", dynaBean,obj, true);
            doLog("SYS", "流程历史", "JE_CORE_PROCESSLOG", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_CORE_PROMPTLOG", "", dynaBean,obj, true);
            doLog("SYS", "催办历史", "JE_CORE_PROMPTLOG", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_CORE_COMMENTDETAIL", "", dynaBean,obj, true);
            doLog("SYS", "审批详细意见", "JE_CORE_COMMENTDETAIL", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_CORE_WFWARN", "", dynaBean,obj, true);
            doLog("SYS", "预警追踪", "JE_CORE_WFWARN", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_FILE", "", dynaBean,obj, true);
            doLog("SYS", "业务文档管理", "JE_SYS_FILE", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            // Gantt tasks skip their ROOT row by id and load by layer, so parent tasks are written
            // before child tasks. The documentation and mail-contact trees below follow the same
            // rule.
            syncData(jdbcUtil, "JE_GANTT_TASK"," AND JE_GANTT_TASK_ID!='ROOT' ORDER BY SY_LAYER", dynaBean,obj, true);
            doLog("SYS", "计划表", "JE_GANTT_TASK", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_GANTT_LINE", "", dynaBean,obj, true);
            doLog("SYS", "连线表", "JE_GANTT_LINE", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_CALENDAR", "", dynaBean,obj, true);
            doLog("SYS", "工作日历", "JE_SYS_CALENDAR", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_CALENDARGROUP", "", dynaBean,obj, true);
            doLog("SYS", "日历组", "JE_SYS_CALENDARGROUP", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_GROUPUSER", "", dynaBean,obj, true);
            doLog("SYS", "日历组成员", "JE_SYS_GROUPUSER", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_DOCUMENTATION", " AND JE_SYS_DOCUMENTATION_ID!='ROOT' ORDER BY SY_LAYER ", dynaBean,obj, true);
            doLog("SYS", "文档管理", "JE_SYS_DOCUMENTATION", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_EMAILCONFIG", "", dynaBean,obj, false);
            doLog("SYS", "邮箱设置", "JE_SYS_EMAILCONFIG", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_EMAILSIGN", " ", dynaBean,obj, true);
            doLog("SYS", "签名", "JE_SYS_EMAILSIGN", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_EMAILUSERS", " AND JE_SYS_EMAILUSERS_ID!='ROOT' ORDER BY SY_LAYER ", dynaBean,obj, true);
            doLog("SYS", "通讯录", "JE_SYS_EMAILUSERS", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
            syncData(jdbcUtil, "JE_SYS_EMAILDATA", "", dynaBean,obj, true);
            doLog("SYS", "邮件数据", "JE_SYS_EMAILDATA", "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
        }
    }

    /**
     * Copies company, department, role, sentry and user data, then the link and admin tables.
     * Write errors are tolerated. Nothing is done when DB_RBAC is "0". Only the first seven tables
     * get a log row.
     */
    public void doRabcData(JdbcUtil jdbcUtil, DynaBean dynaBean) {
        if ("0".equals(dynaBean.getStr("DB_RBAC"))) {
            return;
        }
        JSONObject obj = new JSONObject();
        syncData(jdbcUtil, "JE_CORE_JDGSINFO", " AND SY_NODETYPE!='ROOT' ORDER BY SY_LAYER", dynaBean, obj, true);
        doLog("RBAC","公司","JE_CORE_JDGSINFO","需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        // These three tree tables use NODETYPE and LAYER without the SY_ prefix. Skipping ROOT and
        // ordering by layer writes parents before children.
        syncData(jdbcUtil, "JE_CORE_DEPARTMENT", " AND NODETYPE!='ROOT' ORDER BY LAYER", dynaBean, obj, true);
        doLog("RBAC","部门","JE_CORE_DEPARTMENT","需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_ROLE", " AND NODETYPE!='ROOT' order by LAYER", dynaBean, obj, true);
        doLog("RBAC","角色","JE_CORE_ROLE","需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_SENTRY", " AND NODETYPE!='ROOT' order by LAYER ", dynaBean, obj, true);
        doLog("RBAC","岗位","JE_CORE_SENTRY","需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_ENDUSER", " ", dynaBean, obj, true);
        doLog("RBAC","人员","JE_CORE_ENDUSER","需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_WORKEXP", " ", dynaBean, obj, true);
        doLog("RBAC","人员履历","JE_CORE_WORKEXP","需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        syncData(jdbcUtil, "JE_CORE_WORKGROUP", " ", dynaBean, obj, true);
        doLog("RBAC","工作组","JE_CORE_WORKGROUP","需处理数据"+obj.getString("OLDSIZE")+"条，添加操作："+obj.getString("INSERTCOUNT")+"条,修改操作:"+obj.getString("UPDATECOUNT")+"条，错误数据"+obj.getString("ERRORCOUNT")+"条","1",dynaBean);
        // Link and admin tables come after the users and groups they refer to. They share obj and
        // write no log rows.
        syncData(jdbcUtil, "JE_CORE_SENTRYPARAMS", " ", dynaBean, obj, true);
        syncData(jdbcUtil, "JE_CORE_SENTRY_USER", " ", dynaBean, obj, true);
        syncData(jdbcUtil, "JE_CORE_WORKGROUP_USER", " ", dynaBean, obj, true);
        syncData(jdbcUtil, "JE_CORE_ADMININFO", " ", dynaBean, obj, true);
        syncData(jdbcUtil, "JE_CORE_ADMIN_USER", " ", dynaBean, obj, true);
        syncData(jdbcUtil, "JE_CORE_USERPROXY", " ", dynaBean, obj, true);
        syncData(jdbcUtil, "JE_CORE_YWCJ", " AND SY_NODETYPE!='ROOT' ORDER BY SY_LAYER", dynaBean, obj, true);
        syncData(jdbcUtil, "JE_CORE_ROLE_USER", "", dynaBean, obj, true);
    }

    /**
     * Writes the local SY_JECORE and SY_JESYS flags of every local core function, table,
     * dictionary and menu onto the source rows with the same id. It then sets null or empty flags
     * on the source to "0". Later steps filter the source with SY_JECORE!='1'; in SQL a NULL flag
     * fails that comparison, so without the second part such rows would be skipped.
     */
    @Override
    public void doSyncCoreInfo(JdbcUtil jdbcUtil,final DynaBean dynaBean) {
        //同步je_core_ jecore为1的基础数据
        List<DynaBean> funcInfos = serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND SY_JECORE='1'", "JE_CORE_FUNCINFO_ID,SY_JECORE,SY_JESYS");
        List<DynaBean> resourcetables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " AND SY_JECORE='1'", "JE_CORE_RESOURCETABLE_ID,SY_JECORE,SY_JESYS");
        List<DynaBean> dictionarys = serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND SY_JECORE='1'", "JE_CORE_DICTIONARY_ID,SY_JECORE,SY_JESYS");
        List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", " AND SY_JECORE='1'", "JE_CORE_MENU_ID,SY_JECORE,SY_JESYS");
        for (DynaBean funcInfo : funcInfos) {
            jdbcUtil.executeSql(" UPDATE JE_CORE_FUNCINFO SET SY_JECORE='" + funcInfo.getStr("SY_JECORE") + "',SY_JESYS='" + funcInfo.getStr("SY_JESYS") + "' WHERE JE_CORE_FUNCINFO_ID='" + funcInfo.getStr("JE_CORE_FUNCINFO_ID") + "'");
        }
        for (DynaBean resourcetable : resourcetables) {
            jdbcUtil.executeSql(" UPDATE JE_CORE_RESOURCETABLE SET SY_JECORE='" + resourcetable.getStr("SY_JECORE") + "',SY_JESYS='" + resourcetable.getStr("SY_JESYS") + "' WHERE JE_CORE_RESOURCETABLE_ID='" + resourcetable.getStr("JE_CORE_RESOURCETABLE_ID") + "'");
        }
        for (DynaBean dictionary : dictionarys) {
            jdbcUtil.executeSql(" UPDATE JE_CORE_DICTIONARY SET SY_JECORE='" + dictionary.getStr("SY_JECORE") + "',SY_JESYS='" + dictionary.getStr("SY_JESYS") + "' WHERE JE_CORE_DICTIONARY_ID='" + dictionary.getStr("JE_CORE_DICTIONARY_ID") + "'");
        }
        for (DynaBean menu : menus) {
            jdbcUtil.executeSql(" UPDATE JE_CORE_MENU SET SY_JECORE='" + menu.getStr("SY_JECORE") + "',SY_JESYS='" + menu.getStr("SY_JESYS") + "' WHERE JE_CORE_MENU_ID='" + menu.getStr("JE_CORE_MENU_ID") + "'");
        }
        // The null and empty flags are cleared only after the core flags are written, so both
        // passes change the source before any source query that uses them.
        String[] tableCodes = new String[]{"JE_CORE_FUNCINFO","JE_CORE_RESOURCETABLE","JE_CORE_DICTIONARY","JE_CORE_MENU"};
        for(String tableCode:tableCodes){
            jdbcUtil.executeSql(" UPDATE "+tableCode+" SET SY_JECORE='0' WHERE (SY_JECORE IS NULL OR SY_JECORE='')");
            jdbcUtil.executeSql(" UPDATE "+tableCode+" SET SY_JESYS='0' WHERE (SY_JESYS IS NULL OR SY_JESYS='')");
        }
    }

    /**
     * Copies JBPM4_ tables row by row with raw JDBC unless DB_WFDATA is "0". Each source row
     * becomes an INSERT, or an UPDATE when a local row with the same key exists. The key is DBID_,
     * except KEY_ for JBPM4_PROPERTY. Nothing is logged.
     */
    @Override
    public void doWfData(JdbcUtil jdbcUtil,final DynaBean dynaBean) {
        if ("0".equals(dynaBean.getStr("DB_WFDATA"))) {
            return;
        }
        // Tables are processed in the order they are added here.
        List<String> tables = new ArrayList<String>();
        tables.add("JBPM4_DEPLOYMENT");
        tables.add("JBPM4_DEPLOYPROP");
        tables.add("JBPM4_EXECUTION");
        tables.add("JBPM4_HIST_PROCINST");
        tables.add("JBPM4_HIST_TASK");
        tables.add("JBPM4_HIST_VAR");
        tables.add("JBPM4_HIST_ACTINST");
        tables.add("JBPM4_HIST_DETAIL");
        tables.add("JBPM4_ID_GROUP");
        tables.add("JBPM4_ID_MEMBERSHIP");
        tables.add("JBPM4_ID_USER");
        tables.add("JBPM4_JOB");
        tables.add("JBPM4_LOB");
        tables.add("JBPM4_PROPERTY");
        tables.add("JBPM4_SWIMLANE");
        tables.add("JBPM4_TASK");
        tables.add("JBPM4_PARTICIPATION");
        tables.add("JBPM4_VARIABLE");
        for (int index = 0; index < tables.size(); index++) {
            String tableCode = tables.get(index);
            String pkCode = "DBID_";
            if("JBPM4_PROPERTY".equals(tableCode)){
                pkCode = "KEY_";
            }
            // An empty table is skipped. Otherwise the keys of the first row give the column list
            // used for every row of that table.
            List<HashMap> datas = jdbcUtil.query("SELECT * from "+tableCode+"");
            if(datas.size()>0){
                String[] fields = ArrayUtils.getArray(datas.get(0).keySet());
                String[] values = new String[fields.length];
                String[] updates = new String[fields.length];
                // Each column gets a "?" placeholder and a "COLUMN=?" assignment, in the same
                // order as fields. Parameter i+1 is column fields[i] in both statement forms.
                // Example: fields [A,B] gives VALUES (?,?) or SET A=?,B=?.
                for(Integer i=0;i<fields.length;i++){
                    values[i] = "?";
                    updates[i] = fields[i]+"=?";
                }
                // Statements run on the connection of JdbcUtil.getInstance() called without
                // arguments, not on the source helper passed in. That connection is taken once per
                // table.
                JdbcUtil util = JdbcUtil.getInstance();
                Connection conn = util.getConnection();
                int insertCount = 0;
                int errorCount = 0;
                try {
                    for(Map data:datas){
                        String pkValue = data.get(pkCode)+"";
                        // The existence check is a one-column query through pcServiceTemplate. A
                        // match switches to an UPDATE keyed on the same value, which also sets the
                        // key column to itself.
                        List<Map> vals = pcServiceTemplate.queryMapBySql("select "+pkCode+" from "+tableCode+" WHERE "+pkCode+"='"+pkValue+"'");
                        //组装SQL
                        String insertSql = String.format("INSERT INTO "+tableCode+"(" + StringUtil.buildSplitString(fields,",") + ") VALUES (" + StringUtil.buildSplitString(values,",") + ")");
                        if(vals.size()>0){
                            //存在则修改
                            insertSql = String.format(" UPDATE "+tableCode+" SET " + StringUtil.buildSplitString(updates,",") + " WHERE "+pkCode+"='"+pkValue+"'");
                            if("JBPM4_DEPLOYMENT".equals(tableCode)){

                            }
                        }
                        System.out.println(insertSql);
                        PreparedStatement sta = conn.prepareStatement(insertSql);
                        //设置SQL参数
                        for (int i = 0; i < fields.length; i++) {
                            String fieldCode = fields[i];
                            int in = i+1;
                            Object value = data.get(fieldCode);
                            // Values are bound by type. Timestamps stay timestamps,
                            // JBPM4_LOB.BLOB_VALUE_ is bound as bytes, an empty
                            // JBPM4_DEPLOYPROP.LONGVAL_ as a null decimal, BigDecimal as a
                            // decimal, null as a null string, and anything else as its text.
                            if(value instanceof java.sql.Timestamp){
                                sta.setTimestamp(in, (java.sql.Timestamp)data.get(fieldCode));
                            }else if("JBPM4_LOB".equals(tableCode) && "BLOB_VALUE_".equals(fieldCode)){
                                sta.setBytes(in,(byte[])data.get(fieldCode));
                            }else if("JBPM4_DEPLOYPROP".equals(tableCode) && "LONGVAL_".equals(fieldCode)){
                                if(StringUtil.isEmpty(value+"")){
                                    sta.setBigDecimal(in,null);
                                }else{
                                    sta.setString(in, StringUtil.getDefaultValue(value,""));
                                }
                            }else if (value instanceof BigDecimal) {
                                sta.setBigDecimal(in, (BigDecimal) value);
                            } else if (value == null) {
                                sta.setString(in, null);
                            } else {
                                sta.setString(in, StringUtil.getDefaultValue(value,""));
                            }
                        }
                        // A failing row is printed and counted in errorCount, and the loop moves
                        // on to the next row. The statement is closed either way.
                        try {
                            //执行SQL
                            sta.executeUpdate();
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCount++;
                        }finally {
                            JdbcUtil.close(null, sta);
                        }
                    }
                }catch(Exception e){
                    // An exception outside the per-row execute, such as in prepareStatement or
                    // while binding, ends the remaining rows of this table. The next table still
                    // runs.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the data of every non-core PT or TREE table listed in the source's
     * JE_CORE_RESOURCETABLE, apart from the migration's own three tables. Tables go in
     * parent-first order, and each one gets a log row. Nothing is done when DB_YWDATA is "0".
     * Write errors are tolerated through catchData.
     */
    @Override
    public void doYwData(JdbcUtil jdbcUtil,final DynaBean dynaBean) {
        if("0".equals(dynaBean.getStr("DB_YWDATA"))){
            return;
        }
        String whereSql = " AND SY_JECORE!='1' AND RESOURCETABLE_TYPE IN ('PT','TREE') ";
        DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_RESOURCETABLE");
        String fieldNames = BeanUtils.getInstance().getNames4Sql(table);
        // The table list is read from the source. Local definitions are then looked up by code for
        // each table's key and columns.
        List<HashMap> tableInfos = jdbcUtil.query("SELECT "+fieldNames+" from JE_CORE_RESOURCETABLE WHERE 1=1 " + " AND RESOURCETABLE_TABLECODE NOT IN ('JE_CORE_DB','JE_CORE_DBLOG','JE_CORE_UPCONFIG') "+ whereSql);
        List<HashMap> resultTables = new ArrayList<HashMap>();
        List<String> haveTableCodes = new ArrayList<String>();
        List<String> haveSelfTableCodes = new ArrayList<String>();
        // This repeats the orderTable algorithm on raw maps. A missing parent list becomes the
        // text "null", which matches no code unless a table is named that.
        for(HashMap tableA:tableInfos){
            Boolean flag = false;
            Integer addIndex = 0;
            for(Integer i=0;i<haveTableCodes.size();i++){
                String parentTableCodes = haveTableCodes.get(i);
                if(StringUtil.isEmpty(parentTableCodes)){
                    continue;
                }
                for(String parentTableCode:parentTableCodes.split(",")){
                    if((tableA.get("RESOURCETABLE_TABLECODE")+"").equals(parentTableCode)){
                        flag=true;
                        break;
                    }
                }
                if(flag){
                    addIndex = i;
                    break;
                }
            }
            if(flag){
                resultTables.add(addIndex,tableA);
                haveTableCodes.add(addIndex,tableA.get("RESOURCETABLE_PARENTTABLECODES")+"");
                haveSelfTableCodes.add(addIndex,tableA.get("RESOURCETABLE_TABLECODE")+"");
            }else{
                resultTables.add(tableA);
                haveTableCodes.add(tableA.get("RESOURCETABLE_PARENTTABLECODES")+"");
                haveSelfTableCodes.add(tableA.get("RESOURCETABLE_TABLECODE")+"");
            }
        }
        for(int i=0;i<resultTables.size();i++){
            HashMap tableA = resultTables.get(i);
            String parentCodes = tableA.get("RESOURCETABLE_PARENTTABLECODES")+"";
            for(String parentCode:parentCodes.split(",")){
                int parentIndex = haveSelfTableCodes.indexOf(parentCode);
                if(parentIndex>i){
                    HashMap parent = resultTables.get(parentIndex);
                    resultTables.add(i,parent);
                    haveSelfTableCodes.add(i,parentCode);
                    resultTables.remove(parentIndex+1);
                    haveSelfTableCodes.remove(parentIndex+1);
                    i--;
                }
            }
        }
        for(HashMap tableInfo:resultTables){
            String tableCode = tableInfo.get("RESOURCETABLE_TABLECODE")+"";
            String tableType = tableInfo.get("RESOURCETABLE_TYPE")+"";
            if(!"PT".equals(tableType) && !"TREE".equals(tableType)){
                continue;
            }
            JSONObject obj = new JSONObject();
            String pkCodeField = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
            DynaBean tableDes = BeanUtils.getInstance().getResourceTable(tableCode);
            List<DynaBean> tableColumns = (List<DynaBean>)tableDes.get("$TABLECOLUMNS$");
            String orderSql = "";
            // ORDER BY SY_LAYER is added only when the local definition has that column, so tree
            // parents load before their children.
            for(DynaBean tc:tableColumns){
                if("SY_LAYER".equals(tc.getStr("TABLECOLUMN_CODE"))){
                    orderSql = " ORDER BY SY_LAYER";
                }
            }
            // TREE tables skip the row whose key is "ROOT". PT tables copy all rows with no where
            // clause or order.
            syncData(jdbcUtil, tableCode, ("TREE".equals(tableType)?" AND "+pkCodeField+"!='ROOT' "+orderSql:""), dynaBean, obj, true);
            doLog("DATA", tableInfo.get("RESOURCETABLE_TABLENAME")+"", tableCode, "需处理数据" + obj.getString("OLDSIZE") + "条，添加操作：" + obj.getString("INSERTCOUNT") + "条,修改操作:" + obj.getString("UPDATECOUNT") + "条，错误数据" + obj.getString("ERRORCOUNT") + "条","1",dynaBean);
        }
    }

    /**
     * Packs a display label, a table code and a where clause into one JSONObject for doCheckInfo.
     */
    private JSONObject buildTableInfo(String name,String code,String whereSql){
        JSONObject obj = new JSONObject();
        obj.put("name",name);
        obj.put("code",code);
        obj.put("whereSql",whereSql);
        return obj;
    }

    /**
     * Copies source values into the bean for every local column, as text. A value is converted to
     * text, and the text "null" becomes a real null. That covers a null value, a column missing
     * from the source row, and a real "null" string. Example: 5 gives "5", and a missing column
     * gives null. Source columns without a local definition are dropped.
     */
    private void setDataVals(HashMap vals, DynaBean targer, List<DynaBean> columns, String dbType) {
        for (DynaBean column : columns) {
            String columnType = column.getStr("TABLECOLUMN_TYPE");
            String fieldCode = column.getStr("TABLECOLUMN_CODE");
            Object val = vals.get(fieldCode);
            String valStr = val + "";
            if (!"null".equals(valStr)) {
                targer.set(fieldCode, valStr);
            }else{
                targer.set(fieldCode, null);
            }
        }
    }


    /**
     * Inserts one JE_CORE_DBLOG row linked to the migration record through JE_CORE_DB_ID.
     * buildModelCreateInfo fills in its creation fields first.
     */
    private void doLog(String type, String tableName, String tableCode, String msg, String success,DynaBean dynaBean) {
        DynaBean log = new DynaBean("JE_CORE_DBLOG", true);
        log.set("DBLOG_TYPE",type);
        log.set("DBLOG_MC", tableName);
        log.set("DBLOG_BM", tableCode);
        log.set("DBLOG_SUCCESS", success);
        log.set("DBLOG_SM", msg);
        log.set("JE_CORE_DB", dynaBean.getStr("JE_CORE_DB_ID"));
        serviceTemplate.buildModelCreateInfo(log);
        serviceTemplate.insert(log);
    }

    /**
     * Writes a data-dictionary sheet in .xls format for the resource tables chosen by type. "PRO"
     * selects non-core tables, "TABLES" selects the comma-separated codes in whereSql, and
     * anything else selects all tables. Each table gets a code row, a name row, a header row and
     * one row per column, with type names for the local database. The file goes to expPath under
     * the web root. I/O errors are printed, and the file is then not written.
     */
    @Override
    public void doTableInfo(String title, String type, String whereSql, String expPath) {
        String querySql = "";
        if("PRO".equals(type)){
            querySql = " AND SY_JECORE='0'";
        }else if("TABLES".equals(type)){
            querySql = " AND RESOURCETABLE_TABLECODE IN ("+StringUtil.buildArrayToString(whereSql.split(","))+")";
        }else{
            querySql = " ";
        }
        List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", querySql+" ORDER BY SY_PARENT ASC,SY_ORDERINDEX ASC");
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("第一页");
        HSSFPalette customPalette = wb.getCustomPalette();
        HSSFCellStyle titleStyle = wb.createCellStyle();
        HSSFFont titleFont = wb.createFont();
        // Redefines the LIGHT_GREEN palette slot to the given RGB value. The title fill index set
        // below refers to that colour in this workbook.
        customPalette.setColorAtIndex(HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex(), (byte)219, (byte)238, (byte)243);
        titleFont.setFontName("宋体");
        titleFont.setFontHeightInPoints((short) 18);
        titleStyle.setAlignment(HorizontalAlignment.CENTER);
        titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex());
        titleStyle.setFont(titleFont);
        HSSFCellStyle columnStyle = wb.createCellStyle();
        HSSFFont columnFont = wb.createFont();
        columnFont.setFontName("宋体");
        columnFont.setFontHeightInPoints((short) 12);
        columnStyle.setAlignment(HorizontalAlignment.CENTER);
        columnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        columnStyle.setFont(columnFont);
        columnStyle.setWrapText(true);
        columnStyle.setBorderTop(BorderStyle.THIN);
        columnStyle.setBorderLeft(BorderStyle.THIN);
        columnStyle.setBorderRight(BorderStyle.THIN);
        columnStyle.setBorderBottom(BorderStyle.THIN);
        HSSFCellStyle dataStyle = wb.createCellStyle();
        HSSFFont dataFont = wb.createFont();
        dataFont.setFontName("宋体");
        dataFont.setFontHeightInPoints((short) 10);
        dataStyle.setFont(dataFont);
        dataStyle.setBorderTop(BorderStyle.THIN);
        dataStyle.setBorderLeft(BorderStyle.THIN);
        dataStyle.setBorderRight(BorderStyle.THIN);
        dataStyle.setBorderBottom(BorderStyle.THIN);
        // Ten header captions. Their count sets the merge width of the title, code and name rows,
        // columns 0 to 9.
        String[] fields = {"序号","中文名","英文名","数据类型","长度","精度","主键","外键","是否为空","备注"};
        //第一行为标题
        HSSFRow titleRow = sheet.createRow(0);
        titleRow.setHeightInPoints(30);
        HSSFCell titleCell = titleRow.createCell(0);
        // Row 0 is merged across all ten columns and holds the title. Row 1 stays empty.
        CellRangeAddress nowRangeAddress = new CellRangeAddress(0, 0, 0, fields.length-1);
        sheet.addMergedRegion(nowRangeAddress);
        titleCell.setCellStyle(titleStyle);
        titleCell.setCellValue(title);
        //从第三行开始写入各表信息
        int startRow = 2;
        HSSFRow nowRow = null;
        HSSFCell nowCell = null;
        nowRangeAddress = null;
        // Widths are in 1/256 of a character, so 4800 is about 18.75 characters for the name and
        // code columns.
        sheet.setColumnWidth(1,4800);
        sheet.setColumnWidth(2,4800);
        // Layout per table, starting at startRow: the code row, the name row, the header row, then
        // the column rows, with no empty row between tables. Example: a first table with 3 columns
        // uses rows 2 to 7, and the next table starts at row 8.
        for(DynaBean table:tables){
            nowRow = sheet.createRow(startRow);
            nowCell = nowRow.createCell(0);
            nowCell.setCellValue("表名");
            nowCell.setCellStyle(dataStyle);
            nowCell = nowRow.createCell(1);
            nowRangeAddress = new CellRangeAddress(startRow, startRow, 1, fields.length-1);
            sheet.addMergedRegion(nowRangeAddress);
            nowCell.setCellStyle(dataStyle);
            nowCell.setCellValue(table.getStr("RESOURCETABLE_TABLECODE"));
            startRow++;
            nowRow = sheet.createRow(startRow);
            nowCell = nowRow.createCell(0);
            nowCell.setCellValue("中文名");
            nowCell.setCellStyle(dataStyle);
            nowCell = nowRow.createCell(1);
            nowRangeAddress = new CellRangeAddress(startRow, startRow, 1, fields.length-1);
            sheet.addMergedRegion(nowRangeAddress);
            nowCell.setCellStyle(dataStyle);
            nowCell.setCellValue(table.getStr("RESOURCETABLE_TABLENAME"));
            startRow++;
            nowRow = sheet.createRow(startRow);
            for(int i=0;i<fields.length;i++){
                nowCell = nowRow.createCell(i);
                nowCell.setCellValue(fields[i]);
                nowCell.setCellStyle(columnStyle);
            }
            //获取当前表的字段信息
            List<DynaBean> columns = serviceTemplate.selectList("JE_CORE_TABLECOLUMN"," AND TABLECOLUMN_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"' order by TABLECOLUMN_CLASSIFY,SY_ORDERINDEX");
            // Foreign keys of this table, collected by column code so each column row can show
            // whether it is one.
            List<DynaBean> keys = serviceTemplate.selectList("JE_CORE_TABLEKEY", " AND TABLEKEY_TYPE='Foreign' AND TABLEKEY_RESOURCETABLE_ID='"+table.getStr("JE_CORE_RESOURCETABLE_ID")+"'");
            Set<String> keyCodes = new HashSet<String>();
            for(DynaBean key:keys){
                keyCodes.add(key.getStr("TABLEKEY_COLUMNCODE"));
            }
            for(int i=0;i<columns.size();i++){
                DynaBean column = columns.get(i);
                String code = column.getStr("TABLECOLUMN_CODE");
                String columnType = column.getStr("TABLECOLUMN_TYPE");
                String columnLenth = "";
                String columnJd = "";
                String pkFlag = "否";
                String foreign = "否";
                String isNull = "是";
                // Length comes from the stored type: fixed sizes for VARCHARn, TABLECOLUMN_LENGTH
                // for plain VARCHAR, 50 for ID and FOREIGNKEY, 12 for DATE, 20 for DATETIME, 4 for
                // YESORNO, and empty otherwise. ID also marks the column as primary key and not
                // nullable.
                if ("VARCHAR30".equals(columnType)) {
                    columnLenth = "30";
                } else if ("VARCHAR50".equals(columnType)) {
                    columnLenth = "50";
                } else if ("VARCHAR100".equals(columnType)) {
                    columnLenth = "100";
                } else if ("VARCHAR255".equals(columnType)) {
                    columnLenth = "255";
                } else if ("VARCHAR1000".equals(columnType)) {
                    columnLenth = "1000";
                } else if ("VARCHAR4000".equals(columnType)) {
                    columnLenth = "4000";
                } else if ("VARCHAR".equals(columnType)) {
                    columnLenth = column.getStr("TABLECOLUMN_LENGTH");
                } else if ("ID".equals(columnType)) {
                    columnLenth = "50";
                    pkFlag = "是";
                    isNull = "否";
                } else if ("FOREIGNKEY".equals(columnType)) {
                    columnLenth = "50";
                } else if ("DATE".equals(columnType)) {
                    columnLenth = "12";
                } else if ("DATETIME".equals(columnType)) {
                    columnLenth = "20";
                } else if ("YESORNO".equals(columnType)) {
                    columnLenth = "4";
                } else {
                    columnLenth = "";
                }
                // Every type not handled below is shown as a string type, varchar2 or varchar
                // depending on the local database, and keeps the length above. Example: a DATE
                // column shows as a string of length 12.
                columnType = "varchar2";
                if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("SQLSERVER")){
                    columnType = "varchar";
                }else if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("MYSQL")){
                    columnType = "varchar";
                }
                // NUMBER has a length that defaults to 20, or becomes int with no length on
                // SQLSERVER and MYSQL. FLOAT has length 20 and a precision from TABLECOLUMN_LENGTH
                // that defaults to 2. FLOAT2 is fixed at 20 and 2. CLOB and BIGCLOB have no length
                // and show as CLOB or text.
                if ("NUMBER".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    columnType = "number";
                    columnLenth = StringUtil.getDefaultValue(column.getStr("TABLECOLUMN_LENGTH"),"20");
                    if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("SQLSERVER")){
                        columnType = "int";
                        columnLenth="";
                    }else if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("MYSQL")){
                        columnType = "int";
                        columnLenth="";
                    }
                } else if("FLOAT".equals(column.getStr("TABLECOLUMN_TYPE"))){
                    columnType = "number";
                    columnLenth = "20";
                    columnJd = StringUtil.getDefaultValue(column.getStr("TABLECOLUMN_LENGTH"),"2");
                    if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("SQLSERVER")){
                        columnType = "NUMERIC";
                    }else if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("MYSQL")){
                        columnType = "DECIMAL";
                    }
                } else if (("FLOAT2").equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    columnType = "number";
                    columnLenth = "20";
                    columnJd = "2";
                    if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("SQLSERVER")){
                        columnType = "numeric";
                        columnLenth = "20";
                    }else if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("MYSQL")){
                        columnType = "decimal";
                        columnLenth = "20";
                    }
                }else if ("CLOB".equals(column.getStr("TABLECOLUMN_TYPE")) || "BIGCLOB".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    columnType = "CLOB";
                    columnLenth = "";
                    columnJd = "";
                    if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("SQLSERVER")){
                        columnType = "text";
                        columnLenth = "";
                    }else if(PCDaoTemplateImpl.DBNAME.equalsIgnoreCase("MYSQL")){
                        columnType = "text";
                        columnLenth = "";
                    }
                }
                if(keyCodes.contains(code)){
                    foreign = "是";
                }
                // startRow is advanced before each column row, so the first column lands directly
                // under the header row.
                startRow++;
                nowRow = sheet.createRow(startRow);
                nowCell = nowRow.createCell(0);
                // The sequence number starts again at 1 for each table.
                nowCell.setCellValue(i+1);
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(1);
                nowCell.setCellValue(column.getStr("TABLECOLUMN_NAME"));
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(2);
                nowCell.setCellValue(column.getStr("TABLECOLUMN_CODE"));
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(3);
                nowCell.setCellValue(columnType);
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(4);
                nowCell.setCellValue(columnLenth);
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(5);
                nowCell.setCellValue(columnJd);
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(6);
                nowCell.setCellValue(pkFlag);
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(7);
                nowCell.setCellValue(foreign);
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(8);
                nowCell.setCellValue(isNull);
                nowCell.setCellStyle(dataStyle);
                nowCell = nowRow.createCell(9);
                nowCell.setCellValue(column.getStr("TABLECOLUMN_REMARK",""));
                nowCell.setCellStyle(dataStyle);
            }
            // Moves past the last column row to where the next table's code row goes.
            startRow++;
        }
        FileOutputStream fos = null;
        try {
            // resolveExportFile throws an IOException when the path leaves the web root. The catch
            // below prints it like any write error.
            fos = new FileOutputStream(resolveExportFile(expPath));
            wb.write(fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves expPath against JeFileUtil.webrootAbsPath and returns the file only if its
     * canonical form lies inside the canonical web root. expPath is joined to the web root as
     * plain text. Example: "/doc/t.xls" gives webroot/doc/t.xls, while "/../t.xls" resolves above
     * the root and throws.
     */
    private File resolveExportFile(String expPath) throws IOException {
        File base = new File(JeFileUtil.webrootAbsPath).getCanonicalFile();
        File target = new File(JeFileUtil.webrootAbsPath + expPath).getCanonicalFile();
        // Path.startsWith compares whole name elements. A sibling folder whose name only begins
        // with the root's name does not pass.
        if(!target.toPath().startsWith(base.toPath())){
            throw new IOException("导出路径不在站点根目录内: " + expPath);
        }
        return target;
    }

    /**
     * Fills RESOURCEBUTTON_FONTICONCLS, RESOURCEBUTTON_CLS and RESOURCEBUTTON_FONTICONCOLOR from
     * the button's type and code. FORM, GRID and ACTION buttons, with the type compared ignoring
     * case, get fixed values for known codes and a fallback for the rest. Buttons of other types
     * are left as copied.
     */
    private void formatJe4JeplusBtn(DynaBean btn,HashMap vals){
        // A source row with either column already carries its own icon settings, which setDataVals
        // has copied, so nothing is changed.
        if(vals.containsKey("RESOURCEBUTTON_FONTICONCLS") || vals.containsKey("RESOURCEBUTTON_FONTICONCOLOR")) {
            return;
        }
        String btnCode = btn.getStr("RESOURCEBUTTON_CODE");
        if("FORM".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE",""))){
            if("formSaveBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-save");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            }else if("formNewBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fe icon-plus");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C01");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else if("formCopyBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-clone");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C06");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else if("formBackBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-mail-reply");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else {
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa fa-circle-o");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            }
        }else if("GRID".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE",""))){
            if("gridInsertBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fe icon-plus");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C01");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            }else if("gridEditBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-edit");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C03");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else if("gridUpdateBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-save");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C03");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else if("gridRemoveBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-remove");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C04");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else if("gridDisabledBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-remove");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C02");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else if("gridExportXLSBtn".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa-file-excel-o");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_L02");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            } else {
                btn.set("RESOURCEBUTTON_FONTICONCLS","fa fa fa-circle-o");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            }
        }else if("ACTION".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE",""))){
            // Known action codes all get the same icon colour. Unknown action codes have all three
            // values cleared.
            if("actionUpdate".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fe icon-ok-2");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","#02632f");
            } else if("actionEdit".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fe icon-brush");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","#02632f");
            } else if("actionRemove".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fe icon-cancel-5");
                btn.set("RESOURCEBUTTON_CLS","JEPLUS_B_C06");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","#02632f");
            } else if("actionAdd".equals(btnCode)){
                btn.set("RESOURCEBUTTON_FONTICONCLS","fe icon-plus-squared");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","#02632f");
            } else {
                btn.set("RESOURCEBUTTON_FONTICONCLS","");
                btn.set("RESOURCEBUTTON_CLS","");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR","");
            }
        }
    }

    /**
     * Deletes local dictionaries whose code also appears on a non-core source dictionary; this
     * runs before doSysInfo copies dictionaries by id. A source dictionary with a new id but an
     * existing code is then inserted in place of the local one, not beside it. The delete matches
     * on code alone, whatever the local row's core flag.
     */
    public void doCheckSameDicCode(JdbcUtil jdbcUtil,final DynaBean dynaBean){
        String whereSql = " AND SY_JECORE!='1'";
        List<DynaBean> coreDds = serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND SY_JECORE='1' ", "JE_CORE_DICTIONARY_ID,DICTIONARY_DDCODE");
        String ddSql = " AND JE_CORE_DICTIONARY_ID NOT IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(coreDds, "JE_CORE_DICTIONARY_ID")) + ")";
        List<HashMap> targers = jdbcUtil.query(" SELECT JE_CORE_DICTIONARY_ID,DICTIONARY_DDCODE FROM JE_CORE_DICTIONARY WHERE 1=1" +whereSql+ddSql+"");
        // Every local dictionary code, core or not, is collected for the comparison.
        List<DynaBean> sysDds = serviceTemplate.selectList("JE_CORE_DICTIONARY","","JE_CORE_DICTIONARY_ID,DICTIONARY_DDCODE");
        Set<String> sysCodes = new HashSet<String>();
        for(DynaBean sysDd:sysDds){
            sysCodes.add(sysDd.getStr("DICTIONARY_DDCODE"));
        }
        for(HashMap targer:targers){
            String dicCode = targer.get("DICTIONARY_DDCODE")+"";
            if(sysCodes.contains(dicCode)){
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_DICTIONARY WHERE DICTIONARY_DDCODE='"+dicCode+"'");
            }
        }
    }

    /**
     * Rebuilds the tree fields on the source for six tree tables, each from its ROOT row down.
     * Later copies ordered by SY_LAYER then read rebuilt layers and paths.
     */
    @Override
    public void doSyncTreePath(JdbcUtil jdbcUtil, DynaBean dynaBean) {
        doTreePath(jdbcUtil, "JE_CORE_FUNCINFO", "JE_CORE_FUNCINFO_ID", "SY_", "ROOT");
        doTreePath(jdbcUtil, "JE_CORE_RESOURCETABLE", "JE_CORE_RESOURCETABLE_ID", "SY_", "ROOT");
        doTreePath(jdbcUtil, "JE_CORE_MENU", "JE_CORE_MENU_ID", "SY_", "ROOT");
        doTreePath(jdbcUtil, "JE_CORE_CHARTS", "JE_CORE_CHARTS_ID", "SY_", "ROOT");
        doTreePath(jdbcUtil, "JE_CORE_REPORT", "JE_CORE_REPORT_ID", "SY_", "ROOT");
        doTreePath(jdbcUtil, "JE_CORE_DATASOURCE", "JE_CORE_DATASOURCE_ID", "SY_", "ROOT");
    }

    /**
     * Recursively rewrites the prefixed tree fields on the source for every descendant of
     * parentId. Children are taken in ORDERINDEX order and each gets type LEAF, the parent's path
     * plus "/" plus its id, the parent's layer plus 1, and the parent's order plus its position
     * padded to six digits by StringUtil.preFillUp. Example: ROOT's children A and B give /ROOT/A
     * with layer 1 and orders 000001000001 and 000001000002. A's child C gives /ROOT/A/C with
     * layer 2.
     */
    private void doTreePath(JdbcUtil jdbcUtil,String tableCode,String pkCode,String preFix,String parentId){
        String parentField = preFix+"PARENT";
        String pathField = preFix+"PATH";
        String parentPathField = preFix+"PARENTPATH";
        String treeOrderField = preFix+"TREEORDERINDEX";
        String layerField= preFix+"LAYER";
        String nodeTypeField= preFix+"NODETYPE";
        String orderField= preFix+"ORDERINDEX";
        String[] fields = new String[]{pkCode,parentField,pathField,parentPathField,treeOrderField,layerField,nodeTypeField,orderField};
        String querySql = " SELECT "+ StringUtil.buildSplitString(fields,",")+" FROM "+tableCode+" WHERE "+parentField+"='"+parentId+"' ORDER BY "+orderField;
        // The ROOT row itself is reset first, so its children build on fixed values: path /ROOT,
        // layer 0 and order 000001.
        if("ROOT".equalsIgnoreCase(parentId)){
            //ROOT节点特殊处理
            jdbcUtil.executeSql(" UPDATE "+tableCode+" SET "+nodeTypeField+"='ROOT',"+pathField+"='/ROOT',"+layerField+"='0',"+treeOrderField+"='000001',"+parentPathField+"='' WHERE "+pkCode+"='"+parentId+"'");
        }
        //先查询父节点信息
        List<HashMap> parentNodes= jdbcUtil.query(" SELECT "+ StringUtil.buildSplitString(fields,",")+" FROM "+tableCode+" WHERE "+pkCode+"='"+parentId+"'");
        // The parent row is missing, so nothing below it is rebuilt.
        if(parentNodes.size()==0){
            return;
        }
        HashMap parent = parentNodes.get(0);
        List<HashMap> lists = jdbcUtil.query(querySql);
        int index = 1;
        for(HashMap vals:lists){
            System.out.println(" UPDATE "+tableCode+" SET "+nodeTypeField+"='"+"LEAF"+"',"+pathField+"='"+parent.get(pathField)+"/"+vals.get(pkCode)+"',"+layerField+"='"+(Integer.parseInt(parent.get(layerField)+"")+1)+"',"+treeOrderField+"='"+parent.get(treeOrderField)+StringUtil.preFillUp(index+"",6,'0')+"',"+parentPathField+"='"+parent.get(pathField)+"' WHERE "+pkCode+"='"+vals.get(pkCode)+"'");
            // The child's row is updated before the recursive call. That call then reads the new
            // path, layer and order as its parent values.
            jdbcUtil.executeSql(" UPDATE "+tableCode+" SET "+nodeTypeField+"='"+"LEAF"+"',"+pathField+"='"+parent.get(pathField)+"/"+vals.get(pkCode)+"',"+layerField+"='"+(Integer.parseInt(parent.get(layerField)+"")+1)+"',"+treeOrderField+"='"+parent.get(treeOrderField)+StringUtil.preFillUp(index+"",6,'0')+"',"+parentPathField+"='"+parent.get(pathField)+"' WHERE "+pkCode+"='"+vals.get(pkCode)+"'");
            index++;
            String id = vals.get(pkCode)+"";
            doTreePath(jdbcUtil, tableCode, pkCode, preFix, id);
        }
        // This runs after the loop, so a node first marked LEAF by its parent's call becomes
        // GENERAL once its own children are found. ROOT keeps its type.
        if(lists.size()>0 && !"ROOT".equalsIgnoreCase(parentId)){
            //有子节点的非ROOT节点设为GENERAL
            jdbcUtil.executeSql(" UPDATE "+tableCode+" SET "+nodeTypeField+"='"+"GENERAL"+"' WHERE "+pkCode+"='"+parentId+"'");
        }
    }

}
