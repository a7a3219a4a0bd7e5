package com.je.portal.service;

import com.je.core.util.bean.DynaBean;
import com.je.portal.vo.Bubble;
import com.je.portal.vo.Comment;
import com.je.portal.vo.WorkLog;
import com.je.rbac.model.EndUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页门户服务：冒泡（JE_CIRCLE_MPXX）、点赞、评论、工作日志（JE_CIRCLE_REPORT）
 */
public interface HomePortalService {

    /**
     * 保存冒泡
     */
    DynaBean saveDataBaseBubble(Bubble bubble);

    /**
     * 查询冒泡
     *
     * @param type new/hot/my/thumbsUp
     * @return maps：冒泡列表，sum：总数
     */
    HashMap findDataBaseBubble(String type, int start, int limit);

    /**
     * 保存工作日志
     */
    Map<String, Object> saveWorkLog(WorkLog workLog);

    /**
     * 修改工作日志
     */
    Map<String, Object> updateWorkLog(WorkLog workLog);

    /**
     * 查询工作日志
     */
    List<Map> findWorkLog(WorkLog workLog, EndUser currentUser);

    /**
     * 点评工作日志
     */
    Map<String, Object> appraiseWorkLog(WorkLog workLog, EndUser currentUser);

    /**
     * 发送点赞/评论消息
     */
    void sendMsg(String type, String source, DynaBean dynaBean, String sourceMpNr);

    /**
     * 更新冒泡的点赞数/评论数
     */
    void updateBubbleNum(String bubbleId, String type, String oper);

    /**
     * 点赞
     */
    void thumbsUp(String source, String id, DynaBean mpxxBean);

    /**
     * 取消点赞
     */
    void cancelThumbsUp(String source, String id);

    /**
     * 保存评论
     */
    DynaBean saveComment(Comment comment);

    /**
     * 标记列表中当前用户已点赞的记录
     */
    List<Map> isThumbsUp(List<Map> list);

    /**
     * 查询评论
     */
    List<HashMap> findComment(Comment comment);

    /**
     * 给列表加上点赞与评论信息
     */
    List thumbsUpAndComment(List<Map> list);
}
