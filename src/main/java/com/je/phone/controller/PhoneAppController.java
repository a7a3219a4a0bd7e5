/*
 * Serves the mobile app's HTTP endpoints: badge counts, home page data, apk and login settings,
 * workflow form setup, upgrade checks for the app and its plugins, list and form setup, and
 * report, chart and data-source loading. Each handler reads string parameters from the request and
 * calls the app, workflow, portal, dictionary or generic table services. It writes a JSON string
 * through toWrite rather than returning a body. Reports, charts and loadDS share doDSLoad,
 * buildLabels and getActionData, which run a stored SQL text or call a named Spring bean method by
 * reflection with a DsInfoVo. escapeSqlValue prepares request values before they are placed inside
 * quoted SQL literals.
 */
package com.je.phone.controller;

import com.je.cache.service.config.FrontCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.push.PushAct;
import com.je.core.entity.QueryInfo;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.ArrayUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.dd.vo.DictionaryItemVo;
import com.je.message.service.GtMsgManager;
import com.je.phone.service.AppManager;
import com.je.phone.service.WorkFlowManager;
import com.je.phone.vo.ApkFuncVo;
import com.je.phone.vo.AppFuncVo;
import com.je.phone.vo.DsInfoVo;
import com.je.portal.service.PortalManager;
import com.je.portal.vo.PushActVo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller mapped under /je/phone/app; every handler receives a MethodArgument
 * wrapping the servlet request and response.
 */
@Controller
@RequestMapping("/je/phone/app")
public class PhoneAppController extends AbstractDynaController {

    @Autowired
    private GtMsgManager gtMsgManager;
    /**
     * Supplies function lists, badges, menu permissions, dictionary data, function info and form
     * settings to most handlers below.
     */
    @Autowired
    private AppManager appManager;
    /**
     * Read only by loadLoginCfg, for the platform version string.
     */
    @Autowired
    private SysConfigManager sysConfigManager;
    /**
     * Builds the workflow part of initWFData and the comment text for getWfCommentDetail.
     */
    @Autowired
    private WorkFlowManager workFlowManager;
    /**
     * Used by buildLabels to load dictionary items when a chart label setting starts with DIC.
     */
    @Autowired
    private DictionaryManager dictionaryManager;
    /**
     * Source of plugin badge entries through getPushInfo.
     */
    @Autowired
    private PortalManager portalManager;

    /**
     * 获取应用数据数量
     *
     * @param param
     */
    @RequestMapping(value = "/getAppDataNum", method = {RequestMethod.POST})
    public
    @ResponseBody
    void getAppDataNum(MethodArgument param) {
        // strData is parsed as a JSON object and passed to appManager unchanged, so its keys are
        // whatever getAppDataNum reads.
        String strData = param.getRequest().getParameter("strData");
        JSONObject result = appManager.getAppDataNum(JSONObject.fromObject(strData));
        toWrite(result.toString(), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadHomeBadge", method = {RequestMethod.POST})
    public
    @ResponseBody
    void loadHomeBadge(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String apkId = request.getParameter("apkId");
        // The current user must be logged in, since its user id is read below without a null
        // check.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        List<PushActVo> badges = appManager.getAllFuncBadge(request);
        // The two arrays are parallel: each of the eight plugin types is paired with PushAct.BADGE
        // at the same index, so adding a type needs one more BADGE entry.
        List<PushActVo> pluginBadges = portalManager.getPushInfo(currentUser.getUserId(), new String[]{"CALENDAR", "NOTICE", "BUBBLE", "TRANSACTION", "RZ", "MSG", "IM", "WF"}, new String[]{PushAct.BADGE, PushAct.BADGE, PushAct.BADGE, PushAct.BADGE, PushAct.BADGE
                , PushAct.BADGE, PushAct.BADGE, PushAct.BADGE});
        // The apk's function record gives the set of codes whose badge should also show on the
        // apk; "0" is the same third argument every doApkFuncVo and doAppFuncVo call here passes.
        ApkFuncVo apkFuncVo = appManager.doApkFuncVo(apkId, "0");
        Set<String> badgeCodes = apkFuncVo.getBadgeCodes();
        for (PushActVo pushActVo : pluginBadges) {
            // A null badgeCodes set or an empty push code leaves the entry unmarked, so only
            // listed codes set the apk flag.
            if (StringUtil.isNotEmpty(pushActVo.getCode()) && badgeCodes != null && badgeCodes.contains(pushActVo.getCode())) {
                pushActVo.setApkBadge(true);
            }
        }
        // Function badges come first and plugin badges follow; the list from getAllFuncBadge is
        // extended in place, so it must be modifiable.
        badges.addAll(pluginBadges);
        // The total passed is just the list size, so the client gets every badge on one page with
        // no fields excluded.
        toWrite(jsonAssist.buildListPageJson(new Long(badges.size()), badges, new String[]{}, false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadPortalBadge", method = {RequestMethod.POST})
    public
    @ResponseBody
    void loadPortalBadge(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String apkId = request.getParameter("apkId");
        // Missing parameters become empty strings; an empty string splits to a single empty
        // element, which the loop skips, so nothing is requested.
        String pushTypes = StringUtil.getDefaultValue(request.getParameter("pushTypes"), "");
        String pushCodes = StringUtil.getDefaultValue(request.getParameter("pushCodes"), "");
        String[] pushTypeArrays = pushTypes.split(",");
        String[] pushCodeArrays = pushCodes.split(",");
        List<String> appFuncCodes = new ArrayList<>();
        List<String> pluginTypes = new ArrayList<>();
        // pushTypes and pushCodes are read as parallel lists: an APPFUNC type takes the code at
        // the same index, other types ignore their code. For example pushTypes=NOTICE,APPFUNC with
        // pushCodes=,sales gives pluginTypes [NOTICE] and appFuncCodes [sales], so a code must be
        // present at every APPFUNC position.
        for (int i = 0; i < pushTypeArrays.length; i++) {
            String type = pushTypeArrays[i];
            if (!StringUtil.isEmpty(type)) {
                if ("APPFUNC".equals(type)) {
                    if (StringUtil.isNotEmpty(pushCodeArrays[i])) {
                        appFuncCodes.add(pushCodeArrays[i]);
                    }
                } else {
                    pluginTypes.add(type);
                }
            }
        }
        List<PushActVo> badges = new ArrayList<>();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // The portal is asked only when at least one non-APPFUNC type was given.
        if (pluginTypes.size() > 0) {
            // One BADGE action per type, index for index, as getPushInfo pairs the two arrays.
            String[] pushActs = new String[pluginTypes.size()];
            for (int i = 0; i < pushActs.length; i++) {
                pushActs[i] = PushAct.BADGE;
            }
            List<PushActVo> pluginBadges = portalManager.getPushInfo(currentUser.getUserId(), ArrayUtils.getArray(pluginTypes), pushActs);
            ApkFuncVo apkFuncVo = appManager.doApkFuncVo(apkId, "0");
            // Same apk flagging as loadHomeBadge: a plugin entry is marked when its code is in the
            // apk's badge code set.
            Set<String> badgeCodes = apkFuncVo.getBadgeCodes();
            for (PushActVo pushActVo : pluginBadges) {
                if (StringUtil.isNotEmpty(pushActVo.getCode()) && badgeCodes != null && badgeCodes.contains(pushActVo.getCode())) {
                    pushActVo.setApkBadge(true);
                }
            }
            badges.addAll(pluginBadges);
        }
        // Each APPFUNC code is resolved to its app function; a code with no function or no badge
        // is dropped without error, so the list can be shorter than the codes sent.
        for (String appFuncCode : appFuncCodes) {
            AppFuncVo appFuncVo = appManager.doAppFuncVo(apkId, appFuncCode, "0");
            if (appFuncVo != null) {
                PushActVo pushActVo = appManager.getFuncBadge(appFuncVo.getApp());
                if (pushActVo != null) {
                    badges.add(pushActVo);
                }
            }
        }
        // Plugin badges precede APPFUNC badges in the output list.
        toWrite(jsonAssist.buildListPageJson(new Long(badges.size()), badges, new String[]{}, false), param.getRequest(), param.getResponse());
    }

    /**
     * 加载首页数据
     *
     * @param param
     */
    @RequestMapping(value = "/loadHome", method = {RequestMethod.POST})
    public
    @ResponseBody
    void loadHome(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String apkId = request.getParameter("apkId");
        String type = request.getParameter("type");

        JSONObject result = new JSONObject();
        result.put("funcs", appManager.getAllFuncs(request));
        // This endpoint always returns badges as the text {}; actual counts come from
        // loadHomeBadge and loadPortalBadge.
        result.put("badges", "{}");

        //APP利用apkIds权限判断模块权限
        String menuIds = appManager.getAppMenuPerm(apkId);
        // perms holds the menu ids the apk grants, as returned by getAppMenuPerm.
        result.put("perms", menuIds);

        // With type=menu the image news and the current user's JSON are left out of the result;
        // every other key is still filled.
        if (!"menu".equals(type)) {
            // Only image news rows flagged IMGNEW_YESORNO_CODE '1' are sent, in SY_ORDERINDEX
            // order.
            List<DynaBean> imgNews = serviceTemplate.selectList("JE_CORE_IMGNEW", " and IMGNEW_YESORNO_CODE ='1' ORDER BY SY_ORDERINDEX");
            String imgNewsStr = jsonBuilder.buildListPageJson(new Long(1), imgNews, false);
            result.put("imgNews", imgNewsStr);
            EndUser user = SecurityUserHolder.getCurrentUser();
            // proxyUser, excludePerms and password are excluded from the serialised user.
            String userStr = JsonAssist.getInstance().buildModelJson(user, new String[]{"proxyUser", "excludePerms", "password"});
            result.put("user", userStr);
        }

        String saasUserSql = "";
        // In SaaS mode the user directory is limited to rows with the current user's tenant id in
        // ZHID.
        if (WebUtils.isSaas()) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            saasUserSql = " AND ZHID='" + currentUser.getZhId() + "'";
        }
        // Only users with STATUS and VALID both '1' are listed, and only four columns are loaded.
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND STATUS='1' AND VALID='1' " + saasUserSql, "USERID,USERCODE,USERNAME,PHOTO");
        // One query fetches the PHOTO documents of all listed users at once, matching
        // DOCUMENT_PKVALUE to each USERID.
        List<DynaBean> documents = documentManager.getDocInfoList(" AND DOCUMENT_FIELDCODE='PHOTO' AND DOCUMENT_TABLECODE='JE_CORE_ENDUSER' AND DOCUMENT_PKVALUE IN (" + StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(users, "USERID")) + ")", "JE_CORE_ENDUSER",
                "JE_CORE_DOCUMENT_ID,DOCUMENT_PKVALUE,DOCUMENT_ADDRESS,DOCUMENT_SAVETYPE,DOCUMENT_PRIVATEKEY");
        // Maps user id to its photo document; if one user has several, the last row returned
        // replaces the earlier ones.
        Map<String, DynaBean> documentInfos = new HashMap();
        for (DynaBean document : documents) {
            documentInfos.put(document.getStr("DOCUMENT_PKVALUE"), document);
        }
        JSONObject usersObj = new JSONObject();
        for (DynaBean user : users) {
            String userId = user.getStr("USERID");
            // PHOTOURL is reset first so every user carries the key; it is filled only from a
            // non-empty DOCUMENT_PRIVATEKEY.
            user.set("PHOTOURL", "");
            if (documentInfos.containsKey(userId)) {
                DynaBean docInfo = documentInfos.get(userId);
                if (StringUtil.isNotEmpty(docInfo.getStr("DOCUMENT_PRIVATEKEY"))) {
                    user.set("PHOTOURL", docInfo.getStr("DOCUMENT_PRIVATEKEY"));
                }
            }
            JSONObject userVals = new JSONObject();
            // Each entry always has these five keys, with missing values written as empty strings.
            for (String key : new String[]{"USERID", "USERCODE", "USERNAME", "PHOTO", "PHOTOURL"}) {
                userVals.put(key, user.getStr(key, ""));
            }
            // The directory is keyed by USERCODE: users with an empty code are left out, and a
            // repeated code keeps only the last user.
            if (StringUtil.isNotEmpty(user.getStr("USERCODE", ""))) {
                usersObj.put(user.getStr("USERCODE", ""), userVals);
            }
        }
        result.put("users", usersObj);

        // System variables and the front cache values are added whole, so the client receives all
        // of them on every home load.
        result.put("systemConfig", WebUtils.getAllSysVar());
        result.put("proConfig", FrontCacheManager.getCacheValues());

        toWrite(result.toString(), request, response);
    }


    /**
     * 加载apk信息
     */
    @RequestMapping(value = "/loadApk", method = {RequestMethod.POST})
    public
    @ResponseBody
    void loadApk(MethodArgument param) {
        String apkCode = param.getRequest().getParameter("apkCode");
        // With apkCode the reply is one apk record wrapped in a success or failure JSON; without
        // it, all apks are listed by creation time.
        if (StringUtil.isNotEmpty(apkCode)) {
            List<DynaBean> apks = serviceTemplate.selectList("JE_PHONE_APK", " AND APK_CODE = '" + escapeSqlValue(apkCode) + "'");
            if (apks.isEmpty()) {
                toWrite(jsonBuilder.returnFailureJson("\"未找到apk\""), param.getRequest(), param.getResponse());
            } else {
                // If several apks share the code, only the first row returned is sent.
                toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(apks.get(0))), param.getRequest(), param.getResponse());
            }
        } else {
            List<DynaBean> apks = serviceTemplate.selectList("JE_PHONE_APK", " ORDER BY SY_CREATETIME ");
            String apksStr = jsonBuilder.buildListPageJson(new Long(1), apks, false);
            toWrite(apksStr, param.getRequest(), param.getResponse());
        }
    }

    @RequestMapping(value = "/loadLoginCfg", method = {RequestMethod.POST})
    public
    @ResponseBody
    void loadLoginCfg(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String apkID = request.getParameter("apkID");
        // selectOne fetches the apk's login-type app record; when none exists cfg stays an empty
        // object.
        DynaBean loginCfg = serviceTemplate.selectOne("JE_PHONE_APP", " AND APP_TYPE='login' AND APP_APK_ID='" + escapeSqlValue(apkID) + "'");
        JSONObject cfg = new JSONObject();
        if (loginCfg != null) {
            // The default covers a missing column value and the following check covers a stored
            // empty string, so fromObject always receives JSON object text.
            String cfgStr = loginCfg.getStr("APP_LOGIN_CFG", "{}");
            if (StringUtils.isEmpty(cfgStr)) {
                cfgStr = "{}";
            }
            cfg = JSONObject.fromObject(cfgStr);
        }
        // jeVersion and phone_key are added in every case, even when the apk has no login record.
        String jeVersion = sysConfigManager.getJepfVersion();
        cfg.put("jeVersion", jeVersion);
        // phone_key falls back to "1" when the JE_CORE_PHONE system variable is empty.
        cfg.put("phone_key", StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CORE_PHONE"), "1"));
        toWrite(cfg.toString(), request, param.getResponse());
    }

    /**
     * 加载流程表单信息
     *
     * @param param
     */
    @RequestMapping(value = "/initWFData", method = {RequestMethod.POST})
    public
    @ResponseBody
    void initWFData(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String apkId = request.getParameter("apkId");
        String appId = request.getParameter("appId");
        String appCode = request.getParameter("appCode");
        String tableCode = request.getParameter("tableCode");
        String pkValue = request.getParameter("pkValue");
        String doTaskName = request.getParameter("doTaskName");
        String formFlag = request.getParameter("form");

        // The workflow data object is the base of the reply; dictionary, app and form keys are
        // added to it.
        JSONObject result = workFlowManager.initWfData(appId, tableCode, pkValue, doTaskName);
        // With form=1 or no appCode only the full dictionary set is added; otherwise the main
        // function's info, permissions, form and child apps are built.
        if (!"1".equals(formFlag) && StringUtil.isNotEmpty(appCode)) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            //功能信息和表单配置信息
            JSONObject mainInfo = appManager.buildAppFuncInfo(apkId, appCode, "0");
            // mainInfo lists its child app codes under apps and its dictionary codes under dics;
            // both arrays are joined into comma strings, so buildAppFuncInfo must return an object
            // here.
            String appCodes = StringUtil.buildSplitString(ArrayUtils.getArray4Json(mainInfo.getJSONArray("apps")), ",");
            String ddListCodes = StringUtil.buildSplitString(ArrayUtils.getArray4Json(mainInfo.getJSONArray("dics")), ",");
            result.put("dics", appManager.buildDicInfo(ddListCodes));

            //功能权限配置信息
            JSONObject mainFuncPerm = appManager.buildAppFuncPerm(apkId, mainInfo, currentUser);

            JSONObject mainFuncInfo = new JSONObject();
            mainFuncInfo.put("info", mainInfo);
            mainFuncInfo.put("permInfo", mainFuncPerm);
            JSONObject funcForm = appManager.buildFuncForm(mainInfo);
            // The form carries its function info as serialised text under info, not as a nested
            // JSON object.
            funcForm.put("info", mainFuncInfo.toString());

            JSONObject appObjs = new JSONObject();
            //子功能信息和表单配置信息
            if (StringUtils.isNotEmpty(apkId)) {
                if (StringUtils.isNotEmpty(appCodes)) {
                    // Each child code gets its info and permission entry under its own code; codes
                    // whose info is null are skipped, so apps can hold fewer entries than
                    // appCodes.
                    for (String childAppCode : appCodes.split(",")) {
                        JSONObject funcInfo = new JSONObject();

                        JSONObject info = appManager.buildAppFuncInfo(apkId, childAppCode, "0");
                        if (info == null) {
                            continue;
                        }

                        //功能权限配置信息
                        JSONObject funcPerm = appManager.buildAppFuncPerm(apkId, info, currentUser);

                        funcInfo.put("info", info);
                        funcInfo.put("permInfo", funcPerm);

                        appObjs.put(childAppCode, funcInfo);
                    }
                }
            }
            result.put("apps", appObjs);
            result.put("form", funcForm);

        } else {
            //数据字典信息
            result.put("dics", appManager.buildDicInfo(""));
        }

        toWrite(result.toString(), request, param.getResponse());
    }

    /**
     * 获取批注详情
     *
     * @param param
     */
    @RequestMapping(value = "/getWfCommentDetail", method = {RequestMethod.POST})
    public
    @ResponseBody
    void getWfCommentDetail(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String pkValue = request.getParameter("pkValue");
        // The comment detail text is wrapped as msg in a plain JSON object.
        String msg = workFlowManager.getCommentDetail(pkValue);
        JSONObject jb = new JSONObject();
        jb.put("msg", msg);
        toWrite(jb.toString(), request, param.getResponse());
    }

    /**
     * 检测版本
     *
     * @param param
     */
    @RequestMapping(value = "/checkVersion", method = {RequestMethod.POST})
    public
    @ResponseBody
    void checkVersion(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String version = request.getParameter("version");
        String zhId = request.getParameter("zhId");
        /**
         * UPGRADE_VERSION -- 升级版本号
         * UPGRADE_TYPE_CODE -- 升级类型
         * UPGRADE_FILE -- 升级包id
         */
        List<DynaBean> appVersions = serviceTemplate.selectList("JE_PHONE_UPGRADE", StringUtil.format(" AND UPGRADE_VERSION>'{0}' AND (UPGRADE_TYPE_CODE = 'FINAL' OR (UPGRADE_TYPE_CODE = 'TEST' AND INSTR(JE_SAAS_YH_ID,'{1}') > 0)) ORDER BY UPGRADE_VERSION DESC", escapeSqlValue(version), escapeSqlValue(zhId)));
        // A back-end variable JE_PHONE_UPVERSION of "0" turns off upgrade notices, giving the same
        // reply as having no newer version.
        if (appVersions.size() > 0 && !"0".equals(WebUtils.getBackVar("JE_PHONE_UPVERSION"))) {
            // The first row is the highest version because of the descending order.
            DynaBean upgradeVersion = appVersions.get(0);
            JSONObject result = new JSONObject();
            result.put("UPGRADE_VERSION", upgradeVersion.getStr("UPGRADE_VERSION"));
            result.put("UPGRADE_TYPE_CODE", upgradeVersion.getStr("UPGRADE_TYPE_CODE"));
            result.put("UPGRADE_FILE", upgradeVersion.getStr("UPGRADE_FILE"));

            String existFlag = "0";
            if (StringUtil.isNotEmpty(upgradeVersion.getStr("UPGRADE_FILE"))) {
                // UPGRADE_FILE holds fields joined by '*', and the second field is the document
                // key; for example "app.apk*k1" looks up document "k1". A value without '*' has no
                // second field.
                String filePath = upgradeVersion.getStr("UPGRADE_FILE", "").split("\\*")[1];
                DynaBean docInfo = documentManager.getDocInfo(filePath, "JE_PHONE_UPGRADE");
                // UPGRADE_EXISTFILE becomes "1" only when the document record exists and its file
                // is present in file storage.
                if (docInfo != null && jeFileManager.existsFile(docInfo)) {
                    existFlag = "1";
                }
            }
            result.put("UPGRADE_EXISTFILE", existFlag);
            toWrite(jsonBuilder.returnSuccessJson(result.toString()), request, param.getResponse());
            return;
        }
        // Reached when no newer row matched or notices are turned off.
        toWrite(jsonBuilder.returnFailureJson("\"已经是最新版本!\""), request, param.getResponse());
    }

    /**
     * 检测插件版本
     *
     * @param param
     */
    @RequestMapping(value = "/checkPluginVersion", method = {RequestMethod.POST})
    public
    @ResponseBody
    void checkPluginVersion(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String version = request.getParameter("version");
        String pluginCode = request.getParameter("pluginCode");
        // The tenant id used to match TEST builds comes from the logged-in user, unlike
        // checkVersion, which takes zhId from the request.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // All newer versions of this plugin, newest first; type filtering is done in the loop
        // below.
        List<DynaBean> appVersions = serviceTemplate.selectList("JE_PHONE_PLUGIN", " AND PLUGIN_VERSION>'" + escapeSqlValue(version) + "' AND PLUGIN_CODE='" + escapeSqlValue(pluginCode) + "' ORDER BY PLUGIN_VERSION DESC");
        if (appVersions.size() > 0) {
            DynaBean upgradeVersion = null;
            // Picks the newest row that is either a TEST build listing this user's tenant or a
            // FINAL build; TEST is matched case-sensitively, FINAL ignoring case. For example rows
            // 3.0 TEST for another tenant and 2.5 FINAL yield 2.5.
            for (DynaBean appVersion : appVersions) {
                if ("TEST".equals(appVersion.getStr("PLUGIN_TYPE_CODE")) && appVersion.getStr("JE_SAAS_YH_ID").indexOf(currentUser.getZhId()) != -1) {
                    upgradeVersion = appVersion;
                    break;
                } else if ("FINAL".equalsIgnoreCase(appVersion.getStr("PLUGIN_TYPE_CODE"))) {
                    upgradeVersion = appVersion;
                    break;
                }
            }
            // Every newer row was a TEST build for another tenant, which is answered like having
            // no newer version.
            if (upgradeVersion == null) {
                toWrite(jsonBuilder.returnFailureJson("\"已经是最新版本!\""), request, param.getResponse());
                return;
            }
            String existFlag = "0";
            if (StringUtil.isNotEmpty(upgradeVersion.getStr("PLUGIN_ZYBWJ"))) {
                // PLUGIN_ZYBWJ uses the same '*'-separated layout as UPGRADE_FILE, with the
                // document key second.
                String filePath = upgradeVersion.getStr("PLUGIN_ZYBWJ", "").split("\\*")[1];
                DynaBean docInfo = documentManager.getDocInfo(filePath, "JE_PHONE_PLUGIN");
                if (docInfo != null && jeFileManager.existsFile(docInfo)) {
                    existFlag = "1";
                }
            }
            // The existence flag is written into the record itself, so the whole plugin row plus
            // PLUGIN_EXISTFILE is serialised.
            upgradeVersion.set("PLUGIN_EXISTFILE", existFlag);
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(upgradeVersion)), request, param.getResponse());
            return;
        }
        toWrite(jsonBuilder.returnFailureJson("\"已经是最新版本!\""), request, param.getResponse());
    }

    /**
     * 加载功能Grid界面信息
     *
     * @param param
     */
    @RequestMapping(value = "/doInitList", method = {RequestMethod.POST})
    public
    @ResponseBody
    void doInitList(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String ddListCodes = request.getParameter("ddListCodes");
        String apkId = request.getParameter("apkId");
        String appCodes = request.getParameter("appCodes");
        String loadPerm = request.getParameter("loadPerm");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        JSONObject result = new JSONObject();
        // Dictionaries for the requested codes are always included, even when apkId is empty.
        result.put("dics", appManager.buildDicInfo(ddListCodes));
        if (StringUtils.isNotEmpty(apkId)) {
            if (StringUtils.isNotEmpty(appCodes)) {
                JSONObject appObjs = new JSONObject();
                // Each listed app code gets its info and permissions under its own key; codes
                // whose info is null are skipped.
                for (String appCode : appCodes.split(",")) {
                    JSONObject funcInfo = new JSONObject();

                    JSONObject info = appManager.buildAppFuncInfo(apkId, appCode, "0");
                    if (info == null) {
                        continue;
                    }

                    //功能权限配置信息
                    JSONObject funcPerm = appManager.buildAppFuncPerm(apkId, info, currentUser);

                    funcInfo.put("info", info);
                    funcInfo.put("permInfo", funcPerm);

                    appObjs.put(appCode, funcInfo);
                }
                result.put("apps", appObjs);
            }
        }
        //功能权限配置信息
        if (StringUtil.isNotEmpty(apkId)) {
            // With loadPerm=1, permissions are built from an info object holding only funcId,
            // funcCode, appId and appCode from the request rather than one from buildAppFuncInfo.
            if ("1".equalsIgnoreCase(loadPerm)) {
                String funcId = request.getParameter("funcId");
                String funcCode = request.getParameter("funcCode");
                String appId = request.getParameter("appId");
                String appCode = request.getParameter("appCode");
                JSONObject info = new JSONObject();
                info.put("funcId", funcId);
                info.put("funcCode", funcCode);
                info.put("appId", appId);
                info.put("appCode", appCode);
                JSONObject funcPerm = appManager.buildAppFuncPerm(apkId, info, currentUser);
                result.put("funcPerm", funcPerm);
            }
        }

        toWrite(result.toString(), request, param.getResponse());
    }

    /**
     * 获取功能表单信息
     *
     * @param param
     */
    @RequestMapping(value = "/doInitForm", method = {RequestMethod.POST})
    public
    @ResponseBody
    void doInitForm(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String ddListCodes = request.getParameter("ddListCodes");
        String apkId = request.getParameter("apkId");
        String appCodes = request.getParameter("appCodes");
        String loadPerm = request.getParameter("loadPerm");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        JSONObject result = new JSONObject();
        // Steps and reply keys match doInitList exactly: dics, then apps per code when apkId and
        // appCodes are set, then funcPerm when loadPerm=1.
        result.put("dics", appManager.buildDicInfo(ddListCodes));
        if (StringUtils.isNotEmpty(apkId)) {
            if (StringUtils.isNotEmpty(appCodes)) {
                JSONObject appObjs = new JSONObject();
                for (String appCode : appCodes.split(",")) {
                    JSONObject funcInfo = new JSONObject();

                    JSONObject info = appManager.buildAppFuncInfo(apkId, appCode, "0");
                    if (info == null) {
                        continue;
                    }

                    //功能权限配置信息
                    JSONObject funcPerm = appManager.buildAppFuncPerm(apkId, info, currentUser);

                    funcInfo.put("info", info);
                    funcInfo.put("permInfo", funcPerm);

                    appObjs.put(appCode, funcInfo);
                }
                result.put("apps", appObjs);
            }
        }
        //功能权限配置信息
        if (StringUtil.isNotEmpty(apkId)) {
            // Same request-built permission info as in doInitList.
            if ("1".equalsIgnoreCase(loadPerm)) {
                String funcId = request.getParameter("funcId");
                String funcCode = request.getParameter("funcCode");
                String appId = request.getParameter("appId");
                String appCode = request.getParameter("appCode");
                JSONObject info = new JSONObject();
                info.put("funcId", funcId);
                info.put("funcCode", funcCode);
                info.put("appId", appId);
                info.put("appCode", appCode);
                JSONObject funcPerm = appManager.buildAppFuncPerm(apkId, info, currentUser);
                result.put("funcPerm", funcPerm);
            }
        }
        toWrite(result.toString(), request, param.getResponse());
    }

    /**
     * 加载报表配置信息
     *
     * @param param
     */
    @RequestMapping(value = "/doReportInit", method = {RequestMethod.POST})
    public
    @ResponseBody
    void doReportInit(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String reportCode = request.getParameter("reportCode");

        // reportCode must match a report row, since its fields are read with no null check.
        DynaBean report = serviceTemplate.selectOne("JE_CORE_REPORT", "and REPORT_CODE = '" + escapeSqlValue(reportCode) + "'");
        String dsIds = report.getStr("REPORT_DSIDS");

        // REPORT_DSIDS is a comma list of ids turned into an IN list: "a,b" becomes ('a','b').
        List<DynaBean> dss = serviceTemplate.selectList("JE_CORE_DATASOURCE", "and JE_CORE_DATASOURCE_ID in ('" + dsIds.replaceAll(",", "','") + "')");

        JSONObject dsObj = new JSONObject();
        for (DynaBean ds : dss) {
            // Data sources are keyed by code; two sources with the same code keep the last one.
            dsObj.put(ds.getStr("DATASOURCE_CODE"), ds.getValues());
        }

        JSONObject result = new JSONObject();
        // The raw report values go under bean and the data source rows under ds.
        result.put("bean", report.getValues());
        result.put("ds", dsObj);

        toWrite(result.toString(), request, param.getResponse());
    }

    /**
     * 加载报表数据
     *
     * @param param
     */
    @RequestMapping(value = "/doReportLoad", method = {RequestMethod.POST})
    public
    @ResponseBody
    void doReportLoad(MethodArgument param) {
        // _dsCodes is a comma list of data source codes; the reply has one key per code whose
        // source exists and has a supported type.
        String dsCodes = param.getRequest().getParameter("_dsCodes");
        JSONObject result = doDSLoad(dsCodes, param.getRequest());
        toWrite(result.toString(), param.getRequest(), param.getResponse());
    }


    /**
     * 加载ActionDS
     *
     * @param param
     */
    @RequestMapping(value = "/loadDS", method = {RequestMethod.POST})
    public
    @ResponseBody
    void loadActionDS(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String className = request.getParameter("__className");
        String methedName = request.getParameter("__methedName");
        String paramsStr = request.getParameter("__params");

        // An empty __params is read as an empty array of parameter names.
        JSONArray params = JSONArray.fromObject(StringUtil.isEmpty(paramsStr) ? "[]" : paramsStr);
        // The bean and method names come from the request; getActionData rejects any method that
        // does not take a DsInfoVo.
        String actionData = getActionData(className, methedName, params, request);
        toWrite(jsonBuilder.returnSuccessJson(actionData), param.getRequest(), param.getResponse());
    }

    /**
     * 加载图表配置数据
     *
     * @param param
     */
    @RequestMapping(value = "/doChartLoad", method = {RequestMethod.POST})
    public
    @ResponseBody
    void doChartLoad(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String chartCode = request.getParameter("chartCode");

        JSONObject result = new JSONObject();

        // chartCode must match a chart row, as it is used with no null check.
        DynaBean chart = serviceTemplate.selectOne("JE_CORE_CHARTS", "and CHARTS_CODE = '" + escapeSqlValue(chartCode) + "'");
        // When CHARTS_DSCONFIG is empty, a setting with empty label, data and series is used,
        // which leads to an empty reply.
        JSONObject dsCfg = JSONObject.fromObject(chart.getStr("CHARTS_DSCONFIG", "{label:\"\",data:\"\",series:\"\"}"));

        // label and data must be present in the setting; series is optional and stays empty when
        // absent.
        String labelDSStr = dsCfg.getString("label");
        String dataDSStr = dsCfg.getString("data");
        String seriesDSStr = "";
        if (dsCfg.has("series")) {
            seriesDSStr = dsCfg.getString("series");
        }
        // The data setting has the form SOURCE.FIELD and only the part before the first dot is
        // loaded; "sales.amount" loads source "sales".
        String dsCode = dataDSStr.split("[.]")[0];

        JSONObject dsResult = doDSLoad(dsCode, request);
        // If the source is unknown or of an unsupported type, no key is returned and the chart
        // reply stays an empty object.
        if (dsResult.has(dsCode)) {
            // Labels and series are each loaded from their own setting and are empty strings when
            // that setting is empty or uses the data source.
            String labels = buildLabels(labelDSStr, "label", dsCode, request);
            String series = buildLabels(seriesDSStr, "seriesname", dsCode, request);
            String rows = dsResult.getString(dsCode);
            result.put("data", rows);
            result.put("labels", labels);
            result.put("series", series);
        }

        toWrite(result.toString(), request, param.getResponse());
    }

    /**
     * 加载数据源
     *
     * @param dsCodes
     * @param request
     */
    @RequestMapping(value = "/doDSLoad", method = {RequestMethod.POST})
    @ResponseBody
    private JSONObject doDSLoad(String dsCodes, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        // The whole code list is escaped first and then split into an IN list: "a,b" becomes
        // ('a','b').
        List<DynaBean> dss = serviceTemplate.selectList("JE_CORE_DATASOURCE", "and DATASOURCE_CODE in ('" + escapeSqlValue(dsCodes).replaceAll(",", "','") + "')");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();

        for (DynaBean ds : dss) {
            String code = ds.getStr("DATASOURCE_CODE");
            String type = ds.getStr("DATASOURCE_TYPE");
            String data = ds.getStr("DATASOURCE_DATA");
            // DATASOURCE_CONFIG must be a JSON object with a params array, which both branches
            // read.
            JSONObject cfg = JSONObject.fromObject(ds.getStr("DATASOURCE_CONFIG"));

            //目前只支持sql、action、table
            if ("sql".equals(type) || "table".equals(type) || "action".equals(type)) {
                JSONArray params = cfg.getJSONArray("params");

                Object o;
                if ("action".equals(type)) {
                    String className = cfg.getString("className");
                    String methedName = cfg.getString("methedName");

                    // The action bean must return JSON array text; the params array from the
                    // config is passed and may get paging names appended.
                    o = JSONArray.fromObject(getActionData(className, methedName, params, request));

                } else {
                    //数据库sql处理
                    String sql = data;
                    JSONObject paramsJson = new JSONObject();
                    // Each configured parameter name is read from the request and escaped before
                    // it is substituted into the SQL.
                    for (int i = 0; i < params.size(); i++) {
                        String param = params.getString(i);
                        String value = request.getParameter(param);
                        paramsJson.put(param, escapeSqlValue(value));
                    }
                    // The current user's info entries and the request parameters are merged into
                    // one set, and parseKeyWord replaces matching keywords in the stored SQL with
                    // these values.
                    Set<Map.Entry> ddSet = new HashSet<>();
                    ddSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
                    ddSet.addAll(paramsJson.entrySet());
                    sql = StringUtil.parseKeyWord(sql, ddSet);
                    o = pcServiceTemplate.queryMapBySql(sql);
                }
                // Both branches yield a List; the total is fixed at 1 and "".split(",") gives a
                // one-element array holding an empty string as the excluded fields.
                String rows = JsonAssist.getInstance().buildListPageJson(new Long(1), (List) o, "".split(","), false);
                result.put(code, rows);
            }
        }
        return result;
    }

    /**
     * 构建label数据
     *
     * @param dsStr       label配置
     * @param type        label类型,如label、seriesname
     * @param dataDSCode  data数据源编码
     * @param request
     */
    private String buildLabels(String dsStr, String type, String dataDSCode, HttpServletRequest request) {
        String list = "";
        // An empty setting returns an empty string, so a chart without series gets "" for it.
        if (StringUtils.isEmpty(dsStr)) {
            return list;
        }
        // The setting must have the form SOURCE.FIELD with a dot, since the part after it is read
        // unconditionally.
        String dsName = dsStr.split("[.]")[0];
        String field = dsStr.split("[.]")[1];
        // For DIC the field is a dictionary code, and all its items are listed with an empty
        // QueryInfo.
        if ("DIC".equals(dsName)) {
            List<DictionaryItemVo> items = dictionaryManager.getDicList(field, new QueryInfo(), false);
            list = JsonAssist.getInstance().buildListPageJson(new Long(1), items, "".split(","), false);
        } else {
            //如果datasource只作用在label身上,则会进入该else——if
            //如果datasource也作用在data上,数据源dsResult中就包含了该datasource的result,直接可以跳过
            if (dsStr.split(",").length == 1 && !dataDSCode.equals(dsName)) {
                DynaBean ds = serviceTemplate.selectOne("JE_CORE_DATASOURCE", "and DATASOURCE_CODE = '" + dsName + "'");
                String dsData = ds.getStr("DATASOURCE_DATA");
                String dsType = ds.getStr("DATASOURCE_TYPE");
                JSONObject cfg = JSONObject.fromObject(ds.getStr("DATASOURCE_CONFIG"));

                //目前只支持sql、action、table
                if ("sql".equals(dsType) || "table".equals(dsType) || "action".equals(dsType)) {
                    String sql = dsData;
                    List data = null;
                    Object o;
                    if ("action".equals(dsType)) {
                        String className = cfg.getString("className");
                        String methedName = cfg.getString("methedName");

                        JSONArray params = cfg.getJSONArray("params");

                        o = JSONArray.fromObject(getActionData(className, methedName, params, request));
                    } else {
                        // Stored SQL for sql and table sources is run as written, without the
                        // keyword substitution that doDSLoad applies.
                        o = pcServiceTemplate.queryMapBySql(sql);
                    }
                    // Same list JSON as doDSLoad: total fixed at 1, with an empty string as the
                    // only excluded field.
                    list = JsonAssist.getInstance().buildListPageJson(new Long(1), (List) o, "".split(","), false);
                }
            }
        }
        return list;
    }

    /**
     * action返回数据源
     *
     * @param className  类名
     * @param methedName 方法名
     * @param paramNames 参数名
     * @param request
     * @return
     */
    private String getActionData(String className, String methedName, JSONArray paramNames, HttpServletRequest request) {
        JSONObject params = new JSONObject();
        // When the names lack "page", limit, start and page are appended to the caller's array in
        // place, so ["deptId"] becomes ["deptId","limit","start","page"] and the config array
        // passed by doDSLoad grows too.
        if (paramNames.indexOf("page") == -1) {
            paramNames.add("limit");
            paramNames.add("start");
            paramNames.add("page");
        }
        // Every name is read from the request as one string value and stored under the same name
        // in params.
        for (int i = 0; i < paramNames.size(); i++) {
            String param = paramNames.getString(i);
            String value = request.getParameter(param);
            params.put(param, value);
        }
        String result = null;
        // With an empty class or method name nothing is invoked and null is returned.
        if (StringUtil.isNotEmpty(className) && StringUtil.isNotEmpty(methedName)) {
            // className is a Spring bean name, looked up in the application context rather than
            // loaded as a class.
            Object bean = SpringContextHolder.getBean(className);
            // 只调用数据源方法(以 DsInfoVo 为参数)
            if (!ClassUtils.hasMethod(bean.getClass(), methedName, DsInfoVo.class)) {
                throw new IllegalArgumentException("类[" + bean.getClass().getName() + "]中没有数据源方法[" + methedName + "]");
            }
            DsInfoVo infoVo = new DsInfoVo();
            infoVo.setParams(params);
            infoVo.setRequest(request);
            // The method's return value is cast to String, so data source methods must return
            // their rows as JSON text.
            result = (String) ReflectionUtils.getInstance().invokeMethod(bean, methedName, new Object[]{infoVo});
        }
        return result;
    }

    /**
     * 转义拼入SQL字符串常量的值中的单引号
     *
     * @param value 原始值
     * @return 转义后的值, null原样返回
     */
    private String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes are doubled, so O'Neil becomes O''Neil and
        // stays inside its quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
