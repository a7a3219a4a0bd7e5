/*
 * Builds field-list JSON for the front end and reads column and index names from the current
 * database schema. buildModel takes fields either from a resource table's column definitions, with
 * tree-node fields added when asked, or from a class's readable bean properties. It then drops
 * excluded and repeated names, and caches plain table models in DynaCacheManager keyed by table
 * code. The other methods query information_schema, or run a SELECT that returns no rows, and
 * upper-case the column names they return.
 */
package com.je.core.service;

import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.stereotype.Component;

import com.je.cache.service.table.DynaCacheManager;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.extjs.DbIndex;
import com.je.core.entity.extjs.DbModel;
import com.je.core.entity.extjs.Model;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;

import net.sf.json.JSONArray;

/**
 * 表结构服务的实现：前端数据模型按资源表的列生成（表的模型缓存在 DynaCacheManager），
 * 列、索引读自 information_schema。
 */
@Component("pcDataService")
public class PCDataServiceImpl implements PCDataService {

    /** 树模型在表的列之外的字段（JSONTreeNode 的属性） */
    private static final String[] TREE_STRING_FIELDS = {"id", "text", "code", "parent", "nodeInfo", "nodeInfoType", "nodeType",
            "nodePath", "parentPath", "layer", "iconCls", "icon", "href", "hrefTarget", "disabled", "description", "orderIndex",
            "fieldCodes"};
    /**
     * These are added as boolean fields after the string ones. Both come before the table's own
     * columns, so a column with the same name is dropped by the de-duplication in buildModel.
     */
    private static final String[] TREE_BOOLEAN_FIELDS = {"leaf", "checked", "expandable"};

    @Autowired
    private PCDaoTemplateImpl pcDaoTemplate;

    /**
     * 字段列表的 JSON 数组（[{name, type}]）：有表编码时为表的列（树模型另加树节点的属性），
     * 否则 modelName 为类名时为类的属性。没有表也没有类时为空串
     */
    @SuppressWarnings("unchecked")
    @Override
    public String buildModel(String tableName, String modelName, Boolean doTree, String excludes) {
        // A null doTree counts as false.
        boolean tree = doTree != null && doTree;
        // Only the plain table model is cached. The cache key is just the table code, so a tree
        // model or one with excludes stored there would later be served to callers asking for the
        // plain one.
        boolean cacheable = !tree && StringUtil.isEmpty(excludes) && StringUtil.isNotEmpty(tableName);
        if (cacheable) {
            String cached = DynaCacheManager.getCacheValue(tableName);
            if (cached != null) {
                return cached;
            }
        }
        Set<String> excludeSet = new LinkedHashSet<String>();
        // Each comma-separated name is trimmed; for example, "A, B" excludes A and B. A null
        // excludes string becomes "".
        for (String exclude : StringUtil.getDefaultValue(excludes, "").split(",")) {
            excludeSet.add(exclude.trim());
        }
        List<Model> models = new ArrayList<Model>();
        if (StringUtil.isNotEmpty(tableName)) {
            DynaBean table = BeanUtils.getInstance().getResourceTable(tableName);
            // An unknown table raises PlatformException instead of returning an empty model.
            if (table == null) {
                throw new PlatformException("表【" + tableName + "】不存在", PlatformExceptionEnum.JE_CORE_ERROR, new Object[]{tableName});
            }
            if (tree) {
                for (String field : TREE_STRING_FIELDS) {
                    models.add(new Model(field, "string"));
                }
                for (String field : TREE_BOOLEAN_FIELDS) {
                    models.add(new Model(field, "boolean"));
                }
            }
            // Column types go through extType(String). For example, NUMBER(10) gives int, FLOAT
            // gives float and VARCHAR gives string.
            for (DynaBean column : (List<DynaBean>) table.get(BeanUtils.KEY_TABLE_COLUMNS)) {
                models.add(new Model(column.getStr("TABLECOLUMN_CODE"), extType(column.getStr("TABLECOLUMN_TYPE"))));
            }
        } else if (StringUtil.isNotEmpty(modelName)) {
            Class<?> clazz;
            try {
                // modelName is used as a fully qualified class name. If the class can't be loaded,
                // the result is an empty string, the same as when neither name is given.
                clazz = Class.forName(modelName);
            } catch (ClassNotFoundException e) {
                return "";
            }
            for (PropertyDescriptor pd : org.springframework.beans.BeanUtils.getPropertyDescriptors(clazz)) {
                // Only properties with a getter count, and the property that comes from getClass
                // is skipped.
                if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                    models.add(new Model(pd.getName(), extType(pd.getPropertyType())));
                }
            }
        } else {
            return "";
        }
        List<Model> result = new ArrayList<Model>();
        Set<String> names = new LinkedHashSet<String>();
        // The first occurrence of a name wins: LinkedHashSet.add returns false for a repeated
        // name, so order is kept and later copies are dropped. Excluded names are tested first and
        // so are never recorded.
        for (Model model : models) {
            if (!excludeSet.contains(model.getName()) && names.add(model.getName())) {
                result.add(model);
            }
        }
        String json = JSONArray.fromObject(result).toString();
        // The JSON is cached only after a build succeeds, so a missing table never leaves a cache
        // entry.
        if (cacheable) {
            DynaCacheManager.putCache(tableName, json);
        }
        return json;
    }

    @Override
    public List<DbModel> loadTableColumn(String tableCode) {
        List<DbModel> models = new ArrayList<DbModel>();
        // Rows come back in ORDINAL_POSITION order, so the list follows the table's column order.
        // Only the column name is read.
        for (Map<String, Object> row : pcDaoTemplate.queryForList("SELECT COLUMN_NAME FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", tableCode)) {
            models.add(dbModel(String.valueOf(row.get("COLUMN_NAME"))));
        }
        return models;
    }

    @Override
    public List<DbModel> loadTableColumnBySql(final String tableCode) {
        // A Spring ConnectionCallback lets the template supply and release the connection, and the
        // statement is closed in finally.
        return pcDaoTemplate.execute(new ConnectionCallback<List<DbModel>>() {
            @Override
            public List<DbModel> doInConnection(Connection con) throws SQLException {
                Statement statement = con.createStatement();
                try {
                    // WHERE 1=0 returns no rows, so only the result-set metadata is used, to learn
                    // the column names. JDBC columns are numbered from 1, hence the loop bounds.
                    ResultSetMetaData meta = statement.executeQuery("SELECT * FROM " + tableCode + " WHERE 1=0").getMetaData();
                    List<DbModel> models = new ArrayList<DbModel>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        models.add(dbModel(meta.getColumnName(i)));
                    }
                    return models;
                } finally {
                    statement.close();
                }
            }
        });
    }

    /**
     * 表的索引（主键除外），每个 索引+列 一条
     */
    @Override
    public List<DbIndex> loadTableIndex(String tableCode) {
        List<DbIndex> indexes = new ArrayList<DbIndex>();
        // Ordering by INDEX_NAME and then SEQ_IN_INDEX keeps each index's columns together and in
        // key order. A two-column index gives two entries with the same name, and the PRIMARY
        // index is left out.
        for (Map<String, Object> row : pcDaoTemplate.queryForList("SELECT INDEX_NAME,COLUMN_NAME FROM information_schema.STATISTICS "
                + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND INDEX_NAME!='PRIMARY' ORDER BY INDEX_NAME,SEQ_IN_INDEX", tableCode)) {
            DbIndex index = new DbIndex();
            index.setIndexName(String.valueOf(row.get("INDEX_NAME")));
            // Only the column name is upper-cased; the index name is kept as stored.
            index.setColumnName(String.valueOf(row.get("COLUMN_NAME")).toUpperCase());
            indexes.add(index);
        }
        return indexes;
    }

    /**
     * 库中全部索引的名称（主键除外）
     */
    @Override
    public List<String> loadDbIndex() {
        List<String> names = new ArrayList<String>();
        // DISTINCT is needed because STATISTICS has one row per indexed column.
        for (Map<String, Object> row : pcDaoTemplate.queryForList("SELECT DISTINCT INDEX_NAME FROM information_schema.STATISTICS "
                + "WHERE TABLE_SCHEMA=DATABASE() AND INDEX_NAME!='PRIMARY'")) {
            names.add(String.valueOf(row.get("INDEX_NAME")));
        }
        return names;
    }

    private static DbModel dbModel(String code) {
        DbModel model = new DbModel();
        // Only the code is set, upper-cased; for example, user_name becomes USER_NAME.
        model.setCode(code.toUpperCase());
        return model;
    }

    /**
     * 平台列类型对应的前端字段类型
     */
    private static String extType(String columnType) {
        String type = StringUtil.getDefaultValue(columnType, "").toUpperCase();
        // Matching is by prefix on the upper-cased type, so NUMBER and NUMBER(20,2) both give int.
        // A null type or any other type gives string.
        if (type.startsWith("NUMBER")) {
            return "int";
        }
        if (type.startsWith("FLOAT") || type.startsWith("DOUBLE")) {
            return "float";
        }
        return "string";
    }

    private static String extType(Class<?> clazz) {
        // The integer check must come first, because Integer, Long and Short are also Number
        // subclasses and would otherwise fall into float. Other Number types, such as BigDecimal,
        // give float.
        if (clazz == int.class || clazz == Integer.class || clazz == long.class || clazz == Long.class || clazz == short.class
                || clazz == Short.class) {
            return "int";
        }
        if (clazz == float.class || clazz == Float.class || clazz == double.class || clazz == Double.class
                || Number.class.isAssignableFrom(clazz)) {
            return "float";
        }
        if (clazz == boolean.class || clazz == Boolean.class) {
            return "boolean";
        }
        // Date subclasses such as java.sql.Timestamp also give date. Everything else, including
        // String, gives string.
        if (java.util.Date.class.isAssignableFrom(clazz)) {
            return "date";
        }
        return "string";
    }
}
