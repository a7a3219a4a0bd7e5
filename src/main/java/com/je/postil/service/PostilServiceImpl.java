/*
 * Stores annotations and lists them or marks them read for one user. savePostil copies the POSTIL_
 * fields into a new row, notifies each reply user through UserMsgManaer and returns every
 * annotation on the same record. loadPostils and readAllPostil build the same kind of where
 * fragment with a parallel parameter list, which appendKeyWord extends and prepend shifts when an
 * extra placeholder comes first.
 */
package com.je.postil.service;

import cn.hutool.core.bean.BeanUtil;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.UserMsgManaer;
import com.je.postil.vo.PostilVo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 批注服务。
 * <p>
 * 一条批注是 JE_CORE_POSTIL 的一行：批注的业务数据（POSTIL_TABLECODE、POSTIL_MODELID）及其功能，批注内容 POSTIL_PZ，
 * 回复人 POSTIL_HFR / POSTIL_HFRID（多人时逗号分隔），批注人为创建人。保存时给每个回复人发一条批注消息（JE_SYS_USERMSG，
 * 类型 PZ，业务主键为批注主键）。回复人读过的批注 SY_FUNCEDIT 为 1。
 * <p>
 * 批注列表的类型：send 为我发出的，receive 为我收到的，其它为两者。
 */
@Component("postilService")
public class PostilServiceImpl implements PostilService {

    private static final String TABLE = "JE_CORE_POSTIL";
    /** 关键字查找的字段 */
    private static final String KEYWORD_SQL = " AND (POSTIL_PZ LIKE ? OR POSTIL_FUNCNAME LIKE ? OR POSTIL_FUNCNR LIKE ?)";

    /**
     * Used for the insert, the count and the single-table select.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used for the paged map query and the raw UPDATE statements.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private UserMsgManaer userMsgManaer;

    @Override
    public List<DynaBean> savePostil(DynaBean dynaBean, EndUser currentUser) {
        DynaBean postil = new DynaBean(TABLE, false);
        postil.set(DynaBean.KEY_PK_CODE, "JE_CORE_POSTIL_ID");
        // Only keys starting with POSTIL_ are copied, so any primary key, SY_ field or other
        // column in the input is dropped and the key is set fresh below.
        for (Object key : dynaBean.getValues().keySet()) {
            String field = String.valueOf(key);
            if (field.startsWith("POSTIL_")) {
                postil.set(field, dynaBean.get(field));
            }
        }
        postil.set("JE_CORE_POSTIL_ID", JEUUID.uuid());
        // '0' marks it unread; readAllPostil sets it to '1'.
        postil.set("SY_FUNCEDIT", "0");
        // Stamped with currentUser's creation info before the insert.
        serviceTemplate.buildModelCreateInfo(postil, currentUser);
        serviceTemplate.insert(postil);
        String hfrIds = postil.getStr("POSTIL_HFRID");
        if (StringUtil.isNotEmpty(hfrIds)) {
            String title = currentUser.getUsername() + "批注了【" + StringUtil.getDefaultValue(postil.getStr("POSTIL_FUNCNAME"), "") + "】";
            // Ids are split on commas; empty pieces and the annotator's own id get no message.
            // Example: 'a,,b' saved by user b sends only to a.
            for (String userId : hfrIds.split(",")) {
                if (StringUtil.isNotEmpty(userId) && !userId.equals(currentUser.getUserId())) {
                    // The type PZ and the annotation id as business key are what readAllPostil
                    // uses to find these messages again.
                    userMsgManaer.sendMsg(userId, title, postil.getStr("POSTIL_PZ"), "PZ", postil.getStr("JE_CORE_POSTIL_ID"), null);
                }
            }
        }
        // Runs after the insert, so the new annotation is in the returned list, oldest first.
        return serviceTemplate.selectList(TABLE, " AND POSTIL_TABLECODE=? AND POSTIL_MODELID=? ORDER BY SY_CREATETIME ASC",
                new Object[]{postil.getStr("POSTIL_TABLECODE"), postil.getStr("POSTIL_MODELID")}, null);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List<PostilVo> loadPostils(String type, String userId, String keyWord, String startDate, String endDate, int start, int limit, JSONObject returnObj) {
        List<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder();
        // Each branch adds exactly as many params as the '?' it appends; FIND_IN_SET matches
        // userId as a whole element of the comma list, so 'u1' does not match 'u10'.
        if ("send".equals(type)) {
            where.append(" AND SY_CREATEUSERID=?");
            params.add(userId);
        } else if ("receive".equals(type)) {
            where.append(" AND FIND_IN_SET(?,POSTIL_HFRID)>0");
            params.add(userId);
        } else {
            where.append(" AND (SY_CREATEUSERID=? OR FIND_IN_SET(?,POSTIL_HFRID)>0)");
            params.add(userId);
            params.add(userId);
        }
        appendKeyWord(where, params, keyWord);
        if (StringUtil.isNotEmpty(startDate)) {
            where.append(" AND SY_CREATETIME>=?");
            params.add(startDate);
        }
        if (StringUtil.isNotEmpty(endDate)) {
            where.append(" AND SY_CREATETIME<=?");
            // A date-only end value of up to 10 characters gets ' 23:59:59' appended so the whole
            // end day is included; longer values are used as given.
            params.add(endDate.length() <= 10 ? endDate + " 23:59:59" : endDate);
        }
        // The count uses the same fragment and params as the page query, so totalCount is the
        // filtered total regardless of start and limit; returnObj must not be null.
        returnObj.put("totalCount", serviceTemplate.selectCount(TABLE, where.toString(), params.toArray()));
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT * FROM " + TABLE + " WHERE 1=1" + where + " ORDER BY SY_CREATETIME DESC",
                params, start, limit);
        List<PostilVo> postils = new ArrayList<PostilVo>();
        for (Map row : rows) {
            // hutool's BeanUtil copies map entries onto PostilVo properties with matching names.
            postils.add(BeanUtil.toBean(row, PostilVo.class));
        }
        return postils;
    }

    /**
     * 当前用户收到的（符合关键字的）批注标为已读，其批注消息也标为已读
     */
    @Override
    public void readAllPostil(String keyWord) {
        // Needs a logged-in user; the where then covers only annotations that list this user as a
        // reply user.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        List<Object> params = new ArrayList<Object>();
        params.add(currentUser.getUserId());
        StringBuilder where = new StringBuilder(" AND FIND_IN_SET(?,POSTIL_HFRID)>0");
        appendKeyWord(where, params, keyWord);
        // This statement has one extra leading placeholder, USERMSG_JSR_ID, so prepend puts the
        // user id ahead of the subquery params: with a keyword that makes five values, user, user,
        // then three patterns.
        pcServiceTemplate.executeSql("UPDATE JE_SYS_USERMSG SET USERMSG_YD='1' WHERE USERMSG_JSR_ID=? AND USERMSG_MSGTYPE_CODE='PZ'"
                + " AND USERMSG_YW_ID IN (SELECT JE_CORE_POSTIL_ID FROM " + TABLE + " WHERE 1=1" + where + ")",
                prepend(currentUser.getUserId(), params));
        // Reuses the unshifted params: four values with a keyword, one without.
        pcServiceTemplate.executeSql("UPDATE " + TABLE + " SET SY_FUNCEDIT='1' WHERE 1=1" + where, params.toArray());
    }

    /**
     * Adds one pattern per LIKE in KEYWORD_SQL; an empty keyword adds neither SQL nor params.
     */
    private static void appendKeyWord(StringBuilder where, List<Object> params, String keyWord) {
        if (StringUtil.isNotEmpty(keyWord)) {
            where.append(KEYWORD_SQL);
            for (int i = 0; i < 3; i++) {
                params.add("%" + keyWord + "%");
            }
        }
    }

    /**
     * Returns a new array with first followed by params, leaving params unchanged so the next
     * statement can reuse it.
     */
    private static Object[] prepend(Object first, List<Object> params) {
        List<Object> all = new ArrayList<Object>();
        all.add(first);
        all.addAll(params);
        return all.toArray();
    }
}
