package com.je.core.base;

/**
 * 功能的通用动作(AbstractDynaController 的各个请求)：每个动作从 MethodArgument 读取参数，
 * 结果以 JSON 写回 MethodArgument 中的响应。
 */
public interface DynaManager {

    /** 列表加载(分页) */
    void load(MethodArgument param);

    /** 保存 */
    void doSave(MethodArgument param);

    /** 复制 */
    void doCopy(MethodArgument param);

    /** 修改 */
    void doUpdate(MethodArgument param);

    /** 删除 */
    void doRemove(MethodArgument param);

    /** 禁用 */
    void doDisable(MethodArgument param);

    /** 启用 */
    void doEnable(MethodArgument param);

    /** 列表批量新增与修改 */
    void doInsertUpdateList(MethodArgument param);

    /** 列表批量修改 */
    void doUpdateList(MethodArgument param);

    /** 列表修改 */
    void listUpdate(MethodArgument param);

    /** 按主键读取 */
    void getInfoById(MethodArgument param);

    /** 加载树 */
    void getTree(MethodArgument param);

    /** 加载树形列表 */
    void loadGridTree(MethodArgument param);

    /** 树节点移动 */
    void treeMove(MethodArgument param);

    /** 功能附件上传 */
    void doUploadFuncFile(MethodArgument param);

    /** 文件上传 */
    void uploadFile(MethodArgument param);

    /** 字段唯一性校验 */
    void checkFieldUniquen(MethodArgument param);

    /** 执行批量SQL */
    void executeBatchSql(MethodArgument param);

    /** 查询列表 */
    void selectList(MethodArgument param);

    /** 查询一条 */
    void selectOne(MethodArgument param);

    /** 保存标记 */
    void saveMark(MethodArgument param);

    /** 读取编辑标识 */
    void readFuncEdit(MethodArgument param);

    /** 保存批注 */
    void savePostil(MethodArgument param);

    /** 功能列表计步器 */
    void loadBadge(MethodArgument param);

    /** 读取存储过程的列 */
    void getIditProcedureColumn(MethodArgument param);
}
