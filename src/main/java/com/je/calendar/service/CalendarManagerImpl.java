/*
 * Builds three calendar trees and adds members to a calendar group, all through
 * PCDynaServiceTemplate queries. Every tree starts from TreeUtil.buildRootNode and gets user leaf
 * nodes from userNode, and each of those nodes uses the user ID as its node ID. The group tree
 * reads the current user's groups and then runs one member query per group, so n groups cost 1 + n
 * queries. The shared tree works the other way: it takes the groups that contain the current user
 * but were created by someone else, and shows each creator once. addGroupUsers writes
 * JE_SYS_GROUPUSER rows, copying code, name and department from JE_CORE_ENDUSER.
 */
package com.je.calendar.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 日程服务。
 * <p>
 * 日程在 JE_SYS_CALENDAR，属于创建人（SY_CREATEUSERID）。用户建的日历组（JE_SYS_CALENDARGROUP，组名 CALENDARGROUP_NAME）
 * 及其成员（JE_SYS_GROUPUSER）是他共享日程的对象：组内的成员在"共享日程"中看到组的创建人。
 * 树的节点 ID 为用户主键（分组节点为分组主键），前端按勾选的用户拼出日程查询的条件（permSql / groupSql）。
 */
@Component("calendarManager")
public class CalendarManagerImpl implements CalendarManager {

    private static final String GROUP_TABLE = "JE_SYS_CALENDARGROUP";
    private static final String GROUPUSER_TABLE = "JE_SYS_GROUPUSER";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * 我的日程：根节点下为当前用户自己（勾选）
     */
    @Override
    public JSONTreeNode getMyTaskTree(EndUser currentUser) {
        // The root gets exactly one child, the current user, and it is pre-checked so the front
        // end starts with the user's own calendar selected.
        JSONTreeNode root = TreeUtil.buildRootNode();
        JSONTreeNode node = userNode(currentUser.getUserId(), currentUser.getUsername(), currentUser.getUserCode(), root.getId());
        node.setChecked(true);
        root.getChildren().add(node);
        return root;
    }

    /**
     * 日程分组：当前用户建的分组，其下为分组的成员
     */
    @Override
    public JSONTreeNode getGroupTree(EndUser currentUser) {
        JSONTreeNode root = TreeUtil.buildRootNode();
        // Only groups created by the current user are read. Ordering by SY_ORDERINDEX and then
        // SY_CREATETIME fixes the order of the group nodes under the root.
        List<DynaBean> groups = serviceTemplate.selectList(GROUP_TABLE, " AND SY_CREATEUSERID=? ORDER BY SY_ORDERINDEX,SY_CREATETIME",
                new Object[]{currentUser.getUserId()}, null);
        for (DynaBean group : groups) {
            String groupId = group.getStr("JE_SYS_CALENDARGROUP_ID");
            // A group node uses the group key both as its ID and as its code and is typed GROUP,
            // so the front end can tell it apart from the USER nodes below it.
            JSONTreeNode groupNode = TreeUtil.buildTreeNode(groupId, group.getStr("CALENDARGROUP_NAME"), groupId, "GROUP", "GROUP", "", root.getId());
            // Members are loaded eagerly for each group in the same order fields, so the whole
            // tree comes back in one reply.
            List<DynaBean> users = serviceTemplate.selectList(GROUPUSER_TABLE, " AND GROUPUSER_GROUP_ID=? ORDER BY SY_ORDERINDEX,SY_CREATETIME",
                    new Object[]{groupId}, null);
            for (DynaBean user : users) {
                groupNode.getChildren().add(userNode(user.getStr("GROUPUSER_USER_ID"), user.getStr("GROUPUSER_USERNAME"), user.getStr("GROUPUSER_USERCODE"), groupId));
            }
            // A group is marked as a leaf only when it has no member rows.
            groupNode.setLeaf(users.isEmpty());
            root.getChildren().add(groupNode);
        }
        return root;
    }

    /**
     * 共享日程：把当前用户加入了自己分组的用户（各一次）
     */
    @Override
    public JSONTreeNode getShareTaskTree(EndUser currentUser) {
        JSONTreeNode root = TreeUtil.buildRootNode();
        // The subquery selects the groups that list the current user as a member, and
        // SY_CREATEUSERID<>? drops the user's own groups. So adding yourself to your own group
        // does not list you here. The same user ID fills both placeholders.
        List<DynaBean> groups = serviceTemplate.selectList(GROUP_TABLE, " AND JE_SYS_CALENDARGROUP_ID IN (SELECT GROUPUSER_GROUP_ID FROM JE_SYS_GROUPUSER"
                + " WHERE GROUPUSER_USER_ID=?) AND SY_CREATEUSERID<>? ORDER BY SY_CREATETIME", new Object[]{currentUser.getUserId(), currentUser.getUserId()}, null);
        // The LinkedHashSet keeps creators in the order they first appear (by group creation
        // time), and add returning false skips a creator already shown. For example, if creator A
        // owns groups G1 and G2 and both contain the user, only one node A is added.
        Set<String> owners = new LinkedHashSet<String>();
        for (DynaBean group : groups) {
            if (owners.add(group.getStr("SY_CREATEUSERID"))) {
                root.getChildren().add(userNode(group.getStr("SY_CREATEUSERID"), group.getStr("SY_CREATEUSERNAME"), group.getStr("SY_CREATEUSER"), root.getId()));
            }
        }
        return root;
    }

    /**
     * 把用户加入分组，已在组内的跳过
     */
    @Override
    public List<DynaBean> addGroupUsers(String groupId, String ids) {
        List<DynaBean> added = new ArrayList<DynaBean>();
        // ids is split on commas, and empty segments such as those from "u1,,u2" or a trailing
        // comma are skipped. A user who already has a row in this group is also skipped, via the
        // count query.
        for (String userId : ids.split(",")) {
            if (StringUtil.isEmpty(userId) || serviceTemplate.selectCount(GROUPUSER_TABLE, " AND GROUPUSER_GROUP_ID=? AND GROUPUSER_USER_ID=?", groupId, userId) > 0) {
                continue;
            }
            // IDs with no JE_CORE_ENDUSER row are skipped silently, so the returned list can be
            // shorter than the number of IDs passed in.
            DynaBean user = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER", userId);
            if (user == null) {
                continue;
            }
            // The bean is given the table code and, through KEY_PK_CODE, the name of its key
            // field. No key value is set here.
            DynaBean groupUser = new DynaBean(GROUPUSER_TABLE, false);
            groupUser.set(DynaBean.KEY_PK_CODE, "JE_SYS_GROUPUSER_ID");
            groupUser.set("GROUPUSER_GROUP_ID", groupId);
            groupUser.set("GROUPUSER_USER_ID", userId);
            groupUser.set("GROUPUSER_USERCODE", user.getStr("USERCODE"));
            groupUser.set("GROUPUSER_USERNAME", user.getStr("USERNAME"));
            groupUser.set("GROUPUSER_DEPTNAME", user.getStr("DEPTNAME"));
            // Creation fields are filled in before the insert, and the bean returned by insert is
            // the one collected into the result.
            serviceTemplate.buildModelCreateInfo(groupUser);
            added.add(serviceTemplate.insert(groupUser));
        }
        return added;
    }

    /**
     * Builds a user node under parent and always marks it as a leaf, because no tree here places
     * anything below a user. The user ID is passed both as the node ID and again as a later
     * argument, with USER as its type.
     */
    private static JSONTreeNode userNode(String userId, String userName, String userCode, String parent) {
        JSONTreeNode node = TreeUtil.buildTreeNode(userId, userName, userCode, userId, "USER", "", parent);
        node.setLeaf(true);
        return node;
    }
}
