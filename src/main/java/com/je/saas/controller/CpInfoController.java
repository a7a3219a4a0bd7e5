/*
 * Runs the admin and storefront endpoints for product records (JE_SAAS_CP) and keeps the roles,
 * user-product rows (JE_SAAS_CPYH) and dictionary grants tied to each product in step with edits.
 * doSave, doUpdate and doRemove override the inherited CRUD. doSave persists first and then syncs
 * from the saved entity. doUpdate and doRemove sync first, while the stored rows still reflect the
 * old state, and only then call the base method. The read endpoints query the tables through the
 * inherited serviceTemplate and write JSON through jsonBuilder or jsonAssist. The product data
 * they shape comes from doSave and doUpdate.
 */
package com.je.saas.controller;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.result.BaseRespResult;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DictionaryItemVo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.PermissionManager;
import com.je.saas.service.SaasManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Inherits serviceTemplate, pcServiceTemplate, dynaBeanTemplate, jsonBuilder, jsonAssist and
 * toWrite from AbstractDynaController; every handler here reads or writes through those shared
 * helpers.
 */
@Controller
@RequestMapping("/je/saas/cpInfo")
public class CpInfoController extends AbstractDynaController {

    /**
     * Carries out the role and dictionary sync (doAddCpRole, doRemoveCpRole, doSyncGlyRole,
     * impCpyhDicInfo, doSyncYhFunc) that the CRUD handlers trigger.
     */
    @Autowired
    private SaasManager saasManager;
    /**
     * Used only by loadCpPerm to build the menu permission tree for each product.
     */
    @Autowired
    private PermissionManager permissionManager;

    /**
     * Saves a new product, then grants its CP_ROLE_ID roles. When CP_KFZWH_CODE is "1" and a
     * dictionary is set, it also imports that dictionary for a transient SYSTEM user row. It
     * answers with the saved entity as JSON.
     */
    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        param.getCodeGenFieldInfo();
        String batchFilesFields = param.getBatchFilesFields();
        String funcCode = param.getFuncCode();
        HttpServletRequest request = param.getRequest();

        // Fills creation metadata on the bean before the insert, so it is persisted along with the
        // row.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, true, request);
        }

        // The product row is stored with empty group fields, whatever the request or create info
        // carried.
        dynaBean.set("SY_JTGSID", "");
        dynaBean.set("SY_JTGSMC", "");

        //保存基础数据 同步角色
        DynaBean entity = dynaBeanTemplate.doSave(dynaBean);

        // Uses the saved entity rather than the request bean, so the generated JE_SAAS_CP_ID is
        // available to the role grant; the whole comma-separated CP_ROLE_ID is passed at once.
        saasManager.doAddCpRole(entity, entity.getStr("CP_ROLE_ID"));

        //免费的产品自动分配角色
        if ("1".equals(entity.getStr("CP_KFZWH_CODE"))
                && StringUtil.isNotEmpty(entity.getStr("CP_DIC_ID"))) {
            // This JE_SAAS_CPYH bean is not saved here; it only serves as the carrier handed to
            // impCpyhDicInfo with user id SYSTEM.
            DynaBean cpyh = new DynaBean("JE_SAAS_CPYH", true);
            cpyh.set("JE_SAAS_CP_ID", entity.getStr("JE_SAAS_CP_ID"));
            cpyh.set("JE_SAAS_YH_ID", "SYSTEM");

            String jtgsMc = "";
            String jtgsId = "";
            // Takes JTGSID/JTGSMC from the first SYS-rank role whose JTGSID is non-empty. For
            // roles A (JTGSID empty) then B (JTGSID "g1"), the result is "g1". If none qualifies,
            // the last role's values remain; if there are no roles, both stay "".
            List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLERANK='SYS'");
            for (DynaBean role : roles) {
                jtgsId = role.getStr("JTGSID");
                jtgsMc = role.getStr("JTGSMC");
                if (StringUtil.isNotEmpty(jtgsId)) {
                    break;
                }
            }
            cpyh.set("SY_JTGSMC", jtgsMc);
            cpyh.set("SY_JTGSID", jtgsId);
            // Adds the whole CP_DIC_ID and removes nothing, so on a fresh product the SYSTEM row
            // receives every dictionary entry.
            saasManager.impCpyhDicInfo(cpyh, entity.getStr("CP_DIC_ID"), "", false);
        }

        dynaBeanTemplate.doChildrenTree(entity, funcCode);

        //移除不需要返回的参数值
        String ckeditorFields = request.getParameter("ckeditorFields");
        if (StringUtil.isNotEmpty(ckeditorFields)) {
            for (String f : ckeditorFields.split(",")) {
                entity.remove(f);
            }
        }
        String strData = jsonBuilder.toJson(entity);
        this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Compares the request bean with the stored row for role, admin role, dictionary and
     * maintenance code changes, and applies each difference before super.doUpdate writes the new
     * values. Running it after the base update would make the old and new values equal and skip
     * every sync.
     */
    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST)
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();

        DynaBean oldBean = serviceTemplate.selectOneByPk("JE_SAAS_CP", dynaBean.getStr("JE_SAAS_CP_ID"));
        //如果前台角色发生了变化，操作角色权限
        if (!oldBean.getStr("CP_ROLE_ID", "").equals(dynaBean.getStr("CP_ROLE_ID"))) {
            // Both lists are split on commas and empty tokens are skipped. Ids found only in the
            // old list are removed and ids found only in the new list are added. Example: old
            // "r1,r2", new "r2,r3" gives del [r1] and add [r3].
            String[] oldRoleIds = oldBean.getStr("CP_ROLE_ID", "").split(",");
            String[] newRoleIds = dynaBean.getStr("CP_ROLE_ID", "").split(",");
            List<String> addRoleIds = new ArrayList<String>();
            List<String> delRoleIds = new ArrayList<String>();
            for (String roleId : oldRoleIds) {
                if (StringUtil.isEmpty(roleId)) {
                    continue;
                }
                if (!ArrayUtils.contains(newRoleIds, roleId)) {
                    delRoleIds.add(roleId);
                }
            }
            for (String roleId : newRoleIds) {
                if (StringUtil.isEmpty(roleId)) {
                    continue;
                }
                if (!ArrayUtils.contains(oldRoleIds, roleId)) {
                    addRoleIds.add(roleId);
                }
            }
            // Removal runs before addition, and each call is made only when its list is non-empty;
            // ids are re-joined with commas.
            if (delRoleIds.size() > 0) {
                saasManager.doRemoveCpRole(dynaBean, StringUtil.buildSplitString(ArrayUtils.getArray(delRoleIds), ","));
            }
            if (addRoleIds.size() > 0) {
                saasManager.doAddCpRole(dynaBean, StringUtil.buildSplitString(ArrayUtils.getArray(addRoleIds), ","));
            }
        }

        //如果管理角色发生了变化，操作角色权限
        if (!oldBean.getStr("CP_ADMINROLE_ID", "").equals(dynaBean.getStr("CP_ADMINROLE_ID", ""))) {
            String[] oldRoleIds = oldBean.getStr("CP_ADMINROLE_ID", "").split(",");
            String[] newRoleIds = dynaBean.getStr("CP_ADMINROLE_ID", "").split(",");
            List<String> addRoleIds = new ArrayList<String>();
            List<String> delRoleIds = new ArrayList<String>();
            for (String roleId : oldRoleIds) {
                if (StringUtil.isEmpty(roleId)) {
                    continue;
                }
                if (!ArrayUtils.contains(newRoleIds, roleId)) {
                    delRoleIds.add(roleId);
                }
            }
            for (String roleId : newRoleIds) {
                if (StringUtil.isEmpty(roleId)) {
                    continue;
                }
                if (!ArrayUtils.contains(oldRoleIds, roleId)) {
                    addRoleIds.add(roleId);
                }
            }
            if (delRoleIds.size() > 0 || addRoleIds.size() > 0) {
                saasManager.doSyncGlyRole(dynaBean, ArrayUtils.getArray(addRoleIds), ArrayUtils.getArray(delRoleIds));
            }
        }

        //如果产品字典发生了变化，操作账号的信息
        if (!oldBean.getStr("CP_DIC_ID", "").equals(dynaBean.getStr("CP_DIC_ID", ""))) {
            String[] oldDicIds = oldBean.getStr("CP_DIC_ID", "").split(",");
            String[] newDicIds = dynaBean.getStr("CP_DIC_ID", "").split(",");
            List<String> addDicIds = new ArrayList<String>();
            List<String> delDicIds = new ArrayList<String>();
            for (String dicId : oldDicIds) {
                if (StringUtil.isEmpty(dicId)) {
                    continue;
                }
                if (!ArrayUtils.contains(newDicIds, dicId)) {
                    delDicIds.add(dicId);
                }
            }
            for (String dicId : newDicIds) {
                if (StringUtil.isEmpty(dicId)) {
                    continue;
                }
                if (!ArrayUtils.contains(oldDicIds, dicId)) {
                    addDicIds.add(dicId);
                }
            }

            if (delDicIds.size() > 0 || addDicIds.size() > 0) {
                //查询所有有该产品的用户
                List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH", " AND JE_SAAS_CP_ID='" + dynaBean.getStr("JE_SAAS_CP_ID") + "'");
                for (DynaBean cpyh : cpyhs) {
                    saasManager.impCpyhDicInfo(cpyh, StringUtil.buildSplitString(ArrayUtils.getArray(addDicIds), ","), StringUtil.buildSplitString(ArrayUtils.getArray(delDicIds), ","), false);
                }
            }

            //免费的产品自动分配角色
            if ("1".equals(dynaBean.getStr("CP_KFZWH_CODE"))) {
                DynaBean cpyh = new DynaBean("JE_SAAS_CPYH", true);
                cpyh.set("JE_SAAS_CP_ID", dynaBean.getStr("JE_SAAS_CP_ID"));
                cpyh.set("JE_SAAS_YH_ID", "SYSTEM");

                String jtgsMc = "";
                String jtgsId = "";
                List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLERANK='SYS'");
                for (DynaBean role : roles) {
                    jtgsId = role.getStr("JTGSID");
                    jtgsMc = role.getStr("JTGSMC");
                    if (StringUtil.isNotEmpty(jtgsId)) {
                        break;
                    }
                }
                cpyh.set("SY_JTGSMC", jtgsMc);
                cpyh.set("SY_JTGSID", jtgsId);
                saasManager.impCpyhDicInfo(cpyh, StringUtil.buildSplitString(ArrayUtils.getArray(addDicIds), ","), StringUtil.buildSplitString(ArrayUtils.getArray(delDicIds), ","), false);
            }
        }

        //如果维护方式发生了变化，同步系统用户的字典信息
        if (!oldBean.getStr("CP_KFZWH_CODE", "").equals(dynaBean.getStr("CP_KFZWH_CODE", ""))
                && StringUtil.isNotEmpty(dynaBean.getStr("CP_DIC_ID"))) {
            DynaBean cpyh = new DynaBean("JE_SAAS_CPYH", true);
            cpyh.set("JE_SAAS_CP_ID", dynaBean.getStr("JE_SAAS_CP_ID"));
            cpyh.set("JE_SAAS_YH_ID", "SYSTEM");

            String jtgsMc = "";
            String jtgsId = "";
            List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLERANK='SYS'");
            for (DynaBean role : roles) {
                jtgsId = role.getStr("JTGSID");
                jtgsMc = role.getStr("JTGSMC");
                if (StringUtil.isNotEmpty(jtgsId)) {
                    break;
                }
            }
            cpyh.set("SY_JTGSMC", jtgsMc);
            cpyh.set("SY_JTGSID", jtgsId);

            if ("1".equals(dynaBean.getStr("CP_KFZWH_CODE", ""))) {
                //如果改成了开发者维护，自动初始化功能
                saasManager.impCpyhDicInfo(cpyh, dynaBean.getStr("CP_DIC_ID"), "", false);
            } else if ("0".equals(dynaBean.getStr("CP_KFZWH_CODE", ""))) {
                //如果改成了客户维护，则移除所有功能权限
                saasManager.impCpyhDicInfo(cpyh, "", dynaBean.getStr("CP_DIC_ID"), false);
            }
        }

        // Persists the new values last; all the sync above read them from the request bean, not
        // from storage.
        super.doUpdate(param);
    }



    /**
     * For each requested product, it removes the product's roles and strips its dictionary from
     * every user row, plus from a SYSTEM row when CP_KFZWH_CODE is "1". It then deletes the link
     * and user-product rows and lets the base class delete the products. The user rows must be
     * read before the DELETE statements run, or there would be nobody to strip.
     */
    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST)
    @ResponseBody
    public void doRemove(MethodArgument param) {
        //同步移除角色信息,员工关系
        String ids = param.getIds();
        DynaBean dynaBean = param.getDynaBean();
        if (StringUtil.isNotEmpty(ids)) {
            List<DynaBean> cps = serviceTemplate.selectList("JE_SAAS_CP", " AND JE_SAAS_CP_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
            for (DynaBean cp : cps) {
                // The roles to remove come from each stored row's CP_ROLE_ID, since the request
                // carries only ids.
                saasManager.doRemoveCpRole(dynaBean, cp.getStr("CP_ROLE_ID"));
                if (StringUtil.isNotEmpty(cp.getStr("CP_DIC_ID"))) {
                    //查询所有有该产品的用户
                    List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH", " AND JE_SAAS_CP_ID='" + cp.getStr("JE_SAAS_CP_ID") + "'");
                    for (DynaBean cpyh : cpyhs) {
                        saasManager.impCpyhDicInfo(cpyh, "", cp.getStr("CP_DIC_ID"), false);
                    }
                    if ("1".equalsIgnoreCase(cp.getStr("CP_KFZWH_CODE"))) {
                        //移除所有功能权限
                        DynaBean cpyh = new DynaBean("JE_SAAS_CPYH", true);
                        cpyh.set("JE_SAAS_CP_ID", cp.getStr("JE_SAAS_CP_ID"));
                        cpyh.set("JE_SAAS_YH_ID", "SYSTEM");
                        saasManager.impCpyhDicInfo(cpyh, "", cp.getStr("CP_DIC_ID"), false);
                    }
                }
            }

            // Deletes by the requested ids directly, so link and user rows go even for ids whose
            // product row was not found by the select above.
            pcServiceTemplate.executeSql(" DELETE FROM JE_SAAS_CPYHZY WHERE CPYHZY_CPID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
            pcServiceTemplate.executeSql(" DELETE FROM JE_SAAS_CPYH WHERE JE_SAAS_CP_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
        }
        super.doRemove(param);
    }

    //加载所有产品
    @RequestMapping(value = "/loadCpDicInfo", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpDicInfo(MethodArgument param) {
        List<DynaBean> cps = serviceTemplate.selectList("JE_SAAS_CP", " AND SY_STATUS='1' ORDER BY SY_ORDERINDEX");
        List<DictionaryItemVo> items = new ArrayList<DictionaryItemVo>();

        DictionaryItemVo sysItem = new DictionaryItemVo();
        sysItem.setText("系统角色");
        sysItem.setId("SYS");
        sysItem.setCode("SYS");
        items.add(sysItem);

        for (DynaBean cp : cps) {
            DictionaryItemVo item = new DictionaryItemVo();
            item.setId(cp.getStr("JE_SAAS_CP_ID"));
            item.setText(cp.getStr("CP_MC"));
            item.setCode(cp.getStr("JE_SAAS_CP_ID"));
            items.add(item);
        }
        this.toWrite(jsonAssist.buildListPageJson(new Long(items.size()), items, new String[0], false), param.getRequest(), param.getResponse());
    }

    //加载所有产品权限
    @RequestMapping(value = "/loadCpPerm", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpPerm(MethodArgument param) {
        String excludes = param.getExcludes();
        List<DynaBean> cps = serviceTemplate.selectList("JE_SAAS_CP", " AND SY_STATUS='1'");
        List<JSONTreeNode> perms = new ArrayList<JSONTreeNode>();
        for (DynaBean cp : cps) {
            String whereSql = " AND " + "JE_CORE_MENU_ID" + " IN (" + StringUtil.buildArrayToString(cp.getStr("CP_MENU_ID", "").split(",")) + ")";
            QueryInfo queryInfo = new QueryInfo();
            queryInfo.setWhereSql(whereSql);
            JSONTreeNode rootNode = permissionManager.getPermTree("ROOT", queryInfo, "");
            rootNode.setNodeInfo(cp.getStr("JE_SAAS_CP_ID"));
            perms.add(rootNode);
        }
        // The excludes parameter is split on commas directly, so the request is expected to supply
        // it.
        this.toWrite(jsonAssist.buildListPageJson(new Long(perms.size()), perms, excludes.split(","), false), param.getRequest(), param.getResponse());
    }

    /**
     * Returns the active product catalog for the current account, annotated with install,
     * ownership, free and price flags. With loadYaz "1" it keeps only owned products and collapses
     * each product line (CP_CPX) to its highest version. The result is grouped by category
     * CP_CPFL_CODE.
     */
    @RequestMapping(value = "/loadCps", method = RequestMethod.POST)
    @ResponseBody
    public void loadCps(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        String orderSql = param.getOrderSql();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        String loadYaz = request.getParameter("loadYaz");
        // Limits the query to products for which the current account has a JE_SAAS_CPYH row.
        if ("1".equals(loadYaz)) {
            whereSql += " AND JE_SAAS_CP_ID IN (SELECT JE_SAAS_CP_ID FROM JE_SAAS_CPYH WHERE JE_SAAS_YH_ID='" + currentUser.getZhId() + "')";
        }
        List<DynaBean> cps = serviceTemplate.selectList("JE_SAAS_CP", " AND SY_STATUS='1'" + whereSql + orderSql);
        List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH", " AND JE_SAAS_YH_ID='" + currentUser.getZhId() + "'");
        List<DynaBean> results = new ArrayList<DynaBean>();
        Map<String, List<DynaBean>> versionInfos = new HashMap<String, List<DynaBean>>();
        for (DynaBean cp : cps) {
            String tbStr = cp.getStr("CP_TB");
            if (StringUtil.isNotEmpty(tbStr)) {
                // Keeps the part after the first "*", so "a*b" becomes "b". A non-empty CP_TB
                // without "*" throws ArrayIndexOutOfBoundsException.
                String tb = tbStr.split("\\*")[1];
                cp.set("CP_TB", tb);
            }
            //表示暂未安装
            String yaz = "0";
            //表示已经拥有
            String ysy = "0";
            //表示免费安装
            String mfaz = "0";
            // The SY_CREATE* fields are reused as carriers for the client. SY_CREATEORGNAME holds
            // the matching user row as JSON or "{}". SY_CREATEUSER, SY_CREATEUSERID and
            // SY_CREATEUSERNAME hold the install, owned and free flags. SY_CREATEORG holds the
            // price label and SY_JTGSMC its colour.
            cp.set("SY_CREATEORGNAME", "{}");
            //加载拥有的权限
            for (DynaBean cpyh : cpyhs) {
                if (cpyh.getStr("JE_SAAS_CP_ID", "").equals(cp.getStr("JE_SAAS_CP_ID"))) {
                    ysy = "1";
                    //表示已经安装
                    yaz = cpyh.getStr("CPYH_AZZT_CODE");
                    cp.set("SY_CREATEORGNAME", jsonBuilder.toJson(cpyh));
                }
            }
            //如果是免费的产品，则点击安装就可用
            if (cp.getDouble("CP_KSYTS", 0.0) <= 0.0) {
                mfaz = "1";
            }
            cp.set("SY_CREATEUSER", yaz);
            cp.set("SY_CREATEUSERID", ysy);
            cp.set("SY_CREATEUSERNAME", mfaz);

            String jgStr = cp.getStr("CP_MONEY");
            // Any CP_SFLX_CODE other than "1", including empty, is labelled free in grey
            // (#999999). "1" shows ￥ plus CP_MONEY in green (#1da361).
            if(!"1".equals(cp.getStr("CP_SFLX_CODE"))){
                cp.set("SY_CREATEORG", "免费");
                cp.setStr("SY_JTGSMC", "#999999");
            }else{
                cp.set("SY_CREATEORG", "￥"+jgStr);
                cp.set("SY_JTGSMC", "#1da361");
            }

            cp.set("SY_CREATEORGID", cp.getStr("JE_SAAS_CP_ID"));

            // Groups owned products by product line. A new version is compared only with the
            // list's last element: it is appended if CP_BB is not lower, otherwise put at the
            // front. The last element is therefore always the highest version seen. Example: 1.0,
            // 3.0, 2.0 gives [2.0, 1.0, 3.0].
            if ("1".equals(loadYaz)) {
                String cpxName = cp.getStr("CP_CPX");
                double cpBb = cp.getDouble("CP_BB", 0.0);
                if (StringUtil.isNotEmpty(cpxName)) {
                    if (versionInfos.containsKey(cpxName)) {
                        List<DynaBean> versions = versionInfos.get(cpxName);
                        double bb = versions.get(versions.size() - 1).getDouble("CP_BB", 0.0);
                        if (cpBb >= bb) {
                            versions.add(cp);
                        } else {
                            versions.add(0, cp);
                        }
                        versionInfos.put(cpxName, versions);
                    } else {
                        List<DynaBean> versions = new ArrayList<DynaBean>();
                        versions.add(cp);
                        versionInfos.put(cpxName, versions);
                    }
                }
            } else {
                results.add(cp);
            }
        }

        // Walks the products again in query order and emits each product line once, as its last
        // (highest) version. That entry's SY_CREATEORGID is overwritten with all version ids
        // joined by commas; products without a line are emitted unchanged.
        if ("1".equals(loadYaz)) {
            Set<String> haveCpxs = new HashSet<String>();
            for (DynaBean cp : cps) {
                String cpxName = cp.getStr("CP_CPX");
                if (StringUtil.isNotEmpty(cpxName)) {
                    if (!haveCpxs.contains(cpxName) && versionInfos.containsKey(cpxName)) {
                        List<DynaBean> versions = versionInfos.get(cpxName);
                        if (versions.size() > 0) {
                            DynaBean versionCp = versions.get(versions.size() - 1);
                            versionCp.set("SY_CREATEORGID", StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(versions, "JE_SAAS_CP_ID"), ","));
                            results.add(versionCp);
                            haveCpxs.add(cpxName);
                        }
                    }
                } else {
                    results.add(cp);
                }
            }
        }

        //排序，分类相同的，排序一块
        List<DynaBean> orderResults = new ArrayList<DynaBean>();
        Set<String> types = new HashSet<String>();
        for (DynaBean result : results) {
            String type = result.getStr("CP_CPFL_CODE");
            if (!types.contains(type)) {
                orderResults.add(result);
            } else {
                int index = -1;
                for (int i = 0; i < orderResults.size(); i++) {
                    DynaBean bean = orderResults.get(i);
                    String nType = bean.getStr("CP_CPFL_CODE");
                    if (type.equals(nType)) {
                        if (orderResults.size() > i + 1) {
                            if (!type.equals(orderResults.get(i + 1).getStr("CP_CPFL_CODE"))) {
                                index = i + 1;
                                break;
                            }
                        }
                    }
                }
                if (index == -1) {
                    orderResults.add(result);
                } else {
                    orderResults.add(index, result);
                }
            }
            types.add(type);
        }

        this.toWrite(jsonBuilder.buildListPageJson(new Long(orderResults.size()), orderResults, true), param.getRequest(), param.getResponse());
    }

    /**
     * Lists the current account's orders for the given product with ORDER_FKZT_CODE 1 or 2,
     * highest ORDER_CODE first.
     */
    @RequestMapping(value = "/loadSaasOrders", method = RequestMethod.POST)
    @ResponseBody
    public void loadSaasOrders(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String cpId = request.getParameter("cpId");
        //转义反斜杠和单引号，防止SQL注入
        if (cpId != null) {
            cpId = cpId.replace("\\", "\\\\").replace("'", "''");
        }
        List<DynaBean> orders = serviceTemplate.selectList("JE_CORE_ORDER", " AND ORDER_FKZT_CODE IN ('1','2') AND ORDER_CP_ID='" + cpId + "' AND ORDER_KH_ID='" + currentUser.getZhId() + "' ORDER BY ORDER_CODE desc");
        this.toWrite(jsonBuilder.buildListPageJson(new Long(orders.size()), orders, false), param.getRequest(), param.getResponse());
    }

    /**
     * 重新初始化产品用户的字典信息
     */
    @RequestMapping(value = "/doInitDic", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doInitDic(MethodArgument param) {
        // Removes the product's whole dictionary from the user row and then imports it again. The
        // order matters: reversing it would leave the user with nothing.
        String pkValue = param.getPkValue();
        DynaBean cpyh = serviceTemplate.selectOneByPk("JE_SAAS_CPYH", pkValue);
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP", cpyh.getStr("JE_SAAS_CP_ID"));
        saasManager.impCpyhDicInfo(cpyh, "", cp.getStr("CP_DIC_ID"), false);
        saasManager.impCpyhDicInfo(cpyh, cp.getStr("CP_DIC_ID"), "", false);
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/doPayCallback", method = RequestMethod.POST)
    @ResponseBody
    public void doPayCallback() {


    }

    /**
     * Returns active products under the key "obj". CP_MONEY above 10000 is replaced by whole
     * ten-thousands plus "万元" through integer division, so 25000 becomes "2万元"; exactly 10000
     * stays numeric.
     */
    @ResponseBody
    @RequestMapping(value = "/findCommodityInfo", method = RequestMethod.POST)
    public BaseRespResult<Map<String, Object>> findCommodityInfo() {
        List<DynaBean> beans = serviceTemplate.selectList("JE_SAAS_CP", " AND  SY_STATUS = '1'");
        for (int i = 0; i < beans.size(); i++) {
            DynaBean dynaBean = beans.get(i);
            int anInt = dynaBean.getInt("CP_MONEY");
            if (anInt > 10000) {
                String tenThousands = String.valueOf(anInt / 10000);
                String money = tenThousands.concat("万元");
                dynaBean.setStr("CP_MONEY", money);
            }
        }
        List<HashMap> hashMaps = jsonBuilder.buildDynaValues(beans);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("obj", hashMaps);
        return BaseRespResult.successResult(paramMap);
    }


    /**
     * Collects data for the caller's group (JTGSID). The three SMS count columns of JE_SAAS_YH go
     * under "PHONE", and each JE_SAAS_CPYH row goes under its CPYH_CPDM. Rows sharing a code
     * overwrite each other, and a null code becomes the key "null".
     */
    @ResponseBody
    @RequestMapping(value = "/findMyCommodity", method = RequestMethod.POST)
    public BaseRespResult<JSONArray> findMyCommodity(String type) {
        Map map = new HashMap();
        EndUser endUser = SecurityUserHolder.getCurrentUser();
        String jtgsId = endUser.getJtgsId();
        //查询短信可使用的条数
        DynaBean phonBean = serviceTemplate.selectOne("JE_SAAS_YH", " AND SY_JTGSID = '" + jtgsId + "'", "YH_DXZTS,YH_SYDXTS,YH_YFDXTS");
        if (phonBean != null) {
            map.put("PHONE", phonBean.getValues());
        }
        List<DynaBean> personBean = serviceTemplate.selectList("JE_SAAS_CPYH", " AND SY_JTGSID = '" + jtgsId + "'");
        List<HashMap> hashMaps = jsonBuilder.buildDynaValues(personBean);
        // With no user rows the map is returned early, still holding "PHONE" if it was found.
        if(hashMaps==null || hashMaps.size()==0) {
            return BaseRespResult.successResult(map);
        }
        for (int i = 0; i < hashMaps.size(); i++) {
            Map cpMap = hashMaps.get(i);
            String cpyh_cpdm = String.valueOf(cpMap.get("CPYH_CPDM"));
            map.put(cpyh_cpdm, cpMap);
        }
        return BaseRespResult.successResult(map);
    }
    @ResponseBody
    @RequestMapping(value ="/loadCpZy",method = RequestMethod.POST,produces ="application/json; charset=utf-8")
    public List<Map> loadCpZy(MethodArgument param){
        List<Map> ids = Lists.newArrayList();
        String cpId = param.getRequest().getParameter("cpId");
        String zhId = param.getRequest().getParameter("zhId");
        String type = param.getRequest().getParameter("type");
        String   sql =  "SELECT CPYHZY_ZYID,CPYHZY_CPID,CPYHZY_ZHID,CPYHZY_TYPE FROM JE_SAAS_CPYHZY WHERE 1=1 ";
        if(StringUtil.isNotEmpty(cpId)){
            sql = sql + " AND CPYHZY_CPID = '"+cpId.replace("\\", "\\\\").replace("'", "''")+"'";
        }
        if(StringUtil.isEmpty(zhId)&&StringUtil.isEmpty(type)){
            type = "CP,CPFUNC,APP";
        }
        if(StringUtil.isNotEmpty(zhId)){
            sql = sql + " AND CPYHZY_ZHID = '"+zhId.replace("\\", "\\\\").replace("'", "''")+"'";
        }
        if(StringUtil.isNotEmpty(type)){
            sql =sql+ " AND CPYHZY_TYPE IN ("+StringUtil.buildArrayToString(type.split(",")) +")";

        }
        ids = serviceTemplate.queryMapBySql(sql);
        return ids;
    }

    /**
     * Passes the raw cpId and yhId to saasManager.doSyncYhFunc and always reports success once
     * that call returns.
     */
    @ResponseBody
    @RequestMapping(value ="/doSyncYhFunc",method=RequestMethod.POST)
    public void doSyncYhFunc(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        String yhId = request.getParameter("yhId");
        saasManager.doSyncYhFunc(cpId,yhId);
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
    }
}
