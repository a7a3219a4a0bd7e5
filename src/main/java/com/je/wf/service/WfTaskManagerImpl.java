/*
 * Builds workflow task lists for one user by concatenating SQL fragments over the jBPM 4 task
 * tables and the JE_CORE_PROCESSLOG table. It runs count and page queries through the two service
 * templates and turns each row into a CurrentTask that carries its process's business record.
 * getCurrentUserTasks reads its filters from returnObj, picks a category SQL by queryType or
 * batchType, and passes the TaskImpl rows to buildTaskList. getEndUserTasks reads finished work
 * from the process log instead. Both write the per-category counts and totalCount back into the
 * same returnObj they read filters from, so callers take their results from that object. The rest
 * change a task's priority or delay flag, or list the open tasks of one process instance.
 */
package com.je.wf.service;

import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.AppInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.vo.CurrentTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.jbpm.pvm.internal.task.TaskImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfTaskManager")
public class WfTaskManagerImpl implements WfTaskManager{
	
	private static Logger logger = LoggerFactory.getLogger(WfTaskManagerImpl.class);
    
    /**
     * serviceTemplate works with DynaBean records addressed by table code (selectList,
     * selectOneByPk); pcServiceTemplate below runs raw SQL counts, row queries and updates.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    
    /**
     * jBPM task service, used here to load a task for a priority change and to query tasks by
     * process instance.
     */
    @Autowired
    private TaskService taskService;
    

	/**
	 * Returns one page of CurrentTask and mutates returnObj with the counts; a limit of -1
	 * disables paging, and a null currentUser skips every per-user condition and count.
	 */
	@Override
	public List<CurrentTask> getCurrentUserTasks(int start, int limit, String processSql, String queryType,
			EndUser currentUser, JSONObject returnObj) {
		logger.debug("获取当前登录用户的全部任务");
		// Each optional filter is read from returnObj; an absent key leaves the empty string,
		// which the isNotEmpty checks below treat as no filter.
		String searchName = "";
		if(returnObj.containsKey("searchName")){
			searchName = returnObj.getString("searchName");
		}
		String processKeys = "";
		if(returnObj.containsKey("processKeys")){
			processKeys = returnObj.getString("processKeys");
		}
		String startDate = "";
		if(returnObj.containsKey("startDate")){
			startDate = returnObj.getString("startDate");
		}
		String endDate = "";
		if(returnObj.containsKey("endDate")){
			endDate = returnObj.getString("endDate");
		}
		String batchType = "";
		if(returnObj.containsKey("batchType")){
			batchType = returnObj.getString("batchType");
		}
		String apkId = "";
		if(returnObj.containsKey("apkId")){
			apkId = returnObj.getString("apkId");
		}
		StringBuffer queryBufferSql = new StringBuffer();
		// The date range applies only when both ends are given; the start is padded to 00:00:00
		// and the end to 23:59:59, so a start and end on the same day cover that whole day.
		if(StringUtil.isNotEmpty(startDate) && StringUtil.isNotEmpty(endDate)){
			// DBNAME picks the conversion syntax: MySQL uses str_to_date, while SQL Server and
			// every other database share CONVERT with style 20.
			if(PCDaoTemplateImpl.DBNAME.equals("SQLSERVER")){
				queryBufferSql.append(" AND CREATE_ BETWEEN " + "CONVERT(datetime,'"+escapeSqlLiteral(startDate)+" 00:00:00',20) AND CONVERT(datetime,'"+escapeSqlLiteral(endDate)+" 23:59:59',20)");
    		}else if(PCDaoTemplateImpl.DBNAME.equals("MYSQL")){
    			queryBufferSql.append(" AND CREATE_ BETWEEN " + "str_to_date('"+escapeSqlLiteral(startDate)+" 00:00:00"+"', '%Y-%m-%d %H') AND str_to_date('"+escapeSqlLiteral(endDate)+" 23:59:59"+"', '%Y-%m-%d %H:%i:%s')");
    		}else{
    			queryBufferSql.append(" AND CREATE_ BETWEEN " + "CONVERT(datetime,'"+escapeSqlLiteral(startDate)+" 00:00:00',20) AND CONVERT(datetime,'"+escapeSqlLiteral(endDate)+" 23:59:59',20)");
    		}
		}
		// processSql is appended exactly as the caller built it, after the date range and before
		// the name search.
		queryBufferSql.append(processSql);
		
		// searchName is matched against user names: for the approved and owner views through the
		// task's assignee, otherwise through the task's participation rows.
		if(StringUtil.isNotEmpty(searchName)){
			if("PI_APPROVED".equals(queryType) || "PI_OWNER".equals(queryType)){
				queryBufferSql.append(" AND ASSIGNEE_ IN (SELECT USERID FROM JE_CORE_ENDUSER WHERE USERNAME LIKE '%"+escapeSqlLiteral(searchName)+"%')");
			}else{
				queryBufferSql.append(" AND DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION part,JE_CORE_ENDUSER enduser WHERE part.USERID_=enduser.USERID AND enduser.USERNAME LIKE '%"+escapeSqlLiteral(searchName)+"%')");
			}
		}
		
		StringBuffer newOwnerSql = new StringBuffer();
		StringBuffer whereSql = new StringBuffer();
    	// Highest priority first, then the newest tasks within the same priority.
    	StringBuffer orderSql = new StringBuffer(" ORDER BY PRIORITY_ DESC,CREATE_ DESC");
    	// Base filter shared by every category: tasks bound to an execution, not subtasks, whose
    	// process definition is deployed and enabled, and whose instance is not marked HANDUPED in
    	// history.
    	whereSql.append(" AND EXECUTION_  IS NOT NULL AND SUPERTASK_ IS NULL ");
    	String enabledSql = "AND EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_ in ( SELECT PROCESSINFO_PROCESSDEFINIT_ID FROM JE_CORE_PROCESSINFO  WHERE PROCESSINFO_DEPLOYSTATUS='1' AND PROCESSINFO_ENABLED='1'))";
    	whereSql.append(enabledSql);
    	String handUpSql = " AND EXECUTION_ID_ NOT IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE STATE_='HANDUPED')";
    	whereSql.append(handUpSql);
    	String querySql = "";
		Long count = new Long(0);
		if(currentUser != null){
			// Pending: not delayed, and the user is in the assignee (a substring LIKE, so the
			// column may hold several ids) or is an unhandled viewer participant, minus tasks the
			// user already handled as a client participant.
			String preapprovSql = whereSql.toString()+" AND DELAYTASK_='0' AND (ASSIGNEE_ like '%"+currentUser.getUserId()+"%' OR "
    				+ " DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='viewer' AND HANDLE_='0')) AND DBID_ NOT IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='client' AND HANDLE_='1')";
    		// Approved: instances holding a completed historic task assigned to the user, or tasks
    		// the user handled as viewer or client. Instances the user started (PI_OWNER variable)
    		// and tasks of PI_SYS_AUTOUSER are excluded.
    		String approvedSql = whereSql.toString()+" AND ASSIGNEE_!='PI_SYS_AUTOUSER' AND (PROCINST_ IN (SELECT INSTANCE_ FROM JBPM4_EXECUTION WHERE ID_ IN (SELECT EXECUTION_ FROM JBPM4_HIST_TASK WHERE STATE_='completed' AND ASSIGNEE_ like '%"+currentUser.getUserId()+"%')) OR "
    					+ "DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_ IN ('viewer','client') AND HANDLE_='1')) AND PROCINST_ NOT IN (SELECT INSTANCE_ FROM JBPM4_EXECUTION WHERE DBID_ IN (SELECT EXECUTION_ FROM JBPM4_VARIABLE WHERE KEY_='PI_OWNER' AND STRING_VALUE_='"+currentUser.getUserId()+"'))";
    		// Owner: tasks of instances whose PI_OWNER variable equals the user id, minus tasks of
    		// PI_SYS_AUTOUSER.
    		String ownerSql = whereSql.toString()+" AND ASSIGNEE_!='PI_SYS_AUTOUSER' AND PROCINST_ IN (SELECT INSTANCE_ FROM JBPM4_EXECUTION WHERE DBID_ IN (SELECT EXECUTION_ FROM JBPM4_VARIABLE WHERE KEY_='PI_OWNER' AND STRING_VALUE_='"+currentUser.getUserId()+"'))";
    		// Delayed: the same conditions as pending, but with DELAYTASK_='1'.
    		String delaySql = whereSql.toString()+" AND DELAYTASK_='1' AND (ASSIGNEE_ like '%"+currentUser.getUserId()+"%' OR "
    				+ " DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='viewer' AND HANDLE_='0')) AND DBID_ NOT IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='client' AND HANDLE_='1')";
    		// Batch: the pending conditions without any DELAYTASK_ test, so delayed and
    		// non-delayed tasks both match.
    		String batchSql = whereSql.toString()+" AND (ASSIGNEE_ like '%"+currentUser.getUserId()+"%' OR "
    					+ " DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='viewer' AND HANDLE_='0')) AND DBID_ NOT IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='client' AND HANDLE_='1')";
    		
    		Long preapprovCount = new Long(0);
    		Long approvedCount = new Long(0);
    		Long ownerCount = new Long(0);
    		Long delayCount = new Long(0);
    		
    		// In batch mode only the single total is counted, and the four category counts stay
    		// zero.
    		if("1".equals(batchType)){
    			count = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+batchSql);
    		}else{
    			preapprovCount = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+preapprovSql);
    			approvedCount = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+approvedSql);
    			
    			// The owner count uses this join form rather than ownerSql; newOwnerSql is also
    			// reused further down as the PI_OWNER page query, and this branch is the only
    			// place it is filled.
    			newOwnerSql.append("SELECT COUNT(*) FROM JBPM4_TASK TASK LEFT JOIN ");
    			newOwnerSql.append("(SELECT ID_  FROM JBPM4_EXECUTION  WHERE PROCDEFID_ IN ( SELECT PROCESSINFO_PROCESSDEFINIT_ID FROM JE_CORE_PROCESSINFO WHERE PROCESSINFO_DEPLOYSTATUS = '1' ");
    			newOwnerSql.append("AND PROCESSINFO_ENABLED = '1' )) EXECUTION ON TASK.EXECUTION_ID_=EXECUTION.ID_  WHERE EXECUTION_ IS NOT NULL AND SUPERTASK_ IS NULL ");
    			newOwnerSql.append("AND EXECUTION_ID_ NOT IN ( SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE STATE_ = 'HANDUPED' ) ");
    			newOwnerSql.append("AND ASSIGNEE_ != 'PI_SYS_AUTOUSER' AND PROCINST_ IN (SELECT INSTANCE_ FROM JBPM4_EXECUTION WHERE ");
    			newOwnerSql.append("DBID_ IN ( SELECT EXECUTION_ FROM JBPM4_VARIABLE WHERE KEY_ = 'PI_OWNER' AND STRING_VALUE_ = '"+currentUser.getUserId()+"' ))");
    			ownerCount = pcServiceTemplate.countBySql(newOwnerSql.toString());
    			
    			delayCount = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+delaySql);
    		}
    		
    		// batchType "1" overrides queryType; a null or unrecognised queryType falls back to
    		// the pending view.
    		if("1".equals(batchType)){
    			querySql = batchSql + queryBufferSql.toString();
    		}else if("PI_PREAPPROV".equals(queryType)){
    			querySql = preapprovSql + queryBufferSql.toString();
    		}else if("PI_APPROVED".equals(queryType)){
    			querySql = approvedSql + queryBufferSql.toString();
    		}else if("PI_OWNER".equals(queryType)){
    			querySql = ownerSql + queryBufferSql.toString();
    		}else if("PI_DELAY".equals(queryType)){
    			querySql = delaySql + queryBufferSql.toString();
    		}else{
    			querySql = preapprovSql + queryBufferSql.toString();
    		}
    		// The category counts ignore the date, process and name filters in queryBufferSql, so
    		// they can differ from totalCount; in batch mode they are written as zeros.
    		returnObj.put("preapprovCount", preapprovCount);
    		returnObj.put("approvedCount", approvedCount);
    		returnObj.put("ownerCount", ownerCount);
    		returnObj.put("delayCount", delayCount);
    		
		}else{
			// Without a user, the query keeps only the base filter plus the caller's filters, with
			// no per-user restriction.
			querySql = whereSql.toString() + queryBufferSql.toString();
		}
		
		List<TaskImpl> taskImpls = new ArrayList<TaskImpl>();
		// With limit -1 every matching row is loaded unpaged, and the total becomes the list size,
		// replacing any count taken earlier.
		if(limit == -1){
			taskImpls = pcServiceTemplate.queryBySql("SELECT * FROM JBPM4_TASK WHERE 1=1 "+querySql+orderSql.toString(),TaskImpl.class);
			count = new Long(taskImpls.size());
		}else{
			// PI_OWNER pages through the join query, turning the count query into a row query by
			// replacing COUNT(*) with *.
			if("PI_OWNER".equals(queryType)){
				count = pcServiceTemplate.countBySql(newOwnerSql.toString()+queryBufferSql.toString());
				taskImpls = pcServiceTemplate.queryBySql(newOwnerSql.toString().replace("COUNT(*)", " * ")+queryBufferSql.toString()+orderSql.toString(),start,limit,TaskImpl.class);
			}else{
				count = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+querySql);
				taskImpls = pcServiceTemplate.queryBySql("SELECT * FROM JBPM4_TASK WHERE 1=1 "+querySql+orderSql.toString(),start,limit,TaskImpl.class);
			}
		}
		
		List<CurrentTask> lists = new ArrayList<CurrentTask>();
		// The en flag makes buildTaskList show a process's English name when it has one.
		boolean en = false;
		if(returnObj.containsKey("en")){
			en = returnObj.getBoolean("en");
		}
		buildTaskList(lists, taskImpls, currentUser,en,apkId);
		// buildTaskList always sets delay to "0", so the delay view overwrites the flag on every
		// returned task.
		if("PI_DELAY".equals(queryType)){
			for(CurrentTask ct : lists){
				ct.setDelay("1");
			}
		}
		// totalCount is the size of the filtered query, which the caller uses for paging.
		returnObj.put("totalCount", count);
		return lists;
	}
	
	/**
	 * Lists process log entries the user started (PI_OWNER) or approved (any other queryType);
	 * currentUser is dereferenced at once, so it must not be null.
	 */
	@Override
	public List<CurrentTask> getEndUserTasks(int start, int limit, String processSql, String queryType,EndUser currentUser, JSONObject returnObj){
		List<CurrentTask> lists = new ArrayList<CurrentTask>();
		List<DynaBean> logs = new ArrayList<DynaBean>();
		String searchName = "";
		if(returnObj.containsKey("searchName")){
			searchName = returnObj.getString("searchName");
		}
		String processKeys = "";
		if(returnObj.containsKey("processKeys")){
			processKeys = returnObj.getString("processKeys");
		}
		String startDate = "";
		if(returnObj.containsKey("startDate")){
			startDate = returnObj.getString("startDate");
		}
		String endDate = "";
		if(returnObj.containsKey("endDate")){
			endDate = returnObj.getString("endDate");
		}
		boolean en = false;
		if(returnObj.containsKey("en")){
			en = returnObj.getBoolean("en");
		}
		String batchType = "0";
		if(returnObj.containsKey("batchType")){
			batchType = returnObj.getString("batchType");
		}
		String apkId = "";
		if(returnObj.containsKey("apkId")){
			apkId = returnObj.getString("apkId");
		}
		StringBuffer queryBufferSql = new StringBuffer();
		// Unlike getCurrentUserTasks, these filters apply to JE_CORE_PROCESSLOG columns: the
		// search matches the process name or the starter's name.
		if(StringUtil.isNotEmpty(searchName)){
			queryBufferSql.append(" AND (PROCESSLOG_PROCESSNAME LIKE '%"+escapeSqlLiteral(searchName)+"%' OR SY_STARTEDUSERNAME LIKE '%"+escapeSqlLiteral(searchName)+"%')");
		}
		if(StringUtil.isNotEmpty(startDate) && StringUtil.isNotEmpty(endDate)){
			// The end time must be strictly after the start day's midnight and no later than
			// 23:59:59 of the end day; both sides are written as string literals.
			queryBufferSql.append(" AND PROCESSLOG_ENDTIME>'"+escapeSqlLiteral(startDate)+" 00:00:00' AND PROCESSLOG_ENDTIME<='"+escapeSqlLiteral(endDate)+" 23:59:59'");
		}
		if(StringUtil.isNotEmpty(processKeys)){
			// processKeys is split on commas into an IN list, e.g. "a,b" gives two keys.
			queryBufferSql.append(" AND PROCESSLOG_PROCESSKEY IN ("+StringUtil.buildArrayToString(processKeys.split(","))+")");
		}
		
		StringBuffer whereSql = new StringBuffer();
    	StringBuffer orderSql = new StringBuffer(" ORDER BY PRIORITY_ DESC,CREATE_ DESC");
    	whereSql.append(" AND EXECUTION_  IS NOT NULL AND SUPERTASK_ IS NULL ");
    	String enabledSql = "AND EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_ in ( SELECT PROCESSINFO_PROCESSDEFINIT_ID FROM JE_CORE_PROCESSINFO  WHERE PROCESSINFO_DEPLOYSTATUS='1' AND PROCESSINFO_ENABLED='1'))";
    	whereSql.append(enabledSql);
    	String handUpSql = " AND EXECUTION_ID_ NOT IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE STATE_='HANDUPED')";
    	whereSql.append(handUpSql);
    	String querySql = "";
    	
		// The same four category counts as in getCurrentUserTasks, always computed here and
		// without the search filters; the owner count here uses the plain ownerSql form instead of
		// the join.
		String countPreapprovSql = whereSql.toString()+" AND DELAYTASK_='0' AND (ASSIGNEE_ like '%"+currentUser.getUserId()+"%' OR "
				+ " DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='viewer' AND HANDLE_='0')) AND DBID_ NOT IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='client' AND HANDLE_='1')";
		String countApprovedSql = whereSql.toString()+" AND ASSIGNEE_!='PI_SYS_AUTOUSER' AND (PROCINST_ IN (SELECT INSTANCE_ FROM JBPM4_EXECUTION WHERE ID_ IN (SELECT EXECUTION_ FROM JBPM4_HIST_TASK WHERE STATE_='completed' AND ASSIGNEE_ like '%"+currentUser.getUserId()+"%')) OR "
				+ "DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_ IN ('viewer','client') AND HANDLE_='1')) AND PROCINST_ NOT IN (SELECT INSTANCE_ FROM JBPM4_EXECUTION WHERE DBID_ IN (SELECT EXECUTION_ FROM JBPM4_VARIABLE WHERE KEY_='PI_OWNER' AND STRING_VALUE_='"+currentUser.getUserId()+"'))";
		String countOwnerSql = whereSql.toString()+" AND ASSIGNEE_!='PI_SYS_AUTOUSER' AND PROCINST_ IN (SELECT INSTANCE_ FROM JBPM4_EXECUTION WHERE DBID_ IN (SELECT EXECUTION_ FROM JBPM4_VARIABLE WHERE KEY_='PI_OWNER' AND STRING_VALUE_='"+currentUser.getUserId()+"'))";
		String countDelaySql = whereSql.toString()+" AND DELAYTASK_='1' AND (ASSIGNEE_ like '%"+currentUser.getUserId()+"%' OR "
				+ " DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='viewer' AND HANDLE_='0')) AND DBID_ NOT IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='client' AND HANDLE_='1')";
		String countBatchSql = whereSql.toString()+" AND (ASSIGNEE_ like '%"+currentUser.getUserId()+"%' OR "
				+ " DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='viewer' AND HANDLE_='0')) AND DBID_ NOT IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_='"+currentUser.getUserId()+"' AND TYPE_='client' AND HANDLE_='1')";
		
		Long preapprovCount = new Long(0);
		Long approvedCount = new Long(0);
		Long ownerCount = new Long(0);
		Long delayCount = new Long(0);
		Long count = new Long(0);
		preapprovCount = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+countPreapprovSql);
		approvedCount = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+countApprovedSql);
		ownerCount = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+countOwnerSql);
		delayCount = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JBPM4_TASK WHERE 1=1 "+countDelaySql);
		returnObj.put("preapprovCount", preapprovCount);
		returnObj.put("approvedCount", approvedCount);
		returnObj.put("ownerCount", ownerCount);
		returnObj.put("delayCount", delayCount);
		
		// The page query goes through a DynaBean: $WHERE$ and $ORDER$ shape the select, and after
		// selectList the total is read back from the same bean's $A_COUNT$.
		DynaBean queryBean = new DynaBean("JE_CORE_PROCESSLOG",true);
		// Owner view = logs the user started; otherwise logs whose approved users contain the id,
		// minus those the user started.
		String ownerSql = " AND SY_STARTEDUSER='"+currentUser.getUserId()+"'";
		String approvedSql = " AND SY_APPROVEDUSERS LIKE '%"+currentUser.getUserId()+"%' AND SY_STARTEDUSER!='"+currentUser.getUserId()+"'";
		queryBean.setStr("$ORDER$", " ORDER BY SY_CREATETIME DESC");
		if("PI_OWNER".equals(queryType)){
			queryBean.set("$WHERE$", queryBufferSql.toString() + ownerSql);
			logs = serviceTemplate.selectList(queryBean, start, limit);
			count = queryBean.getLong("$A_COUNT$", 0L);
		} else {
			queryBean.set("$WHERE$", queryBufferSql.toString() + approvedSql);
			logs = serviceTemplate.selectList(queryBean, start, limit);
			count = queryBean.getLong("$A_COUNT$", 0L);
		}
		returnObj.put("totalCount", count);
		
		CurrentTask taskInfo;
		ProcessInfo processInfo;
		DynaBean dynaBean;
		// A log entry is skipped when it has no process definition id, when the process is unknown
		// to ProcessVoBuilder, or when its business record is missing.
		for(DynaBean log : logs){
			String pdid = log.getStr("PROCESSLOG_PDID");
			String pkValue = log.getStr("PROCESSLOG_PKVALUE");
			if(StringUtil.isEmpty(pdid)){
				continue;
			}
			
			processInfo = ProcessVoBuilder.getProcess(pdid);
			if(processInfo == null){
				continue;
			}
			
			taskInfo = new CurrentTask();
			dynaBean = null;
			// With a view table the record is read from the view, and $TABLE_CODE$ keeps the base
			// table code for later use.
			if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
				dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
				if(dynaBean != null){
					dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
				}
			}else{
				dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
			}
			if(dynaBean == null){
				continue;
			}
			// A log entry has no current activity, so the task name is empty, and the task id is
			// the log's own primary key, the key updateHistTaskPriority expects.
			taskInfo.setTaskName("");
			taskInfo.setFuncName(processInfo.getFuncName());
			taskInfo.setFuncCode(processInfo.getFuncCode());
			if(StringUtil.isNotEmpty(apkId)){
				AppInfo appInfo = processInfo.findAppInfo(apkId);
				if(appInfo != null){
					taskInfo.setAppCode(appInfo.getAppCode());
					taskInfo.setAppId(appInfo.getAppId());
				}
			}
			if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
				taskInfo.setTableCode(processInfo.getViewTableCode());
			}else{
				taskInfo.setTableCode(processInfo.getTableCode());
			}
			taskInfo.setPkValue(pkValue);
			taskInfo.setTaskId(log.getStr("JE_CORE_PROCESSLOG_ID"));
			// Only the value "1" sets a priority; any other value leaves it unset.
			String priority = log.getStr("PROCESSLOG_YXBJ");
			if(StringUtil.isNotEmpty(priority)){
				if(priority.equals("1")){
					taskInfo.setPriority("1");
				}
			}
			
			taskInfo.setDelay("0");
			// The creation time shown is the log's end time.
			taskInfo.setCreateTime(log.getStr("PROCESSLOG_ENDTIME"));
			taskInfo.setProccessName(processInfo.getProcessName());
			if(en){
				if(StringUtil.isNotEmpty(processInfo.getProcessEnName())){
					taskInfo.setProccessName(processInfo.getProcessEnName());
				}
			}
			taskInfo.setPdid(pdid);
			taskInfo.setPiid(log.getStr("PROCESSLOG_PIID"));
			taskInfo.setDisplayConfigInfo(processInfo.getDisplayConfigInfo());
			taskInfo.setDisplayConfigInfo(log.getStr("PROCESSLOG_CONTEXT"));
			// Log entries are never flagged as new.
			taskInfo.setIsNew(false);
			if(dynaBean != null){
				taskInfo.setBean(dynaBean.getValues());
			}
			lists.add(taskInfo);
		}
		
		return lists;
	}
	
	/**
	 * Returns false when no task has that id; a non-numeric priority makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public Boolean updateTaskPriority(String taskId, String priority){
		Task task = taskService.getTask(taskId);
		if(task != null){
			task.setPriority(Integer.parseInt(priority));
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public Boolean updateHistTaskPriority(String taskId, String priority){
		// Sets the priority flag on a process log row; returns true only when at least one row was
		// updated.
		Long i = pcServiceTemplate.executeSql("UPDATE JE_CORE_PROCESSLOG SET PROCESSLOG_YXBJ='" + escapeSqlLiteral(priority) + "' WHERE JE_CORE_PROCESSLOG_ID='" + escapeSqlLiteral(taskId) + "'");
		if(i > 0){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public Boolean updateTaskDelay(String taskId, String delay){
		// When no task row has that id, the method still returns true; otherwise it returns true
		// only if the update changed at least one row.
		int num = pcServiceTemplate.queryMapBySql("SELECT DBID_ FROM JBPM4_TASK WHERE DBID_='"+escapeSqlLiteral(taskId)+"'").size();
        if(num > 0){
        	Long count = pcServiceTemplate.executeSql(" UPDATE JBPM4_TASK SET DELAYTASK_='"+escapeSqlLiteral(delay)+"' WHERE DBID_='"+escapeSqlLiteral(taskId)+"'");
    		if(count > 0){
    			return true;
    		}else{
    			return false;
    		}
        }else{
        	return true;
        }
	}

	/**
	 * 转义SQL字符串常量中的特殊字符
	 * @param value 原始值
	 * @return 转义后的值
	 */
	private static String escapeSqlLiteral(String value){
		// Null passes through unchanged, and the concatenation that follows would then insert the
		// text null.
		if(value == null){
			return null;
		}
		String escaped = value;
		// MySQL treats a backslash as an escape inside string literals, so it is doubled there
		// first; single quotes are doubled on every database. Example on MySQL: a\b'c becomes
		// a\\b''c.
		if("MYSQL".equals(PCDaoTemplateImpl.DBNAME)){
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}
	
	/**
	 * 构建任务列表
	 * @param lists 任务列表
	 * @param tasks 任务数组
	 * @param currentUser 当前登录用户
	 * @param apkId 应用ID
	 */
    private void buildTaskList(List<CurrentTask> lists, List<TaskImpl> tasks, EndUser currentUser,boolean en,String apkId){
        // Appends to the caller's list. Any exception while converting one task is printed and
        // that task is left out, so one bad task does not stop the rest.
        for(TaskImpl task : tasks){
            CurrentTask taskInfo = new CurrentTask();
            ExecutionImpl pi = task.getProcessInstance();
            try{
            	String pdid = pi.getProcessDefinitionId();
                // The PI_PKVALUE process variable holds the primary key of the business record
                // behind the instance.
                String pkValue = (String)pi.getVariable("PI_PKVALUE");
                if(StringUtil.isEmpty(pdid)){
                	continue;
                }
                
                ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
                
                DynaBean dynaBean = null;
                // With a view table the record is read from the view, and $TABLE_CODE$ carries the
                // base table code.
                if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
                	dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
                    dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                }else{
                	dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
                }
                
                // ZC is the status used unless the record's warning field has an entry for this
                // task.
                String status = "ZC";
                taskInfo.setTaskName(task.getActivityName());
                taskInfo.setFuncName(processInfo.getFuncName());
                taskInfo.setFuncCode(processInfo.getFuncCode());
                if(StringUtil.isNotEmpty(apkId)){
                	AppInfo appInfo = processInfo.findAppInfo(apkId);
                	if(appInfo != null){
                    	taskInfo.setAppCode(appInfo.getAppCode());
        				taskInfo.setAppId(appInfo.getAppId());
                	}
                }
                
                if(StringUtil.isNotEmpty(processInfo.getViewTableCode())){
    				taskInfo.setTableCode(processInfo.getViewTableCode());
    			}else{
    				taskInfo.setTableCode(processInfo.getTableCode());
    			}
                taskInfo.setPkValue(pkValue);
                taskInfo.setTaskId(task.getId());
                // The int priority becomes a string, e.g. 0 becomes "0".
                taskInfo.setPriority(task.getPriority()+"");
                taskInfo.setDelay("0");
                taskInfo.setCreateTime(DateUtils.formatDateTime(task.getCreateTime()));
                taskInfo.setProccessName(processInfo.getProcessName());
                if(en){
                	if(StringUtil.isNotEmpty(processInfo.getProcessEnName())){
                		taskInfo.setProccessName(processInfo.getProcessEnName());
                	}
                }
                taskInfo.setPdid(pdid);
                taskInfo.setPiid(pi.getId());
                taskInfo.setDisplayConfigInfo(processInfo.getDisplayConfigInfo());
                // warning entries are "taskId*status" pairs separated by commas
                Map<String, String> warnVals = new HashMap<String, String>();
                if(dynaBean != null){
	        			 // Example: "101*Y,102*R" yields 101 mapped to Y and 102 mapped to R; an
	        			 // entry with no asterisk or more than one is dropped.
	        			 String warnInfoStr = dynaBean.getStr("SY_WFWARN","");
	        			    if (StringUtil.isNotEmpty(warnInfoStr)) {
	        	                for (String warnInfo : warnInfoStr.split(",")) {
	        	                    String[] warnArray = warnInfo.split("\\*");
	        	                    if (warnArray.length == 2) {
	        	                        warnVals.put(warnArray[0], warnArray[1]);
	        	                    }
	        	                }
	        			    }
                }
                
                if(warnVals.containsKey(task.getId())){
                	status = warnVals.get(task.getId());
                }
                // The status is exposed only when the process has history status turned on;
                // otherwise it is empty.
                if(processInfo.getHistoryStatus()){
                	taskInfo.setStatus(status);
                }else{
                	taskInfo.setStatus("");
                }
                // The task description is searched for the user's id as a substring; a hit marks
                // the task as new for this user.
                String newAssgines = StringUtil.getDefaultValue(task.getDescription(), "");
                if(currentUser != null && newAssgines.indexOf(currentUser.getUserId()) != -1){
                	taskInfo.setIsNew(true);
                }
                if(dynaBean != null){
                	taskInfo.setBean(dynaBean.getValues());
                }
                
                lists.add(taskInfo);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

	@Override
	public List<Task> getOpenTaskByPID(String piid) {
		List<Task> openTasks = new ArrayList<Task>();
		TaskQuery taskQuery = taskService.createTaskQuery();
        taskQuery.processInstanceId(piid);
        List<Task> tasks = taskQuery.list();
        TaskImpl task;
        for (Iterator<Task> itor = tasks.iterator();itor.hasNext();){
        	task = (TaskImpl)itor.next();
        	if("open".equalsIgnoreCase(task.getState())){
        		openTasks.add(task);
        	}
        }
		return openTasks;
	}
}
