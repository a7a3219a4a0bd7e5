/*
 * Collects string helpers for blank checks, SQL and HTML escaping, joining arrays into SQL IN
 * lists or delimited text, keyword and positional template replacement, and array merging.
 * codeToValue links to SecurityUserHolder: it rebuilds the current user's variable map on every
 * call and looks the code up there.
 */
package com.je.core.util;

import com.je.rbac.model.EndUser;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * 字符串是否为空（null、空串或只有空白）
     */
    public static boolean isEmpty(String str) {
        // Trims first, so whitespace-only text counts as empty; isNotEmpty and getDefaultValue
        // share this rule.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 字符串是否不为空
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 值为空（null 或空串）时返回默认值，否则返回值的字符串形式
     *
     * @param value        值（字符串，或查询结果中的数字等）
     * @param defaultValue 默认值
     */
    public static String getDefaultValue(Object value, String defaultValue) {
        // Non-string values go through toString, so a number 0 becomes "0" and is kept, while " "
        // becomes the default.
        String str = value == null ? null : value.toString();
        return isEmpty(str) ? defaultValue : str;
    }

    /**
     * 转义放入SQL字符串字面量的值：反斜杠和单引号都加倍（数据库把反斜杠当作转义符）。null原样返回
     */
    public static String escapeSql(String value) {
        // For example O'Brien becomes O''Brien and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 转义放入HTML的文字：&amp; 最先替换，否则后加实体中的 &amp; 会被再转义一次。null原样返回
     */
    public static String escapeHtml(String value) {
        return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * 将数组拼成 SQL IN 子句的内容：'a','b','c'。空数组返回 ''（不匹配任何值）
     * 注意：元素不做转义，调用方负责传入安全的值
     */
    public static String buildArrayToString(String[] array) {
        if (array == null || array.length == 0) {
            return "''";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            // A null element becomes an empty literal, so {"a", null} gives 'a',''.
            sb.append("'").append(array[i] == null ? "" : array[i]).append("'");
        }
        return sb.toString();
    }

    /**
     * 将集合拼成 SQL IN 子句的内容：'a','b','c'，规则同 {@link #buildArrayToString(String[])}
     */
    public static String buildArrayToString(Collection<?> values) {
        // ArrayUtils.getArray turns the collection into the String array the overload above
        // expects.
        return buildArrayToString(ArrayUtils.getArray(values));
    }

    /**
     * 用分隔符把数组拼接成字符串，null 元素按空串处理
     *
     * @param array 数组
     * @param split 分隔符
     */
    public static String buildSplitString(String[] array, String split) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(split);
            }
            // The separator goes only between items, so {"a", null, "b"} with "," gives "a,,b".
            sb.append(array[i] == null ? "" : array[i]);
        }
        return sb.toString();
    }

    /**
     * 替换模版中的关键字：模版中的 {KEY} 替换成集合中 KEY 对应的值（null 替换为空串）。
     * 例如 "SY_CREATEUSER='{@USER_CODE@}'" 中的 {@USER_CODE@}
     *
     * @param template 模版
     * @param entries  关键字集合（Map.entrySet()）
     */
    @SuppressWarnings("rawtypes")
    public static String parseKeyWord(String template, Set<? extends Map.Entry> entries) {
        // Skips all work when the template has no opening brace.
        if (template == null || entries == null || template.indexOf('{') < 0) {
            return template;
        }
        String result = template;
        for (Map.Entry entry : entries) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            String keyWord = "{" + entry.getKey() + "}";
            if (result.contains(keyWord)) {
                Object value = entry.getValue();
                // String.replace swaps every occurrence at once, and later entries also act on
                // text that earlier values inserted.
                result = result.replace(keyWord, value == null ? "" : String.valueOf(value));
            }
        }
        return result;
    }

    /**
     * 左侧补齐字符到指定长度，如 preFillUp("1", 6, '0') = "000001"
     *
     * @param str    原字符串
     * @param length 目标长度
     * @param fill   补齐字符
     */
    public static String preFillUp(String str, int length, char fill) {
        // leftPad only lengthens: a string already at or past the target length comes back
        // unchanged, and null becomes all fill characters.
        return StringUtils.leftPad(str == null ? "" : str, length, fill);
    }

    /**
     * 取得异常的堆栈信息
     */
    public static String buildExcpetionStr(Throwable e) {
        return e == null ? "" : ExceptionUtils.getStackTrace(e);
    }

    /**
     * 整理逗号分隔的字符串：去掉空项以及首尾多余的逗号，如 ",a,,b," = "a,b"
     */
    public static String replaceSplit(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // String.split drops trailing empty items, blank items are skipped, and kept items are not
        // trimmed, so "a, b" stays "a, b".
        for (String item : str.split(",")) {
            if (item.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * 格式化字符串，用参数依次替换 {0}、{1} ...（null 替换为空串）
     */
    public static String format(String pattern, Object... args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            // format("{0}-{1}", "a", null) gives "a-"; placeholders without a matching argument
            // stay as they are.
            result = result.replace("{" + i + "}", args[i] == null ? "" : String.valueOf(args[i]));
        }
        return result;
    }

    /**
     * 将系统变量编码（如 @USER_ID@、@NOW_DATE@）转换成当前登录用户对应的值；不是变量时原样返回
     */
    public static String codeToValue(String code) {
        if (isEmpty(code)) {
            return code;
        }
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        Map<String, Object> values = SecurityUserHolder.getCurrentInfo(currentUser);
        // The code must match a map key exactly, @ signs included: "@USER_ID@" resolves, while
        // "USER_ID" comes back unchanged.
        if (values.containsKey(code)) {
            Object value = values.get(code);
            // A variable whose value is null yields an empty string, unlike an unknown code, which
            // comes back unchanged.
            return value == null ? "" : String.valueOf(value);
        }
        return code;
    }

    /**
     * 合并多个数组，去掉重复项（保留先出现的顺序）
     */
    public static String[] mergeStringArray(String[][] arrays) {
        Set<String> values = new LinkedHashSet<String>();
        if (arrays != null) {
            for (String[] array : arrays) {
                if (array != null) {
                    // The LinkedHashSet keeps the first occurrence of each value in input order,
                    // so {a,b} and {b,c} give a,b,c; null arrays are skipped.
                    Collections.addAll(values, array);
                }
            }
        }
        return values.toArray(new String[0]);
    }

}
