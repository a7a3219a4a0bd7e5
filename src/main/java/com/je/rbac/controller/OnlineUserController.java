/*
 * Lists the users who are online in the caller's tenant (ZhId) and records or checks login logs.
 * load narrows the generic paged query to the user ids that dwrManager reports online, and in SaaS
 * mode to the caller's ZHID. It then uses buildUserData to add, to each row, the user's earliest
 * login time today from JE_SYS_LOGINLOG and how long ago that was. doLoginLog and doCheckLoginLog
 * hand the work to loginService and answer with a success JSON.
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.security.service.LoginService;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DwrManager;
import com.je.rbac.model.EndUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

@Controller
@RequestMapping(value = "/je/rbac/onLineUser")
public class OnlineUserController extends AbstractDynaController {

    @Autowired
    private DwrManager  dwrManager;

    @Autowired
    private LoginService loginService;

    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST)
    public @ResponseBody void load(MethodArgument param) {
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        String sort = param.getSort();
        String orderSql = param.getOrderSql();
        String useOrderSql = param.getUseOrderSql();
        String queryColumns = param.getQueryColumns();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        int limit = param.getLimit();
        int start = param.getStart();

        // These online user ids become the IN list below, so rows of users not online are filtered
        // out.
        Set<String> userIds = dwrManager.getOnlineUser(currentUser.getZhId());

        // The restriction is appended to whatever where clause the caller sent, so client filters
        // still apply inside the online set.
        whereSql += " AND USERID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(userIds)) + ")";
        if (WebUtils.isSaas()) {
            // In SaaS mode the rows are also pinned to the current user's tenant column.
            whereSql += " AND ZHID='" + currentUser.getZhId() + "'";
        }

        dynaBean.set("$WHERE$", whereSql);

        String order = dynaBeanTemplate.buildOrderSql(sort, orderSql, useOrderSql);
        dynaBean.set("$ORDER$", order);

        if (StringUtil.isNotEmpty(queryColumns)) {
            dynaBean.set("$QUERY_FIELDS$", queryColumns);
        }

        ArrayList<DynaBean> list;
        // A limit of -1 means no paging: every matching row is fetched, and start is ignored.
        if (limit == -1) {
            list = serviceTemplate.selectList(dynaBean);
        } else {
            list = serviceTemplate.selectList(dynaBean, start, limit);
        }

        Map<String, Date> userInfos = buildUserData(list);
        Long count = dynaBean.getLong("$A_COUNT$");

        // CREATETIME holds the first login time of today, CREATEUSER the online duration
        for(DynaBean bean : list){
            // Each row is matched to the map by its USERID value; rows whose user has no login
            // today get no entry.
            Date date = userInfos.get(bean.getStr("USERID"));
            if(date != null){
                bean.set("CREATETIME" , DateUtils.formatDateTime(date));
                // The duration is milliseconds since the first login today, e.g. a first login at
                // 08:00 read at 10:30 gives 9,000,000 ms, which getTimeDescByMS turns into text.
                Long duration = System.currentTimeMillis() - date.getTime();
                bean.set("CREATEUSER" , DateUtils.getTimeDescByMS(duration));
            }else{
                // Without a login record today, both fields get the same fixed placeholder text.
                bean.set("CREATETIME" , "未知");
                bean.set("CREATEUSER" , "未知");
            }
        }

        String strData = jsonBuilder.buildListPageJson(count, list, true);
        toWrite(strData, param.getRequest(), param.getResponse());
    }

    /**
     * Runs one grouped query over today's login log, taking today's date from the server clock as
     * yyyy-MM-dd. It takes the earliest LOGINLOG_DLSJ for each USERID in the given rows and maps
     * user id to that time, parsed as a Date.
     */
    private Map<String , Date> buildUserData(List<DynaBean> users){
        Map<String , Date> userDateInfos = new HashMap<>();
        List<Map> userDatas = serviceTemplate.queryMapBySql("SELECT LOGINLOG_DLR_ID,MIN(LOGINLOG_DLSJ) AS LOGINLOG_DLSJ FROM JE_SYS_LOGINLOG WHERE " +
                "LOGINLOG_DLRQ='"+new SimpleDateFormat("yyyy-MM-dd").format(new Date())+"' and LOGINLOG_DLR_ID IN ("+StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(users, "USERID"))+") GROUP BY LOGINLOG_DLR_ID");
        for(Map obj : userDatas){
            // Concatenating with "" turns the column values into strings whatever type the driver
            // returns.
            String userId = obj.get("LOGINLOG_DLR_ID") + "";
            String dlSj = obj.get("LOGINLOG_DLSJ") + "";
            if(StringUtil.isNotEmpty(dlSj)){
                // The time text must match yyyy-MM-dd HH:mm:ss to be parsed.
                userDateInfos.put(userId , DateUtils.getDate(dlSj , "yyyy-MM-dd HH:mm:ss"));
            }
        }
        return userDateInfos;
    }

    // Records a login log entry for the current user with the given login type
    @ResponseBody
    @RequestMapping(value = "/doLoginLog" , method = RequestMethod.POST , produces = "application/json; charset=utf-8")
    public void doLoginLog(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        JSONObject loginInfo = new JSONObject();
        // The loginType request parameter is passed unchanged inside a JSON object, which is all
        // loginService receives besides the user.
        String loginType = request.getParameter("loginType");
        loginInfo.put("loginType" , loginType);
        loginService.doLoginLog(currentUser,loginInfo);
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    /**
     * No HTTP method is set, so any method reaches this check; it reports success once
     * loginService.doCheckLoginLog returns.
     */
    @RequestMapping(value = "/doCheckLoginLog", produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    void doCheckLoginLog(MethodArgument param) {
        loginService.doCheckLoginLog();
        toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
    }

}
