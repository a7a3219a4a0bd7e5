/*
 * Endpoints that manage the stored token of a JE_API_AUTH record chosen by the id request
 * parameter. genToken copies selected columns of the record into a map, has JwtManager create a
 * JWT from it and writes that token to AUTH_TOKEN; doClearToken sets AUTH_TOKEN to an empty
 * string. Both load the record before updating it and answer with a success or failure JSON
 * through toWrite, so an unknown id never reaches an UPDATE.
 */
package com.je.api.controller;

import com.je.api.service.JwtManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/api/api")
public class ApiController extends AbstractDynaController {

    private static Logger logger = LoggerFactory.getLogger(ApiController.class);

    @Resource
    private JwtManager jwtManager;

    @RequestMapping(value = "/doClearToken", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doClearToken(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String id = request.getParameter("id");
        // selectOneByPk yields null for an unknown id, which is answered with failure before any
        // SQL runs.
        DynaBean authBean = this.serviceTemplate.selectOneByPk("JE_API_AUTH", id);
        if (authBean == null) {
            toWrite(jsonBuilder.returnFailureJson("\"清空失败！\""), param.getRequest(), param.getResponse());
            return;
        }
        // The id is read back from the loaded record and escaped before going into the SQL; a
        // result of zero or less means no row changed and is reported as failure.
        long result = this.pcServiceTemplate.executeSql("UPDATE JE_API_AUTH SET AUTH_TOKEN='' WHERE JE_API_AUTH_ID='" + StringUtil.escapeSql(authBean.getStr("JE_API_AUTH_ID")) + "'");
        if (result <= 0) {
            toWrite(jsonBuilder.returnFailureJson("\"清空失败！\""), param.getRequest(), param.getResponse());
            return;
        }
        toWrite(jsonBuilder.returnSuccessJson("\"成功清空秘钥，现在可以重新生成！\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/genToken", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void genToken(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String id = request.getParameter("id");
        // An unknown id makes authBean null, which is answered with a failure JSON.
        DynaBean authBean = this.serviceTemplate.selectOneByPk("JE_API_AUTH", id);
        if (authBean == null) {
            toWrite(jsonBuilder.returnFailureJson("\"生成秘钥失败，请重试！\""), param.getRequest(), param.getResponse());
            return;
        }

        // The request id plus eight AUTH_ columns are what the JWT is built from, so changing this
        // set changes the token's content.
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("id", id);
        dataMap.put("AUTH_CSBM", authBean.getStr("AUTH_CSBM"));
        dataMap.put("AUTH_CSMC", authBean.getStr("AUTH_CSMC"));
        dataMap.put("AUTH_JKMC", authBean.getStr("AUTH_JKMC"));
        dataMap.put("AUTH_JKBM", authBean.getStr("AUTH_JKBM"));
        dataMap.put("AUTH_SYJKBB", authBean.getStr("AUTH_SYJKBB"));
        dataMap.put("AUTH_MRKDYCS", authBean.getStr("AUTH_MRKDYCS"));
        dataMap.put("AUTH_QSSJ", authBean.getStr("AUTH_QSSJ"));
        dataMap.put("AUTH_JZSJ", authBean.getStr("AUTH_JZSJ"));

        // Errors while creating the JWT or running the UPDATE are rethrown as a PlatformException
        // carrying the cause rather than answered with JSON, while an UPDATE that changes no row
        // still gets the failure JSON.
        try {
            String token = jwtManager.createJwt(dataMap);
            long result = this.pcServiceTemplate.executeSql("UPDATE JE_API_AUTH SET AUTH_TOKEN='" + StringUtil.escapeSql(token) + "' WHERE JE_API_AUTH_ID='" + StringUtil.escapeSql(authBean.getStr("JE_API_AUTH_ID")) + "'");
            if (result <= 0) {
                toWrite(jsonBuilder.returnFailureJson("\"生成秘钥失败，请重试！\""), param.getRequest(), param.getResponse());
                return;
            }
        } catch (Exception e) {
            throw new PlatformException("--------------------生成TOKEN失败，错误消息：" + e.getMessage() + "-------------------", PlatformExceptionEnum.JE_CORE_API_ERROR, e);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"生成秘钥成功！\""), param.getRequest(), param.getResponse());
    }


}
