/*
 * Gives platform code one place to run raw SQL and HQL and to turn rows of a self-referencing
 * table into tree nodes. Updates, counts and queries go to the injected PCDaoTemplateImpl, while
 * countByHql opens its own Hibernate session each call. Tree reads pick rows by path column or
 * level by level by parent column, toNodes copies each row into a JSONTreeNode using the
 * template's column names, and buildJSONNewTree links the flat list into one tree. rowMapper
 * decides per target class how a JDBC row becomes an object.
 */
package com.je.core.service;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import cn.hutool.core.util.StrUtil;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;

/**
 * 通用 SQL/HQL 服务的实现：SQL 交给 {@link PCDaoTemplateImpl}，HQL 交给 Hibernate 的 SessionFactory "sf"。
 * <p>
 * 树：节点的各属性按树模板（属性值为列编码，见 BeanUtils.getTreeTemplate）从行中取得；
 * 有路径列（SY_PATH）时子孙按路径查出，否则按父节点列逐层查出。
 */
@Component("PCServiceTemplateImpl")
public class PCServiceTemplateImpl implements PCServiceTemplate {

    /**
     * Every SQL call in this class goes through this DAO; the tree methods build their SQL as
     * strings and pass only ids as bound parameters.
     */
    @Autowired
    private PCDaoTemplateImpl pcDaoTemplate;

    @Override
    public Long executeSql(String sql) {
        return (long) pcDaoTemplate.update(sql);
    }

    @Override
    public Long executeSql(String sql, Object[] params) {
        return (long) pcDaoTemplate.update(sql, params);
    }

    @Override
    public Long executeSql(String sql, Map<String, Object> params) {
        // A null map is replaced by an empty one, so SQL without named placeholders can be run
        // with params left null.
        return (long) pcDaoTemplate.update(sql, params == null ? new HashMap<String, Object>() : params);
    }

    @Override
    public Long countBySql(String sql) {
        return pcDaoTemplate.queryForLong(sql);
    }

    @Override
    public Long countByHql(String hql) {
        // The SessionFactory is fetched from the Spring context on each call, and the session is
        // private to this call; the finally block closes it on success and on failure.
        Session session = SpringContextHolder.getBean(SessionFactory.class).openSession();
        try {
            Object value = session.createQuery(hql).uniqueResult();
            // A query with no result counts as 0; any Number, such as Integer or BigDecimal, is
            // widened to long. A non-numeric result throws ClassCastException, which the catch
            // below wraps like any other failure.
            return value == null ? 0L : ((Number) value).longValue();
        } catch (RuntimeException e) {
            throw new PlatformException("HQL执行失败：" + hql, PlatformExceptionEnum.JE_CORE_ERROR, e);
        } finally {
            session.close();
        }
    }

    /**
     * 单列时每行为该列的值，多列时每行为值数组
     */
    @Override
    public List<Object> queryBySql(String sql) {
        List<Object> result = new ArrayList<Object>();
        for (Map<String, Object> row : pcDaoTemplate.queryForList(sql)) {
            // A row with one column becomes that bare value; a row with two or more columns
            // becomes an Object[] in the row map's iteration order.
            result.add(row.size() == 1 ? row.values().iterator().next() : row.values().toArray());
        }
        return result;
    }

    @Override
    public <T> List<T> queryBySql(String sql, Class<T> clazz) {
        return pcDaoTemplate.query(sql, null, rowMapper(clazz));
    }

    @Override
    public <T> List<T> queryBySql(String sql, int start, int limit, Class<T> clazz) {
        // Paging is done by rewriting the SQL through pageSql with start and limit before mapping,
        // so clazz sees only the rows of that page.
        return pcDaoTemplate.query(PCDaoTemplateImpl.pageSql(sql, start, limit), null, rowMapper(clazz));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public List<Map> queryMapBySql(String sql) {
        return (List) pcDaoTemplate.queryForList(sql);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public List<Map> queryMapBySql(String sql, Object[] params) {
        return (List) pcDaoTemplate.queryForList(sql, params);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public List<Map> queryMapBySql(String sql, Object[] params, int start, int limit) {
        return (List) pcDaoTemplate.queryForPage(sql, params, start, limit);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List<Map> queryMapBySql(String sql, List<Object> params, int start, int limit) {
        // A null list is treated as no parameters and then passed on to the array overload.
        return queryMapBySql(sql, params == null ? new Object[0] : params.toArray(), start, limit);
    }

    /* ------------------------------------------------------------------ 树 */

    @Override
    public List<JSONTreeNode> getJsonTreeNodeList(String rootId, String tableName, JSONTreeNode template) {
        // Supplies a fresh QueryInfo, so whereSql and orderSql come only from what that object and
        // the template hold.
        return getJsonTreeNodeList(rootId, tableName, template, new QueryInfo());
    }

    /**
     * rootId 节点及其全部子孙（平铺）。rootId 为 ROOT 时为整张表（按条件）。
     */
    @Override
    public List<JSONTreeNode> getJsonTreeNodeList(String rootId, String tableName, JSONTreeNode template, QueryInfo queryInfo) {
        String whereSql = queryInfo == null ? "" : PCDaoTemplateImpl.whereSql(queryInfo.getWhereSql());
        String orderSql = orderSql(queryInfo, template);
        String select = "SELECT * FROM " + tableName + " WHERE 1=1 ";
        List<Map<String, Object>> rows;
        if (TreeUtil.ROOT_ID.equals(rootId)) {
            // For the ROOT id the whole table is read, filtered and ordered, and no row is treated
            // as the start node.
            rows = pcDaoTemplate.queryForList(select + whereSql + orderSql);
        } else if (StringUtil.isNotEmpty(template.getNodePath())) {
            String path = template.getNodePath();
            // Matches the start row itself plus every row whose path holds the id as an inner
            // segment or as the last segment. For rootId "A", the path "/R/A/B" matches the first
            // LIKE and "/R/A" matches the second.
            rows = pcDaoTemplate.queryForList(select + " AND (" + template.getId() + "=? OR " + path + " LIKE ? OR " + path
                    + " LIKE ?) " + whereSql + orderSql, rootId, "%/" + rootId + "/%", "%/" + rootId);
        } else {
            // Without a path column the tree is walked breadth first: this first query finds only
            // the start row and is not ordered.
            rows = pcDaoTemplate.queryForList(select + " AND " + template.getId() + "=? " + whereSql, rootId);
            List<String> parents = new ArrayList<String>();
            parents.add(rootId);
            while (!parents.isEmpty()) {
                // One query per level fetches the children of every id found on the previous
                // level; the loop ends when a level returns no rows.
                List<Map<String, Object>> children = pcDaoTemplate.queryForList(select + " AND " + template.getParent() + " IN ("
                        + StrUtil.repeatAndJoin("?", parents.size(), ",") + ") " + whereSql + orderSql, parents.toArray());
                parents = new ArrayList<String>();
                for (Map<String, Object> child : children) {
                    parents.add(String.valueOf(child.get(template.getId())));
                }
                rows.addAll(children);
            }
        }
        return toNodes(rows, template);
    }

    /**
     * rootId 的直接子节点（isRoot 时带上根节点本身）；onlyWhereSql 时只按 queryInfo 的条件查询
     */
    @Override
    public List<JSONTreeNode> getAsynJsonTreeNodeList(String rootId, String tableName, JSONTreeNode template, QueryInfo queryInfo,
                                                      boolean isRoot, boolean onlyWhereSql) {
        String whereSql = queryInfo == null ? "" : PCDaoTemplateImpl.whereSql(queryInfo.getWhereSql());
        String select = "SELECT * FROM " + tableName + " WHERE 1=1 ";
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (onlyWhereSql) {
            // With onlyWhereSql both rootId and isRoot are ignored and only the caller's
            // conditions decide which rows come back.
            rows.addAll(pcDaoTemplate.queryForList(select + whereSql + orderSql(queryInfo, template)));
        } else {
            if (isRoot) {
                // The start row is added before its children, so it comes first in the returned
                // list.
                rows.addAll(pcDaoTemplate.queryForList(select + " AND " + template.getId() + "=?", rootId));
            }
            rows.addAll(pcDaoTemplate.queryForList(select + " AND " + template.getParent() + "=? " + whereSql
                    + orderSql(queryInfo, template), rootId));
        }
        return toNodes(rows, template);
    }

    /**
     * 按父节点把平铺的节点组装成树。列表中没有 rootId 节点时以一个 ROOT 节点为根；没有父节点的节点挂在根下；
     * 到不了根的节点不在树中。
     */
    @Override
    public JSONTreeNode buildJSONNewTree(List<JSONTreeNode> list, String rootId) {
        JSONTreeNode root = null;
        Map<String, List<JSONTreeNode>> childrenOf = new LinkedHashMap<String, List<JSONTreeNode>>();
        for (JSONTreeNode node : list) {
            // Only the first node whose id equals rootId becomes the root; later nodes with that
            // id are grouped by parent like any other.
            if (root == null && rootId != null && rootId.equals(node.getId())) {
                root = node;
                continue;
            }
            // A null parent and an empty parent share the key "", which is also what toNodes gives
            // for a null parent column.
            String parent = node.getParent() == null ? "" : node.getParent();
            List<JSONTreeNode> children = childrenOf.get(parent);
            if (children == null) {
                children = new ArrayList<JSONTreeNode>();
                childrenOf.put(parent, children);
            }
            children.add(node);
        }
        if (root == null) {
            // When the list has no start node a synthetic root is used, so the tree always has a
            // single top. Example: nodes A(parent R), B(parent A), C(no parent), D(parent Z) with
            // rootId R give R→A→B and R→C, and D is dropped.
            root = TreeUtil.buildRootNode();
            root.setId(rootId);
        }
        attachChildren(root, childrenOf);
        // Parentless nodes are attached after the root's own children, so they come after them in
        // the root's child list.
        List<JSONTreeNode> parentless = childrenOf.remove("");
        if (parentless != null) {
            root.getChildren().addAll(parentless);
            root.setLeaf(false);
            for (JSONTreeNode child : parentless) {
                attachChildren(child, childrenOf);
            }
        }
        return root;
    }

    private void attachChildren(JSONTreeNode parent, Map<String, List<JSONTreeNode>> childrenOf) {
        // Removing each parent's list as it is attached means every group is attached at most
        // once, so duplicate ids or parent cycles cannot make the recursion run forever.
        List<JSONTreeNode> children = childrenOf.remove(parent.getId());
        if (children == null) {
            return;
        }
        parent.getChildren().addAll(children);
        parent.setLeaf(false);
        for (JSONTreeNode child : children) {
            attachChildren(child, childrenOf);
        }
    }

    /**
     * 行按模板转为树节点
     */
    private List<JSONTreeNode> toNodes(List<Map<String, Object>> rows, JSONTreeNode template) {
        List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
        for (Map<String, Object> row : rows) {
            JSONTreeNode node = new JSONTreeNode();
            node.setId(value(row, template.getId()));
            node.setText(value(row, template.getText()));
            node.setCode(value(row, template.getCode()));
            node.setParent(value(row, template.getParent()));
            node.setNodeInfo(value(row, template.getNodeInfo()));
            node.setNodeInfoType(value(row, template.getNodeInfoType()));
            node.setNodeType(value(row, template.getNodeType()));
            node.setNodePath(value(row, template.getNodePath()));
            node.setParentPath(value(row, template.getParentPath()));
            node.setLayer(value(row, template.getLayer()));
            node.setIconCls(value(row, template.getIconCls()));
            node.setIcon(value(row, template.getIcon()));
            node.setHref(value(row, template.getHref()));
            node.setHrefTarget(value(row, template.getHrefTarget()));
            node.setDisabled(value(row, template.getDisabled()));
            node.setDescription(value(row, template.getDescription()));
            node.setOrderIndex(value(row, template.getOrderIndex()));
            // Only a node type equal to LEAF, in any case, marks a leaf; every other or empty type
            // is shown as expandable.
            node.setLeaf("LEAF".equalsIgnoreCase(node.getNodeType()));
            node.setExpandable(!node.isLeaf());
            // The full row is copied into a new map, so later changes to the node's bean do not
            // touch the list that was read.
            node.setBean(new HashMap<String, Object>(row));
            nodes.add(node);
        }
        return nodes;
    }

    private static String value(Map<String, Object> row, String column) {
        // A template field with no column gives null, while a column that is configured but null
        // or missing in the row gives "", so callers can tell the two apart.
        if (column == null || column.length() == 0) {
            return null;
        }
        Object value = row.get(column);
        return value == null ? "" : value.toString();
    }

    /**
     * 排序：queryInfo 的排序，没有时按 SY_TREEORDERINDEX / 模板的排序列
     */
    private static String orderSql(QueryInfo queryInfo, JSONTreeNode template) {
        if (queryInfo != null && StringUtil.isNotEmpty(queryInfo.getOrderSql())) {
            // The caller's order text is used verbatim behind a space, so it must carry its own
            // ORDER BY keyword.
            return " " + queryInfo.getOrderSql();
        }
        if (StringUtil.isNotEmpty(template.getOrderIndex())) {
            return " ORDER BY " + template.getOrderIndex();
        }
        return "";
    }

    /* ------------------------------------------------------------------ 实体映射 */

    /**
     * 行映射为 clazz：简单类型取第一列；Map 为行本身；DynaBean 为行的值；其他按属性名映射
     * （列名与属性名比较时不分大小写、忽略下划线；类型不合的值不设）
     */
    @SuppressWarnings("unchecked")
    private <T> RowMapper<T> rowMapper(final Class<T> clazz) {
        if (BeanUtils.isSimpleProperty(clazz)) {
            // Spring's SingleColumnRowMapper rejects a row that does not have exactly one column.
            return new SingleColumnRowMapper<T>(clazz);
        }
        if (Map.class.isAssignableFrom(clazz)) {
            return (RowMapper<T>) PCDaoTemplateImpl.MAP_ROW_MAPPER;
        }
        if (DynaBean.class.equals(clazz)) {
            return new RowMapper<T>() {
                @Override
                public T mapRow(ResultSet rs, int rowNum) throws SQLException {
                    DynaBean bean = new DynaBean();
                    bean.setBeanValues(PCDaoTemplateImpl.MAP_ROW_MAPPER.mapRow(rs, rowNum));
                    return (T) bean;
                }
            };
        }
        // The lookup table of writable properties is built once per mapper and reused for every
        // row; read-only properties are never set.
        final Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz)) {
            if (pd.getWriteMethod() != null) {
                properties.put(pd.getName().replace("_", "").toLowerCase(), pd);
            }
        }
        return new RowMapper<T>() {
            @Override
            public T mapRow(ResultSet rs, int rowNum) throws SQLException {
                ResultSetMetaData meta = rs.getMetaData();
                T target = BeanUtils.instantiateClass(clazz);
                BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(target);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Column names are normalised like property names: the column DEPT_NAME and
                    // the property deptName both become "deptname". If two columns normalise to
                    // the same key, the later column's value is set last and wins.
                    String column = JdbcUtils.lookupColumnName(meta, i).replace("_", "").toLowerCase();
                    PropertyDescriptor pd = properties.get(column);
                    if (pd != null) {
                        // Simple property types ask JDBC for that exact type; any other type takes
                        // whatever object the driver returns.
                        Object value = BeanUtils.isSimpleProperty(pd.getPropertyType())
                                ? JdbcUtils.getResultSetValue(rs, i, pd.getPropertyType()) : JdbcUtils.getResultSetValue(rs, i);
                        // Null is set only on object-typed properties, leaving primitives at their
                        // defaults, and a non-null value is set only when it fits the property
                        // type, wrapper to primitive included.
                        if (value == null ? !pd.getPropertyType().isPrimitive() : ClassUtils.isAssignableValue(pd.getPropertyType(), value)) {
                            wrapper.setPropertyValue(pd.getName(), value);
                        }
                    }
                }
                return target;
            }
        };
    }
}
