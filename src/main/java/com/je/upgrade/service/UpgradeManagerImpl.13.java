package com.je.upgrade.service;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.document.vo.FileType;
import com.je.message.service.DwrManager;
import com.je.rbac.model.EndUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade manager: builds the batch and document descriptors for upgrade packages,
 * sends upgrade context messages and looks up dictionary entries for functions.
 */
@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private DwrManager dwrManager;
    @Autowired
    private JeFileManager jeFileManager;


    @Override
    public DynaBean buildBatchInfo(List<DynaBean> lists) {
        Map<String, String> funcs = new HashMap<String, String>();
        Map<String, String> tables = new HashMap<String, String>();
        Map<String, HashMap> processes = new HashMap<String, HashMap>();
        Map<String, String> portals = new HashMap<String, String>();
        Map<String, String> menus = new HashMap<String, String>();
        Map<String, String> charts = new HashMap<String, String>();
        Map<String, String> dataSources = new HashMap<String, String>();
        Map<String, String> fronts = new HashMap<String, String>();
        Map<String, String> backs = new HashMap<String, String>();
        String sysCss = "0";
        String sysJs = "0";
        Set<String> javas = new HashSet<String>();
        Set<String> jss = new HashSet<String>();
        Set<String> pzs = new HashSet<String>();
        Set<String> qtzys = new HashSet<String>();
        Set<String> jars = new HashSet<String>();
        StringBuffer sqls = new StringBuffer();
        StringBuffer remarks = new StringBuffer();
        Map<String,HashMap> dics = new HashMap<String,HashMap>();
        Map<String,HashMap> icons = new HashMap<String,HashMap>();
        Map<String,HashMap> tasks = new HashMap<String,HashMap>();
        Map<String,HashMap> classes = new HashMap<String,HashMap>();
        Map<String, HashMap> variables = new HashMap<String, HashMap>();
        for (DynaBean pakcage : lists) {
            //前端资源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_FRONTTYPE_CODE"))) {
                String[] codes = pakcage.getStr("UPPACKAGE_FRONTTYPE_CODE").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_FRONTTYPE_NAME").split(",");
                for (int i = 0; i < codes.length; i++) {
                    fronts.put(codes[i], names[i]);
                }
            }
            //后端资源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_BACKRES_CODE"))) {
                String[] codes = pakcage.getStr("UPPACKAGE_BACKRES_CODE").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_BACKRES_NAME").split(",");
                for (int i = 0; i < codes.length; i++) {
                    backs.put(codes[i], names[i]);
                }
            }
            //系统样式
            if ("1".equals(pakcage.getStr("UPPACKAGE_SYSCSS"))) {
                sysCss = "1";
            }
            //系统js
            if ("1".equals(pakcage.getStr("UPPACKAGE_SYSJS"))) {
                sysJs = "1";
            }
            //自定义功能
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_FUNCCODE"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_FUNCCODE").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_FUNCNAME").split(",");
                for (int i = 0; i < ids.length; i++) {
                    funcs.put(ids[i], names[i]);
                }
            }
            //自定义功能表
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_TABLECODES"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_TABLECODES").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_TABLENAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    tables.put(ids[i], names[i]);
                }
            }
            //流程id
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_PROCESSIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_PROCESSIDS").split(",");
                String[] keys = pakcage.getStr("UPPACKAGE_PROCESSKEYS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_PROCESSNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("name", names[i]);
                    values.put("key", keys[i]);
                    values.put("id", ids[i]);
                    processes.put(ids[i], values);
                }
            }
            //门户id
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_PROTALIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_PROTALIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_PROTALNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    portals.put(ids[i], names[i]);
                }
            }
            //菜单
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_MENUIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_MENUIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_MENUNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    menus.put(ids[i], names[i]);
                }
            }
            //图表
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_CHARTIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_CHARTIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_CHARTNAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    charts.put(ids[i], names[i]);
                }
            }
            //数据源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_DATASOURCEIDS"))) {
                String[] ids = pakcage.getStr("UPPACKAGE_DATASOURCEIDS").split(",");
                String[] names = pakcage.getStr("UPPACKAGE_DATASOURCENAMES").split(",");
                for (int i = 0; i < ids.length; i++) {
                    dataSources.put(ids[i], names[i]);
                }
            }
            //java文件
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_JAVAWJ"))) {
                String[] names = pakcage.getStr("UPPACKAGE_JAVAWJ").split(",");
                for (String name : names) {
                    javas.add(name);
                }
            }
            //js文件
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_JSWJ"))) {
                String[] names = pakcage.getStr("UPPACKAGE_JSWJ").split(",");
                for (String name : names) {
                    jss.add(name);
                }
            }
            //其它资源
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_RESOURCES"))) {
                String[] names = pakcage.getStr("UPPACKAGE_RESOURCES").split(",");
                for (String name : names) {
                    qtzys.add(name);
                }
            }

            //配置文件
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_PZWJ"))) {
                String[] names = pakcage.getStr("UPPACKAGE_PZWJ").split(",");
                for (String name : names) {
                    pzs.add(name);
                }
            }
            //jar包
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_JARS"))) {
                String[] names = pakcage.getStr("UPPACKAGE_JARS").split(",");
                for (String name : names) {
                    jars.add(name);
                }
            }
            //sql
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_SQL"))) {
                String sql = pakcage.getStr("UPPACKAGE_SQL").trim();
                if (sql.endsWith(";")) {
                    sqls.append(sql);
                } else {
                    sqls.append(sql + ";");
                }
            }
            //说明
            if (StringUtil.isNotEmpty(pakcage.getStr("UPPACKAGE_SM"))) {
                remarks.append(pakcage.getStr("UPPACKAGE_SM") + "\n");
            }

            //字典
            String pkValue = pakcage.getStr("JE_CORE_UPPACKAGE_ID");
            List<DynaBean> dicBeans = this.serviceTemplate.selectList("JE_CORE_UPDD", " AND JE_CORE_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean dicBean : dicBeans) {
                HashMap dicValues = new HashMap();
                dicValues.put("JE_CORE_DICTIONARY_ID",dicBean.getStr("JE_CORE_DICTIONARY_ID"));
                dicValues.put("UPDD_DDCODE",dicBean.getStr("UPDD_DDCODE"));
                dicValues.put("UPDD_DDNAME",dicBean.getStr("UPDD_DDNAME"));
                dicValues.put("UPDD_DDTYPE",dicBean.getStr("UPDD_DDTYPE"));
                dicValues.put("UPDD_DICTYPE",dicBean.getStr("UPDD_DICTYPE"));
                dics.put(dicBean.getStr("JE_CORE_DICTIONARY_ID"),dicValues);
            }
            //图标
            List<DynaBean> iconBeans = this.serviceTemplate.selectList("JE_CORE_UPICON", " AND UPICON_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean iconBean : iconBeans) {
                HashMap iconValues = new HashMap();
                iconValues.put("UPICON_ICON_ID",iconBean.getStr("UPICON_ICON_ID"));
                iconValues.put("UPICON_PATH",iconBean.getStr("UPICON_PATH"));
                iconValues.put("UPICON_REMARK",iconBean.getStr("UPICON_REMARK"));
                iconValues.put("UPICON_ICONCLS",iconBean.getStr("UPICON_ICONCLS"));
                iconValues.put("UPICON_FBL",iconBean.getStr("UPICON_FBL"));
                iconValues.put("UPICON_TYPE",iconBean.getStr("UPICON_TYPE"));
                icons.put(iconBean.getStr("UPICON_ICON_ID"),iconValues);
            }
            //定时任务
            List<DynaBean> taskBeans = this.serviceTemplate.selectList("JE_CORE_UPTIMEDTASK", " AND UPTIMEDTASK_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean taskBean : taskBeans) {
                HashMap taskValues = new HashMap();
                taskValues.put("UPTIMEDTASK_TASK_ID",taskBean.getStr("UPTIMEDTASK_TASK_ID"));
                taskValues.put("UPTIMEDTASK_TIMEDTASKNAME",taskBean.getStr("UPTIMEDTASK_TIMEDTASKNAME"));
                taskValues.put("UPTIMEDTASK_TYPE",taskBean.getStr("UPTIMEDTASK_TYPE"));
                taskValues.put("UPTIMEDTASK_STARTTIME",taskBean.getStr("UPTIMEDTASK_STARTTIME"));
                taskValues.put("UPTIMEDTASK_REMARK",taskBean.getStr("UPTIMEDTASK_REMARK"));
                tasks.put(taskBean.getStr("UPTIMEDTASK_TASK_ID"),taskValues);
            }
            //实体类
            List<DynaBean> classBeans = this.serviceTemplate.selectList("JE_CORE_UPFILEBUILDER", " AND UPFILEBUILDER_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean classBean : classBeans) {
                HashMap classValues = new HashMap();
                classValues.put("UPTIMEDTASK_TASK_ID",classBean.getStr("UPTIMEDTASK_TASK_ID"));
                classValues.put("UPTIMEDTASK_TIMEDTASKNAME",classBean.getStr("UPTIMEDTASK_TIMEDTASKNAME"));
                classValues.put("UPTIMEDTASK_TYPE",classBean.getStr("UPTIMEDTASK_TYPE"));
                classValues.put("UPTIMEDTASK_STARTTIME",classBean.getStr("UPTIMEDTASK_STARTTIME"));
                classValues.put("UPTIMEDTASK_REMARK",classBean.getStr("UPTIMEDTASK_REMARK"));
                classes.put(classBean.getStr("UPTIMEDTASK_TASK_ID"),classValues);
            }
            //配置项
            List<DynaBean> varibles = this.serviceTemplate.selectList("JE_CORE_UPCONFIG", " AND UPCONFIG_UPPACKAGE_ID='" + pkValue + "'");
            for (DynaBean variable : varibles) {
                HashMap variableValues = new HashMap();
                variableValues.put("UPCONFIG_CONFIG_ID",variable.getStr("UPCONFIG_CONFIG_ID"));
                variableValues.put("UPCONFIG_NAME",variable.getStr("UPCONFIG_NAME"));
                variableValues.put("UPCONFIG_CODE",variable.getStr("UPCONFIG_CODE"));
                variableValues.put("UPCONFIG_TYPE_CODE",variable.getStr("UPCONFIG_TYPE_CODE"));
                variableValues.put("UPCONFIG_TYPE_NAME",variable.getStr("UPCONFIG_TYPE_NAME"));
                variableValues.put("UPCONFIG_VALUE",variable.getStr("UPCONFIG_VALUE"));
                variables.put(variable.getStr("UPCONFIG_CONFIG_ID"),variableValues);
            }
        }
        DynaBean dynaBean = new DynaBean("JE_CORE_UPPACKAGE", false);
        dynaBean.set("$PK_CODE$", "JE_CORE_UPPACKAGE_ID");
        dynaBean.set("UPPACKAGE_SYSCSS", sysCss);
        dynaBean.set("UPPACKAGE_SYSJS", sysJs);
        Map<String, String> values = getInfos(funcs);
        dynaBean.set("UPPACKAGE_FUNCNAME", values.get("name"));
        dynaBean.set("UPPACKAGE_FUNCCODE", values.get("id"));
        values = getInfos(tables);
        dynaBean.set("UPPACKAGE_TABLENAMES", values.get("name"));
        dynaBean.set("UPPACKAGE_TABLECODES", values.get("id"));
        List<String> processKeys = new ArrayList<String>();
        List<String> processIds = new ArrayList<String>();
        List<String> processNames = new ArrayList<String>();
        for (HashMap v : processes.values()) {
            processIds.add(v.get("id") + "");
            processKeys.add(v.get("key") + "");
            processNames.add(v.get("name") + "");
        }
        dynaBean.set("UPPACKAGE_PROCESSNAMES", StringUtil.buildSplitString(ArrayUtils.getArray(processNames), ","));
        dynaBean.set("UPPACKAGE_PROCESSKEYS", StringUtil.buildSplitString(ArrayUtils.getArray(processKeys), ","));
        dynaBean.set("UPPACKAGE_PROCESSIDS", StringUtil.buildSplitString(ArrayUtils.getArray(processIds), ","));
        values = getInfos(portals);
        dynaBean.set("UPPACKAGE_PROTALIDS", values.get("id"));
        dynaBean.set("UPPACKAGE_PROTALNAMES", values.get("name"));
        values = getInfos(menus);
        dynaBean.set("UPPACKAGE_MENUIDS", values.get("id"));
        dynaBean.set("UPPACKAGE_MENUNAMES", values.get("name"));
        values = getInfos(charts);
        dynaBean.set("UPPACKAGE_CHARTIDS", values.get("id"));
        dynaBean.set("UPPACKAGE_CHARTNAMES", values.get("name"));
        values = getInfos(dataSources);
        dynaBean.set("UPPACKAGE_SJYNAMES", values.get("name"));
        dynaBean.set("UPPACKAGE_SJYIDS", values.get("id"));
        values = getInfos(fronts);
        dynaBean.set("UPPACKAGE_FRONTTYPE_CODE", values.get("id"));
        dynaBean.set("UPPACKAGE_FRONTTYPE_NAME", values.get("name"));
        values = getInfos(backs);
        dynaBean.set("UPPACKAGE_BACKRES_CODE", values.get("id"));
        dynaBean.set("UPPACKAGE_BACKRES_NAME", values.get("name"));
        dynaBean.set("UPPACKAGE_JAVAWJ", StringUtil.buildSplitString(ArrayUtils.getArray(javas), ","));
        dynaBean.set("UPPACKAGE_JSWJ", StringUtil.buildSplitString(ArrayUtils.getArray(jss), ","));
        dynaBean.set("UPPACKAGE_PZWJ", StringUtil.buildSplitString(ArrayUtils.getArray(pzs), ","));
        dynaBean.set("UPPACKAGE_JARS", StringUtil.buildSplitString(ArrayUtils.getArray(jars), ","));
        dynaBean.set("UPPACKAGE_RESOURCES", StringUtil.buildSplitString(ArrayUtils.getArray(qtzys), ","));
        dynaBean.set("UPPACKAGE_SQL", sqls.toString());
        dynaBean.set("UPPACKAGE_SM", remarks.toString());
        dynaBean.set("dics",dics.values());
        dynaBean.set("icons",icons.values());
        dynaBean.set("tasks",tasks.values());
        dynaBean.set("classes",classes.values());
        dynaBean.set("variables",variables.values());
        return dynaBean;
    }

    private Map<String, String> getInfos(Map<String, String> values) {
        Map<String, String> returnObj = new HashMap<String, String>();
        List<String> names = new ArrayList<String>();
        List<String> codes = new ArrayList<String>();
        for (String key : values.keySet()) {
            codes.add(key);
            names.add(values.get(key));
        }
        returnObj.put("id", StringUtil.buildSplitString(ArrayUtils.getArray(codes), ","));
        returnObj.put("name", StringUtil.buildSplitString(ArrayUtils.getArray(names), ","));
        return returnObj;
    }

    @Override
    public void sendUpgradeContext(String upgradeContext) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (!upgradeContext.startsWith("NOSEND_")) {
            dwrManager.sendMsg(currentUser.getUserId(), "", upgradeContext, "JE.refreshUpgradeInfo", "", false);
        }
    }

    @Override
    public DynaBean buildDocument(String fileName,String filePath, File file, String idValue) {
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        DynaBean doc = new DynaBean("JE_CORE_DOCUMENT", false);
        doc.set("$PK_CODE$", "JE_CORE_DOCUMENT_ID");
        doc.set("DOCUMENT_TABLECODE", "JE_CORE_UPHISTORY");
        doc.set("DOCUMENT_FIELDCODE", "UPHISTORY_ZIPPATH");
        if (StringUtil.isNotEmpty(idValue)) {
            doc.set("DOCUMENT_PKVALUE", idValue);
        }
        doc.set("DOCUMENT_ADDRESS", filePath);
        doc.set("DOCUMENT_DOCSIZE", file.length());
        doc.set("DOCUMENT_DOCNAME", fileName);
        doc.set("DOCUMENT_FORMAT", "");
        doc.set("DOCUMENT_TYPE", fileType);
        doc.set("DOCUMENT_FUNCCODE", "JE_PLATFORM_UPHISTORY");
        doc.set("DOCUMENT_FILETYPE", fileType);
        doc.set("SY_STATUS", "1");
        FileType typeVo = this.jeFileManager.getFileType(fileType);
        doc.set("DOCUMENT_FILETYPENAME", typeVo.getName());
        doc.set("DOCUMENT_ICONCLS", typeVo.getIconCls());
        doc.set("DOCUMENT_THUMBNAILCLS", this.jeFileManager.getImageInfo(filePath, file));
        this.serviceTemplate.buildModelCreateInfo(doc);
        return doc;
    }

    @Override
    public List<DynaBean> getFuncDics(String funcIds) {
        List<DynaBean> fields = this.serviceTemplate.selectList("JE_CORE_RESOURCEFIELD", " AND RESOURCEFIELD_XTYPE IN ('rgroup','cgroup','cbbfield','treessfield','treessareafield','cbblistfield') AND RESOURCEFIELD_FUNCINFO_ID IN (SELECT JE_CORE_FUNCINFO_ID FROM JE_CORE_FUNCINFO WHERE FUNCINFO_FUNCCODE IN ("+ StringUtil.buildArrayToString(escapeSqlLiterals(funcIds.split(","))) +"))");
        List<String> ddCodes = new ArrayList<>();
        for (DynaBean field : fields) {
            String configInfo = field.getStr("RESOURCEFIELD_CONFIGINFO");
            if(StringUtil.isNotEmpty(configInfo)){
                ddCodes.add(configInfo.split(",")[0]);
            }
        }
        List<DynaBean> dics = this.serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND DICTIONARY_DDCODE IN ("+StringUtil.buildArrayToString(escapeSqlLiterals(ArrayUtils.getArray(ddCodes)))+")");
        return dics;
    }

    private String[] escapeSqlLiterals(String[] values) {
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = values[i] == null ? null : values[i].replace("'", "''");
        }
        return escaped;
    }

}
