/*
 * Part of the workflow engine that stands in for jBPM 4 (see README): own code, written from this
 * project's calls. The history service (Spring bean "historyService").
 */
package org.jbpm.pvm.internal.svc;

import java.util.List;

import org.jbpm.api.HistoryService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.history.HistoryActivityInstanceQuery;
import org.jbpm.api.history.HistoryDetail;
import org.jbpm.api.history.HistoryDetailQuery;
import org.jbpm.api.history.HistoryProcessInstance;
import org.jbpm.api.history.HistoryProcessInstanceQuery;
import org.jbpm.pvm.internal.engine.JbpmDb;

/**
 * The history of process instances: the instance, the activities it passed (with the tasks of
 * task activities) and the comments of tasks. Activities that started in the same second keep the
 * order in which they were recorded.
 */
public class HistoryServiceImpl implements HistoryService {

    private final JbpmDb db;

    public HistoryServiceImpl(JbpmDb db) {
        this.db = db;
    }

    @Override
    public HistoryProcessInstanceQuery createHistoryProcessInstanceQuery() {
        return new HistoryProcessInstanceQuery() {
            private String processInstanceId;

            @Override
            public HistoryProcessInstanceQuery processInstanceId(String id) {
                this.processInstanceId = id;
                return this;
            }

            @Override
            public HistoryProcessInstance uniqueResult() {
                return db.findHistoryProcessInstance(processInstanceId);
            }
        };
    }

    @Override
    public HistoryActivityInstanceQuery createHistoryActivityInstanceQuery() {
        return new HistoryActivityInstanceQuery() {
            private String processInstanceId;
            private final StringBuilder order = new StringBuilder();

            @Override
            public HistoryActivityInstanceQuery processInstanceId(String id) {
                this.processInstanceId = id;
                return this;
            }

            @Override
            public HistoryActivityInstanceQuery orderAsc(String property) {
                return order(property, "ASC");
            }

            @Override
            public HistoryActivityInstanceQuery orderDesc(String property) {
                return order(property, "DESC");
            }

            /** "startTime", or order text such as "startTime desc,dbid desc" */
            private HistoryActivityInstanceQuery order(String properties, String direction) {
                for (String part : properties.trim().split("\\s*,\\s*")) {
                    String[] words = part.split("\\s+");
                    String column;
                    if ("startTime".equals(words[0])) {
                        column = "a.START_";
                    } else if ("endTime".equals(words[0])) {
                        column = "a.END_";
                    } else if ("dbid".equals(words[0])) {
                        column = "a.DBID_";
                    } else if ("activityName".equals(words[0])) {
                        column = "a.ACTIVITY_NAME_";
                    } else {
                        throw new IllegalArgumentException("历史不能按【" + words[0] + "】排序");
                    }
                    String way = words.length > 1 && words[1].matches("(?i)asc|desc") ? words[1].toUpperCase() : direction;
                    order.append(order.length() > 0 ? ", " : "").append(column).append(' ').append(way);
                    direction = way;
                }
                return this;
            }

            @Override
            public List<HistoryActivityInstance> list() {
                String last = order.toString().endsWith("DESC") ? "DESC" : "ASC";
                return db.findHistoryActivities(processInstanceId, (order.length() > 0 ? order + ", " : "") + "a.DBID_ " + last);
            }
        };
    }

    @Override
    public HistoryDetailQuery createHistoryDetailQuery() {
        return new HistoryDetailQuery() {
            private String taskId;

            @Override
            public HistoryDetailQuery taskId(String id) {
                this.taskId = id;
                return this;
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public List<HistoryDetail> list() {
                // Only task comments are returned in this stub, whereas jBPM 4 also lists other
                // details of the task, such as assignment and priority updates.
                return (List) db.findComments(Long.parseLong(taskId));
            }
        };
    }
}
