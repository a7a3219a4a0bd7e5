package com.je.wf.service;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.BatchTaskInfo;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.processVo.WfAutoNodeSubmitInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryComment;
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
    private WfEventManager wfEventManager;

    @Autowired
    private WfHistoryManager wfHistoryManager;

    @Autowired
    private WfInfoManager wfInfoManager;

    @Autowired
    private WfMessageManager wfMessageManager;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ExecutionService executionService;

    /**
     * 流程提交后处理：流程已结束时执行结束处理，否则根据任务配置的执行人为后续任务分配执行人
     */
    @Override
    public void doSubmitTaskAssgine(ProcessInfo processInfo, ProcessInstance pi, Map<String, String> approvedInfo, Map<String, String> preapprovInfo, List<String> taskMsgs, List<Task> tasks, String batchStr, Boolean batchTask, Boolean doNextTask, TaskNodeInfo deployTask, TaskSubmitInfo taskInfo, JSONObject returnObj, TaskImpl task, DynaBean dynaBean, EndUser currentUser, Boolean returnInfo) {
        String tableCode = processInfo.getTableCode();
        String pkName = processInfo.getPkCode();
        String piid = dynaBean.getStr("SY_PIID");
        if (null == pi) {
            //执行事件
            List<EventInfo> eventInfos = processInfo.getEvents("WF_ENDED");
            if (eventInfos != null && eventInfos.size() > 0) {
                wfEventManager.doInvokeProcessEvent(processInfo, eventInfos, tableCode, dynaBean, taskInfo);
                //重新加载
                dynaBean = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
            }
            if (processInfo.getDiyEventInfos().size() > 0) {
                wfEventManager.doInvokeDiyEvent(processInfo.getDiyEventInfos(), tableCode, dynaBean, taskInfo);
            }
            //删除当前任务的预警消息
            if (deployTask.getWarnInfos().size() > 0) {
                wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
            }
            //结束节点设置审核状态
            dynaBean.setStr("SY_AUDFLAG", "ENDED");
            //是否设置关联功能的审核状态
            wfEventManager.doSetChildFuncStatus(processInfo.getFuncId(), dynaBean, "ENDED");
            returnObj.put("audFlag", "ENDED");
            // The first end node is the default. When the definition has more than one end node,
            // the one the history recorded for this instance is used instead. An empty end-node
            // list throws here.
            TaskNodeInfo endTask = (TaskNodeInfo) processInfo.getEndTaskNodes().get(0);
            if (processInfo.getEndTaskNodes().size() > 1) {
                //设置结束节点
                String endTaskName = wfHistoryManager.getProcessEndName(piid);
                endTask = processInfo.getEndTask(endTaskName);
            }
            // After the end node, the current-task field shows a fixed finished label instead of a
            // task name.
            dynaBean.set("SY_CURRENTTASK", "已结束");
            //任务字段控制
            wfEventManager.doSetTaskField(endTask.getFieldsConfig(), dynaBean, buildEventInfo(taskInfo, dynaBean));
            //处理审批意见
            dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
            dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
            // The warning flag is reset whenever the flow leaves the current task.
            dynaBean.set("SY_WARNFLAG", "0");
            //更新流程核心信息
            dynaBean = serviceTemplate.update(dynaBean);
            //流程运行日志
            doProcessLog(processInfo, dynaBean);
            //是否触发子流程
            doSubmitChildProcess(dynaBean, endTask, processInfo, currentUser);
        } else {
            // The owner is read before any task is assigned. It is used only when the response
            // info is built at the end.
            String piOwner = (String) executionService.getVariable(piid, "PI_OWNER");
            String countersignInfoStr = "";
            String batchInfoStr = "";
            String forkInfoStr = "";
            String[] stopTaskNames = new String[0];
            if (StringUtil.isNotEmpty(taskInfo.getStopTaskNames())) {
                stopTaskNames = taskInfo.getStopTaskNames().split(",");
            }
            if (StringUtil.isNotEmpty(taskInfo.getCountersignInfos())) {
                String countersignStr = (String) executionService.getVariable(piid, "PI_COUNTERSIGN");
                JSONObject countersignValues = new JSONObject();
                if (StringUtil.isNotEmpty(countersignStr)) {
                    countersignValues = JSONObject.fromObject(countersignStr);
                }
                JSONObject countersignInfos = JSONObject.fromObject(taskInfo.getCountersignInfos());
                // New countersign settings are merged per key into what the instance already
                // stores. A key that is sent again replaces the old value, and other keys are
                // kept.
                for (String key : countersignInfos.keySet()) {
                    countersignValues.put(key, countersignInfos.getJSONObject(key));
                }
                countersignInfoStr = countersignValues.toString();
                executionService.setVariable(piid, "PI_COUNTERSIGN", countersignValues.toString());
            }
            if (StringUtil.isNotEmpty(taskInfo.getForkInfos())) {
                String forkStr = (String) executionService.getVariable(piid, "PI_FORK");
                JSONObject forkValues = new JSONObject();
                if (StringUtil.isNotEmpty(forkStr)) {
                    forkValues = JSONObject.fromObject(forkStr);
                }
                JSONObject forkInfos = JSONObject.fromObject(taskInfo.getForkInfos());
                // Fork settings are merged the same way. Each key maps to a JSON array and a
                // repeated key overwrites the earlier array.
                for (String key : forkInfos.keySet()) {
                    forkValues.put(key, forkInfos.getJSONArray(key));
                }
                forkInfoStr = forkValues.toString();
                executionService.setVariable(piid, "PI_FORK", forkValues.toString());
            }
            if (StringUtil.isNotEmpty(taskInfo.getBatchInfos())) {
                // A batch string passed in by the caller takes priority over the PI_BATCH value
                // stored on the instance.
                if (StringUtil.isEmpty(batchStr)) {
                    batchStr = (String) executionService.getVariable(piid, "PI_BATCH");
                }
                JSONObject batchValues = new JSONObject();
                if (StringUtil.isNotEmpty(batchStr)) {
                    batchValues = JSONObject.fromObject(batchStr);
                }
                JSONObject batchInfos = JSONObject.fromObject(taskInfo.getBatchInfos());
                // Batch settings are merged per key and stored back as PI_BATCH. The merged string
                // is also kept for buildBatchInfo below.
                for (String key : batchInfos.keySet()) {
                    batchValues.put(key, batchInfos.getJSONObject(key));
                }
                batchInfoStr = batchValues.toString();
                executionService.setVariable(piid, "PI_BATCH", batchValues.toString());
            }
            TaskQuery tq = taskService.createTaskQuery();
            tq.unassigned();
            tq.processInstanceId(dynaBean.getStr("SY_PIID"));

            // Only tasks of this instance that have no assignee yet are taken, which means the
            // tasks just created by the submit. Tasks that already have an owner are left alone.
            List<Task> list = tq.unassigned().list();
            //删除当前任务的预警消息
            if (deployTask.getWarnInfos().size() > 0) {
                wfMessageManager.delWarnByTaskId(taskInfo.getTaskId());
            }
            // With no new unassigned task, or when doNextTask is false, nothing is assigned and
            // the record is not updated here. The response only gets the loaded info when
            // returnInfo is true.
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

                // The per-task assignee maps are keyed by task name. A name with no entry gives
                // null, which the assignee-type branches below tolerate only in the to_assignee
                // and joint cases.
                Map<String, Map<String, String>> assgineMaps = buildSubmitAssgine(taskInfo, deployTask.getType());

                for (Task newTask : list) {
                    //获取计划配置信息
                    TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(newTask.getName());
                    Map<String, String> assgineMap = assgineMaps.get(newTask.getName());
                    // A task listed in stopTaskNames is parked on the system auto user. It skips
                    // assignment, child-process, field, round and warning handling for this task.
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
                            // Ids and names are split in parallel, so assgineName must have at
                            // least as many comma parts as assgineId.
                            if (assgineMap != null && assgineMap.get("assgineId") != null) {
                                assigneeArray = assgineMap.get("assgineId").split(",");
                                assigneeNameArray = assgineMap.get("assgineName").split(",");
                            }
                            if (assigneeArray.length > 0) {
                                // 设置下一任务
                                taskService.assignTask(newTask.getId(), assigneeArray[0]);
                                // The name is appended with a leading comma. For example, a
                                // previous value "A" becomes "A,B".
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
                            // Automatic candidates apply when no joint source is set, or when the
                            // submitting task's activity is one of the listed sources. In both
                            // cases they replace any ids that were passed in.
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
                            taskMsgs.add(newTask.getActivityName() + "(" + assgineMap.get("assgineName") + ")");
                            tasks.add(newTask);
                        } else if ("batchtask".equalsIgnoreCase(taskNodeInfo.getType())) {
                            String assigneeId = assgineMap.get("assgineId");
                            String assigneeName = assgineMap.get("assgineName");
                            String[] assigneeArray = assigneeId.split(",");
                            String[] assigneeNameArray = assigneeName.split(",");
                            BatchTaskInfo batchTaskInfo = wfInfoManager.buildBatchInfo(taskNodeInfo, batchInfoStr);
                            // Without stored batch users, the submitted ids become the batch user
                            // list.
                            if (batchTaskInfo.getUserIds() == null) {
                                batchTaskInfo.setUserIds(assigneeArray);
                                batchTaskInfo.getUserNames();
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
                            // When no countersigners are configured, the node's assignee tree
                            // supplies them. Ids and names are filled in step.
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
                            // For an ordered countersign only the first signer enters the member
                            // list now. For an unordered one, all signers are added at once.
                            if (countersignInfo.getCountersignOrder()) {
                                //按照顺序
                                preapprovInfo.put(assigneeArray[0], assigneeNameArray[0]);
                            } else {
                                for (Integer i = 0; i < assigneeArray.length; i++) {
                                    //成员列表
                                    preapprovInfo.put(assigneeArray[i], assigneeNameArray[i]);
                                }
                            }
                            // Subtasks are created before the summary message, because
                            // buildCountersignMsg reads the created subtask set.
                            Set<Task> subTasks = createSubTask(newTask, assigneeArray, "client", "countersign", new HashSet<>(), null, null);
                            taskService.addTaskComment(newTask.getId(), buildCountersignMsg(countersignInfo, subTasks));
                            //创建会签意见
                            for (Integer i = 0; i < assigneeArray.length; i++) {
                                // One blank comment is added per countersigner. Each becomes that
                                // user's opinion record in the loop below, so there must be
                                // exactly assigneeArray.length of them.
                                taskService.addTaskComment(newTask.getId(), "");
                            }
                            List<HistoryComment> historyComments = taskService.getTaskComments(newTask.getId());
                            for (Integer i = 0; i < historyComments.size(); i++) {
                                HistoryCommentImpl historyCommentImpl = (HistoryCommentImpl) historyComments.get(i);
                                if (StringUtil.isNotEmpty(historyCommentImpl.getMessage())) {
                                    // The summary comment written from buildCountersignMsg is
                                    // tagged with the task id, not a user id. This keeps it apart
                                    // from the per-user opinion entries.
                                    historyCommentImpl.setUserId(newTask.getId() + "_" + "countersign");
                                } else {
                                    // Each empty comment at position i belongs to assignee i-1, so
                                    // the non-empty summary comment must come back first from
                                    // getTaskComments and the empty ones must follow in the order
                                    // they were added. If the order changes, opinions get tied to
                                    // the wrong users.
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
                            // An ordered countersign starts with the first signer. An unordered
                            // one is assigned to all signers as a comma list.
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
                            // Fork and join tasks are assigned to the submitter so that the
                            // recursive doApprove can complete them as that user.
                            taskService.assignTask(newTask.getId(), currentUser.getUserId());
                            TaskSubmitInfo submitInfo = new TaskSubmitInfo();
                            JSONObject forkInfos = JSONObject.fromObject(forkInfoStr);
                            // Each fork task needs an entry under its own name in the merged fork
                            // settings. A missing entry aborts the submit.
                            if (forkInfos.containsKey(newTask.getName())) {
                                JSONArray forkValues = forkInfos.getJSONArray(newTask.getName());
                                submitInfo.setTaskId(newTask.getId());
                                submitInfo.setBeanId(taskInfo.getBeanId());
                                submitInfo.setPdid(taskInfo.getPdid());
                                submitInfo.setPiid(taskInfo.getPiid());
                                submitInfo.setSubmitType("to_submit");
                                submitInfo.setSubmitComments(taskInfo.getSubmitComments());
                                buildForkInfo(taskNodeInfo, submitInfo, forkValues);
                                //分支节点直接递归处理
                                doApprove(processInfo, taskNodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                                // Returning here stops the loop over the remaining unassigned
                                // tasks. The recursive doApprove drives the flow from the fork
                                // onward, and the code after the loop (audit fields, update, load
                                // info) is not run in this call.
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
                            // Returning here skips the shared tail in this call. The recursive
                            // doApprove submits the join straight on to its after-tasks.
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
                            // The automatic step is always submitted with a fixed success comment
                            // and with the node's after-tasks as the target.
                            submitInfo.setSubmitComments("执行成功");
                            submitInfo.setTargerTaskName(taskNodeInfo.getAfterTaskNames());
                            //自动节点直接递归处理
                            doApprove(processInfo, taskNodeInfo, submitInfo, returnObj, (TaskImpl) newTask, dynaBean, currentUser, returnInfo);
                            //是否触发子流程
                            doSubmitChildProcess(dynaBean, taskNodeInfo, processInfo, currentUser);
                            // Returning here skips the shared tail. doApprove already moved past
                            // the auto node, and the child-process check has already run just
                            // above.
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
                        // Round users are de-duplicated by id while keeping the tree order, then
                        // passed on as one comma string.
                        for (JSONTreeNode n : roundUsers) {
                            if (!roundUserIds.contains(n.getNodeInfo())) {
                                roundUserIds.add(n.getNodeInfo());
                            }
                        }
                        roundSubmitInfo.setAssigeeId(StringUtil.buildSplitString(ArrayUtils.getArray(roundUserIds), ","));
                        doRound(processInfo, taskNodeInfo, roundSubmitInfo, (TaskImpl) newTask, returnObj, dynaBean, currentUser, false);
                    }
                    // The current-task field is refreshed after every assigned task, so it
                    // reflects all tasks collected so far.
                    setCurrentTask(tasks, dynaBean);
                    //设置新任务的待办人，需要返回信息时排除当前用户
                    if (returnInfo) {
                        String assignees = StringUtil.getDefaultValue(newTask.getAssignee(), "");
                        // This is a substring test on the comma list, not an exact id match.
                        if (assignees.indexOf(currentUser.getUserId()) != -1) {
                            // The current user's id is removed textually from the comma list and
                            // the separators are tidied afterwards. When nothing is left,
                            // setTaskNew is not called at all.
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
                    if (taskNodeInfo.getWarnInfos().size() > 0) {
                        wfMessageManager.doWarnInfo(processInfo, taskMsgs, newTask, taskNodeInfo, taskInfo.getSubmitType(), taskInfo.getSubmitComments(), currentUser, dynaBean);
                    }
                }
                returnObj.put("piid", dynaBean.getStr("SY_PIID"));
                //上一步处理人
                dynaBean.set("SY_LASTFLOWUSER", dynaBean.getStr("SY_PREAPPROVUSERNAMES", ""));
                //上一步处理人Id
                dynaBean.set("SY_LASTFLOWUSERID", dynaBean.getStr("SY_PREAPPROVUSERS", ""));

                JSONObject lastSubmitObj = new JSONObject();
                lastSubmitObj.put("userName", currentUser.getUsername());
                lastSubmitObj.put("userId", currentUser.getUserId());
                lastSubmitObj.put("tranCode", taskInfo.getSubmitType());
                lastSubmitObj.put("comment", taskInfo.getSubmitComments());
                // The last submit is stored as JSON holding the user name and id, the submit type
                // as tranCode, and the comment.
                dynaBean.set("SY_LASTFLOWINFO", lastSubmitObj.toString());
                //处理审批意见
                dynaBean = doProcessApprovInfo(dynaBean, approvedInfo, preapprovInfo);
                dynaBean.set("SY_WARNFLAG", "0");
                // The record is saved once, after all new tasks are handled. Changes made inside
                // the loop are only persisted here.
                dynaBean = serviceTemplate.update(dynaBean);
                if (returnInfo) {
                    wfInfoManager.buildLoadInfo(list, SecurityUserHolder.getCurrentUser(), piOwner, countersignInfoStr, processInfo, dynaBean, returnObj);
                }
            }
        }
    }

}
