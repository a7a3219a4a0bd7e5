package com.je.upgrade.service;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.staticize.service.StaticizeManager;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Autowired
    private JeFileManager jeFileManager;

    @Autowired
    private StaticizeManager staticizeManager;

    /**
     * One builder instance is shared by all upgrade calls.
     */
    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    @Override
    public void upgradeFuncInfo(String upgradePath, StringBuffer upgradeContext) {
        //获取文件内容
        String subSystemStr = jeFileManager.readTxt(upgradePath + "/subSystem.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> subSystems = jsonBuilder.toJsonArray(subSystemStr);
        for (HashMap subSystem : subSystems) {
            // An existing subsystem gets only its name and code from the package. Its other
            // columns keep their local values.
            DynaBean targerSubSystem = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", (String) subSystem.get("JE_CORE_FUNCINFO_ID"));
            if (targerSubSystem != null) {
                targerSubSystem.set("FUNCINFO_FUNCNAME", subSystem.get("FUNCINFO_FUNCNAME"));
                targerSubSystem.set("FUNCINFO_FUNCCODE", subSystem.get("FUNCINFO_FUNCCODE"));
                serviceTemplate.update(targerSubSystem);
            } else {
                targerSubSystem = new DynaBean("JE_CORE_FUNCINFO", false);
                targerSubSystem.setBeanValues(subSystem);
                targerSubSystem.set("$TABLE_CODE$","JE_CORE_FUNCINFO");
                serviceTemplate.insert(targerSubSystem);
            }
            // The buffer keeps growing, and its whole text is sent after each item, so each send
            // repeats all earlier lines.
            upgradeContext.append("功能模块【" + targerSubSystem.getStr("FUNCINFO_FUNCNAME") + "】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        String funcInfoStr = jeFileManager.readTxt(upgradePath + "/funcInfo.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> funcInfos = jsonBuilder.toJsonArray(funcInfoStr);
        for (HashMap funcInfo : funcInfos) {
            DynaBean targerFuncInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", (String) funcInfo.get("JE_CORE_FUNCINFO_ID"));
            if (targerFuncInfo != null) {
                //更新
                String checkUser = targerFuncInfo.getStr("FUNCINFO_CHECKUSER");
                String checkUserId = targerFuncInfo.getStr("FUNCINFO_CHECKUSERID");
                String status = targerFuncInfo.getStr("FUNCINFO_CHECKSTATUS");
                String version = targerFuncInfo.getStr("FUNCINFO_VERSION");
                String sfdb = targerFuncInfo.getStr("FUNCINFO_SFXDB");
                targerFuncInfo.setBeanValues(funcInfo);
                targerFuncInfo.set("FUNCINFO_CHECKUSER", checkUser);
                targerFuncInfo.set("FUNCINFO_CHECKUSERID", checkUserId);
                targerFuncInfo.set("FUNCINFO_CHECKSTATUS", status);
                targerFuncInfo.set("FUNCINFO_VERSION", version);
                targerFuncInfo.set("FUNCINFO_SFXDB", sfdb);
                targerFuncInfo.set("$TABLE_CODE$","JE_CORE_FUNCINFO");
                targerFuncInfo = serviceTemplate.update(targerFuncInfo);
                //删除列表
                String funcId = escapeSqlLiteral(targerFuncInfo.getPkValue());
                // The function's child rows are all deleted before the package files below
                // re-insert them; without this, each re-upgrade of an existing function would
                // duplicate its columns, fields, queries, buttons and relations.
                String delColumnSql = "DELETE FROM JE_CORE_RESOURCECOLUMN WHERE RESOURCECOLUMN_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delColumnSql);
                //删除关联关系
                String delAssFieldSql = " DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FID='" + funcId + "'";
                pcServiceTemplate.executeSql(delAssFieldSql);
                String delChildSql = "DELETE FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delChildSql);
                String delBtnSql = "DELETE FROM JE_CORE_RESOURCEBUTTON WHERE RESOURCEBUTTON_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delBtnSql);
                String delFieldSql = "DELETE FROM JE_CORE_RESOURCEFIELD WHERE RESOURCEFIELD_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delFieldSql);
                String delQuerySql = "DELETE FROM JE_CORE_QUERYSTRATEGY WHERE QUERYSTRATEGY_FUNCINFO_ID='" + funcId + "'";
                pcServiceTemplate.executeSql(delQuerySql);
                String delGroupQuerySql = "DELETE FROM JE_CORE_GROUPQUERY WHERE GROUPQUERY_GNID='" + funcId + "'";
                pcServiceTemplate.executeSql(delGroupQuerySql);
                // Only permission rows with SY_ZHID 'FUNC' are removed; other rows for this
                // function stay.
                String delFuncPermSql = "DELETE FROM JE_SAAS_FUNCPERM WHERE JE_CORE_FUNCINFO_ID='" + funcId + "' AND SY_ZHID='FUNC'";
                pcServiceTemplate.executeSql(delFuncPermSql);
                // Static output is cached by function code, so it is cleared after the definition
                // changes.
                staticizeManager.clearFuncAllStatize(targerFuncInfo.getStr("FUNCINFO_FUNCCODE"), true);
            } else {
                //插入,看父级是否存在，如果不存在不让进行升级
                DynaBean parentFunc = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", (String) funcInfo.get("SY_PARENT"));
                // A new function is inserted only under a parent already in the database.
                // Subsystems are written in the first loop so functions placed under them can find
                // their parent. A missing parent throws and stops the loop, so later functions and
                // documents are not processed.
                if (parentFunc == null) {
                    throw new PlatformException("功能【" + funcInfo.get("FUNCINFO_FUNCNAME") + "】找不到父级功能，升级失败!", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADE_FUNCINFO_ERROR, new Object[]{(String) funcInfo.get("SY_PARENT"), funcInfo});
                }
                targerFuncInfo = new DynaBean("JE_CORE_FUNCINFO", false);
                targerFuncInfo.setBeanValues(funcInfo);
                //初始化验证用户
                targerFuncInfo.set("FUNCINFO_CHECKUSER", "");
                targerFuncInfo.set("FUNCINFO_CHECKUSERID", "");
                // New functions start unchecked, with status ITEMIN, version "0" and SFXDB "0",
                // whatever the package says.
                targerFuncInfo.set("FUNCINFO_CHECKSTATUS", "ITEMIN");
                targerFuncInfo.set("FUNCINFO_VERSION", "0");
                targerFuncInfo.set("FUNCINFO_SFXDB", "0");
                targerFuncInfo.set("$TABLE_CODE$","JE_CORE_FUNCINFO");
                targerFuncInfo = serviceTemplate.insert(targerFuncInfo);
            }
            // The saved function code names this function's folder in the package, e.g.
            // upgradePath + "/" + code + "/columns.json".
            String funcCode = targerFuncInfo.getStr("FUNCINFO_FUNCCODE");
            //插入列
            String columnStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/columns.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> columns = jsonBuilder.toJsonArray(columnStr);
            for (HashMap column : columns) {
                DynaBean columnBean = new DynaBean("JE_CORE_RESOURCECOLUMN", false);
                columnBean.setBeanValues(column);
                columnBean.set("$TABLE_CODE$","JE_CORE_RESOURCECOLUMN");
                serviceTemplate.insert(columnBean);
            }
            //插入字段
            String fieldStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/fields.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> fields = jsonBuilder.toJsonArray(fieldStr);
            for (HashMap field : fields) {
                DynaBean fieldBean = new DynaBean("JE_CORE_RESOURCEFIELD", false);
                fieldBean.setBeanValues(field);
                fieldBean.set("$TABLE_CODE$","JE_CORE_RESOURCEFIELD");
                serviceTemplate.insert(fieldBean);
            }
            //插入查询
            String queryStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/querys.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> querys = jsonBuilder.toJsonArray(queryStr);
            for (HashMap query : querys) {
                DynaBean queryBean = new DynaBean("JE_CORE_QUERYSTRATEGY", false);
                queryBean.setBeanValues(query);
                queryBean.set("$TABLE_CODE$","JE_CORE_QUERYSTRATEGY");
                serviceTemplate.insert(queryBean);
            }
            //插入组合查询
            if (jeFileManager.existsFile(upgradePath + "/" + funcCode + "/groupquerys.json", JEFileType.PLATFORM)) {
                String groupQueryStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/groupquerys.json", "UTF-8", "", JEFileType.PLATFORM);
                if (StringUtil.isNotEmpty(groupQueryStr)) {
                    List<HashMap> groupQuerys = jsonBuilder.toJsonArray(groupQueryStr);
                    if (groupQuerys != null) {
                        for (HashMap groupQuery : groupQuerys) {
                            DynaBean groupQueryBean = new DynaBean("JE_CORE_GROUPQUERY", false);
                            groupQueryBean.setBeanValues(groupQuery);
                            groupQueryBean.set("$TABLE_CODE$","JE_CORE_GROUPQUERY");
                            serviceTemplate.insert(groupQueryBean);
                        }
                    }
                }
            }
            //插入功能授权
            if (jeFileManager.existsFile(upgradePath + "/" + funcCode + "/funcperms.json", JEFileType.PLATFORM)) {
                String funcPermStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/funcperms.json", "UTF-8", "", JEFileType.PLATFORM);
                if (StringUtil.isNotEmpty(funcPermStr)) {
                    List<HashMap> funcPerms = jsonBuilder.toJsonArray(funcPermStr);
                    if (funcPerms != null) {
                        for (HashMap funcPerm : funcPerms) {
                            DynaBean funcPermBean = new DynaBean("JE_SAAS_FUNCPERM", false);
                            funcPermBean.setBeanValues(funcPerm);
                            funcPermBean.set("$TABLE_CODE$","JE_SAAS_FUNCPERM");
                            serviceTemplate.insert(funcPermBean);
                        }
                    }
                }
            }
            //插入按钮
            String buttonStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/buttons.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> buttons = jsonBuilder.toJsonArray(buttonStr);
            for (HashMap button : buttons) {
                DynaBean buttonBean = new DynaBean("JE_CORE_RESOURCEBUTTON", false);
                buttonBean.setBeanValues(button);
                // Icon styling is filled in before insert, so the stored button already has it.
                formatJe4JeplusBtn(buttonBean);
                buttonBean.set("$TABLE_CODE$","JE_CORE_RESOURCEBUTTON");
                serviceTemplate.insert(buttonBean);
            }
            //插入子功能
            String childrenStr = jeFileManager.readTxt(upgradePath + "/" + funcCode + "/children.json", "UTF-8", "", JEFileType.PLATFORM);
            List<HashMap> childrens = jsonBuilder.toJsonArray(childrenStr);
            for (HashMap children : childrens) {
                // The nested field list is taken out and removed before setBeanValues, so it is
                // not set as a value on the relation row.
                List<HashMap> childrenFields = jsonBuilder.toJsonArray((JSONArray) children.get("fields"));
                children.remove("fields");
                DynaBean childrenBean = new DynaBean("JE_CORE_FUNCRELATION", false);
                childrenBean.setBeanValues(children);
                childrenBean.set("$TABLE_CODE$","JE_CORE_FUNCRELATION");
                serviceTemplate.insert(childrenBean);
                //插入子功能字段
                for (HashMap childrenField : childrenFields) {
                    DynaBean childrenFieldBean = new DynaBean("JE_CORE_ASSOCIATIONFIELD", false);
                    childrenFieldBean.setBeanValues(childrenField);
                    childrenFieldBean.set("$TABLE_CODE$","JE_CORE_ASSOCIATIONFIELD");
                    serviceTemplate.insert(childrenFieldBean);
                }
            }
            upgradeContext.append("功能【" + targerFuncInfo.getStr("FUNCINFO_FUNCNAME") + "(" + targerFuncInfo.getStr("FUNCINFO_FUNCCODE") + ")】升级完毕...<br/>");
            sendUpgradeContext(upgradeContext.toString());
        }
        //处理文档
        String documentStr = jeFileManager.readTxt(upgradePath + "/documents.json", "UTF-8", "", JEFileType.PLATFORM);
        List<HashMap> documents = jsonBuilder.toJsonArray(documentStr);
        for (HashMap document : documents) {
            DynaBean targerDocument = serviceTemplate.selectOneByPk("JE_CORE_DOCUMENT", (String) document.get("JE_CORE_DOCUMENT_ID"));
            // Unlike functions, an existing document takes every value from the package, with no
            // local fields kept.
            if (targerDocument != null) {
                targerDocument.setBeanValues(document);
                targerDocument.set("$TABLE_CODE$","JE_CORE_DOCUMENT");
                targerDocument=serviceTemplate.update(targerDocument);
            } else {
                targerDocument = new DynaBean("JE_CORE_DOCUMENT", false);
                targerDocument.setBeanValues(document);
                targerDocument.set("$TABLE_CODE$","JE_CORE_DOCUMENT");
                targerDocument=serviceTemplate.insert(targerDocument);
            }
            // DOCUMENT_ADDRESS is both the source path under the package's files folder and the
            // target path. For example, "/a/b.doc" is copied from upgradePath + "/files/a/b.doc"
            // to "/a/b.doc".
            String filePath = targerDocument.getStr("DOCUMENT_ADDRESS");
            jeFileManager.copyFile(upgradePath + "/files" + filePath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, filePath, JEFileType.PLATFORM);
        }
    }


    /**
     * A null value stays null. Otherwise each single quote is doubled, e.g. a'b becomes a''b.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Gives buttons without icon settings an icon class, CSS class and icon color, chosen by
     * button type and code. The type is matched ignoring case. The code is matched exactly. A
     * missing type reads as "", and buttons of any other type are left unchanged.
     */
    private void formatJe4JeplusBtn(DynaBean btn) {
        //如果存在高级属性的话，该按钮不是je4的按钮，不进行替换
        if (btn.containsKey("RESOURCEBUTTON_FONTICONCLS") || btn.containsKey("RESOURCEBUTTON_FONTICONCOLOR")) {
            return;
        }

        String btnCode = btn.getStr("RESOURCEBUTTON_CODE");
        if ("FORM".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE", ""))) {
            if ("formSaveBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-save");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("formNewBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-plus");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C01");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("formCopyBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-clone");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C06");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("formBackBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-mail-reply");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else {
                // Any other FORM code gets the generic circle icon and no CSS class.
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa fa-circle-o");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            }
        } else if ("GRID".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE", ""))) {
            if ("gridInsertBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-plus");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C01");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridEditBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-edit");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C03");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridUpdateBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-save");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C03");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridRemoveBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-remove");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C04");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridDisabledBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-remove");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C02");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else if ("gridExportXLSBtn".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa-file-excel-o");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_L02");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            } else {
                // Any other GRID code gets the same generic circle icon as FORM.
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fa fa fa-circle-o");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            }
        } else if ("ACTION".equalsIgnoreCase(btn.getStr("RESOURCEBUTTON_TYPE", ""))) {
            // Known ACTION codes all get the icon color #02632f.
            if ("actionUpdate".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-ok-2");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else if ("actionEdit".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-brush");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else if ("actionRemove".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-cancel-5");
                btn.set("RESOURCEBUTTON_CLS", "JEPLUS_B_C06");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else if ("actionAdd".equals(btnCode)) {
                btn.set("RESOURCEBUTTON_FONTICONCLS", "fe icon-plus-squared");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "#02632f");
            } else {
                // An ACTION code not listed above has all three values cleared, unlike the FORM
                // and GRID fallbacks, which set an icon.
                btn.set("RESOURCEBUTTON_FONTICONCLS", "");
                btn.set("RESOURCEBUTTON_CLS", "");
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", "");
            }
        }
    }
}
