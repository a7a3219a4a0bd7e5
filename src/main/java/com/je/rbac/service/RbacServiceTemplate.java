/*
 * Declares read-only lookups over users and over the department, role and sentry trees. Each list
 * query that takes keys has a matching count query with the same keys, extra condition and cascade
 * flag, so a caller can count first and then list. The keys are a comma-separated list of ids or
 * codes, whereSql is appended after the built condition, and queryFields chooses the columns. The
 * last method builds tree nodes for a mobile user picker.
 */
package com.je.rbac.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;

import java.util.List;

import net.sf.json.JSONArray;

/**
 * 人员、部门、角色、岗位查询模板（cascade 为真时包含下级）
 */
public interface RbacServiceTemplate {

    List<DynaBean> queryUser(String whereSql, String queryFields);

    Long countUser(String whereSql);

    /**
     * Users are matched on their own department column, so cascade decides whether users of
     * sub-departments are included as well.
     */
    List<DynaBean> queryUserByDeptId(String deptIds, String whereSql, Boolean cascade, String queryFields);

    List<DynaBean> queryUserByDeptCode(String deptCodes, String whereSql, Boolean cascade, String queryFields);

    Long countUserByDeptId(String deptIds, String whereSql, Boolean cascade);

    Long countUserByDeptCode(String deptCodes, String whereSql, Boolean cascade);

    /**
     * Role and sentry membership is read from separate link tables, and the user table is filtered
     * by USERID IN, so a user linked to several matched keys comes back as one row.
     */
    List<DynaBean> queryUserByRoleId(String roleIds, String whereSql, Boolean cascade, String queryFields);

    List<DynaBean> queryUserByRoleCode(String roleCodes, String whereSql, Boolean cascade, String queryFields);

    Long countUserByRoleId(String roleIds, String whereSql, Boolean cascade);

    Long countUserByRoleCode(String roleCodes, String whereSql, Boolean cascade);

    List<DynaBean> queryUserBySentryId(String sentryIds, String whereSql, Boolean cascade, String queryFields);

    List<DynaBean> queryUserBySentryCode(String sentryCodes, String whereSql, Boolean cascade, String queryFields);

    Long countUserBySentryId(String sentryIds, String whereSql, Boolean cascade);

    Long countUserBySentryCode(String sentryCodes, String whereSql, Boolean cascade);

    /**
     * Node queries return the matched tree rows themselves, not their users; with cascade they
     * also return every descendant.
     */
    List<DynaBean> queryDeptById(String deptIds, String whereSql, Boolean cascade, String queryFields);

    List<DynaBean> queryDeptByCode(String deptCodes, String whereSql, Boolean cascade, String queryFields);

    Long countDeptById(String deptIds, String whereSql, Boolean cascade);

    Long countDeptByCode(String deptCodes, String whereSql, Boolean cascade);

    List<DynaBean> queryRoleById(String roleIds, String whereSql, Boolean cascade, String queryFields);

    List<DynaBean> queryRoleByCode(String roleCodes, String whereSql, Boolean cascade, String queryFields);

    Long countRoleById(String roleIds, String whereSql, Boolean cascade);

    Long countRoleByCode(String roleCodes, String whereSql, Boolean cascade);

    List<DynaBean> querySentryById(String sentryIds, String whereSql, Boolean cascade, String queryFields);

    List<DynaBean> querySentryByCode(String sentryCodes, String whereSql, Boolean cascade, String queryFields);

    Long countSentryById(String sentryIds, String whereSql, Boolean cascade);

    Long countSentryByCode(String sentryCodes, String whereSql, Boolean cascade);

    /**
     * 手机端选人：按字典配置（ddCode、rootId、whereSql ...）加载人员树节点，onlyItem 为真时只取人员
     */
    List<JSONTreeNode> queryAppUser(JSONArray dicInfos, Boolean onlyItem, String whereSql);
}
