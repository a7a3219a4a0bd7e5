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
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.WfAutoNodeSubmitInfo;
import net.sf.json.JSONArray;
import org.jbpm.api.TaskQuery;
import org.jbpm.api.history.HistoryComment;
import org.jbpm.pvm.internal.history.model.HistoryCommentImpl;
import org.jbpm.api.history.HistoryActivityInstance;
import com.je.core.util.DateUtils;
import java.util.Date;
import org.jbpm.api.task.Participation;
import org.jbpm.pvm.internal.task.ParticipationImpl;
import com.je.core.util.MathExtend;
import com.je.wf.processVo.WfEventSubmitInfo;
import org.jbpm.pvm.internal.env.EnvironmentFactory;
import org.jbpm.pvm.internal.env.EnvironmentImpl;
import org.jbpm.pvm.internal.task.OpenTask;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.util.bean.BeanUtils;
import com.je.wf.processVo.ChildProcessInfo;
import com.je.wf.processVo.WfTaskInfo;

/**
 * Spring bean named wfTaskJobManager; it holds no per-call state in fields, so each call works
 * only on its parameters, the business row and the engine's stored state.
 */
@Component("wfTaskJobManager")
public class WfTaskJobManagerImpl implements WfTaskJobManager {

    /**
     * Dynamic-row data access: loads business rows by primary key, saves them after each flow
     * step, selects child-process rows and inserts the process log row.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Raw SQL channel, used to set HANDLE_='1' on JBPM4_PARTICIPATION rows once a participant has
     * acted, to look up task ids and to delete a child process's engine rows.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    /**
     * Runs the events configured on nodes and on the process (SUBMIT_BEFORE, WF_ENDED and the
     * rest), applies the per-node field configuration and sets the status of linked child
     * functions.
     */
    @Autowired
    private WfEventManager wfEventManager;
    /**
     * Reads the activity history of a process instance; used to find rollback, reject and withdraw
     * assignees and to tell which end node was reached.
     */
    @Autowired
    private WfHistoryManager wfHistoryManager;
    /**
     * Builds a transition at run time when a rollback or withdraw target is not a declared
     * outgoing transition of the task, returning the target node name.
     */
    @Autowired
    private WfTransitionManager wfTransitionManager;
    /**
     * Parses batch and countersign configuration, resolves candidate assignees as tree nodes,
     * records detailed comments, marks tasks as new for users and builds the page data returned to
     * the client.
     */
    @Autowired
    private WfInfoManager wfInfoManager;
    /**
     * Sends flow messages to the next handlers and creates or removes warning entries tied to a
     * task or a process instance.
     */
    @Autowired
    private WfMessageManager wfMessageManager;
    /**
     * Used only by doBatchSubmit, to start a process for each row when the batch submit type is
     * to_sponsor.
     */
    @Autowired
    private WfProcessManager wfProcessManager;
    /**
     * Pre- and post-action hooks keyed by submit type; beforeExecute runs before dispatch and
     * afterExecute near the end of each handler.
     */
    @Autowired
    private WfExecuteService wfExecuteService;
    /**
     * Child-process helper: finds the latest definition for a process key, starts a child process
     * on a row and ends one.
     */
    @Autowired
    private WfServiceTemplate wfServiceTemplate;
    /**
     * User lookups by id; results are DynaBeans read through the USERID, USERNAME and USERCODE
     * fields.
     */
    @Autowired
    private UserManager userManager;
    /**
     * Sends a "WF" refresh to each affected user's portal at the end of an action.
     */
    @Autowired
    private PortalManager portalManager;
    /**
     * jBPM task service: task lookup, assignment, completion, comments, outcomes and
     * participations.
     */
    @Autowired
    private TaskService taskService;
    /**
     * Cast to EnvironmentFactory in createSubTask so sub-tasks are created inside an open jBPM
     * environment.
     */
    @Autowired
    private ProcessEngine processEngine;
    /**
     * jBPM execution service: process variables, process-instance lookup and cascade deletion of
     * child instances.
     */
    @Autowired
    private ExecutionService executionService;

    /**
     * Entry point for one task action. Throws unless taskInfo carries both pdid and taskId, throws
     * when the task no longer exists, and returns with an "error" entry in returnObj when the
     * business row is missing. For submit, return-submit, rollback, allot, jump, reject, withdraw
     * and end the submit type must be one of the task's outgoing transitions (possibly added here
     * for rollback or withdraw); the other types are dispatched without that check. A type that
     * matches nothing ends in an exception.
     */
    @Override
    public void doSubmit(TaskSubmitInfo taskInfo, EndUser currentUser, Boolean returnInfo, JSONObject returnObj) {
        if (null != taskInfo && StringUtil.isNotEmpty(taskInfo.getPdid()) && StringUtil.isNotEmpty(taskInfo.getTaskId())) {
            // Cast to TaskImpl because several handlers need sub-tasks, participants, description
            // and form resource name, which the plain Task interface does not expose.
            TaskImpl task = (TaskImpl) taskService.getTask(taskInfo.getTaskId());
            if (null == task) {
                throw new PlatformException("任务节点查询失败!", PlatformExceptionEnum.JE_WF_COMPLETETASK_FINDTASK_EROOR, new Object[]{taskInfo, currentUser, returnObj});
            }
            // Stored so buildEventInfo can give event handlers the name of the node being left.
            taskInfo.setCurrentTaskName(task.getActivityName());
            // ProcessInfo is the parsed definition for this pdid; it supplies the business table,
            // primary key column and per-node configuration used by every handler.
            ProcessInfo processInfo = ProcessVoBuilder.getProcess(taskInfo.getPdid());
            DynaBean dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), taskInfo.getBeanId());
            if (null == dynaBean) {
                returnObj.put("error", "业务实体查询失败！");
                return;
            }
            // Names of the transitions leaving the task; the set is extended below when a rollback
            // or withdraw transition is built at run time, so the dispatch checks further down
            // accept it.
            Set<String> outcomes = taskService.getOutcomes(taskInfo.getTaskId());
            // The configured node is found by the task's name, while the stored current task name
            // comes from its activity name.
            TaskNodeInfo deployTask = processInfo.getTaskNode(task.getName());
            String rollBackTaskName = "";
            // Rollback and withdraw go to the node's configured predecessors, a comma-separated
            // list of node names.
            if ("to_rollback".equalsIgnoreCase(taskInfo.getSubmitType()) || "to_withdraw".equalsIgnoreCase(taskInfo.getSubmitType())) {//回退和取回
                rollBackTaskName = deployTask.getBeforeTaskNames();
                // Join nodes are refused before any engine state is touched, so the task stays
                // open.
                if ("join".equalsIgnoreCase(deployTask.getType())) {
                    throw new PlatformException("聚合节点不能回退或取回!", PlatformExceptionEnum.JE_WF_COMPLETETASK_JOIN_EROOR, new Object[]{taskInfo, currentUser, returnObj});
                }
                if (rollBackTaskName.split(",").length > 1) {//选回退路径节点
                }
                // When the process allows rollback, an empty predecessor list is an error. If the
                // task has no to_rollback transition, or there are several predecessors (for
                // example "A,B" splits into 2), buildPreStepTransition creates the path and
                // returns the chosen node name, and to_rollback is added to outcomes.
                if (processInfo.getRollbackAble()) {
                    if (StringUtil.isEmpty(rollBackTaskName)) {
                        throw new PlatformException("未找到回退任务的信息!", PlatformExceptionEnum.JE_WF_COMPLETETASK_NOBACKTASK_EROOR, new Object[]{taskInfo, currentUser, returnObj});
                    }
                    if (!outcomes.contains(taskInfo.getSubmitType()) || rollBackTaskName.split(",").length > 1) {//需要动态回退时
                        if ("to_rollback".equalsIgnoreCase(taskInfo.getSubmitType())) {
                            rollBackTaskName = wfTransitionManager.buildPreStepTransition(task, rollBackTaskName, "to_rollback");
                            outcomes.add("to_rollback");
                        }
                    }
                }
                // Same rule for withdraw when the process allows it, but without the
                // empty-predecessor check; the transition is built only when the submit type
                // really is to_withdraw.
                if (processInfo.getWithdrawAble()) {
                    if (!outcomes.contains(taskInfo.getSubmitType()) || rollBackTaskName.split(",").length > 1) {//需要动态取回路径时
                        if ("to_withdraw".equalsIgnoreCase(taskInfo.getSubmitType())) {
                            rollBackTaskName = wfTransitionManager.buildPreStepTransition(task, rollBackTaskName, "to_withdraw");
                            outcomes.add("to_withdraw");
                        }
                    }
                }
                // The resolved target replaces whatever target the client sent, so handlers and
                // event info see the node actually chosen.
                taskInfo.setTargerTaskName(rollBackTaskName);
            }
            // An empty submit type is rejected further down, after the rollback and withdraw
            // preparation above.
            if (StringUtil.isNotEmpty(taskInfo.getSubmitType())) {
                // The before-hook runs once for every recognised or unrecognised type, before any
                // task is completed.
                wfExecuteService.beforeExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, task, currentUser, dynaBean);
                // Each branch first calls autoTakeTask where shown, so a claimable joint task is
                // assigned to the current user before it is completed.
                if ("to_submit".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Normal forward submission along the chosen transition.
                    doApprove(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, returnInfo);
                } else if ("to_returnsubmit".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Return-submit sends the task back through ENTRUST_TRANSMIT_TASK to the
                    // target node and handler named in taskInfo.
                    doReturnSubmit(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_rollback".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // rollBackTaskName is the target computed above, possibly produced by
                    // buildPreStepTransition.
                    doPreStepRollback(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, rollBackTaskName, returnInfo);
                } else if ("to_allot".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    // Allot is dispatched without autoTakeTask; its target node comes from the
                    // client.
                    doPreStepAllot(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, taskInfo.getTargerTaskName(), returnInfo);
                } else if ("to_jump".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Jump goes to any node named by the client through the JUMP_TASK relay.
                    doPreStepJump(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, taskInfo.getTargerTaskName(), returnInfo);
                } else if ("to_reject".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {//驳回信息由任务节点配置驳回节点
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // The node's configured reject nodes are passed as the default target;
                    // doPreStepReject prefers a target sent in taskInfo.
                    doPreStepReject(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, deployTask.getRejectNodes(), returnInfo);
                } else if ("to_returnback".equalsIgnoreCase(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Return-back to the first node is not checked against the outcomes set, since
                    // it leaves through its own to_returnback transition.
                    doReturnback(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, rollBackTaskName, returnInfo);
                } else if ("to_withdraw".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Withdraw returns the work to the current user.
                    doWithdraw(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_entrust".equalsIgnoreCase(taskInfo.getSubmitType())) {//委托
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Entrust hands the same node to another user chosen by the client.
                    doEntrust(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_callentrust".equalsIgnoreCase(taskInfo.getSubmitType())) {//收回委托
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Recalling an entrust reassigns the node to the current user.
                    doCallEntrust(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_transmit".equalsIgnoreCase(taskInfo.getSubmitType())) {//转发
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Transmit forwards the same node to another user.
                    doTransmit(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_circular".equalsIgnoreCase(taskInfo.getSubmitType())) {//传阅
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Circular sends the same node to another user without events.
                    doCircular(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_round".equalsIgnoreCase(taskInfo.getSubmitType())) {//转阅
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Round adds read-only sub-tasks for readers and does not complete the task.
                    doRound(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_takeround".equalsIgnoreCase(taskInfo.getSubmitType())) {//收回转阅
                    // Acknowledging a round, and the three privileged actions below, skip
                    // autoTakeTask.
                    doTakeRound(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_userdiy".equalsIgnoreCase(taskInfo.getSubmitType())) {//特权
                    // Privileged action: sends the work to the predefined handler through
                    // USERDIY_TASK.
                    doUserDiy(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_backuserdiy".equalsIgnoreCase(taskInfo.getSubmitType())) {//退回特权
                    // Privileged return: the handler sends the work back to a named node.
                    doCallUserDiy(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_nextuserdiy".equalsIgnoreCase(taskInfo.getSubmitType())) {//下一节点特权
                    // Privileged forward: the handler moves the work on to the original node's
                    // successors.
                    doNextUserDiy(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if ("to_end".equalsIgnoreCase(taskInfo.getSubmitType()) && outcomes.contains(taskInfo.getSubmitType())) {//结束当前任务
                    //自动提交前先执行领取任务
                    autoTakeTask(processInfo, task, deployTask, taskInfo, currentUser, dynaBean);
                    // Ending the process from this task; doEndProcess throws if the instance is
                    // still running afterwards.
                    doEndProcess(processInfo, deployTask, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else if (ArrayUtils.contains(new String[]{"to_pass", "to_nopass", "to_waiverpass"}, taskInfo.getSubmitType())) {//票签
                    // Countersign votes pass the task as the parent task; the voter's sub-task is
                    // found inside doPassCountersign.
                    doPassCountersign(processInfo, taskInfo, task, returnObj, dynaBean, currentUser, returnInfo);
                } else {
                    // Reached for unknown types and for known types whose transition is not among
                    // the outcomes.
                    throw new PlatformException("系统暂未支持【" + taskInfo.getSubmitType() + "】路径!", PlatformExceptionEnum.JE_WF_TRANSITION_UNKOWN_EROOR, new Object[]{taskInfo, currentUser, returnObj});
                }
            } else {
                // A non-empty taskInfo without a submit type cannot be dispatched.
                throw new PlatformException("传入执行信息出错!", PlatformExceptionEnum.JE_WF_COMPLETETASK_EROOR, new Object[]{taskInfo, currentUser, returnObj});
            }
        } else {
            // Missing taskInfo, pdid or taskId.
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
     * Applies one submit to many rows. ids is a comma list of row ids and, for every type except
     * to_sponsor, taskInfo's piid is a comma list matched to ids by position (ids "a,b" with piids
     * "p1,p2" pairs a with p1). The same taskInfo object is reused and changed on each pass, and
     * returnInfo is false so no page data is built per row.
     */
    @Override
    public void doBatchSubmit(TaskSubmitInfo taskInfo, String ids, EndUser currentUser, JSONObject returnObj) {
        String piids = taskInfo.getPiid();
        Task task;
        String[] piidArray = null;
        String[] idArray = ids.split(",");
        // For to_sponsor the rows have no process yet, so no piid list is read.
        if (!"to_sponsor".equalsIgnoreCase(taskInfo.getSubmitType())) {
            piidArray = piids.split(",");
        }
        for (Integer i = 0; i < idArray.length; i++) {
            taskInfo.setBeanId(idArray[i]);
            // The submit type is switched to to_submit while starting the process and restored
            // afterwards, so the next iteration still takes the sponsor branch.
            if ("to_sponsor".equalsIgnoreCase(taskInfo.getSubmitType())) {
                taskInfo.setPiid("");
                taskInfo.setSubmitType("to_submit");
                wfProcessManager.doSponsor(taskInfo, idArray[i], currentUser, returnObj, false);
                taskInfo.setSubmitType("to_sponsor");
            } else {
                // haveAssigne true drops the unassigned filter, so the task is found even when it
                // already has an assignee; it is looked up by the current task name sent by the
                // client.
                task = findActivityTask(piidArray[i], taskInfo.getCurrentTaskName(), true);
                taskInfo.setTaskId(task.getId());
                taskInfo.setPiid(piidArray[i]);
                // Runs the full single-task path for this row, including dispatch by submit type.
                doSubmit(taskInfo, currentUser, false, returnObj);
            }
        }
    }

    /**
     * Forward submission of one task. Order: SUBMIT_BEFORE events, decision variable, completion
     * (or batch bookkeeping), comment details, child process end, SUBMIT_AFTER events, then
     * doSubmitTaskAssgine to assign the new tasks and save the row, then portal push, after-hook
     * and messages. Also the target of the recursive calls that pass fork, join and auto nodes,
     * where deployTask is the pass-through node.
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
        // doNextTask false means the batch task stays open at this node and no new tasks are
        // assigned; batchTask true stops the current user being added as a replaced-assignee of
        // new tasks.
        boolean doNextTask = true;
        boolean batchTask = false;
        //节点任务提交之前执行事件处理
        List<EventInfo> eventInfos = deployTask.getEvents("SUBMIT_BEFORE");
        // Events may change the row in the database, so it is reloaded by primary key before
        // anything else reads it.
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }

        // For a decision node the client's chosen transition is stored as PI_TARGER_TRANSITION
        // before the task completes, so it is in place when the engine leaves the node.
        if ("decision".equals(deployTask.getType())) {
            executionService.setVariable(piid, "PI_TARGER_TRANSITION", taskInfo.getTargerTransition());
        }
        //如果是批量任务先完成批量任务
        if ("batchtask".equals(deployTask.getType())) {
            batchStr = (String) executionService.getVariable(piid, "PI_BATCH");
            BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(deployTask, batchStr);
            //有待办的先完成当前完成的人员,生成的会签待办
            String[] currentAssgine = doProBatchTask(processInfo, deployTask, task, currentUser, taskInfo, dynaBean, batchTaskInfo);
            // The batch task is completed only when the client targets a different node; targeting
            // this same node means other members still have to act.
            if (!taskInfo.getTargerTaskName().equals(deployTask.getName())) {
                //完成当前节点
                taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
                //如果节点是子流程结束节点结束父主表数据
                doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
            } else {
                // Ordered batch still running: the next user is appended to both the task assignee
                // and the description. Example: assignee "u1" and next user "u2" give "u1,u2".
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
                        for (int i = 0; i < batchTaskInfo.getUserIds().length; i++) {
                            if (uId.equals(batchTaskInfo.getUserIds()[i])) {
                                preapprovInfo.put(uId, batchTaskInfo.getUserNames()[i]);
                                break;
                            }
                        }
                    }
                    // doBatchTaskApprovInfo appends to the pending list instead of replacing it,
                    // and the row is saved at once because doSubmitTaskAssgine will not reach its
                    // save step while doNextTask is false.
                    dynaBean = doBatchTaskApprovInfo(dynaBean, currentUser, preapprovInfo);
                    dynaBean = serviceTemplate.update(dynaBean);
                }
                doNextTask = false;
            }
            batchTask = true;
        } else {
            // Non-batch node: the comment is attached before completion so it belongs to this
            // task; the submit type is the transition name taken.
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
            //完成当前节点
            taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
            // An empty string and "[]" both mean no detailed comments.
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
            // Reload after SUBMIT_AFTER events for the same reason as after the BEFORE events.
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }

        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        ProcessInstanceQuery piQuery = executionService.createProcessInstanceQuery();
        // uniqueResult is null once the instance has ended; doSubmitTaskAssgine uses that to
        // choose its end branch.
        ProcessInstance pi = piQuery.processInstanceId(piid).uniqueResult();

        // For a fork node the number of chosen branches is stored as <node>_JOIN_SIZE. Example:
        // target "B,C" stores 2 under "Fork1_JOIN_SIZE" for a fork named Fork1.
        if ("fork".equals(deployTask.getType())) {
            executionService.setVariable(piid, deployTask.getName() + "_JOIN_SIZE", taskInfo.getTargerTaskName().split(",").length);
        }

        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        // Fills taskMsgs, tasks and preapprovInfo, which the push and message steps below read.
        doSubmitTaskAssgine(processInfo, pi, approvedInfo, preapprovInfo, taskMsgs, tasks, batchStr, batchTask, doNextTask, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, returnInfo);
        // When the process has a view table, the row returned to the client is read from the view,
        // with $TABLE_CODE$ naming the real business table.
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        // Portal refresh goes to the current user, the new pending users and every user already in
        // SY_APPROVEDUSERS; the set removes repeats.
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
        // The after-hook receives the newly assigned tasks.
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        //发送下一环节的消息
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        // The client receives the row's field values as saved or as read from the view.
        returnObj.put("bean", dynaBean.getValues());
    }


    /**
     * 流程提交后处理：流程已结束时执行结束处理，否则根据任务配置的执行人为后续任务分配执行人
     */
    @Override
    public void doSubmitTaskAssgine(ProcessInfo processInfo, ProcessInstance pi, Map<String, String> approvedInfo, Map<String, String> preapprovInfo, List<String> taskMsgs, List<Task> tasks, String batchStr, Boolean batchTask, Boolean doNextTask, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        // Null means no live instance with this piid remains.
        if (null == pi) {
            //执行事件
            List<EventInfo> eventInfos = processInfo.getEvents("WF_ENDED");
            if (eventInfos != null && eventInfos.size() > 0) {
                wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
                //重新加载
                dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
            }
            // Custom end events run after the configured WF_ENDED events, on the reloaded row.
            if (processInfo.getDiyEventInfos().size() > 0) {
                wfEventManager.doInvokeDiyEvent(processInfo.getDiyEventInfos(), tableCode, dynaBean, taskInfo);
            }
            //删除当前任务的预警消息
            if (deployTask.getWarnInfos().size() > 0) {
                // Warnings are removed only when the node left had warnings configured.
                wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
            }
            //结束节点设置审核状态
            dynaBean.setStr("SY_AUDFLAG", "ENDED");
            //是否设置关联功能的审核状态
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "ENDED");
            returnObj.put("audFlag", "ENDED");
            // The first end node is the default; with several end nodes the history names the one
            // reached, and its field configuration is applied.
            TaskNodeInfo endTask = (TaskNodeInfo) processInfo.getEndTaskNodes().get(0);
            if (processInfo.getEndTaskNodes().size() > 1) {
                //设置结束节点
                String endTaskName = wfHistoryManager.getProcessEndName(piid);
                endTask = processInfo.getEndTask(endTaskName);
            }
            dynaBean.set("SY_CURRENTTASK", "已结束");
            //任务字段控制
            wfEventManager.doSetTaskField(endTask.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
            //处理审批意见
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
            dynaBean.set("SY_WARNFLAG", "0");
            //更新流程核心信息
            dynaBean = serviceTemplate.update(dynaBean);
            //流程运行日志
            doProcessLog(processInfo, dynaBean);
            //是否触发子流程
            doSubmitChildProcess(dynaBean, endTask, processInfo, currentUser);
        } else {
            // PI_OWNER holds the starter of the instance; only buildLoadInfo reads it here.
            String piOwner = (String) executionService.getVariable(piid, "PI_OWNER");
            String countersignInfoStr = "";
            String batchInfoStr = "";
            String forkInfoStr = "";
            String[] stopTaskNames = new String[0];
            // Stop task names are fork branches the client did not select; their tasks get a
            // system assignee below.
            if (StringUtil.isNotEmpty(taskInfo.getStopTaskNames())) {
                stopTaskNames = taskInfo.getStopTaskNames().split(",");
            }
            // Client countersign settings are merged into PI_COUNTERSIGN, a JSON object keyed by
            // node name; a key sent again replaces the stored one. Example: stored {"A":{...}}
            // plus sent {"B":{...}} stores both.
            if (StringUtil.isNotEmpty(taskInfo.getCountersignInfos())) {
                String countersignStr = (String) executionService.getVariable(piid, "PI_COUNTERSIGN");
                JSONObject countersignValues = new JSONObject();
                if (StringUtil.isNotEmpty(countersignStr)) {
                    countersignValues = JSONObject.fromObject(countersignStr);
                }
                JSONObject countersignInfos = JSONObject.fromObject(taskInfo.getCountersignInfos());
                for (String key : (Set<String>) countersignInfos.keySet()) {
                    countersignValues.put(key, countersignInfos.getJSONObject(key));
                }
                countersignInfoStr = countersignValues.toString();
                executionService.setVariable(piid, "PI_COUNTERSIGN", countersignValues.toString());
            }
            // Fork selections are merged the same way into PI_FORK, whose values are arrays of
            // branch objects.
            if (StringUtil.isNotEmpty(taskInfo.getForkInfos())) {
                String forkStr = (String) executionService.getVariable(piid, "PI_FORK");
                JSONObject forkValues = new JSONObject();
                if (StringUtil.isNotEmpty(forkStr)) {
                    forkValues = JSONObject.fromObject(forkStr);
                }
                JSONObject forkInfos = JSONObject.fromObject(taskInfo.getForkInfos());
                for (String key : (Set<String>) forkInfos.keySet()) {
                    forkValues.put(key, forkInfos.getJSONArray(key));
                }
                forkInfoStr = forkValues.toString();
                executionService.setVariable(piid, "PI_FORK", forkValues.toString());
            }
            // Batch settings merged into PI_BATCH; batchStr already read by doApprove is reused,
            // otherwise the variable is read here.
            if (StringUtil.isNotEmpty(taskInfo.getBatchInfos())) {
                if (StringUtil.isEmpty(batchStr)) {
                    batchStr = (String) executionService.getVariable(piid, "PI_BATCH");
                }
                JSONObject batchValues = new JSONObject();
                if (StringUtil.isNotEmpty(batchStr)) {
                    batchValues = JSONObject.fromObject(batchStr);
                }
                JSONObject batchInfos = JSONObject.fromObject(taskInfo.getBatchInfos());
                for (String key : (Set<String>) batchInfos.keySet()) {
                    batchValues.put(key, batchInfos.getJSONObject(key));
                }
                batchInfoStr = batchValues.toString();
                executionService.setVariable(piid, "PI_BATCH", batchValues.toString());
            }
            // New tasks created by the completion have no assignee yet, so the unassigned tasks of
            // this instance are the ones to distribute.
            TaskQuery tq = taskService.createTaskQuery();
            tq.unassigned();
            tq.processInstanceId(dynaBean.getStr("SY_PIID"));

            List<Task> list = tq.unassigned().list();
            //删除当前任务的预警消息
            if (deployTask.getWarnInfos().size() > 0) {
                wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
            }
            // When no new task exists, or a batch task is still open, only page data is rebuilt;
            // the row is not saved in this branch.
            if (null == list || 0 == list.size() || !doNextTask) {
                if (returnInfo) {
                    returnObj.put("emptyPDID", false);
                    wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
                }
            } else {
                //设置审核状态为等待审批
                dynaBean.setStr("SY_AUDFLAG", "WAIT");
                //是否设置关联功能的审核状态
                wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
                returnObj.put("audFlag", "WAIT");

                // Maps each target node name to the client's chosen ids and names; see
                // buildSubmitAssgine for the fork layout.
                Map<String, Map<String, String>> assgineMaps = buildSubmitAssgine(taskInfo, deployTask.getType());

                for (Task newTask : list) {
                    //获取计划配置信息
                    TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(newTask.getName());
                    Map<String, String> assgineMap = assgineMaps.get(newTask.getName());
                    // Unselected fork branches are given the PI_SYS_AUTOUSER assignee and skipped,
                    // so none of the steps below run for them.
                    if (ArrayUtils.contains(stopTaskNames, taskNodeInfo.getName())) {
                        //当前节点在停止任务范围
                        // 设置下一任务
                        taskService.assignTask(newTask.getId(), "PI_SYS_AUTOUSER");
                        continue;
                    } else {
                        //办理
                        if ("to_assignee".equalsIgnoreCase(taskNodeInfo.getType())) {
                            String[] assigneeArray = new String[0];
                            String[] assigneeNameArray = new String[0];
                            if (assgineMap != null && assgineMap.get("assgineId") != null) {
                                assigneeArray = assgineMap.get("assgineId").split(",");
                                assigneeNameArray = assgineMap.get("assgineName").split(",");
                            }
                            if (assigneeArray.length > 0) {
                                // 设置下一任务
                                taskService.assignTask(newTask.getId(), assigneeArray[0]);
                                taskInfo.setAssigeeName(taskInfo.getAssigeeName() + "," + assigneeNameArray[0]);
                                //成员列表
                                preapprovInfo.put(assigneeArray[0], assigneeNameArray[0]);
                                taskMsgs.add(newTask.getActivityName() + "(" + assigneeNameArray[0] + ")");
                                tasks.add(newTask);
                            } else {
                                // 获取节点执行人中的第一个用户
                                List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), deployTask.getName(), taskNodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                                if (assigneeList.size() > 0) {
                                    // 设置下一任务分配的用户id
                                    taskService.assignTask(newTask.getId(), assigneeList.get(0).getNodeInfo());
                                    taskInfo.setAssigeeName(taskInfo.getAssigeeName() + "," + assigneeList.get(0).getText());
                                    //成员列表
                                    preapprovInfo.put(assigneeList.get(0).getNodeInfo(), assigneeList.get(0).getText());
                                    taskMsgs.add(newTask.getActivityName() + "(" + assigneeList.get(0).getText() + ")");
                                    tasks.add(newTask);
                                } else {
                                    //提示异常
                                    throw new PlatformException("未找到【" + newTask.getName() + "】任务的固定执行人!", PlatformExceptionEnum.JE_WF_SUBMIT_TOASSGINEE_NOUSER_EROOR, new Object[]{dynaBean, taskNodeInfo, currentUser});
                                }
                            }
                        }
                        // Plain task, decision and circular nodes receive the client's id string
                        // as-is; assgineMap must exist for this node name.
                        if (ArrayUtils.contains(new String[]{"task", "decision", "circular"}, taskNodeInfo.getType())) {
                            // 设置下一任务分配的用户id
                            taskService.assignTask(newTask.getId(), assgineMap.get("assgineId"));
                            //成员列表
                            preapprovInfo.put(assgineMap.get("assgineId"), assgineMap.get("assgineName"));
                            taskMsgs.add(newTask.getActivityName() + "(" + assgineMap.get("assgineName") + ")");
                            tasks.add(newTask);
                        } else if ("joint".equalsIgnoreCase(taskNodeInfo.getType())) {
                            String[] assigneeArray = new String[0];
                            String[] assigneeNameArray = new String[0];
                            if (assgineMap != null && assgineMap.get("assgineId") != null) {
                                assigneeArray = assgineMap.get("assgineId").split(",");
                                assigneeNameArray = assgineMap.get("assgineName").split(",");
                            }
                            // Candidates are taken from the assignee tree when auto-joint is on
                            // and either no joint source is configured or the source list contains
                            // the node being left. Example: source "A,B" while leaving B fetches
                            // candidates; leaving C keeps the client's list.
                            if (taskNodeInfo.getAutoJoint() && (StringUtil.isEmpty(taskNodeInfo.getJointSource()) || (StringUtil.isNotEmpty(taskNodeInfo.getJointSource()) && ArrayUtils.contains(taskNodeInfo.getJointSource().split(","), task.getActivityName())))) {
                                //自动获取候选人
                                List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), deployTask.getName(), taskNodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                                assigneeArray = new String[assigneeList.size()];
                                assigneeNameArray = new String[assigneeList.size()];
                                for (Integer i = 0; i < assigneeList.size(); i++) {
                                    assigneeArray[i] = assigneeList.get(i).getNodeInfo();
                                    assigneeNameArray[i] = assigneeList.get(i).getText();
                                }
                            }
                            // An empty candidate list stops the whole submission with an
                            // exception, after the previous task was already completed in the
                            // engine.
                            if (assigneeArray.length == 0) {
                                //候选人不能为空
                                throw new PlatformException("未找到【" + taskNodeInfo.getName() + "】任务的候选人!", PlatformExceptionEnum.JE_WF_SUBMIT_JOINT_NOUSER_EROOR, new Object[]{dynaBean, taskNodeInfo, currentUser});
                            } else if (1 == assigneeArray.length) {
                                //候选用户只有一个按照负责人处理
                                taskService.assignTask(newTask.getId(), assigneeArray[0]);
                                //成员列表
                                preapprovInfo.put(assigneeArray[0], assigneeNameArray[0]);
                            } else {
                                //候选用户多个均加入候选用户
                                for (Integer i = 0; i < assigneeArray.length; i++) {
                                    taskService.addTaskParticipatingUser(newTask.getId(), assigneeArray[i], "candidate");
                                    //成员列表
                                    preapprovInfo.put(assigneeArray[i], assigneeNameArray[i]);
                                }
                                taskService.assignTask(newTask.getId(), StringUtil.buildSplitString(assigneeArray, ","));
                            }
                            taskMsgs.add(newTask.getActivityName() + "(" + StringUtil.buildSplitString(assigneeNameArray, ",") + ")");
                            tasks.add(newTask);
                        } else if ("batchtask".equalsIgnoreCase(taskNodeInfo.getType())) {
                            String assigneeId = assgineMap.get("assgineId");
                            String assigneeName = assgineMap.get("assgineName");
                            String[] assigneeArray = assigneeId.split(",");
                            String[] assigneeNameArray = assigneeName.split(",");
                            BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(taskNodeInfo, batchInfoStr);
                            if (batchTaskInfo.getUserIds() == null) {
                                batchTaskInfo.setUserIds(assigneeArray);
                                batchTaskInfo.setUserNames(assigneeNameArray);
                            }
                            //指定顺序
                            if (batchTaskInfo.getSort()) {
                                // 设置下一任务分配的用户id
                                taskService.assignTask(newTask.getId(), batchTaskInfo.getUserIds()[0]);
                            } else {
                                taskService.assignTask(newTask.getId(), assigneeId);
                            }
                            //构建批量任务
                            doAssigneeBatchTask(processInfo, taskNodeInfo, newTask, assigneeArray, assigneeNameArray, taskMsgs, preapprovInfo, batchTaskInfo);
                            tasks.add(newTask);
                        } else if ("countersign".equalsIgnoreCase(taskNodeInfo.getType())) {
                            //构建会签人
                            CountersignInfo countersignInfo = wfInfoManager.buildCountersignInfo(taskNodeInfo, taskInfo.getCountersignInfos());
                            String[] assigneeArray = countersignInfo.getCountersignUserIds();
                            String[] assigneeNameArray = countersignInfo.getCountersignUserNames();
                            if (assigneeArray.length <= 0) {
                                //未指定会签人时从节点执行人中获取
                                List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), deployTask.getName(), taskNodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                                assigneeArray = new String[assigneeList.size()];
                                assigneeNameArray = new String[assigneeList.size()];
                                for (Integer i = 0; i < assigneeList.size(); i++) {
                                    assigneeArray[i] = assigneeList.get(i).getNodeInfo();
                                    assigneeNameArray[i] = assigneeList.get(i).getText();
                                }
                            }
                            // In ordered mode only the first user is pending at the start;
                            // otherwise every user is.
                            if (countersignInfo.getCountersignOrder()) {
                                //按照顺序
                                preapprovInfo.put(assigneeArray[0], assigneeNameArray[0]);
                            } else {
                                for (Integer i = 0; i < assigneeArray.length; i++) {
                                    //成员列表
                                    preapprovInfo.put(assigneeArray[i], assigneeNameArray[i]);
                                }
                            }
                            // One sub-task per user with assignee "<userId>_countersign";
                            // createSubTask also puts every participant of this task in the
                            // "countersign" group.
                            Set<Task> subTasks = createSubTask(newTask, assigneeArray, "client", "countersign", new HashSet<>(), null, null);
                            // The first comment is the progress title built from the countersign
                            // info and the fresh sub-tasks.
                            taskService.addTaskComment(newTask.getId(), buildCountersignMsg(countersignInfo, subTasks));
                            //创建会签意见
                            for (Integer i = 0; i < assigneeArray.length; i++) {
                                taskService.addTaskComment(newTask.getId(), "");
                            }
                            List<HistoryComment> historyComments = taskService.getTaskComments(newTask.getId());
                            // The message-bearing comment gets "<taskId>_countersign" as user id;
                            // each empty comment at list index i is matched to assigneeArray[i -
                            // 1]. This pairing holds when the new task has only the title comment
                            // followed by these placeholders, in that order.
                            for (Integer i = 0; i < historyComments.size(); i++) {
                                HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComments.get(i);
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
                            }
                            // Ordered countersign is assigned to the first user; otherwise to the
                            // comma list of all users.
                            if (countersignInfo.getCountersignOrder()) {
                                // 设置下一任务分配的用户id
                                taskService.assignTask(newTask.getId(), assigneeArray[0]);
                                taskMsgs.add(newTask.getActivityName() + "(" + assigneeNameArray[0] + ")");
                            } else {
                                // 设置下一任务分配的用户id
                                taskService.assignTask(newTask.getId(), StringUtil.buildSplitString(assigneeArray, ","));
                                taskMsgs.add(newTask.getActivityName() + "(" + StringUtil.buildSplitString(assigneeNameArray, ",") + ")");
                            }
                            tasks.add(newTask);
                        } else if ("fork".equalsIgnoreCase(taskNodeInfo.getType())) {
                            taskService.assignTask(newTask.getId(), currentUser.getUserId());
                            TaskSubmitInfo submitInfo = new TaskSubmitInfo();
                            JSONObject forkInfos = JSONObject.fromObject(forkInfoStr);
                            if (forkInfos.containsKey(newTask.getName())) {
                                JSONArray forkValues = forkInfos.getJSONArray(newTask.getName());
                                submitInfo.setTaskId(newTask.getId());
                                submitInfo.setBeanId(taskInfo.getBeanId());
                                submitInfo.setPdid(taskInfo.getPdid());
                                submitInfo.setPiid(taskInfo.getPiid());
                                submitInfo.setSubmitType("to_submit");
                                submitInfo.setSubmitComments(taskInfo.getSubmitComments());
                                // Converts the branch array into targets, '#'-separated assignees
                                // and stop names on submitInfo.
                                buildForkInfo(taskNodeInfo, submitInfo, forkValues);
                                //分支节点直接递归处理
                                doApprove(processInfo, taskNodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                                return;
                            } else {
                                //提示异常
                                throw new PlatformException("分支任务【" + newTask.getName() + "】信息错误，请查看!", PlatformExceptionEnum.JE_WF_SUBMIT_FORK_EROOR, new Object[]{forkInfos, dynaBean, taskNodeInfo, currentUser});
                            }
                        } else if ("join".equalsIgnoreCase(taskNodeInfo.getType())) {
                            taskService.assignTask(newTask.getId(), currentUser.getUserId());
                            TaskSubmitInfo submitInfo = new TaskSubmitInfo();
                            submitInfo.setTaskId(newTask.getId());
                            submitInfo.setBeanId(taskInfo.getBeanId());
                            submitInfo.setPdid(taskInfo.getPdid());
                            submitInfo.setPiid(taskInfo.getPiid());
                            submitInfo.setSubmitType("to_submit");
                            submitInfo.setSubmitComments(taskInfo.getSubmitComments());
                            submitInfo.setTargerTaskName(taskNodeInfo.getAfterTaskNames());
                            //聚合节点直接递归处理
                            doApprove(processInfo, taskNodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                            return;
                        } else if ("auto".equalsIgnoreCase(taskNodeInfo.getType())) {
                            //自动节点
                            // 设置下一任务分配的用户id
                            taskService.assignTask(newTask.getId(), "PI_SYS_AUTONODE_ASSGINE");
                            //创建bean进行参数传递
                            String beanName = taskNodeInfo.getBeanName();
                            String beanMethod = taskNodeInfo.getBeanMethod();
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
                                wfAutoNodeSubmitInfo.setCurrentTask(taskNodeInfo);
                                Object[] params = {wfAutoNodeSubmitInfo};
                                ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, params);
                                //重新加载业务数据
                                dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), dynaBean.getStr(pkName));
                            }
                            //递归执行下一动作
                            TaskSubmitInfo submitInfo = new TaskSubmitInfo();
                            submitInfo.setTaskId(newTask.getId());
                            submitInfo.setBeanId(taskInfo.getBeanId());
                            submitInfo.setPdid(taskInfo.getPdid());
                            submitInfo.setPiid(piid);
                            submitInfo.setSubmitType("to_submit");
                            submitInfo.setSubmitComments("执行成功");
                            submitInfo.setTargerTaskName(taskNodeInfo.getAfterTaskNames());
                            //自动节点直接递归处理
                            doApprove(processInfo, taskNodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                            //是否触发子流程
                            doSubmitChildProcess(dynaBean, taskNodeInfo, processInfo, currentUser);
                            return;
                        }
                    }
                    //是否触发子流程
                    doSubmitChildProcess(dynaBean, taskNodeInfo, processInfo, currentUser);
                    //当前节点不是自动节点、不是批量任务且不是跳转时，把当前人设置为新任务的参与者
                    if (!"auto".equals(deployTask.getType()) && !batchTask && !"to_jump".equals(taskInfo.getSubmitType())) {
                        taskService.addTaskParticipatingUser(newTask.getId(), currentUser.getUserId(), "replaced-assignee");
                    }
                    //任务字段控制
                    wfEventManager.doSetTaskField(taskNodeInfo.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                    //自动传阅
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
                    // Called on each pass with the tasks collected so far; after the last pass
                    // SY_CURRENTTASK lists every new node.
                    setCurrentTask(tasks, dynaBean);
                    //设置新任务的待办人，需要返回信息时排除当前用户
                    if (returnInfo) {
                        String assignees = StringUtil.getDefaultValue(newTask.getAssignee(), "");
                        if (assignees.indexOf(currentUser.getUserId()) != -1) {
                            assignees = StringUtil.replaceSplit(assignees.replaceAll(currentUser.getUserId(), ""));
                            if (StringUtil.isNotEmpty(assignees)) {
                                wfInfoManager.setTaskNew(newTask, assignees);
                            }
                        } else {
                            wfInfoManager.setTaskNew(newTask, assignees);
                        }
                    } else {
                        wfInfoManager.setTaskNew(newTask, newTask.getAssignee());
                    }
                    // Warnings are created for the new task when its node has warnings configured.
                    if (taskNodeInfo.getWarnInfos().size() > 0) {
                        wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                    }
                }
                returnObj.put("piid", dynaBean.getStr("SY_PIID"));
                //上一步处理人
                dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
                //上一步处理人Id
                dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));

                // SY_LASTFLOWINFO keeps who acted, with which transition code and comment, as a
                // JSON string.
                JSONObject lastSubmitObj = new JSONObject();
                lastSubmitObj.put("userName", currentUser.getUsername());
                lastSubmitObj.put("userId", currentUser.getUserId());
                lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
                lastSubmitObj.put("comment", taskInfo.getSubmitComments());
                dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
                //处理审批意见
                dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
                dynaBean.set("SY_WARNFLAG", "0");
                dynaBean = serviceTemplate.update(dynaBean);
                if (returnInfo) {
                    // Page data is built for the new tasks with the user from SecurityUserHolder
                    // rather than the currentUser parameter.
                    wfInfoManager.buildLoadInfo(list, SecurityUserHolder.getCurrentUser(), piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
                }
            }
        }
    }


    /**
     * Return-submit: after RETURNSUBMIT_BEFORE events and ending child processes, the task is
     * assigned to the current user and completed through to_returnsubmit, then the
     * ENTRUST_TRANSMIT_TASK relay is completed towards the target node. New non-batch tasks go to
     * the user named in taskInfo's assignee id; batch tasks are rebuilt from the PI_HISTORY
     * snapshot.
     */
    @Override
    public void doReturnSubmit(ProcessInfo processInfo,TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        //当前业务表
        String tableCode = processInfo.getTableCode();
        //当前表主键
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> portalUserIds = new HashSet<>();
        Map<String,String> approvedInfo=new HashMap<>();
        Map<String,String> preapprovInfo=new HashMap<>();
        //需要发送提醒消息的信息是任务名称(审批人)
        List<String> taskMsgs=new ArrayList<>();
        //拿到退回节点配置的事件
        List<EventInfo> eventInfos = deployTask.getEvents("RETURNSUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //拿到退回的目的节点名称
        String targerTaskName = taskInfo.getTargerTaskName();
        //拿到所有的历史任务
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        //拿到目的节点的审批人
        String rejectAssignee = taskInfo.getAssigeeId();
        // The first returned user is used for every non-batch task, so the assignee id must
        // resolve to at least one user when such a task is created.
        List<DynaBean> rejectUsers = userManager.getUserByIds(rejectAssignee);
        //结束子流程
        doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
        // For a batch node the current user's sub-task is marked done before the task is
        // completed.
        if ("batchtask".equals(deployTask.getType())) {
            String batchStr = (String) executionService.getVariable(piid, "PI_BATCH");
            BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(deployTask,batchStr);
            doProBatchTask(processInfo,deployTask,task,currentUser,taskInfo,dynaBean,batchTaskInfo);
        }
        //任务先分配给当前用户
        taskService.assignTask(taskInfo.getTaskId(), currentUser.getUserId());
        //添加提交意见
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_returnsubmit");
        //处理评论详情
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"),taskInfo.getTaskId(), deployTask.getType(), "to_transmit", taskInfo.getCommentDetails(),"");
        }
        //拿到中转节点的任务
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_RETURNSUBMIT_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // The transition name is "to_" plus the node name. Example: target "Audit" leaves through
        // "to_Audit".
        taskService.completeTask(entrustTask.getId(), "to_" + targerTaskName);
        //拿到退回节点配置的事件
        eventInfos = deployTask.getEvents("RETURNSUBMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        TaskQuery tq = taskService.createTaskQuery();
        tq.unassigned();
        tq.processInstanceId(dynaBean.getStr("SY_PIID"));
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        List<Task> list = tq.unassigned().list();
        List<Task> tasks=new ArrayList<>();
        //如果节点没有配置警告信息，就无需进行警告消息的删除
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        // Status, bookkeeping and the save happen only when new tasks exist; otherwise the row is
        // not saved in this method.
        if (null != list && 0 != list.size()) {
            dynaBean.setStr("SY_AUDFLAG", "WAIT");
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
            returnObj.put("audFlag", "WAIT");
            // PI_OWNER and PI_COUNTERSIGN are read only for buildLoadInfo.
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            String countersignInfoStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
            for (Task newTask : list) {
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
                // A batch node returned to is rebuilt from its saved PI_HISTORY entry, including
                // its done and pending members.
                if ("batchtask".equals(nodeInfo.getType())) {
                    doHistoryTask(processInfo, nodeInfo, (TaskImpl)newTask, currentUser, dynaBean, taskMsgs, preapprovInfo);
                } else {
                    DynaBean rejectUser = rejectUsers.get(0);
                    taskService.assignTask(newTask.getId(), rejectAssignee);
                    taskMsgs.add(newTask.getActivityName() + "(" + rejectUser.getStr("USERNAME") + ")");
                    tasks.add(newTask);
                    preapprovInfo.put(rejectUser.getStr("USERID"),rejectUser.getStr("USERNAME"));
                    //如果当前登录的用户和退回去的是同一人，且需要返回信息，就不设置未读
                    if (!rejectUser.getStr("USERID", "").equals(currentUser.getUserId()) || !returnInfo) {
                        wfInfoManager.setTaskNew(newTask,rejectUser.getStr("USERID"));
                    }
                    //如果有撤回人，就把撤回人加为任务参与人
                    String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, nodeInfo.getBeforeTaskNames()).getWithdrawAssignee();
                    if (StringUtil.isNotEmpty(withdrawAssgine)) {
                        taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
                    }
                }
                //处理提交后子流程
                doSubmitChildProcess(dynaBean, nodeInfo, processInfo, currentUser);
                wfEventManager.doSetTaskField(processInfo.getTaskNode(newTask.getName()).getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                //处理警告信息
                if (nodeInfo.getWarnInfos().size() > 0) {
                    wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo,taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                }
            }
            // tasks holds only non-batch tasks, so SY_CURRENTTASK names those.
            setCurrentTask(tasks,dynaBean);
            returnObj.put("piid",dynaBean.getStr("SY_PIID"));
            dynaBean.set("SY_LASTFLOWUSER",dynaBean.getStr("SY_PREAPPROVUSERNAMES",""));
            dynaBean.set("SY_LASTFLOWUSERID",dynaBean.getStr("SY_PREAPPROVUSERS",""));
            JSONObject lastSubmitObj=new JSONObject();
            lastSubmitObj.put("userName",currentUser.getUsername());
            lastSubmitObj.put("userId",currentUser.getUserId());
            lastSubmitObj.put("tranCode",taskInfo.getSubmitType());
            lastSubmitObj.put("comment",taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO",lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean,approvedInfo,preapprovInfo);
            dynaBean.set("SY_WARNFLAG","0");
            dynaBean = serviceTemplate.update(dynaBean);
            if(returnInfo){
                wfInfoManager.buildLoadInfo(list,currentUser,piOwner,countersignInfoStr,processInfo,dynaBean,returnObj);
            }
        }
        // The common tail: view-table reload, portal push to current, pending and approved users,
        // after-hook and messages.
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //构建推送信息
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS","").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        //触发推送到工作流模块
        for (String userId : portalUserIds) {
            portalManager.push(userId,new String[]{"WF"},new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean",dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,dynaBean.getStr("SY_APPROVEDUSERS","").split(","),preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * Rollback to a previous node. If the history shows this node was reached by a jump,
     * doPreStepReject handles it with the node found there and this method returns. Otherwise
     * ROLLBACK_BEFORE events run, the rollback assignee is read from history, child processes are
     * reset, the task is completed with the submit type, and each new task is assigned to that
     * assignee.
     */
    @Override
    public void doPreStepRollback(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo,JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String rollBackTaskName, Boolean returnInfo) {
        Set<String> portalUserIds = new HashSet<>();
        //当前业务表
        String tableCode = processInfo.getTableCode();
        //当前表主键
        String pkName = processInfo.getPkCode();
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        //判断是否存在跳转回退的可能性
        String rejectTaskName = wfHistoryManager.checkJumpRejectInfo(historyLogs, task);
        if (StringUtil.isNotEmpty(rejectTaskName)) {
            taskInfo.setTargerTaskName(rejectTaskName);
            doPreStepReject(processInfo, deployTask, taskInfo, returnObj, task, dynaBean, currentUser, rejectTaskName,returnInfo);
            return;
        }
        //拿到退回节点配置的事件
        List<EventInfo> eventInfos = deployTask.getEvents("ROLLBACK_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // Computed before completion, from the history of the target node.
        String rollbackAssignee = wfHistoryManager.buildRollBackInfo(historyLogs, rollBackTaskName).getRollbackAssignee();
        //判断退回节点是否是批处理节点 如果是就记录历史信息 不是就直接分配处理人为当前登录人
        if ("batchtask".equals(deployTask.getType())) {
            JSONObject hisotryInfo = buildHistoryTask(processInfo, deployTask, task, currentUser, dynaBean);
            String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
            JSONObject historyValues = new JSONObject();
            if (StringUtil.isNotEmpty(historyStr)) {
                historyValues = JSONObject.fromObject(historyStr);
            }
            historyValues.put(task.getActivityName(), hisotryInfo);
            executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
            doProBatchTask(processInfo,deployTask,task,currentUser,taskInfo,dynaBean,null);
        } else {
            // Non-batch: the task is taken by the current user and the comment attached before
            // completion.
            taskService.assignTask(task.getId(), currentUser.getUserId());
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        }
        List<DynaBean> rollbackUsers = userManager.getUserByIds(rollbackAssignee);
        //调用子流程
        doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
        //退回的节点直接提交
        taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
        //处理评论详情
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), taskInfo.getSubmitType(), taskInfo.getCommentDetails(),"");
        }
        //拿到退回节点配置的事件
        eventInfos = deployTask.getEvents("ROLLBACK_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        TaskQuery tq = taskService.createTaskQuery();
        tq.unassigned();
        tq.processInstanceId(dynaBean.getStr("SY_PIID"));
        Map<String,String> approvedInfo=new HashMap<>();
        Map<String,String> preapprovInfo=new HashMap<>();
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        List<Task> list = tq.unassigned().list();
        //需要发送提醒消息的信息是任务名称(审批人)
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks=new ArrayList<>();
        //如果节点没有配置警告信息，就无需进行警告消息的删除
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        if (null != list && 0 != list.size()) {
            dynaBean.setStr("SY_AUDFLAG", "WAIT");
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
            returnObj.put("audFlag", "WAIT");
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            String countersignInfoStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
            String batchStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_BATCH");
            for (Task newTask : list) {
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
                // Every new task is first assigned to the rollback assignee; a batch node then
                // gets sub-tasks and a final assignee from doAssigneeBatchTask.
                taskService.assignTask(newTask.getId(), rollbackAssignee);
                if ("batchtask".equals(nodeInfo.getType())) {
                    // Ids and names are taken from the looked-up user beans, in the same order.
                    String[] assigneeArray = ArrayUtils.getBeanFieldArray(rollbackUsers, "USERID");
                    String[] assigneeNameArray = ArrayUtils.getBeanFieldArray(rollbackUsers, "USERNAME");
                    BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(nodeInfo, batchStr);
                    doAssigneeBatchTask(processInfo, nodeInfo, newTask, assigneeArray, assigneeNameArray, taskMsgs, preapprovInfo,batchTaskInfo);
                } else {
                    // The first rollback user names the message and the pending entry for
                    // non-batch nodes.
                    DynaBean rollbackUser = rollbackUsers.get(0);
                    taskMsgs.add(newTask.getActivityName() + "(" + rollbackUser.getStr("USERNAME") + ")");
                    tasks.add(newTask);
                    preapprovInfo.put(rollbackUser.getStr("USERID"),rollbackUser.getStr("USERNAME"));
                    //如果当前登录的用户和退回去的是同一人，且需要返回信息，就不设置未读
                    if (!rollbackUser.getStr("USERID", "").equals(currentUser.getUserId()) || !returnInfo) {
                        wfInfoManager.setTaskNew(newTask,rollbackUser.getStr("USERID"));
                    }
                }
                //根据历史记录找到前置节点，把其撤回人加为任务参与人
                String beforeTaskName = wfHistoryManager.getRollBackTaskName(historyLogs, nodeInfo.getBeforeTaskNames());
                String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, beforeTaskName).getWithdrawAssignee();
                if (StringUtil.isNotEmpty(withdrawAssgine)) {
                    taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
                }
                wfEventManager.doSetTaskField(processInfo.getTaskNode(newTask.getName()).getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                //处理警告信息
                if (nodeInfo.getWarnInfos().size() > 0) {
                    wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(),taskInfo.getSubmitComments(), currentUser,dynaBean);
                }
            }
            // SY_CURRENTTASK lists only non-batch tasks, since batch tasks are not added to tasks
            // here.
            setCurrentTask(tasks,dynaBean);
            returnObj.put("piid",dynaBean.getStr("SY_PIID"));
            dynaBean.set("SY_LASTFLOWUSER",dynaBean.getStr("SY_PREAPPROVUSERNAMES",""));
            dynaBean.set("SY_LASTFLOWUSERID",dynaBean.getStr("SY_PREAPPROVUSERS",""));
            JSONObject lastSubmitObj=new JSONObject();
            lastSubmitObj.put("userName",currentUser.getUsername());
            lastSubmitObj.put("userId",currentUser.getUserId());
            lastSubmitObj.put("tranCode",taskInfo.getSubmitType());
            lastSubmitObj.put("comment",taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO",lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean,approvedInfo,preapprovInfo);
            dynaBean.set("SY_WARNFLAG","0");
            dynaBean = serviceTemplate.update(dynaBean);
            if(returnInfo){
                wfInfoManager.buildLoadInfo(list,currentUser,piOwner,countersignInfoStr,processInfo,dynaBean,returnObj);
            }
        }
        // Same view reload, push, after-hook and messages as the other handlers.
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //构建推送信息
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS","").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        //触发推送到工作流模块
        for (String userId : portalUserIds) {
            portalManager.push(userId,new String[]{"WF"},new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean",dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,dynaBean.getStr("SY_APPROVEDUSERS","").split(","),preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }



    /**
     * 处理批任务
     */
    private String[] doProBatchTask(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskImpl task, EndUser currentUser, TaskSubmitInfo taskInfo, DynaBean dynaBean, BatchTaskInfo batchTaskInfo){
        TaskImpl childTask=null;
        //获取所有子任务
        Set<Task> subAllTasks=task.getSubTasks();
        String tableCode=processInfo.getTableCode();
        String pkName=processInfo.getPkCode();
        // Allot leaves the batch as it is, so callers see no pending users.
        if("to_allot".equals(taskInfo.getSubmitType())){
            //已被委托时，不处理
            return new String[0];
        }
        //如果当前人存在了
        for (Task subTask : subAllTasks) {
            String assgine=subTask.getAssignee();
            if((currentUser.getUserId()+"_"+"batchtask").equals(assgine)){
                childTask=(TaskImpl) subTask;
                break;
            }
        }
        //没找到就找一个原办理人
        if(childTask==null && "to_withdraw".equals(taskInfo.getSubmitType())){
            for (Task subTask : subAllTasks) {
                if(StringUtil.isNotEmpty(subTask.getFormResourceName())){
                    continue;
                }
                childTask=(TaskImpl) subTask;
                break;
            }
        }
        //标记当前参与人已办理
        String participationId="";
        // The current user's "client" participation is flagged HANDLE_='1' in the database, one
        // row at most.
        List<Participation> taskParticipations=taskService.getTaskParticipations(task.getId());
        for (Participation participation : taskParticipations) {
            if("client".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId())){
                participationId=participation.getId();
                pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_='"+participationId+"'");
                break;
            }
        }
        // A sub-task whose form resource name is set counts as done in every later tally.
        childTask.setFormResourceName(taskInfo.getSubmitType());
        childTask.setDescription(taskInfo.getSubmitComments());
        //组装保存批量任务详细信息
        List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
        String hcId="";
        for (HistoryComment historyComment : historyComments) {
            HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl)historyComment;
            if((currentUser.getUserId()+"_"+"batchtask").equals(historyCommentImpl.getUserId())){
                JSONObject msgObj=new JSONObject();
                msgObj.put("assgine",currentUser.getUsername());
                msgObj.put("assgineId",currentUser.getUserId());
                msgObj.put("doType",taskInfo.getSubmitType());
                msgObj.put("time", DateUtils.formatDateTime(new Date()));
                msgObj.put("msg",taskInfo.getSubmitComments());
                msgObj.put("files",taskInfo.getCommentDetails());
                historyCommentImpl.setMessage(msgObj.toString());
                hcId=historyCommentImpl.getId();
            }
        }
        // Detailed comments are linked to the rewritten history comment through hcId.
        if(StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())){
            wfInfoManager.doCommentDetail(tableCode,dynaBean.getStr(pkName),dynaBean.getStr("SY_PIID"),task.getId(),deployTask.getType(),taskInfo.getSubmitType(),taskInfo.getCommentDetails(),hcId);
        }
        //收集尚未办理的子任务办理人
        List<String> currentAssgines=new ArrayList<String>();
        for (Task t : subAllTasks) {
            if(StringUtil.isEmpty(t.getFormResourceName())){
                String assgine=t.getAssignee();
                if(StringUtil.isNotEmpty(assgine)){
                    assgine=assgine.substring(0,assgine.lastIndexOf("_"+"batchtask"));
                }
                currentAssgines.add(assgine);
            }
        }
        //处理串行任务的发消息，后续任务
        if(batchTaskInfo != null && batchTaskInfo.getSort() && currentAssgines.size()>1){
            //判断发送给下一个串行的人
            if(currentAssgines.size()>1){
                for(int index = 0;index<batchTaskInfo.getUserIds().length;index++){
                    if(currentUser.getUserId().equals(batchTaskInfo.getUserIds()[index])){
                        currentAssgines=new ArrayList<String>();
                        currentAssgines.add(batchTaskInfo.getUserIds()[index+1]);
                        break;
                    }
                }
            }
        }
        return ArrayUtils.getArray(currentAssgines);
    }
    /**
     * 新增批任务的子任务
     */
    private void doAssigneeBatchTask(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,Task newTask,String[] assigneeArray,String[] assigneeNameArray,List<String> taskMsgs,Map<String,String> preapprovInfo,BatchTaskInfo batchTaskInfo){
        createSubTask(newTask,assigneeArray,"client","batchtask",new HashSet<String>(),null,null);

        //同步修改历史数据
        for(int index=0;index<assigneeArray.length;index++){
            taskService.addTaskComment(newTask.getId(),"");
        }
        List<HistoryComment> historyComments=taskService.getTaskComments(newTask.getId());
        for(int index=0;index<historyComments.size();index++){
            HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl)(historyComments.get(index));
            if(StringUtil.isNotEmpty(historyCommentImpl.getMessage())){
                historyCommentImpl.setUserId(newTask.getId()+"_"+"batchtask");
                continue;
            }
            historyCommentImpl.setUserId(assigneeArray[index]+"_"+"batchtask");
            JSONObject msgObj=new JSONObject();
            msgObj.put("assgine",assigneeNameArray[index]);
            msgObj.put("assgineId",assigneeArray[index]);
            msgObj.put("doType","no");
            msgObj.put("time", "");
            msgObj.put("msg","");
            msgObj.put("files","[]");
            historyCommentImpl.setMessage(msgObj.toString());
        }
        // In ordered mode only the first configured user is pending and named in the message.
        if(batchTaskInfo.getSort()){
            taskService.assignTask(newTask.getId(),batchTaskInfo.getUserIds()[0]);
            preapprovInfo.put(batchTaskInfo.getUserIds()[0], batchTaskInfo.getUserNames()[0]);
            taskMsgs.add(newTask.getActivityName()+"("+batchTaskInfo.getUserNames()[0]+")");
        }else{
            // Unordered: all members are assignees and pending users at once.
            taskService.assignTask(newTask.getId(), StringUtil.buildSplitString(assigneeArray, ","));
            taskMsgs.add(newTask.getActivityName()+"("+StringUtil.buildSplitString(assigneeNameArray, ",")+")");
            for(int index=0;index<assigneeArray.length;index++){
                preapprovInfo.put(assigneeArray[index], assigneeNameArray[index]);
            }
        }
    }

    /**
     * Allot: like doApprove, but the task leaves through the submit type and then the ALLOT_TASK
     * relay is completed towards "to_" plus the client's target node; the new tasks are then
     * assigned by doSubmitTaskAssgine. For a batch node doProBatchTask returns at once for
     * to_allot, so member results are not recorded.
     */
    @Override
    public void doPreStepAllot(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String jumpTaskName, Boolean returnInfo){
        String tableCode=processInfo.getTableCode();
        String pkName=processInfo.getPkCode();
        String piid="";
        Set<String> portalUserIds=new HashSet<String>();
        piid=dynaBean.getStr("SY_PIID");
        String batchStr="";
        Map<String,String> approvedInfo=new HashMap<String,String>();
        Map<String,String> preapprovInfo=new HashMap<String,String>();
        List<String> taskMsgs=new ArrayList<String>();

        // SUBMIT_BEFORE events, and later SUBMIT_AFTER, are the same ones a normal submit runs.
        List<EventInfo> eventInfos=deployTask.getEvents("SUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo,eventInfos, tableCode, dynaBean,taskInfo);
            //如果使用自定义按钮时，可能回修改当前DynaBean中的内容
            dynaBean=serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        boolean doNextTask=true;
        boolean batchTask=false;
        if("batchtask".equals(deployTask.getType())){
            //处理批任务对象
            batchStr=(String) executionService.getVariable(piid, "PI_BATCH");
            BatchTaskInfo batchTaskInfo= wfInfoManager.buildBatchInfo(deployTask, batchStr);
            doProBatchTask(processInfo,deployTask,task,currentUser,taskInfo,dynaBean,batchTaskInfo);
            // The batch task is completed only when the target is another node.
            if(!taskInfo.getTargerTaskName().equals(deployTask.getName())){
                taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
                doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
            }
            batchTask=true;
        }else{
            taskService.addTaskComment(taskInfo.getTaskId(),taskInfo.getSubmitComments());
            taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
            //添加审批意见详情
            if(StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())){
                wfInfoManager.doCommentDetail(processInfo.getTableCode(),dynaBean.getStr(pkName),piid,taskInfo.getTaskId(),deployTask.getType(),taskInfo.getSubmitType(),taskInfo.getCommentDetails(),"");
            }
            doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
        }

        // The relay task must exist unassigned after completion; otherwise the call throws with
        // the piid and inputs.
        Task entrustTask=findActivityTask(piid, "ALLOT_TASK", false);
        if(entrustTask==null){
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_ALLOT_NOTASK_EROOR,new Object[]{piid,taskInfo,dynaBean,currentUser});
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // Example: target "Check" leaves the relay through "to_Check".
        taskService.completeTask(entrustTask.getId(), "to_"+taskInfo.getTargerTaskName());

        eventInfos=deployTask.getEvents("SUBMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo,eventInfos, tableCode, dynaBean,taskInfo);
            //如果使用自定义按钮时，可能回修改当前DynaBean中的内容
            dynaBean=serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());

        ProcessInstanceQuery piQuery=executionService.createProcessInstanceQuery();
        // Null here means the instance ended, which doSubmitTaskAssgine handles.
        ProcessInstance pi=piQuery.processInstanceId(piid).uniqueResult();

        List<Task> tasks=new ArrayList<Task>();

        // Assigns new tasks using the client's assignees keyed by target name, merges variables
        // and saves the row.
        doSubmitTaskAssgine(processInfo, pi,approvedInfo,preapprovInfo,taskMsgs,tasks,batchStr,batchTask,doNextTask,deployTask,taskInfo,returnObj,task,dynaBean,currentUser,returnInfo);
        //设置返回业务数据
        if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
            dynaBean=serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for(String preapprovUserId:preapprovInfo.keySet()){
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")){
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(),processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        wfMessageManager.sendWfMsg(processInfo,taskMsgs,tasks,dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),preapprovInfo.keySet(),deployTask,taskInfo.getSubmitType(),taskInfo.getSubmitComments(),currentUser,dynaBean);
        returnObj.put("bean", dynaBean.getValues());
    }
    /**
     * Jump to any node: same order as doPreStepAllot but through the JUMP_TASK relay. Because the
     * submit type is to_jump, doSubmitTaskAssgine does not add the current user as a
     * replaced-assignee of the new tasks.
     */
    @Override
    public void doPreStepJump(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String jumpTaskName, Boolean returnInfo){
        String tableCode=processInfo.getTableCode();
        String pkName=processInfo.getPkCode();
        String piid="";
        piid=dynaBean.getStr("SY_PIID");
        Set<String> portalUserIds=new HashSet<String>();
        String batchStr="";
        Map<String,String> approvedInfo=new HashMap<String,String>();
        Map<String,String> preapprovInfo=new HashMap<String,String>();
        List<String> taskMsgs=new ArrayList<String>();

        List<EventInfo> eventInfos=deployTask.getEvents("SUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo,eventInfos, tableCode, dynaBean,taskInfo);
            //如果使用自定义按钮时，可能回修改当前DynaBean中的内容
            dynaBean=serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        boolean doNextTask=true;
        boolean batchTask=false;
        // Batch members' results are recorded first; the batch task completes only when the target
        // is another node.
        if("batchtask".equals(deployTask.getType())){
            //处理批任务对象
            batchStr=(String) executionService.getVariable(piid, "PI_BATCH");
            BatchTaskInfo batchTaskInfo= wfInfoManager.buildBatchInfo(deployTask, batchStr);
            doProBatchTask(processInfo,deployTask,task,currentUser,taskInfo,dynaBean,batchTaskInfo);
            if(!taskInfo.getTargerTaskName().equals(deployTask.getName())){
                taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
                doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
            }
            batchTask=true;
        }else{
            taskService.addTaskComment(taskInfo.getTaskId(),taskInfo.getSubmitComments());
            taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
            //添加审批意见详情
            if(StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())){
                wfInfoManager.doCommentDetail(processInfo.getTableCode(),dynaBean.getStr(pkName),piid,taskInfo.getTaskId(),deployTask.getType(),taskInfo.getSubmitType(),taskInfo.getCommentDetails(),"");
            }
            doEndChildProcess(dynaBean, deployTask, processInfo, currentUser);
        }

        // The relay exists only if the definition routes the jump through it.
        Task entrustTask=findActivityTask(piid, "JUMP_TASK", false);
        if(entrustTask==null){
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_JUMP_NOTASK_EROOR,new Object[]{piid,taskInfo,dynaBean,currentUser});
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // Leaves the relay through "to_" plus the client's target node.
        taskService.completeTask(entrustTask.getId(), "to_"+taskInfo.getTargerTaskName());

        eventInfos=deployTask.getEvents("SUBMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo,eventInfos, tableCode, dynaBean,taskInfo);
            //如果使用自定义按钮时，可能回修改当前DynaBean中的内容
            dynaBean=serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());

        ProcessInstanceQuery piQuery=executionService.createProcessInstanceQuery();
        ProcessInstance pi=piQuery.processInstanceId(piid).uniqueResult();

        List<Task> tasks=new ArrayList<Task>();

        // Assignment, variable merges, status and the save are shared with submit.
        doSubmitTaskAssgine(processInfo, pi,approvedInfo,preapprovInfo,taskMsgs,tasks,batchStr,batchTask,doNextTask,deployTask,taskInfo,returnObj,task,dynaBean,currentUser,returnInfo);
        //设置返回业务数据
        if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
            dynaBean=serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for(String preapprovUserId:preapprovInfo.keySet()){
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")){
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(),processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        wfMessageManager.sendWfMsg(processInfo,taskMsgs,tasks,dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),preapprovInfo.keySet(),deployTask,taskInfo.getSubmitType(),taskInfo.getSubmitComments(),currentUser,dynaBean);
        returnObj.put("bean", dynaBean.getValues());
    }

    /**
     * Reject to an earlier node chosen by configuration or by the client. REJECT_BEFORE events
     * run, the target's previous handler is read from history, child processes are reset, the task
     * completes through to_reject and then the ENTRUST_TRANSMIT_TASK relay is completed towards
     * the target. New tasks go to that previous handler; batch nodes get fresh sub-tasks for the
     * users found.
     */
    @Override
    public void doPreStepReject(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String rejectTaskName, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        Set<String> portalUserIds = new HashSet<>();
        String piid = dynaBean.getStr("SY_PIID");
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        //退回前事件
        List<EventInfo> eventInfos = deployTask.getEvents("REJECT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // A target sent by the client wins over the configured reject nodes passed in.
        if (StringUtil.isNotEmpty(taskInfo.getTargerTaskName())) {
            rejectTaskName = taskInfo.getTargerTaskName();
        }
        //获得目标节点的处理人列表
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        // The handler who last worked on the target node, as comma-separated ids.
        String rejectAssignee = wfHistoryManager.buildRejectInfo(historyLogs, rejectTaskName).getRejectAssignee();
        //调用子流程事件
        doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
        List<DynaBean> rejectUsers = userManager.getUserByIds(rejectAssignee);
        // Batch nodes save their snapshot to PI_HISTORY and record the current user's result
        // before leaving.
        if ("batchtask".equals(deployTask.getType())) {
            JSONObject hisotryInfo = buildHistoryTask(processInfo, deployTask, task, currentUser, dynaBean);
            String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
            JSONObject historyValues = new JSONObject();
            if (StringUtil.isNotEmpty(historyStr)) {
                historyValues = JSONObject.fromObject(historyStr);
            }
            historyValues.put(task.getActivityName(), hisotryInfo);
            executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
            doProBatchTask(processInfo, deployTask, task, currentUser, taskInfo, dynaBean, null);
        } else {
            // Non-batch: taken by the current user, comment attached and details recorded under
            // the to_transmit code.
            taskService.assignTask(task.getId(), currentUser.getUserId());
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
            if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
                wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_transmit", taskInfo.getCommentDetails(), "");
            }
        }
        //完成当前任务
        taskService.completeTask(taskInfo.getTaskId(), "to_reject");
        //完成任务，到达中转节点
        org.jbpm.api.task.Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_REJECT_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        //完成任务，到达退回节
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        // Example: target "Draft" leaves the relay through "to_Draft".
        taskService.completeTask(entrustTask.getId(), "to_" + rejectTaskName);
        eventInfos = deployTask.getEvents("REJECT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //根据不同退回方式，重新rejectAssignee的代办
        TaskQuery tq = taskService.createTaskQuery();
        tq.unassigned();
        tq.processInstanceId(dynaBean.getStr("SY_PIID"));
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        List<org.jbpm.api.task.Task> list = tq.unassigned().list();
        List<org.jbpm.api.task.Task> tasks = new ArrayList<>();
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        if (null != list && 0 != list.size()) {
            dynaBean.setStr("SY_AUDFLAG", "WAIT");
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "WAIT");
            returnObj.put("audFlag", "WAIT");
            //用于加载页面数据
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            String countersignInfoStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
            String batchStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_BATCH");
            for (org.jbpm.api.task.Task newTask : list) {
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
                // All new tasks start with the reject assignee; batch nodes then get their members
                // from doAssigneeBatchTask.
                taskService.assignTask(newTask.getId(), rejectAssignee);
                if ("batchtask".equals(nodeInfo.getType())) {
                    String[] assigneeArray = ArrayUtils.getBeanFieldArray(rejectUsers, "USERID");
                    String[] assigneeNameArray = ArrayUtils.getBeanFieldArray(rejectUsers, "USERNAME");
                    BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(nodeInfo, batchStr);
                    doAssigneeBatchTask(processInfo, nodeInfo, newTask, assigneeArray, assigneeNameArray, taskMsgs, preapprovInfo, batchTaskInfo);
                } else {
                    DynaBean rejectUser = rejectUsers.get(0);
                    taskMsgs.add(newTask.getActivityName() + "(" + rejectUser.getStr("USERNAME") + ")");
                    tasks.add(newTask);
                    preapprovInfo.put(rejectUser.getStr("USERID"), rejectUser.getStr("USERNAME"));
                    // Marked new unless the reject user is the current user and page data is
                    // returned.
                    if (!(rejectUser.getStr("USERID", "").equals(currentUser.getUserId()) && returnInfo)) {
                        wfInfoManager.setTaskNew(newTask, rejectUser.getStr("USERID"));
                    }
                    // The withdraw user of the new node's configured predecessors becomes a
                    // replaced-assignee participant.
                    String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, nodeInfo.getBeforeTaskNames()).getWithdrawAssignee();
                    if (StringUtil.isNotEmpty(withdrawAssgine)) {
                        taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
                    }
                }
                //设置字段信息
                wfEventManager.doSetTaskField(processInfo.getTaskNode(newTask.getName()).getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
                if (nodeInfo.getWarnInfos().size() > 0) {
                    wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                }
            }
            // The status and row are saved only when new tasks exist.
            setCurrentTask(tasks, dynaBean);
            returnObj.put("piid", dynaBean.getStr("SY_PIID"));
            dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
            dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
            JSONObject lastSubmitObj = new JSONObject();
            lastSubmitObj.put("userName", currentUser.getUsername());
            lastSubmitObj.put("userId", currentUser.getUserId());
            lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
            lastSubmitObj.put("comment", taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            dynaBean.set("SY_WARNFLAG", "0");
            dynaBean = serviceTemplate.update(dynaBean);
            if (returnInfo) {
                wfInfoManager.buildLoadInfo(list, currentUser, piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
            }
        }
        // Common tail: view reload, portal push, after-hook, bean, messages.
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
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
        //流程流转后置事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * 退回，返回第一节点进行处理
     *
     * @param processInfo
     * @param deployTask
     * @param taskInfo
     * @param returnObj
     * @param task
     * @param dynaBean
     * @param currentUser
     * @param rollBackTaskName
     * @param returnInfo
     */
    private void doReturnback(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, String rollBackTaskName, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        Set<String> portalUserIds = new HashSet<>();
        String piid = dynaBean.getStr("SY_PIID");
        //第一节点
        String firstNodeName = processInfo.getFirstTaskNode();
        TaskNodeInfo firstNodeInfo = processInfo.getTaskNode(firstNodeName);
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        List<org.jbpm.api.task.Task> tasks = new ArrayList<>();
        //调用子流程事件
        doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
        //退回前事件
        List<EventInfo> eventInfos = deployTask.getEvents("ROLLBACK_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // A batch node saves its snapshot to PI_HISTORY and records the current user's result
        // before leaving.
        if ("batchtask".equals(deployTask.getType())) {
            JSONObject hisotryInfo = buildHistoryTask(processInfo, deployTask, task, currentUser, dynaBean);
            String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
            JSONObject historyValues = new JSONObject();
            if (StringUtil.isNotEmpty(historyStr)) {
                historyValues = JSONObject.fromObject(historyStr);
            }
            historyValues.put(task.getActivityName(), hisotryInfo);
            executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
            doProBatchTask(processInfo, deployTask, task, currentUser, taskInfo, dynaBean, null);
        } else {
            // Only the comment and comment details are recorded here.
            taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
            if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
                wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_returnback", taskInfo.getCommentDetails(), "");
            }
        }
        //完成当前任务，到达中转节点
        taskService.completeTask(taskInfo.getTaskId(), "to_returnback");
        // The relay must exist unassigned after completion; otherwise the call throws.
        org.jbpm.api.task.Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_ROLLBACK_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        //完成任务，到达返回第一节
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        // Example: a first node named "Apply" is reached through "to_Apply".
        taskService.completeTask(entrustTask.getId(), "to_" + firstNodeInfo.getName());
        //查找到返回第一节点的任务
        org.jbpm.api.task.Task newTask = findActivityTask(piid, firstNodeInfo.getName(), false);
        //获取流程启动人，强制退回到第一节点
        String firstAssgine = (String) executionService.getVariable(piid, "PI_OWNER");
        taskService.assignTask(newTask.getId(), firstAssgine);
        // The mark is skipped when the current user equals the client's assignee id and page data
        // is returned.
        if (!(currentUser.getUserId().equals(taskInfo.getAssigeeId()) && returnInfo)) {
            wfInfoManager.setTaskNew(newTask, firstAssgine);
        }
        // The starter's name is looked up only when PI_OWNER is set; otherwise no pending user or
        // message is recorded.
        if (StringUtil.isNotEmpty(firstAssgine)) {
            DynaBean u = userManager.getUserById(firstAssgine);
            preapprovInfo.put(firstAssgine, u.getStr("USERNAME"));
            taskMsgs.add(newTask.getActivityName() + "(" + u.getStr("USERNAME") + ")");
            tasks.add(newTask);
        }
        eventInfos = deployTask.getEvents("ROLLBACK_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // Status is WAIT and the row is saved on every path through this method.
        setCurrentTask(tasks, dynaBean);
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
        dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
        JSONObject lastSubmitObj = new JSONObject();
        lastSubmitObj.put("userName", currentUser.getUsername());
        lastSubmitObj.put("userId", currentUser.getUserId());
        lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
        lastSubmitObj.put("comment", taskInfo.getSubmitComments());
        dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
        dynaBean.set("SY_WARNFLAG", "0");
        dynaBean = serviceTemplate.update(dynaBean);
        // emptyPDID false is always put here, while page data is loaded only when requested.
        returnObj.put("emptyPDID", false);
        if (returnInfo) {
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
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
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }


	/**
	 * Withdraw: the current user takes the work back. WITHDRAW events run around completion with
	 * the submit type (to_withdraw, possibly a transition doSubmit just built), and every new task
	 * is assigned to the current user. Unlike other handlers, SY_LASTFLOWUSER is filled from the
	 * withdraw users found in history, not from the previous pending users.
	 */
	@Override
	public void doWithdraw(ProcessInfo processInfo, TaskNodeInfo deployTask,
			TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj,
			DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
		// 撤回节点
		Set<String> portalUserIds = new HashSet<String>();
		String tableCode = processInfo.getTableCode();
		String pkName = processInfo.getPkCode();
		// History is read before completion and reused for each new node's predecessor.
		List<HistoryActivityInstance> historyLogs = wfHistoryManager
				.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
		List<EventInfo> eventInfos = deployTask.getEvents("WITHDRAW_BEFORE");
		Map<String, String> approvedInfo = new HashMap<String, String>();
		Map<String, String> preapprovInfo = new HashMap<String, String>();
		// 处理子流程
		doCallChildProcess(dynaBean, deployTask, processInfo, currentUser);
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo,
					deployTask.getEvents("WITHDRAW_BEFORE"), tableCode,
					dynaBean, taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		// 待办转已办
		if ("batchtask".equals(deployTask.getType())) {
			doProBatchTask(processInfo, deployTask, task, currentUser,
					taskInfo, dynaBean, null);
		} else {
			taskService.assignTask(task.getId(), currentUser.getUserId());
			// 添加意见内容
			taskService.addTaskComment(taskInfo.getTaskId(),
					taskInfo.getSubmitComments());
			if (StringUtil.isNotEmpty(taskInfo.getCommentDetails())
					&& !"[]".equals(taskInfo.getCommentDetails())) {
				// 添加个性化意见
				wfInfoManager.doCommentDetail(tableCode,
						dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"),
						taskInfo.getTaskId(), deployTask.getType(),
						taskInfo.getSubmitType(),
						taskInfo.getCommentDetails(), "");
			}
		}
		approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
		taskService.completeTask(taskInfo.getTaskId(),
				taskInfo.getSubmitType());
		eventInfos = deployTask.getEvents("WITHDRAW_AFTER");
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos,
					tableCode, dynaBean, taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		TaskQuery tq = this.taskService.createTaskQuery();
		tq.unassigned();
		tq.processInstanceId(dynaBean.getStr("SY_PIID"));
		List<Task> list = tq.unassigned().list();
		String piOwner = (String) executionService.getVariable(
				dynaBean.getStr("SY_PIID"), "PI_OWNER");
		String countersignInfoStr = (String) executionService.getVariable(
				dynaBean.getStr("SY_PIID"), "PI_COUNTERSIGN");
		List<String> taskMsgs = new ArrayList<String>();
		List<Task> tasks = new ArrayList<Task>();
		List<String> lastFlowUsers = new ArrayList<String>();
		List<String> lastFlowUserIds = new ArrayList<String>();
		// 删除当前任务的提醒
		if (deployTask.getWarnInfos().size() > 0) {
			wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
		}
		// Status WAIT is set only when at least one new task exists.
		for (Task newTask : list) {
			dynaBean.setStr("SY_AUDFLAG", "WAIT");
			returnObj.put("audFlag", "WAIT");
			taskService.assignTask(newTask.getId(), currentUser.getUserId());
			taskMsgs.add(newTask.getActivityName() + "("
					+ currentUser.getUsername() + ")");
			tasks.add(newTask);
			preapprovInfo.put(currentUser.getUserId(),
					currentUser.getUsername());
			// The new task is marked new only when no page data is returned.
			if (!returnInfo) {
				wfInfoManager.setTaskNew(newTask, currentUser.getUserId());
			}
			TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
			// The predecessor actually taken is chosen from history, then its withdraw user is
			// looked up.
			String beforeTaskName = wfHistoryManager.getRollBackTaskName(
					historyLogs, nodeInfo.getBeforeTaskNames());
			String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(
					historyLogs, beforeTaskName).getWithdrawAssignee();
			if (StringUtil.isNotEmpty(withdrawAssgine)) {
				taskService.addTaskParticipatingUser(newTask.getId(),
						withdrawAssgine, "replaced-assignee");
				// The name comes from the current user when the ids match, otherwise from a user
				// lookup.
				if (withdrawAssgine.equals(currentUser.getUserId())) {
					lastFlowUsers.add(currentUser.getUsername());
					lastFlowUserIds.add(currentUser.getUserId());
				} else {
					DynaBean endUser = userManager.getUserById(withdrawAssgine);
					lastFlowUsers.add(endUser.getStr("USERNAME"));
					lastFlowUserIds.add(endUser.getStr("USERID"));
				}
			}
			if (nodeInfo.getWarnInfos().size() > 0) {
				wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask,
						nodeInfo, taskInfo.getSubmitType(),
						taskInfo.getSubmitComments(), currentUser, dynaBean);
			}
			wfEventManager.doSetTaskField(processInfo.getTaskNode(
					newTask.getName()).getFieldsConfig(), dynaBean,
					buildEventInfo(taskInfo, dynaBean));
		}
		setCurrentTask(tasks, dynaBean);
		returnObj.put("piid", dynaBean.getStr("SY_PIID"));
		// The withdraw users gathered above, joined with commas.
		dynaBean.set("SY_LASTFLOWUSER",
				StringUtil.buildSplitString(ArrayUtils.getArray(lastFlowUsers),
						","));
		dynaBean.set(
				"SY_LASTFLOWUSERID",
				StringUtil.buildSplitString(
						ArrayUtils.getArray(lastFlowUserIds), ","));
		JSONObject lastSubmitObj = new JSONObject();
		lastSubmitObj.put("userName", currentUser.getUsername());
		lastSubmitObj.put("userId", currentUser.getUserId());
		lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
		lastSubmitObj.put("comment", taskInfo.getSubmitComments());
		dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
		// The current user becomes both approved and pending.
		dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
		dynaBean.set("SY_WARNFLAG", "0");
		dynaBean = serviceTemplate.update(dynaBean);
		if (returnInfo) {
			wfInfoManager.buildLoadInfo(list, currentUser, piOwner,
					countersignInfoStr, processInfo, dynaBean, returnObj);
		}
		if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
			dynaBean = serviceTemplate.selectOneByPk(
					processInfo.getViewTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}

		portalUserIds.add(currentUser.getUserId());
		for (String preapprovUserId : preapprovInfo.keySet()) {
			portalUserIds.add(preapprovUserId);
		}
		for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "")
				.split(",")) {
			portalUserIds.add(approvedUserId);
		}
		for (String userId : portalUserIds) {
			portalManager.push(userId, new String[] { "WF" },
					new String[] { PushAct.ALL });
		}
		wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo,
				deployTask, taskInfo, tasks, currentUser, dynaBean);
		returnObj.put("bean", dynaBean.getValues());
		wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,
				dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),
				preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(),
				taskInfo.getSubmitComments(), currentUser, dynaBean);
	}

	/**
	 * Entrust: the node is re-created for another user. The task completes through to_entrust, the
	 * ENTRUST_TRANSMIT_TASK relay is completed back to the same node, and the new copy is assigned
	 * to the client's assignee id. The current user is added to the new copy as an "owner"
	 * participant, the predecessor's withdraw user as a replaced-assignee.
	 */
	@Override
	public void doEntrust(ProcessInfo processInfo, TaskNodeInfo deployTask,
			TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj,
			DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
		// 任务委派
		String tableCode = processInfo.getTableCode();
		String pkName = processInfo.getPkCode();
		String piid = dynaBean.getStr("SY_PIID");
		Set<String> portalUserIds = new HashSet<String>();
		Map<String, String> approvedInfo = new HashMap<String, String>();
		Map<String, String> preapprovInfo = new HashMap<String, String>();
		List<String> taskMsgs = new ArrayList<String>();
		List<Task> tasks = new ArrayList<Task>();
		// 前置事件
		List<EventInfo> eventInfos = deployTask.getEvents("ENTRUST_BEFORE");
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos,
					tableCode, dynaBean, taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		// 添加意见内容
		taskService.addTaskComment(taskInfo.getTaskId(),
				taskInfo.getSubmitComments());
		// Completion comes before the relay lookup, so the relay task exists when it is queried.
		taskService.completeTask(taskInfo.getTaskId(), "to_entrust");
		if (StringUtil.isNotEmpty(taskInfo.getCommentDetails())
				&& !"[]".equals(taskInfo.getCommentDetails())) {
			// 添加个性化意见
			wfInfoManager.doCommentDetail(tableCode,
					dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"),
					taskInfo.getTaskId(), deployTask.getType(), "to_entrust",
					taskInfo.getCommentDetails(), "");
		}
		Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK",
				false);
		if (entrustTask == null) {
			throw new PlatformException("寻找中转节点失败，请查看原因!",
					PlatformExceptionEnum.JE_WF_ENTRUST_NOTASK_EROOR, new Object[] {
					piid, taskInfo, dynaBean, currentUser });
		}
		// 删除当前任务的提醒
		if (deployTask.getWarnInfos().size() > 0) {
			wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
		}
		taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
		approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
		taskService.completeTask(entrustTask.getId(),
				"to_" + deployTask.getName());
		// The unassigned copy of the same node created by the relay completion.
		Task newTask = findActivityTask(piid, deployTask.getName(), false);
		List<HistoryActivityInstance> historyLogs = wfHistoryManager
				.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
		String beforeTaskName = wfHistoryManager.getRollBackTaskName(
				historyLogs, deployTask.getBeforeTaskNames());
		String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(
				historyLogs, beforeTaskName).getWithdrawAssignee();
		if (StringUtil.isNotEmpty(withdrawAssgine)) {
			taskService.addTaskParticipatingUser(newTask.getId(),
					withdrawAssgine, "replaced-assignee");
		}
		taskService.assignTask(newTask.getId(), taskInfo.getAssigeeId());
		// Not marked new when the current user entrusts to themselves and page data is returned.
		if (!(currentUser.getUserId().equals(taskInfo.getAssigeeId()) && returnInfo)) {
			wfInfoManager.setTaskNew(newTask, taskInfo.getAssigeeId());
		}
		preapprovInfo
				.put(taskInfo.getAssigeeId(), taskInfo.getAssigeeName());
		taskMsgs.add(newTask.getActivityName() + "("
				+ taskInfo.getAssigeeName() + ")");
		tasks.add(newTask);
		taskService.addTaskParticipatingUser(newTask.getId(),
				currentUser.getUserId(), "owner");
		// Node info is read by the new task's name; it decides warnings below.
		TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getName());
		eventInfos = deployTask.getEvents("ENTRUST_AFTER");
		if (eventInfos != null && eventInfos.size() > 0) {
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos,
					tableCode, dynaBean, taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(tableCode,
					dynaBean.getStr(pkName));
		}
		setCurrentTask(tasks, dynaBean);
		// The row is saved on every path, after the ENTRUST_AFTER events.
		dynaBean.setStr("SY_AUDFLAG", "WAIT");
		returnObj.put("audFlag", "WAIT");
		dynaBean.set("SY_LASTFLOWUSER",
				dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
		dynaBean.set("SY_LASTFLOWUSERID",
				dynaBean.getStr("SY_PREAPPROVUSERS", ""));
		JSONObject lastSubmitObj = new JSONObject();
		lastSubmitObj.put("userName", currentUser.getUsername());
		lastSubmitObj.put("userId", currentUser.getUserId());
		lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
		lastSubmitObj.put("comment", taskInfo.getSubmitComments());
		dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
		dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
		dynaBean.set("SY_WARNFLAG", "0");
		dynaBean = serviceTemplate.update(dynaBean);
		returnObj.put("emptyPDID", false);
		if (nodeInfo.getWarnInfos().size() > 0) {
			wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask,
					nodeInfo, taskInfo.getSubmitType(),
					taskInfo.getSubmitComments(), currentUser, dynaBean);
		}
		// Page data is loaded only on request, after emptyPDID false is put.
		if (returnInfo) {
			wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName),
					currentUser, returnObj);
		}
		if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
			dynaBean = serviceTemplate.selectOneByPk(
					processInfo.getViewTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		// 通知流程相关人员刷新门户
		portalUserIds.add(currentUser.getUserId());
		for (String preapprovUserId : preapprovInfo.keySet()) {
			portalUserIds.add(preapprovUserId);
		}
		for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "")
				.split(",")) {
			portalUserIds.add(approvedUserId);
		}
		for (String userId : portalUserIds) {
			portalManager.push(userId, new String[] { "WF" },
					new String[] { PushAct.ALL });
		}
		wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo,
				deployTask, taskInfo, tasks, currentUser, dynaBean);
		returnObj.put("bean", dynaBean.getValues());
		wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,
				dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),
				preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(),
				taskInfo.getSubmitComments(), currentUser, dynaBean);
	}

    /**
     * Recalls an entrusted task: it is assigned to the current user, completed through
     * to_callentrust, the ENTRUST_TRANSMIT_TASK relay is completed back to the same node, and the
     * new copy goes to the current user. SY_LASTFLOWUSER takes the predecessor's withdraw user, or
     * stays empty when none is found. Only ENTRUST_AFTER events are invoked here.
     */
    @Override
    public void doCallEntrust(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> portalUserIds = new HashSet<>();
        List<EventInfo> eventInfos = deployTask.getEvents("ENTRUST_BEFORE");
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        taskService.assignTask(taskInfo.getTaskId(), currentUser.getUserId());
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_callentrust");
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName),
                    dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(),
                    deployTask.getType(),
                    "to_entrust", taskInfo.getCommentDetails(), "");
        }
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName),
                    dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(),
                    deployTask.getType(),
                    "to_callentrust", taskInfo.getCommentDetails(), "");
        }
        // Unassigned relay after completion; null means the path is not modelled and the call
        // throws.
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_CALLENTRUST_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        taskService.completeTask(entrustTask.getId(), "to_" + deployTask.getName());
        // The new copy of the same node, created by the relay completion.
        Task newTask = findActivityTask(piid, deployTask.getName(), false);
        List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
        String beforeTaskName = wfHistoryManager.getRollBackTaskName(historyLogs,
                deployTask.getBeforeTaskNames());
        String withdrawAssgine = wfHistoryManager.buildWithdrawInfo(historyLogs, beforeTaskName)
                .getWithdrawAssignee();
        String lastFlowUser = "";
        String lastFlowUserId = "";
        // The withdraw user becomes a replaced-assignee participant and the last-flow user; a
        // missing user record leaves the fields empty.
        if (StringUtil.isNotEmpty(withdrawAssgine)) {
            taskService.addTaskParticipatingUser(newTask.getId(), withdrawAssgine, "replaced-assignee");
            if (withdrawAssgine.equals(currentUser.getUserId())) {
                lastFlowUser = currentUser.getUsername();
                lastFlowUserId = currentUser.getUserId();
            } else {
                DynaBean endUser = userManager.getUserById(withdrawAssgine);
                if (endUser != null) {
                    lastFlowUser = endUser.getStr("USERNAME");
                    lastFlowUserId = endUser.getStr("USERID");
                }
            }
        }
        preapprovInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskMsgs.add(newTask.getActivityName() + "(" + currentUser.getUsername() + ")");
        tasks.add(newTask);
        taskService.assignTask(newTask.getId(), currentUser.getUserId());//处理人为当前人员
        // Marked new only when no page data is returned.
        if (!returnInfo) {
            wfInfoManager.setTaskNew(newTask, currentUser.getUserId());
        }
        // Node info by activity name decides whether warnings are created.
        TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        eventInfos = deployTask.getEvents("ENTRUST_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        setCurrentTask(tasks, dynaBean);// 设置当前任务名称
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        dynaBean.set("SY_LASTFLOWUSER", lastFlowUser);
        dynaBean.set("SY_LASTFLOWUSERID", lastFlowUserId);
        JSONObject lastSubmitObj = new JSONObject();//存放最后一步审批的信息
        lastSubmitObj.put("userName", currentUser.getUsername());
        lastSubmitObj.put("userId", currentUser.getUserId());
        lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
        lastSubmitObj.put("comment", taskInfo.getSubmitComments());
        dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);//重新设置审批人信息
        dynaBean.set("SY_WARNFLAG", "0");
        // The row is saved on every path.
        dynaBean = serviceTemplate.update(dynaBean);
        if (nodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(),
                    taskInfo.getSubmitComments(), currentUser, dynaBean);
        }
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        // 如果设置视图表的情况
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(),
                    dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //向相关人员推送待办统计信息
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
        /*
         * 执行相关的后置服务
         */
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo,
                deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks,
                dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),
                preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(),
                taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * Transmit: the same node is forwarded to the client's assignee. TRANSMIT events run around
     * the step; the task is taken by the current user and completed through to_transmit, the relay
     * returns to this node, and the new copy is assigned to the chosen user with the current user
     * as a replaced-assignee participant.
     */
    @Override
    public void doTransmit(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> portalUserIds = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        List<EventInfo> eventInfos = deployTask.getEvents("TRANSMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        taskService.assignTask(taskInfo.getTaskId(), currentUser.getUserId());
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_transmit");
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_transmit", taskInfo.getCommentDetails(), "");
        }
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_TRANSMIT_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        taskService.completeTask(entrustTask.getId(), "to_" + deployTask.getName());
        // The new unassigned copy of the same node; the relay completion must have created it.
        Task newTask = findActivityTask(piid, deployTask.getName(), false);
        preapprovInfo.put(taskInfo.getAssigeeId(), taskInfo.getAssigeeName());
        taskMsgs.add(newTask.getActivityName() + "(" + taskInfo.getAssigeeName() + ")");
        tasks.add(newTask);
        taskService.assignTask(newTask.getId(), taskInfo.getAssigeeId());//处理人为转发人员
        //转发给自己且需要返回信息时，不再生成新任务数据
        if (!currentUser.getUserId().equals(taskInfo.getAssigeeId()) || !returnInfo) {
            wfInfoManager.setTaskNew(newTask, taskInfo.getAssigeeId());
        }
        TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        taskService.addTaskParticipatingUser(newTask.getId(), currentUser.getUserId(), "replaced-assignee");
        eventInfos = deployTask.getEvents("TRANSMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        // Old warnings are removed after the AFTER events and new ones created for the copy.
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        if (nodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        }
        setCurrentTask(tasks, dynaBean);//设置当前任务
        dynaBean.setStr("SY_AUDFLAG", "WAIT");//设置审批状态
        returnObj.put("audFlag", "WAIT");
        dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
        dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
        JSONObject lastSubmitObj = new JSONObject();//存放最后一步审批的信息
        lastSubmitObj.put("userName", currentUser.getUsername());
        lastSubmitObj.put("userId", currentUser.getUserId());
        lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
        lastSubmitObj.put("comment", taskInfo.getSubmitComments());
        dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);//重新设置审批人信息
        dynaBean.set("SY_WARNFLAG", "0");
        // Saved on every path, with status WAIT.
        dynaBean = serviceTemplate.update(dynaBean);
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        // 如果设置视图表的情况
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        //向相关人员推送待办统计信息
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
        //执行相关的后置服务
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * Circular: forwards the same node to the client's assignee like transmit, but runs no events,
     * does not take the task first and adds no participant. The task completes through
     * to_circular, then the relay goes back to the same node.
     */
    @Override
    public void doCircular(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        Set<String> portalUserIds = new HashSet<>();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        //审核完当前用户id
        Map<String, String> approvedInfo = new HashMap<>();
        //即将审核当前单据的用户ID
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();

        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        // Completed before the relay lookup so the relay exists.
        taskService.completeTask(taskInfo.getTaskId(), "to_circular");

        //寻找中转节点任务
        Task entrustTask = findActivityTask(piid, "ENTRUST_TRANSMIT_TASK", false);
        // Detailed comments are recorded before the relay check, so they are kept even if the call
        // then throws.
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), deployTask.getType(), "to_circular", taskInfo.getCommentDetails(), "");
        }
        if (entrustTask == null) {
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_CIRCULAR_NOTASK_EROOR, new Object[]{piid, taskInfo, dynaBean, currentUser});
        }
        //签收自动流转任务，修改任务办理人为自己
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
        //设置审核通过人
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        taskService.completeTask(entrustTask.getId(), "to_" + deployTask.getName());
        Task newTask = findActivityTask(piid, deployTask.getName(), false);
        // The new copy goes to the chosen user.
        taskService.assignTask(newTask.getId(), taskInfo.getAssigeeId());
        // Not marked new when sending to oneself while page data is returned.
        if (!currentUser.getUserId().equals(taskInfo.getAssigeeId()) || !returnInfo) {
            wfInfoManager.setTaskNew(newTask, taskInfo.getAssigeeId());
        }
        preapprovInfo.put(taskInfo.getAssigeeId(), taskInfo.getAssigeeName());
        taskMsgs.add(newTask.getActivityName() + "(" + taskInfo.getAssigeeName() + ")");
        tasks.add(newTask);
        if (deployTask.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        TaskNodeInfo nodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        if (nodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, nodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        }
        this.setCurrentTask(tasks, dynaBean);
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        //设置最后流转人员和流转信息
        dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
        dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
        JSONObject lastSubmitObj = new JSONObject();
        lastSubmitObj.put("userName", currentUser.getUsername());
        lastSubmitObj.put("userId", currentUser.getUserId());
        lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
        lastSubmitObj.put("comment", taskInfo.getSubmitComments());
        dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
        dynaBean = this.doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
        dynaBean.set("SY_WARNFLAG", "0");
        // Saved on every path.
        dynaBean = serviceTemplate.update(dynaBean);
        returnObj.put("emptyPDID", false);
        if (returnInfo) {
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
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
        //融入自定义提交任务
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * Round: circulates the task to readers without completing it. An empty assignee id puts an
     * error in returnObj and returns. For each reader a sub-task with assignee
     * "<currentUserId>_<readerId>_ROUND" and a "viewer" participation is created, its placeholder
     * comment is filled, and the readers are appended to the task description and marked as new.
     * The business row is not saved here.
     */
    @Override
    public void doRound(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        //即将办理任务的用户ID
        Set<String> preapprovInfo = new HashSet<>();
        //当前用户和抄送人需要更新消息数
        Set<String> portalUserIds = new HashSet<>();

        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        if (StringUtil.isEmpty(taskInfo.getAssigeeId())) {
            returnObj.put("error", "传入传阅人失败!");
            return;
        }
        List<EventInfo> eventInfos = deployTask.getEvents("ROUND_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //生成子任务
        String[] assigneeArray = taskInfo.getAssigeeId().split(",");
        Set<String> roundedUsers = new HashSet<>();
        // The exclusion set is empty, so every listed reader gets a sub-task.
        Set<Task> subTasks = createSubTask(task, assigneeArray, "viewer", "ROUND", roundedUsers, currentUser, null);
        // One empty comment per created sub-task; these are the comments without a user id
        // collected next.
        for (Integer i = 0; i < subTasks.size(); i++) {
            taskService.addTaskComment(task.getId(), "");
        }
        // Comments with an empty user id are taken in list order and paired with sub-tasks in set
        // iteration order below.
        List<HistoryComment> historyComments = taskService.getTaskComments(task.getId());
        List<HistoryCommentImpl> newHistoryContents = new ArrayList<>();
        for (Integer i = 0; i < historyComments.size(); i++) {
            HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComments.get(i);
            if (StringUtil.isEmpty(historyCommentImpl.getUserId())) {
                newHistoryContents.add(historyCommentImpl);
            }
        }
        // createSubTask added participations with user "<sourceId>_<readerId>"; they are split so
        // the source becomes the group id and the reader the user id. Example: "u1_u9" gives group
        // u1 and user u9. Ids are expected to contain no underscore.
        Set<ParticipationImpl> parts = task.getAllParticipants();
        for (ParticipationImpl part : parts) {
            String userId = part.getUserId();
            if (userId.indexOf("_") != -1) {
                part.setGroupId(userId.split("_")[0]);
                part.setUserId(userId.split("_")[1]);
            }
        }

        // The message names the current user for the circulated task.
        taskMsgs.add(task.getActivityName() + "(" + currentUser.getUsername() + ")");
        tasks.add(task);
        Integer i = 0;
        for (Task subTask : subTasks) {
            String userId = subTask.getAssignee();
            // The reader id is the middle part. Example: "u1_u9_ROUND" gives "u9".
            userId = userId.split("_")[1];
            TaskImpl subTaskImpl = (TaskImpl) subTask;
            // "to_notake" marks a round sub-task not yet acknowledged; doTakeRound replaces it
            // with to_takeround.
            subTaskImpl.setFormResourceName("to_notake");
            JSONObject roundObj = null;
            HistoryCommentImpl historyCommentImpl = newHistoryContents.get(i);
            historyCommentImpl.setUserId(subTaskImpl.getAssignee());
            historyCommentImpl.setTime(new Date());
            DynaBean user = userManager.getUserById(userId);
            roundObj = new JSONObject();
            roundObj.put("user", user.getStr("USERNAME"));
            roundObj.put("userId", user.getStr("USERID"));
            roundObj.put("sourceUser", currentUser.getUserId());
            roundObj.put("doType", "no");
            roundObj.put("files", "[]");
            roundObj.put("msg", "");
            roundObj.put("time", "");
            // The placeholder records reader, source user and doType "no" until the reader
            // acknowledges.
            historyCommentImpl.setMessage(roundObj.toString());
            preapprovInfo.add(userId);
            i++;
        }
        // The task description collects readers still to see it; new readers are appended to any
        // stored list.
        String newAssgines = StringUtil.getDefaultValue(task.getDescription(), "");
        String assgines = StringUtil.buildSplitString(ArrayUtils.getArray(preapprovInfo), ",");
        if (StringUtil.isNotEmpty(newAssgines)) {
            newAssgines = newAssgines + "," + assgines;
        } else {
            newAssgines = assgines;
        }
        // The current user's id is removed from the list when no page data is returned or when the
        // id is not in the list.
        if (!returnInfo || newAssgines.indexOf(currentUser.getUserId()) == -1) {
            newAssgines = StringUtil.replaceSplit(newAssgines.replaceAll(currentUser.getUserId(), ""));
        }
        // Marks the task new for the collected readers.
        wfInfoManager.setTaskNew(task, newAssgines);
        returnObj.put("audFlag", "WAIT");
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        eventInfos = deployTask.getEvents("ROUND_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo) {
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        // Messages go to the readers, passed as the id set.
        wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo, deployTask, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * Acknowledges a round. The reader's sub-task is found by assignee "<userId>_ROUND", or
     * "<roundUserId>_<userId>_ROUND" when the source user is given, and gets to_takeround, the
     * comment and the current time. The matching "viewer" participation is flagged handled, the
     * placeholder comment becomes doType "yes", and the reader is removed from the task
     * description. No row save and no messages happen here.
     */
    @Override
    public void doTakeRound(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        Set<String> portalUserIds = new HashSet<>();
        String roundUserId = "";
        if (StringUtil.isNotEmpty(taskInfo.getRoundUserId())) {
            roundUserId = taskInfo.getRoundUserId();
        }
        List<EventInfo> eventInfos = deployTask.getEvents("TAKEROUND_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        //即将办理单据的用户
        Set<String> preapprovInfo = new HashSet<>();
        List<String> taskMsgs = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        Set<Task> subTasks = task.getSubTasks();
        for (Task subTask : subTasks) {
            String subAssgineId = currentUser.getUserId() + "_" + "ROUND";
            if (StringUtil.isNotEmpty(roundUserId)) {
                subAssgineId = roundUserId + "_" + currentUser.getUserId() + "_" + "ROUND";
            }
            // Only the first matching sub-task is updated.
            if (subAssgineId.equals(subTask.getAssignee())) {
                TaskImpl subTaskImpl = (TaskImpl) subTask;
                subTaskImpl.setFormResourceName("to_takeround");
                subTaskImpl.setDescription(taskInfo.getSubmitComments());
                subTaskImpl.setDuedate(new Date());
                break;
            }
        }
        // With a source user, only the participation in that source's group is flagged; otherwise
        // the first viewer participation of this user.
        List<Participation> taskParticipations = taskService.getTaskParticipations(task.getId());
        for (Participation participation : taskParticipations) {
            if (StringUtil.isNotEmpty(roundUserId)) {
                if ("viewer".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId()) && roundUserId.equals(participation.getGroupId())) {
                    pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_='" + participation.getId() + "'");
                    break;
                }
            } else {
                if ("viewer".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId())) {
                    pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_='" + participation.getId() + "'");
                    break;
                }
            }
        }
        // The comment with the same composite id receives the acknowledgement JSON; hcId links the
        // detailed comments to it.
        List<HistoryComment> historyComments = taskService.getTaskComments(task.getId());
        String hcId = "";
        for (Integer i = 0; i < historyComments.size(); i++) {
            HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComments.get(i);
            String userId = historyCommentImpl.getUserId();
            String subAssgineId = currentUser.getUserId() + "_" + "ROUND";
            if (StringUtil.isNotEmpty(roundUserId)) {
                subAssgineId = roundUserId + "_" + currentUser.getUserId() + "_" + "ROUND";
            }
            if (subAssgineId.equals(userId)) {
                JSONObject roundObj = new JSONObject();
                roundObj.put("user", currentUser.getUsername());
                roundObj.put("userId", currentUser.getUserId());
                roundObj.put("sourceUser", roundUserId);
                roundObj.put("doType", "yes");
                roundObj.put("msg", taskInfo.getSubmitComments());
                roundObj.put("files", taskInfo.getCommentDetails());
                roundObj.put("time", DateUtils.formatDateTime(new Date()));
                hcId = historyCommentImpl.getId();
                historyCommentImpl.setMessage(roundObj.toString());
            }
        }
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), task.getId(), deployTask.getType(), "to_takeround", taskInfo.getCommentDetails(), hcId);
        }
        // The reader is removed from the description list and the rest are marked new; nothing
        // changes when the reader was not in the list.
        String assgines = StringUtil.getDefaultValue(task.getDescription(), "");
        if (assgines.indexOf(currentUser.getUserId()) != -1) {
            assgines = StringUtil.replaceSplit(assgines.replaceAll(currentUser.getUserId(), ""));
            wfInfoManager.setTaskNew(task, assgines);
        }
        List<String> userNames = new ArrayList<>();
        // The task's current assignees become the pending users and the names in the message.
        if (StringUtil.isNotEmpty(task.getAssignee())) {
            for (String userId : task.getAssignee().split(",")) {
                preapprovInfo.add(userId);
                DynaBean u = userManager.getUserById(userId);
                if (u != null) {
                    userNames.add(u.getStr("USERNAME"));
                }
            }
        }
        taskMsgs.add(task.getActivityName() + "(" + StringUtil.buildSplitString(ArrayUtils.getArray(userNames), ",") + ")");
        tasks.add(task);
        returnObj.put("audFlag", "WAIT");
        if (returnInfo) {
            returnObj.put("emptyPDID", false);
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkName), currentUser, returnObj);
        }
        eventInfos = deployTask.getEvents("TAKEROUND_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        portalUserIds.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo) {
            portalUserIds.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            portalUserIds.add(approvedUserId);
        }
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
    }

    /**
     * 提交发送给预定义节点
     */
    @Override
    public void doUserDiy(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        //预定义分配人员
        String diyAssgineId = processInfo.getAdminId();
        String diyAssgineName = processInfo.getAdminName();
        if (StringUtil.isEmpty(diyAssgineId) || "PROCESS_STARTED".equals(diyAssgineId)) {
            //启动流程的人
            String piOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
            DynaBean user = userManager.getUserById(piOwner);
            if (user != null) {
                diyAssgineId = user.getStr("USERID");
                diyAssgineName = user.getStr("USERNAME");
            }
        }
        if (StringUtil.isEmpty(diyAssgineId)) {
            throw new PlatformException("预定义的处理人未找到,请查看原因", PlatformExceptionEnum.JE_WF_DIYASSGINEE_NOUSER_EROOR, new Object[]{taskInfo, dynaBean});
        }
        // The snapshot lets doCallUserDiy rebuild the node when the handler sends the work back.
        JSONObject hisotryInfo = buildHistoryTask(processInfo, taskNodeInfo, task, currentUser, dynaBean);
        String historyStr = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY");
        JSONObject historyValues = new JSONObject();
        if (StringUtil.isNotEmpty(historyStr)) {
            historyValues = JSONObject.fromObject(historyStr);
        }
        historyValues.put(task.getActivityName(), hisotryInfo);
        executionService.setVariable(dynaBean.getStr("SY_PIID"), "PI_HISTORY", historyValues.toString());
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_userdiy");
        //找到用户分配任务的节点
        TaskImpl userAssgineTask = (TaskImpl) findActivityTask(piid, "USERDIY_TASK", false);
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkCode), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), taskNodeInfo.getType(), "to_circular", taskInfo.getCommentDetails(), "");
        }
        if (userAssgineTask == null) {
            throw new PlatformException("寻找预定义节点失败，请查看原因", PlatformExceptionEnum.JE_WF_DIYASSGINEE_NOTASK_EROOR, new Object[]{taskInfo, dynaBean});
        }
        taskService.assignTask(userAssgineTask.getId(), diyAssgineId);
        // The note {"task": node name, "next": successors} is kept in the form resource name;
        // doNextUserDiy reads its "task" key.
        JSONObject obj = new JSONObject();
        obj.put("task", taskNodeInfo.getName());
        obj.put("next", taskNodeInfo.getAfterTaskNames());
        userAssgineTask.setFormResourceName(obj.toString());
        preapprovInfo.put(diyAssgineId, diyAssgineName);
        msgContents.add("指定预定义(" + diyAssgineName + ")");
        tasks.add(userAssgineTask);
        if (taskNodeInfo.getWarnInfos().size() > 0) {
            wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
        }
        setCurrentTask(tasks, dynaBean);
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        // The approved map is empty, so only the pending list changes, to the handler.
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
        dynaBean.set("SY_WARNFLAG", "0");
        // Saved on every path.
        dynaBean = serviceTemplate.update(dynaBean);
        returnObj.put("emptyPDID", false);
        if (isReturn) {
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkCode), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        messageUser.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            messageUser.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            messageUser.add(approvedUserId);
        }
        for (String userId : messageUser) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //提交完成后，调用事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
        //发送消息提醒
        returnObj.put("bean", dynaBean.getValues());
        wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * 提交跳转
     */
    @Override
    public void doNextUserDiy(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        String diyObjStr = task.getFormResourceName();
        // The note written by doUserDiy; it must be JSON with a "task" key.
        JSONObject diyObj = JSONObject.fromObject(diyObjStr);
        String taskName = diyObj.getString("task");
        taskNodeInfo = processInfo.getTaskNode(taskName);
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<EventInfo> eventInfos = taskNodeInfo.getEvents("SUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkCode));
        }
        //设置决策分支
        if ("decision".equals(taskNodeInfo.getType())) {
            // The decision choice is stored before completion, as in doApprove.
            executionService.setVariable(piid, "PI_TARGER_TRANSITION", taskInfo.getTargerTransition());
        }
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_" + taskInfo.getTargerTaskName());
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(processInfo.getTableCode(), dynaBean.getStr(pkCode), piid, taskInfo.getTaskId(), taskNodeInfo.getType(), taskInfo.getSubmitType(), taskInfo.getCommentDetails(), "");
        }
        //结束子流程
        doEndChildProcess(dynaBean, taskNodeInfo, processInfo, currentUser);
        eventInfos = taskNodeInfo.getEvents("SUBMIT_AFTER");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
            dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkCode));
        }
        approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
        ProcessInstanceQuery piQuery = executionService.createProcessInstanceQuery();
        ProcessInstance pi = piQuery.processInstanceId(piid).uniqueResult();
        if ("fork".equals(taskNodeInfo.getType())) {
            //设置聚合等待数量
            executionService.setVariable(piid, taskNodeInfo.getName() + "_JOIN_SIZE", taskInfo.getTargerTaskName().split(",").length);
        }
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        // Called as a non-batch submit that should assign new tasks, with no stored batch string.
        doSubmitTaskAssgine(processInfo, pi, approvedInfo, preapprovInfo, msgContents, tasks, "", false, true, taskNodeInfo, taskInfo, returnObj, task, dynaBean, currentUser, isReturn);
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        messageUser.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            messageUser.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            messageUser.add(approvedUserId);
        }
        for (String userId : messageUser) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //提交完成后，调用事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
        //发送消息提醒
        wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
    }

    /**
     * 提交发送给流程
     */
    @Override
    public void doCallUserDiy(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        String targerTaskName = taskInfo.getTargerTaskName();
        taskService.addTaskComment(taskInfo.getTaskId(), taskInfo.getSubmitComments());
        taskService.completeTask(taskInfo.getTaskId(), "to_" + targerTaskName);
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            wfInfoManager.doCommentDetail(tableCode, dynaBean.getStr(pkCode), dynaBean.getStr("SY_PIID"), taskInfo.getTaskId(), taskNodeInfo.getType(), "to_circular", taskInfo.getCommentDetails(), "");
        }
        // The target's unassigned task must exist after completion; otherwise the call throws.
        Task newTask = findActivityTask(piid, targerTaskName, false);
        if (newTask == null) {
            throw new PlatformException("未找到活动节点[" + targerTaskName + "]", PlatformExceptionEnum.JE_WF_DIYASSGINEE_NOTASK_EROOR, new Object[]{taskInfo, dynaBean});
        }
        TaskNodeInfo newTaskNodeInfo = processInfo.getTaskNode(newTask.getActivityName());
        // The snapshot restores assignees, batch or countersign members, their results and
        // readers.
        doHistoryTask(processInfo, newTaskNodeInfo, (TaskImpl) newTask, currentUser, dynaBean, msgContents, preapprovInfo);
        setCurrentTask(tasks, dynaBean);
        dynaBean.setStr("SY_AUDFLAG", "WAIT");
        returnObj.put("audFlag", "WAIT");
        dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
        dynaBean.set("SY_WARNFLAG", "0");
        dynaBean = serviceTemplate.update(dynaBean);
        returnObj.put("emptyPDID", false);
        if (isReturn) {
            wfInfoManager.loadInfo(tableCode, dynaBean.getStr(pkCode), currentUser, returnObj);
        }
        if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
            dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
        }
        messageUser.add(currentUser.getUserId());
        for (String preapprovUserId : preapprovInfo.keySet()) {
            messageUser.add(preapprovUserId);
        }
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
            messageUser.add(approvedUserId);
        }
        for (String userId : messageUser) {
            portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
        }
        //提交完成后，调用事件
        wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
        returnObj.put("bean", dynaBean.getValues());
        //发送消息提醒
        wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
    }

    /**
     * 提交流程结束
     */
    @Override
    public void doEndProcess(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskInfo, TaskImpl task, JSONObject returnObj, DynaBean dynaBean, EndUser currentUser, Boolean isReturn) {
        String tableCode = processInfo.getTableCode();
        String pkCode = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        Set<String> messageUser = new HashSet<>();
        Map<String, String> approvedInfo = new HashMap<>();
        Map<String, String> preapprovInfo = new HashMap<>();
        List<String> msgContents = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
        //结束子流程
        doEndChildProcess(dynaBean, taskNodeInfo, processInfo, currentUser);
        approvedInfo.put(currentUser.getId(), currentUser.getUsername());
        taskService.assignTask(task.getId(), currentUser.getUserId());
        taskService.completeTask(taskInfo.getTaskId(), taskInfo.getSubmitType());
        ProcessInstanceQuery piQuery = executionService.createProcessInstanceQuery();
        ProcessInstance pi = piQuery.processInstanceId(piid).uniqueResult();
        // Null means the completion reached an end state.
        if (null == pi) {
            wfMessageManager.delWarnByPiid(piid);
            List<EventInfo> eventInfos = processInfo.getEvents("WF_ENDED");
            if (eventInfos != null && eventInfos.size() > 0) {
                wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
                dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkCode));
            }
            if (processInfo.getDiyEventInfos().size() > 0) {
                wfEventManager.doInvokeDiyEvent(processInfo.getDiyEventInfos(), tableCode, dynaBean, taskInfo);
            }
            dynaBean.setStr("SY_AUDFLAG", "ENDED");
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "ENDED");
            returnObj.put("audFlag", "ENDED");
            // The first end node is the default; with several, history names the one reached.
            TaskNodeInfo endTask = (TaskNodeInfo) processInfo.getEndTaskNodes().get(0);
            if (processInfo.getEndTaskNodes().size() > 1) {
                String endTaskName = wfHistoryManager.getProcessEndName(piid);
                endTask = processInfo.getEndTask(endTaskName);
            }
            wfEventManager.doSetTaskField(endTask.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
            dynaBean.set("SY_CURRENTTASK", "已结束");
            dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
            dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));
            JSONObject lastSubmitObj = new JSONObject();
            lastSubmitObj.put("userName", currentUser.getUsername());
            lastSubmitObj.put("userId", currentUser.getUserId());
            lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
            lastSubmitObj.put("comment", taskInfo.getSubmitComments());
            dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            dynaBean.set("SY_WARNFLAG", "0");
            dynaBean = serviceTemplate.update(dynaBean);
            if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), dynaBean.getStr(processInfo.getPkCode()));
                dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
            }
            messageUser.add(currentUser.getUserId());
            for (String preapprovUserId : preapprovInfo.keySet()) {
                messageUser.add(preapprovUserId);
            }
            for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
                messageUser.add(approvedUserId);
            }
            for (String userId : messageUser) {
                portalManager.push(userId, new String[]{"WF"}, new String[]{PushAct.ALL});
            }
            // The process log is written after the save so it holds the final approval fields.
            doProcessLog(processInfo, dynaBean);
            //提交完成后，调用事件
            wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
            //发送消息提醒
            wfMessageManager.sendWfMsg(processInfo, msgContents, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preapprovInfo.keySet(), taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
        } else {
            throw new PlatformException("流程未成功结束，请检查!", PlatformExceptionEnum.JE_WF_ENDPROCESS_EROOR, new Object[]{taskInfo, dynaBean});
        }

    }


    /**
     * Records one countersign vote and, once the vote decides the outcome, completes the parent
     * task. The voter's sub-task ("<userId>_countersign") gets the vote and comment; the progress
     * title and the voter's comment are rewritten. Then the tally decides: ONE_ASSGINE follows the
     * designated user; PROPORTION_YES compares passes over non-waived voters with the threshold;
     * OPINION_YES always takes the success path. While undecided, only the pending users are
     * updated.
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
        Set<Task> subAllTasks = superTask.getSubTasks();
        // The voter's sub-task; the rest of the method needs it to exist.
        for (Task subTask : subAllTasks) {
            if ((currentUser.getUserId() + "_" + "countersign").equals(subTask.getAssignee())) {
                task = (TaskImpl) subTask;
                break;
            }
        }
        // The voter's "client" participation is flagged handled in the database.
        List<Participation> taskParticipations = taskService.getTaskParticipations(superTask.getId());
        for (Participation participation : taskParticipations) {
            if ("client".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId())) {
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
        // An empty form resource name means this is the user's first vote; in ordered mode
        // messages are sent only then.
        if (StringUtil.isEmpty(task.getFormResourceName())) {
            firstDo = true;
        }
        // The vote (to_pass, to_nopass or to_waiverpass) is stored as the sub-task's form resource
        // name.
        task.setFormResourceName(taskInfo.getSubmitType());
        task.setDescription(taskInfo.getSubmitComments());
        String commentDetailId = "";
        if (StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())) {
            commentDetailId = wfInfoManager.doCommentDetail(tableCode
                    , dynaBean.getStr(pkName), dynaBean.getStr("SY_PIID"), task.getId() , taskNodeInfo.getType()
                    , taskInfo.getSubmitType() , taskInfo.getCommentDetails() , "");
        }
        // Only countersign sub-tasks are counted, so round sub-tasks on the same task do not
        // affect the tally.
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
        // The title comment ("<parentId>_countersign") is rebuilt with the new counts; the voter's
        // placeholder receives the vote JSON.
        for (HistoryComment historyComment : historyComments) {
            HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComment;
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
        // Tally: any sub-task without a vote leaves the countersign open. Under ONE_ASSGINE the
        // designated user's vote sets SUCCESS or FAILURE and ends it, unless the node requires all
        // votes. Under PROPORTION_YES with threshold 1 and not all votes required, one to_nopass
        // fails it at once. Other votes add to the pass or waiver counts.
        for (Task subTask : subTasks) {
            String subAssginee = subTask.getAssignee();
            // Strips the suffix. Example: "u3_countersign" gives "u3".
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

        // Early finish needs the pass share to be strictly above the threshold. Example: threshold
        // 0.5, 3 voters, no waivers, 2 passes: 2/3 = 0.67 ends it; 4 voters with 2 passes gives
        // 0.5 and stays open.
        if ("PROPORTION_YES".equals(countersignInfo.getCountersignType()) && passCount > 0) {
            Double proportion = MathExtend.divide(passCount, subTasks.size() - waiverPassCount, 2);
            if (!taskNodeInfo.getCountersignAll() && proportion > countersignInfo.getCountersignProportion()) {
                isEnd = true;
            }
        }
        // A decided PROPORTION_YES vote proceeds only while some voter did not waive; with all 3
        // of 3 waiving the denominator is 0 and the task stays open.
        if (isEnd && (!"PROPORTION_YES".equals(countersignInfo.getCountersignType()) || subTasks.size() - waiverPassCount != 0)) {
            i = 0;
            // All voters are recorded as approved, with names from the current user or a user
            // lookup.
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
            // The node's countersign transition config maps SUCCESS or FAILURE to a transition
            // name.
            if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
                transition = taskNodeInfo.getCountersignTranInfo(result).getTransition();
            } else if ("PROPORTION_YES".equals(countersignInfo.getCountersignType())) {
                // The final choice uses greater-or-equal. Example: threshold 0.5 with 2 of 4
                // passing finishes as SUCCESS once all have voted.
                if (subTasks.size() - waiverPassCount != 0) {
                    Double proportion = MathExtend.divide(passCount, subTasks.size() - waiverPassCount, 2);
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
            // A to_rollback outcome needs predecessors; the transition is built at run time when
            // it is not declared or there are several predecessors.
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
                dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
            }


            // Completes the parent countersign task through the chosen transition; the sub-tasks
            // are not completed one by one.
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
            // The instance ended: end events, ENDED status, end node fields, save, log and
            // end-node child processes.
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
                // The last-flow info names the previous pending users, not the voter, and carries
                // the transition as its code.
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
                // Assigns new unassigned tasks by node type, similar to doSubmitTaskAssgine but
                // without the client's assignee map: to_assignee, joint and the default case use
                // the assignee tree, countersign uses the client's settings or the tree, and a
                // rollback sends tasks to the history's rollback assignee.
                TaskQuery tq = taskService.createTaskQuery();
                tq.unassigned();
                tq.processInstanceId(dynaBean.getStr("SY_PIID"));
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
                        // to_assignee takes the first candidate of the tree; none is an error.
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
                            Set<Task> subAfterTasks = createSubTask(newTask, assigneeArray, "client", "countersign", new HashSet<>(), null, null);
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
                            submitInfo.setTargerTaskName(nodeInfo.getAfterTaskNames());
                            doApprove(processInfo, nodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                            doSubmitChildProcess(dynaBean, nodeInfo, processInfo, currentUser);
                            return;
                        } else {
                            // Any other node type must resolve to exactly one candidate; otherwise
                            // the call throws.
                            List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(dynaBean.getPkValue(), dynaBean.getStr("SY_PDID"), dynaBean.getStr("SY_PIID"), taskNodeInfo.getName(), nodeInfo.getName(), "{}", true, currentUser, new JSONObject());
                            if (assigneeList.size() != 1) {
                                throw new PlatformException("在任务【" + newTask.getName() + "】发现多个执行人，流程执行错误!", PlatformExceptionEnum.JE_WF_COUNTERSIGN_JOIN_MOREUSER_EROOR, new Object[]{assigneeList, taskInfo, dynaBean, currentUser});
                            }
                            taskService.assignTask(newTask.getId(), assigneeList.get(0).getNodeInfo());
                            preapprovInfo.put(assigneeList.get(0).getNodeInfo(), assigneeList.get(0).getText());
                            taskMsgs.add(newTask.getActivityName() + "(" + assigneeList.get(0).getText() + ")");
                            assgineUserIds.add(assigneeList.get(0).getNodeInfo());
                            tasks.add(newTask);
                        }

                        // Child processes configured on the new node are started.
                        doSubmitChildProcess(dynaBean, nodeInfo, processInfo, currentUser);

                        if (!"to_rollback".equals(transition)) {
                            taskService.addTaskParticipatingUser(newTask.getId(), "", "replaced-assignee");
                        }

                        wfEventManager.doSetTaskField(taskNodeInfo.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));

                        // Auto round uses the countersign node's round settings and readers for
                        // each new task.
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

                        // The current user is not marked as having new work.
                        if (assgineUserIds.contains(currentUser.getUserId())) {
                            assgineUserIds.remove(currentUser.getUserId());
                        }
                        wfInfoManager.setTaskNew(newTask, StringUtil.buildSplitString(ArrayUtils.getArray(assgineUserIds), ","));

                        if (taskNodeInfo.getWarnInfos().size() > 0) {
                            wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                        }
                    }
                    // Page data is built for all new tasks only when requested.
                    if (returnInfo) {
                        returnObj.put("piid", dynaBean.getStr("SY_PIID"));
                        wfInfoManager.buildLoadInfo(list, SecurityUserHolder.getCurrentUser(), piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
                    }
                }
                // Approved and pending fields, last-flow info and the save follow for the
                // not-ended branch.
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
            // Countersign still open: only pending users and the current user's approval are
            // updated, and the parent task stays open.
            List<Task> tks = new ArrayList<Task>();
            tks.add(superTask);
            i = 0;
            approvedInfo.put(currentUser.getUserId(), currentUser.getUsername());
            // Ordered: the pending list becomes every user up to and including the next one after
            // the voter. Example: order [u1,u2,u3] and voter u1 (index 0) give [u1,u2]; the
            // assignee becomes "u1,u2" and u2 is the message target. When the voter is last
            // nothing is reassigned.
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
                        // A message line is added for each user with the names filled so far.
                        taskMsgs.add(superTask.getActivityName() + "(" + StringUtil.buildSplitString(userNameArray, ",") + ")");
                        tasks.add(superTask);
                        i++;
                    }
                    preaUserId.add(userArrays[userArrays.length - 1]);
                    taskService.assignTask(superTask.getId(), StringUtil.buildSplitString(userArrays, ","));
                }
                // The after-hook and messages run only on the voter's first vote.
                if (firstDo) {
                    wfExecuteService.afterExecute(taskInfo.getSubmitType(), processInfo, taskNodeInfo, taskInfo, tasks, currentUser, dynaBean);
                    wfMessageManager.sendWfMsg(processInfo, taskMsgs, tasks, dynaBean.getStr("SY_APPROVEDUSERS", "").split(","), preaUserId, taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                }
            } else {
                // Unordered: every countersign user is pending, including those who already voted.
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
            // Saved with the new approved and pending lists on this path too.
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
                // Page data is built for the parent task alone.
                wfInfoManager.buildLoadInfo(tks, SecurityUserHolder.getCurrentUser(), piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
                returnObj.put("audFlag", "WAIT");
            }
        }

        returnObj.put("bean", dynaBean.getValues());
    }



	@Override
	/**
	 * 该方法用户任务签收
	 */
	public void takeTask(TaskSubmitInfo taskInfo, EndUser user, Boolean returnInfo, JSONObject returnObj) {
		if (StringUtil.isEmpty(taskInfo.getTaskId())) {
			returnObj.put("error", "节点信息传入错误!");
			return;
		}
		// 推送工具类所需参数
		Set<String> portalUserIds = new HashSet<>();
		/*
		 * JBPM识别的任务ID
		 */
		Task task = taskService.getTask(taskInfo.getTaskId());
		if (null == task) {
			returnObj.put("error", "此任务已完成");
			return;
		}
		// The assignee holds the comma list set when the task was shared. Example: "u1,u2" has 2
		// ids and can be claimed; "u1" means someone already took it.
		String[] assigneeIds = task.getAssignee().split(",");
		// 防止点击任务，任务已经被处理
		if (assigneeIds.length == 1) {
			DynaBean taskUser = userManager.getUserById(assigneeIds[0]);
			returnObj.put("error", "此任务已被" + taskUser.getStr("USERNAME") + "处理");
			return;
		}
		/*
		 * 节点关联的流程对象
		 */
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(taskInfo.getPdid());
		for (String assigneeId : assigneeIds) {
			taskService.removeTaskParticipatingUser(task.getId(), assigneeId, "candidate");
		}
		taskService.assignTask(task.getId(), user.getId());
		TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(task.getActivityName());
		List<String> taskMsgs = new ArrayList<>();
		List<Task> tasks = new ArrayList<>();
		Map<String, String> approvedInfo = new HashMap<>();
		/*
		 * 待审批人信息
		 */
		Map<String, String> preapprovInfo = new HashMap<>();
		preapprovInfo.put(user.getUserId(), user.getUsername());
		DynaBean dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), taskInfo.getBeanId());
		// Approved map is empty, so only the pending fields change, to the claimant.
		dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
		taskMsgs.add(task.getActivityName() + "(" + user.getUsername() + ")");
		tasks.add(task);
		/*
		 * 将任务提醒字段置回0
		 */
		dynaBean.set("SY_WARNFLAG", "0");
		dynaBean = serviceTemplate.update(dynaBean);
		List<EventInfo> eventInfos = taskNodeInfo.getEvents("TAKETASK");
		if (eventInfos != null && eventInfos.size() > 0) {
			// The claimant is copied into taskInfo so event handlers see who took the task.
			taskInfo.setAssigeeCode(user.getUserCode());
			taskInfo.setAssigeeName(user.getUsername());
			taskInfo.setAssigeeId(user.getUserId());
			wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, processInfo.getTableCode(), dynaBean,
					taskInfo);
			dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
		}
		// Marks the task new with an empty user list.
		wfInfoManager.setTaskNew(task, "");
		if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
			dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(),
					dynaBean.getStr(processInfo.getPkCode()));
			/*
			 * 视图数据补充业务表编码
			 */
			dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
		}
		portalUserIds.add(user.getUserId());
		for (String preapprovUserId : preapprovInfo.keySet()) {
			portalUserIds.add(preapprovUserId);
		}
		for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")) {
			portalUserIds.add(approvedUserId);
		}
		for (String userId : portalUserIds) {
			portalManager.push(userId, new String[] { "WF" }, new String[] { PushAct.ALL });
		}
		returnObj.put("bean", dynaBean.getValues());
		if (returnInfo) {
			returnObj.put("emptyPDID", false);
			wfInfoManager.loadInfo(processInfo.getTableCode(), taskInfo.getBeanId(), user, returnObj);
		}
		wfExecuteService.afterExecute("taketask", processInfo, taskNodeInfo, taskInfo, tasks, user, dynaBean);
	}

	/**
	 * Merges approval data into the row fields without saving. Ids in approvedInfo that
	 * SY_APPROVEDUSERS already holds are removed from the caller's map, and the rest are appended
	 * with their names. SY_PREAPPROVUSERS and SY_PREAPPROVUSERNAMES are replaced by preapprovInfo,
	 * in map order. Example: stored "u1" with approved {u1, u2} gives "u1,u2"; pending {u3} gives
	 * "u3".
	 */
	@Override
	public DynaBean doProcessApprovInfo(DynaBean dynaBean, Map<String, String> approvedInfo,
			Map<String, String> preapprovInfo) {
		String[] approvedInfos = dynaBean.getStr("SY_APPROVEDUSERS", "").split(",");
		/*
		 * 去掉业务数据中已记录的审核人
		 */
		for (String userId : approvedInfos) {
			if (StringUtil.isNotEmpty(userId)) {
				approvedInfo.remove(userId);
			}
		}
		String[] approvedInfoIds = new String[approvedInfo.size()];
		String[] approvedInfoNames = new String[approvedInfo.size()];
		Integer i = 0;
		// Ids and names are filled in the same key order, so index k of both arrays is the same
		// user.
		for (String key : approvedInfo.keySet()) {
			approvedInfoIds[i] = key;
			approvedInfoNames[i] = approvedInfo.get(key);
			i++;
		}
		i = 0;
		String[] preapprovInfoIds = new String[preapprovInfo.size()];
		String[] preapprovInfoNames = new String[preapprovInfo.size()];
		for (String key : preapprovInfo.keySet()) {
			preapprovInfoIds[i] = key;
			preapprovInfoNames[i] = preapprovInfo.get(key);
			i++;
		}
		// Nothing is appended when every approver was already recorded.
		if (approvedInfoIds.length > 0) {
			/*
			 * 将本次已审核人信息处理到业务数据中
			 */
			if (StringUtil.isNotEmpty(dynaBean.getStr("SY_APPROVEDUSERS"))) {
				dynaBean.set("SY_APPROVEDUSERS",
						dynaBean.getStr("SY_APPROVEDUSERS") + "," + StringUtil.buildSplitString(approvedInfoIds, ","));
				dynaBean.set("SY_APPROVEDUSERNAMES", dynaBean.getStr("SY_APPROVEDUSERNAMES") + ","
						+ StringUtil.buildSplitString(approvedInfoNames, ","));
			} else {
				dynaBean.set("SY_APPROVEDUSERS", StringUtil.buildSplitString(approvedInfoIds, ","));
				dynaBean.set("SY_APPROVEDUSERNAMES", StringUtil.buildSplitString(approvedInfoNames, ","));
			}
		}
		/*
		 * 将本次待审核人信息处理到业务数据中
		 */
		dynaBean.set("SY_PREAPPROVUSERS", StringUtil.buildSplitString(preapprovInfoIds, ","));
		dynaBean.set("SY_PREAPPROVUSERNAMES", StringUtil.buildSplitString(preapprovInfoNames, ","));
		return dynaBean;
	}

	/**
	 * 该方法主要是处理业务数据中的已审核人信息
	 * 
	 * @param dynaBean      业务数据对象
	 * @param currentUser   操作人
	 * @param preapprovInfo 待处理人内容
	 * @return 业务数据对象
	 */
	private DynaBean doBatchTaskApprovInfo(DynaBean dynaBean, EndUser currentUser, Map<String, String> preapprovInfo) {
		/*
		 * 这部分主要是将已审核人信息处理到业务数据中
		 */
		String[] approvedInfos = dynaBean.getStr("SY_APPROVEDUSERS", "").split(",");
		boolean have = false;
		// Exact id comparison on the split list.
		for (String userId : approvedInfos) {
			if (StringUtil.isNotEmpty(userId) && userId.equals(currentUser.getUserId())) {
				have = true;
			}
		}
		if (!have) {
			if (StringUtil.isNotEmpty(dynaBean.getStr("SY_APPROVEDUSERS"))) {
				dynaBean.set("SY_APPROVEDUSERS", dynaBean.getStr("SY_APPROVEDUSERS") + "," + currentUser.getUserId());
				dynaBean.set("SY_APPROVEDUSERNAMES",
						dynaBean.getStr("SY_APPROVEDUSERNAMES") + "," + currentUser.getUsername());
			} else {
				dynaBean.set("SY_APPROVEDUSERS", currentUser.getUserId());
				dynaBean.set("SY_APPROVEDUSERNAMES", currentUser.getUsername());
			}
		}
		for (String uId : preapprovInfo.keySet()) {
			// The presence test is indexOf on the joined string.
			if (StringUtil.isNotEmpty(dynaBean.getStr("SY_PREAPPROVUSERS"))
					&& dynaBean.getStr("SY_PREAPPROVUSERS").indexOf(uId) == -1) {
				dynaBean.set("SY_PREAPPROVUSERS", dynaBean.getStr("SY_PREAPPROVUSERS") + "," + uId);
				dynaBean.set("SY_PREAPPROVUSERNAMES", dynaBean.getStr("SY_PREAPPROVUSERNAMES") + "," + preapprovInfo.get(uId));
			} else if (StringUtil.isEmpty(dynaBean.getStr("SY_PREAPPROVUSERS"))) {
				dynaBean.set("SY_PREAPPROVUSERS", uId);
				dynaBean.set("SY_PREAPPROVUSERNAMES", preapprovInfo.get(uId));
			}
		}
		return dynaBean;
	}

	/**
	 * Maps target node name to the chosen ids and names. For a non-fork node there is one entry
	 * keyed by the whole target string, so a lookup by a new task's name finds it only when the
	 * target is that single name. For a fork, targets are split on commas and the ids and names on
	 * '#', paired by position; each list needs at least as many parts as targets. Example: targets
	 * "B,C", ids "u1,u2#u3" give B to "u1,u2" and C to "u3".
	 */
	private Map<String, Map<String, String>> buildSubmitAssgine(TaskSubmitInfo taskInfo, String taskType) {
		Map<String, Map<String, String>> maps = new HashMap<>();
		String taskNames = taskInfo.getTargerTaskName();
		String assgineNames = taskInfo.getAssigeeName();
		String assgineIds = taskInfo.getAssigeeId();
		if (!"fork".equalsIgnoreCase(taskType)) {
			Map<String, String> assgineMap = new HashMap<>();
			assgineMap.put("assgineName", assgineNames);
			assgineMap.put("assgineId", assgineIds);
			maps.put(taskNames, assgineMap);
		} else {
			String[] taskArray = taskNames.split(",");
			String[] assgineNameArray = assgineNames.split("#");
			String[] assgineIdArray = assgineIds.split("#");
			Integer i = 0;
			while (i < taskArray.length) {
				Map<String, String> assgineMap = new HashMap<>();
				assgineMap.put("assgineName", assgineNameArray[i]);
				assgineMap.put("assgineId", assgineIdArray[i]);
				maps.put(taskArray[i], assgineMap);
				++i;
			}
		}
		return maps;
	}

	/**
	 *
	 * @Description:为某一个任务添加子任务
	 *
	 * @param task
	 * @param participants    代办人列表，也可以是组的列表
	 * @param participantType 参与类型，jbpm会将代办人变成任务的参与者
	 * @param taskType        任务类型，拼接在子任务名称及责任人之后
	 * @param exludesUsers    排除列表（代办人_任务类型），此列表中的人员不创建子任务
	 * @param currentUser     当前用户（允许null）
	 * @param sourceUsers     与代办人一一对应的来源人员（允许null）
	 */
	@Override
	public Set<Task> createSubTask(Task task, String[] participants, String participantType, String taskType,
			Set<String> exludesUsers, EndUser currentUser, String[] sourceUsers) {
		// Creates the sub-tasks inside an environment opened on the engine and closed in finally,
		// even when creation fails.
		OpenTask openTask = (OpenTask) task;
		Set<Task> subTasks = new HashSet<>();
		EnvironmentImpl env = ((EnvironmentFactory) processEngine).openEnvironment();
		try {
			for (int i = 0; i < participants.length; i++) {
				// Each sub-task is named "<activity>_<participant>_<type>".
				String participant = participants[i];
				// 如果是跳过的人员，则不创建子任务
				if (exludesUsers.contains(participant + "_" + taskType)) {
					continue;
				}
				Task subTask = openTask.createSubTask(task.getActivityName() + "_" + participant + "_" + taskType);
				// 设置子任务的责任人
				if (sourceUsers != null) {
					subTask.setAssignee(sourceUsers[i] + "_" + participant + "_" + taskType);
				} else if (currentUser != null) {
					subTask.setAssignee(currentUser.getUserId() + "_" + participant + "_" + taskType);
				} else {
					subTask.setAssignee(participant + "_" + taskType);
				}
				subTasks.add(subTask);
				// The parent task gets a participation of the given type for
				// "<source>_<participant>", "<currentUserId>_<participant>" or the plain
				// participant, matching the assignee rules above.
				if (sourceUsers != null) {
					taskService.addTaskParticipatingUser(task.getId(), sourceUsers[i] + "_" + participant,
							participantType);
				} else if (currentUser != null) {
					taskService.addTaskParticipatingUser(task.getId(), currentUser.getUserId() + "_" + participant,
							participantType);
				} else {
					taskService.addTaskParticipatingUser(task.getId(), participant, participantType);
				}
			}

			/*
			 * 当任务类型为countersign的时候，具体的处理
			 */
			if ("countersign".equals(taskType)) {
				TaskImpl taskImpl = (TaskImpl) task;
				Set<ParticipationImpl> parts = taskImpl.getAllParticipants();
				for (ParticipationImpl part : parts) {
					part.setGroupId("countersign");
				}
			}
		} finally {
			env.close();
		}
		return subTasks;
	}

	/**
	 * 生成会签进度信息
	 * 
	 * @param countersignInfo
	 * @param subTasks
	 * @return
	 */
	private String buildCountersignMsg(CountersignInfo countersignInfo, Set<Task> subTasks) {
		// Builds the JSON progress title stored as the first comment of a countersign task. Votes
		// are read from the sub-tasks' form resource names; sub-tasks without a vote are skipped.
		// For ONE_ASSGINE the designated user's vote decides nowAssgineType (to_pass, to_nopass,
		// or "no" before they vote); for PROPORTION_YES nowProportion is the pass percentage over
		// non-waived votes, rounded to a whole number.
		StringBuffer msg = new StringBuffer();
		/*
		 * 选择了通过的人数
		 */
		Double passCount = 0.0;
		/*
		 * 选择了放弃的人数
		 */
		Double waiverPassCount = 0.0;

		/*
		 * 一人决定制才有用，记录负责人的处理结果是成功还是失败，按照任务的FormResourceName进行判断
		 */
		String result = "";
		for (Task subTask : subTasks) {
			if (!StringUtil.isNotEmpty(subTask.getFormResourceName())) {
				continue;
			}
			/*
			 * 一人决定制时，负责人的子任务决定处理结果
			 */
			if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())
					&& (countersignInfo.getCountersignAssgineId() + "_" + "countersign")
							.equals(subTask.getAssignee())) {
				if ("to_pass".equals(subTask.getFormResourceName())) {
					result = "SUCCESS";
				} else if ("to_nopass".equals(subTask.getFormResourceName())) {
					result = "FAILURE";
				} else {
					/*
					 * 如果既无同意的流转 又无拒绝的流转 那么记录此会签结果为失败
					 */
					result = "FAILURE";
				}
			} else {
				/*
				 * 此处主要统计通过及放弃的人数
				 */
				if ("to_pass".equals(subTask.getFormResourceName())) {
					passCount++;
				} else if ("to_waiverpass".equals(subTask.getFormResourceName())) {
					waiverPassCount++;
				}
			}
		}

		JSONObject msgObj = new JSONObject();
		msgObj.put("type", "title");
		msgObj.put("countersignType", countersignInfo.getCountersignType());
		msgObj.put("countersignAssgineName", countersignInfo.getCountersignAssgineName());
		msgObj.put("countersignAssgineId", countersignInfo.getCountersignAssgineId());
		// The threshold is shown as a percentage. Example: 0.6 gives "60".
		msgObj.put("countersignProportion", MathExtend.round((countersignInfo.getCountersignProportion() * 100) + "", 0));
		msgObj.put("nowProportion", MathExtend.round((countersignInfo.getCountersignProportion() * 100) + "", 0));

		msg.append(
				"<tr><td ColSpan=4 style='border-bottom:gray 1px solid;font-weight:bold;'>会签按照");
		String nowProportion = "0";
		String nowAssgineType = "no";
		if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
			msg.append("<font color=red>负责人决定制</font>,");
			msg.append("负责人为：<font color=red>" + countersignInfo.getCountersignAssgineName() + "</font>,处理状态：");
			if (StringUtil.isNotEmpty(result)) {
				if ("SUCCESS".equals(result)) {
					nowAssgineType = "to_pass";
				} else {
					nowAssgineType = "to_nopass";
				}

			} else {
				nowAssgineType = "no";
			}

		} else if ("PROPORTION_YES".equals(countersignInfo.getCountersignType())) {
			// Example: 3 sub-tasks, 1 waiver, 1 pass: 1 / (3 - 1) = 0.5, shown as "50". All waived
			// gives "0".
			if ((subTasks.size() - waiverPassCount) == 0) {
				nowProportion = "0";
			} else {
				nowProportion = MathExtend
						.round((MathExtend.divide(passCount, subTasks.size() - waiverPassCount, 2) * 100) + "", 0);
			}
		} else {
			msg.append("未知制度，请检查");
		}
		msgObj.put("nowProportion", nowProportion);
		msgObj.put("nowAssgineType", nowAssgineType);
		return msgObj.toString();
	}

	/**
	 * 并行任务解析
	 * 
	 * @param taskNodeInfo
	 * @param submitInfo
	 * @param forkValues
	 */
	private void buildForkInfo(TaskNodeInfo taskNodeInfo, TaskSubmitInfo submitInfo, JSONArray forkValues) {
		List<String> taskNames = new ArrayList<>();
		List<String> assgineNames = new ArrayList<>();
		List<String> assgineIds = new ArrayList<>();
		List<String> stopTaskNames = new ArrayList<>();
		JSONObject countersignInfos = new JSONObject();
		List<String> onlyTaskNames = new ArrayList<>();
		Integer i = 0;
		while (i < forkValues.size()) {
			JSONObject taskObj = forkValues.getJSONObject(i);
			String taskName = taskObj.getString("taskName");
			onlyTaskNames.add(taskName);
			String taskType = taskObj.getString("taskType");
			String doTask = taskObj.getString("doTask");
			if ("1".equals(doTask)) {
				taskNames.add(taskName);
				if ("countersign".equals(taskType)) {
					assgineIds.add("countersign");
					assgineNames.add(taskName);
					countersignInfos.put(taskName, taskObj.getJSONObject("countersignInfo"));
				} else {
					JSONObject assgineObj = taskObj.getJSONObject("assgineeInfo");
					String userIdsStr = assgineObj.getString("userIds");
					// A value starting with "[" is read as a JSON array. Example: ["u1","u2"]
					// gives "u1,u2".
					if (userIdsStr.startsWith("[")) {
						JSONArray userArray = assgineObj.getJSONArray("userIds");
						JSONArray userNameArray = assgineObj.getJSONArray("userNames");
						if (userArray != null && userArray.size() > 0) {
							String[] userIds = new String[userArray.size()];
							String[] userNames = new String[userNameArray.size()];
							for (int j = 0; j < userArray.size(); j++) {
								userIds[j] = userArray.getString(j);
								userNames[j] = userNameArray.getString(j);
							}
							assgineIds.add(StringUtil.buildSplitString(userIds, ","));
							assgineNames.add(StringUtil.buildSplitString(userNames, ","));
						}
					} else {
						assgineIds.add(assgineObj.getString("userIds"));
						assgineNames.add(assgineObj.getString("userNames"));
					}
				}
			} else {
				stopTaskNames.add(taskName);
			}
			i++;
		}
		/*
		 * 排除一些取消选择的任务，防止任务选择了叉掉了，在这儿将任务过滤掉
		 */
		for (String taskName : taskNodeInfo.getAfterTaskNames().split(",")) {
			if (!onlyTaskNames.contains(taskName)) {
				stopTaskNames.add(taskName);
			}
		}
		submitInfo.setAssigeeId(StringUtil.buildSplitString(ArrayUtils.getArray(assgineIds), "#"));
		submitInfo.setAssigeeName(StringUtil.buildSplitString(ArrayUtils.getArray(assgineNames), "#"));
		submitInfo.setTargerTaskName(StringUtil.buildSplitString(ArrayUtils.getArray(taskNames), ","));
		submitInfo.setStopTaskNames(StringUtil.buildSplitString(ArrayUtils.getArray(stopTaskNames), ","));

		// Countersign settings are set only when a selected branch is a countersign node;
		// doSubmitTaskAssgine then merges them into PI_COUNTERSIGN.
		if (countersignInfos.size() > 0) {
			submitInfo.setCountersignInfos(countersignInfos.toString());
		}
	}

	/**
	 * 将TaskSubmitInfo转换为WfEventSubmitInfo
	 * 
	 * @param taskInfo
	 * @param dynaBean
	 * @return
	 */
	private WfEventSubmitInfo buildEventInfo(TaskSubmitInfo taskInfo, DynaBean dynaBean) {
		// Copies the submit fields event handlers and field settings read, including the current
		// task name set in doSubmit.
		WfEventSubmitInfo eventInfo = new WfEventSubmitInfo();
		eventInfo.setAssigeeCode(taskInfo.getAssigeeCode());
		eventInfo.setAssigeeId(taskInfo.getAssigeeId());
		eventInfo.setAssigeeName(taskInfo.getAssigeeName());
		eventInfo.setSubmitComments(taskInfo.getSubmitComments());
		eventInfo.setSubmitType(taskInfo.getSubmitType());
		eventInfo.setTargerTaskName(taskInfo.getTargerTaskName());
		eventInfo.setTargerTransition(taskInfo.getTargerTransition());
		eventInfo.setTaskId(taskInfo.getTaskId());
		eventInfo.setCurrentTaskName(taskInfo.getCurrentTaskName());
		return eventInfo;
	}

	@Override
	public Task findActivityTask(String piid, String taskName, Boolean haveAssigne) {
		// Finds one task of the instance by activity name. With haveAssigne false only unassigned
		// tasks match, which is how the relay tasks and freshly created tasks are found;
		// uniqueResult gives null when none matches.
		TaskQuery tq = taskService.createTaskQuery();
		if (!haveAssigne) {
			tq.unassigned();
		}
		tq.activityName(taskName);
		tq.processInstanceId(piid);
		return tq.uniqueResult();
	}
	@Override
	public void doProcessLog(ProcessInfo processInfo,DynaBean dynaBean) {
		// Builds one JE_CORE_PROCESSLOG row for a finished process: process and function identity,
		// end time, piid, pdid, table, primary key value, status and the approval fields. The
		// context text is the process display template filled from buildTemplateValues, or a fixed
		// sentence with the process name when no template is set.
		DynaBean processLog=new DynaBean("JE_CORE_PROCESSLOG", false);
		processLog.set("$PK_CODE$", "JE_CORE_PROCESSLOG_ID");
		processLog.set("PROCESSLOG_PROCESSNAME", processInfo.getProcessName());
		processLog.set("PROCESSLOG_PROCESSKEY", processInfo.getProcessKey());
		processLog.set("PROCESSLOG_ENDTIME", DateUtils.formatDateTime(new Date()));
		processLog.set("PROCESSLOG_FUNCNAME", processInfo.getFuncName());
		processLog.set("PROCESSLOG_FUNCCODE", processInfo.getFuncCode());
		processLog.set("PROCESSLOG_PIID", dynaBean.getStr("SY_PIID"));
		processLog.set("PROCESSLOG_PDID", processInfo.getProcessDefinitionId());
		processLog.set("PROCESSLOG_TABLECODE", processInfo.getTableCode());
		processLog.set("PROCESSLOG_PKVALUE", dynaBean.getPkValue());
		processLog.set("PROCESSLOG_AUDFLAG", dynaBean.getStr("SY_AUDFLAG"));
		processLog.set("SY_PREAPPROVUSERNAMES", dynaBean.getStr("SY_PREAPPROVUSERNAMES"));
		processLog.set("SY_APPROVEDUSERNAMES", dynaBean.getStr("SY_APPROVEDUSERNAMES"));
		processLog.set("SY_STARTEDUSERNAME", dynaBean.getStr("SY_STARTEDUSERNAME"));
		processLog.set("SY_STARTEDUSER", dynaBean.getStr("SY_STARTEDUSER"));
		processLog.set("SY_APPROVEDUSERS", dynaBean.getStr("SY_APPROVEDUSERS"));
		processLog.set("SY_PREAPPROVUSERS", dynaBean.getStr("SY_PREAPPROVUSERS"));
		// Fills the standard creation fields before the insert.
		serviceTemplate.buildModelCreateInfo(processLog);
		Map<String, Object> values=buildTemplateValues(processInfo, dynaBean);
		if(StringUtil.isNotEmpty(processInfo.getDisplayConfigInfo())){
			processLog.set("PROCESSLOG_CONTEXT", StringUtil.parseKeyWord(processInfo.getDisplayConfigInfo(), values.entrySet()));
		}else{
			processLog.set("PROCESSLOG_CONTEXT", "流程【"+processInfo.getProcessName()+"】已结束");
		}
		serviceTemplate.insert(processLog);
	}
	
	/**
	 * Rebuilds a node's task from the PI_HISTORY snapshot saved by buildHistoryTask. Returns early
	 * when no snapshot exists for this activity. Batch and countersign nodes get their sub-tasks
	 * back, with done members keeping their results, handled flags and filled comments; other
	 * nodes are assigned to all saved assignees; round readers are restored when the node has
	 * round settings. Pending users go into preapprovInfo and, for batch nodes, a message line
	 * into taskMsgs.
	 */
	public void doHistoryTask(ProcessInfo processInfo,TaskNodeInfo taskNodeInfo,TaskImpl  task,EndUser currentUser,DynaBean dynaBean,List<String> taskMsgs,Map<String, String> preapprovInfo) {
		//### 获取流程历史信息
		String piid = dynaBean.getStr("SY_PIID");
		String historyStr=(String) executionService.getVariable(piid, "PI_HISTORY");
		if(StringUtil.isEmpty(historyStr)) {
			return;
		}
		// The snapshot is keyed by activity name.
		JSONObject history=JSONObject.fromObject(historyStr);
		if(!history.containsKey(task.getActivityName())) {
			return;
		}
		JSONObject taskHistory=history.getJSONObject(task.getActivityName());
		JSONArray assgines=taskHistory.getJSONArray("assgines");
		
		String[] userIds=new String[assgines.size()];
		String[] userNames=new String[assgines.size()];
		List<String> nowAssgineIds=new ArrayList<String>();
		
		// The saved assignee list, as objects with "id" and "text".
		for(int i=0;i<assgines.size();i++) {
			JSONObject obj=assgines.getJSONObject(i);
			userIds[i]=obj.getString("id");
			userNames[i]=obj.getString("text");
		}
		
		//## 批量任务环节
		if("batchtask".equals(taskNodeInfo.getType())) {
			//读取批量信息
			JSONObject batchInfos= taskHistory.getJSONObject("batchInfos");
			JSONArray historys=taskHistory.getJSONArray("historys");
			
			String lastAssgineId="";
			String[] assgineUserIds=new String[historys.size()];
			List<String> nowTaskAssgineIds=new ArrayList<String>();
			List<String> nowTaskAssgineNames=new ArrayList<String>();
			
			Map<String,JSONObject> yesAssgines=new HashMap<String,JSONObject>();
			// Ordered batch: only the first member without a result becomes pending; members with
			// results before that point are also put in preapprovInfo. Unordered: every member
			// without a result is pending. Example: [u1 done, u2 no, u3 no] ordered gives assignee
			// "u1,u2" with u1 in preapprovInfo.
			for(int i=0;i<historys.size();i++) {
				JSONObject obj=historys.getJSONObject(i);
				String userId=obj.getString("assgineId");
				String userName=obj.getString("assgine");
				String doType=obj.getString("doType");
				//处理情况,如果为no则表示没有处理
				if("no".equals(doType)) {
					//如果按顺序处理,只取第一个未处理人
					if(batchInfos.getBoolean("sort")) {
						if(StringUtil.isEmpty(lastAssgineId)) {
							lastAssgineId=userId;
							nowAssgineIds.add(lastAssgineId);
							nowTaskAssgineIds.add(userId);
							nowTaskAssgineNames.add(userName);
						}
					}else {
						//不按顺序处理则全部放入
						nowAssgineIds.add(userId);
						nowTaskAssgineIds.add(userId);
						nowTaskAssgineNames.add(userName);
						preapprovInfo.put(userId, userName);
					}
				}else {
					if(batchInfos.getBoolean("sort")) {
						if(StringUtil.isEmpty(lastAssgineId)) {
							nowTaskAssgineIds.add(userId);
							nowTaskAssgineNames.add(userName);
							preapprovInfo.put(userId, userName);
						}else {
							nowTaskAssgineIds.add(userId);
							nowTaskAssgineNames.add(userName);
						}
					}else {
						nowTaskAssgineIds.add(userId);
						nowTaskAssgineNames.add(userName);
					}
					yesAssgines.put(userId+"_"+"batchtask", obj);
				}
				assgineUserIds[i]=userId;
			}
			
			//执行创建子任务
			Set<Task> subTasks=createSubTask(task,assgineUserIds, "client", "batchtask", new HashSet<String>(), null, null);
			
			// One empty comment per sub-task, filled in below from the saved history entries in
			// order.
			for (Task childTask : subTasks) {
				taskService.addTaskComment(task.getId(), "");
				TaskImpl subTaskImpl=(TaskImpl) childTask;
				// Members that had acted regain their result, a due date of now and their comment.
				if(yesAssgines.containsKey(subTaskImpl.getAssignee())) {
					JSONObject obj=yesAssgines.get(subTaskImpl.getAssignee());
					subTaskImpl.setFormResourceName(obj.getString("doType"));
					subTaskImpl.setDuedate(new Date());
					subTaskImpl.setDescription(obj.getString("msg"));
				}
			}
			
			//获取流转记录
			List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
			//获取审批人
			Set<ParticipationImpl> parts=task.getAllParticipants();
			List<String> handlerIds=new ArrayList<String>();
			// Participations without a group whose user had acted are flagged handled in one
			// update.
			for (ParticipationImpl part : parts) {
				if(!StringUtil.isEmpty(part.getGroupId())) {
					continue;
				}
				if(yesAssgines.containsKey(part.getUserId()+"_"+"batchtask")) {
					handlerIds.add(part.getId());
				}
			}
			
			if(handlerIds.size()>0) {
				pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_ IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(handlerIds))+")");
			}
			
			int index=0;
			// Comments with no user id are the placeholders just added; each takes the next saved
			// history entry.
			for (HistoryComment historyComment : historyComments) {
				HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl) historyComment;
				String userId=historyComment.getUserId();
				if(StringUtil.isEmpty(userId)) {
					JSONObject obj=historys.getJSONObject(index); 
					historyCommentImpl.setTime(new Date());
					historyCommentImpl.setUserId(obj.getString("assgineId")+"_"+"batchtask");
					historyCommentImpl.setMessage(obj.toString());
					index++;
				}
			}
			
			//修改当前任务的参与人
			taskService.assignTask(task.getId(), StringUtil.buildSplitString(ArrayUtils.getArray(nowTaskAssgineIds), ","));
			//收集审批名称
			taskMsgs.add(task.getActivityName()+"("+StringUtil.buildSplitString(ArrayUtils.getArray(nowTaskAssgineNames), ",")+")");
		}else if("countersign".equals(taskNodeInfo.getType())) {//## 会签环节
			// Countersign: only entries of type "user" are members; ordered mode keeps the first
			// unvoted member pending, unordered keeps all unvoted ones.
			JSONObject countersignInfos=taskHistory.getJSONObject("countersignInfos");
			JSONArray historys=taskHistory.getJSONArray("historys");
			
			String lastAssgineId="";
			String[] assgineUserIds=new String[historys.size()];
			List<String> noAssgineIds=new ArrayList<String>();
			List<String> noAssgineNames=new ArrayList<String>();
			
			Map<String,JSONObject> yesAssgines=new HashMap<String,JSONObject>();
			for(int i=0;i<historys.size();i++) {
				JSONObject obj=historys.getJSONObject(i);
				String type=obj.getString("type");
				if("user".equals(type)) {
					String userName=obj.getString("user");
					String userId=obj.getString("userId");
					String doType=obj.getString("doType");
					if("no".equals(doType)) {//如果等于no
						if(countersignInfos.getBoolean("countersignOrder")) {
							if(StringUtil.isEmpty(lastAssgineId)) {//按顺序会签只取第一个未处理人
								lastAssgineId=userId;
								nowAssgineIds.add(lastAssgineId);
								noAssgineIds.add(userId);
								noAssgineNames.add(userName);
							}
						}else {
							nowAssgineIds.add(userId);
							noAssgineIds.add(userId);
							noAssgineNames.add(userName);
						}
					}
					else {
						yesAssgines.put(userId+"_"+"countersign", obj);
					}
					assgineUserIds[i]=userId;
				}
			}
			
			// Sub-tasks are recreated with "viewer" participations, then one extra empty comment
			// is added before the per-sub-task comments.
			Set<Task> subTasks=createSubTask(task,assgineUserIds, "viewer", "countersign", new HashSet<String>(), null, null);
			taskService.addTaskComment(task.getId(), "");
			
			for (Task childTask : subTasks) {
				taskService.addTaskComment(task.getId(), "");
				TaskImpl subTaskImpl=(TaskImpl) childTask;
				if(yesAssgines.containsKey(subTaskImpl.getAssignee())) {
					JSONObject obj=yesAssgines.get(subTaskImpl.getAssignee());
					subTaskImpl.setFormResourceName(obj.getString("doType"));
					subTaskImpl.setDuedate(new Date());
					subTaskImpl.setDescription(obj.getString("msg"));
				}
			}
			
			//获取流转记录
			List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
			//获取审批人
			Set<ParticipationImpl> parts=task.getAllParticipants();
			List<String> handlerIds=new ArrayList<String>();
			for (ParticipationImpl part : parts) {
				// Only participations in the "countersign" group whose user had voted are flagged
				// handled.
				if("countersign".equals(part.getGroupId())) {
					if(yesAssgines.containsKey(part.getUserId()+"_"+"countersign")) {
						handlerIds.add(part.getId());
					}
				}
			}
			
			if(handlerIds.size()>0) {
				pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_ IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(handlerIds))+")");
			}
			int index=0;
			for (HistoryComment historyComment : historyComments) {
				HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl) historyComment;
				String userId=historyComment.getUserId();
				if(StringUtil.isEmpty(userId)) {
					JSONObject obj=historys.getJSONObject(index); 
					historyCommentImpl.setTime(new Date());
					historyCommentImpl.setUserId(obj.getString("userId")+"_"+"countersign");
					historyCommentImpl.setMessage(obj.toString());
					index++;
				}
			}
			//修改当前任务的参与人
			taskService.assignTask(task.getId(), StringUtil.buildSplitString(ArrayUtils.getArray(noAssgineIds), ","));
		}else {
			//指定审批人到任务上
			taskService.assignTask(task.getId(), StringUtil.buildSplitString(userIds, ","));
			for (String userId: userIds) {
				nowAssgineIds.add(userId);
			}
		}
		
		//处理传阅人
		if(taskNodeInfo.getRoundInfos().size()>0) {
			JSONArray rounds=taskHistory.getJSONArray("rounds");
			
			String[] roundUserIds=new String[rounds.size()];
			String[] sourceUserIds=new String[rounds.size()];
			Map<String,JSONObject> yesRounds=new HashMap<String,JSONObject>();
			
			for(int i=0;i<rounds.size();i++) {
				JSONObject obj=rounds.getJSONObject(i);
				String userId=obj.getString("userId");
				String sourceUser=obj.getString("sourceUser");
				String doType=obj.getString("doType");
				roundUserIds[i]=userId;
				sourceUserIds[i]=sourceUser;
				// Readers who had not acknowledged become pending; acknowledged ones are keyed
				// "<source>_<reader>_ROUND" to restore their state.
				if("no".equals(doType)) {
					nowAssgineIds.add(userId);
					preapprovInfo.put(userId, obj.getString("user"));
				}else {
					yesRounds.put(sourceUser+"_"+userId+"_"+"ROUND", obj);
				}
			}
			
			//创建新的任务
			Set<Task> subTasks=createSubTask(task,roundUserIds, "viewer", "ROUND", new HashSet<String>(), currentUser, sourceUserIds);
			
			for (Task childTask : subTasks) {
				taskService.addTaskComment(task.getId(), "");
				TaskImpl subTaskImpl=(TaskImpl) childTask;
				if(yesRounds.containsKey(subTaskImpl.getAssignee())) {
					JSONObject obj=yesRounds.get(subTaskImpl.getAssignee());
					subTaskImpl.setFormResourceName("to_takeround");
					subTaskImpl.setDuedate(new Date());
					subTaskImpl.setDescription(obj.getString("msg"));
				}
			}
			
			//获取当前任务的流转记录
			List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
			//获取审批人
			Set<ParticipationImpl> parts=task.getAllParticipants();
			List<String> handlerIds=new ArrayList<String>();
			// Participations are split into source group and reader, as in doRound, before
			// matching acknowledged readers.
			for (ParticipationImpl part : parts) {
				String userId=part.getUserId();
				if(userId.indexOf("_")!=-1){
					part.setGroupId(userId.split("_")[0]);
					part.setUserId(userId.split("_")[1]);
				}
				if(yesRounds.containsKey(part.getGroupId()+"_"+part.getUserId()+"_"+"ROUND")) {
					handlerIds.add(part.getId());
				}
			}
			
			if(handlerIds.size()>0) {
				pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_ IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(handlerIds))+")");
			}
			
			int index=0;
			for (HistoryComment historyComment : historyComments) {
				HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl) historyComment;
				String userId=historyComment.getUserId();
				if(StringUtil.isEmpty(userId)) {
					// Each placeholder comment takes the next saved round entry and its composite
					// user id.
					JSONObject obj=rounds.getJSONObject(index); 
					historyCommentImpl.setTime(new Date());
					historyCommentImpl.setUserId(obj.getString("sourceUser")+"_"+obj.getString("userId")+"_"+"ROUND");
					historyCommentImpl.setMessage(obj.toString());
					index++;
				}
			}
		}
	}
	

    /**
     * 构建任务的处理人、传阅、会签及批量任务历史信息
     */
    public JSONObject buildHistoryTask(ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskImpl task, EndUser currentUser,DynaBean dynaBean) {
        JSONObject returnObj=new JSONObject();
        JSONArray assgines=new JSONArray();
        JSONArray rounds=new JSONArray();
        JSONObject countersignInfos=new JSONObject();
        JSONArray historys=new JSONArray();
        JSONObject batchInfos=new JSONObject();
        // Comments are read from the engine at most once, when the first section needs them.
        List<HistoryComment> historyComments = null;


        String piid=dynaBean.getStr("SY_PIID");

        // Batch nodes record their settings and every comment whose user id ends with "_batchtask"
        // and carries a message.
        if("batchtask".equals(taskNodeInfo.getType())){
            String batchStr=(String) executionService.getVariable(piid,"PI_BATCH");
            BatchTaskInfo batchTaskInfo=wfInfoManager.buildBatchInfo(taskNodeInfo,batchStr);

            batchInfos.put("userIds","");
            batchInfos.put("userNames","");
            if(batchTaskInfo.getUserIds()!=null){
                for(int i=0;i<batchTaskInfo.getUserIds().length;i++){
                    JSONObject userObj=new JSONObject();
                    userObj.put("text",batchTaskInfo.getUserNames()[i]);
                    userObj.put("id",batchTaskInfo.getUserIds()[i]);
                    assgines.add(userObj);
                }
                batchInfos.put("userIds",StringUtil.buildSplitString(batchTaskInfo.getUserIds(),","));
                batchInfos.put("userNames",StringUtil.buildSplitString(batchTaskInfo.getUserNames(),","));
            }
            batchInfos.put("sort",batchTaskInfo.getSort());

            if(historyComments==null){
                historyComments = taskService.getTaskComments(task.getId());
            }
            for(HistoryComment historyComment : historyComments){
                String userId=historyComment.getUserId();
                if(StringUtil.isNotEmpty(userId)&&userId.endsWith("_"+"batchtask")){
                    String msgStr=historyComment.getMessage();
                    if(StringUtil.isNotEmpty(msgStr)){
                        JSONObject obj=JSONObject.fromObject(msgStr);
                        historys.add(obj);
                    }
                }
            }
        }else if("countersign".equals(taskNodeInfo.getType())){
            String countersignStr=(String) executionService.getVariable(piid,"PI_COUNTERSIGN");
            CountersignInfo countersignInfo=wfInfoManager.buildCountersignInfo(taskNodeInfo,countersignStr);

            countersignInfos.put("countersignAssgineId",countersignInfo.getCountersignAssgineId());
            countersignInfos.put("countersignAssgineName",countersignInfo.getCountersignAssgineName());
            countersignInfos.put("countersignOrder",countersignInfo.getCountersignOrder());
            countersignInfos.put("countersignProportion",countersignInfo.getCountersignProportion());
            countersignInfos.put("countersignType",countersignInfo.getCountersignType());

            countersignInfos.put("countersignUserIds","");
            countersignInfos.put("countersignUserNames","");

            if(countersignInfo.getCountersignUserIds()!=null){
                for(int i=0;i < countersignInfo.getCountersignUserIds().length; i++){
                    JSONObject userObj=new JSONObject();
                    userObj.put("text",countersignInfo.getCountersignUserNames()[i]);
                    userObj.put("id",countersignInfo.getCountersignUserIds()[i]);
                    assgines.add(userObj);
                }
                countersignInfos.put("countersignUserIds",StringUtil.buildSplitString(countersignInfo.getCountersignUserIds(),","));
                countersignInfos.put("countersignUserNames",StringUtil.buildSplitString(countersignInfo.getCountersignUserNames(),","));
            }

            countersignInfos.put("countersignAll",taskNodeInfo.getCountersignAll());

            if(historyComments==null){
                historyComments = taskService.getTaskComments(task.getId());
            }
            for(HistoryComment historyComment : historyComments){
                String userId=historyComment.getUserId();
                if(StringUtil.isNotEmpty(userId)&&userId.endsWith("_"+"countersign")){
                    String msgStr=historyComment.getMessage();
                    if(StringUtil.isNotEmpty(msgStr)){
                        JSONObject obj=JSONObject.fromObject(msgStr);
                        historys.add(obj);
                    }
                }
            }
        }else{
            String taskAssgine=task.getAssignee();
            if(StringUtil.isNotEmpty(taskAssgine)){
                String[] userIds=taskAssgine.split(",");
                for(String userId:userIds){
                    DynaBean user=userManager.getUserById(userId);
                    if(user!=null){
                        JSONObject userObj=new JSONObject();
                        userObj.put("text",user.getStr("USERNAME"));
                        userObj.put("id",user.getStr("USERID"));
                        assgines.add(userObj);
                    }
                }
            }
        }

        // Reader comments ending with "_ROUND" are kept when the node has round settings.
        if(taskNodeInfo.getRoundInfos().size()>0){
            if(historyComments==null){
                historyComments = taskService.getTaskComments(task.getId());
            }
            for(HistoryComment historyComment : historyComments){
                String userId=historyComment.getUserId();
                if(StringUtil.isNotEmpty(userId)&&userId.endsWith("_"+"ROUND")){
                    String msgStr=historyComment.getMessage();
                    if(StringUtil.isNotEmpty(msgStr)){
                        JSONObject obj=JSONObject.fromObject(msgStr);
                        rounds.add(obj);
                    }
                }
            }
        }

        returnObj.put("assgines",assgines);
        returnObj.put("rounds",rounds);
        returnObj.put("countersignInfos",countersignInfos);
        returnObj.put("historys",historys);
        returnObj.put("batchInfos",batchInfos);

        return returnObj;
    }

    /**
     * 基础数据构造
     */
    private Map<String, Object> buildTemplateValues(ProcessInfo processInfo, DynaBean dynaBean) {
        // Values for the process log template: "bean.<column>" for each column of the business
        // table (example: column TITLE gives key "bean.TITLE", empty when null), plus process,
        // function, table, time, key and instance entries.
        Map<String, Object> values = new HashMap<String, Object>();
        DynaBean resourceTable = BeanUtils.getInstance().getResourceTable(processInfo.getTableCode());
        List<DynaBean> columns = (List) resourceTable.get("$TABLECOLUMNS$");
        for (DynaBean column : columns) {
            String fieldCode = column.getStr("TABLECOLUMN_CODE");
            values.put("bean." + fieldCode, dynaBean.getStr(fieldCode, ""));
        }
        values.put("processName", processInfo.getProcessName());
        values.put("taskName", "");
        values.put("taskId", "");
        values.put("funcName", processInfo.getFuncName());
        values.put("tableCode", processInfo.getTableCode());
        values.put("funcCode", processInfo.getFuncCode());
        values.put("createTime", DateUtils.formatDateTime(new Date()));
        values.put("pkValue", dynaBean.getPkValue());
        values.put("pdid", dynaBean.getStr("SY_PDID"));
        values.put("piid", dynaBean.getStr("SY_PIID"));
        return values;
    }

    @Override
    public void doSubmitChildProcess(DynaBean dynaBean, TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, EndUser currentUser) {
        // Starts child processes on matching rows. For each child setting of a node with doWfChild
        // on, the where clause has its placeholders filled from buildChildProcessVals (escaped
        // values) and selects rows of the child table. The latest definition of the child key is
        // used, and its first node's first successor is the target. Only rows with status NOSTATUS
        // get a new process, with candidates from the assignee tree and a single-space comment.
        Map defaultVals = buildChildProcessVals(processInfo, dynaBean, currentUser);
        if (taskNodeInfo.getDoWfChild()) {
            //如果存在子流程发起
            for (ChildProcessInfo childProcessInfo : taskNodeInfo.getChildProcessInfos()) {
                String tableCode = childProcessInfo.getTableCode();
                childProcessInfo.getPkCode();
                String whereSql = childProcessInfo.getWhereSql();
                if (StringUtil.isNotEmpty(whereSql)) {
                    whereSql = StringUtil.parseKeyWord(whereSql, defaultVals.entrySet());
                }
                List<DynaBean> lists = serviceTemplate.selectList(tableCode, whereSql);

                //发起子流程逻辑
                String pdid = wfServiceTemplate.getLastVersionProcess(childProcessInfo.getProcessKey());
                ProcessInfo childProcess = ProcessVoBuilder.getProcess(pdid);
                TaskNodeInfo firstTaskNode = childProcess.getTaskNode(childProcess.getFirstTaskNode());
                String targerTaskName = firstTaskNode.getAfterTaskNames();
                // Only the first successor is used. Example: "B,C" gives "B".
                if (targerTaskName.split(",").length > 1) {
                    targerTaskName = targerTaskName.split(",")[0];
                }
                for (DynaBean childBean : lists) {
                    String audFlag = childBean.getStr("SY_AUDFLAG");
                    if ("NOSTATUS".equals(audFlag)) {
                        WfTaskInfo taskInfo = new WfTaskInfo();
                        taskInfo.setTargerTaskName(targerTaskName);
                        taskInfo.setSubmitComments(" ");//无信息
                        //生成执行人
                        List<JSONTreeNode> assigneeList = wfInfoManager.getTaskAssgineTree(childBean.getPkValue(), pdid, childBean.getStr("SY_PIID"), firstTaskNode.getName(), targerTaskName, "{}", true, currentUser, new JSONObject());
                        List<DynaBean> users = new ArrayList<DynaBean>();

                        for (JSONTreeNode node : assigneeList) {
                            // Tree nodes are turned into user beans with id, code and name, keyed
                            // by the target node name.
                            DynaBean u = new DynaBean("JE_CORE_ENDUSER", true);
                            u.set("USERID", node.getNodeInfo());
                            u.set("USERCODE", node.getCode());
                            u.set("USERNAME", node.getText());
                            users.add(u);
                        }

                        Map<String, List<DynaBean>> subusers = new HashMap<String, List<DynaBean>>();
                        subusers.put(targerTaskName, users);
                        taskInfo.setSubmitUsers(subusers);

                        wfServiceTemplate.doSponsorProcess(childBean, childProcessInfo.getProcessKey(), currentUser, taskInfo, false);
                    }
                }
            }
        }
    }

    /**
     * Resets child processes of a node to the not-started state. Rows in WAIT are removed with a
     * cascade delete through the engine; rows in other started states have their engine rows
     * deleted with SQL, history tables always and runtime tables too when not ENDED. Every
     * selected row, NOSTATUS ones included, then has its flow fields cleared, status set to
     * NOSTATUS and is saved.
     */
    @Override
    public void doCallChildProcess(DynaBean dynaBean, TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, EndUser currentUser) {
        Map defaultVals = buildChildProcessVals(processInfo, dynaBean, currentUser);
        if (taskNodeInfo.getDoWfChild()) {
            for (ChildProcessInfo childProcessInfo : taskNodeInfo.getChildProcessInfos()) {
                String tableCode = childProcessInfo.getTableCode();
                childProcessInfo.getPkCode();
                String whereSql = childProcessInfo.getWhereSql();
                if (StringUtil.isNotEmpty(whereSql)) {
                    whereSql = StringUtil.parseKeyWord(whereSql, defaultVals.entrySet());
                }
                List<DynaBean> lists = serviceTemplate.selectList(tableCode, whereSql);
                for (DynaBean childBean : lists) {
                    String audFlag = childBean.getStr("SY_AUDFLAG");
                    if ("WAIT".equals(audFlag)) {
                        executionService.deleteProcessInstanceCascade(childBean.getStr("SY_PIID"));
                    } else if (!"NOSTATUS".equals(audFlag)) {
                        List<String> delsSqls = new ArrayList<String>();
                        // Deletes go from detail and variable rows to activity and task history,
                        // then the process instance history; each statement uses the {@PIID@}
                        // placeholder filled from the vals map below.
                        delsSqls.add(" DELETE FROM JBPM4_HIST_DETAIL WHERE HTASK_ IN (SELECT DBID_ FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}'))");
                        delsSqls.add(" DELETE FROM JBPM4_HIST_VAR WHERE HTASK_ IN (SELECT DBID_ FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}'))");
                        delsSqls.add(" DELETE FROM JBPM4_HIST_ACTINST WHERE HPROCI_ IN (SELECT DBID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}')");
                        delsSqls.add(" DELETE FROM JBPM4_HIST_TASK WHERE EXECUTION_ IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}')");
                        delsSqls.add(" DELETE FROM  JBPM4_HIST_PROCINST WHERE ID_='{@PIID@}' ");

                        if (!"ENDED".equals(audFlag)) {//进行中
                            // Runtime cleanup: variables, participations of tasks and sub-tasks,
                            // sub-tasks, tasks, then the execution, in that order.
                            delsSqls.add(" DELETE FROM JBPM4_VARIABLE WHERE EXECUTION_ IN (SELECT DBID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}') ");
                            delsSqls.add(" DELETE FROM JBPM4_PARTICIPATION WHERE TASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE (SUPERTASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}')) OR EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}'))) ");

                            if ("MYSQL".equals(PCDaoTemplateImpl.DBNAME)) {
                                //MySQL不允许在删除语句的子查询中引用同一张表，先查出任务主键
                                List<Map> dbIds = pcServiceTemplate.queryMapBySql("SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}')"
                                        .replace("{@PIID@}", String.valueOf(escapeSqlValue(childBean.getStr("SY_PIID")))));
                                List<String> dbArray = new ArrayList<String>();
                                if (dbIds != null) {
                                    for (Map dbId : dbIds) {
                                        String dbId_ = dbId.get("DBID_") + "";
                                        dbArray.add(dbId_);
                                    }
                                }
                                if (!dbArray.isEmpty()) {
                                    delsSqls.add(" DELETE FROM JBPM4_TASK WHERE SUPERTASK_ IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(dbArray)) + ") ");
                                }
                            } else {
                                delsSqls.add(" DELETE FROM JBPM4_TASK WHERE SUPERTASK_ IN (SELECT DBID_ FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}'))");
                            }
                            delsSqls.add(" DELETE FROM JBPM4_TASK WHERE EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}')");
                            delsSqls.add(" DELETE  FROM JBPM4_EXECUTION WHERE ID_='{@PIID@}'");
                        }
                        Map vals = new HashMap<String, String>();
                        // The same escaped piid fills every statement in the list.
                        vals.put("@PIID@", escapeSqlValue(childBean.getStr("SY_PIID")));
                        Set<Map.Entry> ddSet = vals.entrySet();
                        for (String delSql : delsSqls) {
                            pcServiceTemplate.executeSql(StringUtil.parseKeyWord(delSql, ddSet));
                        }
                    }
                    //清空流程相关字段，重置为未启动状态
                    childBean.set("SY_APPROVEDUSERS", "");
                    childBean.set("SY_APPROVEDUSERNAMES", "");
                    childBean.set("SY_PREAPPROVUSERS", "");
                    childBean.set("SY_PREAPPROVUSERNAMES", "");
                    childBean.set("SY_STARTEDUSER", "");
                    childBean.set("SY_STARTEDUSERNAME", "");
                    childBean.set("SY_WARNFLAG", "0");
                    childBean.set("SY_LASTFLOWUSER", "");
                    childBean.set("SY_WFWARN", "");
                    childBean.set("SY_LASTFLOWUSERID", "");
                    // NOSTATUS is the status doSubmitChildProcess looks for, so a reset child can
                    // be started again.
                    childBean.set("SY_AUDFLAG", "NOSTATUS");
                    childBean.set("SY_PDID", "");
                    childBean.set("SY_PIID", "");
                    serviceTemplate.update(childBean);
                }
            }
        }
    }

    @Override
    public void doEndChildProcess(DynaBean dynaBean, TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, EndUser currentUser) {
        // Ends running child processes of a node: rows matching the child setting are ended
        // through wfServiceTemplate with a fixed completion comment, except rows in NOSTATUS,
        // ENDED or SUSPEND.
        Map defaultVals = buildChildProcessVals(processInfo, dynaBean, currentUser);
        if (taskNodeInfo.getDoWfChild()) {
            for (ChildProcessInfo childProcessInfo : taskNodeInfo.getChildProcessInfos()) {
                String tableCode = childProcessInfo.getTableCode();
                childProcessInfo.getPkCode();
                String whereSql = childProcessInfo.getWhereSql();
                if (StringUtil.isNotEmpty(whereSql)) {
                    whereSql = StringUtil.parseKeyWord(whereSql, defaultVals.entrySet());
                }
                List<DynaBean> lists = serviceTemplate.selectList(tableCode, whereSql);
                for (DynaBean childBean : lists) {
                    String audFlag = childBean.getStr("SY_AUDFLAG");
                    //只结束正在进行中的单据
                    if (!"NOSTATUS".equals(audFlag) && !"ENDED".equals(audFlag) && !"SUSPEND".equals(audFlag)) {
                        wfServiceTemplate.doEndProcess(childBean, "已完成", currentUser);
                    }
                }
            }
        }
    }

    private Map buildChildProcessVals(ProcessInfo processInfo, DynaBean dynaBean, EndUser currentUser) {
        Map values = new HashMap<String, String>();
        // A clone of the row is read so the caller's row is not changed by the escaping.
        values.putAll(dynaBean.clone().getValues());
        Date nowDate = new Date();
        values.put("@PROCESS_NAME@", processInfo.getProcessName());
        values.put("@PROCESS_NAME_EN@", processInfo.getProcessEnName());
        values.put("@USER_NAME@", currentUser.getUsername());
        values.put("@USER_CODE@", currentUser.getUserCode());
        values.put("@USER_ID@", currentUser.getUserId());
        values.put("@DEPT_NAME@", currentUser.getDeptName());
        values.put("@DEPT_CODE@", currentUser.getDeptCode());
        values.put("@DEPT_ID@", currentUser.getDeptId());
        values.put("@NOW_TIME@", DateUtils.formatDateTime(nowDate));
        values.put("@NOW_DATE@", DateUtils.formatDate(nowDate));
        for (Object entryObj : values.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (entry.getValue() instanceof String) {
                entry.setValue(escapeSqlValue((String) entry.getValue()));
            }
        }
        return values;
    }

    /**
     * Escapes a value for a single-quoted SQL literal: single quotes are doubled, and on MySQL
     * backslashes are doubled as well. Example: O'Neil gives O''Neil; on MySQL a\b' gives a\\b''.
     * Null stays null.
     */
    private String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        String escaped = value;
        if ("MYSQL".equals(PCDaoTemplateImpl.DBNAME)) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped.replace("'", "''");
    }

    /**
     * Writes the activity names of the given tasks, joined with commas, to SY_CURRENTTASK.
     * Example: tasks at Audit and Review give "Audit,Review".
     */
    private void setCurrentTask(List<Task> tasks, DynaBean dynaBean) {
        String[] taskNames = new String[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) {
            taskNames[i] = tasks.get(i).getActivityName();
        }
        dynaBean.set("SY_CURRENTTASK", StringUtil.buildSplitString(taskNames, ","));
    }
}
