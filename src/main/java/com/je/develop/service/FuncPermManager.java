package com.je.develop.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncInfoSaas;
import com.je.develop.vo.FuncPerm;
import com.je.develop.vo.FuncPermVo;
import com.je.develop.vo.FuncUserPerm;
import com.je.rbac.model.EndUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能权限服务：功能的租户级权限（FuncInfoSaas）、用户级权限（FuncUserPerm）及其合并结果（FuncPermVo），
 * 数据权限SQL的拼装，功能授权角色树。
 */
public interface FuncPermManager {

    /**
     * 取当前用户租户下的功能SaaS权限信息
     *
     * @param funcCode 功能编码
     * @param refresh  "1" 时不读缓存
     */
    FuncInfoSaas getFuncInfoSaas(String funcCode, String refresh);

    /**
     * 取指定租户下的功能SaaS权限信息
     *
     * @param funcCode 功能编码
     * @param zhId     租户ID
     * @param refresh  "1" 时不读缓存
     */
    FuncInfoSaas getFuncInfoSaas(String funcCode, String zhId, String refresh);

    /**
     * 取当前用户在功能上的权限
     */
    FuncUserPerm getFuncUserPerm(String funcCode, String refresh);

    /**
     * 取指定用户（按其角色）在功能上的权限
     */
    FuncUserPerm getFuncUserPerm(String funcCode, String userId, String zhId, List<DynaBean> roles, String refresh);

    /**
     * 取当前用户在功能上的合并权限
     */
    FuncPermVo getFuncPerm(String funcCode);

    /**
     * 合并功能权限与用户权限
     */
    FuncPermVo getFuncPerm(FuncPerm funcPerm, FuncUserPerm funcUserPerm);

    /**
     * 构建当前用户在功能上的数据权限SQL（" AND (...)"，无限制时为空串）
     */
    String buildPermSql(String funcCode);

    /**
     * 功能授权角色树
     *
     * @param type "ZH" 时取当前租户的角色
     */
    List<JSONTreeNode> getFuncRoleTree(String funcCode, String type, EndUser currentUser);

    /**
     * 功能按角色分组的数据权限配置
     */
    Map<String, List<HashMap>> getFuncRolePerm(DynaBean funcInfo, String type, EndUser currentUser);

    /**
     * 功能字段上用到的字典编码
     */
    List<String> getFuncFieldDic(String funcId);

    /**
     * 业务层级（集团公司/部门）监控权限，结果的 "_WHERESQL_" 为条件SQL
     */
    DynaBean getYwcjPermSql(String cjId, String type);
}
