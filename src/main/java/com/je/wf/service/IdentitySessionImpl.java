/*
 * Backs jBPM's identity session with the platform's user service. Lookups of users by ID go to
 * UserManager, and the EndUser it returns is handed back as the jBPM User. Every create and delete
 * request is refused: the method only logs a warning and changes nothing.
 */
package com.je.wf.service;

import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.jbpm.api.identity.Group;
import org.jbpm.api.identity.User;
import org.jbpm.pvm.internal.identity.spi.IdentitySession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("identitySession")
public class IdentitySessionImpl implements IdentitySession {

    private static Logger logger = LoggerFactory.getLogger(IdentitySessionImpl.class);

    @Autowired
    private UserManager userManager;

    /**
     * Returns null in place of a new user ID, so jBPM gets no identifier back.
     */
    @Override
    public String createUser(String userId, String givenName, String familyName, String businessEmail) {
        logger.warn("禁止jBPM创建用户.");
        return null;
    }

    /**
     * 通过用户ID
     */
    @Override
    public User findUserById(String userId) {
        logger.debug("根据用户ID获取用户对象");
        // Whatever getUserInfoById returns goes straight to the caller as the jBPM User, with no
        // conversion.
        EndUser user = userManager.getUserInfoById(userId);
        return user;
    }

    @Override
    public List<User> findUsersById(String... userIds) {
        logger.debug("根据用户ID组获取用户对象列表");
        List<User> users = new ArrayList<User>();
        // IDs are looked up one at a time, in input order. An ID that yields no user is skipped,
        // so the list can be shorter than the input. A duplicated ID yields the same user twice.
        // Example: ids a, x, a, where x has no user, give [userA, userA].
        for (String userId : userIds) {
            EndUser user = userManager.getUserInfoById(userId);
            if (user != null) {
                users.add(user);
            }

        }
        return users;
    }

    @Override
    public List<User> findUsers() {
        logger.debug("获取全部用户列表");
        List<User> users = null;
        //TODO 用户信息全部查询
        String hql = "from EndUser";
        return users;
    }

    @Override
    public void deleteUser(String userId) {
        logger.warn("禁止jBPM删除用户");
    }

    /**
     * Like the other create and delete methods, this only logs a warning and returns null, so no
     * group is ever created.
     */
    @Override
    public String createGroup(String groupName, String groupType, String parentGroupId) {
        logger.warn("删除jBPM创建用户组");
        return null;
    }

    /**
     * 通过用户组ID（roleId）
     */
    @Override
    public List<User> findUsersByGroup(String groupId) {
        logger.debug("根据角色ID获取用户列表");
        List<User> users = new ArrayList<User>();
        //TODO 根据部门部门的ID（对应EndRole的单位ID），找到所在部门中的所有用户

        return users;
    }

    @Override
    public Group findGroupById(String groupId) {
        logger.debug("根据角色ID获取角色对象");
        Role role = null;
        return (Group) role;
    }

    @Override
    public List<Group> findGroupsByUserAndGroupType(String userId, String groupType) {
        logger.debug("根据用户ID和角色类型获取角色列表");
        return null;
    }

    @Override
    public List<Group> findGroupsByUser(String userId) {
        logger.debug("根据用户ID获取其全部角色");
        List<Group> roles = new ArrayList<Group>();
        //TODO 根据人员id，找到在字端表中可用的所有部门
        return roles;
    }

    @Override
    public void deleteGroup(String groupId) {
        logger.warn("禁止jBPM删除角色");
    }

    @Override
    public void createMembership(String userId, String groupId, String role) {
        logger.warn("禁止jBPM创建用户角色关系");
    }

    @Override
    public void deleteMembership(String userId, String groupId, String role) {
        logger.warn("禁止jBPM删除用户角色关系");
    }
}
