/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.task.ParticipationImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.task;

import org.jbpm.api.task.Participation;
import org.jbpm.pvm.internal.engine.JbpmDb;

/**
 * A row of JBPM4_PARTICIPATION: who takes part in a task and how. Once the engine has attached it
 * to its row, a changed user or group is written to the row at once.
 */
public class ParticipationImpl implements Participation {

    private String id;
    private String userId;
    private String groupId;
    private String type;
    private boolean attached;

    /** from now on a changed user or group is written to the row */
    public void attach() {
        this.attached = true;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // Written to the row at once, not on Hibernate flush as in jBPM.
        if (attached) {
            JbpmDb.get().update("JBPM4_PARTICIPATION", "USERID_", userId, Long.parseLong(id));
        }
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
        if (attached) {
            JbpmDb.get().update("JBPM4_PARTICIPATION", "GROUPID_", groupId, Long.parseLong(id));
        }
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
