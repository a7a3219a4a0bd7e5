/*
 * Carries out a function's generic actions — list, form, tree, attachments, marks, read state,
 * notes (postils) and batch SQL — on the data that arrives in a MethodArgument. Every result is
 * written as JSON through toWrite, and no method returns a value. Most actions first resolve the
 * table with tableCode, the key field with pkCode, and the filter and order with whereSql and
 * orderSql. They stop with a failure reply when a required input is missing. Reads and writes go
 * to PCDynaServiceTemplate, raw SQL goes to PCServiceTemplate, and save, tree, mark, postil and
 * file helpers go to PCDynaBeanTemplate. doRemove, doInsertUpdateList, treeMove and
 * executeBatchSql each run in one transaction.
 */
package com.je.core.base;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.entity.extjs.Model;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaBeanTemplate;
import com.je.core.service.PCDynaBeanTemplateImpl;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.service.PcDbSQLManager;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FunInfoManager;
import com.je.develop.vo.FuncInfo;
import com.je.rbac.model.EndUser;

/**
 * 功能通用动作的实现(AbstractDynaController 的 /load、/doSave ... )。
 * <p>
 * 查询条件：控制器可在调用前改写 param 的 whereSql 或 dynaBean 的 $WHERE$(二者之一或都改)。请求原样时两者相同；
 * param 的 whereSql 与请求中的不同时以它为准，否则用 dynaBean 的 $WHERE$。排序同理(orderSql 与 $ORDER$)。
 * <p>
 * 回答：列表 {"totalCount":n,"rows":[...]}；保存、修改 {"success":true,"obj":保存后的数据}；
 * 删除等 {"success":true,"obj":"n条记录被删除!"}；出错 {"success":false,"obj":"原因"}。
 */
@Component("dynaManager")
public class DynaManagerImpl implements DynaManager {

    private static final JsonBuilder jsonBuilder = JsonBuilder.getInstance();
    private static final JsonAssist jsonAssist = JsonAssist.getInstance();

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PCDynaBeanTemplate dynaBeanTemplate;
    /**
     * These two beans are injected as lazy proxies, so the real beans are only resolved on first
     * use, not when this component is created.
     */
    @Autowired
    @Lazy
    private FunInfoManager funInfoManager;
    @Autowired
    @Lazy
    private PcDbSQLManager pcDbSQLManager;

    /* ------------------------------------------------------------------ 查询 */

    @Override
    public void load(MethodArgument param) {
        // prepareQuery puts the filter, order and columns on the request's bean. When it returns
        // null it has already written a failure reply, so this method just returns without writing
        // anything further.
        DynaBean dynaBean = prepareQuery(param);
        if (dynaBean == null) {
            return;
        }
        String tableCode = tableCode(param);
        // expandSql is appended to the filter exactly as given, after prepareQuery has chosen that
        // filter. It therefore has to be a complete continuation such as " AND A=1".
        if (StringUtil.isNotEmpty(param.getExpandSql())) {
            dynaBean.set("$WHERE$", dynaBean.getStr("$WHERE$") + param.getExpandSql());
        }
        // Function-level query columns are applied only when the request names no columns, carries
        // a funcCode and asks for lazy columns. A missing function or an empty setting leaves
        // $QUERY_FIELDS$ unset.
        if (StringUtil.isEmpty(param.getQueryColumns()) && StringUtil.isNotEmpty(param.getFuncCode()) && param.getColumnLazy()) {
            FuncInfo funcInfo = funInfoManager.getFuncInfo(param.getFuncCode());
            if (funcInfo != null && StringUtil.isNotEmpty(funcInfo.getQueryColumns())) {
                dynaBean.set("$QUERY_FIELDS$", funcInfo.getQueryColumns());
            }
        }

        List<DynaBean> list;
        long count;
        // A limit of zero or less means no paging: the full list is read and its size is the
        // total. With paging, the total is read back from the bean's $A_COUNT$ entry after the
        // paged select.
        if (param.getLimit() <= 0) {
            list = serviceTemplate.selectList(dynaBean);
            count = list.size();
        } else {
            list = serviceTemplate.selectList(dynaBean, param.getStart(), param.getLimit());
            count = dynaBean.getLong("$A_COUNT$");
        }

        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Each decoration is optional and works on the loaded rows. Marks are added when the
        // request asks for them, postils only when the table has a SY__POSTIL column, and read
        // state only when funcEdit is set.
        if (param.getMark()) {
            dynaBeanTemplate.buildMarkInfo(list, tableCode, currentUser, param.getFuncId());
        }
        if (hasColumn(tableCode, "SY__POSTIL")) {
            dynaBeanTemplate.buildPostilInfo(list, tableCode, param.getFuncCode());
        }
        if (param.getFuncEdit()) {
            dynaBeanTemplate.buildFuncEditInfo(list, tableCode, currentUser, param.getFuncCode());
        }
        toWrite(jsonBuilder.buildListPageJson(count, list, true), param);
    }

    /**
     * 按主键读取一条，回答数据本身(JSON对象)
     */
    @Override
    public void getInfoById(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // The table code falls back to modelName when neither the bean's $TABLE_CODE$ nor the
        // tableCode parameter is set.
        String tableCode = StringUtil.getDefaultValue(tableCode(param), param.getModelName());
        if (StringUtil.isEmpty(tableCode)) {
            failure(param, "load error : tableCode is null!");
            return;
        }
        // The key comes from pkValue first and otherwise from the bean's own key value.
        String pkValue = param.getPkValue();
        if (StringUtil.isEmpty(pkValue) && dynaBean != null) {
            pkValue = dynaBean.getPkValue();
        }
        if (StringUtil.isEmpty(pkValue)) {
            failure(param, "传入主键失败!");
            return;
        }
        DynaBean one;
        // With queryColumns set, only those columns are read. Either way the reply is the bare
        // record, not a success wrapper.
        if (StringUtil.isNotEmpty(param.getQueryColumns())) {
            one = serviceTemplate.selectOneByPk(tableCode, pkValue, param.getQueryColumns());
        } else {
            one = serviceTemplate.selectOneByPk(tableCode, pkValue);
        }
        if (one == null) {
            failure(param, "未查询到记录!");
            return;
        }
        toWrite(jsonBuilder.toJson(one), param);
    }

    /**
     * 按条件查询全部(limit 大于0时分页)，回答数据的JSON数组
     */
    @Override
    public void selectList(MethodArgument param) {
        DynaBean dynaBean = prepareQuery(param);
        if (dynaBean == null) {
            return;
        }
        // Unlike load, the reply is a bare JSON array with no total, so a paging caller cannot
        // learn the full count from it.
        List<DynaBean> list = param.getLimit() <= 0 ? serviceTemplate.selectList(dynaBean)
                : serviceTemplate.selectList(dynaBean, param.getStart(), param.getLimit());
        toWrite(jsonBuilder.toJson(list), param);
    }

    /**
     * 按条件查询一条，回答数据本身
     */
    @Override
    public void selectOne(MethodArgument param) {
        DynaBean dynaBean = prepareQuery(param);
        if (dynaBean == null) {
            return;
        }
        DynaBean one = serviceTemplate.selectOne(dynaBean);
        if (one == null) {
            failure(param, "未查询到记录!");
            return;
        }
        toWrite(jsonBuilder.toJson(one), param);
    }

    /**
     * Shared start of load, selectList and selectOne. It checks the table, then overwrites $WHERE$
     * and $ORDER$ on the request's bean with the values chosen by whereSql and orderSql, and sets
     * $QUERY_FIELDS$ when the request names columns.
     */
    private DynaBean prepareQuery(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        if (StringUtil.isEmpty(tableCode(param))) {
            failure(param, "load error : tableCode is null!");
            return null;
        }
        dynaBean.set("$WHERE$", whereSql(param));
        dynaBean.set("$ORDER$", dynaBeanTemplate.buildOrderSql(param.getSort(), orderSql(param), param.getUseOrderSql()));
        if (StringUtil.isNotEmpty(param.getQueryColumns())) {
            dynaBean.set("$QUERY_FIELDS$", param.getQueryColumns());
        }
        return dynaBean;
    }

    /**
     * 功能列表计步器：符合条件的条数(funcEdit 时为当前人未读的条数)
     */
    @Override
    public void loadBadge(MethodArgument param) {
        String tableCode = tableCode(param);
        if (StringUtil.isEmpty(tableCode)) {
            failure(param, "load error : tableCode is null!");
            return;
        }
        String whereSql = whereSql(param);
        List<Object> params = new ArrayList<Object>();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // With funcEdit, the count leaves out records that the current user already has in
        // JE_CORE_FUNCEDIT for this function and table, so the badge counts unread records. The
        // function code defaults to the table code in the same way readFuncEdit stores it, so the
        // two stay consistent.
        if (param.getFuncEdit() && currentUser != null) {
            whereSql += " AND " + pkCode(param.getDynaBean(), tableCode) + " NOT IN (SELECT FUNCEDIT_PKVALUE FROM JE_CORE_FUNCEDIT"
                    + " WHERE FUNCEDIT_FUNCCODE=? AND FUNCEDIT_TABLECODE=? AND FUNCEDIT_USERID=?)";
            params.add(StringUtil.getDefaultValue(param.getFuncCode(), tableCode));
            params.add(tableCode);
            params.add(currentUser.getUserId());
        }
        // The count is passed to returnSuccessJson without quotes. The message replies elsewhere
        // in this class wrap their text in quotes by hand.
        long count = serviceTemplate.selectCount(tableCode, whereSql, params.toArray());
        toWrite(jsonBuilder.returnSuccessJson(String.valueOf(count)), param);
    }

    /* ------------------------------------------------------------------ 保存、修改 */

    @Override
    public void doSave(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        if (StringUtil.isEmpty(tableCode(param))) {
            failure(param, "传入表名失败!");
            return;
        }
        // Order matters here. Creation info is filled first, then generated codes, then batch
        // files, all on the same bean before it is saved. doChildrenTree then runs on the saved
        // bean, and forView may swap it for the view's record before the ckeditorFields are
        // dropped from the reply.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        buildCode(param, dynaBean);
        if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, param.getBatchFilesFields(), param.getFuncCode(), true, request);
        }
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);
        dynaBeanTemplate.doChildrenTree(inserted, param.getFuncCode());
        inserted = forView(inserted, request);
        removeFields(inserted, request.getParameter("ckeditorFields"));
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(inserted)), param);
    }

    /**
     * 复制一条数据(pkValue 或数据的主键)：新主键、新创建信息，提交的字段值覆盖原值，编号字段重新生成；
     * 树形数据复制为同级的最后一个叶子节点
     */
    @Override
    public void doCopy(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = tableCode(param);
        String pkCode = pkCode(dynaBean, tableCode);
        // The source key is pkValue, or else the key field on the submitted bean. With no table or
        // no key, the lookup is skipped and the same not-found reply is sent.
        String pkValue = StringUtil.getDefaultValue(param.getPkValue(), dynaBean.getStr(pkCode));
        DynaBean source = StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(pkValue) ? null : serviceTemplate.selectOneByPk(tableCode, pkValue);
        if (source == null) {
            failure(param, "未找到要复制的数据!");
            return;
        }
        DynaBean copy = new DynaBean(tableCode, false);
        // The copy starts from all of the source's values. Submitted fields then overwrite them,
        // except $ control entries and the key field, so a submitted key is never carried into the
        // copy.
        copy.setBeanValues(source.getValues());
        for (Object key : dynaBean.getValues().keySet()) {
            String field = String.valueOf(key);
            if (!field.startsWith("$") && !field.equals(pkCode)) {
                copy.set(field, dynaBean.get(field));
            }
        }
        copy.set(DynaBean.KEY_TABLE_CODE, tableCode);
        copy.set(DynaBean.KEY_PK_CODE, pkCode);
        // The key is set to empty so the new row does not reuse the source's key.
        copy.set(pkCode, "");
        // Tree position fields are dropped rather than copied. A non-root node type becomes LEAF
        // because the copy has no children of its own.
        for (String field : new String[]{"SY_PATH", "SY_PARENTPATH", "SY_ORDERINDEX", "SY_TREEORDERINDEX"}) {
            copy.remove(field);
        }
        if (copy.containsKey("SY_NODETYPE") && !"ROOT".equals(copy.getStr("SY_NODETYPE"))) {
            copy.set("SY_NODETYPE", "LEAF");
        }
        // Fields that receive generated codes are cleared before buildCode runs on the copy, so
        // the copy does not keep the source's generated numbers.
        for (JSONObject item : PCDynaBeanTemplateImpl.parseJsonItems(param.getCodeGenFieldInfo())) {
            if (StringUtil.isNotEmpty(item.getString("code"))) {
                copy.remove(item.getString("code"));
            }
        }
        serviceTemplate.buildModelCreateInfo(copy);
        buildCode(param, copy);
        DynaBean inserted = dynaBeanTemplate.doSave(copy);
        dynaBeanTemplate.doChildrenTree(inserted, param.getFuncCode());
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(inserted)), param);
    }

    @Override
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = tableCode(param);
        // The key must be on the bean itself. Unlike doCopy, the pkValue parameter is not
        // consulted here.
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(dynaBean.getStr(pkCode(dynaBean, tableCode)))) {
            failure(param, "传入表名或者主键失败!");
            return;
        }
        serviceTemplate.buildModelModifyInfo(dynaBean);
        if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, param.getBatchFilesFields(), param.getFuncCode(), false, request);
        }
        // Normally the reply is the bean returned by update. When uploadableFields is set, the row
        // is read again so file fields show their stored values, and ckeditorFields are dropped
        // only in that case.
        DynaBean updated = serviceTemplate.update(dynaBean);
        if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
            DynaBean reread = serviceTemplate.selectOneByPk(tableCode, updated.getPkValue());
            if (reread != null) {
                updated = reread;
            }
            removeFields(updated, request.getParameter("ckeditorFields"));
        }
        updated = forView(updated, request);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(updated)), param);
    }

    /**
     * 列表批量修改：strData 为修改的记录(JSON数组，带主键)；视图功能按 funcType、viewConfigInfo 修改到原表
     */
    @Override
    public void doUpdateList(MethodArgument param) {
        if (StringUtil.isEmpty(param.getStrData())) {
            failure(param, "传入修改信息为空!");
            return;
        }
        HttpServletRequest request = param.getRequest();
        // funcType and viewConfigInfo are passed through so that view-based functions can write to
        // their source table.
        List<DynaBean> list = dynaBeanTemplate.doUpdateList(param.getDynaBean(), param.getStrData(),
                request.getParameter("funcType"), request.getParameter("viewConfigInfo"));
        // The reply only reports a count. listUpdate returns the records themselves but passes
        // neither funcType nor viewConfigInfo.
        toWrite(jsonBuilder.returnSuccessJson("\"" + list.size() + "条记录被更新!\""), param);
    }

    /**
     * 列表修改：同 doUpdateList，回答修改后的记录
     */
    @Override
    public void listUpdate(MethodArgument param) {
        if (StringUtil.isEmpty(param.getStrData())) {
            failure(param, "传入修改信息为空!");
            return;
        }
        List<DynaBean> list = dynaBeanTemplate.doUpdateList(param.getDynaBean(), param.getStrData());
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(list)), param);
    }

    /**
     * 列表批量新增与修改：strData 中没有主键(或主键在表中不存在)的记录新增，其余修改；回答保存后的记录
     */
    @Override
    @Transactional
    public void doInsertUpdateList(MethodArgument param) {
        String tableCode = tableCode(param);
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(param.getStrData())) {
            failure(param, "传入表名或修改信息为空!");
            return;
        }
        String pkCode = pkCode(param.getDynaBean(), tableCode);
        List<DynaBean> saved = new ArrayList<DynaBean>();
        // Each record is decided on its own. A non-empty key that exists in the table means
        // update; anything else is inserted with creation info, generated codes and tree handling,
        // as in doSave. Because of the transaction, an unchecked exception on any record rolls
        // back the earlier ones under Spring's default rules.
        for (DynaBean bean : BeanUtils.getInstance().buildUpdateList(param.getStrData(), tableCode)) {
            // The resolved key field is set on every built bean so that both update and doSave use
            // it.
            bean.set(DynaBean.KEY_PK_CODE, pkCode);
            String pkValue = bean.getStr(pkCode);
            // Passing pkCode as the column list keeps this lookup to a bare existence check.
            if (StringUtil.isNotEmpty(pkValue) && serviceTemplate.selectOneByPk(tableCode, pkValue, pkCode) != null) {
                serviceTemplate.buildModelModifyInfo(bean);
                saved.add(serviceTemplate.update(bean));
            } else {
                serviceTemplate.buildModelCreateInfo(bean);
                buildCode(param, bean);
                DynaBean inserted = dynaBeanTemplate.doSave(bean);
                dynaBeanTemplate.doChildrenTree(inserted, param.getFuncCode());
                saved.add(inserted);
            }
        }
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(saved)), param);
    }

    /* ------------------------------------------------------------------ 删除、禁用、启用 */

    @Override
    @Transactional
    public void doRemove(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String tableCode = tableCode(param);
        String ids = param.getIds();
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            failure(param, "传入表名或者主键失败!");
            return;
        }
        String pkCode = pkCode(param.getDynaBean(), tableCode);
        // Tree mode is on when requested or whenever the table has SY_PATH, so any table with
        // SY_PATH goes through the tree variants below.
        boolean doTree = param.getDoTree() || hasColumn(tableCode, "SY_PATH");
        String[] idArray = ids.split(",");

        // Child data defined for the function is removed first, for every target row and, in tree
        // mode, every descendant found by selectTargets. Only after that are the rows themselves
        // deleted.
        if (StringUtil.isNotEmpty(param.getFuncCode())) {
            FuncInfo funcInfo = funInfoManager.getFuncInfo(param.getFuncCode());
            if (funcInfo != null && dynaBeanTemplate.decideDeleteChildren(funcInfo)) {
                for (DynaBean bean : selectTargets(tableCode, pkCode, idArray, doTree)) {
                    dynaBeanTemplate.removeChild(bean, funcInfo);
                }
            }
        }
        // Attachments and batch files are removed before the rows, using the same comma-separated
        // ids string.
        if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
            if (doTree) {
                serviceTemplate.removeTreeDocument(tableCode, ids);
            } else {
                serviceTemplate.removeDocument(tableCode, ids);
            }
        }
        if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
            if (doTree) {
                dynaBeanTemplate.doRemoveTreeBatchFiles(tableCode, ids);
            } else {
                dynaBeanTemplate.doRemoveBatchFiles(tableCode, ids);
            }
        }

        // The reply's count is whatever the delete call reports.
        int count = doTree ? serviceTemplate.deleteTreeByIds(ids, tableCode) : serviceTemplate.deleteByIds(ids, tableCode, pkCode);
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被删除!\""), param);
    }

    @Override
    public void doDisable(MethodArgument param) {
        updateStatus(param, "0", "禁用");
    }

    @Override
    public void doEnable(MethodArgument param) {
        updateStatus(param, "1", "启用");
    }

    /**
     * 设置数据(树形时含子孙)的状态 SY_STATUS
     */
    private void updateStatus(MethodArgument param, String status, String action) {
        String tableCode = tableCode(param);
        String ids = param.getIds();
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            failure(param, "传入表名或者主键失败!");
            return;
        }
        // Without a SY_STATUS column, the action fails up front with a message naming the table.
        if (!hasColumn(tableCode, "SY_STATUS")) {
            failure(param, "表【" + tableCode + "】没有状态字段SY_STATUS!");
            return;
        }
        String pkCode = pkCode(param.getDynaBean(), tableCode);
        // params starts with the status so its placeholder comes first, followed by the ID
        // placeholders that idsCondition appends. For example, ids "a,b" outside tree mode give
        // UPDATE T SET SY_STATUS=? WHERE PK IN (?,?) with params [0, a, b].
        List<Object> params = new ArrayList<Object>();
        params.add(status);
        // Here tree mode needs both doTree and a SY_PATH column, whereas doRemove needs only one
        // of the two.
        String sql = "UPDATE " + tableCode + " SET SY_STATUS=? WHERE "
                + idsCondition(pkCode, ids.split(","), param.getDoTree() && hasColumn(tableCode, "SY_PATH"), params);
        Long count = pcServiceTemplate.executeSql(sql, params.toArray());
        toWrite(jsonBuilder.returnSuccessJson("\"" + count + "条记录被" + action + "!\""), param);
    }

    /* ------------------------------------------------------------------ 树 */

    /**
     * 加载树：node(为空时 "ROOT"，有 rootId 时为 rootId；moreRoot 时为 parentSql 范围内的根节点)以下的节点，
     * 回答根节点(带 children)
     */
    @Override
    public void getTree(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = tableCode(param);
        if (StringUtil.isEmpty(tableCode)) {
            failure(param, "load error : tableCode is null!");
            return;
        }
        String node = treeNode(param);
        // With moreRoot, the start node is replaced by the key of the ROOT row found under
        // parentSql, which is prepended to the node-type condition. When no such row exists, the
        // reply is an empty object {}.
        if (param.getMoreRoot()) {
            DynaBean root = serviceTemplate.selectOne(tableCode, StringUtil.getDefaultValue(param.getParentSql(), "") + " AND SY_NODETYPE='ROOT'");
            if (root == null) {
                toWrite("{}", param);
                return;
            }
            node = root.getStr(pkCode(dynaBean, tableCode));
        }
        JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(tableCode);
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql(param));
        queryInfo.setOrderSql(orderSql(param));
        List<JSONTreeNode> nodes = pcServiceTemplate.getJsonTreeNodeList(node, tableCode, template, queryInfo);
        JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(nodes, node);
        // When excludes is empty, splitting it yields a single empty name.
        toWrite(jsonAssist.buildModelJson(rootNode, StringUtil.getDefaultValue(param.getExcludes(), "").split(",")), param);
    }

    /**
     * 树形列表：node 以下的节点(平铺，带树形字段)，回答 {"children":[...],"totalCount":n}，limit 大于0时分页
     */
    @Override
    public void loadGridTree(MethodArgument param) {
        String tableCode = tableCode(param);
        if (StringUtil.isEmpty(tableCode)) {
            failure(param, "load error : tableCode is null!");
            return;
        }
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql(param));
        queryInfo.setOrderSql(orderSql(param));
        // checked is converted from a yes/no value to a boolean before the tree is loaded.
        List<HashMap> records = serviceTemplate.loadTree(treeNode(param), tableCode, param.getExcludes(),
                jsonAssist.yesOrNo2boolean(param.getChecked()), queryInfo);
        List<HashMap> rows = records;
        // Paging happens in memory on the full list, and totalCount is always the full size. start
        // is clamped into 0..size, so 25 records with start 20 and limit 10 give rows 20 to 24,
        // and a start past the end gives an empty page.
        if (param.getLimit() > 0) {
            int start = Math.min(Math.max(param.getStart(), 0), records.size());
            rows = records.subList(start, Math.min(start + param.getLimit(), records.size()));
        }
        toWrite("{\"children\":" + jsonBuilder.toJson(rows) + ",\"totalCount\":" + records.size() + "}", param);
    }

    /**
     * 树节点移动：数据的主键与新的父节点 SY_PARENT(可带新的 SY_ORDERINDEX)。节点及子孙的路径、层次、树形排序随之更新，
     * 新旧父节点的节点类型重新设定；回答移动后的节点
     */
    @Override
    @Transactional
    public void treeMove(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = tableCode(param);
        String pkCode = pkCode(dynaBean, tableCode);
        // Here the bean's key comes before pkValue, the reverse of doCopy. SY_PARENT falls back to
        // the request parameter of the same name.
        String pkValue = StringUtil.getDefaultValue(dynaBean.getStr(pkCode), param.getPkValue());
        String parentId = StringUtil.getDefaultValue(dynaBean.getStr("SY_PARENT"), param.getRequest().getParameter("SY_PARENT"));
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(pkValue) || StringUtil.isEmpty(parentId)) {
            failure(param, "传入节点或父节点失败!");
            return;
        }
        DynaBean moved = serviceTemplate.selectOneByPk(tableCode, pkValue);
        if (moved == null) {
            failure(param, "未找到移动的节点!");
            return;
        }
        DynaBean parent = serviceTemplate.selectOneByPk(tableCode, parentId);
        // A parent ID with no row, or a parent row whose SY_PATH is empty, is given the path "/" +
        // parentId.
        String parentPath = parent == null ? "" : parent.getStr("SY_PATH");
        if (StringUtil.isEmpty(parentPath)) {
            parentPath = "/" + parentId;
        }
        // A move under the node itself or one of its descendants is refused. For example, with
        // parent path /ROOT/a/b and node a, "/ROOT/a/b/" contains "/a/", so the move fails. The
        // slashes on both sides keep a from matching a longer ID such as ab.
        if (parentId.equals(pkValue) || (parentPath + "/").contains("/" + pkValue + "/")) {
            failure(param, "不能移动到自身或其子节点下!");
            return;
        }
        // The old values are kept so that descendants can be rewritten by prefix after the node
        // itself has been updated.
        String oldParentId = moved.getStr("SY_PARENT");
        String oldPath = moved.getStr("SY_PATH");
        String oldTreeOrder = moved.getStr("SY_TREEORDERINDEX");
        int oldLayer = moved.getInt("SY_LAYER");

        String newPath = parentPath + "/" + pkValue;
        // A parent with no row puts the node at layer 1; otherwise the node sits one layer below
        // its parent.
        int newLayer = parent == null ? 1 : parent.getInt("SY_LAYER") + 1;
        String orderIndex = dynaBean.getStr("SY_ORDERINDEX");
        // Without a given SY_ORDERINDEX, a node that stays under the same parent keeps its order
        // (1 if it had none). A node that changes parent goes after the current maximum order
        // under the new parent.
        if (StringUtil.isEmpty(orderIndex)) {
            orderIndex = parentId.equals(oldParentId) ? moved.getStr("SY_ORDERINDEX", "1") : String.valueOf(maxOrderIndex(tableCode, parentId) + 1);
        }
        // The tree order is the parent's tree order followed by the order index left-padded with
        // zeros to 6 characters. For example, parent 000001 and order 3 give 000001000003.
        String newTreeOrder = (parent == null ? "" : parent.getStr("SY_TREEORDERINDEX")) + StringUtil.preFillUp(orderIndex, 6, '0');

        // Only columns that the table actually has are set, so tables without some tree fields can
        // still be moved. The update bean carries just the key and the changed fields.
        Set<String> columns = BeanUtils.getInstance().getColumnCodes(tableCode);
        DynaBean update = new DynaBean(tableCode, false);
        update.set(DynaBean.KEY_PK_CODE, pkCode);
        update.set(pkCode, pkValue);
        update.set("SY_PARENT", parentId);
        setIfColumn(update, columns, "SY_PARENTPATH", parentPath);
        setIfColumn(update, columns, "SY_PATH", newPath);
        setIfColumn(update, columns, "SY_LAYER", newLayer);
        // A non-numeric SY_ORDERINDEX throws NumberFormatException here, inside the transaction.
        setIfColumn(update, columns, "SY_ORDERINDEX", Integer.valueOf(orderIndex.trim()));
        setIfColumn(update, columns, "SY_TREEORDERINDEX", newTreeOrder);
        serviceTemplate.buildModelModifyInfo(update);
        serviceTemplate.update(update);

        // Descendants are found by the old path followed by "/". Each one's path is rewritten by
        // swapping the old prefix for the new, so moving /ROOT/a to /ROOT/x/a turns /ROOT/a/c into
        // /ROOT/x/a/c. Its layer is shifted by newLayer minus oldLayer: if a moves from layer 2 to
        // layer 3, a layer-4 descendant becomes layer 5.
        if (StringUtil.isNotEmpty(oldPath) && columns.contains("SY_PATH")) {
            List<DynaBean> descendants = serviceTemplate.selectList(tableCode, " AND SY_PATH LIKE ?", new Object[]{oldPath + "/%"}, null);
            for (DynaBean descendant : descendants) {
                DynaBean child = new DynaBean(tableCode, false);
                child.set(DynaBean.KEY_PK_CODE, pkCode);
                child.set(pkCode, descendant.getStr(pkCode));
                child.set("SY_PATH", newPath + descendant.getStr("SY_PATH").substring(oldPath.length()));
                String childParentPath = descendant.getStr("SY_PARENTPATH");
                if (childParentPath.startsWith(oldPath)) {
                    setIfColumn(child, columns, "SY_PARENTPATH", newPath + childParentPath.substring(oldPath.length()));
                }
                setIfColumn(child, columns, "SY_LAYER", descendant.getInt("SY_LAYER") + newLayer - oldLayer);
                String childTreeOrder = descendant.getStr("SY_TREEORDERINDEX");
                // Parent path and tree order are rewritten only when they start with the old
                // prefix; other values are left as they were.
                if (StringUtil.isNotEmpty(oldTreeOrder) && childTreeOrder.startsWith(oldTreeOrder)) {
                    setIfColumn(child, columns, "SY_TREEORDERINDEX", newTreeOrder + childTreeOrder.substring(oldTreeOrder.length()));
                }
                serviceTemplate.update(child);
            }
        }
        // Node types are recomputed for the old parent only when it changed, and always for the
        // new parent, since either one may have gained or lost a child.
        if (StringUtil.isNotEmpty(oldParentId) && !oldParentId.equals(parentId)) {
            serviceTemplate.updateTreePanent4NodeType(tableCode, oldParentId);
        }
        serviceTemplate.updateTreePanent4NodeType(tableCode, parentId);
        // The node is read again so the reply shows the stored values after every update.
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(serviceTemplate.selectOneByPk(tableCode, pkValue))), param);
    }

    /* ------------------------------------------------------------------ 附件 */

    /**
     * 功能附件上传：上传拦截器已保存文件并把附件信息放入 dynaBean 的 $DOC_INFO$；保存全部附件信息，回答附件列表
     */
    @Override
    public void doUploadFuncFile(MethodArgument param) {
        // docInfo returns an empty list when $DOC_INFO$ is missing or is not a List, and that is
        // reported as an upload failure.
        List<DynaBean> docs = docInfo(param);
        if (docs.isEmpty()) {
            failure(param, "上传失败!");
            return;
        }
        for (DynaBean doc : docs) {
            dynaBeanTemplate.doSaveDocumentInfo(doc);
        }
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(docs)), param);
    }

    /**
     * 文件上传：保存第一个附件的信息，回答该附件
     */
    @Override
    public void uploadFile(MethodArgument param) {
        List<DynaBean> docs = docInfo(param);
        if (docs.isEmpty()) {
            failure(param, "上传失败!");
            return;
        }
        // Only the first entry is saved and returned; any further entries in $DOC_INFO$ are
        // ignored.
        DynaBean doc = docs.get(0);
        dynaBeanTemplate.doSaveDocumentInfo(doc);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(doc)), param);
    }

    @SuppressWarnings("unchecked")
    private List<DynaBean> docInfo(MethodArgument param) {
        Object docs = param.getDynaBean() == null ? null : param.getDynaBean().get("$DOC_INFO$");
        // The list's elements are not checked here. An element that is not a DynaBean fails with
        // ClassCastException only when a caller iterates it as one.
        return docs instanceof List ? (List<DynaBean>) docs : new ArrayList<DynaBean>();
    }

    /* ------------------------------------------------------------------ 其它 */

    /**
     * 字段(请求参数 FIELDCODE)的值是否唯一
     */
    @Override
    public void checkFieldUniquen(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // The chosen filter is placed on the bean as $WHERE$ before the check. FIELDCODE names the
        // field whose value is tested.
        dynaBean.set("$WHERE$", whereSql(param));
        Boolean unique = dynaBeanTemplate.checkFieldUniquen(dynaBean, param.getRequest().getParameter("FIELDCODE"));
        if (unique) {
            toWrite(jsonBuilder.returnSuccessJson("\"验证成功!\""), param);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"违反唯一性约束!\""), param);
        }
    }

    /**
     * 执行一批增删改 SQL(同一事务)：strData 为 JSON 数组，每项为 SQL 文本或 {sql: ...}；没有 strData 时执行 sql 参数
     */
    @Override
    @Transactional
    public void executeBatchSql(MethodArgument param) {
        List<String> sqls = new ArrayList<String>();
        if (StringUtil.isNotEmpty(param.getStrData())) {
            // strData takes precedence over sql. If strData parses to something other than a JSON
            // array, no statements are collected, the sql parameter is not used, and the call
            // fails as empty.
            Object parsed = JSON.parse(param.getStrData());
            if (parsed instanceof JSONArray) {
                for (Object item : (JSONArray) parsed) {
                    // Objects contribute their sql property and any other entry its toString,
                    // while null, empty and missing entries are dropped. For example, ["DELETE
                    // FROM T", {"sql":"UPDATE T SET A=1"}, {}] runs two statements.
                    String sql = item instanceof JSONObject ? ((JSONObject) item).getString("sql") : (item == null ? null : item.toString());
                    if (StringUtil.isNotEmpty(sql)) {
                        sqls.add(sql);
                    }
                }
            }
        } else if (StringUtil.isNotEmpty(param.getSql())) {
            sqls.add(param.getSql());
        }
        if (sqls.isEmpty()) {
            failure(param, "传入SQL为空!");
            return;
        }
        // Statements run in order in one transaction. An exception in any one of them stops the
        // rest and, under Spring's default rules for unchecked exceptions, undoes the earlier
        // ones.
        for (String sql : sqls) {
            pcServiceTemplate.executeSql(sql);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"" + sqls.size() + "条SQL执行成功!\""), param);
    }

    /**
     * 当前人给数据(pkValue 或 ids)打标记 value；value 为空时取消标记
     */
    @Override
    public void saveMark(MethodArgument param) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String tableCode = tableCode(param);
        List<String> pkValues = pkValues(param);
        if (currentUser == null || StringUtil.isEmpty(tableCode) || pkValues.isEmpty()) {
            failure(param, "传入表名或者主键失败!");
            return;
        }
        // funcId defaults to an empty string, so the delete and the insert both match rows stored
        // without a function ID.
        String funcId = StringUtil.getDefaultValue(param.getFuncId(), "");
        String value = param.getValue();
        // Each key first loses any existing mark by this user for this table and function. After
        // the call a key has at most one such mark, and an empty value simply clears it.
        for (String pkValue : pkValues) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_MARK WHERE MARK_TABLECODE=? AND MARK_PKVALUE=? AND MARK_USERID=? AND MARK_FUNCID=?",
                    new Object[]{tableCode, pkValue, currentUser.getUserId(), funcId});
            if (StringUtil.isNotEmpty(value)) {
                DynaBean mark = new DynaBean("JE_CORE_MARK", false);
                mark.set(DynaBean.KEY_PK_CODE, "JE_CORE_MARK_ID");
                mark.set("JE_CORE_MARK_ID", JEUUID.uuid());
                mark.set("MARK_TABLECODE", tableCode);
                mark.set("MARK_PKVALUE", pkValue);
                mark.set("MARK_FUNCID", funcId);
                mark.set("MARK_USERID", currentUser.getUserId());
                mark.set("MARK_VALUE", value);
                serviceTemplate.buildModelCreateInfo(mark);
                serviceTemplate.insert(mark);
            }
        }
        // The count is the number of keys processed, including when the marks were only cleared.
        toWrite(jsonBuilder.returnSuccessJson("\"" + pkValues.size() + "条记录已标记!\""), param);
    }

    /**
     * 记下当前人已读(编辑)过数据(pkValue 或 ids)
     */
    @Override
    public void readFuncEdit(MethodArgument param) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String tableCode = tableCode(param);
        List<String> pkValues = pkValues(param);
        if (currentUser == null || StringUtil.isEmpty(tableCode) || pkValues.isEmpty()) {
            failure(param, "传入表名或者主键失败!");
            return;
        }
        String funcCode = StringUtil.getDefaultValue(param.getFuncCode(), tableCode);
        for (String pkValue : pkValues) {
            // A row is inserted only when none exists yet for this function, table, key and user,
            // so repeated reads add no duplicates.
            long read = serviceTemplate.selectCount("JE_CORE_FUNCEDIT", " AND FUNCEDIT_FUNCCODE=? AND FUNCEDIT_TABLECODE=? AND FUNCEDIT_PKVALUE=? AND FUNCEDIT_USERID=?",
                    new Object[]{funcCode, tableCode, pkValue, currentUser.getUserId()});
            if (read == 0) {
                DynaBean edit = new DynaBean("JE_CORE_FUNCEDIT", false);
                edit.set(DynaBean.KEY_PK_CODE, "JE_CORE_FUNCEDIT_ID");
                edit.set("JE_CORE_FUNCEDIT_ID", JEUUID.uuid());
                edit.set("FUNCEDIT_FUNCCODE", funcCode);
                edit.set("FUNCEDIT_TABLECODE", tableCode);
                edit.set("FUNCEDIT_PKVALUE", pkValue);
                edit.set("FUNCEDIT_USERID", currentUser.getUserId());
                edit.set("FUNCEDIT_NEW", "1");
                serviceTemplate.buildModelCreateInfo(edit);
                serviceTemplate.insert(edit);
            }
        }
        toWrite(jsonBuilder.returnSuccessJson("\"" + pkValues.size() + "条记录已读!\""), param);
    }

    /**
     * 保存批注(JE_CORE_POSTIL)：批注字段取 POSTIL_ 开头的请求参数，批注的表、数据、功能默认为请求的 tableCode、pkValue、
     * funcCode、funcId；回答该数据上的全部批注(JSON数组)
     */
    @Override
    public void savePostil(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean postil = new DynaBean("JE_CORE_POSTIL", false);
        postil.set(DynaBean.KEY_PK_CODE, "JE_CORE_POSTIL_ID");
        // Every request parameter starting with POSTIL_ becomes a field of the new postil.
        for (Object name : request.getParameterMap().keySet()) {
            String field = String.valueOf(name);
            if (field.startsWith("POSTIL_")) {
                postil.set(field, request.getParameter(field));
            }
        }
        String tableCode = tableCode(param);
        // The table default is skipped when the request itself targets JE_CORE_POSTIL, so a postil
        // is not pointed at the postil table by default.
        if (!"JE_CORE_POSTIL".equals(tableCode)) {
            defaultValue(postil, "POSTIL_TABLECODE", tableCode);
        }
        defaultValue(postil, "POSTIL_MODELID", param.getPkValue());
        defaultValue(postil, "POSTIL_FUNCCODE", param.getFuncCode());
        defaultValue(postil, "POSTIL_FUNCID", param.getFuncId());
        // Both the target table and the record key are required, whether they were sent or filled
        // in from defaults.
        if (StringUtil.isEmpty(postil.getStr("POSTIL_TABLECODE")) || StringUtil.isEmpty(postil.getStr("POSTIL_MODELID"))) {
            failure(param, "传入批注的数据失败!");
            return;
        }
        postil.set("JE_CORE_POSTIL_ID", JEUUID.uuid());
        serviceTemplate.buildModelCreateInfo(postil);
        serviceTemplate.insert(postil);
        // The reply lists every postil on that record, including the new one, oldest first.
        List<DynaBean> postils = serviceTemplate.selectList("JE_CORE_POSTIL", " AND POSTIL_TABLECODE=? AND POSTIL_MODELID=? ORDER BY SY_CREATETIME ASC",
                new Object[]{postil.getStr("POSTIL_TABLECODE"), postil.getStr("POSTIL_MODELID")}, null);
        toWrite(jsonBuilder.buildListPageJson((long) postils.size(), postils, false), param);
    }

    /**
     * 存储过程(或查询语句)结果的列：sql 为调用语句或存储过程名，回答列模型 [{name, type}]
     */
    @Override
    public void getIditProcedureColumn(MethodArgument param) {
        String sql = StringUtil.getDefaultValue(param.getSql(), "").trim();
        if (sql.length() == 0) {
            failure(param, "传入存储过程失败!");
            return;
        }
        // A bare name such as pkg.proc_1 is turned into CALL pkg.proc_1(). Anything else, such as
        // a SELECT or a CALL with arguments, is passed on exactly as given.
        if (sql.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            sql = "CALL " + sql + "()";
        }
        List<Model> models = pcDbSQLManager.selectModel(sql);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(models)), param);
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * 表编码：dynaBean 的 $TABLE_CODE$，其次请求的 tableCode
     */
    private static String tableCode(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String tableCode = dynaBean == null ? "" : dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        return StringUtil.isNotEmpty(tableCode) ? tableCode : param.getTableCode();
    }

    /**
     * 主键字段：dynaBean 的 $PK_CODE$，其次按表取得
     */
    private static String pkCode(DynaBean dynaBean, String tableCode) {
        String pkCode = dynaBean == null ? "" : dynaBean.getStr(DynaBean.KEY_PK_CODE);
        if (StringUtil.isEmpty(pkCode)) {
            pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
            // The looked-up key field is stored back into the bean, so later pkCode calls, and the
            // template's save or update on that bean, use the same field.
            if (dynaBean != null) {
                dynaBean.set(DynaBean.KEY_PK_CODE, pkCode);
            }
        }
        return pkCode;
    }

    /**
     * 查询条件：控制器改写了 param 的 whereSql 时用它，否则用 dynaBean 的 $WHERE$
     */
    private static String whereSql(MethodArgument param) {
        return changedOrBean(param, param.getWhereSql(), "whereSql", "$WHERE$");
    }

    /**
     * 功能默认排序：控制器改写了 param 的 orderSql 时用它，否则用 dynaBean 的 $ORDER$
     */
    private static String orderSql(MethodArgument param) {
        return changedOrBean(param, param.getOrderSql(), "orderSql", "$ORDER$");
    }

    /**
     * Compares the controller's value with the raw request parameter, counting null as empty. If
     * they differ, the controller changed the value and it wins; if they match, the bean entry is
     * used when present. For example, a request whereSql " AND A=1" changed to " AND A=1 AND B=2"
     * yields the latter. If both stay " AND A=1" while $WHERE$ holds " AND A=1 AND C=3", $WHERE$
     * is used. A missing bean entry falls back to the param value, or to an empty string when that
     * is null.
     */
    private static String changedOrBean(MethodArgument param, String paramValue, String paramName, String beanKey) {
        String value = paramValue == null ? "" : paramValue;
        String requested = param.getRequest() == null ? null : param.getRequest().getParameter(paramName);
        Object beanValue = param.getDynaBean() == null ? null : param.getDynaBean().get(beanKey);
        if (!value.equals(requested == null ? "" : requested) || beanValue == null) {
            return value;
        }
        return beanValue.toString();
    }

    /**
     * 树的起始节点：rootId，其次 node，都没有时为 "ROOT"
     */
    private static String treeNode(MethodArgument param) {
        if (StringUtil.isNotEmpty(param.getRootId())) {
            return param.getRootId();
        }
        return StringUtil.isEmpty(param.getNode()) ? "ROOT" : param.getNode();
    }

    private void buildCode(MethodArgument param, DynaBean dynaBean) {
        if (StringUtil.isEmpty(param.getCodeGenFieldInfo())) {
            return;
        }
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // In SaaS mode with a logged-in user, the user's tenant ID is passed to code generation.
        // Otherwise the two-argument form is used.
        if (WebUtils.isSaas() && currentUser != null) {
            dynaBeanTemplate.buildCode(param.getCodeGenFieldInfo(), dynaBean, currentUser.getZhId());
        } else {
            dynaBeanTemplate.buildCode(param.getCodeGenFieldInfo(), dynaBean);
        }
    }

    /**
     * 视图功能保存、修改后按视图(请求参数 viewTableCode)重新读取
     */
    private DynaBean forView(DynaBean bean, HttpServletRequest request) {
        String viewTableCode = request.getParameter("viewTableCode");
        if (bean == null || StringUtil.isEmpty(viewTableCode)) {
            return bean;
        }
        // The key is read from the saved bean using the view's key field name, so the view has to
        // expose the table's key under that same name. When that field is empty or the view has no
        // matching row, the saved bean is returned unchanged.
        String pkValue = bean.getStr(BeanUtils.getInstance().getPKeyFieldNames(viewTableCode));
        if (StringUtil.isEmpty(pkValue)) {
            return bean;
        }
        DynaBean viewBean = serviceTemplate.selectOneByPk(viewTableCode, pkValue);
        return viewBean == null ? bean : viewBean;
    }

    /**
     * 不返回前台的字段(如富文本的大数据)
     */
    private static void removeFields(DynaBean bean, String fields) {
        if (bean == null || StringUtil.isEmpty(fields)) {
            return;
        }
        // Names are trimmed, so "A, B" removes both A and B.
        for (String field : fields.split(",")) {
            bean.remove(field.trim());
        }
    }

    /**
     * 要删除的数据(树形时含子孙)
     */
    private List<DynaBean> selectTargets(String tableCode, String pkCode, String[] ids, boolean doTree) {
        List<Object> params = new ArrayList<Object>();
        // The condition is wrapped in parentheses because in tree mode it contains ORs that would
        // otherwise bind with the conditions placed before it.
        String where = " AND (" + idsCondition(pkCode, ids, doTree, params) + ")";
        return serviceTemplate.selectList(tableCode, where, params.toArray(), null);
    }

    /**
     * 主键为 ids 之一(doTree 时含子孙：SY_PATH 含其一)的条件，参数依次加入 params
     */
    private static String idsCondition(String pkCode, String[] ids, boolean doTree, List<Object> params) {
        // For example, ids [a, b] in tree mode give PK IN (?,?) OR SY_PATH LIKE ? OR SY_PATH LIKE
        // ? with params a, b, %/a/%, %/b/%. The LIKE terms match only descendants, because a
        // node's own path does not end in a slash. Callers must add their own parameters in step
        // with their placeholders.
        StringBuilder condition = new StringBuilder(pkCode).append(" IN (").append(StrUtil.repeatAndJoin("?", ids.length, ",")).append(")");
        for (String id : ids) {
            params.add(id.trim());
        }
        if (doTree) {
            for (String id : ids) {
                condition.append(" OR SY_PATH LIKE ?");
                params.add("%/" + id.trim() + "/%");
            }
        }
        return condition.toString();
    }

    private int maxOrderIndex(String tableCode, String parentId) {
        if (!hasColumn(tableCode, "SY_ORDERINDEX")) {
            return 0;
        }
        // Returns 0 when the table has no SY_ORDERINDEX, when the parent has no children (MAX
        // gives null), or when the value is not a Number. In all these cases the next child gets
        // order 1.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT MAX(SY_ORDERINDEX) AS MAXINDEX FROM " + tableCode + " WHERE SY_PARENT=?", new Object[]{parentId});
        Object max = rows.isEmpty() ? null : rows.get(0).get("MAXINDEX");
        return max instanceof Number ? ((Number) max).intValue() : 0;
    }

    private static List<String> pkValues(MethodArgument param) {
        List<String> values = new ArrayList<String>();
        // ids wins over pkValue, which wins over the bean's key. Segments are trimmed and blank
        // ones dropped, so " a, ,b" gives [a, b].
        String ids = StringUtil.isNotEmpty(param.getIds()) ? param.getIds() : param.getPkValue();
        if (StringUtil.isEmpty(ids) && param.getDynaBean() != null) {
            ids = param.getDynaBean().getPkValue();
        }
        if (StringUtil.isNotEmpty(ids)) {
            for (String id : ids.split(",")) {
                if (id.trim().length() > 0) {
                    values.add(id.trim());
                }
            }
        }
        return values;
    }

    private static boolean hasColumn(String tableCode, String column) {
        return BeanUtils.getInstance().getColumnCodes(tableCode).contains(column);
    }

    private static void setIfColumn(DynaBean bean, Set<String> columns, String column, Object value) {
        if (columns.contains(column)) {
            bean.set(column, value);
        }
    }

    private static void defaultValue(DynaBean bean, String field, String value) {
        if (StringUtil.isEmpty(bean.getStr(field)) && StringUtil.isNotEmpty(value)) {
            bean.set(field, value);
        }
    }

    private void failure(MethodArgument param, String message) {
        // The message is serialized as a JSON string literal, so any quotes in it are escaped. The
        // success messages elsewhere in this class are wrapped in quotes by hand instead.
        toWrite(jsonBuilder.returnFailureJson(JSON.toJSONString(message)), param);
    }

    /**
     * 写回答(同 AbstractDynaController.toWrite)：手机端请求带 callback 时为 JSONP
     */
    private void toWrite(String contents, MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // Without a response, nothing is written and no error is raised, so the action ends
        // silently.
        if (response == null) {
            return;
        }
        // JSONP is used only when the phone parameter equals the JE_CORE_PHONE system variable (1
        // when unset) and a callback is given. In that case the body becomes callback(contents)
        // with a JavaScript content type.
        if (StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CORE_PHONE"), "1").equals(request.getParameter("phone"))
                && StringUtil.isNotEmpty(request.getParameter("callback"))) {
            response.setContentType("text/javascript");
            contents = request.getParameter("callback") + "(" + contents + ")";
        } else {
            response.setContentType("text/html;charset=UTF-8");
        }
        Writer writer = null;
        try {
            response.setCharacterEncoding("utf-8");
            writer = response.getWriter();
            writer.write(contents);
            writer.flush();
        } catch (Exception e) {
            // A write failure becomes a PlatformException that carries the request URI, and the
            // writer is closed quietly in every case.
            throw new PlatformException("后端返回给前段返回结果出错，url链接：" + request.getRequestURI(), PlatformExceptionEnum.JE_CORE_CONTROLLER_ERROR, e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }
}
