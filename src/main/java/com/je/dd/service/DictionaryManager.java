package com.je.dd.service;

import java.util.List;

import net.sf.json.JSONObject;

import com.je.core.entity.QueryInfo;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DictionaryItemVo;

/**
 * 数据字典服务。Spring bean 名称为 "dictionaryManager"。
 */
public interface DictionaryManager {

    /**
     * 把字典的字典项装入 voList
     * @param voList 装入的字典项
     * @param dictionary 字典(JE_CORE_DICTIONARY)
     * @param en 是否英文
     * @param queryInfo 字典项的查询条件
     * @param parentId 父字典项ID，空为根下全部
     * @param zwfFlag "1" 为按租户区分的字典
     */
    void buildChildrenList(List<DictionaryItemVo> voList, DynaBean dictionary, Boolean en, QueryInfo queryInfo, String parentId, String zwfFlag);

    /**
     * 按字典编码查字典项
     * @param ddCode 字典编码
     * @param queryInfo 查询条件
     * @param en 是否英文
     */
    List<DictionaryItemVo> getDicList(String ddCode, QueryInfo queryInfo, Boolean en);

    /** 在字典项中按编码找名称 */
    String getItemNameByCode(List<DictionaryItemVo> items, String code);

    /**
     * 全部列表字典的字典项：字典编码 -&gt; 字典项
     * @param whereSql 字典的查询条件
     */
    JSONObject getAllListDicItem(String whereSql);

    /** 预加载全部字典信息到缓存 */
    void doProAllDicInfo();

    /** 预加载全部列表字典的字典项到缓存 */
    void doProAllListDicItem();
}
