/*
 * Routes multipart requests to the document service for file handling before the controller runs.
 * preHandle skips URIs listed in noFilters, tests whether the request is multipart, and only then
 * calls dynaBeanUpload. dynaBeanUpload gathers the parameters, the current user and any
 * request-scoped DynaBean, and picks an upload category from the URL suffix. Every return in
 * preHandle is true, so the request continues to its handler unless the upload throws.
 */
package com.je.core.interceptor;

import com.google.common.base.Splitter;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.rbac.model.EndUser;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class DynaBeanFileUploadInterceptor extends HandlerInterceptorAdapter {
    private static Logger logger = LoggerFactory.getLogger(DynaBeanFileUploadInterceptor.class);
    /**
     * Exact request URIs, compared with equals, that are passed straight through without any
     * upload handling.
     */
    private static final HashSet<String> noFilters = new HashSet<String>() {{
        add("/je/product/crm/mv/doSave");
    }};
    private SimpleDateFormat dirFormatter;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Built per request from the session's servlet context and used here only for its
        // isMultipart test, not to parse the request.
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());

        String uri = request.getRequestURI();
        for (String s : noFilters) {
            if (s.equals(uri)) {
                return true;
            }
        }

        if (multipartResolver.isMultipart(request)) {
            dynaBeanUpload(request, response, handler);
        }
        return true;
    }

    /**
     * 针对DynaBean文件上传的方法
     */
    private void dynaBeanUpload(HttpServletRequest request, HttpServletResponse response, Object handler) {
        DocumentManager docManager = null;
        if (docManager == null) {
            // The document service is looked up by the bean name 'docManager' from the Spring
            // context on each call.
            docManager = (DocumentManager) SpringContextHolder.getBean("docManager");
        }
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        Map<String, Object> params = new HashMap<>();
        @SuppressWarnings("rawtypes")
        Enumeration enu = request.getParameterNames();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            // Keeps one value per name, because getParameter returns the first value when a name
            // repeats.
            params.put(key, request.getParameter(key));
        }
        // Takes everything before the first '?' so the suffix tests below see only the path. For
        // example, '/x/uploadFile?a=1' gives '/x/uploadFile', which selects OTHER.
        String splitedUrl = Splitter.on("?").splitToList(request.getRequestURL().toString()).get(0);
        // Reads the bean that DynaBeanInterceptor stores under 'dynaBean', or null when that
        // attribute is absent.
        DynaBean dynaBean = request.getAttribute("dynaBean") == null ? null : (DynaBean) request.getAttribute("dynaBean");
        if (splitedUrl.endsWith("doUploadFuncFile")) {
            docManager.processFileUpload(request, params, dynaBean, currentUser, "FUNC");
            return;
        } else if (splitedUrl.endsWith("uploadFile")) {
            docManager.processFileUpload(request, params, dynaBean, currentUser, "OTHER");
            return;
        }
        // Any URL ending in neither suffix is handled as a BEAN upload. The suffix tests are
        // case-sensitive.
        docManager.processFileUpload(request, params, dynaBean, currentUser, "BEAN");
    }
}
