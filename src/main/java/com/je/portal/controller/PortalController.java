/*
 * Limits the portal list to portals the current user may see, and supplies push counts and
 * current-user info for the portal page. On init-system loads, load appends a visibility clause
 * built from the user's department, ROLE-type roles and sentries. In SaaS mode, for non-SaaS
 * users, it further limits results to enabled portals granted to the tenant's products. It then
 * hands off to the inherited load. The other two endpoints delegate to PortalManager for the
 * current user.
 */
package com.je.portal.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.push.PushAct;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.portal.vo.PushActVo;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.model.Sentry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/portal/portal")
public class PortalController extends AbstractDynaController {

    @Autowired
    private PortalManager portalManager;

    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void load(MethodArgument param) {
        // Filtering is applied only when getInitSys is true. Otherwise the inherited load runs
        // with the request's own where clause.
        if (param.getInitSys()) {
            EndUser endUser = SecurityUserHolder.getCurrentUser();
            String deptId = endUser.getDeptId();
            StringBuffer permSql = new StringBuffer();
            // A portal is visible when PROTAL_GG_CODE is 1 or one of its id lists contains a value
            // of the user's. For department D1, one ROLE role R1 and sentry S1, the clause becomes
            // AND (PROTAL_GG_CODE='1' OR (PROTAL_DEPARTMENT_ID LIKE '%D1%'  OR PROTAL_ROLE_ID LIKE
            // '%R1%' OR PROTAL_SENTRY_ID LIKE '%S1%')).
            permSql.append(" AND (PROTAL_GG_CODE='1' OR (PROTAL_DEPARTMENT_ID LIKE '%" + deptId + "%' ");
            Set<Role> roles = endUser.getRoles();
            for (Role role : roles) {
                if ("ROLE".equals(role.getRoleType())) {
                    //判断是否是saas环境
                    String roleId = role.getRoleId();
                    // In SaaS mode, a non-SaaS user is matched by the base role id of each role
                    // instead of its own role id.
                    if (WebUtils.isSaas() && !endUser.getSaas()){
                        roleId = role.getBaseRoleId();
                    }
                    permSql.append(" OR PROTAL_ROLE_ID LIKE '%" + roleId + "%'");
                }
            }
            for (Sentry sentry : endUser.getSentrys()) {
                permSql.append(" OR PROTAL_SENTRY_ID LIKE '%" + sentry.getSentryId() + "%'");
            }
            permSql.append("))");
            String whereSql = param.getWhereSql();
            whereSql += permSql;
            //当是在saas环境下并且当前用户不是saas用户时
            if (WebUtils.isSaas() && !endUser.getSaas()) {
                // Fetches the product rows linked to tenant users that carry this user's JTGS id,
                // narrowed further by WebUtils.getCpYhWhere.
                List<DynaBean> cps = serviceTemplate.selectList("JE_SAAS_CP", " and JE_SAAS_CP_ID IN (SELECT JE_SAAS_CP_ID FROM JE_SAAS_CPYH WHERE 1=1 " + WebUtils.getCpYhWhere() + " AND JE_SAAS_YH_ID IN (SELECT JE_SAAS_YH_ID FROM JE_SAAS_YH WHERE SY_JTGSID='" + endUser.getJtgsId() + "'))", "JE_SAAS_CP_ID,CP_PORTAL_ID");
                //再加上租户的可用门户
                Set<String> portalIds = new HashSet<>();
                for (DynaBean cp : cps) {
                    // CP_PORTAL_ID holds comma-separated portal ids. The set merges duplicates
                    // across products, so products with A,B and B,C give A, B and C.
                    String portalIdStr = cp.getStr("CP_PORTAL_ID", "");
                    if (StringUtil.isNotEmpty(portalIdStr)) {
                        for (String pi : portalIdStr.split(",")) {
                            portalIds.add(pi);
                        }
                    }
                }
                // This adds to the permission clause rather than replacing it. The portal must
                // also have PROTAL_QY_CODE 1 and be one of the collected ids.
                whereSql += " AND PROTAL_QY_CODE='1' AND JE_CORE_PROTAL_ID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(portalIds)) + ")";
            }
            DynaBean dynaBean = param.getDynaBean();
            dynaBean.set("$WHERE$", whereSql);
        }
        super.load(param);
    }

    /**
     * 加载各推送类型的数量
     *
     * @param param
     */
    @RequestMapping(value = "/getPortalNum", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getPortalNum(MethodArgument param) {
        HttpServletRequest request = param.getRequest();

        EndUser endUser = SecurityUserHolder.getCurrentUser();
        String pushTypes = request.getParameter("pushTypes");
        // pushTypes is a comma-separated list. Each type is paired by index with PushAct.NUM, so
        // a,b sends two types and two NUM actions.
        String[] pushTypeArrays = pushTypes.split(",");
        String[] pushActArrays = new String[pushTypeArrays.length];
        for (int i = 0; i < pushActArrays.length; i++) {
            pushActArrays[i] = PushAct.NUM;
        }
        List<PushActVo> pushActVos = portalManager.getPushInfo(endUser.getUserId(), pushTypeArrays, pushActArrays);
        toWrite(jsonAssist.buildListPageJson(new Long(pushActVos.size()), pushActVos, new String[]{}, false), param.getRequest(), param.getResponse());
    }

    /**
     * 获取当前登录用户的所有信息
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/getCurrentInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getCurrentInfo(HttpServletRequest request, HttpServletResponse response) {
        // Asks PortalManager for the current user's info across six fixed categories, passing
        // true, and wraps the result as a success response.
        JSONObject returnObj = portalManager.getCurrentInfo(SecurityUserHolder.getCurrentUser(), new String[]{"submit", "round", "entrust", "work", "calendar", "email"}, true);
        toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), request, response);
    }
}
