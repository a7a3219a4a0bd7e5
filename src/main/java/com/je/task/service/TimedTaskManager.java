package com.je.task.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;

/**
 * 定时作业
 */
public interface TimedTaskManager {
	/**
	 * 取消定时任务
	 * @param dynaBean
	 */
	void callTimedTask(DynaBean dynaBean);

	/**
	 * 根据任务代码取消定时任务
	 * @param taskCode
	 */
	void callTimedTask(String taskCode);

	/**
	 * 添加定时任务
	 * @param dynaBean
	 * @return
	 */
	DynaBean addTimedTask(DynaBean dynaBean);

	/**
	 * 执行定时任务
	 * @param dynaBean
	 */
	void executeTimedTask(DynaBean dynaBean);

	/**
	 * 执行SQL定时任务
	 * @param taskName 任务名称
	 * @param taskCode 任务代码
	 * @param startTime 开始时间
	 * @param sqls SQL数组
	 * @param endTime 结束时间
	 * @param zhouType 每间隔
	 * @param zhouNum 每间隔数字
	 * @param execute 执行次数
	 */
	void executeTaskSql(String taskName, String taskCode, String startTime, List<String> sqls, String endTime, String zhouType, Integer zhouNum, Integer execute);

	/**
	 * 执行SQL定时任务 默认实时
	 * @param taskName 任务名称
	 * @param taskCode 任务代码
	 * @param startTime 开始时间
	 * @param sqls SQL数组
	 */
	void executeTaskSql(String taskName, String taskCode, String startTime, List<String> sqls);

	/**
	 * Quartz加载定时任务
	 */
	void doLoadTaskJob();
}
