package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.BatchTaskInfo;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.json.JSONObject;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.ProcessInstanceQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.task.Task;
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
    private WfProcessManager wfProcessManager;
    @Autowired
    private WfExecuteService wfExecuteService;
    @Autowired
    private WfServiceTemplate wfServiceTemplate;
    @Autowired
    private UserManager userManager;
    @Autowired
    private PortalManager portalManager;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private ExecutionService executionService;

    /**
     * Main entry for moving a task along. It needs a process definition id and a task id. It loads
     * the live task and the business record, resolves rollback or withdraw targets, runs the
     * before-execute hook, and then dispatches on the submit type.
     */
    @Override
    public void doSubmit(TaskSubmitInfo taskInfo, EndUser currentUser, Boolean returnInfo, JSONObject returnObj) {
        if (null != taskInfo && StringUtil.isNotEmpty(taskInfo.getPdid()) && StringUtil.isNotEmpty(taskInfo.getTaskId())) {
            // The task is cast to the engine's implementation class because the handlers below
            // need TaskImpl.
            TaskImpl task = (TaskImpl) taskService.getTask(taskInfo.getTaskId());
            if (null == task) {
                throw new PlatformException("任务节点查询失败!", PlatformExceptionEnum.JE_WF_COMPLETETASK_FINDTASK_EROOR, new Object[]{taskInfo, currentUser, returnObj});
            }
            taskInfo.setCurrentTaskName(task.getActivityName());
            ProcessInfo processInfo = ProcessVoBuilder.getProcess(taskInfo.getPdid());
            // A missing business record is reported through returnObj and the method returns. It
            // does not throw, unlike a missing task.
            DynaBean dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), taskInfo.getBeanId());
            if (null == dynaBean) {
                returnObj.put("error", "业务实体查询失败！");
                return;
            }
            Set<String> outcomes = taskService.getOutcomes(taskInfo.getTaskId());
            TaskNodeInfo deployTask = processInfo.getTaskNode(task.getName());
            String rollBackTaskName = "";
            // Rollback and withdraw both target the node's configured previous nodes. This value
            // may hold several names separated by commas, and it is passed on as the target task
            // name.
            if ("to_rollback".equalsIgnoreCase(taskInfo.getSubmitType()) || "to_withdraw".equalsIgnoreCase(taskInfo.getSubmitType())) {//回退和取回
                rollBackTaskName = deployTask.getBeforeTaskNames();
                // A join node collects several incoming branches, so stepping back or taking back
                // from it is refused outright.
                if ("join".equalsIgnoreCase(deployTask.getType())) {
                    throw new PlatformException("聚合节点不能回退或取回!", PlatformExceptionEnum.JE_WF_COMPLETETASK_JOIN_EROOR, new Object[]{taskInfo, currentUser, returnObj});
                }
                if (rollBackTaskName.split(",").length > 1) {//选回退路径节点
                }
                if (processInfo.getRollbackAble()) {
                    if (StringUtil.isEmpty(rollBackTaskName)) {
                        throw new PlatformException("未找到回退任务的信息!", PlatformExceptionEnum.JE_WF_COMPLETETASK_NOBACKTASK_EROOR, new Object[]{taskInfo, currentUser, returnObj});
                    }
                    // A transition back is built at runtime when the node has no outcome for the
                    // requested type, or when it has more than one previous node. The type is then
                    // added to outcomes so that the outcome check in the dispatch below passes for
                    // it.
                    if (!outcomes.contains(taskInfo.getSubmitType()) || rollBackTaskName.split(",").length > 1) {//需要动态回退时
                        if ("to_rollback".equalsIgnoreCase(taskInfo.getSubmitType())) {
                            rollBackTaskName = wfTransitionManager.buildPreStepTransition(task, rollBackTaskName, "to_rollback");
                            outcomes.add("to_rollback");
                        }
                    }
                }
                // Withdraw follows the same dynamic-transition rule as rollback, but it does not
                // require a non-empty previous-node list before building the path.
                if (processInfo.getWithdrawAble()) {
                    if (!outcomes.contains(taskInfo.getSubmitType()) || rollBackTaskName.split(",").length > 1) {//需要动态取回路径时
                        if ("to_withdraw".equalsIgnoreCase(taskInfo.getSubmitType())) {
                            rollBackTaskName = wfTransitionManager.buildPreStepTransition(task, rollBackTaskName, "to_withdraw");
                            outcomes.add("to_withdraw");
                        }
                    }
                }
                taskInfo.setTargerTaskName(rollBackTaskName);
            }
            if (StringUtil.isNotEmpty(taskInfo.getSubmitType())) {
                wfExecuteService.beforeExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, task, currentUser, dynaBean);
                // Most submit types are dispatched only when the task really has a matching
                // outcome. to_returnback, entrust, transmit, circular, round, the privilege types
                // and countersign votes skip that check.
                if ("to_submit".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doApprove(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, returnInfo);
                } else if ("to_returnsubmit".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doReturnSubmit(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_rollback".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doPreStepRollback(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, rollBackTaskName, returnInfo);
                } else if ("to_allot".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    doPreStepAllot(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, taskInfo.getTargerTaskName(), returnInfo);
                } else if ("to_jump".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doPreStepJump(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, taskInfo.getTargerTaskName(), returnInfo);
                } else if ("to_reject".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {//驳回信息由任务节点配置驳回节点
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doPreStepReject(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, deployTask.getRejectNodes(), returnInfo);
                } else if ("to_returnback".equalsIgnoreCase(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doReturnback(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, rollBackTaskName, returnInfo);
                } else if ("to_withdraw".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doWithdraw(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_entrust".equalsIgnoreCase(taskInfo.getSubmitType())) {//委托
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doEntrust(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_callentrust".equalsIgnoreCase(taskInfo.getSubmitType())) {//收回委托
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doCallEntrust(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_transmit".equalsIgnoreCase(taskInfo.getSubmitType())) {//转发
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doTransmit(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_circular".equalsIgnoreCase(taskInfo.getSubmitType())) {//传阅
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doCircular(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_round".equalsIgnoreCase(taskInfo.getSubmitType())) {//转阅
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doRound(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_takeround".equalsIgnoreCase(taskInfo.getSubmitType())) {//收回转阅
                    doTakeRound(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_userdiy".equalsIgnoreCase(taskInfo.getSubmitType())) {//特权
                    doUserDiy(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_backuserdiy".equalsIgnoreCase(taskInfo.getSubmitType())) {//退回特权
                    doCallUserDiy(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_nextuserdiy".equalsIgnoreCase(taskInfo.getSubmitType())) {//下一节点特权
                    doNextUserDiy(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_end".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {//结束当前任务
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    doEndProcess(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if (ArrayUtils.contains(new String[]{"to_pass", "to_nopass", "to_waiverpass"}, taskInfo.getSubmitType())) {//票签
                    doPassCountersign(processInfo, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else {
                    throw new PlatformException("系统暂未支持【" + taskInfo.getSubmitType() + "】路径!", PlatformExceptionEnum.JE_WF_TRANSITION_UNKOWN_EROOR, new Object[]{taskInfo, currentUser, returnObj});
                }
            } else {
                throw new PlatformException("传入执行信息出错!", PlatformExceptionEnum.JE_WF_COMPLETETASK_EROOR, new Object[]{taskInfo, currentUser, returnObj});
            }
        } else {
            throw new PlatformException("流程流转时传入参数出错!", PlatformExceptionEnum.JE_WF_COMPLETETASK_EROOR, new Object[]{taskInfo, currentUser, returnObj});
        }
    }

    /**
     * 自动领取任务
     */
    private void autoTakeTask(ProcessInfo processInfo, org.jbpm.api.task.Task task, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, EndUser currentUser, DynaBean dynaBean) {
        //如果允许自动领取任务
        if (deployTask.getNoTakeTask() && "joint".equals(deployTask.getType())) {
            taskService.assignTask(taskInfo.getTaskId(), currentUser.getUserId());
            Map<String, String> preapprovInfo = new HashMap<>();
            Map<String, String> approvedInfo = new HashMap<>();
            preapprovInfo.put(currentUser.getUserId(), currentUser.getUsername());
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            List<Task> ts = new ArrayList<>();
            ts.add(task);
            wfExecuteService.afterExecute("taketask", processInfo, deployTask, taskInfo, ts, currentUser, dynaBean);
        }
    }

    /**
     * Submits many records in one call. ids and the process instance ids in taskInfo are parallel
     * comma-separated lists, and entry i of one belongs to entry i of the other. For sponsoring,
     * no instance ids are read.
     */
    @Override
    public void doBatchSubmit(TaskSubmitInfo taskInfo, String ids, EndUser currentUser, JSONObject returnObj) {
        String piids = taskInfo.getPiid();
        Task task;
        String[] piidArray = null;
        String[] idArray = ids.split(",");
        if (!"to_sponsor".equalsIgnoreCase(taskInfo.getSubmitType())) {
            piidArray = piids.split(",");
        }
        for (Integer i = 0; i < idArray.length; i++) {
            taskInfo.setBeanId(idArray[i]);
            // Each record is started with type to_submit and an empty piid. The type is then set
            // back to to_sponsor so the next iteration still takes this branch.
            if ("to_sponsor".equalsIgnoreCase(taskInfo.getSubmitType())) {
                taskInfo.setPiid("");
                taskInfo.setSubmitType("to_submit");
                wfProcessManager.doSponsor(taskInfo, idArray[i], currentUser, returnObj, false);
                taskInfo.setSubmitType("to_sponsor");
            } else {
                // For a normal batch step, each instance's active task with the shared current
                // task name is looked up. Its id and piid are copied into the shared taskInfo
                // before calling doSubmit.
                task = findActivityTask(piidArray[i], taskInfo.getCurrentTaskName(), true);
                taskInfo.setTaskId(task.getId());
                taskInfo.setPiid(piidArray[i]);
                doSubmit(taskInfo, currentUser, false, returnObj);
            }
        }
    }

    /**
     * Completes an ordinary approval step. It runs the before and after events, handles decision,
     * batch and fork nodes, assigns the next tasks, pushes portal updates, runs the after-execute
     * hook and sends messages. The refreshed record is returned in returnObj.
     */
    @Override
    public void doApprove(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        Set<String> portalUserIds = new HashSet<>();
        String piid = dynaBean.getStr("SY_PIID");
        String batchStr = "";
        boolean doNextTask = true;
        boolean batchTask = false;
        //节点任务提交之前执行事件处理
        List<EventInfo> eventInfos = deployTask.getEvents("SUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            // Events can change the business row, so the record is reloaded by primary key after
            // they run.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }

        // A decision node reads the chosen transition from this process variable when it
        // evaluates.
        if ("decision".equals(deployTask.getType())) {
            executionService.setVariable(piid, "PI_TARGER_TRANSITION", taskInfo.getTargerTransition());
        }
        //如果是批量任务先完成批量任务
        if ("batchtask".equals(deployTask.getType())) {
            // A batch node keeps its participant state in the PI_BATCH process variable. The same
            // string is passed on to next-task assignment.
            batchStr = (String) executionService.getVariable(piid, "PI_BATCH");
            BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(deployTask, batchStr);
            //有待办的先完成当前完成的人员,生成的会签待办
            String[] currentAssgine = doProBatchTask(processInfo, deployTask, task, currentUser, taskInfo, dynaBean, batchTaskInfo);
            // A batch task completes only when the chosen target is a different node. If the
            // target is the node itself, the task stays open, and doNextTask is false so no next
            // tasks are created.
            if (!taskInfo.getTargerTaskName().equals(deployTask.getName())) {
                //完成当前节点
                taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
                //如果节点是子流程结束节点结束父主表数据
                doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
            } else {
                // In ordered mode the users still due are appended to both the assignee and the
                // description as comma-separated lists. For example, "u1" plus ["u2","u3"] gives
                // "u1,u2,u3".
                if (batchTaskInfo.getSort() && currentAssgine.length > 0) {
                    String oldAsssgine = task.getAssignee();
                    if (StringUtil.isNotEmpty(oldAsssgine)) {
                        taskService.assignTask(task.getId(), oldAsssgine + "," + StringUtil.buildSplitString(currentAssgine, ","));
                    } else {
                        taskService.assignTask(task.getId(), StringUtil.buildSplitString(currentAssgine, ","));
                    }
                    if (StringUtil.isNotEmpty(task.getDescription())) {
                        task.setDescription(task.getDescription() + "," + StringUtil.buildSplitString(currentAssgine, ","));
                    } else {
                        task.setDescription(StringUtil.buildSplitString(currentAssgine, ","));
                    }
                    //设置会签信息
                    for (String uId : currentAssgine) {
                        // userIds and userNames are parallel arrays. A user's name is taken from
                        // the same index as the matching id.
                        for (int i = 0; i < batchTaskInfo.getUserIds().length; i++) {
                            if (uId.equals(batchTaskInfo.getUserIds()[i])) {
                                preapprovInfo.put(uId, batchTaskInfo.getUserNames()[i]);
                                break;
                            }
                        }
                    }
                    // The pending-approver info is written onto the record and saved, so the row
                    // shows who is still due to sign.
                    dynaBean = doBatchTaskApprovInfo(dynaBean, currentUser, preapprovInfo);
                    dynaBean = serviceTemplate.update(dynaBean);
                }
                doNextTask = false;
            }
            batchTask = true;
        } else {
            // The comment is attached before completing the task, while the task still exists to
            // receive it.
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
            //完成当前节点
            taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
            // Detailed opinions are stored only when they are present and not an empty JSON array.
            if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
                //记录流转历史详细意见
                wfInfoManager.doCommentDetail(processInfo.getTableCode(), dynaBean.getStr(pkName), piid, taskInfo.getTaskId(), deployTask.getType(), taskInfo.getSubmitType(), taskInfo.getCommentDetails(), "");
            }
            //如果节点是子流程结束节点结束父主表数据
            doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
        }
        //节点任务提交之后执行事件处理
        eventInfos = deployTask.getEvents("SUBMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }

        // The current user is always recorded as approved for this step, whatever the node type.
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        ProcessInstanceQuery piQuery = executionService.createProcessInstanceQuery();
        ProcessInstance pi = piQuery.processInstanceId(piid).uniqueResult();

        if ("fork".equals(deployTask.getType())) {
            // A fork stores how many branches its join must wait for, as the number of target
            // names. For example, "A,B,C" stores 3 under "<node>_JOIN_SIZE".
            executionService.setVariable(piid, deployTask.getName() + "_JOIN_SIZE", taskInfo.getTargerTaskName().split(",").length);
        }

        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        doSubmitTaskAssgine(processInfo, pi, approvedInfo, preapprovInfo, taskMsgs, tasks, batchStr, batchTask, doNextTask, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, returnInfo);
        // When a view table is configured, the returned record comes from the view. $TABLE_CODE$
        // keeps the base table code for the hook and the messages.
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        // Portal refreshes go to the current user, pending approvers and everyone already
        // approved. The set sends each user only one push.
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        // An absent approved-users value gives "", which yields one empty id in the set.
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        //发送下一环节的消息
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        // The caller receives the record values after all reloads.
        returnObj.put("bean", dynaBean.getValues());
    }

}
