/*
 * Contract for callbacks around a workflow transition, where both methods receive the transition
 * name, process, node and submit info, current user and a DynaBean.
 */
package com.je.wf.service;

import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.TaskSubmitInfo;

import java.util.List;

import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.task.TaskImpl;

public interface WfExecuteService {
    /**
     * Called with a single target TaskImpl.
     */
    void beforeExecute(String transition, ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskSubmitInfo, TaskImpl targetTaskImpl, EndUser currentUser, DynaBean dynaBean);

    /**
     * Receives a list of jBPM Task objects instead of one target task.
     */
    void afterExecute(String transition, ProcessInfo processInfo, TaskNodeInfo taskNodeInfo, TaskSubmitInfo taskSubmitInfo, List<Task> list, EndUser currentUser, DynaBean dynaBean);
}
