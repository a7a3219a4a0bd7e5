package com.je.services;

/**
 * 平台启动日志的 Web 服务接口(XFire 客户端代理按此接口调用)。
 */
public interface JEServices {

    /**
     * 上报一次系统启动
     * @param startTime 启动时间
     * @param title 系统标题
     * @param bqxx 版权信息
     * @param czxt 操作系统
     * @param javaBb Java 版本
     * @param tableNum 表数量
     * @param processNum 流程数量
     * @param deptNum 部门数量
     * @param yhNum 用户数量
     * @param yhCompany 用户单位
     * @param country 国家
     * @param province 省份
     * @param city 城市
     * @param mac MAC 地址
     * @param jepfVersion 平台版本
     * @param product 产品
     */
    void doStartLogInfo(String startTime, String title, String bqxx, String czxt, String javaBb, Long tableNum, Long processNum,
                        Long deptNum, Long yhNum, String yhCompany, String country, String province, String city, String mac,
                        String jepfVersion, String product);
}
