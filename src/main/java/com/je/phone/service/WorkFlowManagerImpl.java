/*
 * Builds the workflow data a phone client shows for one record, and reads single approval
 * comments. initWfData loads the row by table and key, then branches on its SY_AUDFLAG column.
 * With no flow yet, it lists the processes that can be started from the given app. Otherwise it
 * resolves the process definition, the task node to show and the approval history. Both branches
 * fill one info object, which is returned wrapped together with the appId. The static jsonBuilder
 * is shared by all instances and is set once when the class loads.
 */
package com.je.phone.service;

import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.service.WfHistoryManager;
import com.je.wf.service.WfInfoManager;
import com.je.wf.vo.HistoryLog;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("workFlowManager")
public class WorkFlowManagerImpl implements WorkFlowManager {
    @Autowired
    private WfHistoryManager wfHistoryManager;
    @Autowired
    private WfInfoManager wfInfoManager;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    public static JsonBuilder jsonBuilder = null;

    static {
        jsonBuilder = JsonBuilder.getInstance();
    }

    @Override
    public JSONObject initWfData(String appId, String tableCode, String pkValue, String doTaskName) {
        JSONObject data = new JSONObject();
        // The row must exist. Its SY_AUDFLAG, SY_PDID and SY_PIID columns drive every branch
        // below, and its full values are returned under bean.
        DynaBean model = serviceTemplate.selectOneByPk(tableCode, pkValue);
        JSONObject info = new JSONObject();
        info.put("emptyPDID", true);
        info.put("doTaskName", doTaskName);
        info.put("phone", "1");
        String audFlag = model.getStr("SY_AUDFLAG");
        String pdid = model.getStr("SY_PDID");
        String piid = model.getStr("SY_PIID");
        if (StringUtil.isEmpty(audFlag) || "NOSTATUS".equals(audFlag)) {
            info.put("audFlag", "NOSTATUS");
            List<ProcessInfo> wfProcess = new ArrayList<>();
            // Matches processes whose PROCESSINFO_APPFUNCINFOS text contains the appId as a
            // substring. Only rows marked as the latest version, deployed and enabled are kept.
            List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO", " AND PROCESSINFO_APPFUNCINFOS LIKE '%" + StringUtil.escapeSql(appId) + "%' AND PROCESSINFO_LASTVERSION='1' AND PROCESSINFO_DEPLOYSTATUS='1' AND PROCESSINFO_ENABLED='1'");
            for (DynaBean processInfo : processInfos) {
                // Prefers the process ProcessVoBuilder already returns for this definition id, and
                // builds one from the row only when that lookup gives null.
                ProcessInfo process = ProcessVoBuilder.getProcess(processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID"));
                if (process == null) {
                    process = ProcessVoBuilder.buildProcessInfo(processInfo);
                }
                wfProcess.add(process);
            }
            info.put("startNodes", wfProcess);
        } else {
            TaskNodeInfo currentNode = null;
            ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
            if ("WAIT".equals(audFlag)) {
                wfInfoManager.loadInfo(tableCode, pkValue, SecurityUserHolder.getCurrentUser(), info);
                // The node is looked up by the doTaskName read back from info after loadInfo, so a
                // value loadInfo stores under that key takes precedence over the argument.
                currentNode = processInfo.getTaskNode(info.getString("doTaskName"));
            } else if ("HANDUPED,SUSPEND,ENDED".contains(audFlag)) {
                wfInfoManager.loadEndInfo(pdid, piid, SecurityUserHolder.getCurrentUser(), info);
                if ("ENDED".equals(audFlag)) {
                    // With several end nodes, the history service names the one this instance
                    // reached. With exactly one end node, that node is taken directly.
                    if (processInfo.getEndTaskNodes().size() != 1) {
                        String endTaskName = wfHistoryManager.getProcessEndName(piid);
                        currentNode = processInfo.getEndTask(endTaskName);
                    } else {
                        currentNode = (TaskNodeInfo) processInfo.getEndTaskNodes().get(0);
                    }
                }
            }
            // This step applies only when info carries moreForm 1 and a non-empty doTaskForm. It
            // reads the name of the node chosen above.
            if (info.containsKey("moreForm") && "1".equals(info.getString("moreForm"))) {
                String doTaskForm = info.getString("doTaskForm");
                if (StringUtil.isNotEmpty(doTaskForm)) {
                    if (currentNode.getName().equals(doTaskForm)) {
                        currentNode = processInfo.getTaskNode(doTaskForm);
                    }
                }
            }
            info.put("currentNode", currentNode);
            //获取审批历史记录信息
            List<HistoryLog> logs = wfHistoryManager.findHistory(tableCode, pkValue, true);
            info.put("history", jsonBuilder.buildObjListToJson(Long.valueOf(logs.size()), logs, false));
        }
        // Overwrites the audFlag put earlier, so for an empty flag the response carries the raw
        // column value rather than NOSTATUS.
        info.put("audFlag", audFlag);
        info.put("pdid", pdid);
        info.put("pkValue", pkValue);
        info.put("tableCode", tableCode);
        info.put("bean", model.getValues());
        data.put("info", info);
        data.put("appId", appId);
        return data;
    }

    @Override
    public String getCommentDetail(String pkValue) {
        // Looks up the comment by its primary key after StringUtil.escapeSql, and returns its
        // COMMENTDETAIL_NR text.
        DynaBean commentDetail = serviceTemplate.selectOne("JE_CORE_COMMENTDETAIL", " AND JE_CORE_COMMENTDETAIL_ID='" + StringUtil.escapeSql(pkValue) + "'");
        return commentDetail.getStr("COMMENTDETAIL_NR");
    }

}
