package com.je.develop.service;

/**
 * 开发日志：记录菜单、功能、字典、表、流程等资源的创建、修改、删除、发布以及登录
 */
public interface DevelopLogManager {

    /**
     * 记录开发日志
     *
     * @param act      动作编码 CREATE / UPDATE / DELETE / VERSION / LOGIN
     * @param actName  动作名称
     * @param type     资源类型编码 MENU / FUNC / DIC / TABLE / WF / CHART / REPORT ...
     * @param typeName 资源类型名称
     * @param name     资源名称
     * @param code     资源编码
     * @param id       资源主键
     */
    void doDevelopLog(String act, String actName, String type, String typeName, String name, String code, String id);

    /**
     * 菜单的数量角标
     */
    long getMenuNum(String menuCode);
}
