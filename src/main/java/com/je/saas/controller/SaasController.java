/*
 * Spring MVC endpoints under /je/saas/saas that manage JE_SAAS_CP entries for JE_SAAS_YH rows:
 * installing and removing them, running saasManager setup over lists of ids, building permission
 * trees, keeping JE_SAAS_CPYHZY and JE_CORE_ROLE_PERM in step, pricing orders through PayService,
 * and updating invoice, login-count and balance columns. Each handler reads its inputs from
 * MethodArgument or the raw request. It queries or writes through the inherited serviceTemplate
 * and pcServiceTemplate, or hands off to an injected manager, and writes the JSON reply with
 * toWrite. No handler keeps state between requests; the injected beans are all they share. Where a
 * YH_INIT check appears, initCompany runs before setupProduct, so setup always comes before
 * installation.
 */
package com.je.saas.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DBSqlUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.MathExtend;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.pay.service.PayService;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.PermissionManager;
import com.je.saas.service.SaasManager;
import com.je.shoppingmall.service.ProductService;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every handler returns void and writes its own body through toWrite from AbstractDynaController,
 * so success or failure is signalled inside the JSON built by jsonBuilder or jsonAssist rather
 * than through the HTTP status.
 */
@Controller
@RequestMapping(value = "/je/saas/saas")
public class SaasController extends AbstractDynaController {

    /**
     * Builds the menu, function and app permission trees for the load*Tree handlers and
     * impCpYhFuncPerm.
     */
    @Autowired
    private PermissionManager permissionManager;
    /**
     * Receives initCompany, clearCompany, doUpdateCpyhPerm and impCpyhDicInfo calls. Its name also
     * travels to payOrder as a plain string in doPayCpOrder.
     */
    @Autowired
    private SaasManager saasManager;
    /**
     * Used only in updateCpPerm, once per affected JE_SAAS_YH row, after that row's role
     * permissions are deleted.
     */
    @Autowired
    private StaticizeManager staticizeManager;
    /**
     * Used only by doPayCpOrder to create the order record.
     */
    @Autowired
    private PayService payService;
    /**
     * Supplies setupProduct, uninstallProduct and getDefaultLimitNumbers to the install and
     * uninstall handlers.
     */
    @Autowired
    ProductService productService;

    /**
     * Installs the JE_SAAS_CP row cpId for the JE_SAAS_YH row yhId, both named by request
     * parameters rather than by the logged-in user. Both ids must match existing rows, because the
     * selected beans are dereferenced without a null check.
     */
    @RequestMapping(value = "/setUpCp", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void setUpCp(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String yhId = request.getParameter("yhId");
        String cpId = request.getParameter("cpId");
        DynaBean yh = serviceTemplate.selectOneByPk("JE_SAAS_YH", yhId);
        // Any YH_INIT other than "1", including a missing value, runs initCompany first, so
        // setupProduct never runs for a row that has not been through it.
        if (!"1".equals(yh.getStr("YH_INIT"))) {
            //完成公司初始化工作
            saasManager.initCompany(yh, new JSONObject());
        }
        //产品信息
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP", cpId);
        // CP_KSYTS is read as an int and falls back to 0 when absent. The limit numbers are the
        // product service defaults, not values taken from the request.
        productService.setupProduct(cpId, yhId, cp.getInt("CP_KSYTS", 0), productService.getDefaultLimitNumbers());
        toWrite(jsonBuilder.returnSuccessJson("\"安装成功\""), param.getRequest(), param.getResponse());
    }

    /**
     * Same installation as setUpCp, but for the JE_SAAS_YH row whose id equals the current user's
     * ZhId. Type "sy" adds a one-time check before installing.
     */
    @RequestMapping(value = "/setupSaasCp", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void setupSaasCp(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        String type = request.getParameter("type");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        //当前登录公司
        DynaBean yh = serviceTemplate.selectOne("JE_SAAS_YH", " AND JE_SAAS_YH_ID='" + currentUser.getZhId() + "'");
        // The same YH_INIT guard as in setUpCp; the row must exist, as it is used without a null
        // check.
        if (!"1".equals(yh.getStr("YH_INIT"))) {
            //完成公司初始化工作
            saasManager.initCompany(yh, new JSONObject());
        }
        if ("sy".equals(type)) {
            // Any existing JE_SAAS_CPYH link between this row and cpId counts, whatever created
            // it. A second "sy" request for the same pair therefore fails, while other type values
            // skip the check entirely.
            long count = serviceTemplate.selectCount("JE_SAAS_CPYH", " AND JE_SAAS_YH_ID='" + yh.getStr("JE_SAAS_YH_ID") + "' and JE_SAAS_CP_ID='" + cpId + "'");
            if (count > 0) {
                toWrite(jsonBuilder.returnFailureJson("\"您已经试用，无法重复试用!\""), param.getRequest(), param.getResponse());
                return;
            }
        }
        //产品信息
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP", cpId);
        // The primary key is taken from the bean itself, so it is the id stored in the row rather
        // than the ZhId string used to find it.
        productService.setupProduct(cpId, yh.getPkValue(), cp.getInt("CP_KSYTS", 0), productService.getDefaultLimitNumbers());
        toWrite(jsonBuilder.returnSuccessJson("\"安装成功\""), param.getRequest(), param.getResponse());
    }

    /**
     * 卸载产品
     *
     * @param param
     */
    @RequestMapping(value = "/uninstallCp", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void uninstallCp(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String yhId = request.getParameter("yhId");
        String cpId = request.getParameter("cpId");
        // Nothing is checked here; whether the link exists and what is removed is left to
        // uninstallProduct.
        productService.uninstallProduct(cpId, yhId);
        toWrite(jsonBuilder.returnSuccessJson("\"卸载成功\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/initCompany", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void initCompany(MethodArgument param) {
        // Unlike setUpCp, initCompany runs for every matched row regardless of YH_INIT.
        HttpServletRequest request = param.getRequest();
        String khIds = request.getParameter("khIds");
        // khIds is a comma list, escaped as a whole and then split, so "a,b" becomes two elements
        // of the IN list built by buildArrayToString. Ids with no matching row are simply absent
        // from the loop.
        List<DynaBean> khInfos = serviceTemplate.selectList("JE_SAAS_YH", " AND JE_SAAS_YH_ID IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(khIds).split(",")) + ")");
        for (DynaBean khInfo : khInfos) {
            //完成公司初始化工作
            saasManager.initCompany(khInfo, new JSONObject());
        }
        toWrite(jsonBuilder.returnSuccessJson("\"客户初始化成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/clearCompany", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void clearCompany(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String khIds = request.getParameter("khIds");
        // Same id handling as initCompany; each matched row is passed to saasManager.clearCompany
        // once.
        List<DynaBean> khInfos = serviceTemplate.selectList("JE_SAAS_YH", " AND JE_SAAS_YH_ID IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(khIds).split(",")) + ")");
        for (DynaBean khInfo : khInfos) {
            //清理公司
            saasManager.clearCompany(khInfo);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"客户清理成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadCpPermTree", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpPermTree(MethodArgument param) {
        // pkValue names the JE_SAAS_CP row; when none is found an empty JSON array is written and
        // no tree is built.
        String pkValue = param.getPkValue();
        String excludes = param.getExcludes();
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP", pkValue);
        if (cp == null) {
            toWrite("[]", param.getRequest(), param.getResponse());
            return;
        }
        // CP_MENU_ID holds comma-separated menu ids. An absent value becomes "", and "".split(",")
        // yields one empty element rather than an empty array.
        String whereSql = " AND JE_CORE_MENU_ID IN (" + StringUtil.buildArrayToString(cp.getStr("CP_MENU_ID", "").split(",")) + ")";
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql);
        JSONTreeNode rootNode = permissionManager.getPermTree("ROOT", queryInfo, "");
        // Only the children of the synthetic ROOT node are written, and their count is the page
        // total, so one top-level menu gives a total of 1.
        toWrite(jsonAssist.buildListPageJson(new Long(rootNode.getChildren().size()), rootNode.getChildren(), excludes.split(","), false), param.getRequest(),
                param.getResponse());
    }

    @RequestMapping(value = "/loadCpFuncPermTree", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpFuncPermTree(MethodArgument param) {
        // Mirrors loadCpPermTree, but the tree comes from initFuncTreeNode filtered by the row's
        // CP_FUNC_ID list.
        String pkValue = param.getPkValue();
        String excludes = param.getExcludes();
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP", pkValue);
        if (cp == null) {
            toWrite("[]", param.getRequest(), param.getResponse());
            return;
        }

        JSONTreeNode rootNode = permissionManager.initFuncTreeNode(" AND JE_CORE_FUNCINFO_ID IN (" + StringUtil.buildArrayToString(cp.getStr("CP_FUNC_ID", "").split(",")) + ")", true, "");
        toWrite(jsonAssist.buildListPageJson(new Long(rootNode.getChildren().size()), rootNode.getChildren(), excludes.split(","), false), param.getRequest(),
                param.getResponse());
    }

    /**
     * Applies a batch of added and removed resource ids to JE_SAAS_CP row pkValue. It then pushes
     * the same change onto every JE_SAAS_YH row linked to it through JE_SAAS_CPYH.
     */
    @RequestMapping(value = "/updateCpPerm", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void updateCpPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String pkValue = param.getPkValue();
        String addPermIds = request.getParameter("addPermIds");
        String delPermIds = request.getParameter("delPermIds");
        String permType = request.getParameter("permType");
        String apkId = StringUtil.getDefaultValue(request.getParameter("apkId"), "");
        // permType picks the type written for the linked rows: CP gives YH, CPFUNC gives YHFUNC,
        // APP gives YHAPP, and any other value falls through to "CP".
        String yhPermType = "CP";
        String appSql = "";
        if ("CP".equals(permType)) {
            yhPermType = "YH";
        } else if ("CPFUNC".equals(permType)) {
            yhPermType = "YHFUNC";
        } else if ("APP".equals(permType)) {
            yhPermType = "YHAPP";
            // Only the APP type narrows the later JE_SAAS_CPYHZY delete, by the escaped apkId.
            appSql = " AND CPYHZY_APKID='" + StringUtil.escapeSql(apkId) + "'";
        }

        if (StringUtil.isNotEmpty(addPermIds)) {
            for (String addId : addPermIds.split(",")) {
                // The "ROOT" id is skipped. Every other id is inserted without checking for an
                // existing row, so repeating an id adds another pair of rows.
                if (!"ROOT".equals(addId)) {
                    DynaBean permData = new DynaBean("JE_SAAS_CPYHZY", false);
                    permData.set("$PK_CODE$", "JE_SAAS_CPYHZY_ID");
                    permData.set("CPYHZY_TYPE", permType);
                    permData.set("CPYHZY_ZYID", addId);
                    permData.set("CPYHZY_CPID", pkValue);
                    permData.set("CPYHZY_APKID", apkId);
                    // First the product-level row typed with permType; the "$PK_CODE$" entry names
                    // the key column for serviceTemplate.insert.
                    serviceTemplate.insert(permData);
                    // Then one row per JE_SAAS_CPYH link of this product, typed with yhPermType
                    // and with its key generated by the database-specific UUID expression. With
                    // three links and permType "CPFUNC", one CPFUNC row and three YHFUNC rows
                    // result; with no links, only the first row is written.
                    pcServiceTemplate.executeSql(" insert into JE_SAAS_CPYHZY(JE_SAAS_CPYHZY_ID,CPYHZY_TYPE,CPYHZY_ZYID,CPYHZY_ZHID,CPYHZY_CPID,CPYHZY_APKID) " +
                            "select " + DBSqlUtils.getPcDBMethodManager().getGenerateUUID() + ",'" + yhPermType + "','" + StringUtil.escapeSql(addId) + "',JE_SAAS_YH_ID," +
                            "'" + StringUtil.escapeSql(pkValue) + "','" + StringUtil.escapeSql(apkId) + "' FROM JE_SAAS_CPYH WHERE JE_SAAS_CP_ID='" + StringUtil.escapeSql(pkValue) + "' ");
                }
            }
        }
        if (StringUtil.isNotEmpty(delPermIds)) {
            // delPermIds are matched against JE_CORE_PERMISSION.PERMCODE, and the same values are
            // later matched against CPYHZY_ZYID, so both hold codes in the same form.
            String permSql = " AND PERID IN (SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMCODE IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(delPermIds).split(",")) + "))";
            //查询出所有引用该产品的开通的用户
            List<DynaBean> yhs = serviceTemplate.selectList("JE_SAAS_YH", " AND JE_SAAS_YH_ID IN (SELECT JE_SAAS_YH_ID FROM JE_SAAS_CPYH WHERE  JE_SAAS_CP_ID='" + StringUtil.escapeSql(pkValue) + "')");
            for (DynaBean yh : yhs) {
                String yhId = yh.getStr("JE_SAAS_YH_ID");
                //因为是即将要删除权限
                //查询出其他产品引用的权限同时相交之后保留,因为这种情况下，依然需要保留授权的权限
                List<Map> notInPermInfos = pcServiceTemplate.queryMapBySql("SELECT PERID FROM JE_CORE_ROLE_PERM WHERE 1=1 " + permSql + " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE  ROLERANK='CP' AND CPID IN (SELECT JE_SAAS_CP_ID FROM JE_SAAS_CPYH WHERE 1=1  AND JE_SAAS_YH_ID='" + yhId + "' AND JE_SAAS_CP_ID!='" + StringUtil.escapeSql(pkValue) + "'))");
                Set<String> notInIds = new HashSet<>();
                for (Map val : notInPermInfos) {
                    notInIds.add(val.get("PERID") + "");
                }
                // PERIDs in the delete set granted to this product's CP-rank roles, minus the ones
                // still needed elsewhere. Example: codes map to p1 and p2, and another linked
                // product's role also holds p2; then inIds is {p1}, and only p1 leaves this row's
                // roles.
                List<Map> inPermInfos = pcServiceTemplate.queryMapBySql("SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLERANK='CP' AND CPID='" + StringUtil.escapeSql(pkValue) + "') " + permSql);
                Set<String> inIds = new HashSet<>();
                for (Map val : inPermInfos) {
                    String permId = val.get("PERID") + "";
                    if (!notInIds.contains(permId)) {
                        inIds.add(val.get("PERID") + "");
                    }
                }
                String yhSql = " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLERANK='YH' AND ZHID='" + yhId + "') ";
                // Removes the surviving PERIDs only from roles with ROLERANK 'YH' and ZHID equal
                // to this row's id. Roles of other rows are untouched.
                String delSql = " DELETE FROM JE_CORE_ROLE_PERM WHERE 1=1 " + yhSql + " AND PERID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(inIds)) + ")";
                pcServiceTemplate.executeSql(delSql);
                // Runs after each row's delete, filtered by that row's ZHID.
                staticizeManager.clearUserStatize(" AND ZHID='" + yhId + "'", false);
            }
            // This JE_SAAS_CPYHZY delete has no CPYHZY_TYPE filter, so product-level and linked
            // rows with these ids and this CPID go together.
            pcServiceTemplate.executeSql(" DELETE FROM JE_SAAS_CPYHZY WHERE CPYHZY_ZYID IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(delPermIds).split(",")) + ") AND CPYHZY_CPID='" + StringUtil.escapeSql(pkValue) + "' " + appSql);
            // Must run after the loop: the loop reads this product's CP-rank grants to decide what
            // to remove. Deleting them first would leave inIds empty and the linked roles
            // unchanged.
            pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_PERM WHERE 1=1 " + permSql + " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLERANK='CP' AND CPID='" + StringUtil.escapeSql(pkValue) + "') ");
        }
        toWrite(jsonBuilder.returnSuccessJson("\"修改成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/updateCpYhPerm", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void updateCpYhPerm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String addPermIds = request.getParameter("addPermIds");
        String delPermIds = request.getParameter("delPermIds");
        String cpId = request.getParameter("cpId");
        String yhId = request.getParameter("yhId");
        String permType = request.getParameter("permType");
        // One JE_SAAS_YH and JE_SAAS_CP pair at a time; all add and delete logic lives in
        // doUpdateCpyhPerm.
        saasManager.doUpdateCpyhPerm(addPermIds, delPermIds, cpId, yhId, permType);
        toWrite(jsonBuilder.returnSuccessJson("\"修改成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadCpYhPermTree", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpYhPermTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        QueryInfo queryInfo = param.getQueryInfo();
        String cpId = request.getParameter("cpId");
        String yhId = request.getParameter("yhId");
        //查询租户已经有的菜单权限
        List<DynaBean> perms = serviceTemplate.selectList("JE_SAAS_CPYHZY", " AND CPYHZY_TYPE='YH' AND CPYHZY_ZHID='" + StringUtil.escapeSql(yhId) + "' AND CPYHZY_CPID='" + StringUtil.escapeSql(cpId) + "'");
        Set<String> ids = new HashSet<>();
        for (DynaBean perm : perms) {
            ids.add(perm.getStr("CPYHZY_ZYID"));
        }
        if (queryInfo == null) {
            queryInfo = new QueryInfo();
        }
        // The full tree from "ROOT" is built, and the collected ids are passed in so the manager
        // can match nodes against them. The tree is not narrowed to the product.
        JSONTreeNode rootNode = permissionManager.buildPermTree("ROOT", new ArrayList<String>(), "PERM_ROLE", true, true, true, false, queryInfo, null, ids, "", false, false);
        // "checked".split(",") passes a single excludes entry, "checked".
        toWrite(jsonAssist.buildListPageJson(new Long(rootNode.getChildren().size()), rootNode.getChildren(), "checked".split(","), false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadApkPermTree", method = RequestMethod.POST)
    @ResponseBody
    public void loadApkPermTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String apkId = request.getParameter("apkId");
        // The tree is built for apkId alone; "".split(",") passes a one-element array holding an
        // empty string.
        JSONTreeNode rootNode = permissionManager.buildAppPermTree(apkId, new ArrayList<String>(), "PERM_ROLE", true, true, true, null, "");
        toWrite(jsonAssist.buildListPageJson(new Long(rootNode.getChildren().size()), rootNode.getChildren(), "".split(","), false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadCpYhFuncPermTree", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpYhFuncPermTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        String yhId = request.getParameter("yhId");

        // The tree is limited to function ids recorded as YHFUNC rows for this yhId and cpId pair,
        // selected by a subquery.
        JSONTreeNode rootNode = permissionManager.initFuncTreeNode(" AND JE_CORE_FUNCINFO_ID IN (SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='YHFUNC' AND CPYHZY_ZHID='" + StringUtil.escapeSql(yhId) + "' AND CPYHZY_CPID='" + StringUtil.escapeSql(cpId) + "')", true, "");
        toWrite(jsonAssist.buildListPageJson(new Long(rootNode.getChildren().size()), rootNode.getChildren(), "".split(","), false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadCpYhGhPermTree", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpYhGhPermTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        QueryInfo queryInfo = param.getQueryInfo();
        if (queryInfo == null) {
            queryInfo = new QueryInfo();
        }
        // Only cpId is read here: the ids come from rows typed CP, so the result is the same for
        // every JE_SAAS_YH row.
        String cpId = request.getParameter("cpId");
        //查询产品已经有的菜单权限
        List<DynaBean> perms = serviceTemplate.selectList("JE_SAAS_CPYHZY", " AND CPYHZY_TYPE='CP' AND CPYHZY_CPID='" + StringUtil.escapeSql(cpId) + "'");
        Set<String> ids = new HashSet<>();
        for (DynaBean perm : perms) {
            ids.add(perm.getStr("CPYHZY_ZYID"));
        }
        if (queryInfo == null) {
            queryInfo = new QueryInfo();
        }
        JSONTreeNode rootNode = permissionManager.buildPermTree("ROOT", new ArrayList<String>(), "PERM_ROLE", true, true, true, false, queryInfo, null, ids, "", false, false);
        toWrite(jsonAssist.buildListPageJson(new Long(rootNode.getChildren().size()), rootNode.getChildren(), "".split(","), false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadCpYhDicPermTree", method = RequestMethod.POST)
    @ResponseBody
    public void loadCpYhDicPermTree(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        String yhId = request.getParameter("yhId");
        //查询租户已经有的字典权限
        List<DynaBean> perms = serviceTemplate.selectList("JE_SAAS_CPYHZY", " AND CPYHZY_TYPE='YHDIC' AND CPYHZY_ZHID='" + StringUtil.escapeSql(yhId) + "' AND CPYHZY_CPID='" + StringUtil.escapeSql(cpId) + "'");
        toWrite(jsonBuilder.buildListPageJson(new Long(perms.size()), perms, false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/impCpYhFuncPerm", method = RequestMethod.POST)
    @ResponseBody
    public void impCpYhFuncPerm(MethodArgument param) {
        String ids = param.getIds();
        String excludes = param.getExcludes();
        // ids come from MethodArgument as a comma list and limit the function tree to exactly
        // those ids, escaped before splitting.
        JSONTreeNode rootNode = permissionManager.initFuncTreeNode(" AND JE_CORE_FUNCINFO_ID IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(",")) + ")", true, "");
        toWrite(jsonAssist.buildListPageJson(new Long(rootNode.getChildren().size()), rootNode.getChildren(), excludes.split(","), false), param.getRequest(),
                param.getResponse());
    }

    @RequestMapping(value = "/addYhDic", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void addYhDic(MethodArgument param) {
        String pkValue = param.getPkValue();
        HttpServletRequest request = param.getRequest();
        // pkValue names a JE_SAAS_CPYH link row, not a JE_SAAS_CP row.
        DynaBean cpYh = serviceTemplate.selectOneByPk("JE_SAAS_CPYH", pkValue);
        String dicIds = request.getParameter("dicIds");
        // The dictionary ids go in the add position and the delete position is empty; delYhDic
        // swaps the two.
        saasManager.impCpyhDicInfo(cpYh, dicIds, "", false);
        toWrite(jsonBuilder.returnSuccessJson("\"字典已经授权!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/delYhDic", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void delYhDic(MethodArgument param) {
        String pkValue = param.getPkValue();
        HttpServletRequest request = param.getRequest();
        DynaBean cpYh = serviceTemplate.selectOneByPk("JE_SAAS_CPYH", pkValue);
        String dicIds = request.getParameter("dicIds");
        // Same call as addYhDic with the id list in the delete position.
        saasManager.impCpyhDicInfo(cpYh, "", dicIds, false);
        toWrite(jsonBuilder.returnSuccessJson("\"字典已经移除!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 产品续费功能
     *
     * @param param
     */
    @RequestMapping(value = "/doPayCpOrder", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doPayCpOrder(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String cpId = request.getParameter("cpId");
        String monthStr = request.getParameter("months");
        String type = request.getParameter("type");
        String yhqCode = request.getParameter("yhqCode");
        //支付类型
        String payType = request.getParameter("payType");
        String zhId = request.getParameter("zhId");
        // The JE_SAAS_YH row comes from the zhId parameter, not from the logged-in user.
        DynaBean kh = serviceTemplate.selectOne("JE_SAAS_YH", " AND JE_SAAS_YH_ID='" + zhId + "'");
        //产品信息
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP", cpId);
        // If either row is missing, no order is created and a failure message is written.
        if (kh != null && cp != null) {
            double money = 0;
            //产品月份
            int month = Integer.parseInt(monthStr);
            //单价
            double dj = cp.getDouble("CP_MONEY", 0D);
            //折扣
            double zk = cp.getDouble("CP_MYNZK", 0D);
            // Base price is unit price times months. Example: CP_MONEY 100 and 12 months give
            // 1200; with CP_MYNZK 8 the next step gives 1200 × 0.8 = 960.
            money = MathExtend.multiply(dj, month);
            // The discount applies only from 12 months up and only when CP_MYNZK is above 0 and
            // below 100. For 11 months, or with CP_MYNZK 0, the full price stands.
            if (month >= 12 && zk > 0 && zk < 100) {
                money = MathExtend.multiply(money, MathExtend.divide(zk, 10.0));
            }
            // The amount is passed with unit "MONTH" and the month count. The strings
            // "saasManager" and "orderCallback" are passed as the last two arguments, and only the
            // new order's JE_CORE_ORDER_ID goes back to the client.
            DynaBean order = payService.payOrder(payType, type, "SAAS", cp.getStr("CP_MC"), cp.getStr("CP_DM"), cpId, kh.getStr("YH_GSMC"), kh.getStr("JE_SAAS_YH_ID"), money, "MONTH", month, yhqCode, "saasManager", "orderCallback");
            JSONObject returnObj = new JSONObject();
            returnObj.put("JE_CORE_ORDER_ID", order.getStr("JE_CORE_ORDER_ID"));
            toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"产品用户信息未找到!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 计算当日营运信息
     *
     * @param param
     */
    @RequestMapping(value = "/calculateTodayOperatingData", method = RequestMethod.POST)
    @ResponseBody
    public void calculateTodayOperatingData(MethodArgument param) {
        String strData = param.getStrData();

        // Only rows with YH_INIT '1' are refreshed; others keep their stored figures.
        List<DynaBean> yhs = serviceTemplate.selectList("JE_SAAS_YH", " AND YH_INIT = '1'");

        for (DynaBean yh : yhs) {
            String zhId = yh.getStr("JE_SAAS_YH_ID");
            //营运服务人次
            long yrfwrc = serviceTemplate.selectCount("JE_SYS_LOGINLOG", " AND SY_ZHID = '" + zhId + "' and LOGINLOG_DLRQ = '" + DateUtils.formatDate(new Date()) + "'");
            //营运使用人数
            long jrsyrs = pcServiceTemplate.countBySql(" SELECT COUNT(*) FROM (SELECT LOGINLOG_DLR_CODE FROM JE_SYS_LOGINLOG WHERE SY_ZHID ='" + zhId + "' and LOGINLOG_DLRQ = '" + DateUtils.formatDate(new Date()) + "' GROUP BY LOGINLOG_DLR_CODE) as t");
            yh.set("YH_JRSYRS", jrsyrs);
            yh.set("YH_JRFWRC", yrfwrc);
            serviceTemplate.update(yh);
        }
        // strData is echoed back unchanged as the success payload.
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/checkYhFpInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void checkYhFpInfo(MethodArgument param) {
        String strData = param.getStrData();

        EndUser loginUser = SecurityUserHolder.getCurrentUser();

        // Looked up by the current user's ZhId; no row gives an immediate failure reply.
        DynaBean JE_SAAS_YH = this.serviceTemplate.selectOne("JE_SAAS_YH", " and JE_SAAS_YH_ID = '" + loginUser.getZhId() + "'");

        StringBuilder errorInfo = new StringBuilder();

        if (JE_SAAS_YH == null) {
            toWrite(jsonBuilder.returnFailureJson("\"没有查询该用户下的任何租户信息，请联系管理员。\""), param.getRequest(), param.getResponse());
        } else {
            String YH_FPTT = JE_SAAS_YH.getStr("YH_FPTT");
            String YH_SWDJZH = JE_SAAS_YH.getStr("YH_SWDJZH");
            String YH_KHYXMC = JE_SAAS_YH.getStr("YH_KHYXMC");
            String YH_JBKHZH = JE_SAAS_YH.getStr("YH_JBKHZH");
            String YH_ZCCSDZ = JE_SAAS_YH.getStr("YH_ZCCSDZ");
            String YH_ZCGDDH = JE_SAAS_YH.getStr("YH_ZCGDDH");
            String YH_FPYJDZ = JE_SAAS_YH.getStr("YH_FPYJDZ");
            // All seven checks run, so every empty field adds its own message joined by <br>.
            // YH_YZBM and the YH_KPXX pair are not checked, although getInvoice copies them.
            if (StringUtil.isEmpty(YH_FPTT)) {
                errorInfo.append("发票抬头为空.<br>");
            }
            if (StringUtil.isEmpty(YH_SWDJZH)) {
                errorInfo.append("税务登记证号为空.<br>");
            }
            if (StringUtil.isEmpty(YH_KHYXMC)) {
                errorInfo.append("开户银行名称为空.<br>");
            }
            if (StringUtil.isEmpty(YH_JBKHZH)) {
                errorInfo.append("开户银行账号为空.<br>");
            }
            if (StringUtil.isEmpty(YH_ZCCSDZ)) {
                errorInfo.append("注册地址信息为空.<br>");
            }
            if (StringUtil.isEmpty(YH_ZCGDDH)) {
                errorInfo.append("固定电话为空.<br>");
            }
            if (StringUtil.isEmpty(YH_FPYJDZ)) {
                errorInfo.append("邮寄地址信息为空.<br>");
            }

            // Any message means failure with the joined text as the payload; otherwise strData is
            // echoed.
            if (errorInfo.length() != 0) {
                toWrite(jsonBuilder.returnFailureJson("\"" + errorInfo.toString() + "\""), param.getRequest(), param.getResponse());
            } else {
                toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
            }
        }
    }

    @RequestMapping(value = "/getInvoice", method = RequestMethod.POST)
    @ResponseBody
    public void getInvoice(MethodArgument param) {

        EndUser loginUser = SecurityUserHolder.getCurrentUser();

        HttpServletRequest request = param.getRequest();

        String kpje = request.getParameter("kpje");


        String ids = param.getIds();
        String strData = param.getStrData();

        DynaBean JE_SAAS_YH = this.serviceTemplate.selectOne("JE_SAAS_YH", " and JE_SAAS_YH_ID = '" + loginUser.getZhId() + "'");

        // A new JE_SAAS_FPGL record; table and key codes are set as bean entries before
        // buildModelCreateInfo is applied.
        DynaBean JE_SAAS_FPGL = new DynaBean();
        JE_SAAS_FPGL.setStr("$TABLE_CODE$", "JE_SAAS_FPGL");
        JE_SAAS_FPGL.setStr("$PK_CODE$", "JE_SAAS_FPGL_ID");
        this.serviceTemplate.buildModelCreateInfo(JE_SAAS_FPGL);

        // Without a JE_SAAS_YH row for the user's ZhId, the record is still inserted, carrying
        // only the amount and status.
        if (JE_SAAS_YH != null) {
            JE_SAAS_FPGL.setStr("YH_FPTT", JE_SAAS_YH.getStr("YH_FPTT"));
            JE_SAAS_FPGL.setStr("YH_SWDJZH", JE_SAAS_YH.getStr("YH_SWDJZH"));
            JE_SAAS_FPGL.setStr("YH_KHYXMC", JE_SAAS_YH.getStr("YH_KHYXMC"));
            JE_SAAS_FPGL.setStr("YH_JBKHZH", JE_SAAS_YH.getStr("YH_JBKHZH"));
            JE_SAAS_FPGL.setStr("YH_ZCCSDZ", JE_SAAS_YH.getStr("YH_ZCCSDZ"));
            JE_SAAS_FPGL.setStr("YH_ZCGDDH", JE_SAAS_YH.getStr("YH_ZCGDDH"));
            JE_SAAS_FPGL.setStr("YH_FPYJDZ", JE_SAAS_YH.getStr("YH_FPYJDZ"));
            JE_SAAS_FPGL.setStr("YH_YZBM", JE_SAAS_YH.getStr("YH_YZBM"));
            JE_SAAS_FPGL.setStr("YH_KPXX_CODE", JE_SAAS_YH.getStr("YH_KPXX_CODE"));
            JE_SAAS_FPGL.setStr("YH_KPXX_NAME", JE_SAAS_YH.getStr("YH_KPXX_NAME"));
        }

        JE_SAAS_FPGL.setStr("FPGL_KPJE", kpje);
        // New records start with status code "01" and its matching name.
        JE_SAAS_FPGL.setStr("FPGL_FPZT_CODE", "01");
        JE_SAAS_FPGL.setStr("FPGL_FPZT_NAME", "申请中");

        // The returned bean carries the generated JE_SAAS_FPGL_ID, which the next statement needs,
        // so the insert must come first.
        JE_SAAS_FPGL = this.serviceTemplate.insert(JE_SAAS_FPGL);

        // ids is a comma list of JE_CORE_ORDER ids; replaceAll turns "a,b" into in ('a','b'), so
        // each listed order points at the new record.
        this.pcServiceTemplate.executeSql("update JE_CORE_ORDER set JE_SAAS_FPGL_ID = '" + JE_SAAS_FPGL.getStr("JE_SAAS_FPGL_ID") + "' where JE_CORE_ORDER_ID in ('" + ids.replaceAll(",", "','") + "')");

        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/deleteInvoice", method = RequestMethod.POST)
    @ResponseBody
    public void deleteInvoice(MethodArgument param) {
        String strData = param.getStrData();

        String ids = param.getIds();

        // ids is compared as one whole value, so it must hold a single JE_SAAS_FPGL_ID; "a,b"
        // would match no order. Only the order links are cleared, and the JE_SAAS_FPGL row itself
        // is kept.
        this.pcServiceTemplate.executeSql("update JE_CORE_ORDER set JE_SAAS_FPGL_ID = '' where JE_SAAS_FPGL_ID = ('" + ids + "')");

        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 充值
     *
     * @param param
     */
    @RequestMapping(value = "/rechargeable", method = RequestMethod.POST)
    @ResponseBody
    public void rechargeable(MethodArgument param) {

        EndUser loginUser = SecurityUserHolder.getCurrentUser();

        HttpServletRequest request = param.getRequest();

        // An absent dxts counts as 0; a non-numeric one makes Integer.parseInt throw before any
        // update runs.
        int dxts = Integer.parseInt(StringUtil.getDefaultValue(request.getParameter("dxts"), "0"));


        String zhId = param.getZhId();

        String strData = param.getStrData();

        String ids = param.getIds();

        // Marks the JE_SAAS_DXDC row with the current username, today's date and status code '02'.
        this.pcServiceTemplate.executeSql("update JE_SAAS_DXDC set DXDC_CZR = '" + loginUser.getUsername() + "' , DXDC_CZSJ = '" + DateUtils.formatDate(new Date()) + "' , DXDC_DXDCZT_CODE = '02' where JE_SAAS_DXDC_ID = '" + ids + "'");

        // The addition is done in SQL against the stored YH_SYDXTS, so the balance grows by dxts
        // from its current database value rather than being overwritten. zhId comes from
        // MethodArgument, not from the JE_SAAS_DXDC row.
        this.pcServiceTemplate.executeSql("update JE_SAAS_YH set YH_SYDXTS = YH_SYDXTS + " + dxts + " where JE_SAAS_YH_ID = '" + zhId + "'");

        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }
}
