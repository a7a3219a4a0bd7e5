/*
 * Adds a named outgoing transition from a task's current activity to a target activity so the task
 * can move back to an earlier step, and returns the target name actually used. When several
 * comma-separated targets are given, the history manager picks one from the instance's activity
 * history, and an existing transition of that name is kept if it already points there, or removed
 * otherwise. A transition is created only when the current activity has type task; any other type
 * is logged and left unchanged.
 */
package com.je.wf.service;

import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;

import java.util.List;

import org.jbpm.api.ProcessDefinitionQuery;
import org.jbpm.api.RepositoryService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.model.OpenProcessInstance;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.ProcessDefinitionImpl;
import org.jbpm.pvm.internal.model.TransitionImpl;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfTransitionManager")
public class WfTransitionManagerImpl implements WfTransitionManager {
	
	private static Logger logger = LoggerFactory.getLogger(WfTransitionManagerImpl.class);

	@Autowired
	private WfHistoryManager wfHistoryManager;
	@Autowired
	private RepositoryService repositoryService;
	
	
	@Override
	public String buildPreStepTransition(TaskImpl task, String targetTaskName, String transitionName) {
		// A name without commas yields a one-element array, which skips the history step below;
		// for example "A" gives length 1, while "A,B" gives length 2.
		String []arrayTaskNames =targetTaskName.split(",");

		OpenProcessInstance pi = task.getProcessInstance();
		String pid = pi.getProcessDefinitionId();
		ProcessDefinitionQuery query = repositoryService.createProcessDefinitionQuery();
		ProcessDefinitionImpl pd = (ProcessDefinitionImpl) query.processDefinitionId(pid).uniqueResult();
		
		ActivityImpl fromActivityImpl = task.getExecution().getActivity();//来自任务,最新跳转的任务.
		
		if (arrayTaskNames.length>1) {//退回到多个节点
			List<HistoryActivityInstance> historyLogs=wfHistoryManager.getTaskHistoryLog(pi.getId());
			targetTaskName = wfHistoryManager.getRollBackTaskName(historyLogs, targetTaskName);//重置目标位置
			
			if (fromActivityImpl.hasOutgoingTransition(transitionName)) {
				TransitionImpl transition = fromActivityImpl.getOutgoingTransition(transitionName);
				// Returning here avoids adding a second transition with the same name.
				if (targetTaskName.equals(transition.getDestination().getName())) {//目标跳转连线一致,不需要修改.
					return targetTaskName;
				}else {
					fromActivityImpl.removeOutgoingTransition(transition);//目标跳转连线不一致,需要移除后重新创建.
				}
			}
		}
		
		if ("task".equalsIgnoreCase(fromActivityImpl.getType())) {//来自任务为task任务时候,会创建新的连线,用于流程回退.
			ActivityImpl toActivityImpl = pd.findActivity(targetTaskName);
			// The target is looked up by name in the process definition; an unknown name raises
			// PlatformException with the target and transition names as arguments.
			if (toActivityImpl == null) {
				throw new PlatformException("", PlatformExceptionEnum.JE_WF_TRANSITION_BUILDTASK_EROOR, new Object[]{targetTaskName,transitionName});
			}
			TransitionImpl tran = fromActivityImpl.createOutgoingTransition();
			tran.setName(transitionName);
			tran.setDestination(toActivityImpl);
			fromActivityImpl.addOutgoingTransition(tran);
		}else {
			logger.error("不是task型结点，不会创建路径.");
		}
		// For multiple targets this is the history-resolved name; otherwise it is the input
		// unchanged, including when no transition was created.
		return targetTaskName;
	}

}
