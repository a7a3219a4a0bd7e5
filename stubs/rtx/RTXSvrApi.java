/*
 * Stand-in for Tencent RTX's server SDK class rtx.RTXSvrApi, holding only the members this project
 * calls: a plain working replacement that sends a notify through the RTX server's HTTP interface
 * (sendnotify.cgi on the RTX server's SDK port, GBK encoded parameters).
 */
package rtx;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * 腾讯通(RTX)服务器接口
 */
public class RTXSvrApi {

    /** 连接或请求失败 */
    public static final int ERROR_CONNECT = -1;
    /** 未初始化或未设置服务器 */
    public static final int ERROR_NOT_INIT = -2;

    private static final int TIMEOUT = 10000;

    private boolean initialized;
    private String serverIP;
    private int serverPort = 8012;

    /**
     * 初始化接口
     */
    public boolean Init() {
        initialized = true;
        return true;
    }

    /**
     * 释放接口
     */
    public void UnInit() {
        initialized = false;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * 发送消息提醒
     *
     * @param receivers 接收人RTX账号，多个用逗号分隔
     * @param title     标题
     * @param msg       内容，可含 [文字|链接] 形式的链接
     * @param type      0普通 1紧急
     * @param delayTime 停留毫秒数，0为常驻
     * @return 0 成功，其余为错误代码
     */
    public int sendNotify(String receivers, String title, String msg, String type, String delayTime) {
        if (!initialized || serverIP == null || serverIP.length() == 0) {
            return ERROR_NOT_INIT;
        }
        try {
            String query = "receiver=" + encode(receivers)
                    + "&title=" + encode(title)
                    + "&msg=" + encode(msg)
                    + "&type=" + encode(type == null || type.length() == 0 ? "0" : type)
                    + "&delaytime=" + encode(delayTime == null || delayTime.length() == 0 ? "0" : delayTime);
            URL url = new URL("http://" + serverIP + ":" + serverPort + "/sendnotify.cgi?" + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    while (in.read() != -1) {
                        // 读完响应
                    }
                }
            }
            connection.disconnect();
            return code == 200 ? 0 : code;
        } catch (IOException e) {
            return ERROR_CONNECT;
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, Charset.forName("GBK").name());
    }
}
