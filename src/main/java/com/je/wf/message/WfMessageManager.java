package com.je.wf.message;

import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;

import java.util.List;
import java.util.Set;

import net.sf.json.JSONObject;

import org.jbpm.api.task.Task;

/**
 * Workflow messaging contract: sends reminders and notifications to task participants and creates,
 * loads and removes warnings tied to tasks and process instances.
 */
public interface WfMessageManager {
    /**
     * 流程提醒信息
     * @param processInfo
     * @param userIds
     * @param childTasks
     * @param roleIds
     * @param excludeUserIds
     * @param nodeInfo
     * @param title
     * @param content
     * @param currentUser
     * @param bean
     */
    public void sendWfMsg(ProcessInfo processInfo, List<String> userIds, List<Task> childTasks, String[] roleIds, Set<String> excludeUserIds, TaskNodeInfo nodeInfo, String title, String content, EndUser currentUser, DynaBean bean);

    /**
     * 给自己或者退回人发信息或都通知
     * @param processInfo
     * @param taskId
     * @param types
     * @param userIds
     * @param action
     * @param content
     * @param processId
     */
    public void sendPromptMsg(ProcessInfo processInfo,String taskId, String types, String userIds, String action, String content, String processId);

    /**
     * 处理预警
     * @param processInfo
     * @param userIds
     * @param task
     * @param nodeInfo
     * @param title
     * @param content
     * @param currentUser
     * @param bean
     */
    void doWarnInfo(ProcessInfo processInfo, List<String> userIds, Task task, TaskNodeInfo nodeInfo, String title, String content, EndUser currentUser, DynaBean bean);

    /**
     * Removes the warnings recorded for the given process instance id.
     */
    void delWarnByPiid(String piid);

    /**
     * Removes the warnings recorded for the given task id.
     */
    void delWarnByTaskId(String taskId);

    /**
     * Builds the warning message for one task node as JSON from the process, the business bean and
     * the current user.
     */
    JSONObject getWarnMsg(ProcessInfo processInfo, String Piid, String taskId, String code, String content, EndUser currentUser, DynaBean bean, String nodeId, String nodeName);

    /**
     * Loads the stored warnings so they can be processed.
     */
    void doLoadWarn();

}
