/*
 * Declares task queries and per-task updates: paged task lists for a user, open tasks by process
 * id, and priority and delay updates that report their outcome as a Boolean.
 */
package com.je.wf.service;

import com.je.rbac.model.EndUser;
import com.je.wf.vo.CurrentTask;

import java.util.List;

import net.sf.json.JSONObject;

import org.jbpm.api.task.Task;

public interface WfTaskManager {

	/**
	 * 获取当前用户任务列表
	 */
	List<CurrentTask> getCurrentUserTasks(int pageIndex, int pageSize, String queryParam, String specialTask,
			EndUser user, JSONObject statisticJson);

	/**
	 * Same paging, query, special-task and statistics parameters as getCurrentUserTasks.
	 */
	List<CurrentTask> getEndUserTasks(int pageIndex, int pageSize, String queryParam, String specialTask,
			EndUser user, JSONObject statisticJson);

	List<Task> getOpenTaskByPID(String pId);

	Boolean updateTaskPriority(String taskId, String priority);

	Boolean updateHistTaskPriority(String taskId, String priority);

	Boolean updateTaskDelay(String taskId, String delay);

}
