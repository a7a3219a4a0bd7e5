/*
 * Handles the HTTP endpoints for workflow process definitions: creating, updating, enabling,
 * deleting and deploying them, plus loading trees, images and history. Save and update first write
 * the process files through the file manager, then deploy when asked, record a development log
 * entry and post a fixed JSON message on the async event bus before handing off to the base
 * controller. Removal checks that none of the selected processes is deployed before it deletes any
 * file. Query endpoints pass request values straight to the process, file and history managers and
 * write the JSON result back.
 */
package com.je.wf.controller;

import com.google.common.eventbus.AsyncEventBus;
import com.je.config.service.SysConfigManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.service.WfDeploymentManager;
import com.je.wf.service.WfFileManager;
import com.je.wf.service.WfHistoryManager;
import com.je.wf.service.WfProcessManager;
import com.je.wf.vo.HistoryLog;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/jbpm/processInfo")
public class ProcessInfoController extends AbstractDynaController {

    @Autowired
    private WfFileManager wfFileManager;
    @Autowired
    private WfDeploymentManager wfDeploymentManager;
    @Autowired
    private WfProcessManager wfProcessManager;
    @Autowired
    private WfHistoryManager wfHistoryManager;
    @Autowired
    private SysConfigManager sysConfigManager;
    @Autowired
    private DevelopLogManager developLogManager;
    /**
     * Every create, update and removal posts the same {"type":"all"} string here.
     */
    @Autowired
    private AsyncEventBus asyncEventBus;

    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST)
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        HttpServletRequest request=param.getRequest();

        String jpdlXmlInfo = request.getParameter("jpdlXmlInfo");
        // Only the exact string "true" enables deployment, so "TRUE", "1" or a missing parameter
        // all mean false.
        Boolean deployFlag = "true".equals(request.getParameter("deployFlag"));
        // A missing size falls back to "0" through getDefaultValue, but a non-numeric value makes
        // Integer.parseInt throw before any file is written.
        Integer imgHeight = Integer.parseInt(StringUtil.getDefaultValue(request.getParameter("imgHeight"), "0"));
        Integer imgWidth = Integer.parseInt(StringUtil.getDefaultValue(request.getParameter("imgWidth"), "0"));
        String imgXmlInfo = request.getParameter("imgXmlInfo");

        // The file is written before the record is saved, so a write failure is rethrown as a
        // PlatformException and no record is created.
        try {
            wfFileManager.saveProcessFile(dynaBean.getStr("PROCESSINFO_FILENAME"), dynaBean.getStr("PROCESSINFO_EDITORCONTEXT"), jpdlXmlInfo, imgXmlInfo, imgWidth, imgHeight);
        } catch (Exception e) {
            throw new PlatformException("流程保存文件异常", PlatformExceptionEnum.JE_WF_SAVEFILE_EROOR, new Object[]{dynaBean}, e);
        }

        // New records always start undeployed at version 0 and enabled, whatever the request sent
        // for these fields.
        dynaBean.set("PROCESSINFO_PDVERSION", 0);
        dynaBean.set("PROCESSINFO_DEPLOYSTATUS", "0");
        dynaBean.set("PROCESSINFO_SAASDIY", "0");
        dynaBean.set("PROCESSINFO_ENABLED", "1");

        developLogManager.doDevelopLog("CREATE", "创建", "WF", "工作流", dynaBean.getStr("PROCESSINFO_PROCESSNAME"), dynaBean.getStr("PROCESSINFO_PROCESSKEY"), dynaBean.getStr("JE_CORE_PROCESSINFO_ID"));

        // Deployment needs both non-empty jpdl XML and the flag, and unlike doUpdate the result of
        // doDeploy is not checked here.
        if (StringUtil.isNotEmpty(jpdlXmlInfo) && deployFlag) {
            wfDeploymentManager.doDeploy(dynaBean);
        }

        // The event is posted before the base save runs, and AsyncEventBus delivers it
        // asynchronously.
        asyncEventBus.post("{\"type\":\"all\"}");
        super.doSave(param);
    }

    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        HttpServletRequest request=param.getRequest();

        String jpdlXmlInfo = request.getParameter("jpdlXmlInfo");
        Boolean deployFlag = "true".equals(request.getParameter("deployFlag"));
        Integer imgHeight = Integer.parseInt(StringUtil.getDefaultValue(request.getParameter("imgHeight"), "0"));
        Integer imgWidth = Integer.parseInt(StringUtil.getDefaultValue(request.getParameter("imgWidth"), "0"));
        String imgXmlInfo = request.getParameter("imgXmlInfo");

        // The process file is rewritten only when editor content is present, so metadata-only
        // updates leave the stored file untouched.
        if (StringUtil.isNotEmpty(dynaBean.getStr("PROCESSINFO_EDITORCONTEXT"))) {
            String fileName = dynaBean.getStr("PROCESSINFO_FILENAME");
            try {
                wfFileManager.saveProcessFile(fileName, dynaBean.getStr("PROCESSINFO_EDITORCONTEXT"), jpdlXmlInfo, imgXmlInfo, imgWidth, imgHeight);
            } catch (Exception e) {
                throw new PlatformException("流程保存文件异常", PlatformExceptionEnum.JE_WF_SAVEFILE_EROOR, new Object[]{dynaBean}, e);
            }
        }

        if (deployFlag) {
            dynaBean = wfDeploymentManager.doDeploy(dynaBean);
            // A null result from doDeploy is reported as a duplicate process name and ends the
            // request before logging, the event and the base update.
            if(dynaBean==null){
                toWrite(jsonBuilder.returnFailureJson("\"该流程名称已存在，请更改！\""),param.getRequest(),param.getResponse());
                return;
            }
        }

        developLogManager.doDevelopLog("UPDATE", "修改", "WF", "工作流", dynaBean.getStr("PROCESSINFO_PROCESSNAME"), dynaBean.getStr("PROCESSINFO_PROCESSKEY"), dynaBean.getStr("JE_CORE_PROCESSINFO_ID"));

        asyncEventBus.post("{\"type\":\"all\"}");
        super.doUpdate(param);
    }

    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        String strData=param.getStrData();

        // Applies the grid edits from strData and returns the updated rows, whose size is the
        // count reported at the end.
        List<DynaBean> updateList = dynaBeanTemplate.doUpdateList(dynaBean, strData);
        // For each row that changed its enabled flag, the same flag is copied to every other
        // record with the same process key. For example, enabling one version of key "k" enables
        // all other "k" records as well.
        for (DynaBean process : updateList) {
            // Rows that did not send an enabled value are skipped but still counted in the success
            // message.
            if (StringUtil.isEmpty(process.getStr("PROCESSINFO_ENABLED"))) {
                continue;
            }
            String processKey = process.getStr("PROCESSINFO_PROCESSKEY");
            // The grid may not send the key, so it is read from the stored record by primary key.
            if (StringUtil.isEmpty(processKey)) {
                DynaBean oldProcess = serviceTemplate.selectOneByPk("JE_CORE_PROCESSINFO", process.getStr("JE_CORE_PROCESSINFO_ID"));
                processKey = oldProcess.getStr("PROCESSINFO_PROCESSKEY");
            }
            //过滤数据设置流程的启用状态
            pcServiceTemplate.executeSql("UPDATE JE_CORE_PROCESSINFO SET PROCESSINFO_ENABLED='" + StringUtil.escapeSql(process.getStr("PROCESSINFO_ENABLED")) + "' WHERE PROCESSINFO_PROCESSKEY='" + StringUtil.escapeSql(processKey) + "' AND JE_CORE_PROCESSINFO_ID!='" + StringUtil.escapeSql(process.getStr("JE_CORE_PROCESSINFO_ID")) + "'");
        }
        toWrite(jsonBuilder.returnSuccessJson("\""+updateList.size()+"条记录已更新!\""),param.getRequest(),param.getResponse());
    }

    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids=param.getIds();
        if (StringUtil.isNotEmpty(ids)) {
            // The comma-separated ids are turned into the IN list for a single query.
            String idsStr = StringUtil.buildArrayToString(ids.split(","));
            List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO"," and JE_CORE_PROCESSINFO_ID in (" + idsStr + ")");
            // All selected records are checked before anything is deleted, so one deployed process
            // blocks the whole request with no file deleted and nothing logged.
            for (DynaBean pi : processInfos) {
                if ("1".equals(pi.getStr("PROCESSINFO_DEPLOYSTATUS"))) {
                    toWrite(jsonBuilder.returnFailureJson("\"【" + pi.getStr("PROCESSINFO_PROCESSNAME") + "】流程已经部署，请先取消流程定义!\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
            for (DynaBean pi : processInfos) {
                if (StringUtil.isNotEmpty(pi.getStr("PROCESSINFO_FILENAME"))) {
                    wfFileManager.delProcessFile(pi.getStr("PROCESSINFO_FILENAME"));
                }
                developLogManager.doDevelopLog("DELETE", "删除", "WF", "工作流", pi.getStr("PROCESSINFO_PROCESSNAME"), pi.getStr("PROCESSINFO_PROCESSKEY"), pi.getStr("JE_CORE_PROCESSINFO_ID"));
            }
        }
        // The event and the base removal still run when ids is empty.
        asyncEventBus.post("{\"type\":\"all\"}");
        super.doRemove(param);
    }

    @RequestMapping(value = "/callDeploy", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void callDeploy(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        // The definition is cleared by process key only, and the record id plays no part.
        wfDeploymentManager.callDeploy(dynaBean.getStr("PROCESSINFO_PROCESSKEY"));
        toWrite(jsonBuilder.returnSuccessJson("\"清除流程定义成功!\""),param.getRequest(),param.getResponse());
    }

    @RequestMapping(value = "/deploy", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void deploy(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();

        //获取之前数据强制保存文件
        DynaBean processInfo = serviceTemplate.selectOneByPk("JE_CORE_PROCESSINFO", dynaBean.getStr("JE_CORE_PROCESSINFO_ID"));
        processInfo.set("SAVEFILE", "1");
        processInfo = wfDeploymentManager.doDeploy(processInfo);
        // A null result from doDeploy is treated as a deploy error, for example a process key that
        // is already in use.
        if (processInfo != null) {
            // The table code is set on the deployed bean before the generic update, and the saved
            // bean is returned in the response.
            processInfo.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
            serviceTemplate.update(processInfo);
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(processInfo)),param.getRequest(),param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"部署出错，请检查流程键是否使用!\""),param.getRequest(),param.getResponse());
        }

    }

    @RequestMapping(value = "/showImage", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void showImage(MethodArgument param) {
        HttpServletRequest request=param.getRequest();
        String pdids = request.getParameter("pdids");
        String piids = request.getParameter("piids");
        // Both definition ids and instance ids are required, and the file manager fills returnObj
        // in place.
        if (StringUtil.isNotEmpty(piids) && StringUtil.isNotEmpty(pdids)) {
            JSONObject returnObj = new JSONObject();
            wfFileManager.loadProcessImage(pdids, piids, returnObj);
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)),param.getRequest(),param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"流程实例传入出错！\""),param.getRequest(),param.getResponse());
        }

    }

    @RequestMapping(value = "/getProcessTree", method = RequestMethod.POST)
    @ResponseBody
    public void getProcessTree(MethodArgument param) {
        JSONTreeNode root = wfProcessManager.getProcessTree();
        // The "checked" property is left out of the tree JSON.
        String[] ignoProperties = "checked".split(",");
        toWrite(jsonAssist.buildModelJson(root, ignoProperties),param.getRequest(),param.getResponse());
    }

    @RequestMapping(value = "/getCurrentTaskTree", method = RequestMethod.POST)
    @ResponseBody
    public void getCurrentTaskTree(MethodArgument param) {
        String whereSql=param.getWhereSql();
        // The client's where clause is passed to the manager unchanged.
        JSONTreeNode root = wfProcessManager.getCurrentTaskTree(whereSql);
        String[] ignoProperties = "checked".split(",");
        toWrite(jsonAssist.buildModelJson(root, ignoProperties),param.getRequest(),param.getResponse());
    }

    @RequestMapping(value = "/getProcessInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getProcessInfo(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        // A process definition id in SY_PDID is required, and the process view is built from it by
        // ProcessVoBuilder.
        if (StringUtil.isNotEmpty(dynaBean.getStr("SY_PDID"))) {
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(ProcessVoBuilder.getProcess(dynaBean.getStr("SY_PDID")))),param.getRequest(),param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入流程定义id错误!\""),param.getRequest(),param.getResponse());
        }
    }

    @RequestMapping(value = "/loadProcessHistory", method = RequestMethod.POST)
    @ResponseBody
    public void loadProcessHistory(MethodArgument param) {
        String tableCode=param.getTableCode();
        String pkValue=param.getPkValue();
        boolean flag = true;
        // Only WF_LOGDESC set to "1" turns the flag to false, and any other or missing value keeps
        // it true.
        if ("1".equals(WebUtils.getBackVar("WF_LOGDESC"))) {
            flag = false;
        }
        List<HistoryLog> logs = wfHistoryManager.findHistory(tableCode, pkValue, flag);
        // The total is the list size, so the history comes back in a single page.
        toWrite(jsonBuilder.buildObjListToJson((long) logs.size(), logs, false),param.getRequest(),param.getResponse());
    }

    @RequestMapping(value = "/clearDirtyData", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void clearDirtyData(MethodArgument param) {
        // The cleanup is done entirely in the process manager, and the reply is a fixed success
        // message.
        wfProcessManager.clearDirtyData();
        toWrite(jsonBuilder.returnSuccessJson("\"清理成功!\""),param.getRequest(),param.getResponse());
    }
}
