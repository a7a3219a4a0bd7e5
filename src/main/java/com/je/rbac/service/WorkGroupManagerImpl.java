/*
 * Deletes work groups and adds or removes group members with direct SQL over
 * JE_CORE_WORKGROUP_USER.
 */
package com.je.rbac.service;

import com.je.core.service.PCServiceTemplate;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 工作组（JE_CORE_WORKGROUP），组内人员在 JE_CORE_WORKGROUP_USER（JE_CORE_WORKGROUP_ID、USERID）
 */
@Component("workGroupManager")
public class WorkGroupManagerImpl implements WorkGroupManager {

    private PCServiceTemplate pcServiceTemplate;

    /**
     * 删除工作组及其人员关系，返回删除的工作组数
     */
    @Override
    public Integer doRemove(String ids) {
        List<String> groupIds = RbacSupport.split(ids);
        // No ids means no statements and a result of 0.
        if (groupIds.isEmpty()) {
            return 0;
        }
        String in = " IN (" + RbacSupport.marks(groupIds.size()) + ")";
        // Member links go first, so no link row is left pointing at a deleted group.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_WORKGROUP_USER WHERE JE_CORE_WORKGROUP_ID" + in, groupIds.toArray());
        // Only the group deletion's row count is returned; member rows removed above are not
        // counted.
        return pcServiceTemplate.executeSql("DELETE FROM JE_CORE_WORKGROUP WHERE JE_CORE_WORKGROUP_ID" + in, groupIds.toArray()).intValue();
    }

    /**
     * 为工作组导入人员（已在组内的跳过）
     */
    @Override
    public void implUsers(String userIds, String workGroupId) {
        for (String userId : RbacSupport.split(userIds)) {
            // One statement per user; the NOT EXISTS guard skips pairs already present, which is
            // why both ids are bound twice.
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_WORKGROUP_USER (JE_CORE_WORKGROUP_ID,USERID) SELECT ?,? FROM DUAL WHERE NOT EXISTS"
                    + " (SELECT 1 FROM JE_CORE_WORKGROUP_USER WHERE JE_CORE_WORKGROUP_ID=? AND USERID=?)", new Object[]{workGroupId, userId, workGroupId, userId});
        }
    }

    /**
     * 从工作组移除人员
     */
    @Override
    public void removeUsers(String userIds, String workGroupId) {
        List<String> users = RbacSupport.split(userIds);
        // An empty list sends nothing, so no empty IN clause reaches the database.
        if (!users.isEmpty()) {
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_WORKGROUP_USER WHERE JE_CORE_WORKGROUP_ID=? AND USERID IN (" + RbacSupport.marks(users.size()) + ")",
                    RbacSupport.params(workGroupId, users));
        }
    }

    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }
}
