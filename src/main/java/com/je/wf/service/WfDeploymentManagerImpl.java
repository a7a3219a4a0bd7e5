/*
 * Deploys jBPM process definitions described by JE_CORE_PROCESSINFO rows and withdraws them again.
 * Per key, the row whose LASTVERSION is 'none' is the design record, and each deployment adds a
 * snapshot row: the newest is marked '1', older ones '0'. doDeploy first validates the key, and in
 * the YF state withdraws earlier deployments through callDeploy. It then deploys the jpdl file and
 * inserts the snapshot. callDeploy resets the business rows of each version, undeploys and deletes
 * the snapshots, and keeps the design row. clearPdData removes runtime and history rows of one
 * definition so that a cascade undeploy can go through.
 */
package com.je.wf.service;

import com.je.cache.service.WfCacheManager;
import com.je.cache.service.config.ConfigCacheManager;
import com.je.cache.service.funcInfo.FuncStaticizeCacheManager;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.document.util.DiskFileUtil;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbpm.api.RepositoryService;
import org.jbpm.pvm.internal.processengine.SpringProcessEngine;
import org.jbpm.pvm.internal.repository.DeploymentImpl;
import org.jbpm.pvm.internal.repository.RepositoryCache;
import org.jbpm.pvm.internal.repository.RepositoryCacheImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("wfDeploymentManager")
public class WfDeploymentManagerImpl implements WfDeploymentManager {
    private static Logger logger = LoggerFactory.getLogger(WfDeploymentManager.class);
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private WfFileManager wfFileManager;
    @Autowired
    private JeFileManager jeFileManager;
    @Autowired
    @Qualifier("processEngine")
    private SpringProcessEngine processEngine;
    @Autowired
    private StaticizeManager staticizeManager;
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Returns null, deploying nothing, when checkProcessNameAndKey rejects the key. Otherwise it
     * returns the same bean. That bean carries the new definition ID, deployment ID, version and
     * deploy status, and has its original ID and LASTVERSION 'none' restored after a snapshot copy
     * was inserted.
     */
    @Override
    public DynaBean doDeploy(DynaBean processInfo) {
        // 判断流程模块是否发布，如果是开发状态则先让服务停止运行，如果是运行状态则根据新的流程定义进行重新发布
        String processId = processInfo.getStr("JE_CORE_PROCESSINFO_ID");
        //判断获取流程NAME和流程KEY
        if (!checkProcessNameAndKey(processInfo.getStr("PROCESSINFO_PROCESSKEY"))) {
            return null;
        }
        if ("1".equals(processInfo.getStr("PROCESSINFO_DEPLOYSTATUS"))) {
            // When the record was already deployed, all earlier snapshots of the key are demoted
            // to '0', so the one inserted below is the latest flagged '1'.
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_PROCESSINFO SET PROCESSINFO_LASTVERSION='0' WHERE PROCESSINFO_PROCESSKEY='" + escapeSql(processInfo.getStr("PROCESSINFO_PROCESSKEY")) + "' and PROCESSINFO_LASTVERSION!='none'");
        }
        // In the YF state every deployment of the key is withdrawn first, and older snapshot rows
        // are deleted. In any other state only staticizeManager.clearFuncAllStatize runs for the
        // function code, and earlier deployments are kept.
        if ("YF".equalsIgnoreCase(processInfo.getStr("PROCESSINFO_DEVELOPSTATUS"))) {
            callDeploy(processInfo.getStr("PROCESSINFO_PROCESSKEY"));
        } else {
            staticizeManager.clearFuncAllStatize(processInfo.getStr("PROCESSINFO_FUNCCODE"), true);
        }

        String basePath = DiskFileUtil.getBasePath(JEFileSaveType.DEFAULT) + ConfigCacheManager.getCacheValue("jbpm.jpdl.process");
        String filePath = basePath + processInfo.getStr("PROCESSINFO_FILENAME") + ConfigCacheManager.getCacheValue("jbpm.jpdl.suffix");
        //保存流程文件
        if ("1".equals(processInfo.get("SAVEFILE"))) {
            try {
                wfFileManager.saveProcessFile(processInfo.getStr("PROCESSINFO_FILENAME"), processInfo.getStr("PROCESSINFO_EDITORCONTEXT"), processInfo.getStr("PROCESSINFO_JBPMCONTEXT"), processInfo.getStr("PROCESSINFO_IMAGEXML"), processInfo.getInt("PROCESSINFO_IMGWIDTH", 0), processInfo.getInt("PROCESSINFO_IMGHEIGHT", 0));
            } catch (Exception e) {
                // A save failure aborts before anything is deployed; the whole bean is attached to
                // the exception.
                throw new PlatformException("流程部署保存文件异常", PlatformExceptionEnum.JE_WF_SAVEFILE_EROOR, new Object[]{processInfo}, e);
            }
        }
        //发布流程
        RepositoryCache repositoryCache = (RepositoryCache) processEngine.get(RepositoryCacheImpl.class);
        // Clearing the engine's repository cache drops every cached definition, not only this
        // key's.
        repositoryCache.clear();
        // filePath goes to addResourceFromClasspath, so base path, file name and suffix together
        // must resolve as a classpath resource.
        String deploymentId = repositoryService.createDeployment().addResourceFromClasspath(filePath).deploy();
        DeploymentImpl jbpmDeploy = ((DeploymentImpl) repositoryService.createDeploymentQuery().deploymentId(deploymentId).uniqueResult());
        // These lookups pass the process key as the definition name, so the jpdl's name must equal
        // PROCESSINFO_PROCESSKEY for them to find the new definition.
        Long verions = jbpmDeploy.getProcessDefinitionVersion(processInfo.getStr("PROCESSINFO_PROCESSKEY"));
        //设置流程定义ID
        processInfo.set("PROCESSINFO_PROCESSDEFINIT_ID", jbpmDeploy.getProcessDefinitionId(processInfo.getStr("PROCESSINFO_PROCESSKEY")));
        processInfo.set("PROCESSINFO_DEPLOYMENT_ID", jbpmDeploy.getId());
        processInfo.set("PROCESSINFO_PDVERSION", verions);
        processInfo.set("PROCESSINFO_DEPLOYSTATUS", "1");
        //拷贝流程文件
        wfFileManager.copyJpdlFile(processInfo.getStr("PROCESSINFO_FILENAME"), processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID"));
        processInfo.set("PROCESSINFO_LASTVERSION", "1");
        // The primary key is cleared before insert, so the snapshot is stored as a row separate
        // from the design record.
        processInfo.set("JE_CORE_PROCESSINFO_ID", null);
        serviceTemplate.buildModelCreateInfo(processInfo);
        serviceTemplate.insert(processInfo);

        // Puts back the design row's LASTVERSION and ID on the returned bean; the deployment
        // fields set above remain.
        processInfo.set("PROCESSINFO_LASTVERSION", "none");
        processInfo.set("JE_CORE_PROCESSINFO_ID", processId);
        return processInfo;
    }

    /**
     * Withdraws every version of processKey. For each row it resets linked business data, blanks
     * the deployment fields, and either updates the design row or undeploys the snapshot. A final
     * delete then removes all snapshot rows.
     */
    @Override
    public void callDeploy(String processKey) {
        List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO", " and PROCESSINFO_PROCESSKEY='" + escapeSql(processKey) + "' ");
        String funcCode = "";
        for (DynaBean processInfo : processInfos) {
            String pdid = processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID");
            String deploymentId = processInfo.getStr("PROCESSINFO_DEPLOYMENT_ID");
            //判断是否有正在执行或已经执行过的流程数据
            Long count = serviceTemplate.selectCount("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TABLECODE='" + escapeSql(processInfo.getStr("PROCESSINFO_TABLECODE")) + "' AND RESOURCETABLE_TYPE!='MODULE'");
            // Business rows are reset only when JE_CORE_RESOURCETABLE lists the table with a type
            // other than MODULE. The reset blanks SY_PDID and SY_PIID and sets SY_AUDFLAG to
            // NOSTATUS for rows of this definition. The comment purge below runs in every case.
            if (count > 0) {
                //重置审核状态
                pcServiceTemplate.executeSql("UPDATE " + processInfo.getStr("PROCESSINFO_TABLECODE") + " set SY_AUDFLAG='NOSTATUS'," +
                        "SY_PDID=''," +
                        "SY_PIID='' " +
                        "WHERE SY_PDID='" + escapeSql(processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID")) + "'");
            }
            //清除评论内容
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_COMMENTDETAIL WHERE COMMENTDETAIL_YWBM='" + escapeSql(processInfo.getStr("PROCESSINFO_TABLECODE")) + "'");
            //将发布状态设置为撤销发布状态
            processInfo.set("PROCESSINFO_PDVERSION", 0);
            processInfo.set("PROCESSINFO_DEPLOYSTATUS", "0");
            processInfo.set("PROCESSINFO_DEPLOYMENT_ID", "");
            processInfo.set("PROCESSINFO_PROCESSDEFINIT_ID", "");
            processInfo.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
            //如果是当前版本直接修改信息，如果是往期版本则直接清除
            if ("none".equals(processInfo.getStr("PROCESSINFO_LASTVERSION"))) {
                processInfo = serviceTemplate.update(processInfo);
            } else {
                // A snapshot whose deployment is already missing from JBPM4_DEPLOYMENT skips the
                // undeploy and only has its cache entry removed.
                long deCount = pcServiceTemplate.countBySql(" SELECT COUNT(*) FROM JBPM4_DEPLOYMENT WHERE DBID_='" + escapeSql(deploymentId) + "'");
                if (deCount > 0) {
                    try {
                        repositoryService.deleteDeploymentCascade(deploymentId);
                        wfFileManager.delDeployFile(pdid);
                    } catch (Exception e) {
                        logger.error("流程【" + pdid + "】去掉定义异常，采用先清理数据再去掉定义!");
                        clearPdData(pdid);
                        repositoryService.deleteDeploymentCascade(deploymentId);
                        wfFileManager.delDeployFile(pdid);
                    }
                }
                WfCacheManager.removeCache(pdid);
            }
            //清除一个功能的缓存只需要清除一次即可
            if (StringUtil.isEmpty(funcCode) || !funcCode.equals(processInfo.getStr("PROCESSINFO_FUNCCODE", ""))) {
                funcCode = processInfo.getStr("PROCESSINFO_FUNCCODE", "");
                FuncStaticizeCacheManager.removeCache(processInfo.getStr("PROCESSINFO_FUNCCODE"));
            }
        }
        //删除项目信息表中该流程的往期版本数据
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_PROCESSINFO WHERE PROCESSINFO_PROCESSKEY='" + escapeSql(processKey) + "' AND PROCESSINFO_LASTVERSION!='none'");
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal. On MySQL it first doubles
     * backslashes, which MySQL treats as an escape character. Example on MySQL: O'R\x becomes
     * O''R\\x. Null stays null, which string concatenation then writes as the text null.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        String result = value;
        if ("MYSQL".equals(PCDaoTemplateImpl.DBNAME)) {
            result = result.replace("\\", "\\\\");
        }
        return result.replace("'", "''");
    }

    //判断流程NAME和KEY是否符合规范
    private Boolean checkProcessNameAndKey(String processKey) {
        String key = escapeSql(processKey);
        String checkNameHql = "select count(*) from DeploymentProperty dp where dp.objectName = '" + key + "' and dp.key = 'pdkey' and dp.stringValue != '" + key + "'";
        String checkKeyHql = "select count(*) from DeploymentProperty dp where dp.objectName != '" + key + "' and dp.key = 'pdkey' and dp.stringValue = '" + key + "'";
        Long countName = pcServiceTemplate.countByHql(checkNameHql);
        Long countKey = pcServiceTemplate.countByHql(checkKeyHql);
        if (0 != countName) {
            return false;
        }
        if (0 != countKey) {
            return false;
        }
        return true;
    }

    /**
     * Deletes children before parents: history details, variables and activity instances, then
     * history tasks and process instances. After that come runtime variables, participations,
     * subtasks and tasks. INSTANCE_ is nulled before the executions are deleted, so no execution
     * row still points at another.
     */
    @Override
    public void clearPdData(String pdid) {
        List<String> delsSqls = new ArrayList<java.lang.String>();
        delsSqls.add(" DELETE FROM JBPM4_HIST_DETAIL WHERE HTASK_ IN (SELECT DBID_ FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE PROCDEFID_='{@PDID@}'))");
        delsSqls.add(" DELETE FROM JBPM4_HIST_VAR WHERE HTASK_ IN (SELECT DBID_ FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE PROCDEFID_='{@PDID@}'))");
        delsSqls.add(" DELETE FROM JBPM4_HIST_ACTINST WHERE HPROCI_ IN (SELECT DBID_ FROM JBPM4_HIST_PROCINST WHERE PROCDEFID_='{@PDID@}')");
        delsSqls.add(" DELETE FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE PROCDEFID_='{@PDID@}')");
        delsSqls.add(" DELETE FROM  JBPM4_HIST_PROCINST WHERE PROCDEFID_='{@PDID@}' ");

        delsSqls.add(" DELETE FROM JBPM4_VARIABLE WHERE EXECUTION_ IN (SELECT DBID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_='{@PDID@}') ");
        delsSqls.add(" DELETE FROM JBPM4_PARTICIPATION WHERE TASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE (SUPERTASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_='{@PDID@}')) OR EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_='{@PDID@}'))) ");
        if ("MYSQL".equals(PCDaoTemplateImpl.DBNAME)) {

            //MYSQL不支持在DELETE语句中查询同一张表，先查出任务ID
            List<Map> dbIds = pcServiceTemplate.queryMapBySql("SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_='" + escapeSql(pdid) + "')");
            // These IDs are read while the list is being built, before any statement runs. Tasks
            // are deleted only after participations, so the IDs are still present when read.
            List<String> dbArray = new ArrayList<String>();
            if (dbIds != null) {
                for (Map dbId : dbIds) {
                    String dbId_ = dbId.get("DBID_") + "";
                    dbArray.add(dbId_);
                }
            }
            delsSqls.add(" DELETE FROM JBPM4_TASK WHERE SUPERTASK_ IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(dbArray)) + ") ");
        } else {
            delsSqls.add(" DELETE FROM JBPM4_TASK WHERE SUPERTASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_='{@PDID@}'))");
        }

        delsSqls.add(" DELETE FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_='{@PDID@}')");
        delsSqls.add(" UPDATE JBPM4_EXECUTION SET INSTANCE_=null WHERE PROCDEFID_='{@PDID@}'");
        delsSqls.add(" DELETE  FROM JBPM4_EXECUTION WHERE PROCDEFID_='{@PDID@}'");

        // parseKeyWord replaces the {@PDID@} placeholder in each statement with the escaped
        // definition ID.
        Map vals = new HashMap();
        vals.put("@PDID@", escapeSql(pdid));
        Set<Map.Entry> ddSet = vals.entrySet();
        // Statements run one at a time. A failure partway leaves earlier deletions in place unless
        // a surrounding transaction rolls them back.
        for (String delSql : delsSqls) {
            pcServiceTemplate.executeSql(StringUtil.parseKeyWord(delSql, ddSet));
        }
    }
}
