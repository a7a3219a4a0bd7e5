/*
 * Stand-in for ZhuoZheng PageOffice's com.zhuozhengsoft.pageoffice.PageOfficeLink, holding only the
 * member this project calls: a plain working replacement that builds the link that opens a page in the
 * PageOffice client window (POBrowser) on the browser side.
 */
package com.zhuozhengsoft.pageoffice;

import javax.servlet.http.HttpServletRequest;

/**
 * PageOffice 链接
 */
public class PageOfficeLink {

    /**
     * 生成在 PageOffice 窗口中打开页面的链接
     *
     * @param request  当前请求(相对地址按它补全为绝对地址)
     * @param url      要打开的页面地址
     * @param features 窗口参数，如 width=1200px;height=800px;
     * @return javascript:POBrowser.openWindow('地址','窗口参数')
     */
    public static String openWindow(HttpServletRequest request, String url, String features) {
        String address = url == null ? "" : url;
        if (!address.matches("(?i)^[a-z]+://.*")) {
            StringBuilder base = new StringBuilder();
            base.append(request.getScheme()).append("://").append(request.getServerName());
            int port = request.getServerPort();
            if (!(("http".equals(request.getScheme()) && port == 80) || ("https".equals(request.getScheme()) && port == 443))) {
                base.append(':').append(port);
            }
            base.append(request.getContextPath());
            if (!address.startsWith("/")) {
                base.append('/');
            }
            address = base + address;
        }
        return "javascript:POBrowser.openWindow('" + escape(address) + "','" + escape(features == null ? "" : features) + "');";
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
