package com.je.upgrade.service;
import com.je.core.constants.doc.JEFileType;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.extjs.DbIndex;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDataService;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DataBaseUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.table.service.TableManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager{
    private Logger logger= LoggerFactory.getLogger(UpgradeManagerImpl.class);

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private TableManager tableManager;
    @Autowired
    private JeFileManager jeFileManager;
    @Autowired
    private PCDataService pcDataService;

    private static JsonBuilder jsonBuilder=JsonBuilder.getInstance();

    @Override
    public void upgradeTables(String upgradePath,String noDdlTableCodes,StringBuffer upgradeContext,String upView) {
        /*
         * 处理模块的表链接信息
         */
        String moduleStr= jeFileManager.readTxt(upgradePath+"/modules.json","UTF-8","", JEFileType.PLATFORM);
        List<HashMap> modules=jsonBuilder.toJsonArray(moduleStr);
        upgradeContext.append("开始升级资源表模块信息...<br/>");
        sendUpgradeContext(upgradeContext.toString());
        logger.info("开始升级资源表模块信息...");
        for(HashMap module:modules) {
            DynaBean targerModule=serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE",(String) module.get("JE_CORE_RESOURCETABLE_ID"));
            if(targerModule!=null) {
                targerModule.set("RESOURCETABLE_TABLENAME", module.get("RESOURCETABLE_TABLENAME"));
                targerModule.set("RESOURCETABLE_TABLECODE", module.get("RESOURCETABLE_TABLECODE"));
                serviceTemplate.update(targerModule);
            }else {
                targerModule=new DynaBean("JE_CORE_RESOURCETABLE",false);
                targerModule.setBeanValues(module);
                targerModule.set("$TABLE_CODE$","JE_CORE_RESOURCETABLE");
                serviceTemplate.insert(targerModule);
            }
            logger.info("表模块【"+targerModule.getStr("RESOURCETABLE_TABLENAME")+"】升级完毕...");
            upgradeContext.append("表模块【"+targerModule.getStr("RESOURCETABLE_TABLENAME")+"】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        /*
         * tables.json文件内容：资源表列表
         */
        String tableStr= jeFileManager.readTxt(upgradePath+"/tables.json","UTF-8","", JEFileType.PLATFORM);
        List<HashMap> tables=jsonBuilder.toJsonArray(tableStr);
        List<String> dbTableNames=new ArrayList<String>();
        dbTableNames=DataBaseUtils.getDataBaseTableNames();

        List<String> allIndexs=pcDataService.loadDbIndex();
        /**
         * 创建视图使用
         */
        List<String> viewNames=new ArrayList<String>();
        List<String> viewSqls=new ArrayList<String>();
        logger.info("获取当前数据库"+dbTableNames.size()+"张表信息..."+"<br/>");
        upgradeContext.append("获取当前数据库"+dbTableNames.size()+"张表信息..."+"<br/>");
        sendUpgradeContext(upgradeContext.toString());
        /**
         * 遍历资源表目录
         */
        for(HashMap table:tables) {
            String viewStr = "VIEW".equalsIgnoreCase((String) table.get("RESOURCETABLE_TYPE")) ? "1" : "0";
            String nowTableCode=(String) table.get("RESOURCETABLE_TABLECODE");
            String nowTableName=(String) table.get("RESOURCETABLE_TABLENAME");
            logger.info("开始升级资源表 【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"信息..." + "<br/>");
            upgradeContext.append("开始升级资源表 【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"信息..." + "<br/>");
            sendUpgradeContext(upgradeContext.toString());
            DynaBean targerTable = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", (String) table.get("JE_CORE_RESOURCETABLE_ID"));
            if (targerTable != null) {
                logger.info("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 已存在，执行修改操作..." + "<br/>");
                upgradeContext.append("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 已存在，执行修改操作..." + "<br/>");
                sendUpgradeContext(upgradeContext.toString());
                targerTable.setBeanValues(table);
                String oldTableCode=targerTable.getStr("RESOURCETABLE_TABLECODE");
                if (!dbTableNames.contains(oldTableCode.toUpperCase())) {
                    targerTable.set("RESOURCETABLE_ISCREATE","0");//表未创建
                } else {
                    targerTable.set("RESOURCETABLE_OLDTABLECODE", oldTableCode);//修改表名称
                }
                if("1".equals(viewStr)|| dbTableNames.contains(oldTableCode.toUpperCase())) {
                    targerTable.set("RESOURCETABLE_ISCREATE","1");//表已创建
                }
                targerTable.set("$TABLE_CODE$","JE_CORE_RESOURCETABLE");
                targerTable = serviceTemplate.update(targerTable);
            } else {
                upgradeContext.append("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 未存在，执行添加操作..." + "<br/>");
                logger.info("【"+nowTableName+"】 【"+nowTableCode+"】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+" 未存在，执行添加操作..."  + "<br/>");
                sendUpgradeContext(upgradeContext.toString());
                targerTable = new DynaBean("JE_CORE_RESOURCETABLE", false);
                targerTable.setBeanValues(table);
                String tableCode = targerTable.getStr("RESOURCETABLE_TABLECODE");
                targerTable.set("$TABLE_CODE$","JE_CORE_RESOURCETABLE");
                if ("1".equals(viewStr) || dbTableNames.contains(tableCode.toUpperCase())) {
                    targerTable.set("RESOURCETABLE_ISCREATE", "1");
                } else {
                    targerTable.set("RESOURCETABLE_ISCREATE", "0");//表未创建
                }
                targerTable = serviceTemplate.insert(targerTable);
            }
            String tableCode=targerTable.getStr("RESOURCETABLE_TABLECODE");
            /*
             * 获取数据库中该表的索引集合
             */
            String isCreate=targerTable.getStr("RESOURCETABLE_ISCREATE");
            List<DbIndex> dbIndexs = new ArrayList<DbIndex>();
            if("1".equals(isCreate)&&!"1".equals(viewStr)) {
                dbIndexs=pcDataService.loadTableIndex(tableCode.toUpperCase());
            }
            /*
             * 读取表字段信息
             */
            String columnStr= jeFileManager.readTxt(upgradePath+"/"+tableCode+"/columns.json","UTF-8","", JEFileType.PLATFORM);
            List<HashMap> columns=jsonBuilder.toJsonArray(columnStr);
            if("1".equals(viewStr)){
                /**
                 * 视图会全部根据最新json文件重新设置一次，这里全部删除重新设置即可
                 */
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLECOLUMN WHERE TABLECOLUMN_RESOURCETABLE_ID='"+ targerTable.getStr("JE_CORE_RESOURCETABLE_ID") +"'");
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEKEY WHERE TABLEKEY_RESOURCETABLE_ID='"+ targerTable.getStr("JE_CORE_RESOURCETABLE_ID") +"'");
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEINDEX WHERE TABLEINDEX_RESOURCETABLE_ID='"+ targerTable.getStr("JE_CORE_RESOURCETABLE_ID") +"'");
            }
            /*
             * 遍历资源表字段信息
             */
            for(HashMap column:columns) {
                String columnCode=column.get("TABLECOLUMN_CODE")+"";
                DynaBean columnBean=serviceTemplate.selectOneByPk("JE_CORE_TABLECOLUMN",(String) column.get("JE_CORE_TABLECOLUMN_ID"));
                /**
                 * 按主键未找到时，按编码查找同表的旧字段，
                 * 将其删除，以升级文件中的主键重新添加
                 */
                if(columnBean==null){
                    String tableId=column.get("TABLECOLUMN_RESOURCETABLE_ID")+"";
                    columnBean=serviceTemplate.selectOne("JE_CORE_TABLECOLUMN"," AND TABLECOLUMN_CODE='"+columnCode+"' AND TABLECOLUMN_RESOURCETABLE_ID='"+tableId+"'");
                    if(columnBean!=null){
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLECOLUMN WHERE JE_CORE_TABLECOLUMN_ID='"+ columnBean.getStr("JE_CORE_TABLECOLUMN_ID") +"'");
                        columnBean=null;
                    }
                }
                if(columnBean!=null) {
                    String unique=columnBean.getStr("TABLECOLUMN_UNIQUE");
                    columnBean.setBeanValues(column);
                    columnBean.set("TABLECOLUMN_OLDCODE",columnCode);
                    columnBean.set("TABLECOLUMN_OLDUNIQUE",unique);
                    if("VARCHAR4000".equals(columnBean.getStr("TABLECOLUMN_TYPE"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }else if("VARCHAR".equals(columnBean.getStr("TABLECOLUMN_TYPE"))
                            && "4000".equals(columnBean.getStr("TABLECOLUMN_LENGTH"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }
                    columnBean.set("$TABLE_CODE$","JE_CORE_TABLECOLUMN");
                    if("SY_TREEORDERINDEX".equals(columnCode)){
                        if("MYSQL".equals(PCDaoTemplateImpl.DBNAME)){
                            columnBean.set("TABLECOLUMN_LENGTH","383");
                        }else{
                            columnBean.set("TABLECOLUMN_LENGTH","900");
                        }
                    }
                    if(StringUtil.isEmpty(columnCode)){
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLECOLUMN WHERE JE_CORE_TABLECOLUMN_ID='"+ columnBean.getStr("JE_CORE_TABLECOLUMN_ID") +"'");
                    }else{
                        serviceTemplate.update(columnBean);
                    }
                }else {
                    columnBean=new DynaBean("JE_CORE_TABLECOLUMN",false);
                    columnBean.setBeanValues(column);
                    columnBean.set("$TABLE_CODE$","JE_CORE_TABLECOLUMN");
                    if("1".equals(viewStr)) {
                        columnBean.set("TABLECOLUMN_ISCREATE","1");
                    }else {
                        columnBean.set("TABLECOLUMN_ISCREATE","0");
                    }
                    if("VARCHAR4000".equals(columnBean.getStr("TABLECOLUMN_TYPE"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }else if("VARCHAR".equals(columnBean.getStr("TABLECOLUMN_TYPE"))
                            && "4000".equals(columnBean.getStr("TABLECOLUMN_LENGTH"))) {
                        columnBean.setStr("TABLECOLUMN_TYPE","CLOB");
                    }
                    if("SY_TREEORDERINDEX".equals(columnBean.getStr("TABLECOLUMN_CODE"))){
                        if("MYSQL".equals(PCDaoTemplateImpl.DBNAME)){
                            columnBean.set("TABLECOLUMN_LENGTH","383");
                        }else{
                            columnBean.set("TABLECOLUMN_LENGTH","900");
                        }
                    }
                    if(StringUtil.isNotEmpty(columnCode)){
                        serviceTemplate.insert(columnBean);
                    }
                }
            }
            /*
             * 读取表键信息
             */
            String keyStr= jeFileManager.readTxt(upgradePath+"/"+tableCode+"/keys.json","UTF-8","", JEFileType.PLATFORM);
            List<HashMap> keys=jsonBuilder.toJsonArray(keyStr);
            for(HashMap key:keys) {
                DynaBean keyBean=serviceTemplate.selectOneByPk("JE_CORE_TABLEKEY",(String) key.get("JE_CORE_TABLEKEY_ID"));
                String keyType=key.get("TABLEKEY_TYPE")+"";
                String tableId=key.get("TABLEKEY_RESOURCETABLE_ID")+"";
                String linkeTable=key.get("TABLEKEY_LINKTABLE")+"";
                String linkeField=key.get("TABLEKEY_LINECOLUMNCODE")+"";
                boolean haveKey=false;
                String noIds="";
                if(keyBean!=null) {
                    noIds=" AND JE_CORE_TABLEKEY_ID!='"+(String) key.get("JE_CORE_TABLEKEY_ID")+"'";
                }
                if("Primary".equals(keyType)) {
                    List<DynaBean> keySize=serviceTemplate.selectList("JE_CORE_TABLEKEY"," AND TABLEKEY_TYPE='Primary' AND TABLEKEY_RESOURCETABLE_ID='"+tableId+"'"+noIds);
                    if(keySize.size()>0) {
                        for(DynaBean k:keySize) {
                            if("1".equals(k.getStr("TABLEKEY_ISCREATE"))) {
                                haveKey=true;
                            }
                        }
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEKEY WHERE 1=1 "+ " AND TABLEKEY_TYPE='Primary' AND TABLEKEY_RESOURCETABLE_ID='"+ tableId +"'"+noIds);
                    }
                }else if("Foreign".equals(keyType)){
                    if(keyBean==null){
                        List<DynaBean> keySize=serviceTemplate.selectList("JE_CORE_TABLEKEY"," AND TABLEKEY_LINKTABLE='"+linkeTable+"' AND TABLEKEY_LINECOLUMNCODE='"+linkeField+"' AND TABLEKEY_TYPE='Foreign' " + " AND TABLEKEY_RESOURCETABLE_ID='"+tableId+"'"+noIds);
                        if(keySize.size()>0) {
                            for(DynaBean k:keySize) {
                                if("1".equals(k.getStr("TABLEKEY_ISCREATE"))) {
                                    haveKey=true;
                                }
                            }
                            pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_TABLEKEY WHERE 1=1 "+ " AND TABLEKEY_LINKTABLE='"+ linkeTable +"' AND TABLEKEY_LINECOLUMNCODE='"+ linkeField +"' AND TABLEKEY_TYPE='Foreign' AND TABLEKEY_RESOURCETABLE_ID='"+ tableId +"'"+noIds);
                        }
                    }
                }
                if(keyBean!=null) {
                    keyBean.setBeanValues(key);
                    keyBean.set("$TABLE_CODE$","JE_CORE_TABLEKEY");
                    serviceTemplate.update(keyBean);
                }else {
                    keyBean=new DynaBean("JE_CORE_TABLEKEY",false);
                    keyBean.setBeanValues(key);
                    keyBean.set("$TABLE_CODE$","JE_CORE_TABLEKEY");
                    if("1".equals(viewStr) || (haveKey)) {
                        keyBean.set("TABLEKEY_ISCREATE","1");
                    }else {
                        keyBean.set("TABLEKEY_ISCREATE","0");
                    }
                    serviceTemplate.insert(keyBean);
                }
            }
            /*
             * 读取表索引信息
             */
            String indexStr= jeFileManager.readTxt(upgradePath+"/"+tableCode+"/indexs.json","UTF-8","", JEFileType.PLATFORM);
            List<HashMap> indexs=jsonBuilder.toJsonArray(indexStr);
            for(HashMap index:indexs) {
                DynaBean indexBean=serviceTemplate.selectOneByPk("JE_CORE_TABLEINDEX",(String) index.get("JE_CORE_TABLEINDEX_ID"));
                String fieldCode=index.get("TABLEINDEX_FIELDCODE")+"";
                String indexCode=index.get("TABLEINDEX_NAME")+"";
                String tableId=index.get("TABLEINDEX_RESOURCETABLE_ID")+"";
                boolean haveIndex=false;
                boolean haveColumnIndex=false;
                boolean onlyUpdate=false;
                String dbColumnIndexName="";
                if(indexBean!=null&&indexBean.getStr("TABLEINDEX_FIELDCODE").equals(fieldCode)&&indexBean.getStr("TABLEINDEX_NAME","").equals(indexCode)){
                    onlyUpdate=true;
                }
                if(!onlyUpdate) {
                    String noIds="";
                    if(indexBean!=null) {
                        noIds=" AND JE_CORE_TABLEINDEX_ID!='"+(String) index.get("JE_CORE_TABLEINDEX_ID")+"'";
                    }
                    long columnSize=serviceTemplate.selectCount("JE_CORE_TABLECOLUMN"," AND TABLECOLUMN_CODE='"+fieldCode+"' AND TABLECOLUMN_RESOURCETABLE_ID='"+tableId+"'");
                    if(columnSize<=0){
                        if("1".equals(index.get("TABLEINDEX_UNIQUE")+"") && "SYS".equals(index.get("TABLEINDEX_CLASSIFY")+"")
                                && (index.get("TABLEINDEX_FIELDNAME")+"").indexOf("主键")!=-1 && StringUtil.isNotEmpty(targerTable.getStr("RESOURCETABLE_PKCODE"))){
                            index.put("TABLEINDEX_FIELDCODE",targerTable.getStr("RESOURCETABLE_PKCODE"));
                        }
                    }
                    List<DynaBean> tableIndexs=serviceTemplate.selectList("JE_CORE_TABLEINDEX"," AND TABLEINDEX_FIELDCODE='"+fieldCode+"' AND TABLEINDEX_RESOURCETABLE_ID='"+tableId+"'"+noIds);
                    if(tableIndexs.size()>0) {
                        for(DynaBean tableIndex:tableIndexs) {
                            String dbIndexCode=tableIndex.getStr("TABLEINDEX_NAME");
                            boolean haveDbIndex=false;
                            for(DbIndex dbIndex:dbIndexs) {
                                if(dbIndexCode.equals(dbIndex.getIndexName())) {
                                    haveDbIndex=true;//是否存在该索引
                                    break;
                                }
                            }
                            if(haveDbIndex) {
                                List<DynaBean> delIndexs=new ArrayList<DynaBean>();
                                delIndexs.add(tableIndex);
                                tableManager.deleteIndex(tableCode, delIndexs);
                            }else {
                                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_TABLEINDEX WHERE JE_CORE_TABLEINDEX_ID='"+tableIndex.getStr("JE_CORE_TABLEINDEX_ID")+"'");
                            }
                        }
                    }
                    for(DbIndex dbIndex:dbIndexs) {
                        if(indexCode.equals(dbIndex.getIndexName())) {
                            haveIndex=true;//是否存在该索引
                        }
                        if(fieldCode.equals(dbIndex.getColumnName())) {//包含该列索引不同名称也认为是存在
                            haveColumnIndex=true;
                            dbColumnIndexName=dbIndex.getIndexName();
                        }
                    }
                }
                if(indexBean!=null) {
                    indexBean.setBeanValues(index);
                    indexBean.set("$TABLE_CODE$","JE_CORE_TABLEINDEX");
                    if("1".equals(viewStr)||(haveIndex)){
                        indexBean.set("TABLEINDEX_ISCREATE","1");
                    }else {
                        if(!onlyUpdate) {
                            if(haveColumnIndex && !fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))){
                                indexBean.set("TABLEINDEX_NAME", dbColumnIndexName);//索引名称修改
                                indexBean.set("TABLEINDEX_ISCREATE","1");
                            }else if(fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))) {
                                indexBean.set("TABLEINDEX_ISCREATE","1");
                            }else if(allIndexs.contains(indexCode)) {
                                String nowDateTime=DateUtils.formatDateTime(new Date());
                                nowDateTime=nowDateTime.replaceAll("-","");
                                nowDateTime=nowDateTime.replaceAll(" ","");
                                nowDateTime=nowDateTime.replaceAll(":","");
                                indexBean.set("TABLEINDEX_NAME", "JE_"+nowDateTime);//索引名称修改
                                indexBean.set("TABLEINDEX_ISCREATE","0");
                            }else {
                                indexBean.set("TABLEINDEX_ISCREATE","0");
                            }
                        }
                    }
                    serviceTemplate.update(indexBean);
                }else {
                    indexBean=new DynaBean("JE_CORE_TABLEINDEX",false);
                    indexBean.setBeanValues(index);
                    indexBean.set("$TABLE_CODE$","JE_CORE_TABLEINDEX");
                    if("1".equals(viewStr)||(haveIndex)){
                        indexBean.set("TABLEINDEX_ISCREATE","1");
                    }else {
                        if(haveColumnIndex&& !fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))) {
                            indexBean.set("TABLEINDEX_NAME", dbColumnIndexName);//索引名称修改
                        }else if(fieldCode.equals(targerTable.getStr("RESOURCETABLE_PKCODE"))) {
                            indexBean.set("TABLEINDEX_ISCREATE","1");
                        }else if(allIndexs.contains(indexCode)) {
                            String nowDateTime=DateUtils.formatDateTime(new Date());
                            nowDateTime=nowDateTime.replaceAll("-","");
                            nowDateTime=nowDateTime.replaceAll(" ","");
                            nowDateTime=nowDateTime.replaceAll(":","");
                            indexBean.set("TABLEINDEX_NAME", "JE_"+nowDateTime);//索引名称修改
                            indexBean.set("TABLEINDEX_ISCREATE","0");
                        }else {
                            indexBean.set("TABLEINDEX_ISCREATE","0");
                        }
                    }
                    serviceTemplate.insert(indexBean);
                }
            }
            /**
             * 不是视图的表，创建主表数据库结构
             */
            if(!"1".equals(viewStr)){
                if(!noDdlTableCodes.contains(tableCode)){
                    /**
                     * 创建、修改表数据库字段信息
                     */
                    if("1".equals(isCreate)){
                        tableManager.updateTable(targerTable.getPkValue(),true);
                    }else{
                        tableManager.createTable(targerTable.getPkValue());
                    }
                }
            } else {
                if("1".equals(upView)&&jeFileManager.existsFile(upgradePath+"/"+tableCode+"/view_"+PCDaoTemplateImpl.DBNAME+".json",JEFileType.PLATFORM)) {
                    String createSql=jeFileManager.readTxt(upgradePath+"/"+tableCode+"/view_"+PCDaoTemplateImpl.DBNAME+".json","UTF-8","", JEFileType.PLATFORM);
                    if(StringUtil.isNotEmpty(createSql)) {
                        viewNames.add(tableCode);
                        viewSqls.add(createSql);
                    }
                }
            }
            logger.info("资源表【"+targerTable.getStr("RESOURCETABLE_TABLENAME")+"("+targerTable.getStr("RESOURCETABLE_TABLECODE")+")】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"升级完毕..."+ "<br/>");
            upgradeContext.append("资源表【"+targerTable.getStr("RESOURCETABLE_TABLENAME")+"("+targerTable.getStr("RESOURCETABLE_TABLECODE")+")】"+("1".equalsIgnoreCase(viewStr) ? "视图":"表")+"升级完毕..."+ "<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        /**
         * 创建视图重新排序
         */
        List<String> resultNames=new ArrayList<String>();
        List<String> resultSqls=new ArrayList<String>();
        for(int i=0;i<viewNames.size();i++){
            String createSql=viewSqls.get(i);
            int index=-1;
            for(int j=0;j<resultSqls.size();j++){
                if(resultSqls.get(j).toUpperCase().indexOf(viewNames.get(i).toUpperCase())!=-1){
                    index=j;
                }
            }
            if(index!=-1){
                resultNames.add(index,viewNames.get(i));
                resultSqls.add(index,viewSqls.get(i));
            }else{
                resultNames.add(viewNames.get(i));
                resultSqls.add(createSql);
            }
        }
        /**
         * 创建视图
         */
        for(int i=0;i<resultNames.size();i++){
            String tableCode=resultNames.get(i);
            String createSql=resultSqls.get(i);
            if(!noDdlTableCodes.contains(tableCode)){
                if("MYSQL".equals(PCDaoTemplateImpl.DBNAME)||"ORACLE".equals(PCDaoTemplateImpl.DBNAME)){
                    pcServiceTemplate.executeSql(" CREATE OR REPLACE VIEW "+ tableCode +" AS "+ createSql);
                }else{
                    List<Map> views=pcServiceTemplate.queryMapBySql("select * from sysobjects t where  t.name= '"+tableCode+"'");
                    if(views!=null&&views.size()>0){
                        pcServiceTemplate.executeSql(" drop view "+tableCode);
                    }
                    pcServiceTemplate.executeSql(" CREATE VIEW "+ tableCode +" AS "+ createSql);
                }
            }
        }
    }

}
