/*
 * Turns request parameters into a typed DynaBean that follows a table's column metadata, and
 * stores it as the request attribute 'dynaBean' for later handlers. preHandle builds the bean
 * first. Then, when the system variable JE_SYS_EXECUITE is '1', it writes an execution-log row
 * through the PCDynaServiceTemplate bean. The logged duration covers only the bean building and
 * the parent preHandle, since it is taken before the controller runs. buildDynaBean reads column
 * types and keys from BeanUtils resource-table metadata, and buildLog fills the log record from
 * the request and the current user.
 */
package com.je.core.interceptor;

import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.ExceptionUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * DynaBean参数处理
 */
public class DynaBeanInterceptor extends HandlerInterceptorAdapter {
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        long currentMis = System.currentTimeMillis();
        buildDynaBean(request);
        // HandlerInterceptorAdapter's preHandle returns true, so this interceptor lets every
        // request through unless bean building or logging throws.
        boolean result = super.preHandle(request, response, handler);// 判断是否进行日志的记录
        if ("1".equalsIgnoreCase(WebUtils.getSysVar("JE_SYS_EXECUITE"))) {
            currentMis = System.currentTimeMillis() - currentMis;
            PCDynaServiceTemplate serviceTemplate = (PCDynaServiceTemplate) SpringContextHolder.getBean("PCDynaServiceTemplate");
            DynaBean exception = buildLog(currentMis, request);
            serviceTemplate.buildModelCreateInfo(exception);
            serviceTemplate.insert(exception);
        }
        return result;
    }

    /**
     * Without a tableCode parameter an empty DynaBean is stored, so the 'dynaBean' attribute is
     * always set. With a tableCode, the bean is created for that table, but its columns come from
     * viewTableCode's metadata when that parameter is given. Only columns with a matching request
     * parameter are filled; parameters that match no column are ignored.
     */
    private void buildDynaBean(HttpServletRequest request) {
        String tableCode = request.getParameter("tableCode");
        String viewTableCode = request.getParameter("viewTableCode");
        String whereSql = request.getParameter("whereSql");
        // Blank or missing whereSql and orderSql become empty strings, so $WHERE$ and $ORDER$ are
        // never null.
        if (StringUtil.isEmpty(whereSql)) {
            whereSql = "";
        }
        String orderSql = request.getParameter("orderSql");
        if (StringUtil.isEmpty(orderSql)) {
            orderSql = "";
        }
        DynaBean dynaBean = null;
        if (StringUtil.isNotEmpty(tableCode)) {
            dynaBean = new DynaBean(tableCode, false);
            BeanUtils beanUtils = BeanUtils.getInstance();
            DynaBean resourceTable = null;
            if (StringUtil.isNotEmpty(viewTableCode)) {
                resourceTable = beanUtils.getResourceTable(viewTableCode);
            } else {
                resourceTable = beanUtils.getResourceTable(tableCode);
            }
            List<DynaBean> allColumns = (List<DynaBean>) resourceTable.get("$TABLECOLUMNS$");
            List<DynaBean> allKeys = (List<DynaBean>) resourceTable.get("$TABLEKEYS$");
            // Column types matched by none of the branches below are skipped, so their values
            // never reach the bean.
            for (DynaBean column : allColumns) {
                String value = request.getParameter(column.getStr("TABLECOLUMN_CODE"));
                // An absent parameter leaves the column unset. An empty value is different: some
                // types below turn it into 0 or null.
                if (value == null) {
                    continue;
                }
                // String-like types, including ID, are copied as they are, even when empty.
                if ("VARCHAR".equals(column.getStr("TABLECOLUMN_TYPE")) || "VARCHAR30".equals(column.getStr("TABLECOLUMN_TYPE"))
                        || "VARCHAR50".equals(column.getStr("TABLECOLUMN_TYPE")) || "VARCHAR100".equals(column.getStr("TABLECOLUMN_TYPE"))
                        || "VARCHAR255".equals(column.getStr("TABLECOLUMN_TYPE")) || "VARCHAR1000".equals(column.getStr("TABLECOLUMN_TYPE"))
                        || "VARCHAR4000".equals(column.getStr("TABLECOLUMN_TYPE")) || "CLOB".equals(column.getStr("TABLECOLUMN_TYPE"))
                        || "BIGCLOB".equals(column.getStr("TABLECOLUMN_TYPE")) || "ID".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    dynaBean.setStr(column.getStr("TABLECOLUMN_CODE"), value);
                } else if ("DOUBLE".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    if (!"".equals(value) && value != null) {
                        dynaBean.setDouble(column.getStr("TABLECOLUMN_CODE"), Double.parseDouble(value));
                    }
                } else if ("FLOAT".equals(column.getStr("TABLECOLUMN_TYPE")) || "FLOAT2".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    if (!"".equals(value) && value != null) {
                        dynaBean.setDouble(column.getStr("TABLECOLUMN_CODE"), Double.parseDouble(value));
                    } else {
                        dynaBean.setInt(column.getStr("TABLECOLUMN_CODE"), 0);
                    }
                } else if ("NUMBER".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    // NUMBER cuts the value at the first dot before parsing, so '12.9' becomes 12
                    // and '-3.5' becomes -3. An empty value stores 0, while text or a value beyond
                    // int range throws NumberFormatException.
                    if (!"".equals(value) && value != null) {
                        if (value.indexOf(".") != -1) {
                            value = value.substring(0, value.indexOf("."));
                        }
                        dynaBean.setInt(column.getStr("TABLECOLUMN_CODE"), Integer.parseInt(value));
                    } else {
                        dynaBean.setInt(column.getStr("TABLECOLUMN_CODE"), 0);
                    }
                } else if ("YESORNO".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    dynaBean.set(column.getStr("TABLECOLUMN_CODE"), value);
                } else if ("CUSTOM".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    dynaBean.set(column.getStr("TABLECOLUMN_CODE"), value);
                } else if ("DATE".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    dynaBean.setStr(column.getStr("TABLECOLUMN_CODE"), value);
                } else if ("DATETIME".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    dynaBean.setStr(column.getStr("TABLECOLUMN_CODE"), value);
                } else if ("FOREIGNKEY".equals(column.getStr("TABLECOLUMN_TYPE"))) {
                    // An empty foreign key is stored as null rather than as an empty string.
                    if (StringUtil.isNotEmpty(value)) {
                        dynaBean.setStr(column.getStr("TABLECOLUMN_CODE"), value);
                    } else {
                        dynaBean.setStr(column.getStr("TABLECOLUMN_CODE"), null);
                    }
                }
            }
            for (DynaBean key : allKeys) {
                // Records the primary key column under $PK_CODE$. If several keys are typed
                // Primary, the last one listed wins.
                if ("Primary".equals(key.getStr("TABLEKEY_TYPE"))) {
                    dynaBean.set("$PK_CODE$", key.getStr("TABLEKEY_COLUMNCODE"));
                }
            }
            dynaBean.set("$WHERE$", whereSql);
            dynaBean.set("$ORDER$", orderSql);
        } else {
            dynaBean = new DynaBean();
        }
        request.setAttribute("dynaBean", dynaBean);
    }

    /**
     * Builds a JE_CORE_EXECUTIONLOG record from the current user, the tableCode parameter, the
     * servlet path and the parameters collected by ExceptionUtil.buildRequestParam, serialized as
     * JSON. The duration is in milliseconds and is stored both raw and as a readable string from
     * DateUtils. The user returned by SecurityUserHolder is expected to be present, because its
     * fields are read directly.
     */
    private DynaBean buildLog(Long duration, HttpServletRequest request) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        Map<String, Object> params = ExceptionUtil.buildRequestParam(request);
        DynaBean log = new DynaBean("JE_CORE_EXECUTIONLOG", false);
        log.set("$PK_CODE$", "JE_CORE_EXECUTIONLOG_ID");
        log.set("EXECUTIONLOG_TABLECODE", request.getParameter("tableCode"));//全表名
        log.set("EXECUTIONLOG_EXECTIME", DateUtils.formatDateTime(new Date()));//执行时间
        log.set("EXECUTIONLOG_REQUESTURL", request.getServletPath());//请求URL
        log.set("EXECUTIONLOG_REQUESTPARAMS", JsonBuilder.getInstance().toJson(params));//请求参数
        log.set("EXECUTIONLOG_EXECUUSER", currentUser.getUsername());//执行人
        log.set("EXECUTIONLOG_EXECUUSERCODE", currentUser.getUserCode());//执行人账号
        log.set("EXECUTIONLOG_EXECUUSERID", currentUser.getUserId());//执行人ID
        log.set("EXECUTIONLOG_TOKENID", SecurityUserHolder.getToken());//执行人TOKEN
        log.set("EXECUTIONLOG_DSNAME", currentUser.getZhDs());
        log.set("EXECUTIONLOG_DURATION", duration);//任务耗时
        log.set("EXECUTIONLOG_DURATIONSTR", DateUtils.getDurationByMS(duration));//任务耗时str
        return log;
    }

}
