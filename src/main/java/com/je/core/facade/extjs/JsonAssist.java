/*
 * Thin facade over JsonBuilder's shared instance that adds property exclusion: the names passed as
 * excludes become a fastjson SimplePropertyPreFilter, applied after JsonBuilder's own tree-node
 * null filter. Result envelopes go through JsonBuilder.buildResult, and a small yes/no parser sits
 * alongside.
 */
package com.je.core.facade.extjs;

import java.util.List;

import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

/**
 * 前台（Ext）JSON 辅助：树节点、模型的JSON（可排除指定属性），以及操作结果JSON。
 * 输出格式与 {@link JsonBuilder} 相同。
 */
public class JsonAssist {

    private static final JsonAssist INSTANCE = new JsonAssist();

    private final JsonBuilder builder = JsonBuilder.getInstance();

    protected JsonAssist() {
    }

    public static JsonAssist getInstance() {
        return INSTANCE;
    }

    /**
     * 列表JSON
     * @param count 总条数
     * @param list 数据（树节点、DynaBean、Map ...）
     * @param excludes 不输出的属性名（各层都不输出，如 "checked"）
     * @param page 为true时输出 {"totalCount":count,"rows":[...]}，否则只输出数组
     */
    public String buildListPageJson(Long count, List<?> list, String[] excludes, boolean page) {
        return builder.buildPage(count, list, page, excludeFilter(excludes));
    }

    /**
     * 分页列表JSON {"totalCount":count,"rows":[...]}
     * @param excludes 不输出的属性名（各层都不输出），可为null
     */
    public String buildListPageJson(Long count, List<?> list, String[] excludes) {
        // Always pages, so the rows are wrapped with the total count.
        return buildListPageJson(count, list, excludes, true);
    }

    /**
     * 模型JSON：树节点（含子节点）、DynaBean（它的值）或其它对象（按属性）
     */
    public String buildModelJson(Object model) {
        return builder.serialize(model, null);
    }

    /**
     * 模型JSON
     * @param excludes 不输出的属性名（各层都不输出）
     */
    public String buildModelJson(Object model, String[] excludes) {
        return builder.serialize(model, excludeFilter(excludes));
    }

    /**
     * 成功结果 {"success":true,"obj":...}
     * @param obj 已是JSON的值
     */
    public String buildReturnSuccessJson4Obj(String obj) {
        // Same envelope as JsonBuilder.returnSuccessJson; a null or blank obj becomes null.
        return JsonBuilder.buildResult(true, obj);
    }

    /**
     * 失败结果 {"success":false,"obj":...}
     * @param obj 已是JSON的值
     */
    public String buildReturnFailureJson4Obj(String obj) {
        return JsonBuilder.buildResult(false, obj);
    }

    /**
     * 是否值转布尔："1"、"yes"、"y"、"true"（不分大小写）为true，其它为false
     */
    public boolean yesOrNo2boolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // The value is trimmed before comparing, so " Yes " gives true, while "0" or "no" give
        // false.
        return "1".equals(v) || "yes".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
    }

    /**
     * Drops null and blank names and returns null when none remain, so serialize then applies only
     * the tree-node filter; for example {" ", null} gives null, and {" checked "} excludes
     * "checked".
     */
    private static SerializeFilter excludeFilter(String[] excludes) {
        if (excludes == null || excludes.length == 0) {
            return null;
        }
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        for (String name : excludes) {
            if (name != null && name.trim().length() > 0) {
                // With no class set on the filter, the exclusion applies by property name at every
                // nesting level.
                filter.getExcludes().add(name.trim());
            }
        }
        return filter.getExcludes().isEmpty() ? null : filter;
    }
}
