/*
 * Handles licence authorization and reports the stored licence details. Online authorization posts
 * the anti-counterfeit code and authorization code to a remote licence service and, on success,
 * downloads the returned file to a fixed licence path. Offline authorization copies an uploaded
 * document to that same path and then deletes the upload. getAuthInfo reads a Base64-encoded JSON
 * record from one fixed table-column row and maps its short keys to named fields for the client.
 */
package com.je.config.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.je.config.service.SysModeManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.util.HttpUtils;
import com.je.core.util.bean.DynaBean;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 版权信息控制器
 */
@Controller
@RequestMapping(value = "/je/sysConfig/sysMode")
public class SysModeController extends AbstractDynaController {
    @Autowired
    private SysModeManager sysModeManager;

    @RequestMapping(value = "/onlineAuthorize", method = RequestMethod.POST)
    @ResponseBody
    public void onlineAuthorize(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        //防伪码
        String VERIFY_UNIQUECODE = request.getParameter("VERIFY_UNIQUECODE");
        //授权码
        String VERIFY_PRIVATE_KEY = request.getParameter("VERIFY_PRIVATE_KEY");

        // Both codes are sent as the posted form values; the response body is expected to be JSON
        // text.
        Map<String, String> map = new HashMap<>();
        map.put("VERIFY_UNIQUECODE", VERIFY_UNIQUECODE);
        map.put("VERIFY_PRIVATE_KEY", VERIFY_PRIVATE_KEY);
        String license = HttpUtils.post("https://license.example/je/product/paas/clientCopyright/getLicense", map);
        // The reply is parsed as a JSON object: its success flag selects the branch and its obj
        // field holds the location of the licence file.
        JSONObject jsonObject = JSON.parseObject(license);
        //判断授权码、防伪码是否正确，如果出错，回复非法授权
        Boolean success = jsonObject.getBoolean("success");
        if (success) {
            String address = jsonObject.getString("obj");//服务器上授权码地址
            // The downloaded file goes to the same fixed licence path that offLineAuthorize
            // writes.
            jeFileManager.downloadFile(address, "/JE/data/config/je.license",JEFileType.PLATFORM);
            toWrite(jsonBuilder.returnSuccessJson("\"授权成功！\""), request, response);
        } else {
            //非法授权，请重新输入
            toWrite(jsonBuilder.returnSuccessJson("\"授权码或秘钥错误请重新输入！\""), request, response);
        }
    }

    @RequestMapping(value = "/offLineAuthorize", method = RequestMethod.POST)
    @ResponseBody
    public void offLineAuthorize(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String address = request.getParameter("DOCUMENT_ADDRESS");
        // The address is looked up in JE_CORE_DOCUMENT to get the stored document record, which is
        // copied to the licence path and then deleted.
        DynaBean doc=documentManager.getDocInfo(address,"JE_CORE_DOCUMENT");
        jeFileManager.copyFile(doc,"/JE/data/config/je.license",JEFileType.PLATFORM);
        jeFileManager.deleteFile(doc);
        toWrite(jsonBuilder.returnFailureJson("\"授权成功!\""), request, response);
    }

    @RequestMapping(value = "/getAuthInfo", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getAuthInfo(MethodArgument param) {
        // Only TABLECOLUMN_REMARK is read from one fixed row; when that row is absent the reply
        // carries just auth set to "1".
        DynaBean resource = serviceTemplate.selectOne("JE_CORE_TABLECOLUMN", " AND JE_CORE_TABLECOLUMN_ID='402881e53f004304013f0082d40100d0'", "TABLECOLUMN_REMARK");
        DynaBean bean = new DynaBean();
        if (resource == null) {
            bean.setStr("auth", "1");
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(bean)), param.getRequest(), param.getResponse());
            return;
        }
        // The remark is Base64 text that decodes to UTF-8 JSON; each single-letter key is copied
        // to a named field, e.g. key r becomes applicant, and a key absent from the JSON gives a
        // null field.
        byte[] info = Base64.getDecoder().decode(resource.getStr("TABLECOLUMN_REMARK"));
        JSONObject json = JSON.parseObject(new String(info, Charsets.UTF_8));
        bean.setStr("auth", "1");
        bean.setStr("applicant", json.getString("r"));
        bean.setStr("creatTime", json.getString("j"));
        bean.setStr("verifyTime", json.getString("n"));
        bean.setStr("tableNum", json.getString("e"));
        bean.setStr("funNum", json.getString("f"));
        bean.setStr("processNum", json.getString("h"));
        bean.setStr("userNum", json.getString("q"));
        bean.setStr("loadInfo", json.getString("b"));
        bean.setStr("topInfo", json.getString("a"));
        bean.setStr("companyInfo", json.getString("c"));
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(bean)), param.getRequest(), param.getResponse());
    }
}
