/*
 * Exposes POST endpoints under /je/wx/wxCp that link system users to WeChat ids, move departments
 * and users between WeChat and the system tables, send news items, invite, enable or disable
 * users, and check records before deletion or invitation. Each handler reads request parameters,
 * calls the injected WxCpManager (or serviceTemplate for direct table reads), then writes one JSON
 * success or failure body through the inherited toWrite and jsonBuilder. Handlers that catch
 * WxErrorException call wxCpManager.init() before the real operation, except the invite handler.
 * Each caught failure goes through WxCpUtil.formatError to build the returned message. The
 * controller keeps no state of its own beyond the manager reference.
 */
package com.je.wx.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.util.WxCpUtil;
import com.je.wx.service.WxCpManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.exception.WxErrorException;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/wx/wxCp")
public class WxCpController extends AbstractDynaController {

    /**
     * The single service every WeChat operation here is delegated to; its init() is called per
     * request rather than once for the controller.
     */
    @Autowired
    private WxCpManager wxCpManager;

    /**
     * 按微信id查询绑定的用户id
     *
     * @param param
     */
    @RequestMapping(value = "/getDdId", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getWxId(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String wxid = request.getParameter("wxid");
        // The result is concatenated between quotes into the JSON payload, so a null result from
        // the manager is written as the quoted text null.
        String userid = wxCpManager.getDdAtUser(wxid);
        // Success is returned whatever the lookup found; the caller must inspect the returned id
        // to know whether a binding exists.
        toWrite(jsonBuilder.returnSuccessJson("\"" + userid + "\""), param.getRequest(), param.getResponse());
    }

    /**
     * 绑定或修改微信用户id
     *
     * @param param
     * @throws WxErrorException
     */
    @RequestMapping(value = "/bindUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void bindUser(MethodArgument param) throws WxErrorException {
        HttpServletRequest request = param.getRequest();
        String wxid = request.getParameter("wxid");
        String userid = request.getParameter("userid");
        String msg = "";
        // wxid is checked before userid, so when both are missing only the wxid message comes
        // back; StringUtils.isEmpty treats an absent parameter (null) the same as an empty one.
        if (StringUtils.isEmpty(wxid)) {
            msg = "微信id不能为空";
            toWrite(jsonBuilder.returnFailureJson("\"" + msg + "\""), param.getRequest(), param.getResponse());
        } else if (StringUtils.isEmpty(userid)) {
            msg = "用户id不能为空";
            toWrite(jsonBuilder.returnFailureJson("\"" + msg + "\""), param.getRequest(), param.getResponse());
        } else {
            // Reached only with both ids non-empty; msg is still empty here, so both outcomes send
            // an empty quoted message and the client must rely on the success flag alone.
            Boolean b = wxCpManager.bindDdAtUser(wxid, userid);
            if (b) {
                toWrite(jsonBuilder.returnSuccessJson("\"" + msg + "\""), param.getRequest(), param.getResponse());
            } else {
                toWrite(jsonBuilder.returnFailureJson("\"" + msg + "\""), param.getRequest(), param.getResponse());
            }
        }
    }

    /**
     * 融合 系统的部门人员到微信的部门人员里，并添加到系统中
     *
     * @param param
     */
    @RequestMapping(value = "/initSysDeptUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void initSysDeptUser(MethodArgument param) {
        // The no-argument overload is used here, while initSysOneDeptUser passes a deptSql filter;
        // no exception is caught, so any failure escapes the handler without a JSON body being
        // written.
        wxCpManager.implSysDeptUser();
        toWrite(jsonBuilder.returnSuccessJson("\"初始化成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 融合系统的部门人员到微信的部门，并添加到系统中
     *
     * @param param
     */
    @RequestMapping(value = "/initSysOneDeptUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void initSysOneDeptUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String deptSql = request.getParameter("deptSql");
        // deptSql is forwarded exactly as received and is null when the request omits it.
        wxCpManager.implSysDeptUser(deptSql);
        toWrite(jsonBuilder.returnSuccessJson("\"人员同步成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 同步微信部门人员数据到系统中
     *
     * @param param
     */
    @RequestMapping(value = "/initDeptUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void initDeptUser(MethodArgument param) {
        try {
            // init() has to complete before implWxDeptUser runs; a WxErrorException from either
            // call skips the success write and lands in the catch below.
            wxCpManager.init();
            wxCpManager.implWxDeptUser();
            toWrite(jsonBuilder.returnSuccessJson("\"初始化成功!\""), param.getRequest(), param.getResponse());
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            // The formatted text becomes the failure message; the full stack trace goes only to
            // standard error.
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 同步微信部门人员数据到系统中
     *
     * @param param
     */
    @RequestMapping(value = "/initOneDeptUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void initOneDeptUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        try {
            String deptSql = request.getParameter("deptSql");
            // Same init-then-import order as initDeptUser, narrowed by the caller's deptSql.
            wxCpManager.init();
            wxCpManager.implWxDeptUser(deptSql);
            toWrite(jsonBuilder.returnSuccessJson("\"人员同步成功!\""), param.getRequest(), param.getResponse());
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 自动挂接产品内的部门人员和微信接口用户信息数据
     *
     * @param param
     */
    @RequestMapping(value = "/syncDeptUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void syncDeptUser(MethodArgument param) {
        // Both filters are empty strings here, unlike syncDeptUser4Sql and syncOneDeptUser, which
        // pass their own conditions.
        wxCpManager.autoHook("", "");
        toWrite(jsonBuilder.returnSuccessJson("\"智能挂接成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 指定范围自动挂接产品内的部门人员和微信接口用户信息数据
     *
     * @param param
     */
    @RequestMapping(value = "/syncDeptUser4Sql", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void syncDeptUser4Sql(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String userSql = request.getParameter("userSql");
        String deptSql = request.getParameter("deptSql");
        // Note the argument order: department filter first, user filter second, the reverse of the
        // order they are read above.
        wxCpManager.autoHook(deptSql, userSql);
        toWrite(jsonBuilder.returnSuccessJson("\"智能挂接成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 自动挂接指定部门下的人员
     *
     * @param param
     */
    @RequestMapping(value = "/syncOneDeptUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void syncOneDeptUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String deptId = request.getParameter("deptId");
        // " AND 1!=1 " is a condition no row satisfies, so the department side selects nothing and
        // only users of the given department are hooked. deptId goes through escapeSql before
        // being quoted; for example deptId d01 yields " and JE_CP_DEPT_ID='d01' ".
        wxCpManager.autoHook(" AND 1!=1 ", " and JE_CP_DEPT_ID='" + StringUtil.escapeSql(deptId) + "' ");
        toWrite(jsonBuilder.returnSuccessJson("\"智能挂接成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 同步微信部门人员数据到系统中
     *
     * @param param
     */
    @RequestMapping(value = "/syncWxDeptUser", method = RequestMethod.POST)
    @ResponseBody
    public void syncWxDeptUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String deptSql = request.getParameter("deptSql");
        String userSql = request.getParameter("userSql");
        String deptId = request.getParameter("deptId");
        // returnObj is both input and output: syncType and an optional deptId go in, and
        // syncWxDeptUser may add error and errorType keys, which decide the response below.
        JSONObject returnObj = new JSONObject();
        try {
            wxCpManager.init();
            returnObj.put("syncType", "DEPT");
            if (StringUtil.isNotEmpty(deptId)) {
                returnObj.put("deptId", deptId);
            }
            List<DynaBean> depts = wxCpManager.syncWxDeptUser(deptSql, userSql, returnObj);
            // An error key holding an empty value counts as success, so only a non-empty error
            // text produces a failure response.
            if (returnObj.containsKey("error") && StringUtil.isNotEmpty(returnObj.getString("error"))) {
                String errorType = "";
                if (returnObj.containsKey("errorType")) {
                    errorType = returnObj.getString("errorType");
                }
                // Only errorType "userinfo" is passed through unchanged; any other value, or none,
                // is reported as "error". Either way the failure body is an object with errorType
                // and msg, where msg is the manager's error text.
                if ("userinfo".equals(errorType)) {
                    JSONObject obj = new JSONObject();
                    obj.put("errorType", "userinfo");
                    obj.put("msg", returnObj.getString("error"));
                    toWrite(jsonBuilder.returnFailureJson(obj.toString()), param.getRequest(), param.getResponse());
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("errorType", "error");
                    obj.put("msg", returnObj.getString("error"));
                    toWrite(jsonBuilder.returnFailureJson(obj.toString()), param.getRequest(), param.getResponse());
                }
            } else {
                // On success the synced beans are written as list-page JSON whose count is the
                // list size, so three returned departments give a count of 3.
                toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.buildListPageJson((long) depts.size(), depts, false)), param.getRequest(), param.getResponse());
            }
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            // WeChat API failures use the same errorType/msg shape as manager-reported errors,
            // always with errorType "error", so the client can handle both with one branch.
            JSONObject obj = new JSONObject();
            obj.put("errorType", "error");
            obj.put("msg", error);
            toWrite(jsonBuilder.returnFailureJson(obj.toString()), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 同步微信人员数据到系统中
     *
     * @param param
     */
    @RequestMapping(value = "/syncWxUser", method = RequestMethod.POST)
    @ResponseBody
    public void syncWxUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String userSql = request.getParameter("userSql");
        JSONObject returnObj = new JSONObject();
        try {
            wxCpManager.init();
            returnObj.put("syncType", "USER");
            // The department filter matches no rows, so only the userSql side produces records.
            // syncType is USER and no deptId is set, which is what separates this call from
            // syncWxDeptUser.
            List<DynaBean> users = wxCpManager.syncWxDeptUser(" AND 1!=1", userSql, returnObj);
            if (returnObj.containsKey("error") && StringUtil.isNotEmpty(returnObj.getString("error"))) {
                String errorType = "";
                if (returnObj.containsKey("errorType")) {
                    errorType = returnObj.getString("errorType");
                }
                if ("userinfo".equals(errorType)) {
                    JSONObject obj = new JSONObject();
                    obj.put("errorType", "userinfo");
                    obj.put("msg", returnObj.getString("error"));
                    toWrite(jsonBuilder.returnFailureJson(obj.toString()), param.getRequest(), param.getResponse());
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("errorType", "error");
                    obj.put("msg", returnObj.getString("error"));
                    toWrite(jsonBuilder.returnFailureJson(obj.toString()), param.getRequest(), param.getResponse());
                }
            } else {
                toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.buildListPageJson((long) users.size(), users, false)), param.getRequest(), param.getResponse());
            }
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            JSONObject obj = new JSONObject();
            obj.put("errorType", "error");
            obj.put("msg", error);
            toWrite(jsonBuilder.returnFailureJson(obj.toString()), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 根据导入sql参数导入微信部门人员数据到系统中
     *
     * @param param
     */
    @RequestMapping(value = "/implDeptUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void implDeptUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String deptSql = request.getParameter("deptSql");
        try {
            wxCpManager.init();
            // Same init-then-import sequence as initOneDeptUser; only the success text differs.
            wxCpManager.implWxDeptUser(deptSql);
            toWrite(jsonBuilder.returnSuccessJson("\"导入成功!\""), param.getRequest(), param.getResponse());
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }


    /**
     * 微信发送消息
     *
     * @param param
     */
    @RequestMapping(value = "/doSendMsg", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSendMsg(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String newsId = request.getParameter("newsId");
        // newsId is looked up by primary key in JE_CP_NEWS, and the bean is handed to doSend as
        // returned.
        DynaBean newsBean = serviceTemplate.selectOneByPk("JE_CP_NEWS", newsId);
        wxCpManager.doSend(newsBean);
        // Success is written whenever doSend returns; nothing here catches an exception from the
        // lookup or the send.
        toWrite(jsonBuilder.returnSuccessJson("\"发送成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * 用户在微信中的邀请激活
     *
     * @param param
     */
    @RequestMapping(value = "/yqUsers", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void yqUsers(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String userSql = request.getParameter("userSql");
        try {
            // Unlike the other WeChat handlers, init() is not called before this operation; a
            // WxErrorException still becomes a formatted failure message.
            wxCpManager.doYq(userSql);
            toWrite(jsonBuilder.returnSuccessJson("\"邀请成功!\""), param.getRequest(), param.getResponse());
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 根据选中人员按钮启用用户
     *
     * @param param
     */
    @RequestMapping(value = "/doEnableUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doEnableUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String userIds = request.getParameter("userIds");
        try {
            wxCpManager.init();
            // true enables the users; doDisableUser calls the same method with false, so both
            // share one code path in the manager.
            wxCpManager.doEnableUser(userIds, true);
            toWrite(jsonBuilder.returnSuccessJson("\"用户启用成功!\""), param.getRequest(), param.getResponse());
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 根据选中人员按钮禁用用户
     *
     * @param param
     */
    @RequestMapping(value = "/doDisableUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doDisableUser(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String userIds = request.getParameter("userIds");
        try {
            wxCpManager.init();
            // Mirror of doEnableUser with the flag set to false; the init-first order and error
            // handling are identical.
            wxCpManager.doEnableUser(userIds, false);
            toWrite(jsonBuilder.returnSuccessJson("\"用户禁用成功!\""), param.getRequest(), param.getResponse());
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 删除前检查
     *
     * @param param
     */
    @RequestMapping(value = "/checkDelete", method = RequestMethod.POST)
    @ResponseBody
    public void checkDelete(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // The ids come from MethodArgument itself rather than a named request parameter, while
        // type is read from the request.
        String ids = param.getIds();
        String type = request.getParameter("type");
        String error = wxCpManager.doCheckDelete(type, ids);
        // A non-empty message from doCheckDelete means the delete must not proceed; otherwise a
        // success response is written with the empty message.
        if (StringUtil.isNotEmpty(error)) {
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 检查用户必填项是否完善
     *
     * @param param
     */
    @RequestMapping(value = "/checkUserInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void checkUserInfo(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String userIds = request.getParameter("userIds");
        // userIds is split on commas and turned into an IN list by buildArrayToString;
        // WebUtils.getJtgsSql() is appended as a further condition on the same query. For example
        // "u1,u2" yields an IN over two ids.
        List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CP_USER", " AND JE_CP_USER_ID IN (" + StringUtil.buildArrayToString(userIds.split(",")) + ")" + WebUtils.getJtgsSql());

        List<String> emptyPhoneUsers = new ArrayList<String>();
        List<String> emptyEmailUsers = new ArrayList<String>();
        // Each user is checked for phone and email independently, so one user can appear in both
        // lists.
        for (DynaBean sysUser : sysUsers) {
            String userName = sysUser.getStr("USER_NAME");
            String phone = sysUser.getStr("USER_SJ");
            String email = sysUser.getStr("USER_EMAIL");
            if (StringUtil.isEmpty(phone)) {
                emptyPhoneUsers.add(userName);
            }
            if (StringUtil.isEmpty(email)) {
                emptyEmailUsers.add(userName);
            }
        }
        // The email part comes before the phone part, and each ends with a comma. For example, U1
        // lacking an email and U2 lacking a phone gives "...<br/>【U1】邮箱信息为空,【U2】手机信息为空,".
        if (emptyPhoneUsers.size() > 0 || emptyEmailUsers.size() > 0) {
            String emailErr = "";
            if (emptyEmailUsers.size() > 0) {
                emailErr = "【" + StringUtil.buildSplitString(ArrayUtils.getArray(emptyEmailUsers), ",") + "】邮箱信息为空,";
            }
            String phoneErr = "";
            if (emptyPhoneUsers.size() > 0) {
                phoneErr = "【" + StringUtil.buildSplitString(ArrayUtils.getArray(emptyPhoneUsers), ",") + "】手机信息为空,";
            }
            toWrite(jsonBuilder.returnFailureJson("\"信息未完善,请继续完善。<br/>" + emailErr + phoneErr + "\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 查询是否有可邀请人员
     *
     * @param param
     */
    @RequestMapping(value = "/checkNowUser", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void checkNowUser(MethodArgument param) {
        // Counts JE_CP_USER rows whose USER_JR_CODE is '3' or '4' under the same getJtgsSql
        // condition; any match at all makes the response a success.
        long count = serviceTemplate.selectCount("JE_CP_USER", " AND USER_JR_CODE IN ('4','3') " + WebUtils.getJtgsSql());
        if (count > 0) {
            toWrite(jsonBuilder.returnSuccessJson("\"有未激活人员!\""), param.getRequest(), param.getResponse());
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"没有可以邀请的人员!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * 同步用户状态
     *
     * @param param
     */
    @RequestMapping(value = "/syncUsers", method = RequestMethod.POST)
    @ResponseBody
    public void syncUsers(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String userIds = request.getParameter("userIds");
        try {
            wxCpManager.init();
            // userIds is forwarded as the raw string, and the returned beans are written in
            // list-page form with their count, as in syncWxDeptUser.
            List<DynaBean> users = wxCpManager.syncUserStatus(userIds);
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.buildListPageJson((long) users.size(), users, false)), param.getRequest(), param.getResponse());
        } catch (WxErrorException e) {
            String errorInfoStr = e.getMessage();
            String error = WxCpUtil.formatError(errorInfoStr);
            e.printStackTrace();
            toWrite(jsonBuilder.returnFailureJson("\"" + error + "\""), param.getRequest(), param.getResponse());
        }
    }
}
