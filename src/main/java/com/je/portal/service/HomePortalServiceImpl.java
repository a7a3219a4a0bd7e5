/*
 * Serves a home-portal feed of bubble posts (JE_CIRCLE_MPXX), work reports (JE_CIRCLE_REPORT),
 * likes, comments and user messages, reading and writing rows as DynaBeans or through SQL built in
 * code. Posting a bubble inserts a row and pushes a refresh to the poster's group. Liking or
 * commenting inserts a row and then calls updateBubbleNum, which recounts the bubble's stored
 * total from the source table. sendMsg records a CRM_USER_MESSAGE row and pushes it to its
 * recipient. Read methods return lists of raw maps, which isThumbsUp and thumbsUpAndComment then
 * mark in place with a like flag and a comment list.
 */
package com.je.portal.service;

import com.je.core.constants.push.PushAct;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DwrManager;
import com.je.message.vo.DwrMsgVo;
import com.je.portal.vo.Bubble;
import com.je.portal.vo.Comment;
import com.je.portal.vo.PushActVo;
import com.je.portal.vo.WorkLog;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HomePortalServiceImpl implements HomePortalService {
    /**
     * Used for bean-level work: insert, update, selectOne, selectList and deleteByWehreSql on
     * named tables.
     */
    @Autowired
    protected PCDynaServiceTemplate serviceTemplate;
    /**
     * Used for raw SQL: paged map queries, counts and executeSql.
     */
    @Autowired
    protected PCServiceTemplate pcServiceTemplate;
    /**
     * Sends DWR messages, either to a group (saveDataBaseBubble) or to a single user id (sendMsg).
     */
    @Autowired
    private DwrManager dwrManager;
    /**
     * Pushes module refreshes to one recipient in sendMsg.
     */
    @Autowired
    private PortalManager portalManager;

    /**
     * Stores a new JE_CIRCLE_MPXX row for the current user with MPXX_DZL and MPXX_PLL at 0 and
     * MPXX_FSSJ set to now, then pushes a BUBBLEFUNC refresh. Returns the bean that insert hands
     * back.
     */
    @Override
    public DynaBean saveDataBaseBubble(Bubble bubble) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        JsonAssist jsonAssist = JsonAssist.getInstance();
        String uuid = JEUUID.uuid();
        String mpxx_xxnr = bubble.getMPXX_XXNR();
        String MPXX_MPTP = bubble.getMPXX_MPTP();
        // The state is "1" only when MPXX_MPTP is non-empty and not the literal "[]"; a null,
        // empty or "[]" value gives "0".
        String MPXX_MPXX_STATE = StringUtil.isNotEmpty(MPXX_MPTP) && !"[]".equals(MPXX_MPTP) ? "1" : "0";
        String time = DateUtils.formatDateTime(new Date());
        // Prefix for the sender avatar link; the trimmed photo path is appended to it.
        String download = "/je/doc/document/doLoadFile?jeFileType=PROJECT&path=";
        DynaBean bubbleBean = new DynaBean("JE_CIRCLE_MPXX", false);
        bubbleBean.set("JE_CIRCLE_MPXX_ID", uuid);
        bubbleBean.set("MPXX_XXNR", mpxx_xxnr);
        bubbleBean.set("MPXX_MPTP", MPXX_MPTP);
        bubbleBean.set("MPXX_DZL", 0);
        bubbleBean.set("MPXX_PLL", 0);
        String photo = currentUser.getPhoto();
        if (StringUtils.isNotBlank(photo)) {
            // Only the text after the first '*' is kept, so "a*b/c.png" becomes "b/c.png". With no
            // '*', indexOf returns -1 and the whole string is kept. MPXX_FSRTX stays unset when
            // the photo is blank.
            photo = photo.substring(photo.indexOf("*") + 1);
            bubbleBean.set("MPXX_FSRTX", download.concat(photo));
        }
        bubbleBean.set("MPXX_FSSJ", time);
        bubbleBean.set("MPXX_FSRZJ", currentUser.getUserId());
        bubbleBean.set("MPXX_FSRNC", currentUser.getUsername());
        bubbleBean.set("MPXX_MPXX_STATE", MPXX_MPXX_STATE);
        serviceTemplate.buildModelCreateInfo(bubbleBean);
        bubbleBean = serviceTemplate.insert(bubbleBean);

        //推送首页冒泡模块编辑
        List<PushActVo> pushActVos = new ArrayList<PushActVo>();
        // One push entry of type BUBBLEFUNC with refresh on and num off. buildListPageJson wraps
        // it with a total equal to the list size (1), and the message goes to the JE.doPushInfo
        // handler.
        PushActVo pushActVo = new PushActVo();
        pushActVo.setType("BUBBLEFUNC");
        pushActVo.setRefresh(true);
        pushActVo.setNum(false);
        pushActVos.add(pushActVo);
        DwrMsgVo msgVo = new DwrMsgVo("", "", jsonAssist.buildListPageJson(new Long(pushActVos.size()),
                pushActVos, new String[]{}, false), "", "JE.doPushInfo", "", false, null);
        // The message is addressed to the current user's ZhId group, not to one user.
        msgVo.setGroupId(currentUser.getZhId());
        dwrManager.sendMsg(msgVo);

        return bubbleBean;
    }

    /**
     * Returns "maps" (one page of bubble rows) and "sum" (the total count) for the feed type:
     * "new", "hot", "my" or "thumbsUp". Any other type returns an empty list with sum 0. start and
     * limit page only the row query; the count covers every matching row.
     */
    @Override
    public HashMap findDataBaseBubble(String type, int start, int limit) {
        List<Map> maps = new ArrayList<>();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String userId = currentUser.getUserId();
        HashMap hashMap = new HashMap<>();
        Long sum = 0l;
        if ("new".equals(type)) {
            // The "new" feed lists newest first and counts the whole table.
            String orderSql = " ORDER BY MPXX_FSSJ DESC";
            maps = pcServiceTemplate.queryMapBySql("SELECT MPXX_MPXX_STATE,MPXX_XXNR,MPXX_DZL,MPXX_PLL,JE_CIRCLE_MPXX_ID,MPXX_FSSJ,MPXX_FSRZJ,MPXX_FSRNC,MPXX_MPTP " +
                    "FROM JE_CIRCLE_MPXX WHERE 1 = 1 ".concat(orderSql), new String[]{}, start, limit);
            sum = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JE_CIRCLE_MPXX WHERE 1 = 1 ");
        }

        if ("hot".equals(type)) {
            // The "hot" feed sorts by MPXX_DZL and breaks ties by newest MPXX_FSSJ. Its total is
            // the same as for "new".
            String orderSql = " ORDER BY MPXX_DZL DESC, MPXX_FSSJ DESC";
            maps = pcServiceTemplate.queryMapBySql("SELECT MPXX_MPXX_STATE,MPXX_XXNR,MPXX_DZL,MPXX_PLL,JE_CIRCLE_MPXX_ID,MPXX_FSSJ,MPXX_FSRZJ,MPXX_FSRNC,MPXX_MPTP " +
                    "FROM JE_CIRCLE_MPXX WHERE 1 = 1".concat(orderSql), new String[]{}, start, limit);
            sum = pcServiceTemplate.countBySql("SELECT COUNT(*)  FROM JE_CIRCLE_MPXX WHERE 1 = 1 ");
        }

        if ("my".equals(type)) {
            // Lists only bubbles whose MPXX_FSRZJ is the current user, which is the sender column
            // that saveDataBaseBubble fills.
            maps = pcServiceTemplate.queryMapBySql("SELECT MPXX_MPXX_STATE,MPXX_XXNR,MPXX_DZL,MPXX_PLL,JE_CIRCLE_MPXX_ID,MPXX_FSSJ,MPXX_FSRZJ,MPXX_FSRNC,MPXX_MPTP " +
                    "FROM JE_CIRCLE_MPXX WHERE MPXX_FSRZJ = '" + userId + "'ORDER BY MPXX_FSSJ DESC", new String[]{}, start, limit);
            sum = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JE_CIRCLE_MPXX WHERE MPXX_FSRZJ = '" + userId + "' ");
        }

        if ("thumbsUp".equals(type)) {
            // Lists bubbles the current user has liked. The ids come from JE_CIRCLE_WDDZ rows the
            // user created with WDDZ_YWMC_CODE 'bubble', the kind thumbsUp writes.
            maps = pcServiceTemplate.queryMapBySql("SELECT MPXX_MPXX_STATE,MPXX_XXNR,MPXX_DZL,MPXX_PLL,JE_CIRCLE_MPXX_ID,MPXX_FSSJ,MPXX_FSRZJ,MPXX_FSRNC,MPXX_MPTP " +
                    "FROM JE_CIRCLE_MPXX WHERE JE_CIRCLE_MPXX_ID IN " +
                    "(SELECT WDDZ_YWZJ_ID FROM JE_CIRCLE_WDDZ " +
                    "WHERE SY_CREATEUSERID = '" + userId + "' AND WDDZ_YWMC_CODE = 'bubble' ) ORDER BY MPXX_FSSJ DESC", new String[]{}, start, limit);
            sum = pcServiceTemplate.countBySql("SELECT COUNT(*) FROM JE_CIRCLE_MPXX WHERE JE_CIRCLE_MPXX_ID IN " +
                    "(SELECT WDDZ_YWZJ_ID FROM JE_CIRCLE_WDDZ WHERE SY_CREATEUSERID = '" + userId + "' AND WDDZ_YWMC_CODE = 'bubble' ) ");
        }
        hashMap.put("maps", maps);
        hashMap.put("sum", sum);
        return hashMap;
    }

    /**
     * Inserts a JE_CIRCLE_REPORT row from the WorkLog under a fresh uuid and returns the bean's
     * own values, not the bean that insert returns.
     */
    @Override
    public Map<String, Object> saveWorkLog(WorkLog workLog) {
        String uuid = JEUUID.uuid();
        DynaBean bubbleBean = new DynaBean("JE_CIRCLE_REPORT", false);
        bubbleBean.set("JE_CIRCLE_REPORT_ID", uuid);
        bubbleBean.set("REPORT_BGLX_NAME", workLog.getREPORT_BGLX_NAME());
        bubbleBean.set("REPORT_BGLX_CODE", workLog.getREPORT_BGLX_CODE());
        bubbleBean.set("REPORT_KSSJ", workLog.getREPORT_KSSJ());
        bubbleBean.set("REPORT_JSSJ", workLog.getREPORT_JSSJ());
        bubbleBean.set("REPORT_GZZJ", workLog.getREPORT_GZZJ());
        bubbleBean.set("REPORT_GZJH", workLog.getREPORT_GZJH());
        bubbleBean.set("REPORT_GZXD", workLog.getREPORT_GZXD());
        bubbleBean.set("REPORT_DPR_NAME", workLog.getREPORT_DPR_NAME());
        bubbleBean.set("REPORT_DPR_CODE", workLog.getREPORT_DPR_CODE());
        serviceTemplate.buildModelCreateInfo(bubbleBean);
        serviceTemplate.insert(bubbleBean);

        return bubbleBean.getValues();
    }

    /**
     * Updates a report only when its SY_CREATEUSERID is the current user, and returns null
     * otherwise without writing. REPORT_BGLX_NAME and REPORT_BGLX_CODE are left unchanged.
     * SY_CREATETIME is reset to now, so an edited report moves to the top of findWorkLog's
     * newest-first order.
     */
    @Override
    public Map<String, Object> updateWorkLog(WorkLog workLog) {
        String id = workLog.getJE_CIRCLE_REPORT_ID();
        if (serviceTemplate.selectOne("JE_CIRCLE_REPORT", " AND SY_CREATEUSERID = '" + SecurityUserHolder.getCurrentUser().getUserId()
                + "' AND JE_CIRCLE_REPORT_ID ='" + StringUtil.escapeSql(id) + "'") == null) {
            return null;
        }
        DynaBean bubbleBean = new DynaBean("JE_CIRCLE_REPORT", true);
        bubbleBean.set("JE_CIRCLE_REPORT_ID", id);
        bubbleBean.set("SY_CREATETIME", DateUtils.formatDateTime(new Date()));
        bubbleBean.set("REPORT_KSSJ", workLog.getREPORT_KSSJ());
        bubbleBean.set("REPORT_JSSJ", workLog.getREPORT_JSSJ());
        bubbleBean.set("REPORT_GZZJ", workLog.getREPORT_GZZJ());
        bubbleBean.set("REPORT_GZJH", workLog.getREPORT_GZJH());
        bubbleBean.set("REPORT_GZXD", workLog.getREPORT_GZXD());
        bubbleBean.set("REPORT_DPR_NAME", workLog.getREPORT_DPR_NAME());
        bubbleBean.set("REPORT_DPR_CODE", workLog.getREPORT_DPR_CODE());
        serviceTemplate.update(bubbleBean);

        return bubbleBean.getValues();
    }

    /**
     * Builds one SQL statement for a page of reports. Type "my" selects reports the user created,
     * optionally narrowed by REPORT_DPR_NAME. Type "other" selects reports whose REPORT_DPR_CODE
     * is the user, optionally narrowed by creator name. Any other type adds no owner filter. The
     * time and content filters are optional and apply on top.
     */
    @Override
    public List<Map> findWorkLog(WorkLog workLog, EndUser currentUser) {
        String userId = currentUser.getUserId();
        String type = workLog.getType();
        String statr = workLog.getStatr();
        String limit = workLog.getLimit();
        String content = workLog.getContent();
        String name = workLog.getName();
        String time = workLog.getTime();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT JE_CIRCLE_REPORT_ID,REPORT_GZZJ,REPORT_GZJH,REPORT_GZXD,REPORT_KSSJ,REPORT_JSSJ," +
                "REPORT_DPXX,REPORT_DPSJ,REPORT_DPR_NAME,REPORT_DPR_CODE,REPORT_BGLX_CODE,REPORT_BGLX_NAME," +
                "SY_CREATETIME,SY_CREATEUSERNAME FROM JE_CIRCLE_REPORT WHERE 1 = 1 ");
        if ("my".equals(type)) {
            sql.append(" AND SY_CREATEUSERID = '").append(userId).append("' ");
            if (StringUtil.isNotEmpty(name)) {
                sql.append(" AND REPORT_DPR_NAME = '").append(StringUtil.escapeSql(name)).append("' ");
            }
        } else if ("other".equals(type)) {
            sql.append(" AND REPORT_DPR_CODE = '").append(userId).append("' ");
            if (StringUtil.isNotEmpty(name)) {
                sql.append(" AND SY_CREATEUSERNAME = '").append(StringUtil.escapeSql(name)).append("' ");
            }
        }
        // A report matches when the time lies between REPORT_KSSJ and REPORT_JSSJ, inclusive. The
        // columns are compared with quoted string literals, so the given time must use the stored
        // format.
        if (StringUtil.isNotEmpty(time)) {
            sql.append(" AND REPORT_KSSJ <='").append(StringUtil.escapeSql(time)).append("' AND REPORT_JSSJ >='").append(StringUtil.escapeSql(time)).append("'");
        }
        // The escaped content is matched as a substring of REPORT_GZZJ, REPORT_GZJH or
        // REPORT_GZXD.
        if (StringUtil.isNotEmpty(content)) {
            sql.append(" AND (REPORT_GZZJ LIKE '%").append(StringUtil.escapeSql(content)).append("%' OR REPORT_GZJH LIKE '%")
                    .append(StringUtil.escapeSql(content)).append("%' OR REPORT_GZXD LIKE '%").append(StringUtil.escapeSql(content)).append("%')");
        }
        // statr is the row offset and limit is the page size, both parsed after trimming; for
        // example " 20" and "10" give LIMIT 20,10. A null value throws NullPointerException and a
        // non-numeric one throws NumberFormatException, before any query runs.
        sql.append("ORDER BY SY_CREATETIME DESC").append(" LIMIT ").append(Integer.parseInt(statr.trim()))
                .append(",").append(Integer.parseInt(limit.trim()));

        System.out.println(sql.toString());

        List<Map> maps = pcServiceTemplate.queryMapBySql(sql.toString());
        return maps;
    }

    /**
     * Lets the assigned reviewer (REPORT_DPR_CODE equal to the given user) set REPORT_DPXX, with
     * REPORT_DPSJ stamped to now. Returns null when no report with that id is assigned to this
     * user.
     */
    @Override
    public Map<String, Object> appraiseWorkLog(WorkLog workLog, EndUser currentUser) {
        String id = workLog.getJE_CIRCLE_REPORT_ID();
        String userId = currentUser.getUserId();
        DynaBean dynaBean = serviceTemplate.selectOne("JE_CIRCLE_REPORT", " AND REPORT_DPR_CODE='" + userId
                + "' AND JE_CIRCLE_REPORT_ID ='" + StringUtil.escapeSql(id) + "'");
        if (dynaBean != null) {
            dynaBean.set("REPORT_DPXX", workLog.getREPORT_DPXX());
            dynaBean.set("REPORT_DPSJ", DateUtils.formatDateTime(new Date()));
            serviceTemplate.update(dynaBean);
            return dynaBean.getValues();
        }
        return null;
    }

    /**
     * Records a CRM_USER_MESSAGE row, marked unread (USERMSG_YD "0"), and notifies its recipient.
     * For "thumbsUp", dynaBean is the bubble row, and the recipient is its sender with its
     * MPXX_XXNR as content. For "comment" and "reply", dynaBean must already carry the USERMSG_*
     * target fields. Any other type sets only the id and time, so the recipient id is null. source
     * and sourceMpNr are not read.
     */
    @Override
    public void sendMsg(String type, String source, DynaBean dynaBean, String sourceMpNr) {
        String time = DateUtils.formatDateTime(new Date());
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        DynaBean msgBean = new DynaBean("CRM_USER_MESSAGE", false);
        msgBean.set("CRM_USER_MESSAGE_ID", JEUUID.uuid());
        msgBean.set("USERMSG_JSSJ", time);
        if ("thumbsUp".equals(type)) {
            msgBean.set("USERMSG_YW_ID", dynaBean.getStr("JE_CIRCLE_MPXX_ID"));
            msgBean.set("USERMSG_JSR_ID", dynaBean.getStr("MPXX_FSRZJ"));
            msgBean.set("USERMSG_JSR_NAME", dynaBean.getStr("MPXX_FSRNC"));
            msgBean.set("USERMSG_YD", "0");
            msgBean.set("USERMSG_NR", dynaBean.getStr("MPXX_XXNR"));
            msgBean.set("USERMSG_BT", currentUser.getUsername() + "点赞了您的冒泡!");
            msgBean.set("USERMSG_MSGTYPE_NAME", "点赞");
            msgBean.set("USERMSG_MSGTYPE_CODE", "thumbsUp");
            msgBean.set("USERMSG_XXY_NAME", "冒泡");
            msgBean.set("USERMSG_XXY_CODE", "bubble");
        } else if ("comment".equals(type)) {
            msgBean.set("USERMSG_YW_ID", dynaBean.getStr("USERMSG_YW_ID"));
            msgBean.set("USERMSG_JSR_ID", dynaBean.getStr("USERMSG_JSR_ID"));
            msgBean.set("USERMSG_JSR_NAME", dynaBean.getStr("USERMSG_JSR_NAME"));
            msgBean.set("USERMSG_NR", dynaBean.getStr("USERMSG_NR"));
            msgBean.set("USERMSG_YD", "0");
            msgBean.set("USERMSG_BT", currentUser.getUsername() + "评论了您的冒泡!");
            msgBean.set("USERMSG_MSGTYPE_NAME", "评论");
            msgBean.set("USERMSG_MSGTYPE_CODE", "comment");
            msgBean.set("USERMSG_XXY_NAME", "冒泡");
            msgBean.set("USERMSG_XXY_CODE", "bubble");
        } else if ("reply".equals(type)) {
            msgBean.set("USERMSG_YW_ID", dynaBean.getStr("USERMSG_YW_ID"));
            msgBean.set("USERMSG_JSR_ID", dynaBean.getStr("USERMSG_JSR_ID"));
            msgBean.set("USERMSG_JSR_NAME", dynaBean.getStr("USERMSG_JSR_NAME"));
            msgBean.set("USERMSG_NR", dynaBean.getStr("USERMSG_NR"));
            msgBean.set("USERMSG_YD", "0");
            msgBean.set("USERMSG_BT", currentUser.getUsername() + "回复了您的冒泡评论!");
            msgBean.set("USERMSG_MSGTYPE_NAME", "回复");
            msgBean.set("USERMSG_MSGTYPE_CODE", "reply");
            msgBean.set("USERMSG_XXY_NAME", "冒泡");
            msgBean.set("USERMSG_XXY_CODE", "bubble");
        }
        serviceTemplate.buildModelCreateInfo(msgBean);
        serviceTemplate.insert(msgBean);

        //推送到首页和消息中心
        portalManager.push(msgBean.getStr("USERMSG_JSR_ID"), new String[]{"BUBBLE", "BUBBLEFUNC"}, new String[]{PushAct.ALL, PushAct.ALL});
        // After the insert, the recipient's BUBBLE and BUBBLEFUNC modules get a PushAct.ALL push,
        // and the message title goes to that user through the JE.showMsg handler.
        dwrManager.sendMsg(msgBean.getStr("USERMSG_JSR_ID"), "冒泡提醒", msgBean.getStr("USERMSG_BT"), "JE.showMsg", "", false);
    }

    /**
     * 修改冒泡的点赞数量或评论数量
     *
     * @param bubbleId 冒泡id
     * @param type     点赞或者评论
     * @param oper     up 或 down
     */
    @Override
    public synchronized void updateBubbleNum(String bubbleId, String type, String oper) {
        // Recounts the column from its source table rather than adding or subtracting one, so oper
        // is never read and "up" and "down" behave the same. Any earlier drift is corrected on the
        // next call. The type match ignores case. An unknown type or a blank id leaves the SQL
        // unbuilt and runs nothing. synchronized serializes calls on this service instance.
        String columnSql = "";
        String operSql = "";
        if ("thumbsUp".equalsIgnoreCase(type)) {
            columnSql = "MPXX_DZL";
            // The correlated subquery counts JE_CIRCLE_WDDZ rows whose WDDZ_YWZJ_ID equals the
            // bubble being updated; three such rows set MPXX_DZL to 3.
            operSql = "(select count(1) FROM JE_CIRCLE_WDDZ where WDDZ_YWZJ_ID = JE_CIRCLE_MPXX_ID)";
        } else if ("comment".equalsIgnoreCase(type)) {
            columnSql = "MPXX_PLL";
            // Counts every JE_CIRCLE_COMMENT row on the bubble, replies included, since
            // COMMENT_FJPL_ID is not filtered.
            operSql = "(select count(1) FROM JE_CIRCLE_COMMENT where COMMENT_YW_ID = JE_CIRCLE_MPXX_ID)";
        }
        if (StringUtils.isNotBlank(bubbleId) && StringUtils.isNotBlank(columnSql)
                && StringUtils.isNotBlank(operSql)) {
            String sql = "UPDATE JE_CIRCLE_MPXX SET " + columnSql + " = " + operSql
                    + " WHERE JE_CIRCLE_MPXX_ID = '" + StringUtil.escapeSql(bubbleId) + "'";
            pcServiceTemplate.executeSql(sql);
        }
    }

    /**
     * 首页冒泡点赞
     */
    @Override
    public void thumbsUp(String source, String id, DynaBean mpxxBean) {
        // Adds a like row pointing at the bubble id and copies the sender name and id from
        // mpxxBean, then recounts MPXX_DZL. No existing-like check is made here, so a second call
        // adds another row and the count goes up by one. source is not read.
        String uuid = JEUUID.uuid();
        DynaBean thumbsUpBean = new DynaBean("JE_CIRCLE_WDDZ", false);
        thumbsUpBean.set("JE_CIRCLE_WDDZ_ID", uuid);
        thumbsUpBean.set("WDDZ_YWBM", "JE_CIRCLE_MPXX");
        thumbsUpBean.set("WDDZ_YWZJ_ID", id);
        thumbsUpBean.set("WDDZ_YWMC_NAME", "冒泡");
        thumbsUpBean.set("WDDZ_YWMC_CODE", "bubble");
        thumbsUpBean.set("WDDZ_BZRNC", mpxxBean.getStr("MPXX_FSRNC"));
        thumbsUpBean.set("WDDZ_BZRID", mpxxBean.getStr("MPXX_FSRZJ"));
        serviceTemplate.buildModelCreateInfo(thumbsUpBean);
        serviceTemplate.insert(thumbsUpBean);
        updateBubbleNum(id, "thumbsUp", "up");
    }

    /**
     * 首页取消点赞
     */
    @Override
    public void cancelThumbsUp(String source, String id) {
        // Deletes the current user's like rows on this bubble and the thumbsUp messages that user
        // created for it, then recounts. If nothing matched, only the recount has any effect.
        serviceTemplate.deleteByWehreSql("JE_CIRCLE_WDDZ", " AND WDDZ_YWZJ_ID = '" + StringUtil.escapeSql(id)
                + "' AND SY_CREATEUSERID = '" + SecurityUserHolder.getCurrentUser().getUserId() + "' ");
        serviceTemplate.deleteByWehreSql("CRM_USER_MESSAGE", " AND USERMSG_YW_ID = '" + StringUtil.escapeSql(id)
                + "' AND SY_CREATEUSERID = '" + SecurityUserHolder.getCurrentUser().getUserId()
                + "' AND USERMSG_MSGTYPE_CODE ='thumbsUp' ");
        updateBubbleNum(id, "thumbsUp", "down");
    }

    /**
     * 添加评论
     */
    @Override
    public DynaBean saveComment(Comment comment) {
        // Inserts a comment, where COMMENT_FJPL_ID holds the parent comment id for a reply, then
        // recounts MPXX_PLL for COMMENT_YW_ID. COMMENT_SFYT is "1" when COMMENT_PLTP is non-empty.
        // An id that is not a bubble matches no JE_CIRCLE_MPXX row, so the recount changes
        // nothing.
        String uuid = JEUUID.uuid();

        DynaBean commentBean = new DynaBean("JE_CIRCLE_COMMENT", false);
        commentBean.setStr("JE_CIRCLE_COMMENT_ID", uuid);
        commentBean.setStr("COMMENT_YW_ID", comment.getCOMMENT_YW_ID());
        commentBean.setStr("COMMENT_YW_CODE", comment.getCOMMENT_YW_CODE());
        commentBean.setStr("COMMENT_YW_NAME", comment.getCOMMENT_YW_NAME());
        commentBean.setStr("COMMENT_PLNR", comment.getCOMMENT_PLNR());
        commentBean.setStr("COMMENT_LJ", comment.getCOMMENT_LJ());
        commentBean.setStr("COMMENT_LX", comment.getCOMMENT_LX());
        commentBean.setStr("COMMENT_BPLRID", comment.getUserId());
        commentBean.setStr("COMMENT_BPLRNAME", comment.getUserName());
        commentBean.setStr("COMMENT_FJPL_ID", comment.getCOMMENT_FJPL_ID());
        commentBean.setStr("COMMENT_PLTP", comment.getCOMMENT_PLTP());
        commentBean.setStr("COMMENT_SFYT", StringUtil.isNotEmpty(comment.getCOMMENT_PLTP()) ? "1" : "0");

        serviceTemplate.buildModelCreateInfo(commentBean);
        serviceTemplate.insert(commentBean);

        updateBubbleNum(comment.getCOMMENT_YW_ID(), "comment", "up");
        return commentBean;
    }

    /**
     * 标记当前用户是否点赞过各条冒泡
     */
    @Override
    public List<Map> isThumbsUp(List<Map> list) {

        // Loads all of the current user's bubble likes once, then sets JE_BEST on each map in
        // place: 1 when its JE_CIRCLE_MPXX_ID is among them, otherwise 0. The returned list holds
        // the same map objects. The cost grows as rows times likes.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String userId = currentUser.getUserId();

        List<DynaBean> beans = serviceTemplate.selectList("JE_CIRCLE_WDDZ", " AND SY_CREATEUSERID = '" + userId + "' AND WDDZ_YWMC_CODE = 'bubble'");

        List<Map> mapList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map map = list.get(i);
            // Concatenating "" turns a missing id into the string "null", which matches no like
            // id.
            String mpId = map.get("JE_CIRCLE_MPXX_ID") + "";
            // With no likes the inner loop never runs, so this is the only place JE_BEST gets 0 in
            // that case.
            if (beans.size() == 0) {
                map.put("JE_BEST", 0);
            }
            for (int j = 0; j < beans.size(); j++) {
                String id = beans.get(j).getStr("WDDZ_YWZJ_ID");
                if (mpId.equals(id)) {
                    map.put("JE_BEST", 1);
                    break;
                } else {
                    // 0 is written on each miss before a hit, but the break after a hit stops the
                    // 1 from being overwritten.
                    map.put("JE_BEST", 0);
                }
            }
            mapList.add(map);
        }
        return mapList;
    }

    @Override
    public List<HashMap> findComment(Comment comment) {
        // Returns every comment on one target, newest first, as flat value maps with replies not
        // nested. It does this only when COMMENT_YW_CODE is "bubble"; any other code returns an
        // empty list.
        String id = comment.getCOMMENT_YW_ID();
        String comment_yw_code = comment.getCOMMENT_YW_CODE();
        List<HashMap> results = new ArrayList<>();
        if ("bubble".equals(comment_yw_code)) {
            List<DynaBean> beans = serviceTemplate.selectList("JE_CIRCLE_COMMENT", " AND COMMENT_YW_ID = '" + StringUtil.escapeSql(id) + "' ORDER BY SY_CREATETIME DESC", "COMMENT_LX,COMMENT_BPLRID,COMMENT_BPLRNAME,COMMENT_PLNR,COMMENT_PLRTX,COMMENT_YW_CODE,JE_CIRCLE_COMMENT_ID,SY_CREATETIME,SY_CREATEUSERID,SY_CREATEUSERNAME,COMMENT_FJPL_ID,COMMENT_SFYT,COMMENT_PLTP");
            for (int i = 0; i < beans.size(); i++) {
                results.add(beans.get(i).getValues());
            }
        }
        return results;
    }

    //构建子回复
    private void buildCommentChild(DynaBean commentBean, List<DynaBean> maps) {
        // Appends to commentBean's "child" list the values of each bean in maps whose
        // COMMENT_FJPL_ID equals this comment's id. The list is created on first use and reused
        // after that, so repeated calls add to it. Only one level of replies is attached.
        String commentId = commentBean.getStr("JE_CIRCLE_COMMENT_ID");
        List<Map> childs;
        if (!commentBean.containsKey("child")) {
            childs = new ArrayList<Map>();
        } else {
            childs = (List<Map>) commentBean.get("child");
        }
        for (DynaBean child : maps) {
            if (commentId.equals(child.getStr("COMMENT_FJPL_ID"))) {
                childs.add(child.getValues());
            }
        }
        commentBean.set("child", childs);
    }

    /**
     * 将每条冒泡的评论列表放入数据中返回
     */
    @Override
    public List thumbsUpAndComment(List<Map> list) {
        // Fetches the comments for all the given bubbles in a single IN query, oldest first, and
        // puts a "comment" list on each map holding those whose COMMENT_YW_ID matches. The maps
        // are changed in place.
        List<Map> mapList = new ArrayList<>();
        StringBuffer str = new StringBuffer();
        if (null != list && 0 != list.size()) {
            for (int i = 0; i < list.size(); i++) {
                // Builds a quoted, comma-separated id list; ids a and b give 'a','b', after the
                // trailing comma is removed. A missing id becomes the string "null", which is
                // non-empty, so it is quoted as 'null'.
                String buubleId = list.get(i).get("JE_CIRCLE_MPXX_ID") + "";
                if (StringUtil.isNotEmpty(buubleId)) {
                    str.append("'");
                    str.append(StringUtil.escapeSql(buubleId));
                    str.append("',");
                } else {
                    str.append("'',");
                }
            }
            // Drops the comma after the last id. The list is non-empty in this branch, so at least
            // one comma exists.
            str.deleteCharAt(str.length() - 1);
        } else {
            // With no ids the clause becomes IN ('' ), which keeps the SQL valid.
            str.append("''");
        }

        List<DynaBean> commonBean = serviceTemplate.selectList("JE_CIRCLE_COMMENT", "AND COMMENT_YW_ID  IN (" + str.toString()
                + " ) ORDER BY SY_CREATETIME ASC", "COMMENT_YW_ID,COMMENT_LX,COMMENT_BPLRID,COMMENT_BPLRNAME,COMMENT_PLNR,COMMENT_PLRTX,COMMENT_YW_CODE,JE_CIRCLE_COMMENT_ID,SY_CREATETIME,SY_CREATEUSERID,SY_CREATEUSERNAME,COMMENT_FJPL_ID");

        // Each bubble scans the whole result list, so the comments within each bubble keep their
        // oldest-first order.
        for (int i = 0; i < list.size(); i++) {
            List commonList = new ArrayList<>();
            Map map = list.get(i);
            String bubbleId = String.valueOf(map.get("JE_CIRCLE_MPXX_ID"));
            for (int j = 0; j < commonBean.size(); j++) {
                if (bubbleId.equals(commonBean.get(j).getStr("COMMENT_YW_ID"))) {
                    commonList.add(commonBean.get(j).getValues());
                }
            }
            map.put("comment", commonList);
            mapList.add(map);
        }


        return mapList;
    }
}
