package com.je.calendar.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.List;

/**
 * 日程服务：我的日程、日程分组（JE_SYS_GROUPUSER）、共享日程
 */
public interface CalendarManager {

    /**
     * 我的日程树
     */
    JSONTreeNode getMyTaskTree(EndUser currentUser);

    /**
     * 日程分组树
     */
    JSONTreeNode getGroupTree(EndUser currentUser);

    /**
     * 共享给我的日程树
     */
    JSONTreeNode getShareTaskTree(EndUser currentUser);

    /**
     * 向分组加入用户
     *
     * @param groupId 分组主键
     * @param ids     用户主键，逗号分隔
     * @return 加入的分组用户
     */
    List<DynaBean> addGroupUsers(String groupId, String ids);
}
