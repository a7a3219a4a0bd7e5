/*
 * Exposes POST endpoints that maintain data dictionaries and serve their items as JSON.
 * Dictionaries are rows of JE_CORE_DICTIONARY, and their items are rows of JE_CORE_DICTIONARYITEM.
 * Writes go through the inherited serviceTemplate and dynaBeanTemplate, then refresh the
 * DicInfoCacheManager entry keyed by dictionary code; doSave, doUpdate and doRemove also record a
 * development log entry. getDicItemByCode and getDicItemByCodes first read item JSON from
 * DicCacheManager, keyed by code, with a tenant-id prefix for per-tenant lists and an "_EN" suffix
 * when the je-local-lang cookie is "en". On a miss they build the item tree through
 * DictionaryManager.buildChildrenList and store the result, which clearCache later drops by code.
 */
package com.je.dd.controller;

import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.cache.service.dic.DicQuickCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.dd.vo.DictionaryItemVo;
import com.je.develop.service.DevelopLogManager;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handlers return void and write their JSON through toWrite, or through the overridden base method
 * for load and doRemove.
 */
@Controller
@RequestMapping(value = "/je/dd/dd")
public class DdController extends AbstractDynaController {

    /**
     * Used only to report dictionary codes that match no row.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Builds item trees and the all-list JSON that this controller serialises or writes.
     */
    @Autowired
    private DictionaryManager dictionaryManager;

    /**
     * Records CREATE, UPDATE and DELETE entries for dictionaries; doSaveDic writes none.
     */
    @Autowired
    private DevelopLogManager developLogManager;

    @Override
    @RequestMapping(value = {"/load"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void load(MethodArgument param) {
        // whereSql must be non-null here, since indexOf is called on it without a check.
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        // When system variable SY_JECORE is "1", a SY_JESYS='1' filter is widened to
        // "(SY_JESYS='1' OR SY_JECORE!='1')". Without that filter, " AND SY_JECORE!='1'" is
        // appended, which hides core rows.
        if("1".equals(WebUtils.getSysVar("SY_JECORE"))){
            if(whereSql.indexOf("SY_JESYS='1'")!=-1){
                whereSql =whereSql.replace("SY_JESYS='1'","(SY_JESYS='1' OR SY_JECORE!='1')");
            }else{
                whereSql += " AND SY_JECORE!='1'";
            }
            // The rewritten clause goes into both the bean's $WHERE$ key and the argument's
            // whereSql, so super.load sees it whichever one it reads.
            dynaBean.set("$WHERE$",whereSql);

        }else {
            // Outside core mode, a SY_JESYS='1' filter is neutralised to 1=1, so system and
            // non-system dictionaries both list; any other clause passes through unchanged.
            if(whereSql.indexOf("SY_JESYS='1'")!=-1){
                whereSql =whereSql.replace("SY_JESYS='1'","1=1");
                dynaBean.set("$WHERE$",whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        super.load(param);
    }

    @RequestMapping(value = {"/initLoad"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void initLoad(MethodArgument param) {
        String sort = param.getSort();
        String orderSql = param.getOrderSql();
        String useOrderSql = param.getUseOrderSql();
        DynaBean dynaBean = param.getDynaBean();

        // Only these six columns are selected, keeping the tree payload small; DICTIONARY_ZWFFLAG
        // is added afterwards, not read from the table.
        String queryColumns = "DICTIONARY_DDCODE,DICTIONARY_DDNAME,DICTIONARY_DDTYPE,DICTIONARY_DICTYPE,DICTIONARY_ITEMROOT_ID,JE_CORE_DICTIONARY_ID";
        String order = dynaBeanTemplate.buildOrderSql(sort, orderSql, useOrderSql);
        dynaBean.set("$ORDER$", order);
        dynaBean.set("$QUERY_FIELDS$", queryColumns);

        ArrayList<DynaBean> list = serviceTemplate.selectList(dynaBean);
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Holds ids of dictionaries registered as YHDIC resources in JE_SAAS_CPYHZY; outside SaaS
        // mode it stays empty, so every flag below ends up "0".
        Set<String> diyIds = new HashSet<>();
        if (WebUtils.isSaas()) {
            // currentUser must be non-null in SaaS mode. A user whose getSaas() is true gets the
            // resources of tenant SYSTEM; any other user gets those of their own tenant id.
            if (currentUser.getSaas()) {
                List<DynaBean> cpDics = serviceTemplate.selectList("JE_SAAS_CPYHZY", " AND CPYHZY_TYPE='YHDIC' AND CPYHZY_ZHID='SYSTEM'");
                for (DynaBean cpDic : cpDics) {
                    diyIds.add(cpDic.getStr("CPYHZY_ZYID"));
                }
            } else {
                List<DynaBean> cpDics = serviceTemplate.selectList("JE_SAAS_CPYHZY", " AND CPYHZY_TYPE='YHDIC' AND CPYHZY_ZHID='" + currentUser.getZhId() + "'");
                for (DynaBean cpDic : cpDics) {
                    diyIds.add(cpDic.getStr("CPYHZY_ZYID"));
                }
            }
        }
        for (DynaBean dd : list) {
            // Reset to "0" first so every row carries the flag, then raise it to "1" only for ids
            // found above.
            dd.set("DICTIONARY_ZWFFLAG", "0");
            if (diyIds.contains(dd.getStr("JE_CORE_DICTIONARY_ID"))) {
                dd.set("DICTIONARY_ZWFFLAG", "1");
            }
        }
        // The total passed is the list size, so the result is one unpaged page.
        String strData = jsonBuilder.buildListPageJson(new Long(((long) list.size())), list, true);
        this.toWrite(strData, param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/doSaveDic"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSaveDic(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String strData = param.getStrData();
        BeanUtils beanUtils = BeanUtils.getInstance();
        // dicStr carries dictionary rows and strData carries item rows; both are required,
        // otherwise a failure JSON is written and nothing is inserted.
        String dicStr = request.getParameter("dicStr");
        if (StringUtil.isEmpty(dicStr) || StringUtil.isEmpty(strData)) {
            this.toWrite(jsonBuilder.returnFailureJson("\"传入信息出错!\""), param.getRequest(), param.getResponse());
            return;
        }
        List<DynaBean> dics = beanUtils.buildUpdateList(dicStr, "JE_CORE_DICTIONARY");
        DynaBean inserted = null;
        // Each dictionary is inserted, but inserted keeps only the last one, so only that
        // dictionary gets its root id linked below.
        for (DynaBean dic : dics) {
            serviceTemplate.buildModelCreateInfo(dic);
            inserted = serviceTemplate.insert(dic);
        }

        // Items must be inserted before the root lookup, which searches them by dictionary id.
        List<DynaBean> dicItems = beanUtils.buildUpdateList(strData, "JE_CORE_DICTIONARYITEM");
        for (DynaBean dicItem : dicItems) {
            serviceTemplate.buildModelCreateInfo(dicItem);
            serviceTemplate.insert(dicItem);
        }

        // The items must include a ROOT node for the last dictionary; selectOne finding none
        // leaves childRoot null and the getStr call fails.
        if (inserted != null) {
            //查询跟节点
            DynaBean childRoot = serviceTemplate.selectOne("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='" + inserted.getStr("JE_CORE_DICTIONARY_ID") + "' AND SY_NODETYPE='ROOT'");
            inserted.set("DICTIONARY_ITEMROOT_ID", childRoot.getStr("JE_CORE_DICTIONARYITEM_ID"));
            // Names JE_CORE_DICTIONARY as the target table for the update that stores the root id.
            inserted.set("$TABLE_CODE$", "JE_CORE_DICTIONARY");
            inserted = serviceTemplate.update(inserted);
            // The info cache gets the updated bean, with DICTIONARY_ITEMROOT_ID set, keyed by its
            // code.
            DicInfoCacheManager.putCache(inserted.getStr("DICTIONARY_DDCODE"), inserted);
        }
        this.toWrite(jsonBuilder.returnSuccessJson("\"数据字典添加成功!\""), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = {"/doRemove"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids = param.getIds();
        // ids is a comma-separated list of primary keys. Rows are read before super.doRemove
        // because after deletion their codes and names could no longer be found for cache eviction
        // and logging.
        if (StringUtil.isNotEmpty(ids)) {
            //清除缓存
            List<DynaBean> dics = serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
            for (DynaBean dic : dics) {
                // Only the dictionary-info entry is evicted here; rendered item JSON in
                // DicCacheManager stays until clearCache runs.
                DicInfoCacheManager.removeCache(dic.getStr("DICTIONARY_DDCODE"));
                developLogManager.doDevelopLog("DELETE", "删除", "DIC", "数据字典", dic.getStr("DICTIONARY_DDNAME"), dic.getStr("DICTIONARY_DDCODE"), dic.getStr("JE_CORE_DICTIONARY_ID"));
            }
        }
        super.doRemove(param);
    }

    /*
     * 根据字典Code获得字典项
     * */
    @RequestMapping(value = {"/getDicItemByCode"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getDicItemByCode(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        String ddCode = dynaBean.getStr("DICTIONARY_DDCODE");
        // A DICTIONARY_ZWFFLAG of "1" marks a per-tenant dictionary whose items differ by tenant,
        // so the cache key gains the tenant id.
        String zwfFlag = request.getParameter("DICTIONARY_ZWFFLAG");
        Boolean en = false;
        Cookie jeLang = org.springframework.web.util.WebUtils.getCookie(request, "je-local-lang");
        if (jeLang != null && "en".equals(jeLang.getValue())) {
            en = true;
        }
        //查询字典
        String cacheKey = ddCode;
        if ("1".equals(zwfFlag)) {
            //按租户区分缓存
            String zhId = SecurityUserHolder.getCurrentUser().getZhId();
            cacheKey = zhId + "_" + cacheKey;
        }
        // Example: code SEX, tenant T1, flag "1", English cookie gives key "T1_SEX_EN"; with flag
        // "0" and no cookie it is just "SEX".
        String ddValueStr = DicCacheManager.getCacheValue(cacheKey + (en ? "_EN" : ""));
        //如果没有数据
        if (StringUtil.isEmpty(ddValueStr) || StringUtil.isNotEmpty(whereSql)) {
            // Dictionary metadata is shared across tenants, so it is looked up by the plain code,
            // not the tenant key.
            DynaBean dictionary = DicInfoCacheManager.getCacheValue(ddCode);
            if (dictionary == null) {
                // This database fallback only accepts dictionaries of type LIST.
                dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " AND DICTIONARY_DDCODE='" + StringUtil.escapeSql(ddCode) + "' AND DICTIONARY_DDTYPE='" + "LIST" + "'");
            }
            if (dictionary == null) {
                logger.error("数据字典【" + ddCode + "】未找到，你查看字典数据!");
                // A missing dictionary yields "[]", which is not cached, so every later request
                // queries the database again.
                ddValueStr = "[]";
            } else {
                List<DictionaryItemVo> voList = new ArrayList<DictionaryItemVo>();
                QueryInfo queryInfo = new QueryInfo();
                queryInfo.setWhereSql(whereSql);
                dictionaryManager.buildChildrenList(voList, dictionary, en, queryInfo, "", zwfFlag);
                ddValueStr = jsonBuilder.buildObjListToJson(new Long(((long) voList.size())), voList, false);
                // Filtered results are never stored, so they cannot replace the full list under
                // the same key.
                if (StringUtil.isEmpty(whereSql)) {
                    DicCacheManager.putCache(cacheKey + (en ? "_EN" : ""), ddValueStr);
                }
            }
        }
        this.toWrite(ddValueStr, param.getRequest(), param.getResponse());
    }


    @RequestMapping(value = {"/getDicItemByCodes"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getDicItemByCodes(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // ddListCodes must be present, because it is split without a null check. The response is
        // one JSON object keyed by code plus any "_EN" suffix.
        String ddListCodes = request.getParameter("ddListCodes");
        JSONObject ddValues = new JSONObject();
        Boolean en = false;
        Cookie jeLang = org.springframework.web.util.WebUtils.getCookie(request, "je-local-lang");
        if (jeLang != null && "en".equals(jeLang.getValue())) {
            en = true;
        }
        for (String ddCode : ddListCodes.split(",")) {
            //查询字典
            String ddValueStr = DicCacheManager.getCacheValue(ddCode + (en ? "_EN" : ""));
            //如果没有数据
            if (StringUtil.isEmpty(ddValueStr)) {
                DynaBean dictionary = DicInfoCacheManager.getCacheValue(ddCode);
                if (dictionary == null) {
                    // Unlike getDicItemByCode, this fallback does not restrict the dictionary
                    // type.
                    dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " and DICTIONARY_DDCODE='" + StringUtil.escapeSql(ddCode) + "'");
                }
                if (dictionary == null) {
                    logger.error("数据字典【" + ddCode + "】未找到，你查看字典数据!");
                    ddValueStr = "[]";
                } else {
                    List<DictionaryItemVo> voList = new ArrayList<DictionaryItemVo>();
                    QueryInfo queryInfo = new QueryInfo();
                    // Flag "0" builds the shared, non-tenant item list stored under the plain code
                    // key.
                    dictionaryManager.buildChildrenList(voList, dictionary, en, queryInfo, "", "0");
                    ddValueStr = jsonBuilder.buildObjListToJson(new Long(((long) voList.size())), voList, false);
                    DicCacheManager.putCache(ddCode + (en ? "_EN" : ""), ddValueStr);
                }
            }
            ddValues.put(ddCode + (en ? "_EN" : ""), ddValueStr);
        }

        // zwhDDCodes lists per-tenant dictionaries; they are cached under the tenant-prefixed key
        // and built with flag "1".
        String zwhDDCodes = request.getParameter("zwhDDCodes");
        if (StringUtil.isNotEmpty(zwhDDCodes)) {
            String zhId = SecurityUserHolder.getCurrentUser().getZhId();
            for (String ddCode : zwhDDCodes.split(",")) {
                String cacheKey = zhId + "_" + ddCode;
                //查询字典
                String ddValueStr = DicCacheManager.getCacheValue(cacheKey + (en ? "_EN" : ""));
                //如果没有数据
                if (StringUtil.isEmpty(ddValueStr)) {
                    DynaBean dictionary = DicInfoCacheManager.getCacheValue(ddCode);
                    if (dictionary == null) {
                        dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " and DICTIONARY_DDCODE='" + StringUtil.escapeSql(ddCode) + "'");
                    }
                    if (dictionary == null) {
                        logger.error("数据字典【" + ddCode + "】未找到，你查看字典数据!");
                        ddValueStr = "[]";
                    } else {
                        List<DictionaryItemVo> voList = new ArrayList<DictionaryItemVo>();
                        QueryInfo queryInfo = new QueryInfo();
                        dictionaryManager.buildChildrenList(voList, dictionary, en, queryInfo, "", "1");
                        ddValueStr = jsonBuilder.buildObjListToJson(new Long(((long) voList.size())), voList, false);
                        DicCacheManager.putCache(cacheKey + (en ? "_EN" : ""), ddValueStr);
                    }
                }
                // The response key has no tenant prefix. A code sent in both lists is overwritten
                // here; for example, SEX in both ends with the tenant version under "SEX".
                ddValues.put(ddCode + (en ? "_EN" : ""), ddValueStr);
            }
        }
        this.toWrite(ddValues.toString(), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = {"/getDicByCode"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getDicByCode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String ddCode = request.getParameter("ddCode");
        // Always reads the database, with no cache, and writes whatever selectOne returns.
        DynaBean dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " AND DICTIONARY_DDCODE='" + StringUtil.escapeSql(ddCode) + "'");
        this.toWrite(jsonBuilder.toJson(dictionary), param.getRequest(), param.getResponse());
    }

    /**
     * 把下拉字典转换为JSON
     *
     * @param param
     */
    @RequestMapping(value = {"/getAllListDicItem"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getAllListDicItem(MethodArgument param) {
        // Restricts the dump to LIST-type dictionaries and wraps the manager's JSON in a success
        // response.
        JSONObject returnObj = dictionaryManager.getAllListDicItem(" and DICTIONARY_DDTYPE='LIST'");
        this.toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
    }

    /**
     * 清除缓存
     *
     * @param param
     */
    @RequestMapping(value = {"/clearCache"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void clearCache(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        // ddCode may hold several comma-separated codes. An empty value removes nothing but still
        // reports success.
        String ddCode = request.getParameter("ddCode");
        if (StringUtil.isNotEmpty(ddCode)) {
            for (String dc : ddCode.split(",")) {
                // Both rendered caches are cleared by pattern for each code; the
                // DicInfoCacheManager entry is left in place.
                DicCacheManager.removeLikeCache(dc);
                DicQuickCacheManager.removeLikeCache(dc);
            }
        }
        this.toWrite(jsonBuilder.returnSuccessJson("\"清除成功!\""), param.getRequest(), param.getResponse());
        return;
    }

    @Override
    @RequestMapping(value = {"/doSave"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSave(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();

        DynaBean dynaBean = param.getDynaBean();
        // Creation info is filled before code generation and file handling, which both work on the
        // same bean.
        serviceTemplate.buildModelCreateInfo(dynaBean);
        String codeGenFieldInfo = param.getCodeGenFieldInfo();
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
            this.dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
        }
        if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
            this.dynaBeanTemplate.doSaveBatchFiles(dynaBean, param.getBatchFilesFields(), param.getFuncCode(), true, request);
        }
        DynaBean inserted = this.dynaBeanTemplate.doSave(dynaBean);
        // The child tree must be created before the ROOT lookup below, which expects a ROOT item
        // for the new dictionary.
        dynaBeanTemplate.doChildrenTree(inserted, param.getFuncCode());

        //查询跟节点
        DynaBean childRoot = serviceTemplate.selectOne("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='" + inserted.getStr("JE_CORE_DICTIONARY_ID") + "' AND SY_NODETYPE='ROOT'");
        inserted.set("DICTIONARY_ITEMROOT_ID", childRoot.getStr("JE_CORE_DICTIONARYITEM_ID"));
        inserted.set("$TABLE_CODE$", "JE_CORE_DICTIONARY");
        // A second update stores DICTIONARY_ITEMROOT_ID, which is only known after the item tree
        // exists.
        inserted = serviceTemplate.update(inserted);
        DicInfoCacheManager.putCache(inserted.getStr("DICTIONARY_DDCODE"), inserted);
        //记录到开发日志中
        developLogManager.doDevelopLog("CREATE", "创建", "DIC", "数据字典", inserted.getStr("DICTIONARY_DDNAME"), inserted.getStr("DICTIONARY_DDCODE"), inserted.getStr("JE_CORE_DICTIONARY_ID")
        );
        String strData = this.jsonBuilder.toJson(inserted);
        this.toWrite(this.jsonBuilder.returnSuccessJson(strData), request, response);
    }

    @Override
    @RequestMapping(value = {"/doUpdate"}, method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        // The old row is read first so the cache entry under its previous code is evicted even if
        // this update changes the code.
        DynaBean oldDic = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", dynaBean.getStr("JE_CORE_DICTIONARY_ID"));
        //清除缓存
        DicInfoCacheManager.removeCache(oldDic.getStr("DICTIONARY_DDCODE"));

        serviceTemplate.buildModelModifyInfo(dynaBean);
        if (StringUtil.isNotEmpty(param.getBatchFilesFields())) {
            this.dynaBeanTemplate.doSaveBatchFiles(dynaBean, param.getBatchFilesFields(), param.getFuncCode(), false, request);
        }
        DynaBean updated = serviceTemplate.update(dynaBean);
        // When upload fields are sent, the row is re-read by primary key so the cached and
        // returned bean is the stored row, not the submitted one.
        if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
            updated = serviceTemplate.selectOneByPk(param.getTableCode(), updated.getPkValue());
        }
        // The entry is re-added under the possibly new code, completing the evict-then-put started
        // above.
        DicInfoCacheManager.putCache(updated.getStr("DICTIONARY_DDCODE"), updated);
        developLogManager.doDevelopLog("UPDATE", "修改", "DIC", "数据字典", updated.getStr("DICTIONARY_DDNAME"), updated.getStr("DICTIONARY_DDCODE"), updated.getStr("JE_CORE_DICTIONARY_ID"));
        String strData = this.jsonBuilder.toJson(updated);
        this.toWrite(this.jsonBuilder.returnSuccessJson(strData), request, response);
    }
}
