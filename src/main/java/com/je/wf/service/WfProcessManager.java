package com.je.wf.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.dd.vo.DicInfoVo;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.TaskSubmitInfo;

import net.sf.json.JSONObject;

/**
 * 流程管理类
 */
public interface WfProcessManager {

	/**
	 * Starts a process for the submitted task info; results are written into returnObj, not
	 * returned.
	 */
	void doStart(TaskSubmitInfo taskInfo, String doType,
			EndUser currentUser, JSONObject returnObj);
	/**
	 * 功能描述：流程监控启动
	 * @param taskInfo
	 * @param doType
	 * @param currentUser
	 * @param returnObj
	 * @param nodeInfo
	 */
	void doSponsor(TaskSubmitInfo taskInfo, String doType,
			EndUser currentUser, JSONObject returnObj, Boolean nodeInfo);

	/***
	 * 功能描述：调用子流程
	 * 
	 * @param entityType
	 *            实体类名称
	 * @param entityCode
	 *            功能编码
	 * @param taskId
	 *            流程任务id
	 * @param currentUser
	 *            当前用户
	 * @param returnObj
	 *            返回的属性
	 */
	void callProcess(String entityType, String entityCode,
			String taskId, EndUser currentUser,
			JSONObject returnObj);

	/**
	 * 结束流程
	 * 
	 * @param entityType
	 *            实体类名称
	 * @param entityCode
	 *            功能编码
	 * @param processInfoIds
	 *            流程日志信息ID
	 * @param taskId
	 *            任务的ID
	 * @param currentUser
	 * @param returnObj
	 */
	void endProcess(String entityType, String entityCode,
			String processInfoIds, String taskId, EndUser currentUser,
			JSONObject returnObj);

	/**
	 * 挂起流程
	 * 
	 * @param processInfoId
	 * @param taskId
	 * @param returnObj
	 */
	void handUpProcess(String processInfoId, String taskId,
			JSONObject returnObj);

	/**
	 * 激活流程
	 * 
	 * @param processInfoId
	 * @param taskId
	 * @param returnObj
	 */
	void activateProcess(String processInfoId, String taskId,
			JSONObject returnObj);

	/**
	 * 获取流程树
	 * 
	 * @return
	 */
	JSONTreeNode getProcessTree();

	/**
	 * 获取流程树
	 * 
	 * @param diction
	 * @return
	 */
	JSONTreeNode getProcessTree(DicInfoVo diction);

	/**
	 * Builds a tree of the tasks currently active in the given process instance.
	 */
	JSONTreeNode getCurrentTaskTree(String processInstanceId);

	/***
	 * 功能描述：清理脏数据（一般是流程实例已经停止，但是引用没有删除的数据）
	 */
	void clearDirtyData();

}
