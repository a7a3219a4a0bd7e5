package com.je.portal.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;
import java.util.Map;

/**
 * 工作日志（汇报）服务：JE_CIRCLE_REPORT 及其点评（JE_CIRCLE_REPORTDP）、阅读记录（JE_CIRCLE_REPORT_READINFO）
 */
public interface WorkLogService {

	/**
	 * 日志详情，带阅读列表（readList）与点评列表（commentList）
	 */
	DynaBean queryReportInfo(String pkValue);

	/**
	 * 记录一条“已阅”点评
	 */
	DynaBean insertReportCommentLog(String pkValue);

	/**
	 * 日志列表，带当前用户的点评权限（commentAuth）、是否已点评（isComment）、是否已读（isRead）
	 */
	List<Map> queryReportList(String whereSql, String orderSql, String limitSql);

	/**
	 * 日志数量
	 */
	Long queryReportListCount(String whereSql, String orderSql);

	/**
	 * 记录当前用户阅读日志
	 */
	void insertReportReadLog(String pkValue);
}
