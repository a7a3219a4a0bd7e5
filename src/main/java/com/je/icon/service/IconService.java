package com.je.icon.service;

import java.util.Map;

/**
 * 图标服务
 */
public interface IconService {

    /**
     * 导入字体图标，生成图标样式
     *
     * @param params  导入参数：font、noFont、fontB、file、funcCode、funcId
     * @param cssFile 是否生成样式文件
     */
    void fontIconCSS(Map<String, String> params, boolean cssFile);
}
