package com.je.phone.service;

import com.je.core.util.bean.DynaBean;
import com.je.phone.vo.ApkFuncVo;
import com.je.phone.vo.AppFuncVo;
import com.je.portal.vo.PushActVo;
import com.je.rbac.model.EndUser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * APP业务接口
 */
public interface AppManager {

    /**
     * 获取APP角标总数
     *
     * @param param
     * @return
     */
    public JSONObject getAppBadge(JSONObject param);

    /**
     * 企业功能角标
     *
     * @param request
     * @return
     */
    List<PushActVo> getAllFuncBadge(HttpServletRequest request);

    /**
     * 根据功能类型获取角标
     *
     * @param bean
     * @return
     */
    PushActVo getFuncBadge(DynaBean bean);

    /**
     * 查询所有APP和功能配置信息
     *
     * @param request
     * @return
     */
    public JSONArray getAllFuncs(HttpServletRequest request);

    /**
     * 初始化APP下功能信息
     *
     * @param func
     * @return
     */
    JSONObject initFuncData(DynaBean func);

    /**
     * 构建APP下功能信息
     *
     * @param funcVo
     * @return
     */
    JSONObject buildFuncData(AppFuncVo funcVo);

    /**
     * 构建字典信息
     *
     * @param dicCode
     * @return
     */
    JSONObject buildDicInfo(String dicCode);

    /**
     * 构建APP(功能、主子表、配置) 信息
     *
     * @param tableCode
     * @param appCode
     * @param type
     * @return
     */
    public JSONObject buildAppFuncInfo(String tableCode, String appCode, String type);

    /**
     * app (功能、主子表、配置) 权限信息
     *
     * @param tableCode
     * @param funcInfo
     * @param user
     * @return
     */
    public JSONObject buildAppFuncPerm(String tableCode, JSONObject funcInfo, EndUser user);

    /**
     * @param funcInfo
     * @return 主子表表单js
     */
    public JSONObject buildFuncForm(JSONObject funcInfo);

    /**
     * 应用 app、PC端扫码权限判断 、获取应用数据 model --userStaionInfo
     *
     * @param param
     * @return
     */
    public JSONObject getAppDataNum(JSONObject param);


    /**
     * 应用获取手机端app下可视菜单
     *
     * @param type
     * @return
     */
    public String getAppMenuPerm(String type);

    /**
     * 应用获取手机端app所有可视功能
     *
     * @param type
     * @return
     */
    public String getAppFuncPerm(String type);

    /**
     * 获取功能权限
     *
     * @param dynaBean
     * @return
     */
    public String getFuncPerm(DynaBean dynaBean);

    /**
     * apk封装功能相关属性
     *
     * @param tableCode
     * @param pkValue
     * @return
     */
    public ApkFuncVo doApkFuncVo(String tableCode, String pkValue);


    /**
     * @param tableCode
     * @param pkValue
     * @param appId
     * @return
     * @Description :APP解析功能信息 , 包括查看配置js信息
     */
    public AppFuncVo doAppFuncVo(String tableCode, String pkValue, String appId);

    /**
     * @param appProductID
     * @param funcCode
     * @return
     * @Description : APK功能信息权限处理
     */
    public String getAppFuncPerm(String appProductID, String funcCode, String type, EndUser user);
}
