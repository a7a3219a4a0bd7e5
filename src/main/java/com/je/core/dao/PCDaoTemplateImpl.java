/*
 * Runs SQL through Spring's JdbcTemplate and NamedParameterJdbcTemplate, both built on one
 * DataSource in setDataSource, which must run before any query or update. Positional methods use
 * jdbcTemplate, named ones use namedJdbcTemplate, and list queries map rows with MAP_ROW_MAPPER.
 * queryForLong reads the first value of those maps. Every DataAccessException is rethrown as a
 * PlatformException carrying the deepest cause message.
 */
package com.je.core.dao;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Repository;

import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;

/**
 * 数据访问模版：在数据源 dataSource 上执行 SQL（"?" 占位符的参数数组，或 ":NAME" 命名占位符的参数 Map）。
 * <p>
 * 查询的每行为一个 Map（列名 -&gt; 值，按列的顺序），日期时间转为字符串（yyyy-MM-dd HH:mm:ss、yyyy-MM-dd），
 * 大文本转为字符串。SQL 出错时抛出带 SQL 的 {@link PlatformException}。
 */
@Repository("pcDaoTemplate")
public class PCDaoTemplateImpl {

    /**
     * 当前数据库类型：MYSQL、ORACLE、SQLSERVER。启动时由 SysContextListener 按 jdbc.dialect 设定。
     */
    public static String DBNAME = "MYSQL";

    /** 不需要再加 AND 就能接在 "WHERE 1=1" 之后的 where-SQL */
    private static final Pattern WHERE_JOINED = Pattern.compile("^\\s*(AND\\b|OR\\b|ORDER\\s+BY\\b|GROUP\\s+BY\\b|LIMIT\\b)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Both stay null until setDataSource runs. namedJdbcTemplate wraps jdbcTemplate, so the two
     * share one DataSource and its settings.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    /** 行 -&gt; Map（列名 -&gt; 值，按列的顺序），值转为平台使用的类型 */
    public static final RowMapper<Map<String, Object>> MAP_ROW_MAPPER = new RowMapper<Map<String, Object>>() {
        @Override
        public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            // A capacity of count*2 means the map does not resize while the row's columns are
            // added.
            Map<String, Object> row = new LinkedHashMap<String, Object>(count * 2);
            for (int i = 1; i <= count; i++) {
                // JDBC columns count from 1. lookupColumnName prefers the column label (alias)
                // over the name. If two columns share a label, the later one overwrites the
                // earlier, so the row keeps fewer entries.
                row.put(JdbcUtils.lookupColumnName(meta, i), toValue(JdbcUtils.getResultSetValue(rs, i)));
            }
            return row;
        }
    };

    @Autowired
    public void setDataSource(DataSource dataSource) {
        // Builds both templates at injection time; calling it again replaces them for all later
        // calls.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /* ------------------------------------------------------------------ 查询 */

    /**
     * 查询，每行一个 Map
     * @param params "?" 占位符的值，可为空
     */
    public List<Map<String, Object>> queryForList(String sql, Object... params) {
        try {
            // A null array, passed as (Object[]) null, is replaced by an empty array so that the
            // template gets no parameters.
            return jdbcTemplate.query(sql, params == null ? new Object[0] : params, MAP_ROW_MAPPER);
        } catch (DataAccessException e) {
            throw sqlError(sql, params, e);
        }
    }

    /**
     * 查询带 ":NAME" 命名占位符的 SQL，每行一个 Map
     */
    public List<Map<String, Object>> queryForList(String sql, Map<String, ?> params) {
        try {
            return namedJdbcTemplate.query(sql, params, MAP_ROW_MAPPER);
        } catch (DataAccessException e) {
            // The named values reach the exception in the map's iteration order, which need not
            // match the order of the placeholders in the SQL.
            throw sqlError(sql, params == null ? null : params.values().toArray(), e);
        }
    }

    /**
     * 分页查询（start 从 0 开始，limit 小于等于 0 时不分页）
     */
    public List<Map<String, Object>> queryForPage(String sql, Object[] params, int start, int limit) {
        // LIMIT is appended to the end of the whole SQL, so the SQL must not already end in a
        // LIMIT clause or a semicolon.
        return queryForList(pageSql(sql, start, limit), params);
    }

    /**
     * 分页查询带 ":NAME" 命名占位符的 SQL
     */
    public List<Map<String, Object>> queryForPage(String sql, Map<String, ?> params, int start, int limit) {
        return queryForList(pageSql(sql, start, limit), params);
    }

    /**
     * 查询，每行用 rowMapper 映射
     */
    public <T> List<T> query(String sql, Object[] params, RowMapper<T> rowMapper) {
        try {
            return jdbcTemplate.query(sql, params == null ? new Object[0] : params, rowMapper);
        } catch (DataAccessException e) {
            throw sqlError(sql, params, e);
        }
    }

    /**
     * 查询第一行第一列的数值（count 等），没有行或值为空时为 0
     */
    public long queryForLong(String sql, Object... params) {
        List<Map<String, Object>> rows = queryForList(sql, params);
        // For example, SELECT COUNT(*) returning one row with 5 gives 5, and no rows gives 0.
        return firstLong(rows);
    }

    /**
     * 查询带 ":NAME" 命名占位符的 SQL，第一行第一列的数值
     */
    public long queryForLong(String sql, Map<String, ?> params) {
        return firstLong(queryForList(sql, params));
    }

    /* ------------------------------------------------------------------ 增删改 */

    /**
     * 执行增删改（DDL 亦可），返回影响条数
     */
    public int update(String sql, Object... params) {
        try {
            // With no parameters the plain update(sql) runs, which uses a Statement rather than a
            // PreparedStatement.
            if (params == null || params.length == 0) {
                return jdbcTemplate.update(sql);
            }
            return jdbcTemplate.update(sql, params);
        } catch (DataAccessException e) {
            throw sqlError(sql, params, e);
        }
    }

    /**
     * 执行带 ":NAME" 命名占位符的增删改，返回影响条数
     */
    public int update(String sql, Map<String, ?> params) {
        try {
            return namedJdbcTemplate.update(sql, params);
        } catch (DataAccessException e) {
            throw sqlError(sql, params == null ? null : params.values().toArray(), e);
        }
    }

    /**
     * 在同一个连接上执行（需要同一连接的会话状态时使用，如 LAST_INSERT_ID()）
     */
    public <T> T execute(ConnectionCallback<T> action) {
        try {
            // The callback gets one connection from the template. The exception message carries no
            // SQL, because none is known here.
            return jdbcTemplate.execute(action);
        } catch (DataAccessException e) {
            throw new PlatformException("SQL执行失败：" + rootMessage(e), PlatformExceptionEnum.JE_CORE_ERROR, e);
        }
    }

    /* ------------------------------------------------------------------ 工具 */

    /**
     * 按当前数据库类型给 SQL 加上分页
     */
    public static String pageSql(String sql, int start, int limit) {
        // For example, start=-5 and limit=10 appends LIMIT 0,10, while a limit of 0 or -1 returns
        // the SQL unchanged. The clause is always written in the offset,count form.
        if (limit <= 0) {
            return sql;
        }
        return sql + " LIMIT " + Math.max(start, 0) + "," + limit;
    }

    /**
     * 调用方的 where-SQL 接在 "WHERE 1=1" 之后：以 AND、OR、ORDER BY、GROUP BY、LIMIT 开头的照原样，其余的前面加上 AND
     */
    public static String whereSql(String whereSql) {
        // Null or blank input gives an empty string, so the result can always be concatenated.
        if (whereSql == null || whereSql.trim().length() == 0) {
            return "";
        }
        // find with ^ checks only the start of the text. \b stops words like ANDROID or ORDERS
        // from matching. For example, "orderNo='1'" gets AND prepended, while " and x=1" is kept
        // with a leading space.
        if (WHERE_JOINED.matcher(whereSql).find()) {
            return " " + whereSql;
        }
        return " AND " + whereSql;
    }

    /**
     * 查询出的值转为平台使用的类型：日期时间为字符串，大文本为字符串
     */
    private static Object toValue(Object value) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof java.sql.Timestamp) {
            // Creates a new formatter on each call because SimpleDateFormat is not thread-safe and
            // this static mapper can run on many threads. The value is formatted in the JVM
            // default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
        }
        if (value instanceof java.sql.Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        if (value instanceof java.sql.Time) {
            // java.sql.Time.toString gives HH:mm:ss.
            return value.toString();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        if (value instanceof LocalDate) {
            // LocalDate.toString gives the ISO form yyyy-MM-dd.
            return value.toString();
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            // Reads the whole CLOB from position 1, the first character in JDBC, while the row is
            // still current.
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }

    private static long firstLong(List<Map<String, Object>> rows) {
        // The first row's map can be empty only when the query returns no columns; both this case
        // and no rows give 0.
        if (rows.isEmpty() || rows.get(0).isEmpty()) {
            return 0L;
        }
        // Takes the first column's value, since LinkedHashMap keeps column order. Numbers of any
        // type go through longValue, so BigDecimal 5.9 gives 5.
        Object value = rows.get(0).values().iterator().next();
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Other values, such as strings, are trimmed and parsed. Text that is not an integer
        // throws NumberFormatException rather than a PlatformException.
        return value == null || value.toString().trim().length() == 0 ? 0L : Long.parseLong(value.toString().trim());
    }

    private static PlatformException sqlError(String sql, Object[] params, DataAccessException e) {
        // The message holds the deepest cause's text and the SQL; the parameters go to
        // PlatformException as a separate argument.
        return new PlatformException("SQL执行失败：" + rootMessage(e) + "，SQL：" + sql, PlatformExceptionEnum.JE_CORE_ERROR,
                params, e);
    }

    private static String rootMessage(Throwable e) {
        Throwable cause = e;
        // Follows getCause down to the deepest cause, and the self-reference check stops a cause
        // that points to itself. For example, a DataAccessException wrapping an SQLException
        // yields the SQLException's message.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }
}
