/*
 * Declares lookups over jBPM history activity instances for a workflow. They find the node that a
 * rollback, rejection or withdrawal goes back to, build the matching info objects for a process
 * definition, and name the start and end nodes. Other methods read history logs for a definition
 * and a business key. Only the operations are declared here.
 */
package com.je.wf.service;

import com.je.core.util.bean.DynaBean;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.vo.HistoryLog;
import com.je.wf.vo.RejectInfo;
import com.je.wf.vo.ReturnSubmitInfo;
import com.je.wf.vo.RollbackInfo;
import com.je.wf.vo.WithdrawInfo;

import java.util.List;

import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.task.Task;

public interface WfHistoryManager {
    /**
     * The name lookups take the history list and the current task name, and return a node name as
     * text.
     */
    String getRollBackTaskName(List<HistoryActivityInstance> historyInstances, String taskName);

    String getRejectTaskName(List<HistoryActivityInstance> historyInstances, String taskName);

    ReturnSubmitInfo getReturnSubmitInfo(List<HistoryActivityInstance> historyInstances, TaskNodeInfo curNodeInfo);

    /**
     * The build methods take the whole history list and a process definition id, and return a
     * value object from com.je.wf.vo.
     */
    RollbackInfo buildRollBackInfo(List<HistoryActivityInstance> historyInstances, String processDefinitionId);

    RejectInfo buildRejectInfo(List<HistoryActivityInstance> historyInstances, String processDefinitionId);

    /**
     * 检查当前活动是否是驳回后跳转过来的
     *
     * @param historyInstances
     * @param task
     * @return
     */
    String checkJumpRejectInfo(List<HistoryActivityInstance> historyInstances, Task task);

    WithdrawInfo buildWithdrawInfo(List<HistoryActivityInstance> historyInstances, String processDefinitionId);

    /**
     * 获取流程回滚时应该回滚到的节点
     *
     * @param runTask
     * @return
     */
    String buildRollBackTaskName(DynaBean runTask);

    /***
     * 功能描述：获取流程结束的名称
     *
     * @param version
     * @return
     */
    String buildEndTaskName(String version);

    /***
     * 功能描述：获取流程开始节点的名称
     *
     * @param version
     * @return
     */
    String buildFirstTaskName(String version);

    List<HistoryLog> findHistory(String processDefinitionId, String pkValue, boolean buildName);

    List<HistoryActivityInstance> getTaskHistoryLog(String processDefinitionId);

    String getProcessEndName(String definitionId);
}
