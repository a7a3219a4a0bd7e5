/*
 * Bundles the fire time, task key, task name and code-to-value parameters handed to a scheduled
 * task's target method. Each field is set on its own and none is checked.
 */
package com.je.task.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 定时任务参数：TIMEDTASK_PARAMS 为 1 时，作为唯一参数传给定时任务所调用的 Bean 方法
 */
public class TimedTaskParamsVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 执行时间 */
    private Date fireTime;
    /** 定时任务主键（JE_SYS_TIMEDTASK_ID） */
    private String taskId;
    /** 任务名称（TIMEDTASK_TASKNAME） */
    private String taskName;
    /** 任务参数（TIMEDTASK_PARAMSVALUE 中的 code -> value） */
    private Map<String, String> params;

    public Date getFireTime() {
        return fireTime;
    }

    public void setFireTime(Date fireTime) {
        this.fireTime = fireTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes this object's parameters.
     * It stays null until setParams is called.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
