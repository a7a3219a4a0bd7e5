/*
 * Wraps a servlet request so that chosen parameters can be replaced, added or hidden. Any name
 * that has not been overridden falls back to the wrapped request. Overrides live in one
 * insertion-ordered map, and the single-value, array, map and name lookups all check it first, so
 * the four views agree. Storing null for a name hides that parameter everywhere.
 */
package com.je.core.base;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 请求包装：包装(可能已按 multipart 解析过的)请求，可以改写或加入请求参数
 * (如登录时解码后的用户名、密码，解密后的 whereSql 等)。
 * 被包装的请求由 {@link #getRequest()} 取得，multipart 请求时即 MultipartHttpServletRequest。
 */
public class JERequestWrapper extends HttpServletRequestWrapper {

    /** 改写或加入的参数，优先于被包装请求中的同名参数 */
    private final Map<String, String[]> overrideParams = new LinkedHashMap<String, String[]>();

    /** 进入过滤器时的原始请求(multipart 解析之前) */
    private final HttpServletRequest originalRequest;

    /**
     * @param request 被包装的请求(multipart 请求时为解析后的请求)
     * @param originalRequest 原始请求
     */
    public JERequestWrapper(HttpServletRequest request, HttpServletRequest originalRequest) {
        super(request);
        this.originalRequest = originalRequest;
    }

    /**
     * 改写(或加入)一个参数
     */
    public void setParameter(String name, String value) {
        // A null value is stored as a null entry rather than removed. That way containsKey still
        // matches and the name reads as absent instead of falling back to the wrapped request. A
        // second call for the same name replaces the first.
        overrideParams.put(name, value == null ? null : new String[]{value});
    }

    @Override
    public String getParameter(String name) {
        // Uses containsKey rather than a non-null check on get, so that a null override hides the
        // wrapped value instead of exposing it.
        if (overrideParams.containsKey(name)) {
            String[] values = overrideParams.get(name);
            return values == null || values.length == 0 ? null : values[0];
        }
        return super.getParameter(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        if (overrideParams.containsKey(name)) {
            String[] values = overrideParams.get(name);
            // Returns a clone so that a caller changing the array cannot alter the stored
            // override.
            return values == null ? null : values.clone();
        }
        return super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Copies the wrapped map, then applies the overrides in insertion order: a null entry
        // removes the name, any other entry replaces or adds it. For example, wrapped {a:[1]} with
        // overrides a=null and b=2 gives {b:[2]}. A replaced name keeps its position in the copy.
        Map<String, String[]> params = new LinkedHashMap<String, String[]>(super.getParameterMap());
        for (Map.Entry<String, String[]> entry : overrideParams.entrySet()) {
            if (entry.getValue() == null) {
                params.remove(entry.getKey());
            } else {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(params);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Built from getParameterMap, so hidden names disappear and added names appear here just
        // as they do in the map view.
        Set<String> names = new LinkedHashSet<String>(getParameterMap().keySet());
        return Collections.enumeration(names);
    }
}
