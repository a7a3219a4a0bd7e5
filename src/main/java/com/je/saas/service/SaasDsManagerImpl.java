/*
 * Runs an operation chosen by request parameters and saves each run as a log row. doExecute reads
 * "type" and either calls a no-argument method on a Spring bean found by name through reflection,
 * or executes a raw SQL statement. The result text and any formatted stack trace then go to
 * doExecuteLog, which fills a JE_CORE_ZHDOLOG DynaBean and inserts it. A non-empty exception
 * string is the only thing that marks a run as failed. getRequestParams copies a request's header
 * key and parameters into a plain map.
 */
package com.je.saas.service;

import com.alibaba.fastjson.JSONObject;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("saasDsManager")
public class SaasDsManagerImpl implements SaasDsManager {

    /**
     * Dynamic-bean service that stamps creation fields on the log bean and inserts it.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * Runs raw SQL for the "sql" branch; its long return value becomes the logged result text.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Override
    public void doExecute(HttpServletRequest request) {
        // type picks the branch, compared case-insensitively; doDs is only passed to the log,
        // where an empty value falls back to configuration.
        String type = request.getParameter("type");
        String doDs = request.getParameter("doDs");
        // These empty defaults stay in place when no branch assigns them, so an unrecognised type
        // is still logged, with empty info and result and status "1".
        String strData = "";
        String exStr = "";
        String doStr = "";
        JSONObject infos = new JSONObject();
        //反射执行spring方法
        if ("method".equalsIgnoreCase(type)) {
            String beanName = request.getParameter("beanName");
            String beanMethod = request.getParameter("beanMethod");
            // The lookup sits outside the try below, so anything it throws leaves doExecute before
            // any log is written.
            Object bean = SpringContextHolder.getBean(beanName);
            infos.put("beanName", beanName);
            infos.put("beanMethod", beanMethod);
            // The logged info is the JSON of both names, e.g. {"beanName":"a","beanMethod":"b"}.
            doStr = infos.toString();
            try {
                // Called with an empty argument array.
                Object result = ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, new Object[]{});
                if(result instanceof String){
                    strData = result + "";
                }else{
                    // Results that are not strings are serialised to JSON text before logging.
                    strData = JsonBuilder.getInstance().toJson(result);
                }
            } catch (Exception e) {
                strData = "执行方法出错了!";
                // A non-empty exStr is what makes the log status "0".
                exStr = buildExcpetionStr(e);
            }
            //直接执行sql语句
        } else if ("sql".equalsIgnoreCase(type)) {
            String sql = request.getParameter("sql");
            doStr = sql;
            // Blank SQL is not executed; strData gets a message but exStr stays empty, so the run
            // is logged with status "1".
            if(StringUtil.isNotEmpty(sql)){
                try {
                    long count = pcServiceTemplate.executeSql(sql);
                    // The count is stored as decimal text, e.g. 3 becomes "3".
                    strData = count + "";
                }catch (Exception e){
                    strData = "执行SQL出错了!";
                    exStr = buildExcpetionStr(e);
                }
            }else{
                strData = "SQL传递为空!";
            }
            //请求某个url
        } else if ("url".equalsIgnoreCase(type)) {

        }
        //记录日志
        this.doExecuteLog(type, doDs, doStr, StringUtil.isNotEmpty(exStr)?"0":"1", strData, exStr);
    }

    /**
     * Reads the request parameters and two configuration values. It returns at once when dsName
     * equals develop_spec, ignoring case. For any other non-empty dsName it writes the switch keys
     * into the map.
     */
    private void doZhDs(String dsName, HttpServletRequest request) {
        Map<String, Object> paramMap = getRequestParams(request);
        String _spec = WebUtils.getConfigVar("develop_spec");
        String _assign = WebUtils.getConfigVar("develop_assign");
        if (_spec.equalsIgnoreCase(dsName)) {
            return;
        }
        if (StringUtil.isNotEmpty(dsName)) {
            _spec = dsName;
            paramMap.put("_spec", _spec);
            paramMap.put("_assign", _assign);
            paramMap.put("_zhds", "");
            paramMap.put("onlyZh", "1");
            paramMap.put("doDs", dsName);
            return;
        }
    }

    @Override
    public DynaBean doExecuteLog(String type, String dsName, String zxInfo, String status, String result, String exStr) {
        // An empty data source name is replaced by the develop_spec configuration value.
        if(StringUtil.isEmpty(dsName)){
            dsName = WebUtils.getConfigVar("develop_spec");
        }
        DynaBean log = new DynaBean("JE_CORE_ZHDOLOG", true);
        // Maps the type code to a display name; an unknown type stores a null name but keeps its
        // raw code.
        Map<String, String> typeInfo = new HashMap<>();
        typeInfo.put("method", "方法");
        typeInfo.put("sql", "SQL");
        typeInfo.put("url", "URL");
        log.set("ZHDOLOG_DOTYPE_NAME", typeInfo.get(type));
        log.set("ZHDOLOG_DOTYPE_CODE", type);
        // status must be non-null because equalsIgnoreCase is called on it; "1" is shown as 正确,
        // any other value as 错误.
        log.set("ZHDOLOG_DOSTATS_NAME", status.equalsIgnoreCase("1") ? "正确" : "错误");
        log.set("ZHDOLOG_DOSTATS_CODE", status);
        log.set("ZHDOLOG_ZXJG", result);
        log.set("ZHDOLOG_YCXX", exStr);
        log.set("ZHDOLOG_DSNAME", dsName);
        log.set("ZHDOLOG_INFO", zxInfo);
        // Creation metadata must be filled before insert so that the stored row carries it.
        serviceTemplate.buildModelCreateInfo(log);
        serviceTemplate.insert(log);
        return log;
    }

    @Override
    public List<String> findDataSource() {
        List<String> resultList = new ArrayList<>();
        return resultList;
    }

    /**
     * Captures the full printed stack trace and replaces each "\n" with "<br />" plus four
     * non-breaking spaces, so the trace shows as indented lines in HTML; "\r" characters are kept.
     */
    private String buildExcpetionStr(Exception e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        String stackTrace = sw.toString();
        String exceptionStr = stackTrace.replaceAll("\n", "<br />&nbsp;&nbsp;&nbsp;&nbsp;");
        return exceptionStr;
    }


    /**
     * Throws PlatformException for a null request. The internalRequestKey header is kept only when
     * it equals a fixed expected value. Each parameter is then copied with its whole String[]
     * value, so a parameter also named internalRequestKey overwrites the header entry.
     */
    public Map<String, Object> getRequestParams(HttpServletRequest request) {
        if (request == null) {
            throw new PlatformException("request is null", PlatformExceptionEnum.UNKOWN_ERROR);
        }

        Map<String, Object> requestParams = new HashMap<String, Object>();
        String internalRequestKey = request.getHeader("internalRequestKey");
        if (StringUtils.isNotEmpty(internalRequestKey) && internalRequestKey.equals("<INTERNAL_REQUEST_KEY>")) {
            requestParams.put("internalRequestKey", internalRequestKey);
        }
        // With no parameters, the map holds at most the header entry.
        if (null == request.getParameterMap() || request.getParameterMap().isEmpty()) {
            return requestParams;
        }
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue());
        }
        return requestParams;
    }
}
