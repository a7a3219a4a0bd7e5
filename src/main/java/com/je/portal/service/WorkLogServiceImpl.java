/*
 * Reads and records work reports together with their comment rows and read rows, all linked by
 * JE_CIRCLE_REPORT_ID. Single-report reads and writes go through the bean template. The list
 * queries either compute the current user's flags inside one SQL statement through the plain SQL
 * template, or select report beans and tag them in Java through the two bulidReadAndComment
 * methods. Every per-user step takes the user id from SecurityUserHolder, so a logged-in user must
 * be present. Logging a read a second time refreshes the existing read row rather than adding
 * another.
 */
package com.je.portal.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("workLogService")
public class WorkLogServiceImpl implements WorkLogService {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;

	/**
	 * Plain SQL template, used only by the two list queries that compute the user flags in the
	 * database.
	 */
	@Autowired
	private PCServiceTemplate pcServiceTemplate;

	/**
	 * The comment and read tables hold one row per action, pointing at a report through
	 * JE_CIRCLE_REPORT_ID, with SY_CREATEUSERID as the acting user.
	 */
	private static final String JE_CIRCLE_REPORT = "JE_CIRCLE_REPORT";
	private static final String JE_CIRCLE_REPORTDP = "JE_CIRCLE_REPORTDP";
	private static final String JE_CIRCLE_REPORT_READINFO = "JE_CIRCLE_REPORT_READINFO";


	@Override
	public DynaBean queryReportInfo(String pkValue) {
		// The same filter is reused on both child tables, so they need JE_CIRCLE_REPORT_ID and
		// SY_CREATETIME columns and come back newest first; the escaping turns an id like a'b into
		// a''b inside the quotes.
		String whereSql = " AND  JE_CIRCLE_REPORT_ID='" + escapeSqlLiteral(pkValue) + "' ORDER BY SY_CREATETIME DESC";
		DynaBean report = serviceTemplate.selectOne(JE_CIRCLE_REPORT,whereSql);
		// With no matching report this returns null and the child tables are not queried.
		if(report != null){
			List<DynaBean> readList = serviceTemplate.selectList(JE_CIRCLE_REPORT_READINFO, whereSql);
			List<DynaBean> commentList = serviceTemplate.selectList(JE_CIRCLE_REPORTDP, whereSql);
			report.set("readList", readList);
			report.set("commentList", commentList);
		}
		return report;
	}

	/**
	 * Each call adds a new comment row with fixed text, so repeated calls pile up rows; the list
	 * queries collapse them with DISTINCT or GROUP BY.
	 */
	@Override
	public DynaBean insertReportCommentLog(String pkValue) {
		DynaBean read = new DynaBean(JE_CIRCLE_REPORTDP, false);
		read.set("JE_CIRCLE_REPORT_ID", pkValue);
		read.set("REPORTDP_DPNR", "已阅");
		serviceTemplate.buildModelCreateInfo(read);
		DynaBean insert = serviceTemplate.insert(read);
		return insert;
	}

	@Override
	public List<Map> queryReportList(String whereSql, String orderSql, String limitSql) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String userId = currentUser.getUserId();
		// The outer SELECT wraps the flag columns, so whereSql and orderSql may use the aliases,
		// for example " AND isRead=0"; whereSql must start with AND because it follows WHERE 1=1.
		// Each flag is a substring test of the user id. For user u1 on a report commented by u1
		// and u2, USERIDS is "u1,u2" and isComment is 1. With no comments the LEFT JOIN gives
		// NULL, the comparison is not true, and the flag is 0.
		List<Map> maps = pcServiceTemplate.queryMapBySql("SELECT * FROM (" +
				"SELECT if( INSTR(t.REPORT_DPR_ID,'" + userId + "')>0,1,0) AS commentAuth, " +
				"if( INSTR (m.USERIDS,'" + userId + "')>0,1,0) AS isComment, " +
				"if( INSTR (n.USERIDS,'" + userId + "')>0,1,0) AS isRead," +
				"t.* FROM JE_CIRCLE_REPORT t LEFT JOIN (SELECT JE_CIRCLE_REPORT_ID,group_concat(DISTINCT SY_CREATEUSERID) " +
				"AS USERIDS  from JE_CIRCLE_REPORTDP  group by JE_CIRCLE_REPORT_ID) m on m.JE_CIRCLE_REPORT_ID = t.JE_CIRCLE_REPORT_ID " +
				"LEFT JOIN (SELECT JE_CIRCLE_REPORT_ID,group_concat(DISTINCT SY_CREATEUSERID) AS USERIDS  from JE_CIRCLE_REPORT_READINFO " +
				"group by JE_CIRCLE_REPORT_ID) n on n.JE_CIRCLE_REPORT_ID = t.JE_CIRCLE_REPORT_ID) report WHERE 1=1 "+
				whereSql + orderSql +limitSql);
		return maps;
	}

	@Override
	public Long queryReportListCount(String whereSql, String orderSql) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String userId = currentUser.getUserId();
		// Uses the same inner query as queryReportList, so the count agrees with the paged rows
		// when the same fragments are passed without the limit.
		return pcServiceTemplate.countBySql("SELECT COUNT(*) FROM (" +
				"SELECT if( INSTR(t.REPORT_DPR_ID,'" + userId + "')>0,1,0) AS commentAuth, " +
				"if( INSTR (m.USERIDS,'" + userId + "')>0,1,0) AS isComment, " +
				"if( INSTR (n.USERIDS,'" + userId + "')>0,1,0) AS isRead," +
				"t.* FROM JE_CIRCLE_REPORT t LEFT JOIN (SELECT JE_CIRCLE_REPORT_ID,group_concat(DISTINCT SY_CREATEUSERID) " +
				"AS USERIDS  from JE_CIRCLE_REPORTDP  group by JE_CIRCLE_REPORT_ID) m on m.JE_CIRCLE_REPORT_ID = t.JE_CIRCLE_REPORT_ID " +
				"LEFT JOIN (SELECT JE_CIRCLE_REPORT_ID,group_concat(DISTINCT SY_CREATEUSERID) AS USERIDS  from JE_CIRCLE_REPORT_READINFO " +
				"group by JE_CIRCLE_REPORT_ID) n on n.JE_CIRCLE_REPORT_ID = t.JE_CIRCLE_REPORT_ID) report WHERE 1=1 "+
				whereSql + orderSql);
	}



	/**
	 * Tags the beans in Java with the same three flags that the SQL variant computes.
	 */
	public List<DynaBean> queryReportList(String whereSql, String orderSql,String isComment,String isRead) {
		List<DynaBean> reportList = serviceTemplate.selectList(JE_CIRCLE_REPORT, whereSql + orderSql);
		List<DynaBean> dynaBeans = bulidReadAndComment(reportList);
		return dynaBeans;
	}



	private String appendWhereSql(String isComment,String isRead){
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String userId = currentUser.getUserId();
		Set<String> reportReadIds = new HashSet<>();
		Set<String> reportCommentIds = new HashSet<>();
		String commentSql = "";
		String readSql = "";
		String yes = "1";
		String no = "0";
		if(StringUtil.isNotEmpty(isComment)){
			List<String> commentIds = queryCommentLogList(userId);
			reportCommentIds.addAll(commentIds);
			if(yes.equals(isComment)){
				commentSql = " IN ";
			}else if(no.equals(isComment)){
				commentSql = " NOT IN";
			}
		}
		if(StringUtil.isNotEmpty(isRead)){
			List<String> readIds = queryReadLogList(userId);
			reportReadIds.addAll(readIds);
			if(yes.equals(isRead)){
				readSql = " IN ";
			}else if(no.equals(isRead)){
				readSql = " NOT IN";
			}
		}
		return null;
	}

	/**
	 * GROUP BY yields one row per report the user has read, and only the report id is used from
	 * it.
	 */
	private List<String> queryReadLogList(String userId){
		List<DynaBean> dynaBeans = serviceTemplate.selectList(JE_CIRCLE_REPORT_READINFO,
				" AND SY_CREATEUSERID = '" + userId + "' GROUP BY JE_CIRCLE_REPORT_ID", "JE_CIRCLE_REPORT_ID");
		return getReportIds(dynaBeans);
	}

	private List<String> queryCommentLogList(String userId){
		List<DynaBean> dynaBeans = serviceTemplate.selectList(JE_CIRCLE_REPORTDP,
				" AND SY_CREATEUSERID = '" + userId + "' GROUP BY JE_CIRCLE_REPORT_ID", "JE_CIRCLE_REPORT_ID");
		return getReportIds(dynaBeans);
	}

	private List<DynaBean> bulidReadAndComment(List<DynaBean> reportList) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String userId = currentUser.getUserId();
		// Both queries are limited to the current user and to this page's report ids.
		String[] reportIds = ArrayUtils.getBeanFieldArray(reportList, "JE_CIRCLE_REPORT_ID");
		List<DynaBean> readReportList = serviceTemplate.selectList(JE_CIRCLE_REPORT_READINFO,
				" AND SY_CREATEUSERID = '" + userId + "'" +
						" AND JE_CIRCLE_REPORT_ID IN (" + StringUtil.buildArrayToString(reportIds) + ")" +
						" GROUP BY JE_CIRCLE_REPORT_ID", "JE_CIRCLE_REPORT_ID");
		List<DynaBean> commentReportList = serviceTemplate.selectList(JE_CIRCLE_REPORTDP,
				" AND SY_CREATEUSERID = '" + userId + "'" +
						" AND JE_CIRCLE_REPORT_ID IN (" + StringUtil.buildArrayToString(reportIds) + ")" +
						" GROUP BY JE_CIRCLE_REPORT_ID", "JE_CIRCLE_REPORT_ID");
		List<String> readReportIds = getReportIds(readReportList);
		List<String> commentReportIds = getReportIds(commentReportList);
		return bulidReadAndComment(reportList, readReportIds, commentReportIds);
	}

	/**
	 * Each flag is first reset to "0" and then raised to "1" on a match, so every bean leaves with
	 * all three flags as "0" or "1" strings. For report r1 with read ids [r1] and no comment ids,
	 * isRead is "1" and isComment is "0". The beans are changed in place, and the same objects are
	 * returned in a new list.
	 */
	private List<DynaBean> bulidReadAndComment(List<DynaBean> reportList, List<String> readReportIds, List<String> commentReportIds) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String userId = currentUser.getUserId();
		List<DynaBean> list = new ArrayList<>();
		for (DynaBean report : reportList) {
			String reportId = report.getStr("JE_CIRCLE_REPORT_ID");
			String dprId = report.getStr("REPORT_DPR_ID");
			report.setStr("isComment", "0");
			report.setStr("isRead", "0");
			for (String read : readReportIds) {
				if (read.equals(reportId)) {
					report.setStr("isRead", "1");
				}
			}
			for (String comment : commentReportIds) {
				if (comment.equals(reportId)) {
					report.setStr("isComment", "1");
				}
			}
			// A substring test, like INSTR in the SQL variant.
			if (dprId.contains(userId)) {
				report.setStr("commentAuth", "1");
			} else {
				report.setStr("commentAuth", "0");
			}
			list.add(report);
		}
		return list;
	}

	/**
	 * Backslashes are doubled and then single quotes are doubled, so O'B\x becomes O''B\\x; null
	 * stays null, and concatenating it writes the text null.
	 */
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Keeps input order and duplicates; an empty input gives an empty list.
	 */
	public List<String> getReportIds(List<DynaBean> dynaBeans) {
		List reportIds = new ArrayList<>();
		for (DynaBean bean : dynaBeans) {
			reportIds.add(bean.getStr("JE_CIRCLE_REPORT_ID"));
		}
		return reportIds;
	}


	/**
	 * Does nothing when the report is missing or the current user created it. Otherwise it
	 * refreshes SY_CREATETIME on every read row this user already has for the report, and inserts
	 * a row only when there was none. Reading twice therefore leaves one row with the latest time.
	 */
	@Override
	public void insertReportReadLog(String pkValue) {
		DynaBean dynaBean = serviceTemplate.selectOneByPk(JE_CIRCLE_REPORT, pkValue);
		if(dynaBean != null){
			EndUser currentUser = SecurityUserHolder.getCurrentUser();
			String userId = currentUser.getUserId();
			if (userId.equals(dynaBean.getStr("SY_CREATEUSERID"))) {
				return;
			}
			// Loads all read rows of the report and matches the user in Java.
			List<DynaBean> dynaBeansList = serviceTemplate.selectList(JE_CIRCLE_REPORT_READINFO,
					" AND JE_CIRCLE_REPORT_ID = '" + escapeSqlLiteral(pkValue) + "'");
			Boolean flag = false;
			if (dynaBeansList.size() > 0) {
				for (DynaBean bean : dynaBeansList) {
					if (userId.equals(bean.getStr("SY_CREATEUSERID"))) {
						bean.setStr("SY_CREATETIME", DateUtils.formatDateTime(new Date()));
						serviceTemplate.update(bean);
						flag = true;
					}
				}
			}
			if (flag) {
				return;
			}
			DynaBean read = new DynaBean(JE_CIRCLE_REPORT_READINFO, false);
			read.set("JE_CIRCLE_REPORT_ID", pkValue);
			serviceTemplate.buildModelCreateInfo(read);
			serviceTemplate.insert(read);
		}
	}
}
