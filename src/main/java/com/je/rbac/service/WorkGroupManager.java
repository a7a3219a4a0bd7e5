package com.je.rbac.service;

/**
 * 工作组
 */
public interface WorkGroupManager {

    /**
     * 删除工作组，返回删除数
     */
    Integer doRemove(String ids);

    /**
     * 为工作组导入人员
     */
    void implUsers(String userIds, String workGroupId);

    /**
     * 从工作组移除人员
     */
    void removeUsers(String userIds, String workGroupId);
}
