package com.je.core.constants;

/**
 * 静态化类型（StaticizeController 的 type 参数）
 */
public class StaticizeType {

    /** 菜单 */
    public static final String MENU = "MENU";
    /** 功能 */
    public static final String FUNC = "FUNC";
    /** 功能权限 */
    public static final String FUNCPERM = "FUNCPERM";
    /** 功能流程 */
    public static final String FUNCWF = "FUNCWF";

}
