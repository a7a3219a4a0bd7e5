/*
 * Stand-in for jBPM 4's org.jbpm.pvm.internal.history.model.HistoryCommentImpl (jbpm-pvm), written from
 * this project's calls. The workflow engine behind it is the project's own (see GUIDE.md).
 */
package org.jbpm.pvm.internal.history.model;

import java.util.Date;

import org.jbpm.api.history.HistoryComment;

/**
 * A comment row of the task history (JBPM4_HIST_DETAIL).
 */
public class HistoryCommentImpl implements HistoryComment {

    private String id;
    private String userId;
    private String message;
    private Date time;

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
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
