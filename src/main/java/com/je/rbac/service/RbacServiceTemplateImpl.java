package com.je.rbac.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Component;

/**
 * 人员、部门、角色、岗位查询模板。
 * <p>
 * 人员所在部门为 JE_CORE_ENDUSER.DEPTID，角色、岗位的人员在 JE_CORE_ROLE_USER、JE_CORE_SENTRY_USER；
 * cascade 为真时包含下级节点（PATH 在所给节点的 PATH 之下）。whereSql 为附加条件（以 AND 开头）。
 */
@Component("rbacServiceTemplate")
public class RbacServiceTemplateImpl implements RbacServiceTemplate {

    private static final String USER = "JE_CORE_ENDUSER";
    private static final String ROLE_USERS = "SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID IN (";
    private static final String SENTRY_USERS = "SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID IN (";

    private PCDynaServiceTemplate serviceTemplate;
    private PCServiceTemplate pcServiceTemplate;

    @Override
    public List<DynaBean> queryUser(String whereSql, String queryFields) {
        return serviceTemplate.selectList(USER, whereSql, new Object[0], queryFields);
    }

    @Override
    public Long countUser(String whereSql) {
        return serviceTemplate.selectCount(USER, whereSql, new Object[0]);
    }

    @Override
    public List<DynaBean> queryUserByDeptId(String deptIds, String whereSql, Boolean cascade, String queryFields) {
        return users("DEPTID IN (", RbacSupport.DEPT, RbacSupport.DEPT.pk, deptIds, whereSql, cascade, queryFields);
    }

    @Override
    public List<DynaBean> queryUserByDeptCode(String deptCodes, String whereSql, Boolean cascade, String queryFields) {
        return users("DEPTID IN (", RbacSupport.DEPT, RbacSupport.DEPT.code, deptCodes, whereSql, cascade, queryFields);
    }

    @Override
    public Long countUserByDeptId(String deptIds, String whereSql, Boolean cascade) {
        return countUsers("DEPTID IN (", RbacSupport.DEPT, RbacSupport.DEPT.pk, deptIds, whereSql, cascade);
    }

    @Override
    public Long countUserByDeptCode(String deptCodes, String whereSql, Boolean cascade) {
        return countUsers("DEPTID IN (", RbacSupport.DEPT, RbacSupport.DEPT.code, deptCodes, whereSql, cascade);
    }

    @Override
    public List<DynaBean> queryUserByRoleId(String roleIds, String whereSql, Boolean cascade, String queryFields) {
        return users(ROLE_USERS, RbacSupport.ROLE, RbacSupport.ROLE.pk, roleIds, whereSql, cascade, queryFields);
    }

    @Override
    public List<DynaBean> queryUserByRoleCode(String roleCodes, String whereSql, Boolean cascade, String queryFields) {
        return users(ROLE_USERS, RbacSupport.ROLE, RbacSupport.ROLE.code, roleCodes, whereSql, cascade, queryFields);
    }

    @Override
    public Long countUserByRoleId(String roleIds, String whereSql, Boolean cascade) {
        return countUsers(ROLE_USERS, RbacSupport.ROLE, RbacSupport.ROLE.pk, roleIds, whereSql, cascade);
    }

    @Override
    public Long countUserByRoleCode(String roleCodes, String whereSql, Boolean cascade) {
        return countUsers(ROLE_USERS, RbacSupport.ROLE, RbacSupport.ROLE.code, roleCodes, whereSql, cascade);
    }

    @Override
    public List<DynaBean> queryUserBySentryId(String sentryIds, String whereSql, Boolean cascade, String queryFields) {
        return users(SENTRY_USERS, RbacSupport.SENTRY, RbacSupport.SENTRY.pk, sentryIds, whereSql, cascade, queryFields);
    }

    @Override
    public List<DynaBean> queryUserBySentryCode(String sentryCodes, String whereSql, Boolean cascade, String queryFields) {
        return users(SENTRY_USERS, RbacSupport.SENTRY, RbacSupport.SENTRY.code, sentryCodes, whereSql, cascade, queryFields);
    }

    @Override
    public Long countUserBySentryId(String sentryIds, String whereSql, Boolean cascade) {
        return countUsers(SENTRY_USERS, RbacSupport.SENTRY, RbacSupport.SENTRY.pk, sentryIds, whereSql, cascade);
    }

    @Override
    public Long countUserBySentryCode(String sentryCodes, String whereSql, Boolean cascade) {
        return countUsers(SENTRY_USERS, RbacSupport.SENTRY, RbacSupport.SENTRY.code, sentryCodes, whereSql, cascade);
    }

    @Override
    public List<DynaBean> queryDeptById(String deptIds, String whereSql, Boolean cascade, String queryFields) {
        return nodes(RbacSupport.DEPT, RbacSupport.DEPT.pk, deptIds, whereSql, cascade, queryFields);
    }

    @Override
    public List<DynaBean> queryDeptByCode(String deptCodes, String whereSql, Boolean cascade, String queryFields) {
        return nodes(RbacSupport.DEPT, RbacSupport.DEPT.code, deptCodes, whereSql, cascade, queryFields);
    }

    @Override
    public Long countDeptById(String deptIds, String whereSql, Boolean cascade) {
        return countNodes(RbacSupport.DEPT, RbacSupport.DEPT.pk, deptIds, whereSql, cascade);
    }

    @Override
    public Long countDeptByCode(String deptCodes, String whereSql, Boolean cascade) {
        return countNodes(RbacSupport.DEPT, RbacSupport.DEPT.code, deptCodes, whereSql, cascade);
    }

    @Override
    public List<DynaBean> queryRoleById(String roleIds, String whereSql, Boolean cascade, String queryFields) {
        return nodes(RbacSupport.ROLE, RbacSupport.ROLE.pk, roleIds, whereSql, cascade, queryFields);
    }

    @Override
    public List<DynaBean> queryRoleByCode(String roleCodes, String whereSql, Boolean cascade, String queryFields) {
        return nodes(RbacSupport.ROLE, RbacSupport.ROLE.code, roleCodes, whereSql, cascade, queryFields);
    }

    @Override
    public Long countRoleById(String roleIds, String whereSql, Boolean cascade) {
        return countNodes(RbacSupport.ROLE, RbacSupport.ROLE.pk, roleIds, whereSql, cascade);
    }

    @Override
    public Long countRoleByCode(String roleCodes, String whereSql, Boolean cascade) {
        return countNodes(RbacSupport.ROLE, RbacSupport.ROLE.code, roleCodes, whereSql, cascade);
    }

    @Override
    public List<DynaBean> querySentryById(String sentryIds, String whereSql, Boolean cascade, String queryFields) {
        return nodes(RbacSupport.SENTRY, RbacSupport.SENTRY.pk, sentryIds, whereSql, cascade, queryFields);
    }

    @Override
    public List<DynaBean> querySentryByCode(String sentryCodes, String whereSql, Boolean cascade, String queryFields) {
        return nodes(RbacSupport.SENTRY, RbacSupport.SENTRY.code, sentryCodes, whereSql, cascade, queryFields);
    }

    @Override
    public Long countSentryById(String sentryIds, String whereSql, Boolean cascade) {
        return countNodes(RbacSupport.SENTRY, RbacSupport.SENTRY.pk, sentryIds, whereSql, cascade);
    }

    @Override
    public Long countSentryByCode(String sentryCodes, String whereSql, Boolean cascade) {
        return countNodes(RbacSupport.SENTRY, RbacSupport.SENTRY.code, sentryCodes, whereSql, cascade);
    }

    /**
     * 手机端选人：每个字典（部门人员 JE_CORE_DEPTUSER、角色人员 JE_CORE_VROLEUSER、岗位人员 JE_CORE_VSENTRYUSER）
     * 给出 rootId 之下的节点及其人员（人员节点的上级为所在的部门、角色或岗位），onlyItem 为真时只给人员。
     * whereSql 为人员的附加条件。
     */
    @Override
    public List<JSONTreeNode> queryAppUser(JSONArray dicInfos, Boolean onlyItem, String whereSql) {
        List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
        for (int i = 0; i < dicInfos.size(); i++) {
            JSONObject dicInfo = dicInfos.getJSONObject(i);
            String ddCode = dicInfo.optString("ddCode");
            RbacSupport.TreeTable t = "JE_CORE_VROLEUSER".equals(ddCode) ? RbacSupport.ROLE
                    : "JE_CORE_VSENTRYUSER".equals(ddCode) ? RbacSupport.SENTRY : "JE_CORE_DEPTUSER".equals(ddCode) ? RbacSupport.DEPT : null;
            if (t == null) {
                continue;
            }
            String nodeInfo = dicInfo.optString("nodeInfo", ddCode);
            String rootId = StringUtil.getDefaultValue(dicInfo.optString("rootId"), RbacSupport.ROOT);
            String owners = RbacSupport.ROOT.equals(rootId) ? "SELECT " + t.pk + " FROM " + t.table + " WHERE STATUS IS NULL OR STATUS!='0'"
                    : subtree(t, t.pk, 1);
            Object[] params = RbacSupport.ROOT.equals(rootId) ? new Object[0] : new Object[]{rootId};
            if (!Boolean.TRUE.equals(onlyItem)) {
                for (Map row : pcServiceTemplate.queryMapBySql("SELECT " + t.pk + "," + t.name + "," + t.code + ",PARENT FROM " + t.table
                        + " WHERE " + t.pk + " IN (" + owners + ") ORDER BY TREEORDERINDEX", params)) {
                    nodes.add(TreeUtil.buildTreeNode(RbacSupport.str(row.get(t.pk)), RbacSupport.str(row.get(t.name)), RbacSupport.str(row.get(t.code)),
                            nodeInfo, t.table, "", RbacSupport.str(row.get("PARENT"))));
                }
            }
            String link = t == RbacSupport.DEPT ? "SELECT U.USERID,U.DEPTID OWNERID FROM JE_CORE_ENDUSER U WHERE U.DEPTID IN (" + owners + ")"
                    : "SELECT U.USERID," + t.pk + " OWNERID FROM " + t.table + "_USER U WHERE U." + t.pk + " IN (" + owners + ")";
            for (Map user : pcServiceTemplate.queryMapBySql("SELECT * FROM (SELECT E.*,L.OWNERID FROM JE_CORE_ENDUSER E JOIN (" + link
                    + ") L ON L.USERID=E.USERID) X WHERE 1=1" + StringUtil.getDefaultValue(whereSql, "") + " ORDER BY ORDERINDEX", params)) {
                JSONTreeNode node = TreeUtil.buildTreeNode(RbacSupport.str(user.get("USERID")), RbacSupport.str(user.get("USERNAME")),
                        RbacSupport.str(user.get("USERCODE")), nodeInfo, USER, "", RbacSupport.str(user.get("OWNERID")));
                node.setLeaf(true);
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * 所给节点（按 keyColumn 取，cascade 为真时连同下级）的主键的子查询，带 count 个占位符
     */
    private static String subtree(RbacSupport.TreeTable t, String keyColumn, int count) {
        return "SELECT C." + t.pk + " FROM " + t.table + " C, " + t.table + " P WHERE P." + keyColumn + " IN (" + RbacSupport.marks(count)
                + ") AND (C." + t.pk + "=P." + t.pk + " OR C.PATH LIKE CONCAT(P.PATH,'/%'))";
    }

    private static String owners(RbacSupport.TreeTable t, String keyColumn, int count, Boolean cascade) {
        if (Boolean.TRUE.equals(cascade)) {
            return subtree(t, keyColumn, count);
        }
        return "SELECT " + t.pk + " FROM " + t.table + " WHERE " + keyColumn + " IN (" + RbacSupport.marks(count) + ")";
    }

    private static String where(String condition, String whereSql) {
        return " AND " + condition + ")" + StringUtil.getDefaultValue(whereSql, "");
    }

    private List<DynaBean> users(String userIn, RbacSupport.TreeTable t, String keyColumn, String keys, String whereSql, Boolean cascade, String queryFields) {
        List<String> values = RbacSupport.split(keys);
        if (values.isEmpty()) {
            return new ArrayList<DynaBean>();
        }
        String in = userIn.startsWith("SELECT") ? "USERID IN (" + userIn + owners(t, keyColumn, values.size(), cascade) + ")"
                : userIn + owners(t, keyColumn, values.size(), cascade);
        return serviceTemplate.selectList(USER, where(in, whereSql), values.toArray(), queryFields);
    }

    private Long countUsers(String userIn, RbacSupport.TreeTable t, String keyColumn, String keys, String whereSql, Boolean cascade) {
        List<String> values = RbacSupport.split(keys);
        if (values.isEmpty()) {
            return 0L;
        }
        String in = userIn.startsWith("SELECT") ? "USERID IN (" + userIn + owners(t, keyColumn, values.size(), cascade) + ")"
                : userIn + owners(t, keyColumn, values.size(), cascade);
        return serviceTemplate.selectCount(USER, where(in, whereSql), values.toArray());
    }

    private List<DynaBean> nodes(RbacSupport.TreeTable t, String keyColumn, String keys, String whereSql, Boolean cascade, String queryFields) {
        List<String> values = RbacSupport.split(keys);
        if (values.isEmpty()) {
            return new ArrayList<DynaBean>();
        }
        String in = t.pk + " IN (" + owners(t, keyColumn, values.size(), cascade);
        return serviceTemplate.selectList(t.table, where(in, whereSql) + " ORDER BY TREEORDERINDEX", values.toArray(), queryFields);
    }

    private Long countNodes(RbacSupport.TreeTable t, String keyColumn, String keys, String whereSql, Boolean cascade) {
        List<String> values = RbacSupport.split(keys);
        if (values.isEmpty()) {
            return 0L;
        }
        return serviceTemplate.selectCount(t.table, where(t.pk + " IN (" + owners(t, keyColumn, values.size(), cascade), whereSql), values.toArray());
    }

    @Resource(name = "PCDynaServiceTemplate")
    public void setServiceTemplate(PCDynaServiceTemplate serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }
}
