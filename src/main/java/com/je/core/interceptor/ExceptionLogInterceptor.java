/*
 * Records failed controller calls, and for requests that match no exclusion it logs the user out
 * instead. preHandle stamps the start time in the request attribute '___currentTimeMillis', and
 * afterCompletion acts only when the handler threw and is a HandlerMethod. afterCompletion first
 * checks the request against built-in and configured URL exclusions, a platform header, a phone
 * flag and multipart content; a request that passes none of these is redirected to the logout URL.
 * Otherwise it can write an execution log and an exception record through the controller's service
 * template, each gated by its own system variable.
 */
package com.je.core.interceptor;

import com.je.core.base.AbstractDynaController;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 异常、日志处理拦截器
 */
public class ExceptionLogInterceptor extends HandlerInterceptorAdapter {
    private static Logger logger = LoggerFactory.getLogger(ExceptionLogInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // afterCompletion reads this back to compute the duration; it casts the value to Long and
        // expects it to be set.
        request.setAttribute("___currentTimeMillis", System.currentTimeMillis());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) throws Exception {
        // Successful requests produce no log or record here; only a thrown exception continues.
        if (e == null) {
            return;
        }
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            // Expected to be a JSON array of objects with 'enabled' and 'url'. Only entries whose
            // enabled is the string '1' and whose url is non-empty are used.
            String diyConfigStr = WebUtils.getSysVar("JE_SYS_URLPATTERN");
            // Exact, case-sensitive request URIs that skip the logout check below. The set is
            // rebuilt on every call.
            Set<String> excludes = new HashSet<String>();
            excludes.add("/je/login/getIdentityByUserCode");
            excludes.add("/je/login/getJcaptImage");
            excludes.add("/je/login/createState");
            excludes.add("/je/doc/document/downLoadFiles");
            excludes.add("/je/doc/document/download");
            excludes.add("/je/doc/document/doLoadFile");
            excludes.add("/je/doc/document/downloadPackage");
            excludes.add("/je/doc/documentation/download");
            excludes.add("/je/doc/documentation/downLoadZIP");
            excludes.add("/je/doc/file/downloadPackage");
            excludes.add("/je/pay/payOrder/payZfbCallBack");
            excludes.add("/je/pay/payOrder/payCallBack");
            excludes.add("/je/pay/payOrder/doFkCallback");
            excludes.add("/je/mk/mk/getInfoById");
            excludes.add("/je/mk/mk/saveShowInfo");
            excludes.add("/je/saas/saasYh/validateRegister");
            excludes.add("/je/saas/saasYh/sendRandom");
            excludes.add("/je/saas/saasYh/validateRandom");
            excludes.add("/je/saas/saasYh/validateUserCode");
            excludes.add("/je/saas/saasYh/register");
            excludes.add("/je/saas/saasYh/registerDsf");
            excludes.add("/je/saas/saasYh/doUserRz");
            excludes.add("/je/saas/saasYh/modifyPw");
            excludes.add("/je/saas/saasYh/resetPassword");
            excludes.add("/je/saas/saasYh/forgetPw");


            Set<String> tpfExcludes = new HashSet<>();
            if (StringUtil.isNotEmpty(diyConfigStr)) {
                JSONArray arrays = JSONArray.fromObject(diyConfigStr);
                for (int i = 0; i < arrays.size(); i++) {
                    JSONObject obj = arrays.getJSONObject(i);
                    if ("1".equals(obj.getString("enabled"))) {
                        String url = obj.getString("url");
                        if (StringUtil.isNotEmpty(url)) {
                            excludes.add(url);
                            if (url.endsWith("**")) {
                                tpfExcludes.add(url.substring(0, url.length() - 2).toLowerCase());
                            }
                        }
                    }
                }
            }
            String jeHeader = request.getHeader("Platform-Agent");
            String contextType = request.getContentType();
            // The logout check applies only when all four conditions hold: there is no
            // Platform-Agent header, the URI is not an exact exclude, the phone parameter differs
            // from JE_CORE_PHONE (default '1'), and the content type does not start with
            // 'multipart/form-data;'.
            if (StringUtil.isEmpty(jeHeader) && !excludes.contains(request.getRequestURI()) && !StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CORE_PHONE"), "1").equals(request.getParameter("phone")) && !(StringUtil.isNotEmpty(contextType) && contextType.startsWith("multipart/form-data;"))) {
                String uri = request.getRequestURI().toLowerCase();
                Boolean flag = false;
                if (tpfExcludes.size() > 0) {
                    for (String tpf : tpfExcludes) {
                        if (uri.startsWith(tpf)) {
                            flag = true;
                        }
                    }
                }
                // With no matching prefix the user is sent to the logout URL and the method
                // returns, so neither the log nor the exception record is written for this
                // request.
                if (!flag) {
                    System.out.println("请求地址：" + uri + " 未通过校验，跳转到登录。。");
                    response.sendRedirect("/j_spring_security_logout");
                    return;
                }
            }
            // Expects every HandlerMethod bean reaching this point to be an
            // AbstractDynaController, whose service template does the inserts. Any other
            // controller type raises ClassCastException.
            AbstractDynaController dynaController = (AbstractDynaController) handlerMethod.getBean();
            // Time in milliseconds from preHandle to completion. If the attribute is missing,
            // unboxing it throws NullPointerException.
            long duration = System.currentTimeMillis() - (Long) request.getAttribute("___currentTimeMillis");
            if ("1".equals(WebUtils.getSysVar("JE_SYS_EXECUITE"))) {
                DynaBean log = buildLog(duration, request, dynaController.getClass().getName(), handlerMethod.getMethod().getName());
                dynaController.getServiceTemplate().insert(log);
            }
            // The exception is logged on every path that gets here, independent of JE_SYS_EXECUITE
            // and JE_SYS_EXCEPTION.
            logger.error("intercepor exception ", e);
            if ("1".equals(WebUtils.getSysVar("JE_SYS_EXCEPTION"))) {
                DynaBean exception = buildException(e, request, dynaController.getClass().getName(), handlerMethod.getMethod().getName());
                dynaController.getServiceTemplate().insert(exception);
            }

        }
    }

    //构建执行日志Bean对象
    private DynaBean buildLog(Long duration, HttpServletRequest request, String className, String methodName) {
        // Unlike the log built in DynaBeanInterceptor, this record names the controller class and
        // handler method and stores no request parameters.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        DynaBean log = new DynaBean("JE_CORE_EXECUTIONLOG", false);
        log.set("$PK_CODE$", "JE_CORE_EXECUTIONLOG_ID");
        log.set("EXECUTIONLOG_TABLECODE", request.getParameter("tableCode"));//全表名
        log.set("EXECUTIONLOG_EXECTIME", DateUtils.formatDateTime(new Date()));//执行时间
        log.set("EXECUTIONLOG_REQUESTACTION", className);//请求Action名
        log.set("EXECUTIONLOG_REQUESTMETHOD", methodName);//请求方法名
        log.set("EXECUTIONLOG_REQUESTURL", request.getServletPath());//请求URL
        log.set("EXECUTIONLOG_EXECUUSER", currentUser.getUsername());//执行人
        log.set("EXECUTIONLOG_EXECUUSERCODE", currentUser.getUserCode());//执行人账号
        log.set("EXECUTIONLOG_DURATION", duration);//任务耗时
        log.set("EXECUTIONLOG_DURATIONSTR", DateUtils.getDurationByMS(duration));//任务耗时str
        return log;
    }

    //构建执行异常Bean对象
    private DynaBean buildException(Exception e, HttpServletRequest request, String className, String methodName) {
        // Builds a JE_CORE_EXCEPTION record holding the user, the handler, the exception class,
        // the full stack trace and the request parameters as JSON.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        DynaBean exception = new DynaBean("JE_CORE_EXCEPTION", false);
        exception.set("$PK_CODE$", "JE_CORE_EXCEPTION_ID");
        exception.set("EXCEPTION_TABLECODE", request.getParameter("tableCode"));//全表名
        exception.set("EXCEPTION_EXECUTIME", DateUtils.formatDateTime(new Date()));//执行时间
        exception.set("EXCEPTION_REQUESTURL", request.getServletPath());//请求URL
        exception.set("EXCEPTION_EXECUUSERCODE", currentUser.getUserCode());//执行人账号
        exception.set("EXCEPTION_EXECUUSER", currentUser.getUsername());//执行人
        exception.set("EXCEPTION_REQUESTACTION", className);//请求Action名
        exception.set("EXCEPTION_REQUESTMETHOD", methodName);//请求方法名
        exception.set("EXCEPTION_EXCEPTIONCLASS", e.getClass().getName());//异常类名
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        String stackTrace = sw.toString();
        // Each newline becomes '<br />' followed by four non-breaking spaces, so the trace shows
        // as indented lines in HTML.
        exception.set("EXCEPTION_STACKTRACE", stackTrace.replaceAll("\n", "<br />&nbsp;&nbsp;&nbsp;&nbsp;"));
        Map<String, String> params = buildParamMap(request.getParameterMap());
        // When JE_SYS_ENCRYPT is '1', tableCode, orderSql and whereSql are passed through
        // StringUtil.getDefaultValue with an empty default, if they are present. Other parameters
        // are left as they are.
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ENCRYPT"))) {
            if (params.containsKey("tableCode")) {
                String tableCode = StringUtil.getDefaultValue(params.get("tableCode"), "");
                params.put("tableCode", tableCode);
            }
            if (params.containsKey("orderSql")) {
                String orderSql = StringUtil.getDefaultValue(params.get("orderSql"), "");
                params.put("orderSql", orderSql);
            }
            if (params.containsKey("whereSql")) {
                String whereSql = StringUtil.getDefaultValue(params.get("whereSql"), "");
                params.put("whereSql", whereSql);
            }
        }
        exception.set("EXCEPTION_REQUESTPARAMS", JsonBuilder.getInstance().toJson(params));//请求参数
        return exception;
    }

    /**
     * Flattens the servlet parameter map to the first value of each name, so ids=['a','b'] gives
     * ids='a'. Empty names, the '_dc' parameter and names with a null or empty value array are
     * left out.
     */
    private Map<String, String> buildParamMap(Map<String, String[]> params) {
        Map<String, String> paramMap = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            if (StringUtil.isNotEmpty(entry.getKey()) && !"_dc".equals(entry.getKey())) {
                String[] valueArray = entry.getValue();
                if (valueArray != null && valueArray.length > 0) {
                    paramMap.put(entry.getKey(), valueArray[0]);
                }
            }
        }
        return paramMap;
    }
}
