/*
 * Static helpers that turn collections, JSON arrays and DynaBean lists into String arrays, and
 * join a String array into the quoted list used inside an SQL IN clause. The three array
 * conversions return an empty array for null input. Otherwise they keep the input's size and
 * order.
 */
package com.je.core.util;

import com.je.core.util.bean.DynaBean;

import java.util.Collection;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * 数组工具类
 */
public class ArrayUtils {

    /**
     * 集合转成字符串数组（元素按 toString 转换，null 保持为 null）
     */
    public static String[] getArray(Collection<?> collection) {
        if (collection == null) {
            return new String[0];
        }
        String[] array = new String[collection.size()];
        int i = 0;
        for (Object item : collection) {
            array[i++] = item == null ? null : item.toString();
        }
        return array;
    }

    /**
     * JSON 数组转成字符串数组
     */
    public static String[] getArray4Json(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new String[0];
        }
        String[] array = new String[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            array[i] = jsonArray.getString(i);
        }
        return array;
    }

    /**
     * 数组中是否包含指定值（按 equals 比较，支持 null）
     */
    public static boolean contains(Object[] array, Object value) {
        // Delegates to Commons Lang, which returns false for a null array.
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }

    /**
     * 指定值在数组中的位置，不存在时返回 -1
     */
    public static int indexOf(Object[] array, Object value) {
        // Commons Lang also returns -1 for a null array.
        return org.apache.commons.lang3.ArrayUtils.indexOf(array, value);
    }

    /**
     * 取出一组 DynaBean 中某个字段的值
     *
     * @param beans     DynaBean 集合
     * @param fieldName 字段名
     */
    public static String[] getBeanFieldArray(List<DynaBean> beans, String fieldName) {
        if (beans == null) {
            return new String[0];
        }
        String[] array = new String[beans.size()];
        for (int i = 0; i < beans.size(); i++) {
            DynaBean bean = beans.get(i);
            // A null bean yields a null entry, so positions stay aligned with the input list.
            array[i] = bean == null ? null : bean.getStr(fieldName);
        }
        return array;
    }

    /**
     * 拼成 SQL IN 子句的内容：'a','b'，值中的单引号转义为两个单引号；空数组返回 ''
     */
    public static String buildStringInSqlByArray(String[] array) {
        if (array == null || array.length == 0) {
            // Returning '' instead of an empty string keeps a caller's IN ('') syntactically valid
            // when there are no values.
            return "''";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            // Null elements become ''. Otherwise backslashes and quotes are doubled, so {a, it's}
            // gives 'a','it''s'.
            sb.append("'").append(array[i] == null ? "" : array[i].replace("\\", "\\\\").replace("'", "''")).append("'");
        }
        return sb.toString();
    }

}
