package com.je.wf.service;

import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.vo.ReturnSubmitInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.task.Participation;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.history.model.HistoryActivityInstanceImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskImpl;
import org.jbpm.pvm.internal.history.model.HistoryTaskInstanceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfInfoManager")
public class WfInfoManagerImpl implements WfInfoManager {
    /**
     * 构建加载信息
     * @param tasks
     * @param currentUser
     * @param piOwner
     * @param countersignInfoStr
     * @param processInfo
     * @param dynaBean
     * @param returnObj
     */
    @Override
    public void buildLoadInfo(List<Task> tasks, EndUser currentUser,String piOwner,String countersignInfoStr,ProcessInfo processInfo, DynaBean dynaBean, JSONObject returnObj) {
        String currentUserId = currentUser.getUserId();
        String firstTaskName = processInfo.getFirstTaskNode();
        String approvedUsers = dynaBean.getStr("SY_APPROVEDUSERS", "");
        List<String> currentTasks = new ArrayList<String>();
        String doTaskName = "";
        //先检测是否进入了自定义节点，进入了自定义节点，实际的任务应该是自定义节点，无法从实际任务获取
        if(returnObj.containsKey("doTaskName")){
            doTaskName=returnObj.getString("doTaskName");
        }
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(task.getName());
            //如果是自定义人员节点
            if(taskNodeInfo==null && "USERDIY_TASK".equals(task.getActivityName())){
                doTaskName = task.getName();
                currentTasks.add(tasks.get(i).getActivityName());
            } else {
                if (taskNodeInfo == null || "PI_SYS_AUTOUSER".equals(task.getAssignee())) {
                    continue;
                }
                if(StringUtil.isEmpty(doTaskName)){
                    if(tasks.size()>1 && StringUtil.isNotEmpty(task.getAssignee())){
                        if(ArrayUtils.contains(task.getAssignee().split(","), currentUser.getId())){
                            doTaskName=task.getName();
                        }
                    }
                }
                currentTasks.add(tasks.get(i).getActivityName());
            }
        }
        if (currentTasks.size() > 0 && StringUtil.isEmpty(doTaskName)) {
            doTaskName = currentTasks.get(0);
        }
        returnObj.put("currentTasks", currentTasks);
        returnObj.put("doTaskName", doTaskName);
        List<String> currentTaskForms = new ArrayList<String>();
        //满足多表单
        if (processInfo.getMoreForm()) {
            List<HistoryActivityInstance> hais = wfHistoryManager.getTaskHistoryLog(dynaBean.getStr("SY_PIID"));
            for (int i = 0; i < hais.size(); i++) {
                HistoryActivityInstanceImpl haii = (HistoryActivityInstanceImpl) hais.get(i);
                if ("decision".equalsIgnoreCase(haii.getType()) || "fork".equalsIgnoreCase(haii.getType()) || "join".equalsIgnoreCase(haii.getType())) {
                    continue;
                }
                HistoryTaskInstanceImpl hti = (HistoryTaskInstanceImpl) haii;
                HistoryTaskImpl historyTask = hti.getHistoryTask();
                String nodeName = haii.getActivityName();
                String transCode = StringUtil.getDefaultValue(haii.getTransitionName(), "");
                if (ArrayUtils.contains(new String[]{"to_rollback","to_withdraw","to_transmit"}, transCode)) {
                    continue;
                }
                TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(nodeName);
                if (taskNodeInfo != null) {
                    if(ArrayUtils.contains(new String[]{"fork","join","auto"}, taskNodeInfo.getType())){
                        continue;
                    }
                    String userIds = StringUtil.getDefaultValue(historyTask.getAssignee(), "");
                    if ("PI_SYS_AUTOUSER".equals(userIds) || "PI_SYS_AUTONODE_ASSGINE".equals(userIds)) {
                        continue;
                    }
                    String[] userIdArray = userIds.split(",");
                    if (ArrayUtils.contains(userIdArray, currentUserId)) {
                        if (!currentTaskForms.contains(nodeName)) {
                            currentTaskForms.add(nodeName);
                        }
                    }
                }
            }
            if (currentTaskForms.size() > 0) {
                returnObj.put("doTaskForm", currentTaskForms.get(0));
            } else {
                returnObj.put("doTaskForm", "");
            }
            returnObj.put("currentTaskForms", currentTaskForms);
        }
        for (Task task : tasks) {
            TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(task.getName());
            Set<String> btns = new HashSet<String>();
            returnObj.put("doTaskUserDiy", false);
            returnObj.put("doUserDiyBackName", "");
            returnObj.put("doUserDiyNextName", "");
            //处理自定义人员节点
            if(taskNodeInfo==null && "USERDIY_TASK".equals(task.getActivityName()) && (currentUser.getUserId()).equals(task.getAssignee())){
                JSONObject obj = JSONObject.fromObject(task.getFormResourceName());
                TaskNodeInfo nodeInfo = processInfo.getTaskNode(obj.getString("task"));
                if(nodeInfo.getNextDiyUser()){
                    btns.add("wfNextDiyUserBtn");
                }else{
                    btns.add("wfBackDiyUserBtn");
                }
                returnObj.put("doUserDiyBackName",obj.getString("task"));
                returnObj.put("doUserDiyNextName",obj.getString("next"));
                returnObj.put("doTaskUserDiy",true);
                returnObj.put("taskId", task.getId());
                returnObj.put("taskName", task.getName());
                returnObj.put("isBatchNext", false);
                returnObj.put("doTaskEdit", false);
                returnObj.put("doRoundUser", new JSONArray());
                returnObj.put("doRoundNodeUser", new JSONArray());
                returnObj.put("btns", btns);
                continue;
            }
            if(taskNodeInfo==null || "PI_SYS_AUTOUSER".equals(task.getAssignee())){
                continue;
            }
            if (currentTasks.size() > 1) {
                String taskName = task.getName();
                if (!taskName.equals(doTaskName)) {
                    continue;
                }
                btns.add("wfChagenTaskBtn");
                btns.add("wfCurrentTask");
            }
            //是否办理人
            boolean isAssignee = false;
            //撤回办理
            boolean isWithdraw = false;
            //是否组办理人
            boolean isCandidate = false;
            //是否会签
            boolean isCountersign = false;
            //是否批次任务
            boolean isBatchTask = false;
            //批次任务该某下一步
            boolean isBatchNext = false;
            //是否阅知
            boolean isRound = false;
            //呼叫代办按钮是否存在
            boolean isCallEntrust = false;
            //是否被代办过
            boolean isEntrusted = false;
            //是否存在返回提交人
            boolean isReturnSubmit = false;
            //是否可驳回
            boolean isReject = taskNodeInfo.getRejectAble();
            //是否挂起
            boolean suspendAble = taskNodeInfo.getSuspendAble();
            //是否退回
            boolean returnBackAble = taskNodeInfo.getReturnBackAble();
            //是否可以代理
            boolean entrustAble = taskNodeInfo.getEntrustAble();
            //是否流程发起人
            boolean isOwner = false;
            //可否回退
            boolean rollbackable = processInfo.getRollbackAble();
            //可否撤回
            boolean withdrawable = processInfo.getWithdrawAble();
            //当前用户是否已发起过阅知
            boolean isRounded = false;
            String assgine = task.getAssignee();
            JSONArray roundUsers = new JSONArray();
            //没有驳回节点则不能驳回
            if (StringUtil.isEmpty(taskNodeInfo.getRejectNodes())) {
                isReject = false;
            }
            if (taskNodeInfo.getRollbackDisable()) {
                rollbackable = false;
            }
            if (!processInfo.getEntrustAble()) {
                entrustAble = false;
            }
            String newAssignes = StringUtil.getDefaultValue(task.getDescription(), "");
            if (newAssignes.indexOf(currentUser.getUserId()) != -1) {
                newAssignes = StringUtil.replaceSplit(newAssignes.replaceAll(currentUser.getUserId(), ""));
                setTaskNew(task, newAssignes);
                String jeDianJian = WebUtils.getBackVar("JE_DIANJIAN");
                if ("1".equals(jeDianJian)) {
                    pcServiceTemplate.executeSql(" UPDATE JE_SYS_USERMSG SET USERMSG_YD='1' WHERE USERMSG_WFID='" + task.getId() + "_" + currentUserId + "'");
                }
            }
            List<Participation> taskParticipations = taskService.getTaskParticipations(task.getId());
            if (null != taskParticipations) {
                for (Participation participation : taskParticipations) {
                    if ("viewer".equalsIgnoreCase(participation.getType())) {

                    }
                    //代办之后该节点代办人员统一是owner
                    if ("owner".equalsIgnoreCase(participation.getType())) {
                        isEntrusted = true;
                    }
                    //当前人是否为候选人员
                    if ("candidate".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                        isCandidate = true;
                    }
                    //是否存在客户端表示还有其它下级未完成可委办
                    if ("client".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                        //是否当前会签
                        if ("countersign".equals(taskNodeInfo.getType())) {
                            isCountersign = true;
                        } else {
                            //是否批次任务
                            if ("batchtask".equals(taskNodeInfo.getType())) {
                                isBatchTask = true;
                            }
                        }
                    }
                    //呼叫代办
                    if ("owner".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                        isCallEntrust = true;
                    }
                    if ("viewer".equalsIgnoreCase(participation.getType())) {
                        //是否阅知过
                        if (currentUser.getUserId().equals(participation.getGroupId())) {
                            isRounded = true;
                        }
                        if (currentUserId.equalsIgnoreCase(participation.getUserId()) && StringUtil.isNotEmpty(participation.getGroupId())) {
                            JSONObject roundUser = new JSONObject();
                            DynaBean user = userManager.getUserById(participation.getGroupId());
                            if (user != null) {
                                roundUser.put("USERNAME", user.getStr("USERNAME"));
                                roundUser.put("USERCODE", user.getStr("USERCODE"));
                                roundUser.put("USERID", user.getStr("USERID"));
                                roundUsers.add(roundUser);
                            }
                        }
                        isRound = true;
                    }
                    //是否撤回
                    if (withdrawable) {
                        if ("replaced-assignee".equalsIgnoreCase(participation.getType()) && currentUserId.equalsIgnoreCase(participation.getUserId())) {
                            isWithdraw = true;
                        }
                    }
                }
            }
            //join 特殊处理
            if ("join".equals(taskNodeInfo.getType())) {
                rollbackable = false;
                isWithdraw = false;
            }
            //单线特殊处理
            List<HistoryActivityInstance> logs = null;
            if (taskNodeInfo.getBeforeTaskNames().split(",").length <= 1) {
                //前一节点为自动、fork、join或会签时禁止回退和撤回
                TaskNodeInfo beforeTaskNodeInfo = processInfo.getTaskNode(taskNodeInfo.getBeforeTaskNames());
                if (beforeTaskNodeInfo != null) {
                    if ("auto".equals(beforeTaskNodeInfo.getType()) || "fork".equals(beforeTaskNodeInfo.getType()) || "join".equals(beforeTaskNodeInfo.getType()) || "countersign".equals(beforeTaskNodeInfo.getType())) {
                        rollbackable = false;
                        isWithdraw = false;
                    }
                }
            } else {//多线路自动回溯处理
                if (logs == null) {
                    logs = wfHistoryManager.getTaskHistoryLog(returnObj.getString("piid"));
                }
                String rollbackName = wfHistoryManager.getRollBackTaskName(logs, taskNodeInfo.getBeforeTaskNames());
                TaskNodeInfo beforeTaskNodeInfo = processInfo.getTaskNode(rollbackName);
                if (beforeTaskNodeInfo != null) {
                    if ("fork".equals(beforeTaskNodeInfo.getType()) || "fork".equals(beforeTaskNodeInfo.getType()) || "join".equals(beforeTaskNodeInfo.getType()) || "countersign".equals(beforeTaskNodeInfo.getType())) {
                        rollbackable = false;
                        isWithdraw = false;
                    }
                }
            }
            if (isCandidate) {
                if (!taskNodeInfo.getNoTakeTask()) {
                    btns.add("wfTakeBtn");
                }
            }
            if (isRound) {
                btns.add("wfTakeRoundBtn");
            }
            if (isCallEntrust) {
                btns.add("wfCallEntrustBtn");
            }
            //判断是否批次任务
            if (isBatchTask) {
                List<Task> subTasks = taskService.getSubTasks(task.getId());
                isBatchTask = false;
                Task currentSubTask = null;
                for (int i = 0; i < subTasks.size(); i++) {
                    Task subTask = subTasks.get(i);
                    //判断后续节点是否都为指定人员
                    if (StringUtil.isEmpty(subTask.getFormResourceName()) && !new StringBuilder().append(currentUserId).append("_").append("batchtask").toString().equals(subTask.getAssignee())) {
                        isBatchNext = true;
                    }
                    if (new StringBuilder().append(currentUserId).append("_").append("batchtask").toString().equals(subTask.getAssignee())) {
                        if (StringUtil.isEmpty(subTask.getFormResourceName())) {
                            isBatchTask = true;
                            currentSubTask = subTask;
                        }
                    }
                }
                if (isBatchTask) {
                    if (StringUtil.isNotEmpty(assgine) && assgine.split(",").length == 1) {

                    } else {
                        assgine = currentUser.getUserId();
                    }
                } else {
                    isBatchNext = false;
                }

            }
            //控制会签按钮
            if (isCountersign) {
                CountersignInfo countersignInfo = buildCountersignInfo(taskNodeInfo, countersignInfoStr);
                isCountersign = false;
                List<Task> subTasks = taskService.getSubTasks(task.getId());
                Task currentSubTask = null;
                for (Task subTask : subTasks) {
                    if (new StringBuilder().append(currentUserId).append("_").append("countersign").toString().equals(subTask.getAssignee())) {
                        isCountersign = true;
                        currentSubTask = subTask;
                        break;
                    }
                }
                if (isCountersign) {
                    String preapprovUsers = dynaBean.getStr("SY_PREAPPROVUSERS");
                    //顺序会签时只有轮到的人员才显示会签按钮
                    if (!countersignInfo.getCountersignOrder() || preapprovUsers.indexOf(currentUserId) != -1) {
                        btns.add("wfChangePassBtn");
                        if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
                            if (!currentUserId.equals(countersignInfo.getCountersignAssgineId())) {
                                btns.add("wfWaiverPassBtn");
                                btns.add("wfPassBtn");
                                btns.add("wfNoPassBtn");
                            }
                        } else {
                            btns.add("wfWaiverPassBtn");
                            btns.add("wfPassBtn");
                            btns.add("wfNoPassBtn");
                        }
                        if (StringUtil.isEmpty(currentSubTask.getFormResourceName())) {
                            btns.add("wfPassBtn");
                            btns.add("wfNoPassBtn");
                            btns.remove("wfChangePassBtn");
                        } else {
                            if (btns.contains("wfWaiverPassBtn")) {
                                returnObj.put("countersignBtns", new String[]{"wfPassBtn", "wfNoPassBtn", "wfWaiverPassBtn"});
                            } else {
                                returnObj.put("countersignBtns", new String[]{"wfPassBtn", "wfNoPassBtn"});
                            }
                            btns.remove("wfNoPassBtn");
                            btns.remove("wfPassBtn");
                            btns.remove("wfWaiverPassBtn");
                        }
                    }
                }
                //会签过程中不允许挂起
                suspendAble = false;
                //会签过程中不允许退回
                returnBackAble = false;
            }
            if (currentUserId.equalsIgnoreCase(assgine) || (isCandidate && taskNodeInfo.getNoTakeTask())) {
                isAssignee = true;
            }
            //处理阅知
            if ((isAssignee || isCountersign)) {
                if (taskNodeInfo.getRoundInfos().size() > 0) {
                    if (!isRounded) {
                        btns.add("wfRoundBtn");
                    }
                }
            }
            //判断是否可返回提交
            if (isAssignee) {
                if (taskNodeInfo.getRejectSubmit() || taskNodeInfo.getReutrnSubmit()) {
                    if (logs == null) {
                        logs = wfHistoryManager.getTaskHistoryLog(returnObj.getString("piid"));
                    }
                    ReturnSubmitInfo returnSubmit = wfHistoryManager.getReturnSubmitInfo(logs, taskNodeInfo);
                    if (StringUtil.isNotEmpty(returnSubmit.getReturnTaskName()) && StringUtil.isNotEmpty(returnSubmit.getReturnAssgineId())) {
                        btns.add("wfReturnSubmitBtn");
                        returnObj.put("doReturnSubmitInfo", returnSubmit);
                        if (taskNodeInfo.getSubmitAble()) {
                            isAssignee = false;
                        }
                    }
                }
            }
            String taskName = task.getName();
            if (piOwner.equalsIgnoreCase(currentUserId)) {
                isOwner = true;
            }
            if (isOwner) {
                if (taskName.equals(firstTaskName) && isAssignee && processInfo.getCallAble()) {
                    btns.add("wfCancelBtn");
                }
            }
            if (isAssignee) {
                btns.add("wfSubmitBtn");
                if (!isCallEntrust && !isEntrusted && entrustAble) {
                    btns.add("wfEntrustBtn");
                }
            }
            if (isAssignee && rollbackable) {
                if (!taskName.equals(firstTaskName)) {
                    btns.add("wfReturnBtn");
                }
            }
            if (isAssignee && isReject) {
                if (!taskName.equals(firstTaskName)) {
                    btns.add("wfRejectBtn");
                }
            }
            if (isWithdraw) {
                if (!taskName.equals(firstTaskName)) {
                    if (!taskNodeInfo.getNoWithdrawable()) {
                        btns.add("wfBackBtn");
                    }
                    if (!btns.contains("wfEntrustBtn")) {
                        if (!ArrayUtils.contains(new String[]{"countersign", "join"}, taskNodeInfo.getType())) {
                            //是否转交
                            if (taskNodeInfo.getTransmitAble() && processInfo.getTransmitAble()) {
                                btns.add("wfTransmitBtn");
                            }
                        }
                    }
                }
            }


            if (isAssignee) {
                if (processInfo.getSuspend() && suspendAble) {
                    btns.add("wfSuspendBtn");
                }
            }
            if (StringUtil.isNotEmpty(approvedUsers)) {
                if (!isAssignee) {
                    if (approvedUsers.indexOf(currentUserId) != -1) {
                        if (processInfo.getWarnAble()) {
                            btns.add("wfPromptBtn");
                        }
                    }
                }
            }
            if (StringUtil.isNotEmpty(task.getAssignee())) {
                if (ArrayUtils.contains(task.getAssignee().split(","), currentUser.getId())) {
                    returnObj.put("doTaskEdit", true);
                } else {
                    returnObj.put("doTaskEdit", false);
                }
            } else {
                returnObj.put("doTaskEdit", false);
            }
            if (processInfo.getMoreForm()) {
                if (currentTaskForms.size() > 1) {
                    btns.add("wfChangeFormBtn");
                }
            }
            boolean adminFlag = false;
            if ("PROCESS_STARTED".equals(processInfo.getAdminId()) && currentUser.getUserId().equals(dynaBean.getStr("SY_STARTEDUSER", ""))) {
                adminFlag = true;
            } else if (currentUser.getUserId().equals(processInfo.getAdminId())) {
                adminFlag = true;
            }
            if (adminFlag) {
                btns.add("wfAllotBtn");
            }
            returnObj.put("taskId", task.getId());
            returnObj.put("taskName", task.getName());
            returnObj.put("isBatchNext", isBatchNext);
            List<JSONTreeNode> roundUserNodes = new ArrayList<>();
            if (roundUsers.size() > 0) {
                JSONTreeNode taskNode = buildTreeNode(taskName, taskNodeInfo.getLabel(), taskNodeInfo.getName(), "task", "task", "");
                JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
                for (int i = 0; i < roundUsers.size(); i++) {
                    JSONObject roundUser = roundUsers.getJSONObject(i);
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId(userTypeNode.getId() + "_" + roundUser.getString("USERID"));
                    userNode.setText(roundUser.getString("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls("jeicon jeicon-khgl-pc");
                    userNode.setCode(roundUser.getString("USERCODE"));
                    userNode.setNodeInfo(roundUser.getString("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(userTypeNode.getId());
                    userTypeNode.getChildren().add(userNode);
                }
                taskNode.getChildren().add(userTypeNode);
                if (roundUsers.size() == 1) {
                    taskNode.setFieldCodes("1");
                }
                roundUserNodes.add(taskNode);
            }
            returnObj.put("doRoundUser", roundUsers);
            returnObj.put("doRoundNodeUser", roundUserNodes);
            if (btns.size() > 0) {
                returnObj.put("btns", btns);
                break;
            }
        }
    }

    /**
     * 获取当前任务
     * @param piid
     * @param taskName
     * @return
     */
    @Override
    public Task getCurrentTask(String piid, String taskName) {
        TaskQuery tq = taskService.createTaskQuery();
        tq.processInstanceId(piid);
        List<Task> tasks = tq.list();
        for (Task task : tasks) {
            if (taskName.equals(task.getActivityName())) {
                return task;
            }
        }
        return null;
    }

    /**
     * 异步加载指派人员树
     *
     * @param isRoot   是否为root节点
     * @param rootId   根节点
     * @param whereSql 过滤条件
     * @param orderSql 排序
     */
    @Override
    public List<JSONTreeNode> loadAsyncAssgine(String rootId, boolean isRoot, String whereSql, String orderSql) {
        //先动态获取表结构
        DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_VDEPTUSER");
        //获取所有的树字段
        List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
        //生成模型
        JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql);
        queryInfo.setOrderSql(orderSql);
        List<JSONTreeNode> lists = pcServiceTemplate.getAsynJsonTreeNodeList(rootId, "JE_CORE_VDEPTUSER", template, queryInfo, isRoot, false);
        for (JSONTreeNode node : lists) {
            if ("1".equals(node.getNodeInfo())) {
                node.setNodeInfo("DEPT");
                node.setNodeInfoType("DEPT");
                node.setDisabled("1");
                node.setLeaf(false);
            } else {
                node.setNodeInfo("");
                node.setDisabled("0");
                node.setNodeInfo(node.getId());
                node.setNodeInfoType("ENDUSER");
            }
        }
        return lists;
    }

    @Autowired
    private WfHistoryManager wfHistoryManager;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private UserManager userManager;
    @Autowired
    private TaskService taskService;
}
