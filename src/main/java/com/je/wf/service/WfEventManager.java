package com.je.wf.service;

import com.je.core.util.bean.DynaBean;
import com.je.wf.processVo.DiyEventInfo;
import com.je.wf.processVo.EventInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskSubmitInfo;
import com.je.wf.processVo.WfEventSubmitInfo;

import java.util.List;

/**
 * Runs process events, custom events and custom service methods during task submission, and writes
 * the current task node to the business record.
 */
public interface WfEventManager {
    /**
     * Sets the status of the child function's records.
     */
    public void doSetChildFuncStatus(String childFuncCode, DynaBean pcDynaServiceTemplate, String status) ;
    /**
     * 调用流程事件
     * @param processInfo
     * @param eventTypes
     * @param eventType
     * @param dynaBean
     * @param submitMsg
     */
    public void doInvokeProcessEvent(ProcessInfo processInfo,List<EventInfo> eventTypes,String eventType,DynaBean dynaBean,TaskSubmitInfo submitMsg);

    /**
     * 调用自定义事件
     * @param diyEventInfos
     * @param funcInvokeType
     * @param dynaBean
     * @param submitMsg
     */
    public void doInvokeDiyEvent(List<DiyEventInfo> diyEventInfos,String funcInvokeType,DynaBean dynaBean,TaskSubmitInfo submitMsg);

    /**
     * 设置动态业务表当前任务环节
     * @param taskNodeName
     * @param dynaBean
     * @param wfEventSubmitInfo
     */
    public void doSetTaskField(String taskNodeName, DynaBean dynaBean, WfEventSubmitInfo wfEventSubmitInfo);

    /**
     * 执行自定义服务方法
     * @param dynaBean
     * @param eventInfo
     * @param wfEventSubmitInfo
     */
    public void doDiyServiceMethod(DynaBean dynaBean, EventInfo eventInfo,WfEventSubmitInfo wfEventSubmitInfo);
}
