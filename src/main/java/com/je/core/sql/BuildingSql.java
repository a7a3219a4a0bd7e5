/*
 * Builds one MySQL UPDATE statement as text from a map of field to value, with every value written
 * inline as a literal. getUpdateSql first checks the table and key names and reads the table's
 * known columns once. It then walks the record, skipping the key, malformed names and unknown
 * columns, and ends with a WHERE on the key value. The shared instance holds no state.
 */
package com.je.core.sql;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.je.core.util.bean.BeanUtils;

/**
 * SQL 构建（MySQL）：把前台提交的一条修改记录转为 UPDATE 语句。
 * <p>
 * 语句要作为一整条 SQL 执行，所以值以字符串常量写入并转义（单引号、反斜杠），
 * 字段名只接受表中存在的列（表有描述时）且必须是合法的标识符。
 */
public class BuildingSql {

    private static final BuildingSql INSTANCE = new BuildingSql();

    /** 合法的表名、字段名 */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    protected BuildingSql() {
    }

    public static BuildingSql getInstance() {
        return INSTANCE;
    }

    /**
     * 构建 UPDATE 语句：SET 记录中除主键外的各字段，WHERE 主键 = 记录中的主键值
     *
     * @param tableCode 表编码
     * @param pkName 主键字段
     * @param record 修改记录（字段 -> 值）
     * @return UPDATE 语句
     */
    @SuppressWarnings("unchecked")
    public String getUpdateSql(String tableCode, String pkName, Map record) {
        checkIdentifier(tableCode);
        checkIdentifier(pkName);
        Object pkValue = record.get(pkName);
        // The key value is required because it is the only condition in the WHERE clause; an empty
        // string counts as missing.
        if (pkValue == null || pkValue.toString().length() == 0) {
            throw new IllegalArgumentException("修改记录中没有主键【" + pkName + "】的值");
        }
        Set<String> columns = tableColumns(tableCode);
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableCode).append(" SET ");
        boolean first = true;
        Iterator<Map.Entry<Object, Object>> it = record.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            String field = String.valueOf(entry.getKey());
            // Names that fail the identifier pattern are dropped silently rather than rejected.
            // Only a record with no usable field at all raises an error, below.
            if (field.equals(pkName) || !IDENTIFIER.matcher(field).matches()) {
                continue;
            }
            // Fields are upper-cased before the lookup. When the table has no column description,
            // this check is skipped and any well-formed name is kept.
            if (columns != null && !columns.contains(field.toUpperCase())) {
                continue;
            }
            if (!first) {
                sql.append(',');
            }
            // Example: for key ID and a record {ID=7, NAME=it's, AGE=30}, the result is UPDATE T
            // SET NAME='it''s',AGE=30 WHERE ID=7. The SET order follows the map's iteration order.
            sql.append(field).append('=').append(toSqlValue(entry.getValue()));
            first = false;
        }
        if (first) {
            throw new IllegalArgumentException("修改记录中没有可修改的字段");
        }
        sql.append(" WHERE ").append(pkName).append('=').append(toSqlValue(pkValue));
        return sql.toString();
    }

    /**
     * 表的列（大写），表没有描述时为null
     */
    private Set<String> tableColumns(String tableCode) {
        Set<String> columns = BeanUtils.getInstance().getColumnCodes(tableCode);
        // An empty set becomes null so that getUpdateSql has a single "no description" signal to
        // test.
        return columns.isEmpty() ? null : columns;
    }

    private static void checkIdentifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("非法的表名或字段名【" + name + "】");
        }
    }

    /**
     * 值写为 SQL 常量：null 为 NULL，数字、布尔原样，其余为转义后的字符串
     */
    private static String toSqlValue(Object value) {
        if (value == null || value instanceof net.sf.json.JSONNull) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans are written as 1 and 0, not as TRUE or FALSE.
            return ((Boolean) value) ? "1" : "0";
        }
        // Backslashes are doubled first and then single quotes, so the result stays a single
        // string literal; it's becomes 'it''s'.
        String str = value.toString().replace("\\", "\\\\").replace("'", "''");
        return "'" + str + "'";
    }
}
