/*
 * Turns platform objects into the JSON shapes the Ext front end expects, and parses submitted JSON
 * back into maps. Output goes through serialize: json-lib and fastjson JSON objects pass through
 * as their own text, and anything else goes through fastjson with the shared CONFIG, the tree-node
 * null filter, the fixed date format, and features that keep map nulls and turn off reference
 * detection. buildPage wraps serialized rows, and buildResult builds the success envelope by
 * string concatenation. Parsing uses fastjson, then turns nested values into json-lib types.
 */
package com.je.core.facade.extjs;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 前台（Ext）JSON 构建器。
 * <ul>
 * <li>操作结果：{@code {"success":true,"obj":...}} / {@code {"success":false,"obj":...}}，obj 为调用方给出的JSON值</li>
 * <li>列表：分页时 {@code {"totalCount":n,"rows":[...]}}，不分页时只有数组 {@code [...]}</li>
 * <li>DynaBean 按它的值输出为JSON对象，日期为 yyyy-MM-dd HH:mm:ss，null 值照常输出；树节点不输出为null的属性</li>
 * </ul>
 */
public class JsonBuilder {

    /** 日期格式 */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final JsonBuilder INSTANCE = new JsonBuilder();

    /** 序列化配置：DynaBean 输出它的值，json-lib 的 JSONNull 输出 null */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    /**
     * WriteMapNullValue keeps null entries, so a DynaBean column holding null still writes its key
     * with null. DisableCircularReferenceDetect writes a repeated object out in full each time
     * instead of as a $ref reference, so a real cycle recurses without end. WriteDateUseDateFormat
     * makes dates use the given format.
     */
    private static final SerializerFeature[] FEATURES = new SerializerFeature[]{
            SerializerFeature.WriteMapNullValue,
            SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteDateUseDateFormat};

    /** 树节点的空属性不输出（其它对象、Map的null照常输出） */
    private static final PropertyFilter TREE_NODE_NULLS = new PropertyFilter() {
        @Override
        public boolean apply(Object object, String name, Object value) {
            // Keeps a property unless it is null on a JSONTreeNode: a node whose icon is null
            // drops "icon", while a null in a DynaBean's map or on a plain object is still
            // written.
            return value != null || !(object instanceof JSONTreeNode);
        }
    };

    static {
        // Registered against the DynaBean class, so such beans are written as their value map
        // rather than by their getters.
        CONFIG.put(DynaBean.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
                if (object == null) {
                    serializer.writeNull();
                } else {
                    // Writes the values through the same serializer, so the outer call's features,
                    // filters and date format also apply inside the map.
                    serializer.write(((DynaBean) object).getValues());
                }
            }
        });
        // json-lib uses a JSONNull instance for JSON null; this writes a literal null wherever one
        // is reached, for example inside a nested json-lib object held in a map that fromJsonArray
        // produced.
        CONFIG.put(JSONNull.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
                serializer.writeNull();
            }
        });
    }

    /**
     * Protected so subclasses can exist; the shared INSTANCE holds no state of its own, since
     * CONFIG and the filters are static.
     */
    protected JsonBuilder() {
    }

    public static JsonBuilder getInstance() {
        return INSTANCE;
    }

    /* ------------------------------------------------------------------ 操作结果 */

    /**
     * 成功结果
     * @param obj 已是JSON的值（字符串需调用方自己加引号，如 "\"保存成功\""）
     */
    public String returnSuccessJson(String obj) {
        // For example, returnSuccessJson("\"ok\"") gives {"success":true,"obj":"ok"}, while an
        // unquoted ok would produce text that is not valid JSON.
        return buildResult(true, obj);
    }

    /**
     * 失败结果
     * @param obj 已是JSON的值（字符串需调用方自己加引号）
     */
    public String returnFailureJson(String obj) {
        return buildResult(false, obj);
    }

    static String buildResult(boolean success, String obj) {
        // A null or blank obj becomes the literal null, so returnFailureJson(null) gives
        // {"success":false,"obj":null}; any other text is inserted as it is, with no escaping or
        // check.
        String value = obj == null || obj.trim().length() == 0 ? "null" : obj;
        return "{\"success\":" + success + ",\"obj\":" + value + "}";
    }

    /* ------------------------------------------------------------------ 对象转JSON */

    /**
     * 任意对象转JSON：DynaBean 输出它的值；json-lib / fastjson 的JSON对象原样输出；其它按属性输出
     */
    public String toJson(Object obj) {
        // Null gives the text null, and JSON objects pass through unchanged.
        return serialize(obj, null);
    }

    /**
     * 列表JSON
     * @param count 总条数
     * @param list 数据（DynaBean、Map 或值对象）
     * @param page 为true时输出 {"totalCount":count,"rows":[...]}，否则只输出数组
     */
    public String buildListPageJson(Long count, List<?> list, boolean page) {
        return buildPage(count, list, page, null);
    }

    /**
     * 值对象列表JSON，格式同 {@link #buildListPageJson(Long, List, boolean)}
     */
    public String buildObjListToJson(Long count, List<?> list, boolean page) {
        // Identical to buildListPageJson; the name only signals the expected element type.
        return buildPage(count, list, page, null);
    }

    /**
     * 树形列表（每行带 SY_PARENT 等树字段的数据）JSON，格式同 {@link #buildListPageJson(Long, List, boolean)}
     */
    public String buildTreeListToJson(Long count, List<DynaBean> list, boolean page) {
        // Rows come out as a flat array; no nesting by SY_PARENT is built here.
        return buildPage(count, list, page, null);
    }

    /**
     * 取出每个DynaBean的值
     */
    public List<HashMap> buildDynaValues(List<DynaBean> beans) {
        // Never returns null, since a null input gives an empty list; the list holds whatever each
        // getValues returns, with no copy made here, and a null element throws
        // NullPointerException.
        List<HashMap> values = new ArrayList<HashMap>();
        if (beans != null) {
            for (DynaBean bean : beans) {
                values.add(bean.getValues());
            }
        }
        return values;
    }

    /* ------------------------------------------------------------------ JSON转对象 */

    /**
     * JSON 转为指定类型的对象
     */
    public Object fromJson(String json, Class<?> clazz) {
        // fastjson maps the JSON fields onto the properties of clazz; malformed text makes
        // fastjson throw.
        return JSON.parseObject(json, clazz);
    }

    /**
     * JSON数组（前台提交的修改记录等）转为Map列表，null值为null
     */
    public List<Map> fromJsonArray(String json) {
        // Copies into a fresh list typed for Map; its elements are the same HashMaps that
        // toJsonArray built.
        return new ArrayList<Map>(toJsonArray(json));
    }

    /**
     * JSON数组转为HashMap列表（每个元素一个Map）。第一层的值保持原样（字符串、数字、布尔、null），
     * 嵌套的对象、数组为 json-lib 的 JSONObject、JSONArray
     */
    public List<HashMap> toJsonArray(String json) {
        List<HashMap> list = new ArrayList<HashMap>();
        // Null or blank input returns an empty list before fastjson is called, so no parse error
        // can arise for it.
        if (json == null || json.trim().length() == 0) {
            return list;
        }
        // Malformed text makes fastjson throw, and nothing here catches it.
        com.alibaba.fastjson.JSONArray array = JSON.parseArray(json);
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            // Only object elements are kept; top-level numbers, strings, nulls or nested arrays
            // are skipped, so [{"a":1},2] gives one map, and the result can be shorter than the
            // array.
            if (item instanceof Map) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                    // Keys go through String.valueOf and values through toJsonLibValue:
                    // {"id":"7","sub":{"x":1}} gives id as the string 7 and sub as a json-lib
                    // JSONObject.
                    map.put(String.valueOf(entry.getKey()), toJsonLibValue(entry.getValue()));
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * json-lib 数组转为HashMap列表
     */
    public List<HashMap> toJsonArray(JSONArray array) {
        // json-lib overload: null gives an empty list, elements that are not objects are skipped,
        // and each object goes through toHashMap.
        List<HashMap> list = new ArrayList<HashMap>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            if (item instanceof JSONObject) {
                list.add(toHashMap((JSONObject) item));
            }
        }
        return list;
    }

    /**
     * 从前台提交的修改记录中取出主键值（主键字段为 dynaBean 的 $PK_CODE$）
     */
    public String[] jsonSqlToIdsStr(DynaBean dynaBean, String json) {
        // Requires dynaBean to hold the primary-key column name under $PK_CODE$. The result has
        // one entry per object record, in order, and a record with the key missing or null gives
        // an empty string instead of shrinking the array: with key ID, [{"ID":"a"},{"NAME":"b"}]
        // gives ["a",""].
        String pkCode = dynaBean.getStr("$PK_CODE$");
        List<HashMap> records = toJsonArray(json);
        String[] ids = new String[records.size()];
        for (int i = 0; i < records.size(); i++) {
            Object id = records.get(i).get(pkCode);
            ids[i] = id == null ? "" : id.toString();
        }
        return ids;
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * fastjson 解析出的嵌套对象、数组转为 json-lib 的类型，其它值不变
     */
    private static Object toJsonLibValue(Object value) {
        if (value instanceof com.alibaba.fastjson.JSONArray) {
            // Goes round through JSON text (fastjson writes the nested value and json-lib parses
            // it again), so the result is a new json-lib object, and nested nulls in it become
            // JSONNull.
            return JSONArray.fromObject(((JSON) value).toJSONString());
        }
        if (value instanceof com.alibaba.fastjson.JSONObject) {
            return JSONObject.fromObject(((JSON) value).toJSONString());
        }
        return value;
    }

    /**
     * Copies a json-lib object into a HashMap, turning top-level JSONNull into a real null so
     * callers can test with == null; nested JSONObject or JSONArray values stay as they are.
     */
    static HashMap<String, Object> toHashMap(JSONObject obj) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<?> keys = obj.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());
            Object value = obj.get(key);
            map.put(key, value instanceof JSONNull ? null : value);
        }
        return map;
    }

    String buildPage(Long count, List<?> list, boolean page, SerializeFilter filter) {
        // A null list is written as an empty array, so rows is never the text null: count 5, a
        // null list and page true give {"totalCount":5,"rows":[]}.
        String rows = serialize(list == null ? new ArrayList<Object>() : list, filter);
        if (!page) {
            return rows;
        }
        // A null count becomes 0; otherwise the decimal text of the Long is inserted.
        return "{\"totalCount\":" + (count == null ? 0 : count) + ",\"rows\":" + rows + "}";
    }

    String serialize(Object obj, SerializeFilter filter) {
        if (obj == null) {
            return "null";
        }
        // json-lib objects return their own toString text before fastjson is involved, so the
        // filters, date format and exclusions never apply to them.
        if (obj instanceof net.sf.json.JSON) {
            return obj.toString();
        }
        // fastjson JSON objects likewise use their own toJSONString, without CONFIG or FEATURES.
        if (obj instanceof JSON) {
            return ((JSON) obj).toJSONString();
        }
        // The tree-node null filter always runs, and a caller's filter, such as JsonAssist's
        // exclusions, is added after it.
        SerializeFilter[] filters = filter == null ? new SerializeFilter[]{TREE_NODE_NULLS} : new SerializeFilter[]{TREE_NODE_NULLS, filter};
        // DEFAULT_GENERATE_FEATURE keeps fastjson's standard settings, with FEATURES added on top;
        // a Date is written as text in DATE_FORMAT rather than as a millisecond number.
        return JSON.toJSONString(obj, CONFIG, filters, DATE_FORMAT, JSON.DEFAULT_GENERATE_FEATURE, FEATURES);
    }
}
