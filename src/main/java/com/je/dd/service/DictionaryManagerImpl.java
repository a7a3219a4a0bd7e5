/*
 * Turns dictionary item rows into flat, pre-ordered lists of DictionaryItemVo and fills two
 * caches. buildChildrenList is the core: it finds the start node, loads every enabled item of the
 * dictionary in one query, groups the items by parent and walks them depth-first through addItem.
 * getDicList, getAllListDicItem and doProAllListDicItem all call it for the non-tenant table from
 * the root, with getDicList reading the dictionary through the cache-first getDictionary.
 * doProAllDicInfo only fills the dictionary info cache.
 */
package com.je.dd.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicInfoCacheManager;
import com.je.core.entity.QueryInfo;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DictionaryItemVo;
import com.je.rbac.model.EndUser;

/**
 * 数据字典。字典在 JE_CORE_DICTIONARY，字典项是 JE_CORE_DICTIONARYITEM 中的一棵树（根节点 SY_NODETYPE 为 ROOT，
 * 其主键记在字典的 DICTIONARY_ITEMROOT_ID；SY_FLAG 为 1 的项启用）；按租户区分的字典（zwfFlag 为 1）的字典项
 * 在 JE_JTGS_DICTIONARYITEM 中，按 SY_ZHID 区分租户，每个租户有自己的根节点。
 * <p>
 * 缓存：字典信息 DicInfoCacheManager（键为字典编码），列表字典的字典项 JSON DicCacheManager（键为字典编码）。
 */
@Component("dictionaryManager")
public class DictionaryManagerImpl implements DictionaryManager {

    private static final String DICTIONARY_TABLE = "JE_CORE_DICTIONARY";
    private static final String ITEM_TABLE = "JE_CORE_DICTIONARYITEM";
    /** 按租户区分的字典项表 */
    private static final String ZH_ITEM_TABLE = "JE_JTGS_DICTIONARYITEM";
    /** 列表字典 */
    private static final String LIST_TYPE = "LIST";
    /**
     * Node type of a tree root; used both to find the root and to keep it out of the result list.
     */
    private static final String ROOT_NODE = "ROOT";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * 字典项按树的先序排列（同一父节点下按排序条件，默认 SY_ORDERINDEX）；字典项的根节点不在其中。
     * 查询条件把某项的父节点滤掉时，该项仍按其路径(SY_PATH)归在起始节点之下。
     */
    @Override
    public void buildChildrenList(List<DictionaryItemVo> voList, DynaBean dictionary, Boolean en, QueryInfo queryInfo,
                                  String parentId, String zwfFlag) {
        // A missing dictionary adds nothing to voList.
        if (dictionary == null) {
            return;
        }
        boolean zh = "1".equals(zwfFlag);
        String tableCode = zh ? ZH_ITEM_TABLE : ITEM_TABLE;
        // The key field is the table name plus _ID, for example JE_CORE_DICTIONARYITEM_ID.
        String pkCode = tableCode + "_ID";
        String dictionaryId = dictionary.getStr("JE_CORE_DICTIONARY_ID");
        List<Object> params = new ArrayList<Object>();
        String baseWhere = " AND DICTIONARYITEM_DICTIONARY_ID=?";
        params.add(dictionaryId);
        // Tenant items are limited to the current user's SY_ZHID. params stays in step with the ?
        // marks of baseWhere and is reused for both queries below.
        if (zh) {
            baseWhere += " AND SY_ZHID=?";
            params.add(currentZhId());
        }

        // Tenant dictionaries never use DICTIONARY_ITEMROOT_ID, since each tenant has its own
        // root. An empty root id falls back to looking up the ROOT row, and the first row found
        // wins.
        String rootId = zh ? "" : dictionary.getStr("DICTIONARY_ITEMROOT_ID");
        if (StringUtil.isEmpty(rootId)) {
            List<DynaBean> roots = serviceTemplate.selectList(tableCode, baseWhere + " AND SY_NODETYPE='" + ROOT_NODE + "'",
                    params.toArray(), pkCode);
            rootId = roots.isEmpty() ? "" : roots.get(0).getStr(pkCode);
        }
        // A given parentId overrides the root; with neither, nothing is added.
        String startId = StringUtil.isNotEmpty(parentId) ? parentId : rootId;
        if (StringUtil.isEmpty(startId)) {
            return;
        }

        // Only enabled items are loaded, so a disabled item drops out and its enabled children
        // become orphans, which the top test below handles.
        String whereSql = baseWhere + " AND SY_FLAG='1'";
        String orderSql = " ORDER BY SY_ORDERINDEX";
        // Extra conditions are appended after the base ones and must start with AND. A custom
        // order replaces ORDER BY SY_ORDERINDEX entirely.
        if (queryInfo != null) {
            if (StringUtil.isNotEmpty(queryInfo.getWhereSql())) {
                whereSql += queryInfo.getWhereSql();
            }
            if (StringUtil.isNotEmpty(queryInfo.getOrderSql())) {
                orderSql = queryInfo.getOrderSql();
            }
        }
        List<DynaBean> items = serviceTemplate.selectList(tableCode, whereSql + orderSql, params.toArray(),
                pkCode + ",DICTIONARYITEM_ITEMCODE,DICTIONARYITEM_ITEMNAME,DICTIONARYITEM_ITEMNAME_EN,SY_PARENT,SY_NODETYPE,SY_PATH");

        // Children lists keep the query order, so siblings come out sorted by orderSql. loadedIds
        // records which parents survived the filters.
        Map<String, List<DynaBean>> children = new LinkedHashMap<String, List<DynaBean>>();
        Set<String> loadedIds = new HashSet<String>();
        for (DynaBean item : items) {
            loadedIds.add(item.getStr(pkCode));
            String parent = item.getStr("SY_PARENT");
            if (!children.containsKey(parent)) {
                children.put(parent, new ArrayList<DynaBean>());
            }
            children.get(parent).add(item);
        }
        boolean fromRoot = startId.equals(rootId);
        // The start node is marked visited in advance so it is never emitted itself. The set also
        // stops recursion on cyclic SY_PARENT data.
        Set<String> visited = new HashSet<String>();
        visited.add(startId);
        for (DynaBean item : items) {
            String parent = item.getStr("SY_PARENT");
            // An item is a top entry when its parent is the start node, or when its parent was not
            // loaded and either the walk starts at the root or its SY_PATH contains startId.
            // Example: start A, item C under B, B filtered out, C's SY_PATH containing A: C is
            // listed at top level, followed by its own children.
            boolean top = startId.equals(parent)
                    || (!loadedIds.contains(parent) && (fromRoot || item.getStr("SY_PATH").contains(startId)));
            // When listing from the root, the root row itself passes the orphan test, so its node
            // type is checked here to leave it out.
            if (top && !ROOT_NODE.equals(item.getStr("SY_NODETYPE"))) {
                addItem(voList, item, pkCode, Boolean.TRUE.equals(en), children, visited);
            }
        }
    }

    @Override
    public List<DictionaryItemVo> getDicList(String ddCode, QueryInfo queryInfo, Boolean en) {
        List<DictionaryItemVo> voList = new ArrayList<DictionaryItemVo>();
        DynaBean dictionary = getDictionary(ddCode);
        if (dictionary != null) {
            // Always uses the non-tenant table and starts from the root.
            buildChildrenList(voList, dictionary, en, queryInfo == null ? new QueryInfo() : queryInfo, "", "0");
        }
        return voList;
    }

    @Override
    public String getItemNameByCode(List<DictionaryItemVo> items, String code) {
        // The first item whose code matches wins; no match or null input gives an empty string.
        if (items != null && code != null) {
            for (DictionaryItemVo item : items) {
                if (code.equals(item.getCode())) {
                    return item.getText();
                }
            }
        }
        return "";
    }

    @Override
    public JSONObject getAllListDicItem(String whereSql) {
        JSONObject result = new JSONObject();
        // whereSql is appended to the dictionary query, and null means all dictionaries. Names
        // come in the default language (en false), and a dictionary without items maps to an empty
        // array.
        for (DynaBean dictionary : serviceTemplate.selectList(DICTIONARY_TABLE, StringUtil.getDefaultValue(whereSql, ""))) {
            List<DictionaryItemVo> voList = new ArrayList<DictionaryItemVo>();
            buildChildrenList(voList, dictionary, false, new QueryInfo(), "", "0");
            result.put(dictionary.getStr("DICTIONARY_DDCODE"), JSONArray.fromObject(voList));
        }
        return result;
    }

    @Override
    public void doProAllDicInfo() {
        // Skips rows without a code, since the code is the cache key.
        for (DynaBean dictionary : serviceTemplate.selectList(DICTIONARY_TABLE, "")) {
            String ddCode = dictionary.getStr("DICTIONARY_DDCODE");
            if (StringUtil.isNotEmpty(ddCode)) {
                DicInfoCacheManager.putCache(ddCode, dictionary);
            }
        }
    }

    @Override
    public void doProAllListDicItem() {
        JsonBuilder jsonBuilder = JsonBuilder.getInstance();
        // Reads only LIST dictionaries, and only the three columns that buildChildrenList and the
        // cache key need.
        for (DynaBean dictionary : serviceTemplate.selectList(DICTIONARY_TABLE, " AND DICTIONARY_DDTYPE=?",
                new Object[]{LIST_TYPE}, "JE_CORE_DICTIONARY_ID,DICTIONARY_DDCODE,DICTIONARY_ITEMROOT_ID")) {
            String ddCode = dictionary.getStr("DICTIONARY_DDCODE");
            if (StringUtil.isEmpty(ddCode)) {
                continue;
            }
            List<DictionaryItemVo> voList = new ArrayList<DictionaryItemVo>();
            buildChildrenList(voList, dictionary, false, new QueryInfo(), "", "0");
            // The cached value is the JsonBuilder list JSON, with the item count as the total.
            DicCacheManager.putCache(ddCode, jsonBuilder.buildObjListToJson((long) voList.size(), voList, false));
        }
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * 字典信息：先取缓存，没有时查库并放入缓存
     */
    private DynaBean getDictionary(String ddCode) {
        if (StringUtil.isEmpty(ddCode)) {
            return null;
        }
        // On a miss, the first row with this code is cached. An unknown code caches nothing, so it
        // queries the database again next time.
        DynaBean dictionary = DicInfoCacheManager.getCacheValue(ddCode);
        if (dictionary == null) {
            List<DynaBean> dictionaries = serviceTemplate.selectList(DICTIONARY_TABLE, " AND DICTIONARY_DDCODE=?",
                    new Object[]{ddCode}, null);
            if (dictionaries.isEmpty()) {
                return null;
            }
            dictionary = dictionaries.get(0);
            DicInfoCacheManager.putCache(ddCode, dictionary);
        }
        return dictionary;
    }

    /**
     * 放入一项，再按先序放入它的子孙
     */
    private void addItem(List<DictionaryItemVo> voList, DynaBean item, String pkCode, boolean en,
                         Map<String, List<DynaBean>> children, Set<String> visited) {
        String id = item.getStr(pkCode);
        // Set.add returns false for an id already listed, so no item appears twice.
        if (!visited.add(id)) {
            return;
        }
        DictionaryItemVo vo = new DictionaryItemVo();
        vo.setId(id);
        vo.setCode(item.getStr("DICTIONARYITEM_ITEMCODE"));
        String name = item.getStr("DICTIONARYITEM_ITEMNAME");
        if (en) {
            // The English name falls back to the default-language name given as the second
            // argument.
            name = item.getStr("DICTIONARYITEM_ITEMNAME_EN", name);
        }
        vo.setText(name);
        voList.add(vo);
        List<DynaBean> subItems = children.get(id);
        if (subItems != null) {
            for (DynaBean subItem : subItems) {
                addItem(voList, subItem, pkCode, en, children, visited);
            }
        }
    }

    private String currentZhId() {
        EndUser user = SecurityUserHolder.getCurrentUser();
        // No user, or no tenant id, yields an empty string, which is then bound as SY_ZHID.
        return user == null || user.getZhId() == null ? "" : user.getZhId();
    }
}
