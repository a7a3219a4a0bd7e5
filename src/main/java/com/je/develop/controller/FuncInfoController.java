/*
 * Serves the HTTP endpoints under /je/develop/funcInfo that manage function-definition rows in
 * JE_CORE_FUNCINFO, which form a tree through SY_PATH, SY_PARENT and SY_NODETYPE. Each handler
 * takes the request, response and DynaBean from MethodArgument and hands the work to the inherited
 * dynaManager, serviceTemplate, pcServiceTemplate or funInfoManager. It then writes the JSON
 * result straight to the response with toWrite instead of returning a value. The listing endpoints
 * first rewrite the caller's where clause based on the SY_JECORE system variable. Save and delete
 * post a {"type":"func"} message on the async event bus, delete also clears permission and
 * staticized data, and separate endpoints drop caches for one function or for all functions.
 */
package com.je.develop.controller;

import com.google.common.eventbus.AsyncEventBus;
import com.je.cache.service.funcInfo.FuncInfoCacheManager;
import com.je.cache.service.funcInfo.FuncInfoSaasCacheManager;
import com.je.cache.service.funcInfo.FuncStaticizeCacheManager;
import com.je.cache.service.funcInfo.FuncUserPermCacheManager;
import com.je.cache.service.phone.AppFuncCacheManager;
import com.je.cache.service.phone.AppFuncInfoCacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;
import com.je.rbac.service.PermissionManager;
import com.je.staticize.service.StaticizeManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller whose handlers override or extend the generic dynamic-bean endpoints of
 * AbstractDynaController, using the managers and templates that class provides alongside the four
 * injected here.
 */
@Controller
@RequestMapping(value = {"/je/develop/funcInfo"})
public class FuncInfoController extends AbstractDynaController {

    // Used only by doRemove, to clear "MT" permission data for the ids being deleted before their
    // rows are removed.
    @Autowired
    private PermissionManager permissionManager;

    // Clears a function's staticized output by function code; doRemove and getFuncByCode use it,
    // both with the flag set to true.
    @Autowired
    private StaticizeManager staticizeManager;

    // Writes development-log entries (operation code, label, object type, name, code, id) for
    // updates, deletes and refreshing reads.
    @Autowired
    private DevelopLogManager developLogManager;

    // Receives the {"type":"func"} notice after a save or a delete, so subscribers react
    // asynchronously without holding the request.
    @Autowired
    private AsyncEventBus asyncEventBus;

    /**
     * 给树形grid加载数据
     *
     * @param param
     */
    @Override
    @RequestMapping(value = {"/loadGridTree"}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadGridTree(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String whereSql = param.getWhereSql();
        // When the SY_JECORE system variable is "1", a filter that asks for SY_JESYS='1' is
        // widened to also take every non-core row; for example "AND SY_JESYS='1'" becomes "AND
        // (SY_JESYS='1' OR SY_JECORE!='1')". Without that marker, " AND SY_JECORE!='1'" is
        // appended, so core rows drop out.
        if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
            // The match is a literal substring, so variants such as SY_JESYS = '1' with spaces are
            // not rewritten.
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR SY_JECORE!='1')");
            } else {
                whereSql += " AND SY_JECORE!='1'";
            }
            // The rewritten clause is stored in $WHERE$ on the bean and also set back on param
            // below, so the bean and the argument carry the same filter.
            dynaBean.set("$WHERE$", whereSql);
        } else {
            // Without the system variable, the SY_JESYS='1' condition is neutralised to 1=1;
            // $WHERE$ is touched only when that replacement actually happened.
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "1=1");
                dynaBean.set("$WHERE$", whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        // The tree load itself, including paging and JSON output, is done by dynaManager with the
        // adjusted filter.
        dynaManager.loadGridTree(param);
    }

    /**
     * 方法描述：加载功能数据
     *
     * @param param
     */
    @Override
    @RequestMapping(value = {"/load"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void load(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String whereSql = param.getWhereSql();
        // Same where-clause rewrite as loadGridTree; the two copies must be kept identical when
        // either changes.
        if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR SY_JECORE!='1')");
            } else {
                whereSql += " AND SY_JECORE!='1'";
            }
            dynaBean.set("$WHERE$", whereSql);
        } else {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "1=1");
                dynaBean.set("$WHERE$", whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        // Plain list load by dynaManager using the rewritten filter.
        dynaManager.load(param);
    }

    /**
     * 方法描述：保存功能
     *
     * @param param
     */
    @Override
    @RequestMapping(value = {"/doSave"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSave(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // A fresh UUID always becomes the primary key, so any id sent by the client is replaced.
        String funcId = JEUUID.uuid();
        dynaBean.set("JE_CORE_FUNCINFO_ID", funcId);
        // Tree placement runs only when the client sends the parent's SY_PATH: that path becomes
        // SY_PARENTPATH and the new id is appended, e.g. parent path "/root/a" gives
        // "/root/a/<newId>". The field named by $PK_CODE$ also gets the id, and a missing node
        // type defaults to LEAF.
        if (StringUtil.isNotEmpty(dynaBean.getStr("SY_PATH"))) {
            dynaBean.setStr(dynaBean.getStr("$PK_CODE$"), funcId);
            dynaBean.set("SY_PARENTPATH", dynaBean.getStr("SY_PATH"));
            dynaBean.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + funcId);
            if (StringUtil.isEmpty(dynaBean.getStr("SY_NODETYPE"))) {
                dynaBean.set("SY_NODETYPE", "LEAF");
            }
        }
        // Default function settings are built only for FUNC and FUNCFIELD nodes; other node types
        // are inserted as sent.
        if ("FUNC".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE")) || "FUNCFIELD".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE"))) {
            funInfoManager.buildDefaultFuncInfo(dynaBean);
        }
        // Rows created here are always marked non-core and system, so the SY_JECORE filter in load
        // and loadGridTree never hides them.
        dynaBean.set("SY_JECORE", "0");
        dynaBean.set("SY_JESYS", "1");
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // The row is inserted first so that initFuncInfo below works on a bean that already has
        // its stored id; the changes it makes are saved by the following update.
        DynaBean inserted = serviceTemplate.insert(dynaBean);
        if ("FUNC".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE")) || "FUNCFIELD".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE"))) {
            inserted.set("FUNCINFO_ISCOMPLETE", "1");
            inserted.set("$TABLE_CODE$", "JE_CORE_FUNCINFO");
            funInfoManager.initFuncInfo(inserted);
            inserted = serviceTemplate.update(inserted);
        }
        // One notice per save, sent after the insert and any initialisation update.
        asyncEventBus.post("{\"type\":\"func\"}");
        // Refreshes the parent row's node type after a child has been added under SY_PARENT.
        serviceTemplate.updateTreePanent4NodeType("JE_CORE_FUNCINFO", inserted.getStr("SY_PARENT"));
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(inserted)), request, response);
    }

    /**
     * 方法描述：修改功能信息并记录开发日志
     *
     * @param param
     */
    @Override
    @RequestMapping(value = {"/doUpdate"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // updateFunInfo returns the saved bean, and the log and the response both use its name,
        // code and id rather than the request values.
        DynaBean updated = funInfoManager.updateFunInfo(dynaBean);
        developLogManager.doDevelopLog("UPDATE", "修改", "FUNC", "功能", updated.getStr("FUNCINFO_FUNCNAME"), updated.getStr("FUNCINFO_FUNCCODE"), updated.getStr("JE_CORE_FUNCINFO_ID"));
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(updated)), request, response);
    }

    /**
     * 方法描述：在线帮助修改
     *
     * @param param
     */
    @RequestMapping(value = {"/doUpdateHelp"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdateHelp(MethodArgument param) {
        // A generic update only: unlike doUpdate it writes no development log.
        dynaManager.doUpdate(param);
    }

    /**
     * 方法描述：基本信息修改
     *
     * @param param
     */
    @RequestMapping(value = {"/doUpdateInfo"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdateInfo(MethodArgument param) {
        // Same generic update as doUpdateHelp, with no log and no event.
        dynaManager.doUpdate(param);
    }

    /**
     * 方法描述：删除功能
     *
     * @param param
     */
    @Override
    @RequestMapping(value = {"/doRemove"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doRemove(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // ids is a comma-separated list of JE_CORE_FUNCINFO primary keys.
        String ids = param.getIds();
        if (StringUtil.isNotEmpty(ids)) {
            // Permission data for the whole id list is cleared in a single call, before any row is
            // removed.
            permissionManager.clearPermData("MT", ids, false);
            String[] idList = ids.split(",");
            for (String id : idList) {
                // Each id is looked up on its own with the value escaped; an id with no matching
                // row yields an empty list and is skipped without error.
                List<DynaBean> funcInfos = serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND JE_CORE_FUNCINFO_ID='" + StringUtil.escapeSql(id) + "'");
                for (DynaBean funcInfo : funcInfos) {
                    // For each row found, the row is removed, then its staticized output is
                    // cleared by code, then the delete is logged with values read before removal.
                    funInfoManager.removeFuncInfoById(funcInfo.getStr("JE_CORE_FUNCINFO_ID"));
                    staticizeManager.clearFuncAllStatize(funcInfo.getStr("FUNCINFO_FUNCCODE"), true);
                    developLogManager.doDevelopLog("DELETE", "删除", "FUNC", "功能", funcInfo.getStr("FUNCINFO_FUNCNAME"), funcInfo.getStr("FUNCINFO_FUNCCODE"), funcInfo.getStr("JE_CORE_FUNCINFO_ID"));
                }
            }
            // Only one notice is posted per request, however many ids were given.
            asyncEventBus.post("{\"type\":\"func\"}");
            // The count comes from splitting the input, not from the rows removed, so "a,b,x"
            // reports 3 even if x matched nothing.
            toWrite(jsonBuilder.returnSuccessJson("\"" + ids.split(",").length + "个功能已删除！\""), request, response);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入功能主键出错!\""), request, response);
        }
    }

    /**
     * 方法描述：功能统计
     *
     * @param param
     */
    @RequestMapping(value = {"/doSummary"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSummary(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String tableCode = param.getTableCode();
        String whereSql = param.getWhereSql();
        // types and fields are parallel lists, where types[i] is the aggregate function applied to
        // fields[i]. A missing parameter fails with a NullPointerException, and more fields than
        // types fails with an index error.
        String[] types = request.getParameter("types").split(",");
        String[] fields = request.getParameter("fields").split(",");
        String strData = "{}";
        if (fields.length > 0) {
            String sql = "select ";
            for (int i = 0; i < fields.length; i++) {
                // For types "sum,count" and fields "A,B" this builds "select sum(A) as A,count(B)
                // as B,", and the trailing comma is cut on the next line.
                sql = sql.concat(types[i].concat("(").concat(fields[i]).concat(") as ").concat(fields[i]).concat(","));
            }
            sql = sql.substring(0, sql.length() - 1);
            // whereSql is appended after "where 1=1", so it is expected to start with AND.
            sql = sql.concat(" from ").concat(tableCode).concat(" where 1=1 ").concat(whereSql);
            List<Map> list = pcServiceTemplate.queryMapBySql(sql);
            // Aggregates give a single row, so only the first map is turned into JSON.
            strData = jsonBuilder.toJson(list.get(0));
        }
        toWrite(strData, request, response);
    }

    /**
     * 方法描述：获取所有功能，直接返回，前端处理
     *
     * @param param
     */
    @RequestMapping(value = {"/loadFuncs"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadFuncs(MethodArgument param) {
        // Reads only the id and code columns of FUNC and FUNCFIELD rows and writes them as a
        // list-page JSON with a total of 0.
        List<DynaBean> lists = serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND FUNCINFO_NODEINFOTYPE IN ('FUNC','FUNCFIELD') ", "JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE");
        toWrite(jsonBuilder.buildListPageJson(0L, lists, false), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/funcCopy"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void funcCopy(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        try {
            // createNew "1" lets the copy create the target row when JE_CORE_FUNCINFO_ID matches
            // nothing; any other value reports the target as missing.
            String createNew = request.getParameter("createNew");
            String oldFuncId = request.getParameter("oldFuncId");
            DynaBean dynaBean = param.getDynaBean();
            DynaBean newFunInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", dynaBean.getStr("JE_CORE_FUNCINFO_ID"));
            if (newFunInfo == null) {
                if (!"1".equals(createNew)) {
                    toWrite(jsonAssist.buildReturnFailureJson4Obj("\"目标功能未找到!\""), request, response);
                    return;
                }
                // A created target gets a new UUID appended to the supplied SY_PATH. Unlike
                // doSave, this sets no SY_PARENTPATH, no node type and no SY_JECORE or SY_JESYS
                // flags.
                String funcId = JEUUID.uuid();
                dynaBean.set("JE_CORE_FUNCINFO_ID", funcId);
                dynaBean.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + funcId);
                if ("FUNC".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE")) || "FUNCFIELD".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE"))) {
                    funInfoManager.buildDefaultFuncInfo(dynaBean);
                }
                serviceTemplate.buildModelCreateInfo(dynaBean);
                newFunInfo = serviceTemplate.insert(dynaBean);
            }
            // copyFuncInfo copies from the row with oldFuncId into the target and returns null
            // when the source is too incomplete to copy, which is reported as a failure.
            newFunInfo = funInfoManager.copyFuncInfo(newFunInfo, oldFuncId);
            if (newFunInfo != null) {
                serviceTemplate.updateTreePanent4NodeType("JE_CORE_FUNCINFO", newFunInfo.getStr("SY_PARENT"));
                toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(newFunInfo)), request, response);
            } else {
                toWrite(jsonBuilder.returnFailureJson("\"原功能信息不全，不能复制!\""), request, response);
            }
        } catch (Exception e) {
            // Any exception, including one from insert or copy, is wrapped with the copy error
            // code and the request.
            throw new PlatformException("平台功能复制异常", PlatformExceptionEnum.JE_FUNCINFO_FUNCCOPY_ERROR, request, e);
        }
    }

    @RequestMapping(value = {"/getFuncByCode"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getFuncByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String funcCode = dynaBean.getStr("FUNCINFO_FUNCCODE");
        // 清理该功能缓存
        staticizeManager.clearFuncAllStatize(funcCode, true);
        // 然后根据FUNCINFO_FUNCCODE获取唯一功能信息
        DynaBean funcInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE='" + StringUtil.escapeSql(dynaBean.getStr("FUNCINFO_FUNCCODE")) + "'");
        // The staticized output was cleared above, so the string built here comes from the current
        // database row.
        String funcStr = funInfoManager.getStrByFunInfo(funcInfo);

        //记录开发日志
        Boolean refresh = Boolean.parseBoolean(request.getParameter("refresh"));
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or other value
        // skips the log.
        if (refresh) {
            developLogManager.doDevelopLog("UPDATE", "修改", "FUNC", "功能", funcInfo.getStr("FUNCINFO_FUNCNAME"), funcInfo.getStr("FUNCINFO_FUNCCODE"), funcInfo.getStr("JE_CORE_FUNCINFO_ID"));
        }
        toWrite(funcStr, request, response);
    }

    /**
     * 方法描述：清理功能缓存
     *
     * @param param
     */
    @RequestMapping(value = {"/removeFuncs4cache"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void removeFuncs4cache(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // The three function caches are cleared by exact function code.
        FuncInfoCacheManager.removeCache(dynaBean.getStr("FUNCINFO_FUNCCODE"));
        FuncStaticizeCacheManager.removeCache(dynaBean.getStr("FUNCINFO_FUNCCODE"));
        FuncInfoSaasCacheManager.removeCache(dynaBean.getStr("FUNCINFO_FUNCCODE"));
        // The user-permission cache is cleared with removeLikeCache instead of removeCache; the
        // app caches are not touched here, unlike clearStaticize.
        FuncUserPermCacheManager.removeLikeCache(dynaBean.getStr("FUNCINFO_FUNCCODE"));
        toWrite(jsonBuilder.returnSuccessJson("\"缓存已清理\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/copySoftFun"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void copySoftFun(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        try {
            DynaBean dynaBean = param.getDynaBean();
            String oldFuncId = request.getParameter("oldFuncId");
            // Same createNew rule and target creation as in funcCopy.
            String createNew = request.getParameter("createNew");
            DynaBean newFunInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", dynaBean.getStr("JE_CORE_FUNCINFO_ID"));
            if (newFunInfo == null) {
                if (!"1".equals(createNew)) {
                    toWrite(jsonAssist.buildReturnFailureJson4Obj("\"目标功能未找到!\""), request, response);
                    return;
                }
                String funcId = JEUUID.uuid();
                dynaBean.set("JE_CORE_FUNCINFO_ID", funcId);
                dynaBean.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + funcId);
                if ("FUNC".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE")) || "FUNCFIELD".equals(dynaBean.getStr("FUNCINFO_NODEINFOTYPE"))) {
                    funInfoManager.buildDefaultFuncInfo(dynaBean);
                }
                serviceTemplate.buildModelCreateInfo(dynaBean);
                newFunInfo = serviceTemplate.insert(dynaBean);
            }
            // The source row is loaded by oldFuncId and must exist.
            DynaBean oldFunInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", oldFuncId);
            if (oldFunInfo == null) {
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"本功能未找到!\""), request, response);
                return;
            }
            // Copying needs the source's function code, table name and primary key name; if any
            // one of them is empty the request fails.
            if (!StringUtil.isNotEmpty(oldFunInfo.getStr("FUNCINFO_FUNCCODE")) || !StringUtil.isNotEmpty(oldFunInfo.getStr("FUNCINFO_TABLENAME")) || !StringUtil.isNotEmpty(oldFunInfo.getStr("FUNCINFO_PKNAME"))) {
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"原功能信息不全，不能复制!\""), request, response);
                return;
            }
            // copySoftFuncInfo fills the target from the source bean, and then the parent's node
            // type is refreshed as after a save.
            newFunInfo = funInfoManager.copySoftFuncInfo(newFunInfo, oldFunInfo);
            serviceTemplate.updateTreePanent4NodeType("JE_CORE_FUNCINFO", newFunInfo.getStr("SY_PARENT"));
            toWrite(jsonAssist.buildReturnSuccessJson4Obj(jsonBuilder.toJson(newFunInfo)), request, response);
        } catch (Exception e) {
            // This catch uses the same error code as copyHard and clearFuncInfo.
            throw new PlatformException("功能连接复制异常", PlatformExceptionEnum.JE_FUNCINFO_FUNCCOPYHARD_ERROR, request, e);
        }
    }

    @RequestMapping(value = {"/copyHard"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void copyHard(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        try {
            DynaBean dynaBean = param.getDynaBean();
            String oldFuncId = request.getParameter("oldFuncId");
            //目标
            DynaBean mainFunInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", dynaBean.getStr("JE_CORE_FUNCINFO_ID"));
            if (mainFunInfo == null) {//未找到
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"目标的主功能未找到!\""), request, response);
                return;
            }
            //本体
            DynaBean oldFunInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", oldFuncId);
            if (oldFunInfo == null) {
                toWrite(jsonAssist.buildReturnFailureJson4Obj("\"本功能未找到!\""), request, response);
                return;
            }
            // Instead of copying data, this inserts one JE_CORE_FUNCRELATION row that links the
            // target function to the source function's code, name, entity and table.
            DynaBean funRelation = new DynaBean("JE_CORE_FUNCRELATION", false);
            // $PK_CODE$ tells the insert which column is the primary key of the relation table.
            funRelation.set("$PK_CODE$", "JE_CORE_FUNCRELATION_ID");
            funRelation.set("FUNCRELATION_FUNCINFO_ID", mainFunInfo.getStr("JE_CORE_FUNCINFO_ID"));
            funRelation.set("SY_STATUS", "1");
            // buildModelCreateInfo is not called for this bean, so the create time and status are
            // set only by these explicit fields.
            funRelation.set("SY_CREATETIME", DateUtils.formatDate(new Date()));
            funRelation.set("FUNCRELATION_CODE", oldFunInfo.get("FUNCINFO_FUNCCODE"));
            funRelation.set("FUNCRELATION_NAME", oldFunInfo.get("FUNCINFO_FUNCNAME"));
            funRelation.set("FUNCRELATION_ENTITYNAME", oldFunInfo.get("FUNCINFO_ENTITYNAME"));
            funRelation.set("FUNCRELATION_TABLENAME", oldFunInfo.get("FUNCINFO_TABLENAME"));
            // The system mode comes from the target function, not from the source.
            String sysMode = mainFunInfo.getStr("FUNCINFO_SYSMODE");
            funRelation.set("FUNCRELATION_SYSMODE", sysMode);
            // The reliance type is always the fixed value "ZDYLJ".
            funRelation.set("FUNCRELATION_RELYONTYPE", "ZDYLJ");
            serviceTemplate.insert(funRelation);
            toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"执行成功!\""), request, response);
        } catch (Exception e) {
            throw new PlatformException("功能硬连接复制异常", PlatformExceptionEnum.JE_FUNCINFO_FUNCCOPYHARD_ERROR, request, e);
        }
    }

    @RequestMapping(value = {"/getInfoByCode"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getInfoByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // Only FUNC and FUNCFIELD rows match. A hit writes the bare bean JSON with no success
        // wrapper, while a miss writes failure JSON, so callers must tell the two shapes apart.
        DynaBean funInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " and FUNCINFO_FUNCCODE='" + StringUtil.escapeSql(dynaBean.getStr("FUNCINFO_FUNCCODE")) + "' AND FUNCINFO_NODEINFOTYPE IN ('FUNC','FUNCFIELD')");
        if (funInfo != null) {
            String strData = jsonBuilder.toJson(funInfo);
            toWrite(strData, request, response);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"无此功能!\""), request, response);
        }
    }

    @RequestMapping(value = {"/clearFuncInfo"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void clearFuncInfo(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        try {
            // The id is required; funInfoManager.clearFuncInfo does the clearing with the whole
            // bean.
            if (StringUtil.isNotEmpty(dynaBean.getStr("JE_CORE_FUNCINFO_ID"))) {
                funInfoManager.clearFuncInfo(dynaBean);
                toWrite(jsonBuilder.returnSuccessJson("\"功能清空成功!\""), request, response);
            } else {
                toWrite(jsonBuilder.returnFailureJson("\"传入信息失败!\""), request, response);
            }
        } catch (Exception e) {
            throw new PlatformException("功能清理异常", PlatformExceptionEnum.JE_FUNCINFO_FUNCCOPYHARD_ERROR, request, e);
        }
    }

    @RequestMapping(value = {"/removeFunRelyon"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void removeFunRelyon(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // ids is read straight from the request parameter, not through param.getIds(), and the
        // whole comma string is passed on unsplit.
        String ids = request.getParameter("ids");
        if (StringUtil.isNotEmpty(ids)) {
            funInfoManager.removeFuncRelyon(ids);
            toWrite(jsonBuilder.returnSuccessJson("\"解除关系成功!\""), request, response);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"传入主键失败!\""), request, response);
        }
    }

    @Override
    @RequestMapping(value = {"/treeMove"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void treeMove(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // funInfoManager.treeMove returns the dragged row after the move, which is sent back so
        // the client can refresh that node.
        DynaBean updated = funInfoManager.treeMove(dynaBean);
        //获取被拖拽数据，为了更新,返回到前台
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(updated)), request, response);
    }

    /**
     * 方法描述：执行更新语句，成功后按fields返回查询结果
     *
     * @param param
     */
    @RequestMapping(value = {"/returnInfo"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void returnInfo(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // All three SQL pieces come as raw request parameters; fields names the keys for the
        // select results.
        String updateSql = request.getParameter("updateSql"), selectSql = request.getParameter("selectSql"), fields = request.getParameter("fields");
        JSONObject obj = new JSONObject();
        // success stays false unless the update reports at least one affected row.
        obj.put("success", false);
        // executeSql returns the affected-row count; the select runs only when this count is
        // positive.
        Long count = pcServiceTemplate.executeSql(updateSql);
        if (count > 0) {
            obj.put("success", true);
            JSONObject jb = new JSONObject();
            if (!StringUtils.isEmpty(selectSql)) {
                List list = pcServiceTemplate.queryBySql(selectSql);
                // Keys are paired with result rows by position: fields "a,b" puts the first row
                // under a and the second under b. More keys than rows fails with an index error,
                // and a missing fields parameter fails when selectSql is given.
                String[] fs = fields.split(",");
                for (int i = 0; i < fs.length; i++) {
                    jb.put(fs[i], list.get(i));
                }
            }
            // obj is added on success even when no select ran, and is then an empty object.
            obj.put("obj", jb);
        }
        toWrite(obj.toString(), request, response);
    }

    /**
     * 方法描述：功能统计
     *
     * @param param
     */
    @RequestMapping(value = {"/summary"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void summary(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String tableCode = request.getParameter("tableCode");
        String whereSql = request.getParameter("whereSql");
        String type = request.getParameter("type");
        String field = request.getParameter("field");
        // For type "max", field "AGE", tableCode "T" and whereSql " AND X=1", this builds "select
        // max(AGE) from T where 1=1  AND X=1"; a missing parameter fails in concat.
        String sql = "select ".concat(type).concat("(").concat(field).concat(") from ").concat(tableCode).concat(" where 1=1 ").concat(whereSql);
        List list = pcServiceTemplate.queryBySql(sql);
        // A null aggregate, such as max over no rows, is written as an empty string; an empty
        // result list fails on get(0).
        toWrite(list.get(0) == null ? "" : list.get(0).toString(), request, response);
    }

    /**
     * 方法描述：加载功能编辑页面的数据
     *
     * @param param
     */
    @RequestMapping(value = {"/loadFunc"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadFunc(MethodArgument param) {
        // Unlike load, this applies no SY_JECORE or SY_JESYS rewrite to the filter.
        dynaManager.load(param);
    }

    @Override
    @RequestMapping(value = {"/getInfoById"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getInfoById(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String pkValue = param.getPkValue();
        String queryColumns = param.getQueryColumns();
        // The key from the request takes priority, and the bean's own primary key value is the
        // fallback.
        if (StringUtil.isEmpty(pkValue)) {
            pkValue = dynaBean.getPkValue();
        }
        // The table comes from $TABLE_CODE$ on the bean and is not fixed to JE_CORE_FUNCINFO.
        String tableCode = dynaBean.getStr("$TABLE_CODE$");
        DynaBean selectOne = null;
        // When query columns are given, only those columns are selected.
        if (StringUtil.isNotEmpty(queryColumns)) {
            selectOne = serviceTemplate.selectOneByPk(tableCode, pkValue, queryColumns);
        } else {
            selectOne = serviceTemplate.selectOneByPk(tableCode, pkValue);
        }
        if (selectOne != null) {
            toWrite(jsonBuilder.toJson(selectOne), request, response);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"未查询到记录!\""), request, response);
        }
    }

    @RequestMapping(value = {"/clearStaticize"}, method = {RequestMethod.POST}, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void clearStaticize(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // Clears every entry of all seven function and app caches, whatever the function; no event
        // is posted and no staticized output is cleared by code.
        FuncStaticizeCacheManager.clearAllCache();
        FuncInfoCacheManager.clearAllCache();
        FuncInfoSaasCacheManager.clearAllCache();
        FuncUserPermCacheManager.clearAllCache();
        AppFuncCacheManager.clearAllCache();
        AppFuncInfoCacheManager.clearAllCache();
        AppFuncPermCacheManager.clearAllCache();
        toWrite(jsonBuilder.returnSuccessJson("\"操作成功\""), request, response);
    }
}
