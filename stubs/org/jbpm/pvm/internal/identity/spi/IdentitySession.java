/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.identity.spi.IdentitySession (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.identity.spi;

import java.util.List;

import org.jbpm.api.identity.Group;
import org.jbpm.api.identity.User;

/**
 * Where the workflow engine looks up users and groups; the project answers it from its own users
 * and roles (com.je.wf.service.IdentitySessionImpl).
 */
public interface IdentitySession {

    /** creates a user and returns its id */
    String createUser(String userId, String givenName, String familyName, String businessEmail);

    User findUserById(String userId);

    List<User> findUsersById(String... userIds);

    List<User> findUsers();

    void deleteUser(String userId);

    /** creates a group and returns its id */
    String createGroup(String groupName, String groupType, String parentGroupId);

    List<User> findUsersByGroup(String groupId);

    Group findGroupById(String groupId);

    List<Group> findGroupsByUserAndGroupType(String userId, String groupType);

    List<Group> findGroupsByUser(String userId);

    void deleteGroup(String groupId);

    void createMembership(String userId, String groupId, String role);

    void deleteMembership(String userId, String groupId, String role);
}
