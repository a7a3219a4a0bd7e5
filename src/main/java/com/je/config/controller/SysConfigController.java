/*
 * Handles web requests that manage system configuration: rows of the JE_CORE_CONFIG table, system,
 * development and mode variables, the global CSS and JS settings, and platform files. Most write
 * paths follow the same order: persist the change through the inherited service templates or
 * SysConfigManager, then reload variables so later reads see the new values. Edits to config-table
 * rows also clear the back and front caches before that reload. Results are written straight to
 * the response as JSON success or failure envelopes through toWrite rather than returned. The read
 * endpoints merge variables from WebUtils with the front cache.
 */
package com.je.config.controller;

import com.je.cache.service.config.BackCacheManager;
import com.je.cache.service.config.FrontCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/sysConfig/sysConfig")
public class SysConfigController extends AbstractDynaController {

    /**
     * Persists variables and reloads them into memory; each write endpoint calls one of its load
     * methods after saving.
     */
    @Autowired
    private SysConfigManager sysConfigManager;

    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        String strData = param.getStrData();
        if (StringUtil.isNotEmpty(strData)) {
            // strData is a JSON array of objects and only each object's "sql" entry is used, e.g.
            // [{"sql":"..."},{"sql":"..."}] gives two statements in that order.
            List<Map> sqlMapList = jsonBuilder.fromJsonArray(strData);
            String[] updateSqls = new String[sqlMapList.size()];
            Map sqlMap;
            String sql;
            for (int i = 0; i < sqlMapList.size(); i++) {
                sqlMap = sqlMapList.get(i);
                sql = (String) sqlMap.get("sql");
                updateSqls[i] = sql;
            }
            // The reported count is the number of statements run, not the number of database rows
            // they changed; two entries give "2条记录被更新!", and an empty array "[]" passes the empty
            // check and reports 0.
            int rows = updateSqls.length;
            // Statements run one at a time in the order they appeared in the array.
            for (String s : updateSqls) {
                pcServiceTemplate.executeSql(s);
            }
            //清理缓存
            BackCacheManager.clearAllCache();
            FrontCacheManager.clearAllCache();
            //加载系统变量
            sysConfigManager.doLoadUserConfigVariables();
            // The message is wrapped in escaped quotes so it is embedded in the reply as a JSON
            // string value.
            strData = jsonAssist.buildReturnSuccessJson4Obj("\"" + rows + "条记录被更新!\"");
            toWrite(strData, param.getRequest(), param.getResponse());
        } else {
            // A null or empty strData gets a failure reply and nothing is executed or cleared.
            toWrite(jsonBuilder.returnFailureJson("\"传入修改信息为空!\""), param.getRequest(), param.getResponse());
        }
    }

    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String strData = param.getStrData();
        // Creation metadata is filled on the bean before the duplicate check, so the inserted row
        // already carries it.
        serviceTemplate.buildModelCreateInfo(dynaBean);

        // The save is rejected when any row already uses the same CONFIG_CODE; the code is passed
        // through escapeSql before it is placed in the query.
        List<Object> count = pcServiceTemplate.queryBySql(" select count(*) from JE_CORE_CONFIG where CONFIG_CODE='" + StringUtil.escapeSql(dynaBean.getStr("CONFIG_CODE")) + "'");
        if (count != null && count.size() > 0) {
            // The first element of the result holds the count; a null or empty result list skips
            // the check and the insert goes ahead.
            Integer counts = Integer.parseInt(count.iterator().next().toString());
            if (counts > 0) {
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"该变量名已经使用，请更换！\""), param.getRequest(), param.getResponse());
                return;
            }
        }
        DynaBean inserted = serviceTemplate.insert(dynaBean);
        //清理缓存
        BackCacheManager.clearAllCache();
        FrontCacheManager.clearAllCache();
        //加载系统变量
        sysConfigManager.doLoadUserConfigVariables();
        // The reply carries the inserted bean serialized as JSON.
        strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String strData = param.getStrData();
        serviceTemplate.buildModelModifyInfo(dynaBean);
        // Same uniqueness check as doSave but excluding the row being edited, so saving a record
        // with its own unchanged code is allowed while taking another row's code is refused.
        List<Object> count = pcServiceTemplate.queryBySql(" select count(*) from JE_CORE_CONFIG where CONFIG_CODE='" + StringUtil.escapeSql(dynaBean.getStr("CONFIG_CODE")) + "' and JE_CORE_CONFIG_ID!='" + StringUtil.escapeSql(dynaBean.getStr("JE_CORE_CONFIG_ID")) + "'");
        if (count != null && count.size() > 0) {
            Integer counts = Integer.parseInt(count.iterator().next().toString());
            if (counts > 0) {
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"该变量名已经使用，请更换！\""), param.getRequest(), param.getResponse());
                return;
            }
        }
        // Modify metadata was set above, before the check, so the update writes it together with
        // the edited fields.
        DynaBean updated = serviceTemplate.update(dynaBean);
        //清理缓存
        BackCacheManager.clearAllCache();
        FrontCacheManager.clearAllCache();
        //加载系统变量
        sysConfigManager.doLoadUserConfigVariables();
        strData = jsonBuilder.toJson(updated);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * 加载所有系统变量
     *
     * @param param
     */
    @RequestMapping(value = "/loadSysVariables", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadSysVariables(MethodArgument param) {
        // System variables are added first and front-cache values second, so on a shared key the
        // front-cache value wins; a null front cache leaves only the system variables.
        Map<String, Object> sysVars = WebUtils.getAllSysVar();
        Map<String, Object> frontVar = FrontCacheManager.getCacheValues();
        Map<String, Object> results = new HashMap<>();
        results.putAll(sysVars);
        if (frontVar != null) {
            results.putAll(frontVar);
        }
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(results)), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadLoginSysVariables", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadLoginSysVariables(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        Map sysVars = WebUtils.getAllSysVar();
        sysVars.putAll(FrontCacheManager.getCacheValues());
        Map login = new HashMap();
        // Only these keys reach the login page; a key found in neither source is still present in
        // the reply with a null value.
        String[] vars = {
                "JE_SYS_TITLE", "JE_SYS_COPYRIGHT",
                "JE_SYSMODE", "JE_ICON_VERSION",
                "WX_LOGIN_APPID", "WX_LOGIN_APPURL",
                "QQ_LOGIN_APPID", "QQ_LOGIN_APPURL"};
        for (String key : vars) {
            login.put(key, sysVars.get(key));
        }
        // Spring's WebUtils is written out in full because the imported WebUtils is a different
        // class; a loginUserCode cookie, when the browser sends one, is echoed back as
        // COOKIE_USERCODE.
        Cookie userCode = org.springframework.web.util.WebUtils.getCookie(request, "loginUserCode");
        if (null != userCode) {
            login.put("COOKIE_USERCODE", userCode.getValue());
        }
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(login)), request, param.getResponse());
    }

    /**
     * 供前端加载系统变量
     *
     * @param param
     */
    @RequestMapping(value = "/loadProVariables", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadProVariables(MethodArgument param) {
        // Returns only the front-cache values, without the system variables the other load
        // endpoints add.
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(FrontCacheManager.getCacheValues())), param.getRequest(), param.getResponse());
    }


    /**
     * 配置系统变量
     *
     * @param param
     */
    @RequestMapping(value = "/writeSysVariables", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void writeSysVariables(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean sysVariable = new DynaBean();
        // allFields is a comma-separated list of parameter names, e.g. "A,B" stores the values of
        // parameters A and B under those names; a field with no matching parameter is stored as
        // null.
        String[] allFields = request.getParameter("allFields").split(",");
        for (String fieldName : allFields) {
            sysVariable.set(fieldName, request.getParameter(fieldName));
        }
        // The field list is passed with the bean, and the reload that follows makes later reads
        // see the written values.
        sysConfigManager.doWriteSysConfigVariables(sysVariable, allFields);
        sysConfigManager.doLoadSysConfigVariables();
        // The reply is built from clone() of the written bean, with the fields listed below
        // removed before it is serialized.
        DynaBean returnVariable = sysVariable.clone();
        String[] excludeFields = new String[]{
                "JE_SYS_SAASHTML", "JE_SYS_SETTINGHTML",
                "JE_SYS_ENABLEDHTML", "JE_SYS_HOMEEMPTYHTML",
                "JE_SYS_HEADERHTML_SAAS", "JE_SYS_HEADERHTML_DEFAULT", "JE_SYS_HEADERHTML_PLUS"
        };
        for (String key : excludeFields) {
            returnVariable.remove(key);
        }
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnVariable)), request, response);
    }

    /**
     * 配置开发模型系统变量
     *
     * @param param
     */
    @RequestMapping(value = "/writeDevelopVariables", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void writeDevelopVariables(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean developVariable = new DynaBean();
        // Only these four parameters are read; any other request parameter is ignored and a
        // missing one is stored as null.
        String[] modeFields = new String[]{
                "JE_DEVELOP_REMARK", "JE_DEVELOP_USERNAME", "JE_DEVELOP_USERID", "JE_DEVELOP_MENUIDS"
        };
        for (String fieldName : modeFields) {
            developVariable.set(fieldName, request.getParameter(fieldName));
        }
        sysConfigManager.doWriteDevelopConfigVariables(developVariable);
        // The reload after the write makes the new development values visible to later reads.
        sysConfigManager.doLoadSysConfigVariables();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(developVariable)), request, response);
    }

    /**
     * 配置系统模式变量
     *
     * @param param
     */
    @RequestMapping(value = "/writeSysModeVariables", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void writeSysModeVariables(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // Only the JE_CORE_MODE parameter is used; after the reload the reply carries the whole
        // set of system variables, not just the mode.
        sysConfigManager.doWriteSysModeVariables(request.getParameter("JE_CORE_MODE"));
        sysConfigManager.doLoadSysConfigVariables();
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(WebUtils.getAllSysVar())), request, response);
    }

    @RequestMapping(value = "/removeFile", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void removeFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String path = dynaBean.getStr("DOCUMENT_ADDRESS");
        // A missing or empty DOCUMENT_ADDRESS gets a failure reply and nothing is deleted.
        if (StringUtil.isNotEmpty(path)) {
            jeFileManager.deleteFile(path, JEFileType.PLATFORM);
            toWrite(jsonBuilder.returnSuccessJson("\"删除成功\""), request, response);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入参数出错!\""), request, response);
        }

    }


    @RequestMapping(value = "/saveCssFile", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void saveCssFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String context = request.getParameter("context");
        // Insert-or-update keyed by CODE: with no JE_SYS_CSS row a new one is created with
        // creation info, otherwise the existing row's VALUE is overwritten with modify info.
        DynaBean jsDynaBean = serviceTemplate.selectOne("JE_CORE_SETTING", " AND CODE='JE_SYS_CSS'");
        if (jsDynaBean == null) {
            jsDynaBean = new DynaBean("JE_CORE_SETTING", true);
            jsDynaBean.setStr("CODE", "JE_SYS_CSS");
            jsDynaBean.setStr("VALUE", context);
            serviceTemplate.buildModelCreateInfo(jsDynaBean);
            serviceTemplate.insert(jsDynaBean);
        } else {
            jsDynaBean.setStr("VALUE", context);
            serviceTemplate.buildModelModifyInfo(jsDynaBean);
            serviceTemplate.update(jsDynaBean);
        }
        // Variables are reloaded after the save; the reply text is the same one saveJsFile sends.
        sysConfigManager.doLoadSysConfigVariables();
        toWrite(jsonBuilder.returnSuccessJson("\"全局脚本保存成功，请刷新缓存!\""), request, response);
    }

    @RequestMapping(value = "/saveJsFile", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void saveJsFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String context = request.getParameter("context");
        // Same insert-or-update flow as saveCssFile, keyed by the JE_SYS_JS code instead.
        DynaBean jsDynaBean = serviceTemplate.selectOne("JE_CORE_SETTING", " AND CODE='JE_SYS_JS'");
        if (jsDynaBean == null) {
            jsDynaBean = new DynaBean("JE_CORE_SETTING", true);
            jsDynaBean.setStr("CODE", "JE_SYS_JS");
            jsDynaBean.setStr("VALUE", context);
            serviceTemplate.buildModelCreateInfo(jsDynaBean);
            serviceTemplate.insert(jsDynaBean);
        } else {
            jsDynaBean.setStr("VALUE", context);
            serviceTemplate.buildModelModifyInfo(jsDynaBean);
            serviceTemplate.update(jsDynaBean);
        }
        sysConfigManager.doLoadSysConfigVariables();
        toWrite(jsonBuilder.returnSuccessJson("\"全局脚本保存成功，请刷新缓存!\""), request, response);
    }

    private String writeFile(String fieldName, String filePath, String fileName, String suffix, HttpServletRequest request) {
        Map<String, Object> requestParams = getRequestParams(request);
        File[] files = (File[]) requestParams.get(fieldName);
        String fieldValue = "";
        if (null != files && 0 != files.length) {
            String[] fileNames = (String[]) requestParams.get(fieldName + WebUtils.getConfigVar("struts.upload.fieldNamePost"));
            File file = files[0];
            String fileType = fileNames[0].substring(fileNames[0].lastIndexOf("."));
            // A non-empty suffix replaces the uploaded extension, e.g. suffix "css" gives
            // "logo.css" whatever the uploaded file was called.
            if (StringUtil.isNotEmpty(suffix)) {
                fileName = fileName + "." + suffix;
            } else {
                fileName = fileName + fileType;
            }
            jeFileManager.saveFile(file, filePath + fileName, JEFileType.PLATFORM);
            fieldValue = fileName + "*" + filePath + fileName;
        }
        return fieldValue;
    }
}
