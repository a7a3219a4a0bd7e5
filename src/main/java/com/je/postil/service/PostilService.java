package com.je.postil.service;

import com.je.core.util.bean.DynaBean;
import com.je.postil.vo.PostilVo;
import com.je.rbac.model.EndUser;
import net.sf.json.JSONObject;

import java.util.List;

/**
 * 批注服务（表 JE_CORE_POSTIL）
 */
public interface PostilService {

    /**
     * 保存批注（向回复人发送批注消息）
     *
     * @param dynaBean    批注信息
     * @param currentUser 批注人
     * @return 保存后该业务数据上的批注
     */
    List<DynaBean> savePostil(DynaBean dynaBean, EndUser currentUser);

    /**
     * 加载用户的批注列表
     *
     * @param type      批注类型（发出的/收到的）
     * @param userId    用户
     * @param keyWord   关键字
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @param start     分页起始
     * @param limit     分页条数
     * @param returnObj 写入总数（totalCount）等返回信息
     */
    List<PostilVo> loadPostils(String type, String userId, String keyWord, String startDate, String endDate, int start, int limit, JSONObject returnObj);

    /**
     * 把（符合关键字的）批注全部标为已读
     */
    void readAllPostil(String keyWord);
}
