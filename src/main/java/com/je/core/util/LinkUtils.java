/*
 * Builds HTML anchors whose onclick calls JE.showFunc to open a function's form or grid. escapeJs
 * fits each value into a single-quoted JS string inside the double-quoted attribute.
 */
package com.je.core.util;

/**
 * 生成消息中使用的链接
 */
public class LinkUtils {

    /**
     * 系统的访问地址（系统变量 JE_SYS_LOCALADDRESS），不以 / 结尾
     */
    public static String getLocalAddress() {
        String address = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_LOCALADDRESS"), "");
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    /**
     * 打开功能表单的链接
     *
     * @param funcCode 功能编码
     * @param pkValue  主键值
     * @param text     链接文字
     */
    public static String getOpenFuncForm(String funcCode, String pkValue, String text) {
        // For F1 and 42, the onclick becomes JE.showFunc('F1',{id:'42',type:'form'}).
        return buildLink(funcCode, "id:'" + escapeJs(pkValue) + "',type:'form'", text);
    }

    /**
     * 打开功能列表的链接
     *
     * @param funcCode 功能编码
     * @param whereSql 列表的查询条件
     * @param text     链接文字
     */
    public static String getOpenFuncGrid(String funcCode, String whereSql, String text) {
        return buildLink(funcCode, "whereSql:'" + escapeJs(whereSql) + "',type:'grid'", text);
    }

    private static String buildLink(String funcCode, String config, String text) {
        if (StringUtil.isEmpty(funcCode)) {
            // An empty function code gives an empty string; the link text goes in unescaped.
            return "";
        }
        return "<a href=\"javascript:void(0)\" onclick=\"JE.showFunc('" + escapeJs(funcCode) + "',{" + config + "})\">"
                + StringUtil.getDefaultValue(text, "") + "</a>";
    }

    /**
     * 转义成放在 onclick 属性中、以单引号括起的 JS 字符串
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first, so the ones added before quotes stay single: it's becomes
        // it\'s. A double quote becomes &quot; so it cannot end the attribute.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "&quot;")
                .replace("\r", "").replace("\n", " ");
    }

}
