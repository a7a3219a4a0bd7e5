package com.je.phone.service;

import net.sf.json.JSONObject;

/**
 * 工作流业务接口
 */
public interface WorkFlowManager {
    /**
     * @param pkValue
     * @Description: 根据主键查询评论内容
     */
    String getCommentDetail(String pkValue);

    /**
     * @param pkValue
     * @Description: 初始化工作流数据
     */
    JSONObject initWfData(String appId, String tableCode, String pkValue, String doTaskName);

}
