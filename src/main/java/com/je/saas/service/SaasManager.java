package com.je.saas.service;

import com.je.core.util.bean.DynaBean;
import com.je.saas.vo.SaasPermInfo;

import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * SAAS 租户管理：注册、初始化与清理租户，产品（CP）的角色、权限、字典同步，租户权限信息
 */
public interface SaasManager {

    /**
     * 注册租户
     */
    DynaBean register(JSONObject params);

    /**
     * 初始化租户公司（部门、管理员等）
     */
    DynaBean initCompany(DynaBean khInfo, JSONObject params);

    /**
     * 清除租户公司数据
     */
    void clearCompany(DynaBean khInfo);

    /**
     * 为产品添加角色
     */
    void doAddCpRole(DynaBean cpInfo, String roleIds);

    /**
     * 为租户添加产品角色
     */
    void doAddCpYhRoles(DynaBean cp, DynaBean kh, List<DynaBean> baseRoles, List<DynaBean> cpRoles);

    /**
     * 移除产品角色
     */
    void doRemoveCpRole(DynaBean cpInfo, String roleIds);

    /**
     * 清除租户角色中来自产品角色的权限
     */
    void doClearCpPerm(DynaBean yhRole, DynaBean cpRole);

    /**
     * 导入产品用户的字典
     */
    void impCpyhDicInfo(DynaBean cpYh, String addDicIds, String delDicIds, Boolean deleteHaveDic);

    /**
     * 同步产品管理员角色
     */
    void doSyncGlyRole(DynaBean cp, String[] addIds, String[] delIds);

    /**
     * 更新产品用户的权限
     */
    void doUpdateCpyhPerm(String addPermIds, String delPermIds, String cpId, String yhId, String permType);

    /**
     * 发送验证码（识别码），type 为发送方式（如 EMAIL），cz 为操作（如 ZC 注册）
     */
    String sendSbm(String zh, String cz, String type);

    /**
     * 第三方登录信息
     */
    JSONObject getDsfLoginInfos(DynaBean dsfStateBean, String dsfCode, String userId);

    /**
     * 校验优惠券
     */
    String chekYhq(DynaBean yhq, String cpId, String yhId);

    /**
     * 为租户角色添加产品角色的权限
     */
    void doAddCpRolePerm(DynaBean cp, DynaBean yh, List<DynaBean> cpRoles, List<DynaBean> yhRoles);

    /**
     * 通过临时授权码取得授权信息
     */
    HashMap getAuthDT(String tmpAuthCode);

    /**
     * 同步租户的功能
     */
    void doSyncYhFunc(String cpId, String yhIds);

    /**
     * 是否已达注册上限
     */
    boolean isLimitRegister();

    /**
     * 租户权限信息（人员上限、管理员、已安装产品），refresh 为 1 时重新计算
     */
    SaasPermInfo getSaasPermInfo(String zhId, String refresh);

    /**
     * 租户名称变更后级联更新各表中的租户名称
     */
    void doCascadeZhMc(String zhId, String zhMc);
}
