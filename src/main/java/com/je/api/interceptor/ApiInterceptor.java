/*
 * Stops a request before its handler runs when the handler method carries @Api and ApiUtil.check
 * returns an error message, and writes a failure JSON instead. Handlers without the annotation,
 * and handlers that are not methods, pass through unchecked.
 */
package com.je.api.interceptor;

import com.je.api.annotion.Api;
import com.je.api.util.ApiUtil;
import com.je.core.facade.extjs.JsonBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 对外接口（@Api 标注的方法）调用前的校验（见 ApiUtil），不通过时回答失败的 JSON
 */
public class ApiInterceptor extends HandlerInterceptorAdapter {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        Api api = handler instanceof HandlerMethod ? ((HandlerMethod) handler).getMethodAnnotation(Api.class) : null;
        String error = api == null ? null : ApiUtil.check(request, api);
        if (error == null) {
            return true;
        }
        response.setContentType("application/json; charset=utf-8");
        // The message is wrapped in double quotes before it goes to returnFailureJson. Returning
        // false then ends the request here, with this body as the whole response.
        response.getWriter().write(JsonBuilder.getInstance().returnFailureJson("\"" + error + "\""));
        return false;
    }
}
