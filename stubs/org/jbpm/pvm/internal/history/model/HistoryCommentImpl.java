/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.history.model.HistoryCommentImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.history.model;

import java.util.Date;

import org.jbpm.api.history.HistoryComment;
import org.jbpm.pvm.internal.engine.JbpmDb;

/**
 * A comment row of the task history (JBPM4_HIST_DETAIL). Once the engine has attached it to its
 * row, a changed user or message is written to the row at once.
 */
public class HistoryCommentImpl implements HistoryComment {

    private String id;
    private String userId;
    private String message;
    private Date time;
    private boolean attached;

    /** from now on a changed user or message is written to the row */
    public void attach() {
        this.attached = true;
    }

    /** the comment id (the JBPM4_HIST_DETAIL key, as text) */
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
        // Unlike jBPM 4's plain setter, this updates an attached comment's row at once.
        if (attached) {
            JbpmDb.get().update("JBPM4_HIST_DETAIL", "USERID_", userId, Long.parseLong(id));
        }
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        if (attached) {
            JbpmDb.get().update("JBPM4_HIST_DETAIL", "MESSAGE_", message, Long.parseLong(id));
        }
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
