/*
 * Serves the developer portal page with three responses. The first is a list of frequently used
 * configuration menus with icons, plus a subset that also shows item counts. The second lists
 * users holding an enabled developer role. The third is a log of developer actions, filtered by
 * user when a userId is given. Menu rows are fetched by fixed ids and matched to fixed codes, so
 * the two code arrays decide which menus appear and in what order. Responses are written through
 * the inherited toWrite and dynaManager.load rather than returned.
 */
package com.je.portal.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/portal/developPortal")
public class DevelopPortalController extends AbstractDynaController {

    @Autowired
    private DevelopLogManager developLogManager;

    /**
     * 查询常用功能菜单
     *
     * @param param
     */
    @RequestMapping(value = "/getMenuInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getMenuInfo(MethodArgument param) {
        // Codes shown with a count. Their order here is the order of the menuNum array, and each
        // count comes from DevelopLogManager.getMenuNum.
        String[] numMenuCodes = new String[]{ //展示数量的菜单
                "SYS_TABLE",
                "SYS_MENU",
                "FUNCCFG_SUBSYSTEM",
                "JE_CORE_DICTIONARY",
                "JE_CORE_PROCESSINFO",
                "JE_CORE_CHARTS",
                "JE_SYS_TIMEDTASK"
        };
        // Codes for the quick-operation list. A code with no matching fetched menu is left out
        // without error.
        String[] menuCodes = new String[]{ //常用操作
                "JE_CORE_DICTIONARY",
                "SYS_TABLE",
                "FUNCCFG_SUBSYSTEM",
                "SYS_MENU",
                "JE_CORE_PROCESSINFO",
                "JE_CORE_CHARTS",
                "JE_CORE_VPROCESSINSTANCE",
                "JE_CORE_DOCUMENT",
                "JE_REDIS_CACHE",
                "JE_CORE_EXCEPTION"
        };
        // Primary keys of the JE_CORE_MENU rows to fetch. A menu appears only if its id is here
        // and its derived code is in one of the code arrays above.
        String[] menuIds = new String[]{ //根据配置查询功能ID
                "fe8666a4-7d6f-4bb6-8d70-49d766c82c33",
                "c0eece32-ddc0-4a54-b896-29d5059738a2",
                "aa413989-2743-4fe5-87e1-8c822275038c",
                "fce20676-9807-402d-b528-243d65f3b87d",
                "baf3b212-407e-4b6e-ba36-dc6e056511c8",
                "e7e55568-5230-44fa-97e8-8b2a69bab035",
                "632556c3-ebc2-4bb0-8c22-6bb81e51f733",
                "Zvnnor8rbthmFWGbgmB",
                "ErxJZm3LmjGh5VcyAaP",
                "42ef7cd7-eba7-4366-ad98-7c925bb7fb48",
                "1ad27731-374e-4f57-8c3f-f43f33ff5630"
        };
        List<DynaBean> menus = serviceTemplate.selectList("JE_CORE_MENU", " AND JE_CORE_MENU_ID IN (" + StringUtil.buildArrayToString(menuIds) + ")", "JE_CORE_MENU_ID,MENU_MENUNAME,MENU_FONTICONCLS,MENU_FONTICONCOLOR,MENU_NODEINFO");
        Map<String, DynaBean> menuInfos = new HashMap<>();
        for (DynaBean menu : menus) {
            String nodeInfo = menu.getStr("MENU_NODEINFO");
            // Each menu is keyed by the text of MENU_NODEINFO before its first comma, or by the
            // whole text when there is no comma; for example SYS_TABLE,x yields SYS_TABLE. When
            // two menus yield the same code, only the one put last stays in the map.
            String[] configInfos = nodeInfo.split(",");
            String menuCode = nodeInfo;
            if (configInfos.length > 1) {
                menuCode = configInfos[0];
            }
            menuInfos.put(menuCode, menu);
        }

        JSONObject returnObj = new JSONObject();
        JSONArray menuLists = new JSONArray();
        JSONArray numMenuLists = new JSONArray();
        for (String menuCode : menuCodes) {
            DynaBean menu = menuInfos.get(menuCode);
            if (menu != null) {
                JSONObject menuObj = new JSONObject();
                menuObj.put("text", menu.getStr("MENU_MENUNAME"));
                menuObj.put("code", menuCode);
                menuObj.put("id", menu.getStr("JE_CORE_MENU_ID"));
                menuObj.put("iconCls", menu.getStr("MENU_FONTICONCLS"));
                menuObj.put("iconColor", menu.getStr("MENU_FONTICONCOLOR"));
                menuLists.add(menuObj);
            }
        }

        // Uses the same fields as the list above plus num, calling getMenuNum once for each menu
        // found.
        for (String menuCode : numMenuCodes) {
            DynaBean menu = menuInfos.get(menuCode);
            if (menu != null) {
                JSONObject menuObj = new JSONObject();
                menuObj.put("text", menu.getStr("MENU_MENUNAME"));
                menuObj.put("code", menuCode);
                menuObj.put("id", menu.getStr("JE_CORE_MENU_ID"));
                menuObj.put("iconCls", menu.getStr("MENU_FONTICONCLS"));
                menuObj.put("iconColor", menu.getStr("MENU_FONTICONCOLOR"));
                menuObj.put("num", developLogManager.getMenuNum(menuCode));
                numMenuLists.add(menuObj);
            }
        }
        returnObj.put("menu", menuLists);
        returnObj.put("menuNum", numMenuLists);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    /**
     * 查询开发人员列表
     *
     * @param param
     */
    @RequestMapping(value = "/getDevelopUsers", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getDevelopUsers(MethodArgument param) {
        // Selects enabled, valid users who belong to at least one enabled role of type ROLE
        // flagged DEVELOP. Results are ordered by department order, then by user order.
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND STATUS='1' AND VALID='1' AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE STATUS='1' AND ROLETYPE='ROLE' AND DEVELOP='1')) ORDER BY DEPTORDERINDEX ASC , USERORDER ASC");
        List<JSONTreeNode> nodes = new ArrayList<JSONTreeNode>();
        for (DynaBean user : users) {
            // Each user row becomes one JSONTreeNode, built from its id, name, code and icon
            // class, with USER and ROOT passed alongside.
            JSONTreeNode node = TreeUtil.buildTreeNode(user.getStr("USERID"), user.getStr("USERNAME"), user.getStr("USERCODE"), "", "USER", user.getStr("ICONCLS"), "ROOT");
            nodes.add(node);
        }
        // Nothing is paged in SQL; the full node count is sent as the total.
        toWrite(jsonAssist.buildListPageJson(new Long(nodes.size()), nodes, new String[]{
                "checked"
        }, false), param.getRequest(), param.getResponse());
    }

    /**
     * 查询开发人员日志记录
     *
     * @param param
     */
    @RequestMapping(value = "/loadDevelopUserLog", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadDevelopUserLog(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String tableCode = param.getTableCode();
        DynaBean dynaBean = param.getDynaBean();
        // Defaults to the developer log table when the request names none. The table is written
        // both to param and to the bean's $TABLE_CODE$.
        if (StringUtil.isEmpty(tableCode)) {
            tableCode = "JE_CORE_DEVELOPLOG";
            param.setTableCode(tableCode);
            dynaBean.set("$TABLE_CODE$", tableCode);
        }
        //用户Id
        String userId = request.getParameter("userId");
        String whereSql = param.getWhereSql();
        if (StringUtil.isNotEmpty(userId)) {
            // Backslashes are doubled and single quotes are doubled before the value is quoted, so
            // O'Neil becomes O''Neil inside the literal.
            whereSql += " AND DEVELOPLOG_USERID='" + userId.replace("\\", "\\\\").replace("'", "''") + "'";
        } else {
            // Without a userId, any incoming where clause is replaced by a blank, so the log is
            // loaded without a filter.
            whereSql = " ";
        }
        String orderSql = param.getOrderSql();
        if (StringUtil.isEmpty(orderSql)) {
            // Shows the newest entries first unless the request supplies its own order.
            orderSql = " ORDER BY SY_CREATETIME DESC";
        }
        // The same where and order clauses go into the bean and into param before dynaManager.load
        // runs.
        dynaBean.set("$WHERE$", whereSql);
        dynaBean.set("$ORDER$", orderSql);

        param.setOrderSql(orderSql);
        param.setWhereSql(whereSql);
        dynaManager.load(param);
    }
}
