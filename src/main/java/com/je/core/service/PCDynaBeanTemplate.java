package com.je.core.service;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncInfo;
import com.je.rbac.model.EndUser;

/**
 * 功能(表单/列表)层面的 DynaBean 操作模版：保存、批量修改、编号、排序、附件、标记/批注/编辑标识。
 */
public interface PCDynaBeanTemplate {

    /**
     * 按编号规则配置为 dynaBean 生成编号
     * @param codeGenFieldInfo 编号字段配置
     */
    void buildCode(String codeGenFieldInfo, DynaBean dynaBean);

    /**
     * 按编号规则配置为 dynaBean 生成编号(SAAS：按租户编号)
     */
    void buildCode(String codeGenFieldInfo, DynaBean dynaBean, String zhId);

    /** 保存(树形表补齐树形信息)，返回保存后的数据 */
    DynaBean doSave(DynaBean dynaBean);

    /** 树形功能保存后，更新父节点的节点类型等树形信息 */
    void doChildrenTree(DynaBean dynaBean, String funcCode);

    /**
     * 列表批量修改
     * @param strData 修改的数据(JSON数组)
     * @return 修改后的数据
     */
    List<DynaBean> doUpdateList(DynaBean dynaBean, String strData);

    /**
     * 列表批量修改(视图功能按视图配置修改到原表)
     */
    List<DynaBean> doUpdateList(DynaBean dynaBean, String strData, String funcType, String viewConfigInfo);

    /**
     * 处理批量上传的附件字段
     * @param batchFilesFields 批量附件字段配置
     * @param isCreate 是否新增
     */
    void doSaveBatchFiles(DynaBean dynaBean, String batchFilesFields, String funcCode, boolean isCreate, HttpServletRequest request);

    /** 删除数据批量上传的附件 */
    void doRemoveBatchFiles(String tableCode, String ids);

    /** 删除树形数据(含子孙)批量上传的附件 */
    void doRemoveTreeBatchFiles(String tableCode, String ids);

    /** 保存附件信息 */
    void doSaveDocumentInfo(DynaBean doc);

    /** 功能删除时是否级联删除子功能数据 */
    boolean decideDeleteChildren(FuncInfo funcInfo);

    /** 级联删除数据在子功能中的数据 */
    void removeChild(DynaBean dynaBean, FuncInfo funcInfo);

    /** 字段值是否唯一 */
    Boolean checkFieldUniquen(DynaBean dynaBean, String fieldCode);

    /**
     * 拼排序语句
     * @param sort 前端传来的排序(JSON)
     * @param orderSql 功能默认排序
     * @param useOrderSql 是否使用功能默认排序
     */
    String buildOrderSql(String sort, String orderSql, String useOrderSql);

    /**
     * 拼前端排序的语句(" ORDER BY ..."，没有排序项时为空字符串)
     * @param groupFields 列表分组字段(逗号分隔)：按行计算出的分组，不是表的列，不参与排序
     */
    String buildSortOrder(String sort, String groupFields);

    /** 列表数据加入当前人的标记信息 */
    void buildMarkInfo(List<DynaBean> list, String tableCode, EndUser currentUser, String funcId);

    /** 列表数据加入批注信息 */
    void buildPostilInfo(List<DynaBean> list, String tableCode, String funcCode);

    /** 列表数据加入当前人的编辑(已读)标识 */
    void buildFuncEditInfo(List<DynaBean> list, String tableCode, EndUser currentUser, String funcCode);
}
