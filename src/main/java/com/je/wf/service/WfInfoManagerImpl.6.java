package com.je.wf.service;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import java.util.List;
import org.jbpm.api.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfInfoManager")
public class WfInfoManagerImpl implements WfInfoManager {
	
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	
	@Autowired
	private PCServiceTemplate pcServiceTemplate;


	private void doDiyOrderTaskName(ProcessInfo processInfo,String taskName,List<String> taskNames){
		TaskNodeInfo task=processInfo.getTaskNode(taskName);
		if(task!=null) {
			// The contains check ends recursion on cyclic successor lists and keeps each task
			// once, in depth-first order of first visit.
			if(!taskNames.contains(taskName)) {
				taskNames.add(taskName);
				String afterTaskNames=task.getAfterTaskNames();
				if(StringUtil.isNotEmpty(afterTaskNames)) {
					// Successor names are split on commas without trimming, so a name with spaces
					// around it finds no node and is skipped.
					for(String tn:afterTaskNames.split(",")) {
						doDiyOrderTaskName(processInfo, tn, taskNames);
					}
				}
			}
		}
	}
	
	
	/**
	 * 设置自定义流程办理人
	 */
	@Override
	public void setDiyWfTasks(String pkValue,String pdid,String taskName,String userIds,String userNames) {
		ProcessInfo processInfo=ProcessVoBuilder.getProcess(pdid);
		if(processInfo!=null) {
			// Only these escaped copies go into SQL text; the bean fields below take the raw
			// values.
			String pkValueSql=escapeDiySqlValue(pkValue);
			String tableCodeSql=escapeDiySqlValue(processInfo.getTableCode());
			String taskNameSql=escapeDiySqlValue(taskName);
			String pdidSql=escapeDiySqlValue(pdid);
			//如果办理人为空，则删除自定义的办理人人员
			if(StringUtil.isEmpty(userIds)) {
				pcServiceTemplate.executeSql(""
						+ "DELETE FROM JE_CORE_WFUSERDIY WHERE 1=1 "
						+ "AND PKVALUE='"+pkValueSql+"' AND TABLECODE='"+tableCodeSql+"' "
						+ "AND TASKNAME='"+taskNameSql+"' AND SY_PDID='"+pdidSql+"'");
				return;
			}
			// A row is keyed by pkValue, table code, task name and pdid, so an existing row is
			// updated rather than duplicated.
			DynaBean bean=serviceTemplate.selectOne("JE_CORE_WFUSERDIY", " AND PKVALUE='"+pkValueSql+"' AND TABLECODE='"+tableCodeSql+"' AND TASKNAME='"+taskNameSql+"' AND SY_PDID='"+pdidSql+"'");
			if(bean==null) {
				bean=new DynaBean("JE_CORE_WFUSERDIY",true);
				bean.set("PKVALUE", pkValue);
				bean.set("TABLECODE", processInfo.getTableCode());
				bean.set("TASKNAME", taskName);
				bean.set("SY_PDID", pdid);
				bean.set("ASSGINEID", userIds);
				bean.set("ASSGINENAME", userNames);
				serviceTemplate.insert(bean);
			}else {
				bean.set("ASSGINEID", userIds);
				bean.set("ASSGINENAME", userNames);
				serviceTemplate.update(bean);
			}
		}
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeDiySqlValue(String value) {
		if(value==null) {
			return null;
		}
		// Doubling a quote keeps it inside the literal, e.g. O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}


	@Override
	public void setTaskNew(Task task,String userIds) {
		//将事物附带的信息在描述中放置了
		task.setDescription(userIds);
	}

}
