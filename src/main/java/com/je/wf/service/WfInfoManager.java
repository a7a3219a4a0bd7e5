package com.je.wf.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.BatchTaskInfo;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;

import java.util.List;

import net.sf.json.JSONObject;

import org.jbpm.api.task.Task;

/**
 * 流程信息：表单打开时的流程状态与按钮、下级节点办理人树、传阅人员、会签与批量任务信息、审批意见详情等。
 */
public interface WfInfoManager {

	/**
	 * 加载业务数据当前的流程信息(当前任务、按钮、审核状态)到 returnObj
	 */
	void loadInfo(String tableName, String pkValue, EndUser currentUser, JSONObject returnObj);

	/**
	 * 加载流程结束后的信息到 returnObj
	 */
	void loadEndInfo(String pdid, String piid, EndUser currentUser, JSONObject returnObj);

	/**
	 * 加载分支任务的信息到 returnObj
	 */
	void loadForkTaskInfo(String tableName, String pkValue, EndUser currentUser, JSONObject returnObj);

	/**
	 * 构建加载信息
	 */
	void buildLoadInfo(List<Task> tasks, EndUser currentUser, String piOwner, String countersignInfoStr,
			ProcessInfo processInfo, DynaBean dynaBean, JSONObject returnObj);

	/**
	 * 获取当前任务
	 */
	Task getCurrentTask(String piid, String taskName);

	/**
	 * 异步加载指派人员树
	 */
	List<JSONTreeNode> loadAsyncAssgine(String rootId, boolean isRoot, String whereSql, String orderSql);

	/**
	 * 下级节点的办理人树
	 */
	List<JSONTreeNode> getTaskAssgineTree(String pkValue, String pdid, String piid, String executeTaskName,
			String taskNames, String forkTargerTaskInfoStr, Boolean onlyUser, EndUser doUser, JSONObject returnObj);

	/**
	 * 驳回节点的办理人树
	 */
	List<JSONTreeNode> getTaskRejectAssgineTree(String pkValue, String pdid, String piid, String rejectTaskNames,
			EndUser doUser);

	/**
	 * 传阅人员树
	 */
	List<JSONTreeNode> getRoundUserTree(String pdid, String taskName, Boolean onlyUser, String pkValue);

	/**
	 * 催办人员
	 */
	List<JSONTreeNode> getPromptUser(String tableCode, String pkValue);

	/**
	 * 会签信息：提交时传入的配置优先，否则取节点配置
	 */
	CountersignInfo buildCountersignInfo(TaskNodeInfo taskNodeInfo, String countersignInfos);

	/**
	 * 批量任务信息
	 */
	BatchTaskInfo buildBatchInfo(TaskNodeInfo taskNodeInfo, String batchTaskInfos);

	/**
	 * 保存审批意见详情，返回详情主键
	 */
	String doCommentDetail(String tableCode, String pkValue, String piid, String taskId, String taskType,
			String action, String comments, String childTaskId);

	/**
	 * 可自定义办理人的节点
	 */
	List<TaskNodeInfo> getDiyWfTasks(String pkValue, String piid, String pdid, boolean en);

	/**
	 * 设置自定义流程办理人
	 */
	void setDiyWfTasks(String pkValue, String pdid, String taskName, String userIds, String userNames);

	/**
	 * 标记任务对这些人员为新任务
	 */
	void setTaskNew(Task task, String userIds);

}
