/*
 * Records button clicks in the JE_CORE_BTNLOG table and answers a status ping. insertBtnLog builds
 * one INSERT from request parameters, the current user and the current date and time, then echoes
 * strData back. pushStatus shares a static call count and last-call time across all requests,
 * updates them under a class-level lock, and may end the process with System.exit.
 */
package com.je.core.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.StringUtil;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.rbac.model.EndUser;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/login/btnLog")
public class BtnLogController extends AbstractDynaController {

    /**
     * Static, so the count is shared by every instance and request in the JVM; pushStatus
     * increments it only on its first call.
     */
    private static final AtomicInteger count = new AtomicInteger(0);
    /**
     * Null until the first pushStatus call, and read and written only inside the synchronized
     * block.
     */
    private static Long lastTime;
    private static final long INTERVAL_TIME = 1800000; //间隔时间 30分钟
    private static final int TIMES = 5; //调用最大次数

    @RequestMapping(value = "/insertBtnLog",method = RequestMethod.POST)
    @ResponseBody
    public void insertBtnLog(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // Each request value passes through escapeSql before it is placed inside quotes in the SQL
        // text. strData does not, since it is only echoed back in the response.
        String btnTypeName = StringUtil.escapeSql(request.getParameter("btnTypeName"));
        String btnTypeCode = StringUtil.escapeSql(request.getParameter("btnTypeCode"));
        String btnNatureCode = StringUtil.escapeSql(request.getParameter("btnNatureCode"));
        String btnNatureName = StringUtil.escapeSql(request.getParameter("btnNatureName"));
        String strData = param.getStrData();
        String funcName = StringUtil.escapeSql(request.getParameter("funcName"));
        String btnName = StringUtil.escapeSql(request.getParameter("btnName"));
        String btnId = StringUtil.escapeSql(request.getParameter("btnId"));
        String funcId = StringUtil.escapeSql(param.getFuncId());
        String nowDate = DateUtils.formatDate(new Date());
        String nowTime = DateUtils.formatTime(new Date());
        EndUser user = SecurityUserHolder.getCurrentUser();

        // BTNLOG_ANMC stores funcName(btnName), for example Orders(Save). BTNLOG_DJCS comes from a
        // subquery that counts existing rows with the same btnId and adds one, so the third logged
        // click of a button stores 3.
        pcServiceTemplate.executeSql("insert into JE_CORE_BTNLOG " +
                "(JE_CORE_BTNLOG_ID," +
                "BTNLOG_BUTTONTYPE_NAME," +
                "BTNLOG_BUTTONTYPE_CODE," +
                "BTNLOG_BUTTONNATURE_NAME," +
                "BTNLOG_BUTTONNATURE_CODE," +
                "BTNLOG_ANMC," +
                "BTNLOG_ANID," +
                "BTNLOG_GNMC," +
                "BTNLOG_GNID," +
                "SY_CREATEUSERID," +
                "SY_CREATEUSERNAME," +
                "SY_JTGSID," +
                "SY_JTGSMC," +
                "SY_CREATETIME," +
                "BTNLOG_TJRQ," +
                "BTNLOG_DJCS) " +
                "values ('"+ JEUUID.uuid() +"'," +
                "'"+ btnTypeName +"'," +
                "'"+ btnTypeCode +"'," +
                "'"+ btnNatureName +"'," +
                "'"+ btnNatureCode +"'," +
                "'"+funcName+"("+ btnName +")'," +
                "'"+ btnId +"'," +
                "'"+ funcName +"'," +
                "'"+ funcId +"'," +
                "'"+ user.getUserId() +"'," +
                "'"+ user.getUsername() +"'," +
                "'"+ user.getJtgsId() +"'," +
                "'"+ user.getJtgsMc() +"'," +
                "'"+ nowTime +"'," +
                "'"+ nowDate +"'," +
                "((select count(*) from JE_CORE_BTNLOG where BTNLOG_ANID = '"+ btnId +"') + 1))");
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }
    @RequestMapping(value = "/pushStatus",method = RequestMethod.POST)
    @ResponseBody
    public void pushStatus(MethodArgument param) {
        boolean flag = false;
        // Locks on the class object so that reading and updating lastTime together with the count
        // is atomic across concurrent requests.
        synchronized (BtnLogController.class) {
            if (lastTime == null){
                lastTime = System.currentTimeMillis();
                count.incrementAndGet();
            } else {
                long currentTime = System.currentTimeMillis();
                long interval = currentTime - lastTime;
                // Example: a first call at minute 0 sets the count to 1. A call at minute 40 has
                // an interval above 30 minutes, but the count of 1 is below 5, so lastTime moves
                // to minute 40 and success is returned.
                if (interval > INTERVAL_TIME && count.get() >= TIMES) {
                    flag = true;
                } else {
                    lastTime = System.currentTimeMillis();
                }
            }
        }
        // 调用次数达到上限且距上次调用超过间隔时间时退出进程
        if (flag){
            System.exit(0);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"调用成功!\""), param.getRequest(), param.getResponse());
    }
}
