/*
 * Turns a servlet request's parameters into an ordered map for logging and hides password-like
 * values. buildRequestParam walks the parameter names in request order, and isSecret decides which
 * values to replace.
 */
package com.je.core.util;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 异常、日志相关的工具
 */
public class ExceptionUtil {

    /**
     * 记录日志时隐藏其值的参数（名称包含这些字样，不区分大小写）
     */
    private static final String[] SECRET_PARAMS = {"password", "j_password", "pwd"};

    /**
     * 取出请求的全部参数：单值参数为字符串，多值参数为字符串数组；密码类参数的值记为 ******
     *
     * @param request 请求
     * @return 参数名 -> 值
     */
    public static Map<String, Object> buildRequestParam(HttpServletRequest request) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (request == null) {
            return params;
        }
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // For a masked name the value is never read.
            if (isSecret(name)) {
                params.put(name, "******");
                continue;
            }
            // A single value is stored as a string and several as the whole array.
            String[] values = request.getParameterValues(name);
            if (values == null) {
                params.put(name, null);
            } else if (values.length == 1) {
                params.put(name, values[0]);
            } else {
                params.put(name, values);
            }
        }
        return params;
    }

    private static boolean isSecret(String name) {
        // Matching is by substring on the lower-cased name, so userPassword, PWD and pwdHint are
        // all masked.
        String lower = name.toLowerCase();
        for (String secret : SECRET_PARAMS) {
            if (lower.contains(secret)) {
                return true;
            }
        }
        return false;
    }

}
