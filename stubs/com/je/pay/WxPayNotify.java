/*
 * Stand-in for WeChat Pay's confirmation that a payment notification (the result posted to the notify
 * URL) is genuine. WeChat Pay is a billing service, which is not rebuilt here: verify answers unpaid
 * (refuses) for every notification, whatever its signature, setting or key. Only a test's own call to
 * acceptForTest may make it accept.
 */
package com.je.pay;

import java.util.Map;

/**
 * Checks WeChat Pay's notifications (refuses them all unless a test has said otherwise).
 */
public class WxPayNotify {

    private static volatile boolean accept = false;

    private WxPayNotify() {
    }

    /**
     * Whether the notification is WeChat Pay's: false, unless a test called acceptForTest(true).
     *
     * @param params the notification's fields
     */
    public static boolean verify(Map<?, ?> params) {
        return accept;
    }

    /**
     * For tests only: makes verify accept (true) or refuse (false) every notification.
     */
    public static void acceptForTest(boolean value) {
        accept = value;
    }
}
