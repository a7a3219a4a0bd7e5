/*
 * Holds one table row as a map from field code to value, with $-prefixed control keys such as
 * $TABLE_CODE$ and $PK_CODE$ stored in the same map. Getters convert on read. Strings go through
 * toString, with BigDecimal in plain form. Numbers are narrowed from Number directly or parsed
 * through toNumber, and null, blank or unparsable values give the default. The primary key field
 * comes from $PK_CODE$ when set; otherwise it comes from BeanUtils's resource-table lookup, and
 * from tableCode_ID when that lookup throws.
 */
package com.je.core.util.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 动态Bean：平台所有业务数据的载体，一行表数据对应一个DynaBean。
 * <p>
 * 值保存在一个 HashMap 中，键为字段编码。几个特殊键：
 * <ul>
 * <li>{@code $TABLE_CODE$} 表编码</li>
 * <li>{@code $PK_CODE$} 主键字段编码（一般为 表编码_ID，以资源表为准）</li>
 * <li>{@code $WHERE$}、{@code $ORDER$}、{@code $QUERY_FIELDS$} 查询条件、排序、查询字段</li>
 * <li>{@code $TABLECOLUMNS$}、{@code $TABLEKEYS$} 资源表的列和键（资源表描述Bean使用）</li>
 * </ul>
 */
public class DynaBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** 表编码的键 */
    public static final String KEY_TABLE_CODE = "$TABLE_CODE$";
    /** 主键字段编码的键 */
    public static final String KEY_PK_CODE = "$PK_CODE$";

    /** 字段值 */
    private HashMap<String, Object> values = new HashMap<String, Object>();

    public DynaBean() {
    }

    /**
     * 按表编码构建
     * @param tableCode 表编码
     */
    public DynaBean(String tableCode) {
        this(tableCode, false);
    }

    /**
     * 按表编码构建
     * @param tableCode 表编码
     * @param pkCode 是否同时带上主键字段编码（按资源表取得，见 {@link BeanUtils#getPKeyFieldNames(String)}）。
     *               为false时只带表编码，调用方可自行设置 $PK_CODE$
     */
    public DynaBean(String tableCode, boolean pkCode) {
        // The table code is stored even when null, so $TABLE_CODE$ is always present after this
        // constructor.
        values.put(KEY_TABLE_CODE, tableCode);
        if (pkCode && tableCode != null && tableCode.length() > 0) {
            // Only with pkCode true and a non-empty code does this call into BeanUtils, which may
            // query the database; the description beans built in BeanUtils pass false.
            values.put(KEY_PK_CODE, lookupPkCode(tableCode));
        }
    }

    /* ------------------------------------------------------------------ 取值 */

    /**
     * 取原值
     */
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * 取原值，为null时返回默认值
     */
    public Object get(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * 取字符串值，没有值时返回空字符串
     */
    public String getStr(String key) {
        return getStr(key, "");
    }

    /**
     * 取字符串值，没有值（null或空字符串）时返回默认值
     */
    public String getStr(String key, String defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        // toPlainString avoids exponent form, so a BigDecimal of 1E+3 reads as "1000".
        String str = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        // An empty string counts as missing, so getStr(k, "x") returns "x" for a stored "".
        return str.length() == 0 ? defaultValue : str;
    }

    /**
     * 取整数值，没有值或不是数字时返回0
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * 取整数值，没有值或不是数字时返回默认值
     */
    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            // Number values are narrowed directly, so 3.9 gives 3 and a long beyond int range
            // wraps; other values go through toNumber, so " 12.5 " gives 12 and "abc" gives the
            // default.
            return ((Number) value).intValue();
        }
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.intValue();
    }

    /**
     * 取长整数值，没有值或不是数字时返回0
     */
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    /**
     * 取长整数值，没有值或不是数字时返回默认值
     */
    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.longValue();
    }

    /**
     * 取浮点值，没有值或不是数字时返回0
     */
    public double getDouble(String key) {
        return getDouble(key, 0D);
    }

    /**
     * 取浮点值，没有值或不是数字时返回默认值
     */
    public double getDouble(String key, double defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        BigDecimal number = toNumber(value);
        return number == null ? defaultValue : number.doubleValue();
    }

    /**
     * 主键值：取 $PK_CODE$ 指明的字段，没有 $PK_CODE$ 时取表的主键字段
     */
    public String getPkValue() {
        // An empty or missing $PK_CODE$ falls back to the table's key lookup; with no table code
        // either, the result is "".
        String pkCode = getStr(KEY_PK_CODE);
        if (pkCode.length() == 0) {
            String tableCode = getStr(KEY_TABLE_CODE);
            if (tableCode.length() == 0) {
                return "";
            }
            pkCode = lookupPkCode(tableCode);
        }
        // Returns "" when the key field has no value.
        return getStr(pkCode);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * 所有值（含 $TABLE_CODE$ 等特殊键），返回的是内部Map本身（原始类型，便于调用方按 Map.Entry 等使用）
     */
    @SuppressWarnings("rawtypes")
    public HashMap getValues() {
        // This is the live map, so changes made through it, including to the control keys, change
        // this bean.
        return values;
    }

    /* ------------------------------------------------------------------ 赋值 */

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void setStr(String key, String value) {
        values.put(key, value);
    }

    public void setInt(String key, int value) {
        values.put(key, value);
    }

    public void setDouble(String key, double value) {
        values.put(key, value);
    }

    /**
     * 移除一个值，返回原值
     */
    public Object remove(String key) {
        return values.remove(key);
    }

    /**
     * 整体替换值
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setValues(HashMap values) {
        // Keeps the caller's map itself, not a copy; a null argument becomes a new empty map.
        this.values = values == null ? new HashMap<String, Object>() : (HashMap<String, Object>) values;
    }

    /**
     * 把Map中的值逐个放入（已有的同名值被覆盖）
     */
    public void setBeanValues(Map<String, ? extends Object> beanValues) {
        if (beanValues != null) {
            // Incoming keys overwrite existing ones, including $TABLE_CODE$ and $PK_CODE$ when the
            // map holds them.
            values.putAll(beanValues);
        }
    }

    /**
     * 复制一个新的DynaBean，值Map是新的（值本身不复制）
     */
    @Override
    public DynaBean clone() {
        DynaBean bean = new DynaBean();
        // The map is new but the value objects are shared, so a mutable value such as a list is
        // seen by both beans.
        bean.values = new HashMap<String, Object>(values);
        return bean;
    }

    @Override
    public String toString() {
        return "DynaBean" + values;
    }

    /**
     * 表的主键字段：按资源表取得；资源表读不到时（如 Spring 容器未启动）按约定为 表编码_ID
     */
    private static String lookupPkCode(String tableCode) {
        try {
            return BeanUtils.getInstance().getPKeyFieldNames(tableCode);
        } catch (RuntimeException e) {
            return tableCode + "_ID";
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            // Booleans read as 1 or 0, e.g. getInt on true gives 1.
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Trimming lets " 42 " parse, and blank strings count as no value.
        String str = value.toString().trim();
        if (str.length() == 0) {
            return null;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
