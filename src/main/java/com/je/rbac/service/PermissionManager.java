/*
 * Declares the permission operations: building resource trees for grant screens, reading the
 * grants a set of roles or role groups already holds, writing grants, and cleaning up when
 * resources change. The tree methods return JSONTreeNode roots whose node ids are the resource
 * keys stored as PERMCODE. The read methods return maps keyed by PERMCODE. The write methods take
 * comma-separated grant items ("module#type#key" or a bare key) and resolve them to permission
 * rows. permType picks the kind of target: PERM_ROLEGROUP selects role groups, and any other value
 * selects roles.
 */
package com.je.rbac.service;

import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.node.RolePermNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 权限管理：菜单、功能、按钮、子功能、手机应用的授权（JE_CORE_PERMISSION / JE_CORE_ROLE_PERM）。
 * targers 为授权对象（角色）
 */
public interface PermissionManager {

    /**
     * 当前用户的授权角色
     */
    List<DynaBean> getCurrentPermRoles();

    /**
     * 当前用户有权限的功能编码
     */
    Set<String> getPermFunc();

    /**
     * 授权对象可见的菜单树
     */
    JSONTreeNode getMenuTree(String node, List<DynaBean> targers, Boolean en, String excludePerms, String includePerms);

    /**
     * 构造授权树
     *
     * @param targers  授权对象
     * @param includes 只包含的资源
     * @param permIds  只包含的权限编码
     */
    JSONTreeNode buildPermTree(String node, List<?> targers, String permType, Boolean checked, Boolean showFunc,
                               Boolean showButton, Boolean en, QueryInfo queryInfo, Set<String> includes,
                               Set<String> permIds, String cpId, Boolean onlyPerm, Boolean onlyChecked);

    /**
     * 被授权对象的授权树
     */
    JSONTreeNode getAuthorPermTree(String node, List<DynaBean> targers, String permType, QueryInfo queryInfo);

    /**
     * 可授权资源树
     */
    JSONTreeNode getPermTree(String node, QueryInfo queryInfo, String cpId);

    /**
     * 功能资源树
     */
    JSONTreeNode getFuncTreeNode(String whereSql);

    /**
     * 初始化功能授权树
     */
    JSONTreeNode initFuncTreeNode(String whereSql, Boolean checked, String cpId);

    /**
     * 导入功能授权树
     */
    JSONTreeNode impFuncTreeNode(String ids);

    /**
     * 移除功能授权树
     */
    void removeFuncTreeNode(String ids);

    /**
     * 人员的授权树
     */
    JSONTreeNode getUserPermTree(DynaBean user);

    /**
     * 手机应用授权树
     */
    JSONTreeNode buildAppPermTree(String apkId, List<?> targers, String permType, Boolean checked, Boolean showFunc,
                                  Boolean showButton, Set<String> includes, String cpId);

    /**
     * 手机应用的有权菜单
     */
    List<String> getAppMenuPerm(String apkId, List<DynaBean> targers, String permType, Boolean enabled);

    /**
     * 手机功能的有权按钮
     */
    List<String> getAppFuncPerm(String funcIds, List<DynaBean> targers, String permType, Boolean enabled);

    /**
     * 授权对象已有的权限（权限编码为键）
     */
    Map<String, DynaBean> buildPermMap(List<DynaBean> targers, String permType, Boolean enabled, Boolean extend,
                                       String module, Boolean onlySelf);

    /**
     * Same filters as buildPermMap, but the result holds only the mobile APP and APPBUTTON
     * permissions. enabled keeps only enabled role grants, extend=false leaves out inherited
     * grants, onlySelf keeps only direct grants, and module limits the result to the given module
     * keys.
     */
    Map<String, DynaBean> buildAppPermMap(List<DynaBean> targers, String permType, Boolean enabled, Boolean extend,
                                          String module, Boolean onlySelf);

    /**
     * Returns the grants the targets hold on BUTTON, SUB_FUNC and FUNC permissions whose resource
     * key is listed in the comma-separated permCodeIds. Enabled and inherited grants are always
     * included. An empty list returns an empty map without querying.
     */
    Map<String, DynaBean> buildFuncPermMap(List<DynaBean> targers, String permType, String permCodeIds, Boolean onlySelf);

    /**
     * 功能下（按钮、子功能）授权对象已有的权限
     */
    Map<String, DynaBean> getFuncPermMap(String funcId, List<DynaBean> roles, Boolean enabled);

    /**
     * 角色的授权树（向下级角色继承）
     */
    RolePermNode buildRolePermTree(String roleId);

    /**
     * 更新授权
     */
    void doUpdatePermData(DynaBean dynaBean, String permType, String delPermIds, String addPermIds, Boolean isHard);

    /**
     * 更新公共权限
     */
    void doUpdatePublicPermData(DynaBean dynaBean, String permType, String delPermIds, String addPermIds);

    /**
     * 开发人员为自己的角色授权菜单
     */
    void doDevelopPerm(String menuId, DynaBean targer);

    /**
     * 开发人员为自己的角色授权按钮、子功能
     *
     * @param type BUTTON / FUNCRELATION
     */
    void doDevelopFuncPerm(String pkValue, String funcId, String type, DynaBean targer);

    /**
     * 功能换了模块时，更新其权限的模块
     */
    void updatePermModule(DynaBean funcInfo, String moduleId);

    /**
     * 清理资源的授权数据
     *
     * @param type MENU / MT / SUB_FUNC ...
     */
    void clearPermData(String type, String ids, Boolean onlyPerm);
}
