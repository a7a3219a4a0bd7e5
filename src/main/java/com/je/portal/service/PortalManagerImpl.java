/*
 * Turns a user id and a list of portal type names into per-type pending or unread counts and
 * pushes them to that user's page. query maps each type name to a table, a parameterized condition
 * and a sort; count runs that as a count and rows as a select of the first ROW_LIMIT rows.
 * getPushInfo pairs each type with an action by array position and builds one PushActVo per type,
 * push serializes that list and sends it through DwrManager, and getCurrentInfo reuses the same
 * queries for the logged-in user's portal panels. Types without a query pass through with flags
 * only.
 */
package com.je.portal.service;

import com.je.core.constants.push.PushAct;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.message.service.DwrManager;
import com.je.message.vo.DwrMsgVo;
import com.je.portal.vo.PushActVo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 门户推送。各类型的数量（角标）按用户计算：
 * <ul>
 * <li>WF / submit：待办任务（同流程待办列表的"待办"：指派给用户或用户未办的传阅，未延期、未被用户办过）；</li>
 * <li>round：用户未办的传阅任务；entrust：用户委托出去、还未办完的任务；</li>
 * <li>TRANSACTION / work：交给用户的、未办结的事务（JE_SYS_JOB_V）；</li>
 * <li>CALENDAR / calendar：用户今天及以后还未结束的日程（JE_SYS_CALENDAR）；</li>
 * <li>MSG：未读的站内消息（JE_SYS_USERMSG，流程、批注、冒泡、事务类的除外，同门户消息列表）；POSTIL：未读的批注消息；</li>
 * <li>BUBBLE：未读的冒泡消息（CRM_USER_MESSAGE）；RZ：发给用户点评、用户还未阅读的工作日志（JE_CIRCLE_REPORT）；</li>
 * <li>email：未读的收件（JE_SYS_EMAILDATA）。</li>
 * </ul>
 * 其它类型（BUBBLEFUNC、NOTICE、IM ...）没有数量，只带刷新标记。
 * <p>
 * 推送经 DwrManager 发给用户的网页，内容为 PushActVo 列表，由前端的 JE.doPushInfo 处理。
 */
@Component("portalManager")
public class PortalManagerImpl implements PortalManager {

    private static final Logger logger = LoggerFactory.getLogger(PortalManagerImpl.class);

    /** 前端处理推送信息的方法 */
    private static final String PUSH_FUNCTION = "JE.doPushInfo";
    /** getCurrentInfo 不只计数时每个类型带出的条数 */
    private static final int ROW_LIMIT = 10;

    /** 流程任务的公共条件：顶层任务、流程已部署且启用、未挂起（同 WfTaskManagerImpl） */
    private static final String WF_BASE_SQL = " AND EXECUTION_ IS NOT NULL AND SUPERTASK_ IS NULL"
            + " AND EXECUTION_ID_ IN (SELECT ID_ FROM JBPM4_EXECUTION WHERE PROCDEFID_ IN (SELECT PROCESSINFO_PROCESSDEFINIT_ID"
            + " FROM JE_CORE_PROCESSINFO WHERE PROCESSINFO_DEPLOYSTATUS='1' AND PROCESSINFO_ENABLED='1'))"
            + " AND EXECUTION_ID_ NOT IN (SELECT ID_ FROM JBPM4_HIST_PROCINST WHERE STATE_='HANDUPED')";

    /** 门户消息列表不显示的消息类型 */
    private static final String MSG_EXCLUDE_TYPES = "'WF','PZ','POSTIL','BUBBLE','TRANSACTION'";

    /**
     * Used only for the count queries.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used only for the row queries in getCurrentInfo.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private DwrManager dwrManager;

    /**
     * 计算各类型的信息并推送给用户的网页。推送只是通知：计算或发送出错时记日志，不影响调用方的业务。
     */
    @Override
    public void push(String userId, String[] pushTypes, String[] pushActs) {
        // An empty user or type list means there is nothing to compute, so no message is sent at
        // all, not even an empty one.
        if (StringUtil.isEmpty(userId) || pushTypes == null || pushTypes.length == 0) {
            return;
        }
        // Only RuntimeException is caught; a failing count query or send is logged with the user
        // id and swallowed.
        try {
            List<PushActVo> pushActVos = getPushInfo(userId, pushTypes, pushActs);
            // The list is wrapped as list-page JSON with its own size as the total count.
            String context = JsonAssist.getInstance().buildListPageJson(new Long(pushActVos.size()), pushActVos, new String[]{}, false);
            // Addressed only to userId, naming PUSH_FUNCTION as the client function that receives
            // the JSON.
            dwrManager.sendMsg(new DwrMsgVo(userId, "", context, "", PUSH_FUNCTION, "", false, null));
        } catch (RuntimeException e) {
            logger.error("门户推送失败，用户【" + userId + "】", e);
        }
    }

    /**
     * 每个类型一条：type、code 为推送类型；动作 ALL 时 refresh、num、badge 都为 true，NUM 时只有 num，BADGE 时只有 badge；
     * 有数量的类型 badgeObj 为 {"badge": 数量}，没有数量的类型不带 num、badge。没给动作的类型按 ALL。
     */
    @Override
    public List<PushActVo> getPushInfo(String userId, String[] pushTypes, String[] pushActs) {
        List<PushActVo> pushActVos = new ArrayList<PushActVo>();
        // A null type array yields an empty list rather than null, so push can call size() without
        // a null check.
        if (pushTypes == null) {
            return pushActVos;
        }
        // The index i is shared by both arrays, so a skipped empty type still uses up its action
        // slot and later types keep their positional pairing.
        for (int i = 0; i < pushTypes.length; i++) {
            String type = pushTypes[i];
            if (StringUtil.isEmpty(type)) {
                continue;
            }
            // Missing, short or blank action arrays fall back to ALL. Example: types {WF, NOTICE}
            // with acts {NUM}: WF gets NUM, so refresh false, num true, badge false and badgeObj
            // {"badge": n}; NOTICE has no slot and gets ALL, so refresh is true, but it has no
            // query, so num and badge keep their false defaults and badgeObj stays null.
            String act = pushActs != null && i < pushActs.length && StringUtil.isNotEmpty(pushActs[i]) ? pushActs[i] : PushAct.ALL;
            boolean all = PushAct.ALL.equals(act);
            PushActVo pushActVo = new PushActVo();
            pushActVo.setType(type);
            pushActVo.setCode(type);
            pushActVo.setRefresh(all);
            // One count call per counted type, so each push costs as many database round trips as
            // it has counted types.
            Query query = query(type, userId);
            if (query != null) {
                JSONObject badgeObj = new JSONObject();
                badgeObj.put("badge", count(query));
                pushActVo.setBadgeObj(badgeObj);
                pushActVo.setNum(all || PushAct.NUM.equals(act));
                pushActVo.setBadge(all || PushAct.BADGE.equals(act));
            }
            pushActVos.add(pushActVo);
        }
        return pushActVos;
    }

    /**
     * 当前用户的门户信息：count 为 true 时每个类型为数量，否则为 {"count": 数量, "rows": [最多 10 条]}。
     * 没有数量的类型不出现。
     */
    @Override
    public JSONObject getCurrentInfo(EndUser currentUser, String[] types, boolean count) {
        JSONObject returnObj = new JSONObject();
        // A null user or type array returns an empty object instead of failing.
        if (currentUser == null || types == null) {
            return returnObj;
        }
        for (String type : types) {
            Query query = query(type, currentUser.getUserId());
            if (query == null) {
                continue;
            }
            // The count runs in both modes; in detail mode it is the full total while rows holds
            // at most ROW_LIMIT entries, so count can exceed the length of rows.
            long num = count(query);
            if (count) {
                returnObj.put(type, num);
            } else {
                JSONObject info = new JSONObject();
                info.put("count", num);
                // rows uses the same where, params and order from offset 0; the maps go through
                // JsonBuilder and are parsed back into a JSONArray so they nest as JSON, not as a
                // quoted string.
                info.put("rows", JSONArray.fromObject(JsonBuilder.getInstance().toJson(rows(query))));
                returnObj.put(type, info);
            }
        }
        return returnObj;
    }

    /* ------------------------------------------------------------------ 各类型的条件 */

    private Query query(String type, String userId) {
        // An empty type or user gives null, which both callers treat as a type without a count.
        if (StringUtil.isEmpty(type) || StringUtil.isEmpty(userId)) {
            return null;
        }
        // WF and submit share one query, so the push badge and the portal panel count agree.
        // Params line up with the placeholders: the LIKE pattern for ASSIGNEE_, then userId for
        // unhandled viewer participations, then userId for handled client participations to
        // exclude.
        if ("WF".equals(type) || "submit".equals(type)) {
            return new Query("JBPM4_TASK", WF_BASE_SQL + " AND DELAYTASK_='0' AND (ASSIGNEE_ LIKE ? OR DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION"
                    + " WHERE USERID_=? AND TYPE_='viewer' AND HANDLE_='0')) AND DBID_ NOT IN (SELECT TASK_ FROM JBPM4_PARTICIPATION"
                    + " WHERE USERID_=? AND TYPE_='client' AND HANDLE_='1')",
                    new Object[]{"%" + userId + "%", userId, userId}, " ORDER BY PRIORITY_ DESC,CREATE_ DESC");
        } else if ("round".equals(type)) {
            return new Query("JBPM4_TASK", WF_BASE_SQL + " AND DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_=? AND TYPE_='viewer' AND HANDLE_='0')",
                    new Object[]{userId}, " ORDER BY PRIORITY_ DESC,CREATE_ DESC");
        } else if ("entrust".equals(type)) {
            // Unlike round, no HANDLE_ condition is applied, so every owner participation on a
            // task passing WF_BASE_SQL counts.
            return new Query("JBPM4_TASK", WF_BASE_SQL + " AND DBID_ IN (SELECT TASK_ FROM JBPM4_PARTICIPATION WHERE USERID_=? AND TYPE_='owner')",
                    new Object[]{userId}, " ORDER BY PRIORITY_ DESC,CREATE_ DESC");
        } else if ("TRANSACTION".equals(type) || "work".equals(type)) {
            // Rows whose JOBMX_SFBJLS is '1' are dropped; the user is matched on the creator id
            // column.
            return new Query("JE_SYS_JOB_V", " AND SY_CREATEUSERID=? AND JOBMX_SFBJLS!='1'", new Object[]{userId}, " ORDER BY SY_CREATETIME DESC");
        } else if ("CALENDAR".equals(type) || "calendar".equals(type)) {
            // The bound value is today's formatted date plus ' 00:00:00', compared with
            // CALENDAR_ENDTIME, so an event that ended earlier today still counts.
            return new Query("JE_SYS_CALENDAR", " AND SY_CREATEUSERID=? AND CALENDAR_ENDTIME>=?",
                    new Object[]{userId, DateUtils.formatDate(new Date()) + " 00:00:00"}, " ORDER BY CALENDAR_STARTTIME ASC");
        } else if ("MSG".equals(type)) {
            // A NULL USERMSG_YD counts as unread, as does any value other than '1'. The excluded
            // type codes are inlined as text from MSG_EXCLUDE_TYPES, not bound.
            return new Query("JE_SYS_USERMSG", " AND USERMSG_JSR_ID=? AND (USERMSG_YD IS NULL OR USERMSG_YD<>'1') AND USERMSG_MSGTYPE_CODE NOT IN ("
                    + MSG_EXCLUDE_TYPES + ")", new Object[]{userId}, " ORDER BY USERMSG_JSSJ DESC");
        } else if ("POSTIL".equals(type)) {
            // Takes exactly the two annotation codes that MSG excludes, so MSG and POSTIL never
            // count the same message.
            return new Query("JE_SYS_USERMSG", " AND USERMSG_JSR_ID=? AND (USERMSG_YD IS NULL OR USERMSG_YD<>'1') AND USERMSG_MSGTYPE_CODE IN ('PZ','POSTIL')",
                    new Object[]{userId}, " ORDER BY USERMSG_JSSJ DESC");
        } else if ("BUBBLE".equals(type)) {
            return new Query("CRM_USER_MESSAGE", " AND USERMSG_JSR_ID=? AND (USERMSG_YD IS NULL OR USERMSG_YD<>'1')",
                    new Object[]{userId}, " ORDER BY USERMSG_JSSJ DESC");
        } else if ("RZ".equals(type)) {
            // Three params: the LIKE pattern on REPORT_DPR_ID, the user id that removes the user's
            // own reports, and the user id whose read records remove already-read reports. The IS
            // NOT NULL guard stops a NULL id in the subquery from making NOT IN match nothing.
            return new Query("JE_CIRCLE_REPORT", " AND REPORT_DPR_ID LIKE ? AND SY_CREATEUSERID<>? AND JE_CIRCLE_REPORT_ID NOT IN"
                    + " (SELECT JE_CIRCLE_REPORT_ID FROM JE_CIRCLE_REPORT_READINFO WHERE SY_CREATEUSERID=? AND JE_CIRCLE_REPORT_ID IS NOT NULL)",
                    new Object[]{"%" + userId + "%", userId, userId}, " ORDER BY SY_CREATETIME DESC");
        } else if ("email".equals(type)) {
            // Rows with SY_STATUS '0' are left out; a NULL status is kept by the explicit IS NULL
            // branch.
            return new Query("JE_SYS_EMAILDATA", " AND EMAILDATA_GSRID=? AND EMAILDATA_ZT='receive' AND EMAILDATA_DQZT='0'"
                    + " AND (SY_STATUS IS NULL OR SY_STATUS<>'0')", new Object[]{userId}, " ORDER BY EMAILDATA_SJ DESC");
        }
        // Every other type, including BUBBLEFUNC and NOTICE, ends here.
        return null;
    }

    private long count(Query query) {
        return serviceTemplate.selectCount(query.table, query.where, query.params);
    }

    @SuppressWarnings("rawtypes")
    private List<Map> rows(Query query) {
        // Prefixes 'WHERE 1=1', so every where fragment in query must begin with ' AND'; table and
        // order are concatenated constant text, while user values go only through params.
        return pcServiceTemplate.queryMapBySql("SELECT * FROM " + query.table + " WHERE 1=1" + query.where + query.order,
                query.params, 0, ROW_LIMIT);
    }

    /** 某类型信息的查询：表、条件（参数化）、排序 */
    private static class Query {
        /**
         * params must hold one value per '?' in where, in order; order is used only by rows, never
         * by count.
         */
        private final String table;
        private final String where;
        private final Object[] params;
        private final String order;

        Query(String table, String where, Object[] params, String order) {
            this.table = table;
            this.where = where;
            this.params = params;
            this.order = order;
        }
    }
}
