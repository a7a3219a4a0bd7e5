package com.je.wf.service;

import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.WfCurrentProcessInfo;
import com.je.wf.processVo.WfTaskInfo;

/**
 * 以业务数据为入口的流程操作(bean "wfServiceTemplate")。
 */
public interface WfServiceTemplate {

	/**
	 * 流程发起：按流程KEY取最新部署的流程，从第一个任务节点提交给 taskInfo 中的目标节点和人员
	 *
	 * @param dynaBean    当前业务信息
	 * @param processKey  目标启动流程PROCESSKEY
	 * @param currentUser 当前人员
	 * @param taskInfo    提交参数
	 * @param returnInfo  是否返回流程当前信息
	 */
	WfCurrentProcessInfo doSponsorProcess(DynaBean dynaBean, String processKey, EndUser currentUser,
			WfTaskInfo taskInfo, Boolean returnInfo);

	/**
	 * 结束流程
	 *
	 * @param dynaBean    当前业务信息
	 * @param endReason   结束原因
	 * @param currentUser 当前处理人员
	 */
	void doEndProcess(DynaBean dynaBean, String endReason, EndUser currentUser);

	/**
	 * 获取流程最新版本PDID，没有已部署的最新版本时返回空串
	 */
	String getLastVersionProcess(String processKey);

}
