/*
 * Implements the DynaBean data service on top of the injected PCDaoTemplateImpl, building SQL from
 * a table code, the table's column descriptions and caller-supplied where fragments. Each public
 * operation that takes a table code or bean first resolves the table description through
 * requireTable; removeDocument is the exception. Inserts, updates and column-equality queries walk
 * the bean's entries, keep those whose upper-cased key matches a column, and convert each value
 * with toColumnValue to suit the column type. Query rows are wrapped by toBeans into DynaBeans
 * tagged with table and primary-key codes, and the selectOne variants take the first. Tree work
 * reads the table's tree template and asks PCServiceTemplate for node lists. Generated codes come
 * from a per-day counter row in JE_CORE_CODEGENSEQ.
 */
package com.je.core.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import cn.hutool.core.util.StrUtil;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

/**
 * DynaBean 通用数据服务的实现。
 * <p>
 * 表的描述取自 {@link BeanUtils#getResourceTable(String)}：表不存在时抛出 PlatformException；
 * 插入、修改只写表中存在的列（键以 $ 开头的为特殊键，不写），值按列的类型转换。
 * 查询的每行为一个带 $TABLE_CODE$、$PK_CODE$ 的 DynaBean。
 */
@Component("PCDynaServiceTemplate")
public class PCDynaServiceTemplateImpl implements PCDynaServiceTemplate {

    /**
     * Reserved keys a caller puts in a query bean for selectList(DynaBean, ...); they are not
     * column codes, so the column lookups in insert and update pass over them.
     */
    private static final String KEY_WHERE = "$WHERE$";
    private static final String KEY_ORDER = "$ORDER$";
    private static final String KEY_QUERY_FIELDS = "$QUERY_FIELDS$";
    /**
     * Written back onto the query bean: the total for a paged query, or the number of rows
     * returned when there is no paging.
     */
    private static final String KEY_COUNT = "$A_COUNT$";

    /** 编号的计数表 JE_CORE_CODEGENSEQ：每个 功能+字段+租户+前缀 一行（四列上有唯一键） */
    private static final String CODE_SEQ_SQL = "INSERT INTO JE_CORE_CODEGENSEQ(JE_CORE_CODEGENSEQ_ID,CODEGENSEQ_FUNCCODE,"
            + "CODEGENSEQ_FIELDCODE,CODEGENSEQ_ZHID,CODEGENSEQ_PREFIX,CODEGENSEQ_SEQ) VALUES(?,?,?,?,?,LAST_INSERT_ID(1)) "
            + "ON DUPLICATE KEY UPDATE CODEGENSEQ_SEQ=LAST_INSERT_ID(CODEGENSEQ_SEQ+1)";

    /**
     * Runs every statement in this class; its static whereSql also normalizes the caller's where
     * fragments before they are appended.
     */
    @Autowired
    private PCDaoTemplateImpl pcDaoTemplate;
    /**
     * Supplies tree node lists and builds the nested tree used by loadTree, deleteTreeByIds and
     * removeTreeDocument.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /* ------------------------------------------------------------------ 创建、修改信息 */

    @Override
    public void buildModelCreateInfo(DynaBean dynaBean) {
        // If no user is logged in and this returns null, only the create time and the status
        // defaults are set.
        buildModelCreateInfo(dynaBean, SecurityUserHolder.getCurrentUser());
    }

    /**
     * 创建时间；有创建人时创建人、部门、租户、集团公司；状态为空时 SY_STATUS=1、SY_AUDFLAG=NOSTATUS
     */
    @Override
    public void buildModelCreateInfo(DynaBean dynaBean, EndUser user) {
        // Always overwritten, so any create time the caller put on the bean is replaced.
        dynaBean.set("SY_CREATETIME", DateUtils.formatDateTime(new Date()));
        if (user != null) {
            dynaBean.set("SY_CREATEUSER", user.getUserCode());
            dynaBean.set("SY_CREATEUSERID", user.getUserId());
            dynaBean.set("SY_CREATEUSERNAME", user.getUsername());
            dynaBean.set("SY_CREATEORG", user.getDeptCode());
            dynaBean.set("SY_CREATEORGID", user.getDeptId());
            dynaBean.set("SY_CREATEORGNAME", user.getDeptName());
            // A tenant already on the bean is kept; id and name are copied together so they stay
            // paired.
            if (StringUtil.isEmpty(dynaBean.getStr("SY_ZHID"))) {
                dynaBean.set("SY_ZHID", user.getZhId());
                dynaBean.set("SY_ZHMC", user.getZhMc());
            }
            // Same rule for the group company: a value already on the bean wins over the user's.
            if (StringUtil.isEmpty(dynaBean.getStr("SY_JTGSID"))) {
                dynaBean.set("SY_JTGSID", user.getJtgsId());
                dynaBean.set("SY_JTGSMC", user.getJtgsMc());
            }
        }
        // Status "1" is the normal state; deleteFake later sets it to "0".
        if (StringUtil.isEmpty(dynaBean.getStr("SY_STATUS"))) {
            dynaBean.set("SY_STATUS", "1");
        }
        if (StringUtil.isEmpty(dynaBean.getStr("SY_AUDFLAG"))) {
            dynaBean.set("SY_AUDFLAG", "NOSTATUS");
        }
    }

    @Override
    public void buildModelModifyInfo(DynaBean dynaBean) {
        // Modify time is always refreshed; unlike the create path, tenant and group fields are
        // left untouched.
        dynaBean.set("SY_MODIFYTIME", DateUtils.formatDateTime(new Date()));
        EndUser user = SecurityUserHolder.getCurrentUser();
        if (user != null) {
            dynaBean.set("SY_MODIFYUSER", user.getUserCode());
            dynaBean.set("SY_MODIFYUSERID", user.getUserId());
            dynaBean.set("SY_MODIFYUSERNAME", user.getUsername());
            dynaBean.set("SY_MODIFYORG", user.getDeptCode());
            dynaBean.set("SY_MODIFYORGID", user.getDeptId());
            dynaBean.set("SY_MODIFYORGNAME", user.getDeptName());
        }
    }

    /* ------------------------------------------------------------------ 编号 */

    /**
     * 编号 = 当天日期(yyyyMMdd) + 当天的流水号(至少4位)。流水号按 功能编码+字段+租户(SY_ZHID)+前缀(日期) 计数，
     * 计数在 JE_CORE_CODEGENSEQ 中以一条 INSERT ... ON DUPLICATE KEY UPDATE 原子递增，并发时不重号。
     */
    @Override
    public String buildCode(final String fieldCode, final String funcCode, DynaBean dynaBean) {
        // The date prefix is part of the counter key, so each new day starts a fresh row and
        // numbering restarts at 1.
        final String prefix = DateUtils.formatDate(new Date(), "yyyyMMdd");
        // With no bean the tenant is an empty string, so all such calls share one counter per
        // function, field and day.
        final String zhId = dynaBean == null ? "" : dynaBean.getStr("SY_ZHID");
        // Both statements must run on the same connection, because MySQL's LAST_INSERT_ID value is
        // kept per connection.
        long seq = pcDaoTemplate.execute(new ConnectionCallback<Long>() {
            @Override
            public Long doInConnection(Connection con) throws SQLException {
                PreparedStatement update = con.prepareStatement(CODE_SEQ_SQL);
                try {
                    // The new UUID is used only when the row is first created; on a duplicate key
                    // the existing row keeps its id.
                    update.setString(1, JEUUID.uuid());
                    update.setString(2, funcCode);
                    update.setString(3, fieldCode);
                    update.setString(4, zhId);
                    update.setString(5, prefix);
                    // On the first call of a day the insert stores seq 1; afterwards the
                    // duplicate-key branch adds 1 to the stored value, and either way
                    // LAST_INSERT_ID is set to the new value.
                    update.executeUpdate();
                } finally {
                    update.close();
                }
                // Reads back the value the statement above stored on this connection; SELECT
                // LAST_INSERT_ID() yields a single row.
                PreparedStatement select = con.prepareStatement("SELECT LAST_INSERT_ID()");
                try {
                    ResultSet rs = select.executeQuery();
                    rs.next();
                    return rs.getLong(1);
                } finally {
                    select.close();
                }
            }
        });
        // Example: counter value 7 gives the yyyyMMdd date followed by 0007; a value of 12345 is
        // already longer than four digits and is appended as is.
        return prefix + StringUtil.preFillUp(String.valueOf(seq), 4, '0');
    }

    /* ------------------------------------------------------------------ 增删改 */

    @Override
    public DynaBean insert(DynaBean dynaBean) {
        String tableCode = tableCode(dynaBean);
        DynaBean table = requireTable(tableCode);
        Map<String, DynaBean> columns = columns(table);
        String pkCode = pkCode(dynaBean, table);
        // A primary key the caller supplied is kept; otherwise a UUID is assigned, and that value
        // is also what attachments get linked to below.
        if (StringUtil.isEmpty(dynaBean.getStr(pkCode))) {
            dynaBean.set(pkCode, JEUUID.uuid());
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        // Only entries matching a column with a non-null value are written, so null fields are
        // left to the database default instead of being inserted as NULL.
        for (Object entry : dynaBean.getValues().entrySet()) {
            Map.Entry<?, ?> field = (Map.Entry<?, ?>) entry;
            DynaBean column = columns.get(String.valueOf(field.getKey()).toUpperCase());
            if (column == null || field.getValue() == null) {
                continue;
            }
            // The first column gets no leading comma; names, marks and params grow in step, so the
            // n-th "?" matches the n-th parameter.
            names.append(names.length() == 0 ? "" : ",").append(column.getStr("TABLECOLUMN_CODE"));
            marks.append(marks.length() == 0 ? "?" : ",?");
            params.add(toColumnValue(field.getValue(), column));
        }
        // Example: bean {NAME="a", AGE="3", T_ID="k"} on table T with a NUMBER column AGE gives
        // INSERT INTO T(...) VALUES(?,?,?) with "a", BigDecimal 3 and "k" in map iteration order.
        pcDaoTemplate.update("INSERT INTO " + tableCode + "(" + names + ") VALUES(" + marks + ")", params.toArray());
        // Records which key served as the primary key so that callers and a later update use the
        // same column.
        dynaBean.set(DynaBean.KEY_PK_CODE, pkCode);
        // Attachments are inserted only after the main row exists, using its primary key value,
        // which may have been generated above.
        insertDocInfo(dynaBean.get("$DOC_INFO$"), dynaBean.getStr(pkCode));
        return dynaBean;
    }

    /**
     * 上传拦截器放在 $DOC_INFO$ 中的附件信息(JE_CORE_DOCUMENT)随记录插入，未关联主键的附件关联到新记录
     */
    private void insertDocInfo(Object docs, String pkValue) {
        // Anything other than a List, including a missing $DOC_INFO$ entry, means there are no
        // attachments.
        if (!(docs instanceof List)) {
            return;
        }
        for (Object doc : (List<?>) docs) {
            // Each element must be a DynaBean carrying its own table code, since insert reads the
            // target table from the bean.
            DynaBean docBean = (DynaBean) doc;
            // An attachment already linked to a record keeps that link; only unlinked ones take
            // the new key.
            if (StringUtil.isEmpty(docBean.getStr("DOCUMENT_PKVALUE"))) {
                docBean.set("DOCUMENT_PKVALUE", pkValue);
            }
            // Goes through the full insert, so the attachment row gets its own key and column-type
            // conversion.
            insert(docBean);
        }
    }

    /**
     * The loop runs inside one Spring transaction when called through the bean proxy, so a failure
     * on one bean also rolls back the earlier inserts; a null list throws NullPointerException.
     */
    @Transactional
    @Override
    public void insert(List<DynaBean> dynaBeans) {
        for (DynaBean dynaBean : dynaBeans) {
            insert(dynaBean);
        }
    }

    /**
     * 按主键修改 dynaBean 中带有的列（值为 null 的列置空）
     */
    @Override
    public DynaBean update(DynaBean dynaBean) {
        String tableCode = tableCode(dynaBean);
        DynaBean table = requireTable(tableCode);
        Map<String, DynaBean> columns = columns(table);
        String pkCode = pkCode(dynaBean, table);
        String pkValue = dynaBean.getStr(pkCode);
        // Without a key value the WHERE clause could not target a row, so the update is refused
        // outright.
        if (StringUtil.isEmpty(pkValue)) {
            throw new PlatformException("修改【" + tableCode + "】的数据时缺少主键【" + pkCode + "】的值",
                    PlatformExceptionEnum.MISS_EXPECTED_PARAMETER, new Object[]{tableCode, pkCode});
        }
        StringBuilder sets = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Object entry : dynaBean.getValues().entrySet()) {
            Map.Entry<?, ?> field = (Map.Entry<?, ?>) entry;
            DynaBean column = columns.get(String.valueOf(field.getKey()).toUpperCase());
            // The primary-key column is never placed in SET, so update cannot change a row's key;
            // null values are kept and become NULL, unlike insert.
            if (column == null || column.getStr("TABLECOLUMN_CODE").equalsIgnoreCase(pkCode)) {
                continue;
            }
            sets.append(sets.length() == 0 ? "" : ",").append(column.getStr("TABLECOLUMN_CODE")).append("=?");
            // Example: {T_ID="k", NAME=null, AGE="5"} with NUMBER column AGE gives SET
            // NAME=?,AGE=? with null and BigDecimal 5, then "k" for the key.
            params.add(toColumnValue(field.getValue(), column));
        }
        // If no entry matched a column, no statement is run and the bean comes back with only its
        // primary-key code set.
        if (sets.length() > 0) {
            // The key is appended last to match the trailing WHERE placeholder.
            params.add(pkValue);
            pcDaoTemplate.update("UPDATE " + tableCode + " SET " + sets + " WHERE " + pkCode + "=?", params.toArray());
        }
        dynaBean.set(DynaBean.KEY_PK_CODE, pkCode);
        return dynaBean;
    }

    @Override
    public int delete(DynaBean dynaBean) {
        String tableCode = tableCode(dynaBean);
        DynaBean table = requireTable(tableCode);
        String pkCode = pkCode(dynaBean, table);
        String pkValue = dynaBean.getStr(pkCode);
        if (StringUtil.isEmpty(pkValue)) {
            throw new PlatformException("删除【" + tableCode + "】的数据时缺少主键【" + pkCode + "】的值",
                    PlatformExceptionEnum.MISS_EXPECTED_PARAMETER, new Object[]{tableCode, pkCode});
        }
        // Returns the number of rows removed, which is 0 when no row has that key.
        return pcDaoTemplate.update("DELETE FROM " + tableCode + " WHERE " + pkCode + "=?", pkValue);
    }

    @Override
    public int deleteByIds(String ids, String tableCode, String pkCode) {
        // The table is checked before the ids, so an unknown table throws even when ids is empty.
        DynaBean table = requireTable(tableCode);
        List<String> idList = splitIds(ids);
        if (idList.isEmpty()) {
            return 0;
        }
        // A caller-supplied key column takes precedence over the table's declared primary key.
        String pk = StringUtil.isEmpty(pkCode) ? BeanUtils.getInstance().getPKeyFieldNames(table) : pkCode;
        // Example: ids " a, b,,c" becomes [a, b, c] and the clause IN (?,?,?).
        return pcDaoTemplate.update("DELETE FROM " + tableCode + " WHERE " + pk + " IN (" + StrUtil.repeatAndJoin("?", idList.size(), ",") + ")",
                idList.toArray());
    }

    /**
     * 删除节点及其子孙（有路径列时按路径，否则按父节点逐层找出），再重设原父节点的节点类型
     */
    @Transactional
    @Override
    public int deleteTreeByIds(String ids, String tableCode) {
        // Only the table check matters here; tree columns come from the template below.
        requireTable(tableCode);
        List<String> idList = splitIds(ids);
        if (idList.isEmpty()) {
            return 0;
        }
        JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(tableCode);
        String pkCode = template.getId();
        // Parents are read before deleting, because the rows holding the parent column are gone
        // afterwards; the LinkedHashSet keeps each parent once.
        Set<String> parents = new LinkedHashSet<String>();
        if (StringUtil.isNotEmpty(template.getParent())) {
            for (Map<String, Object> row : pcDaoTemplate.queryForList("SELECT " + template.getParent() + " FROM " + tableCode
                    + " WHERE " + pkCode + " IN (" + StrUtil.repeatAndJoin("?", idList.size(), ",") + ")", idList.toArray())) {
                // The query selects a single column, so the first value of each row is the parent
                // id.
                Object parent = row.values().iterator().next();
                // A parent that is itself being deleted is skipped, since its node type no longer
                // needs updating.
                if (parent != null && !idList.contains(parent.toString())) {
                    parents.add(parent.toString());
                }
            }
        }
        // Counts rows actually removed; an id already deleted as a descendant of an earlier id
        // adds 0.
        int count = 0;
        for (String id : idList) {
            // With a path column, one statement removes the node and every row whose path contains
            // "/id/", e.g. "%/n2/%" for id n2.
            if (StringUtil.isNotEmpty(template.getNodePath())) {
                count += pcDaoTemplate.update("DELETE FROM " + tableCode + " WHERE " + pkCode + "=? OR " + template.getNodePath()
                        + " LIKE ?", id, "%/" + id + "/%");
            } else {
                // Without a path column, the ids returned by getJsonTreeNodeList for this node are
                // collected and removed in one statement.
                List<String> all = new ArrayList<String>();
                for (JSONTreeNode node : pcServiceTemplate.getJsonTreeNodeList(id, tableCode, template, new QueryInfo())) {
                    all.add(node.getId());
                }
                // Skipped when nothing was found, so no statement with an empty IN list is built.
                if (!all.isEmpty()) {
                    count += pcDaoTemplate.update("DELETE FROM " + tableCode + " WHERE " + pkCode + " IN (" + StrUtil.repeatAndJoin("?", all.size(), ",") + ")",
                            all.toArray());
                }
            }
        }
        // Runs after all deletes, so the child counts reflect the removed rows: a parent left
        // without children becomes LEAF.
        for (String parent : parents) {
            updateTreePanent4NodeType(tableCode, parent);
        }
        return count;
    }

    @Override
    public int deleteByWehreSql(String tableCode, String whereSql) {
        requireTable(tableCode);
        // The fragment passes through PCDaoTemplateImpl.whereSql and is appended after WHERE 1=1,
        // so it is expected in the " AND ..." form.
        return pcDaoTemplate.update("DELETE FROM " + tableCode + " WHERE 1=1" + where(whereSql));
    }

    /**
     * 假删除：SY_STATUS 置为 0
     */
    @Override
    public int deleteFake(String tableCode, String[] ids) {
        DynaBean table = requireTable(tableCode);
        // Column keys are upper-cased, so this finds SY_STATUS whatever its case in the table
        // description.
        if (!columns(table).containsKey("SY_STATUS")) {
            throw new PlatformException("表【" + tableCode + "】没有 SY_STATUS 列，不能假删除", PlatformExceptionEnum.JE_CORE_ERROR,
                    new Object[]{tableCode});
        }
        List<String> idList = new ArrayList<String>();
        // Each array element may itself be comma separated; a null array counts as empty. Example:
        // ["a,b", "c"] gives three ids.
        for (String id : ids == null ? new String[0] : ids) {
            idList.addAll(splitIds(id));
        }
        if (idList.isEmpty()) {
            return 0;
        }
        return pcDaoTemplate.update("UPDATE " + tableCode + " SET SY_STATUS='0' WHERE " + BeanUtils.getInstance().getPKeyFieldNames(table)
                + " IN (" + StrUtil.repeatAndJoin("?", idList.size(), ",") + ")", idList.toArray());
    }

    @Override
    public int executeSql(String sql) {
        // Runs the SQL as given, with no table check or parameters, and returns the affected row
        // count.
        return pcDaoTemplate.update(sql);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public List<Map> queryMapBySql(String sql) {
        // The DAO's typed row maps are handed back unchanged behind the raw List<Map> type.
        return (List) pcDaoTemplate.queryForList(sql);
    }

    /* ------------------------------------------------------------------ 查询 */

    /**
     * 按 $WHERE$、$ORDER$、$QUERY_FIELDS$ 查询；没有 $WHERE$ 键时以 dynaBean 中列的值为相等条件。$A_COUNT$ 为条数
     */
    @Override
    public ArrayList<DynaBean> selectList(DynaBean dynaBean) {
        // A limit of -1 disables paging, so every matching row is returned and $A_COUNT$ is the
        // list size.
        return selectList(dynaBean, 0, -1);
    }

    /**
     * 分页查询，$A_COUNT$ 为总条数
     */
    @Override
    public ArrayList<DynaBean> selectList(DynaBean dynaBean, int start, int limit) {
        String tableCode = tableCode(dynaBean);
        DynaBean table = requireTable(tableCode);
        List<Object> params = new ArrayList<Object>();
        String whereSql;
        // Only the presence of the key is tested, so even an empty $WHERE$ switches off the
        // column-equality conditions.
        if (dynaBean.containsKey(KEY_WHERE)) {
            whereSql = where(dynaBean.getStr(KEY_WHERE));
        } else {
            StringBuilder conditions = new StringBuilder();
            Map<String, DynaBean> columns = columns(table);
            // Each non-null value whose key matches a column becomes an equality test. Example:
            // {NAME="x"} gives " AND NAME=?" with parameter "x".
            for (Object entry : dynaBean.getValues().entrySet()) {
                Map.Entry<?, ?> field = (Map.Entry<?, ?>) entry;
                DynaBean column = columns.get(String.valueOf(field.getKey()).toUpperCase());
                if (column != null && field.getValue() != null) {
                    conditions.append(" AND ").append(column.getStr("TABLECOLUMN_CODE")).append("=?");
                    params.add(toColumnValue(field.getValue(), column));
                }
            }
            whereSql = conditions.toString();
        }
        // $ORDER$ is appended verbatim after a space, so it must carry its own ORDER BY.
        String sql = "SELECT " + fields(dynaBean.getStr(KEY_QUERY_FIELDS)) + " FROM " + tableCode + " WHERE 1=1" + whereSql + " "
                + dynaBean.getStr(KEY_ORDER);
        List<Map<String, Object>> rows;
        // With paging, the total comes from a separate COUNT(*) using the same conditions and
        // parameters but no ordering, before the page itself is fetched.
        if (limit > 0) {
            dynaBean.set(KEY_COUNT, pcDaoTemplate.queryForLong("SELECT COUNT(*) FROM " + tableCode + " WHERE 1=1" + whereSql,
                    params.toArray()));
            rows = pcDaoTemplate.queryForPage(sql, params.toArray(), start, limit);
        } else {
            rows = pcDaoTemplate.queryForList(sql, params.toArray());
            dynaBean.set(KEY_COUNT, (long) rows.size());
        }
        // Every row is tagged with the table's declared primary key, even if the query bean named
        // a different one.
        return toBeans(rows, tableCode, BeanUtils.getInstance().getPKeyFieldNames(table));
    }

    @Override
    public List<DynaBean> selectList(String tableCode, String whereSql) {
        // A null parameter array is passed through, so the where fragment should contain no
        // placeholders.
        return select(tableCode, whereSql, null, null, 0, -1);
    }

    @Override
    public List<DynaBean> selectList(String tableCode, String whereSql, String queryFields) {
        return select(tableCode, whereSql, null, queryFields, 0, -1);
    }

    /**
     * Binds ":NAME" placeholders from the map; a null map becomes an empty one, so a fragment
     * without named placeholders still runs. Always selects all columns, without paging.
     */
    @Override
    public List<DynaBean> selectList(String tableCode, String whereSql, Map<String, Object> params) {
        DynaBean table = requireTable(tableCode);
        List<Map<String, Object>> rows = pcDaoTemplate.queryForList("SELECT * FROM " + tableCode + " WHERE 1=1" + where(whereSql),
                params == null ? new HashMap<String, Object>() : params);
        return toBeans(rows, tableCode, BeanUtils.getInstance().getPKeyFieldNames(table));
    }

    @Override
    public List<DynaBean> selectList(String tableCode, String whereSql, int start, int limit) {
        return select(tableCode, whereSql, null, null, start, limit);
    }

    /**
     * Positional parameters fill the "?" placeholders in order; queryFields limits the selected
     * columns.
     */
    @Override
    public List<DynaBean> selectList(String tableCode, String whereSql, Object[] params, String queryFields) {
        return select(tableCode, whereSql, params, queryFields, 0, -1);
    }

    @Override
    public DynaBean selectOne(DynaBean dynaBean) {
        // Runs the full unpaged query and keeps the first row, so $A_COUNT$ on the bean is set to
        // the total number of matches.
        return first(selectList(dynaBean));
    }

    @Override
    public DynaBean selectOne(String tableCode, String whereSql) {
        // Returns null when nothing matches; when several rows match, the first in database order
        // is kept.
        return first(select(tableCode, whereSql, null, null, 0, -1));
    }

    @Override
    public DynaBean selectOne(String tableCode, String whereSql, String queryFields) {
        return first(select(tableCode, whereSql, null, queryFields, 0, -1));
    }

    /**
     * A single extra String argument resolves to the queryFields overload, not to this varargs
     * one, so one positional parameter that is a String should be passed as an Object array.
     */
    @Override
    public DynaBean selectOne(String tableCode, String whereSql, Object... params) {
        return first(select(tableCode, whereSql, params, null, 0, -1));
    }

    @Override
    public DynaBean selectOneByPk(String tableCode, String pkValue) {
        return selectOneByPk(tableCode, pkValue, null);
    }

    @Override
    public DynaBean selectOneByPk(String tableCode, String pkValue, String queryFields) {
        // The table is checked first, but an empty key returns null without running a query.
        DynaBean table = requireTable(tableCode);
        if (StringUtil.isEmpty(pkValue)) {
            return null;
        }
        String pkCode = BeanUtils.getInstance().getPKeyFieldNames(table);
        return first(toBeans(pcDaoTemplate.queryForList("SELECT " + fields(queryFields) + " FROM " + tableCode + " WHERE " + pkCode
                + "=?", pkValue), tableCode, pkCode));
    }

    @Override
    public long selectCount(String tableCode, String whereSql) {
        // An empty parameter array means the fragment must contain no "?" placeholders.
        return selectCount(tableCode, whereSql, new Object[0]);
    }

    @Override
    public long selectCount(String tableCode, String whereSql, Object... params) {
        requireTable(tableCode);
        return pcDaoTemplate.queryForLong("SELECT COUNT(*) FROM " + tableCode + " WHERE 1=1" + where(whereSql), params);
    }

    @Override
    public long selectCount(String tableCode, String whereSql, Map<String, Object> params) {
        requireTable(tableCode);
        // A null map becomes empty, as in the named-parameter selectList.
        return pcDaoTemplate.queryForLong("SELECT COUNT(*) FROM " + tableCode + " WHERE 1=1" + where(whereSql),
                params == null ? new HashMap<String, Object>() : params);
    }

    /* ------------------------------------------------------------------ 树 */

    /**
     * node 的子节点（每个为行的值加上树节点属性 id、text、leaf、children ...），excludes 中的字段不输出
     */
    @SuppressWarnings("rawtypes")
    @Override
    public List<HashMap> loadTree(String node, String tableCode, String excludes, boolean checked, QueryInfo queryInfo) {
        requireTable(tableCode);
        // The tree template names the id, parent, path and node-type columns of this table.
        JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(tableCode);
        List<JSONTreeNode> nodes = pcServiceTemplate.getJsonTreeNodeList(node, tableCode, template, queryInfo);
        // The flat node list is assembled under the node with id node; only its children are
        // returned, never that node itself.
        JSONTreeNode root = pcServiceTemplate.buildJSONNewTree(nodes, node);
        Set<String> excludeSet = new LinkedHashSet<String>();
        // A null excludes string becomes empty; names are trimmed, so "A, B" excludes A and B.
        for (String exclude : StringUtil.getDefaultValue(excludes, "").split(",")) {
            excludeSet.add(exclude.trim());
        }
        return toTreeMaps(root.getChildren(), excludeSet, checked);
    }

    @SuppressWarnings("rawtypes")
    private List<HashMap> toTreeMaps(List<JSONTreeNode> nodes, Set<String> excludes, boolean checked) {
        List<HashMap> maps = new ArrayList<HashMap>();
        for (JSONTreeNode node : nodes) {
            // Starts from a copy of the row values, so the tree attributes put below override any
            // row column with the same name.
            HashMap<String, Object> map = new HashMap<String, Object>(node.getBean());
            map.put("id", node.getId());
            map.put("text", node.getText());
            map.put("code", node.getCode());
            map.put("parent", node.getParent());
            map.put("nodeType", node.getNodeType());
            map.put("nodeInfo", node.getNodeInfo());
            map.put("nodeInfoType", node.getNodeInfoType());
            map.put("nodePath", node.getNodePath());
            map.put("layer", node.getLayer());
            map.put("iconCls", node.getIconCls());
            // Leaf and expanded follow the children present in the built tree, not the stored node
            // type.
            map.put("leaf", node.getChildren().isEmpty());
            map.put("expanded", !node.getChildren().isEmpty());
            if (checked) {
                map.put("checked", node.isChecked());
            }
            if (!node.getChildren().isEmpty()) {
                map.put("children", toTreeMaps(node.getChildren(), excludes, checked));
            }
            // Exclusions are applied last, so they can also remove tree attributes such as iconCls
            // or nodePath.
            for (String exclude : excludes) {
                map.remove(exclude);
            }
            maps.add(map);
        }
        return maps;
    }

    /**
     * 父节点有子节点时为 GENERAL，没有时为 LEAF（ROOT 节点不变）
     */
    @Override
    public void updateTreePanent4NodeType(String tableCode, String parentId) {
        requireTable(tableCode);
        // An empty parent id, e.g. for a top-level node, leaves nothing to update.
        if (StringUtil.isEmpty(parentId)) {
            return;
        }
        JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(tableCode);
        // Tables without node-type or parent columns keep no node type, so there is nothing to
        // recompute.
        if (StringUtil.isEmpty(template.getNodeType()) || StringUtil.isEmpty(template.getParent())) {
            return;
        }
        long children = pcDaoTemplate.queryForLong("SELECT COUNT(*) FROM " + tableCode + " WHERE " + template.getParent() + "=?",
                parentId);
        // Example: no remaining children gives LEAF, one or more gives GENERAL; a ROOT row is
        // never changed, while a NULL node type is filled in.
        pcDaoTemplate.update("UPDATE " + tableCode + " SET " + template.getNodeType() + "=? WHERE " + template.getId() + "=? AND ("
                + template.getNodeType() + " IS NULL OR " + template.getNodeType() + "!='ROOT')", children > 0 ? "GENERAL" : "LEAF", parentId);
    }

    /* ------------------------------------------------------------------ 附件 */

    /**
     * 删除数据的附件记录(JE_CORE_DOCUMENT)
     */
    @Override
    public void removeDocument(String tableCode, String ids) {
        // This method does not check the table; an empty or blank id list does nothing.
        List<String> idList = splitIds(ids);
        if (idList.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<Object>();
        // The table code comes first to match the first placeholder, followed by one value per id
        // in the IN list.
        params.add(tableCode);
        params.addAll(idList);
        pcDaoTemplate.update("DELETE FROM JE_CORE_DOCUMENT WHERE DOCUMENT_TABLECODE=? AND DOCUMENT_PKVALUE IN (" + StrUtil.repeatAndJoin("?", idList.size(), ",")
                + ")", params.toArray());
    }

    /**
     * 删除树形数据(含子孙)的附件记录
     */
    @Override
    public void removeTreeDocument(String tableCode, String ids) {
        requireTable(tableCode);
        JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(tableCode);
        List<String> all = new ArrayList<String>();
        // Node lists of all given roots are gathered into one list; an id appearing in several
        // subtrees is repeated, which the IN clause tolerates.
        for (String id : splitIds(ids)) {
            for (JSONTreeNode node : pcServiceTemplate.getJsonTreeNodeList(id, tableCode, template, new QueryInfo())) {
                all.add(node.getId());
            }
        }
        // The ids are joined back into a comma string because removeDocument takes that form and
        // splits it again.
        removeDocument(tableCode, StringUtil.buildSplitString(all.toArray(new String[0]), ","));
    }

    /* ------------------------------------------------------------------ 内部 */

    private List<DynaBean> select(String tableCode, String whereSql, Object[] params, String queryFields, int start, int limit) {
        DynaBean table = requireTable(tableCode);
        String sql = "SELECT " + fields(queryFields) + " FROM " + tableCode + " WHERE 1=1" + where(whereSql);
        // A positive limit fetches only that page; otherwise all rows. A null params array is
        // handed straight to the DAO.
        List<Map<String, Object>> rows = limit > 0 ? pcDaoTemplate.queryForPage(sql, params, start, limit)
                : pcDaoTemplate.queryForList(sql, params);
        return toBeans(rows, tableCode, BeanUtils.getInstance().getPKeyFieldNames(table));
    }

    /**
     * 表的描述，表不存在时抛出 PlatformException
     */
    private DynaBean requireTable(String tableCode) {
        // An empty code goes straight to the not-found exception without a lookup.
        DynaBean table = StringUtil.isEmpty(tableCode) ? null : BeanUtils.getInstance().getResourceTable(tableCode);
        if (table == null) {
            throw new PlatformException("表【" + tableCode + "】不存在", PlatformExceptionEnum.JE_CORE_ERROR, new Object[]{tableCode});
        }
        return table;
    }

    private static String tableCode(DynaBean dynaBean) {
        return dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
    }

    private static String pkCode(DynaBean dynaBean, DynaBean table) {
        // A primary-key code stored on the bean wins over the table's declared key.
        String pkCode = dynaBean.getStr(DynaBean.KEY_PK_CODE);
        return StringUtil.isEmpty(pkCode) ? BeanUtils.getInstance().getPKeyFieldNames(table) : pkCode;
    }

    /**
     * 表的列：列编码(大写) -&gt; 列描述
     */
    @SuppressWarnings("unchecked")
    private static Map<String, DynaBean> columns(DynaBean table) {
        Map<String, DynaBean> columns = new HashMap<String, DynaBean>();
        // A table description without a column list yields an empty map, so no bean entry matches
        // a column.
        List<DynaBean> list = (List<DynaBean>) table.get(BeanUtils.KEY_TABLE_COLUMNS);
        if (list != null) {
            for (DynaBean column : list) {
                // Keys are upper-cased so that bean keys match columns regardless of case.
                columns.put(column.getStr("TABLECOLUMN_CODE").toUpperCase(), column);
            }
        }
        return columns;
    }

    /**
     * 值按列的类型转换：数值列为数值（空为 null），日期列空为 null，其余为字符串（布尔为 1/0，日期格式化）
     */
    private static Object toColumnValue(Object value, DynaBean column) {
        if (value == null) {
            return null;
        }
        String type = column.getStr("TABLECOLUMN_TYPE").toUpperCase();
        // Numeric columns receive numbers: Boolean true becomes 1; a blank string becomes null; "
        // 12.50 " becomes BigDecimal 12.50; a non-numeric string such as "abc" is passed through
        // unchanged.
        if (type.startsWith("NUMBER") || type.startsWith("FLOAT") || type.startsWith("DOUBLE")) {
            if (value instanceof Number) {
                return value;
            }
            if (value instanceof Boolean) {
                return ((Boolean) value) ? 1 : 0;
            }
            String str = value.toString().trim();
            if (str.length() == 0) {
                return null;
            }
            try {
                return new BigDecimal(str);
            } catch (NumberFormatException e) {
                return str;
            }
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            // Only a column typed exactly DATE loses the time part; every other type gets date and
            // time.
            return DateUtils.formatDate((Date) value, "DATE".equals(type) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, e.g. 1E+3 is written as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        String str = value.toString();
        // An empty string in a DATE or DATETIME column is sent as null; in other columns it stays
        // an empty string.
        if (str.length() == 0 && ("DATE".equals(type) || "DATETIME".equals(type))) {
            return null;
        }
        return str;
    }

    private static String where(String whereSql) {
        return PCDaoTemplateImpl.whereSql(whereSql);
    }

    private static String fields(String queryFields) {
        // A null or empty field list selects every column.
        return StringUtil.isEmpty(queryFields) ? "*" : queryFields;
    }

    private static ArrayList<DynaBean> toBeans(List<Map<String, Object>> rows, String tableCode, String pkCode) {
        ArrayList<DynaBean> beans = new ArrayList<DynaBean>(rows.size());
        for (Map<String, Object> row : rows) {
            DynaBean bean = new DynaBean(tableCode, false);
            // The primary-key code is set before the row values are copied in.
            bean.set(DynaBean.KEY_PK_CODE, pkCode);
            bean.setBeanValues(row);
            beans.add(bean);
        }
        return beans;
    }

    private static DynaBean first(List<DynaBean> beans) {
        // Returns null for no rows; callers test for null rather than an empty result.
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * Null input gives an empty list; blank pieces are dropped and the rest trimmed, duplicates
     * kept. Example: " a,,b ," gives [a, b].
     */
    private static List<String> splitIds(String ids) {
        List<String> list = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (id.trim().length() > 0) {
                    list.add(id.trim());
                }
            }
        }
        return list;
    }
}
