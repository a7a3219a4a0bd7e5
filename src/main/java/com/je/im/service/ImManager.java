package com.je.im.service;

import com.je.core.util.bean.DynaBean;

/**
 * 即时通讯人员同步
 */
public interface ImManager {

    /**
     * 新增人员同步到即时通讯
     */
    void addUser4Im(DynaBean user);

    /**
     * 修改人员同步到即时通讯
     */
    void updateUser4Im(DynaBean user);

    /**
     * 删除人员（逗号分隔主键）同步到即时通讯
     */
    void deleteUser4Im(String userIds);

    /**
     * 同步租户下全部人员
     */
    void doSyncUser(String zhId);
}
