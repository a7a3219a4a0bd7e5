/*
 * Keeps one pending captcha answer per identifier in a concurrent map, together with the time it
 * was stored, and checks a user's reply against it. The single shared instance is reached through
 * getInstance, and every check by identifier removes that entry, whether the reply passes or
 * fails.
 */
package com.je.core.jcapt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片验证码服务（单例）：按标识（会话主键）记下出题时的应答，登录时按标识校验应答。
 * 每个验证码只能校验一次，超过有效期作废。
 */
public class ImageCaptchaServiceSingleton {

    /**
     * 有效期（毫秒）
     */
    private static final long TIMEOUT = 10 * 60 * 1000L;

    private static final ImageCaptchaServiceSingleton INSTANCE = new ImageCaptchaServiceSingleton();

    /**
     * 标识 -> 应答与出题时间
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();

    private ImageCaptchaServiceSingleton() {
    }

    public static ImageCaptchaServiceSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * 校验标识的应答（不区分大小写）。校验后该验证码作废。
     *
     * @param id       标识
     * @param response 用户输入的应答
     * @return 应答正确且未过期时为 true
     */
    public Boolean validateResponseForID(String id, String response) {
        if (id == null) {
            return Boolean.FALSE;
        }
        // The entry is removed before any test, so each answer can be used only once. A wrong,
        // late or null reply still uses it up, so a retry needs a new captcha.
        Answer answer = answers.remove(id);
        // Age is counted from the stored time. TIMEOUT is 600000 ms, so an answer stored 10 min 1
        // s ago fails.
        if (answer == null || response == null || System.currentTimeMillis() - answer.time > TIMEOUT) {
            return Boolean.FALSE;
        }
        // The reply is trimmed and the stored text is not, and case is ignored. For example, a
        // stored "aB3x" matches " AB3X ".
        return Boolean.valueOf(answer.text.equalsIgnoreCase(response.trim()));
    }

    /**
     * 应答
     */
    private static class Answer {
        private final String text;
        private final long time;

        Answer(String text, long time) {
            this.text = text;
            this.time = time;
        }
    }
}
