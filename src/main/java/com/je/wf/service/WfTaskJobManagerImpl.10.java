package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.MathExtend;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.processVo.WfAutoNodeSubmitInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.json.JSONObject;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.ProcessInstanceQuery;
import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.history.HistoryComment;
import org.jbpm.api.task.Participation;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.history.model.HistoryCommentImpl;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfTaskJobManager")
public class WfTaskJobManagerImpl implements WfTaskJobManager {
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private WfEventManager wfEventManager;
    @Autowired
    private WfHistoryManager wfHistoryManager;
    @Autowired
    private WfTransitionManager wfTransitionManager;
    @Autowired
    private WfInfoManager wfInfoManager;
    @Autowired
    private WfMessageManager wfMessageManager;
    @Autowired
    private WfExecuteService wfExecuteService;
    @Autowired
    private UserManager userManager;
    @Autowired
    private PortalManager portalManager;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ExecutionService executionService;

    /**
     * Records one user's vote on a countersign (会签) node. If every sub-task's outcome is now
     * decided, this finishes the parent task on the transition the vote produces. Otherwise it
     * only stores the vote and updates the pending approvers. The returnObj passed in is filled
     * with the refreshed bean and, when returnInfo is true, with load info for the client.
     */
    @Override
    public void doPassCountersign(ProcessInfo processInfo, TaskSubmitInfo taskInfo, TaskImpl superTask, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        Map<String, String> approvedInfo = new HashMap<String, String>();
        Map<String, String> preapprovInfo = new HashMap<String, String>();
        Set<String> portalUserIds = new HashSet<>();
        String piid = dynaBean.getStr("SY_PIID");
        List<String> taskMsgs = new ArrayList<String>();
        List<Task> tasks = new ArrayList();
        boolean firstDo = false;
        TaskImpl task = null;
        // Sub-tasks belonging to a voter have the assignee "<userId>_countersign". The loop below
        // finds the current user's own sub-task. If there is none, task stays null and the first
        // call on it fails.
        Set<Task> subAllTasks = superTask.getSubTasks();
        for (Task subTask : subAllTasks) {
            if ((currentUser.getUserId() + "_" + "countersign").equals(subTask.getAssignee())) {
                task = (TaskImpl) subTask;
                break;
            }
        }
        List<Participation> taskParticipations = taskService.getTaskParticipations(superTask.getId());
        for (Participation participation : taskParticipations) {
            if ("client".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId())) {
                // Marks this user's "client" participation on the parent task as handled. Only the
                // first match is updated.
                pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_='" + participation.getId() + "'");
                break;
            }
        }
        TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(superTask.getName());
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        if (!"countersign".equals(taskNodeInfo.getType())) {
            throw new PlatformException("该节点不是会签节点，请检查!", PlatformExceptionEnum.JE_WF_COUNTERSIGN_EROOR, new Object[]{taskNodeInfo, taskInfo, dynaBean, currentUser});
        }
        // An empty formResourceName means this user had not voted before. firstDo later decides
        // whether the in-order branch sends notifications, so a user who re-submits is not
        // notified again.
        if (StringUtil.isEmpty(task.getFormResourceName())) {
            firstDo = true;
        }
        // formResourceName holds the vote (to_pass, to_nopass, to_waiverpass) and description
        // holds the comment. The tally below reads these fields back from the sub-tasks.
        task.setFormResourceName(taskInfo.getSubmitType());
        task.setDescription(taskInfo.getSubmitComments());
        String commentDetailId = "";
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            commentDetailId = wfInfoManager.doCommentDetail(tableCode
                    , dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), task.getId() , taskNodeInfo.getType()
                    , taskInfo.getSubmitType() , taskInfo.getCommentDetails() , "");
        }
        // Only the voter sub-tasks (ending in "_countersign") are counted. Any other sub-tasks are
        // ignored when working out the result.
        Set<Task> subTasks = new HashSet<Task>();
        for (Task subTask : subAllTasks) {
            if (!subTask.getAssignee().endsWith("_countersign")) {
                continue;
            }
            subTasks.add(subTask);
        }
        String countersignStr = (String) executionService.getVariable(piid, "PI_COUNTERSIGN");
        CountersignInfo countersignInfo = wfInfoManager.buildCountersignInfo(taskNodeInfo, countersignStr);
        List<HistoryComment> historyComments = taskService.getTaskComments(superTask.getId());
        for (HistoryComment historyComment : historyComments) {
            HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComment;
            // The summary comment is keyed "<parentTaskId>_countersign" and is rebuilt from the
            // current votes. The current user's own comment slot is keyed by their sub-task
            // assignee and is overwritten with this submission.
            if ((superTask.getId() + "_" + "countersign").equals(historyCommentImpl.getUserId())) {
                historyCommentImpl.setMessage(buildCountersignMsg(countersignInfo, subTasks));
            } else {
                if (task.getAssignee().equals(historyCommentImpl.getUserId())) {
                    JSONObject msgObj = new JSONObject();
                    msgObj.put("type", "user");
                    msgObj.put("user", currentUser.getUsername());
                    msgObj.put("userId", currentUser.getUserId());
                    msgObj.put("doType", taskInfo.getSubmitType());
                    msgObj.put("msg", taskInfo.getSubmitComments());
                    msgObj.put("time", DateUtils.formatDateTime(new Date()));
                    msgObj.put("files", taskInfo.getCommentDetails());
                    historyCommentImpl.setMessage(msgObj.toString());
                }
            }
        }

        // isEnd starts as true, and any sub-task that has not voted yet clears it. A break can set
        // it back to true when one vote already decides the result.
        Boolean isEnd = true;
        Double passCount = 0.0;
        Double waiverPassCount = 0.0;
        String result = "";
        String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
        String countersignInfoStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");

        String[] userNames = new String[subTasks.size()];
        String[] userCodes = new String[subTasks.size()];
        String[] userIds = new String[subTasks.size()];
        Integer i = 0;
        for (Task subTask : subTasks) {
            String subAssginee = subTask.getAssignee();
            // Strips the "_countersign" suffix to get the bare user id. For example,
            // "u42_countersign" becomes "u42".
            subAssginee = subAssginee.substring(0, subAssginee.length() - "_countersign".length());
            userIds[i] = subAssginee;
            i++;
            if (StringUtil.isEmpty(subTask.getFormResourceName())) {
                isEnd = false;
                continue;
            } else if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType()) && countersignInfo.getCountersignAssgineId().equals(subAssginee)) {
                if ("to_pass".equals(subTask.getFormResourceName())) {
                    result = "SUCCESS";
                } else if ("to_nopass".equals(subTask.getFormResourceName())) {
                    result = "FAILURE";
                } else {
                    result = "FAILURE";
                }
                if (taskNodeInfo.getCountersignAll()) {
                    continue;
                }
                isEnd = true;
                break;
            } else if ("PROPORTION_YES".equals(countersignInfo.getCountersignType()) && !taskNodeInfo.getCountersignAll() && countersignInfo.getCountersignProportion() == 1 && "to_nopass".equals(subTask.getFormResourceName())) {
                result = "FAILURE";
                isEnd = true;
                break;
            } else if ("to_pass".equals(subTask.getFormResourceName())) {
                passCount = passCount + 1;
            } else if ("to_waiverpass".equals(subTask.getFormResourceName())) {
                waiverPassCount = waiverPassCount + 1;
            }
        }

        // Waived votes are removed from the denominator. For example, 3 passes out of 5 voters
        // with 1 waiver gives 3/(5-1) = 0.75. The check here uses a strict ">" so that reaching
        // the required ratio ends the vote early, before everyone has voted. The ratio is rounded
        // to 2 decimals.
        if ("PROPORTION_YES".equals(countersignInfo.getCountersignType()) && passCount > 0) {
            Double proportion = MathExtend.divide(passCount, subTasks.size() - waiverPassCount, 2);
            if (!taskNodeInfo.getCountersignAll() && proportion > countersignInfo.getCountersignProportion()) {
                isEnd = true;
            }
        }
        // When every voter waived under PROPORTION_YES, the denominator is 0. In that case the
        // node is not finished and control falls to the still-open branch below.
        if (isEnd && (!"PROPORTION_YES".equals(countersignInfo.getCountersignType()) || subTasks.size() - waiverPassCount != 0)) {
            i = 0;
            // userIds can hold fewer filled entries than the array length, because the tally loop
            // may break early. Empty slots are skipped, and i only advances for users who are
            // filled in.
            for (String userId : userIds) {
                if (StringUtil.isEmpty(userId)) {
                    continue;
                }
                if (currentUser.getUserId().equals(userId)) {
                    userNames[i] = currentUser.getUsername();
                    userCodes[i] = currentUser.getUserCode();
                } else {
                    DynaBean user = userManager.getUserById(userId);
                    userNames[i] = user.getStr("USERNAME");
                    userCodes[i] = user.getStr("USERCODE");
                }
                approvedInfo.put(userId, userNames[i]);
                i++;
            }
            String transition = "";
            // ONE_ASSGINE leaves result empty unless the designated user has voted. OPINION_YES
            // always takes the SUCCESS transition once everyone has voted.
            if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
                transition = taskNodeInfo.getCountersignTranInfo(result).getTransition();
            } else if ("PROPORTION_YES".equals(countersignInfo.getCountersignType())) {
                if (subTasks.size() - waiverPassCount != 0) {
                    Double proportion = MathExtend.divide(passCount, subTasks.size() - waiverPassCount, 2);
                    // Here the check uses ">=", unlike the early-end check above. Once all votes
                    // are in, reaching the ratio exactly counts as SUCCESS. For example, with a
                    // required 0.5, a 2/4 result passes.
                    if (proportion >= countersignInfo.getCountersignProportion()) {
                        transition = taskNodeInfo.getCountersignTranInfo("SUCCESS").getTransition();
                    } else {
                        transition = taskNodeInfo.getCountersignTranInfo("FAILURE").getTransition();
                    }
                }
            } else if ("OPINION_YES".equals(countersignInfo.getCountersignType())) {
                transition = taskNodeInfo.getCountersignTranInfo("SUCCESS").getTransition();
            }

            List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
            // A rollback needs a previous-node name. If the node has no to_rollback outcome, or
            // several previous nodes are listed, a to_rollback transition is built before the task
            // is completed.
            if ("to_rollback".equals(transition)) {
                String rollBackTaskName = taskNodeInfo.getBeforeTaskNames();
                if (StringUtil.isEmpty(rollBackTaskName)) {
                    returnObj.put("error", "未回退任务的信息！");
                    throw new PlatformException("会签执行失败，未回退任务的信息，请检查!", PlatformExceptionEnum.JE_WF_COUNTERSIGN_NOBACKTASK_EROOR, new Object[]{taskNodeInfo, taskInfo, dynaBean, currentUser});
                }
                Set<String> outcomes = taskService.getOutcomes(superTask.getId());
                if (!outcomes.contains("to_rollback") || rollBackTaskName.split(",").length > 1) {
                    rollBackTaskName = wfTransitionManager.buildPreStepTransition(superTask, rollBackTaskName, "to_rollback");
                }
            }
            List<EventInfo> eventInfos = taskNodeInfo.getEvents("SUBMIT_BEFORE");
            if (eventInfos != null && eventInfos.size() > 0) {
                wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
                // The event handlers may change the record, so it is reloaded before the fields
                // are written back. This keeps their changes from being overwritten.
                dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
            }


            // Completing the parent task moves the process forward. After this point, new tasks
            // exist, or the process instance is gone.
            taskService.completeTask(superTask.getId(), transition);

            eventInfos = taskNodeInfo.getEvents("SUBMIT_AFTER");
            if (eventInfos != null && eventInfos.size() > 0) {
                wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
                dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
            }
            ProcessInstanceQuery piQuery = executionService.createProcessInstanceQuery();
            ProcessInstance pi = piQuery.processInstanceId(dynaBean.getStr("SY_PIID")).uniqueResult();
            if (taskNodeInfo.getWarnInfos().size() > 0) {
                wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
            }
            // A missing process instance means this transition ended the whole process.
            if (null == pi) {
                eventInfos = processInfo.getEvents("WF_ENDED");
                if (eventInfos != null && eventInfos.size() > 0) {
                    wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
                    dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
                }
                if (processInfo.getDiyEventInfos().size() > 0) {
                    wfEventManager.doInvokeDiyEvent(processInfo.getDiyEventInfos(), tableCode, dynaBean, taskInfo);
                }
                dynaBean.setStr("SY_AUDFLAG", "ENDED");
                wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "ENDED");
                returnObj.put("audFlag", "ENDED");
                // When the process has several end nodes, the one that was actually reached is
                // looked up from the history. Otherwise the only end node is used.
                TaskNodeInfo endTask = (TaskNodeInfo) processInfo.getEndTaskNodes().get(0);
                if (processInfo.getEndTaskNodes().size() > 1) {
                    String endTaskName = wfHistoryManager.getProcessEndName(dynaBean.getStr("SY_PIID"));
                    endTask = processInfo.getEndTask(endTaskName);
                }
                wfEventManager.doSetTaskField(endTask.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                dynaBean.set("SY_CURRENTTASK", "已结束");
                dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
                dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
                JSONObject lastSubmitObj = new JSONObject();
                lastSubmitObj.put("userName", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
                lastSubmitObj.put("userId", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
                lastSubmitObj.put("tranCode", transition);
                lastSubmitObj.put("comment", taskInfo.getSubmitComments());
                dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
                dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
                dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                dynaBean.set("SY_WARNFLAG", "0");
                dynaBean = serviceTemplate.update(dynaBean);
                doProcessLog(processInfo, dynaBean);
                doSubmitChildProcess(dynaBean, endTask, processInfo, currentUser);
            } else {
                TaskQuery tq = taskService.createTaskQuery();
                tq.unassigned();
                tq.processInstanceId(dynaBean.getStr("SY_PIID"));
                // After completion, the tasks that are still unassigned are the newly created
                // ones. Each of them gets its assignees in the loop below.
                List<Task> list = tq.unassigned().list();
                if (null == list || 0 == list.size()) {
                    if (returnInfo) {
                        returnObj.put("emptyPDID", false);
                        wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
                    }
                } else {
                    dynaBean.setStr("SY_AUDFLAG", "WAIT");
                    wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
                    returnObj.put("audFlag", "WAIT");
                    for (Task newTask : list) {
                        Set<String> assgineUserIds = new HashSet<String>();
                        TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
                        // to_assignee nodes take the first user in the assignee tree. An empty
                        // tree is an error.
                        if ("to_assignee".equals(nodeInfo.getType())) {
                            List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), taskNodeInfo.getName(), nodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                            if (assigneeList.size() > 0) {
                                taskService.assignTask(newTask.getId(), assigneeList.get(0).getNodeInfo());
                                preapprovInfo.put(assigneeList.get(0).getNodeInfo(), assigneeList.get(0).getText());
                                taskMsgs.add(newTask.getActivityName() + "(" + assigneeList.get(0).getText() + ")");
                                tasks.add(newTask);
                                assgineUserIds.add(assigneeList.get(0).getNodeInfo());
                            } else {
                                throw new PlatformException("未找到【" + newTask.getName() + "】任务的固定执行人!", PlatformExceptionEnum.JE_WF_SUBMIT_TOASSGINEE_NOUSER_EROOR, new Object[]{dynaBean, taskNodeInfo, currentUser});
                            }
                        } else if ("countersign".equals(nodeInfo.getType())) {
                            CountersignInfo nodeCountersignInfo = wfInfoManager.buildCountersignInfo(nodeInfo, taskInfo.getCountersignInfos());
                            String[] assigneeArray = nodeCountersignInfo.getCountersignUserIds();
                            String[] assigneeNameArray = nodeCountersignInfo.getCountersignUserNames();
                            if (assigneeArray.length <= 0) {
                                List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), taskNodeInfo.getName(), nodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                                assigneeArray = new String[assigneeList.size()];
                                assigneeNameArray = new String[assigneeList.size()];
                                i = 0;
                                while (i < assigneeList.size()) {
                                    assigneeArray[i] = assigneeList.get(i).getNodeInfo();
                                    assigneeNameArray[i] = assigneeList.get(i).getText();
                                    i++;
                                }
                            }
                            // In-order countersign assigns only the first user for now. Parallel
                            // countersign records every user as a pending approver.
                            if (nodeCountersignInfo.getCountersignOrder()) {
                                assgineUserIds.add(assigneeArray[0]);
                                preapprovInfo.put(assigneeArray[0], assigneeNameArray[0]);
                            } else {
                                i = 0;
                                while (i < assigneeArray.length) {
                                    assgineUserIds.add(assigneeArray[i]);
                                    preapprovInfo.put(assigneeArray[i], assigneeNameArray[i]);
                                    i++;
                                }
                            }
                            taskMsgs.add(newTask.getActivityName() + "(" + StringUtil.buildSplitString(assigneeNameArray, ",") + ")");
                            tasks.add(newTask);
                            Set<Task> subAfterTasks = createSubTask(newTask, assigneeArray, "client", "countersign", new HashSet<Task>(), null, null);
                            // One summary comment is written first, then one empty comment per
                            // assignee. The loop below relies on this order. Index 0 is the
                            // non-empty summary, and index i (i ≥ 1) maps to assigneeArray[i-1].
                            // If the order changed, comments would be attached to the wrong users.
                            taskService.addTaskComment(newTask.getId(), buildCountersignMsg(nodeCountersignInfo, subAfterTasks));
                            i = 0;
                            while (i < assigneeArray.length) {
                                taskService.addTaskComment(newTask.getId(), "");
                                i++;
                            }
                            List<HistoryComment> historyAfterComments = taskService.getTaskComments(newTask.getId());
                            i = 0;
                            while (i < historyAfterComments.size()) {
                                HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyAfterComments.get(i);
                                if (StringUtil.isNotEmpty(historyCommentImpl.getMessage())) {
                                    historyCommentImpl.setUserId(newTask.getId() + "_" + "countersign");
                                } else {
                                    historyCommentImpl.setUserId(assigneeArray[i - 1] + "_" + "countersign");
                                    JSONObject msgObj = new JSONObject();
                                    msgObj.put("type", "user");
                                    msgObj.put("user", assigneeNameArray[i - 1]);
                                    msgObj.put("userId", assigneeArray[i - 1]);
                                    msgObj.put("doType", "no");
                                    msgObj.put("msg", "");
                                    msgObj.put("time", "");
                                    msgObj.put("files", "[]");
                                    historyCommentImpl.setMessage(msgObj.toString());
                                }
                                i++;
                            }

                            if (nodeCountersignInfo.getCountersignOrder()) {
                                taskService.assignTask(newTask.getId(), assigneeArray[0]);
                            } else {
                                taskService.assignTask(newTask.getId(), StringUtil.buildSplitString(assigneeArray, ","));
                            }
                        } else if ("joint".equalsIgnoreCase(nodeInfo.getType()) && !"to_rollback".equals(transition)) {
                            List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), taskNodeInfo.getName(), nodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                            String[] assigneeArray = new String[assigneeList.size()];
                            String[] assigneeNameArray = new String[assigneeList.size()];
                            i = 0;
                            while (i < assigneeList.size()) {
                                assigneeArray[i] = assigneeList.get(i).getNodeInfo();
                                assigneeNameArray[i] = assigneeList.get(i).getText();
                                i++;
                            }
                            if (nodeInfo.getAutoJoint()) {
                            }
                            // A single candidate is assigned directly. Several candidates become
                            // participating "candidate" users, and the assignee is their
                            // comma-joined list. No candidates at all is an error.
                            if (assigneeArray.length == 1) {
                                taskService.assignTask(newTask.getId(), assigneeArray[0]);
                                preapprovInfo.put(assigneeArray[0], assigneeNameArray[0]);
                                taskMsgs.add(newTask.getActivityName() + "(" + assigneeNameArray[0] + ")");
                                tasks.add(newTask);
                                assgineUserIds.add(assigneeArray[0]);
                            } else if (assigneeArray.length > 1) {
                                i = 0;
                                while (i < assigneeArray.length) {
                                    preapprovInfo.put(assigneeArray[i], assigneeNameArray[i]);
                                    taskService.addTaskParticipatingUser(newTask.getId(), assigneeArray[i], "candidate");
                                    assgineUserIds.add(assigneeArray[i]);
                                    i++;
                                }
                                if (assigneeNameArray.length > 0) {
                                    taskMsgs.add(newTask.getActivityName() + "(" + StringUtil.buildArrayToString(assigneeNameArray) + ")");
                                } else {
                                    taskMsgs.add(newTask.getActivityName());
                                }
                                taskService.assignTask(newTask.getId(), StringUtil.buildSplitString(ArrayUtils.getArray(assgineUserIds), ","));
                                tasks.add(newTask);
                            } else {
                                throw new PlatformException("未找到【" + taskNodeInfo.getName() + "】任务的候选人!", PlatformExceptionEnum.JE_WF_SUBMIT_JOINT_NOUSER_EROOR, new Object[]{dynaBean, taskNodeInfo, currentUser});
                            }
                        } else if ("to_rollback".equals(transition)) {
                            // On rollback, the task goes back to the user who last did the target
                            // node. That node's previous handler, if any, is added as
                            // "replaced-assignee".
                            String rollbackTaskName = wfHistoryManager.getRollBackTaskName(historyLogs, taskNodeInfo.getBeforeTaskNames());
                            String rollbackAssignee = wfHistoryManager.buildRollBackInfo(historyLogs, rollbackTaskName).getRollbackAssignee();
                            taskService.assignTask(newTask.getId(), rollbackAssignee);
                            assgineUserIds.add(rollbackAssignee);
                            TaskNodeInfo beforeNodeInfo = processInfo.getTaskNode(newTask.getActivityName());
                            String beforeTaskName = wfHistoryManager.getRollBackTaskName(historyLogs, beforeNodeInfo.getBeforeTaskNames());
                            String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, beforeTaskName).getWithdrawAssignee();
                            if (StringUtil.isNotEmpty(withdrawAssgine)) {
                                taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
                            }
                            DynaBean rollbackUser = userManager.getUserById(rollbackAssignee);
                            preapprovInfo.put(rollbackUser.getStr("USERID"), rollbackUser.getStr("USERNAME"));
                            taskMsgs.add(newTask.getActivityName() + "(" + rollbackUser.getStr("USERNAME") + ")");
                            tasks.add(newTask);
                        } else if ("join".equalsIgnoreCase(nodeInfo.getType())) {
                            // A join node is assigned to the current user and approved at once.
                            // The method returns here, so any further new tasks and the
                            // bookkeeping below are left to doApprove.
                            taskService.assignTask(newTask.getId(), currentUser.getUserId());
                            TaskSubmitInfo submitInfo = new TaskSubmitInfo();
                            submitInfo.setTaskId(newTask.getId());
                            submitInfo.setBeanId(taskInfo.getBeanId());
                            submitInfo.setPdid(taskInfo.getPdid());
                            submitInfo.setPiid(taskInfo.getPiid());
                            submitInfo.setSubmitType("to_submit");
                            submitInfo.setSubmitComments(taskInfo.getSubmitComments());
                            submitInfo.setTargerTaskName(nodeInfo.getAfterTaskNames());
                            doApprove(processInfo, nodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                            return;
                        } else if ("auto".equalsIgnoreCase(nodeInfo.getType())) {
                            // An auto node runs its configured bean method, reloads the record,
                            // and then submits itself. Like the join case, this returns
                            // immediately.
                            taskService.assignTask(newTask.getId(), "PI_SYS_AUTONODE_ASSGINE");
                            String beanName = nodeInfo.getBeanName();
                            String beanMethod = nodeInfo.getBeanMethod();
                            if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(beanMethod)) {
                                Object bean = SpringContextHolder.getBean(beanName);
                                WfAutoNodeSubmitInfo wfAutoNodeSubmitInfo = new WfAutoNodeSubmitInfo();
                                wfAutoNodeSubmitInfo.setProcessInfo(processInfo);
                                wfAutoNodeSubmitInfo.setDynaBean(dynaBean);
                                wfAutoNodeSubmitInfo.setPdid(taskInfo.getPdid());
                                wfAutoNodeSubmitInfo.setSubmitComments(taskInfo.getSubmitComments());
                                wfAutoNodeSubmitInfo.setSubmitType(taskInfo.getSubmitType());
                                wfAutoNodeSubmitInfo.setPiid(taskInfo.getPiid());
                                wfAutoNodeSubmitInfo.setCurrentUser(currentUser);
                                wfAutoNodeSubmitInfo.setCurrentTask(nodeInfo);
                                Object[] params = {
                                        wfAutoNodeSubmitInfo
                                };
                                ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, params);
                                dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), dynaBean.getStr(pkName));
                            }
                            TaskSubmitInfo submitInfo = new TaskSubmitInfo();
                            submitInfo.setTaskId(newTask.getId());
                            submitInfo.setBeanId(taskInfo.getBeanId());
                            submitInfo.setPdid(taskInfo.getPdid());
                            submitInfo.setPiid(piid);
                            submitInfo.setSubmitType("to_submit");
                            submitInfo.setSubmitComments("执行成功");
                            submitInfo.setTargerTaskName(taskNodeInfo.getAfterTaskNames());
                            doApprove(processInfo, nodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                            doSubmitChildProcess(dynaBean, nodeInfo, processInfo, currentUser);
                            return;
                        } else {
                            List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), taskNodeInfo.getName(), nodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                            // The default node type needs exactly one assignee. Both zero and
                            // several raise the same error.
                            if (assigneeList.size() != 1) {
                                throw new PlatformException("在任务【" + newTask.getName() + "】发现多个执行人，流程执行错误!", PlatformExceptionEnum.JE_WF_COUNTERSIGN_JOIN_MOREUSER_EROOR, new Object[]{assigneeList, taskInfo, dynaBean, currentUser});
                            }
                            taskService.assignTask(newTask.getId(), assigneeList.get(0).getNodeInfo());
                            preapprovInfo.put(assigneeList.get(0).getNodeInfo(), assigneeList.get(0).getText());
                            taskMsgs.add(newTask.getActivityName() + "(" + assigneeList.get(0).getText() + ")");
                            assgineUserIds.add(assigneeList.get(0).getNodeInfo());
                            tasks.add(newTask);
                        }

                        doSubmitChildProcess(dynaBean, nodeInfo, processInfo, currentUser);

                        if (!"to_rollback".equals(transition)) {
                            taskService.addTaskParticipatingUser(newTask.getId(), "", "replaced-assignee");
                        }

                        wfEventManager.doSetTaskField(taskNodeInfo.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));

                        if (taskNodeInfo.getAutoRound()) {
                            List<JSONTreeNode> roundUsers = wfInfoManager.getRoundUserTree(dynaBean.getStr("SY_PDID"), taskNodeInfo.getName(), true, dynaBean.getStr(pkName));
                            List<String> roundUserIds = new ArrayList<String>();
                            TaskSubmitInfo roundSubmitInfo = new TaskSubmitInfo();
                            for (JSONTreeNode n : roundUsers) {
                                if (!roundUserIds.contains(n.getNodeInfo())) {
                                    roundUserIds.add(n.getNodeInfo());
                                }
                            }
                            roundSubmitInfo.setAssigeeId(StringUtil.buildSplitString(ArrayUtils.getArray(roundUserIds), ","));
                            doRound(processInfo, taskNodeInfo, roundSubmitInfo, (TaskImpl) newTask, returnObj, dynaBean, currentUser, false);
                        }

                        // The submitter is removed so their own new task is not marked as new for
                        // them.
                        if (assgineUserIds.contains(currentUser.getUserId())) {
                            assgineUserIds.remove(currentUser.getUserId());
                        }
                        wfInfoManager.setTaskNew(newTask, StringUtil.buildSplitString(ArrayUtils.getArray(assgineUserIds), ","));

                        if (taskNodeInfo.getWarnInfos().size() > 0) {
                            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                        }
                    }
                    if (returnInfo) {
                        returnObj.put("piid", dynaBean.getStr("SY_PIID"));
                        wfInfoManager.buildLoadInfo(list, SecurityUserHolder.getCurrentUser(), piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
                    }
                }
                // The submitter counts as an approver even when this finishing step led to new
                // tasks.
                approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
                //初始化任务对应关系
                setCurrentTask(tasks, dynaBean);
                dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
                dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
                JSONObject lastSubmitObj = new JSONObject();
                lastSubmitObj.put("userName", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
                lastSubmitObj.put("userId", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
                lastSubmitObj.put("tranCode", transition);
                lastSubmitObj.put("comment", taskInfo.getSubmitComments());
                dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
                dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
                dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                dynaBean.set("SY_WARNFLAG", "0");
                dynaBean = serviceTemplate.update(dynaBean);
                if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                    dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
                    dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                }
                portalUserIds.add(currentUser.getUserId());
                for (String preapprovUserId : preapprovInfo.keySet()) {
                    portalUserIds.add(preapprovUserId);
                }
                // The portal is refreshed for the submitter, the pending users and the past
                // approvers. The Set removes duplicates, so each user gets one push.
                for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
                    portalUserIds.add(approvedUserId);
                }
                for (String userId : portalUserIds) {
                    portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
                }
                wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
                wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
            }
        } else {
            List<Task> tks = new ArrayList<Task>();
            tks.add(superTask);
            i = 0;
            approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
            // Still open, in order: the task is reassigned to the users up to and including the
            // next one in sequence. For example, if the current user is at index 1 of [a,b,c,d],
            // the task goes to "a,b,c". When the current user is last, the task is not reassigned.
            if (countersignInfo.getCountersignOrder()) {
                String[] countersignUserIds = countersignInfo.getCountersignUserIds();
                int index = ArrayUtils.indexOf(countersignUserIds, currentUser.getUserId());
                Set<String> preaUserId = new HashSet<String>();
                if (index < countersignUserIds.length - 1) {
                    String[] userArrays = new String[index + 2];
                    for (int in = 0; in < userArrays.length; in++) {
                        userArrays[in] = countersignUserIds[in];
                    }
                    String[] userNameArray = new String[userArrays.length];
                    for (String userId : userArrays) {
                        if (currentUser.getUserId().equals(userId)) {
                            userNameArray[i] = currentUser.getUsername();
                        } else {
                            DynaBean user = userManager.getUserById(userId);
                            userNameArray[i] = user.getStr("USERNAME");
                        }
                        preapprovInfo.put(userId, userNameArray[i]);
                        // This message is added once for each user in the prefix, and it includes
                        // names that are still unfilled (null) at that point.
                        taskMsgs.add(superTask.getActivityName() + "(" + StringUtil.buildSplitString(userNameArray, ",") + ")");
                        tasks.add(superTask);
                        i++;
                    }
                    preaUserId.add(userArrays[userArrays.length - 1]);
                    taskService.assignTask(superTask.getId(), StringUtil.buildSplitString(userArrays, ","));
                }
                if (firstDo) {
                    wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
                    wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preaUserId, taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                }
            } else {
                // Still open, parallel: every voter's name is looked up, including those who
                // already voted. All of them stay recorded as pending approvers.
                for (String userId : userIds) {
                    if (currentUser.getUserId().equals(userId)) {
                        userNames[i] = currentUser.getUsername();
                        userCodes[i] = currentUser.getUserCode();
                    } else {
                        DynaBean user = userManager.getUserById(userId);
                        userNames[i] = user.getStr("USERNAME");
                        userCodes[i] = user.getStr("USERCODE");
                    }
                    preapprovInfo.put(userId, userNames[i]);
                    i++;
                }
                taskMsgs.add(superTask.getActivityName() + "(" + StringUtil.buildSplitString(userNames, ",") + ")");
                tasks.add(superTask);
            }
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
            dynaBean.set("SY_WARNFLAG", "0");
            dynaBean = serviceTemplate.update(dynaBean);
            portalUserIds.add(currentUser.getUserId());
            for (String preapprovUserId : preapprovInfo.keySet()) {
                portalUserIds.add(preapprovUserId);
            }
            for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
                portalUserIds.add(approvedUserId);
            }
            for (String userId : portalUserIds) {
                portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
            }
            if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
                dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
            }
            if (returnInfo) {
                returnObj.put("piid", dynaBean.getStr("SY_PIID"));
                wfInfoManager.buildLoadInfo(tks, SecurityUserHolder.getCurrentUser(), piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
                returnObj.put("audFlag", "WAIT");
            }
        }

        returnObj.put("bean", dynaBean.getValues());
    }


}
