package com.je.wf.service;

import com.je.core.constants.push.PushAct;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;
import com.je.wf.message.WfMessageManager;
import com.je.wf.processVo.BatchTaskInfo;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;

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
import org.jbpm.api.TaskService;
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
    private WfInfoManager wfInfoManager;
    @Autowired
    private WfMessageManager wfMessageManager;
    @Autowired
    private WfExecuteService wfExecuteService;
    @Autowired
    private PortalManager portalManager;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ExecutionService executionService;

    /**
     * 处理批任务
     */
    private String[] doProBatchTask(ProcessInfo processInfo, TaskNodeInfo deployTask, TaskImpl task, EndUser currentUser, TaskSubmitInfo taskInfo, DynaBean dynaBean, BatchTaskInfo batchTaskInfo){
        TaskImpl childTask=null;
        //获取所有子任务
        Set<Task> subAllTasks=task.getSubTasks();
        String tableCode=processInfo.getTableCode();
        String pkName=processInfo.getPkCode();
        if("to_allot".equals(taskInfo.getSubmitType())){
            //已被委托时，不处理
            return new String[0];
        }
        //如果当前人存在了
        for (Task subTask : subAllTasks) {
            String assgine=subTask.getAssignee();
            // Batch sub-tasks carry the assignee as "<userId>_batchtask", so the current user's
            // sub-task is matched on that suffixed form.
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
        List<Participation> taskParticipations=taskService.getTaskParticipations(task.getId());
        for (Participation participation : taskParticipations) {
            // Only the first "client" participation whose user id matches, ignoring case, is
            // marked as handled (HANDLE_='1'); the loop stops there.
            if("client".equalsIgnoreCase(participation.getType()) && currentUser.getUserId().equalsIgnoreCase(participation.getUserId())){
                participationId=participation.getId();
                pcServiceTemplate.executeSql("UPDATE JBPM4_PARTICIPATION SET HANDLE_='1' WHERE DBID_='"+participationId+"'");
                break;
            }
        }
        // The form resource name doubles as the sub-task's action marker: once it is set, the
        // sub-task counts as handled and drops out of the pending list built below. If neither
        // lookup above found a sub-task, childTask is still null here.
        childTask.setFormResourceName(taskInfo.getSubmitType());
        childTask.setDescription(taskInfo.getSubmitComments());
        //组装保存批量任务详细信息
        List<HistoryComment> historyComments=taskService.getTaskComments(task.getId());
        String hcId="";
        for (HistoryComment historyComment : historyComments) {
            HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl)historyComment;
            // Each batch history comment is keyed by "<userId>_batchtask", set when the batch was
            // created, so only the current user's placeholder entry is overwritten with the real
            // action, time, message and files. hcId keeps the id of the last match and is passed
            // to the comment detail record.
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
        // Comment details are stored only when they are non-empty and not an empty JSON array
        // "[]".
        if(StringUtil.isNotEmpty(taskInfo.getCommentDetails()) && !"[]".equals(taskInfo.getCommentDetails())){
            wfInfoManager.doCommentDetail(tableCode,dynaBean.getStr(pkName),dynaBean.getStr("SY_PIID"),task.getId(),deployTask.getType(),taskInfo.getSubmitType(),taskInfo.getCommentDetails(),hcId);
        }
        //收集尚未办理的子任务办理人
        List<String> currentAssgines=new ArrayList<String>();
        for (Task t : subAllTasks) {
            // A sub-task with an empty form resource name has not been handled yet. Its assignee
            // has the "_batchtask" suffix removed, e.g. "u1_batchtask" becomes "u1". An empty
            // assignee is still added to the list as it is.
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
        // One "client" sub-task is created per assignee, with the suffix "batchtask".
        createSubTask(newTask,assigneeArray,"client","batchtask",new HashSet<String>(),null,null);

        //同步修改历史数据
        for(int index=0;index<assigneeArray.length;index++){
            // One empty comment is added per assignee. Index positions in the comment list are
            // then matched to assigneeArray, which assumes the task's comments come back in that
            // order.
            taskService.addTaskComment(newTask.getId(),"");
        }
        List<HistoryComment> historyComments=taskService.getTaskComments(newTask.getId());
        for(int index=0;index<historyComments.size();index++){
            HistoryCommentImpl historyCommentImpl=(HistoryCommentImpl)(historyComments.get(index));
            // A comment that already has a message was not added just above. It is tagged with the
            // task id instead of a user id, so the lookups by "<userId>_batchtask" never match it.
            if(StringUtil.isNotEmpty(historyCommentImpl.getMessage())){
                historyCommentImpl.setUserId(newTask.getId()+"_"+"batchtask");
                continue;
            }
            historyCommentImpl.setUserId(assigneeArray[index]+"_"+"batchtask");
            JSONObject msgObj=new JSONObject();
            msgObj.put("assgine",assigneeNameArray[index]);
            msgObj.put("assgineId",assigneeArray[index]);
            // "no" with an empty time and "files" set to "[]" marks an assignee who has not acted
            // yet. doProBatchTask later replaces this placeholder.
            msgObj.put("doType","no");
            msgObj.put("time", "");
            msgObj.put("msg","");
            msgObj.put("files","[]");
            historyCommentImpl.setMessage(msgObj.toString());
        }
        // In an ordered batch only the first user in the batch order is assigned and notified.
        // Otherwise the task is assigned to the comma-joined list of all assignees, and every one
        // of them goes into preapprovInfo.
        if(batchTaskInfo.getSort()){
            taskService.assignTask(newTask.getId(),batchTaskInfo.getUserIds()[0]);
            preapprovInfo.put(batchTaskInfo.getUserIds()[0], batchTaskInfo.getUserNames()[0]);
            taskMsgs.add(newTask.getActivityName()+"("+batchTaskInfo.getUserNames()[0]+")");
        }else{
            taskService.assignTask(newTask.getId(), StringUtil.buildSplitString(assigneeArray, ","));
            taskMsgs.add(newTask.getActivityName()+"("+StringUtil.buildSplitString(assigneeNameArray, ",")+")");
            for(int index=0;index<assigneeArray.length;index++){
                preapprovInfo.put(assigneeArray[index], assigneeNameArray[index]);
            }
        }
    }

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

        // SUBMIT_BEFORE events may change the record, so the bean is reloaded by primary key
        // before the task is completed.
        List<EventInfo> eventInfos=deployTask.getEvents("SUBMIT_BEFORE");
        if (eventInfos != null && eventInfos.size() > 0) {
            wfEventManager.doInvokeProcessEvent(processInfo,eventInfos, tableCode, dynaBean,taskInfo);
            //如果使用自定义按钮时，可能回修改当前DynaBean中的内容
            dynaBean=serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(pkName));
        }
        boolean doNextTask=true;
        boolean batchTask=false;
        // A batch node records the current user's action on their sub-task. The parent task is
        // completed only when the target is a different node; targeting the same node leaves it
        // open for the other batch members.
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

        // The allot step goes through a process node named "ALLOT_TASK". The current user is
        // assigned that relay task, which is then completed with the transition "to_" plus the
        // target task name, e.g. "to_审批". Without the relay task the method fails before any later
        // event or notification runs.
        Task entrustTask=findActivityTask(piid, "ALLOT_TASK", false);
        if(entrustTask==null){
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_ALLOT_NOTASK_EROOR,new Object[]{piid,taskInfo,dynaBean,currentUser});
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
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

        // tasks, preapprovInfo and taskMsgs start empty and are filled by this call. The portal
        // push and the messages below depend on what it puts in them.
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
        // When SY_APPROVEDUSERS is empty, split yields one empty string, so an empty user id also
        // gets a portal push.
        for (String approvedUserId : dynaBean.getStr("SY_APPROVEDUSERS", "").split(",")){
            portalUserIds.add(approvedUserId);
        }
        // The set removes duplicate ids, so each user gets one "WF" refresh push even when they
        // are both the submitter and an approver.
        for (String userId : portalUserIds) {
            portalManager.push(userId, new String[]{"WF"},new String[]{PushAct.ALL});
        }
        wfExecuteService.afterExecute(taskInfo.getSubmitType(),processInfo, deployTask, taskInfo, tasks, currentUser, dynaBean);
        wfMessageManager.sendWfMsg(processInfo,taskMsgs,tasks,dynaBean.getStr("SY_APPROVEDUSERS", "").split(","),preapprovInfo.keySet(),deployTask,taskInfo.getSubmitType(),taskInfo.getSubmitComments(),currentUser,dynaBean);
        returnObj.put("bean", dynaBean.getValues());
    }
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

        // Same flow as doPreStepAllot, except the relay node is "JUMP_TASK" and a different error
        // code is raised when it is missing.
        Task entrustTask=findActivityTask(piid, "JUMP_TASK", false);
        if(entrustTask==null){
            throw new PlatformException("寻找中转节点失败，请查看原因!", PlatformExceptionEnum.JE_WF_JUMP_NOTASK_EROOR,new Object[]{piid,taskInfo,dynaBean,currentUser});
        }
        approvedInfo.put(currentUser.getUserId(),currentUser.getUsername());
        taskService.assignTask(entrustTask.getId(), currentUser.getUserId());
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
}
