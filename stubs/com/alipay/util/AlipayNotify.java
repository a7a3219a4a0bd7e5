/*
 * Stand-in for com.alipay.util.AlipayNotify of Alipay's merchant integration kit: the check that a
 * payment notification comes from Alipay. Alipay is a billing service, which is not rebuilt here: verify
 * answers unpaid (refuses) for every notification, whatever its signature, setting or key. Only a test's
 * own call to acceptForTest may make it accept. Holds only the members this project calls.
 */
package com.alipay.util;

import java.util.Map;

/**
 * Checks Alipay's notifications (refuses them all unless a test has said otherwise).
 */
public class AlipayNotify {

    private static volatile boolean accept = false;

    private AlipayNotify() {
    }

    /**
     * Whether the notification is Alipay's: false, unless a test called acceptForTest(true).
     *
     * @param params the notification's parameters (sign and sign_type included)
     */
    public static boolean verify(Map<String, String> params) {
        // This ignores params. Alipay's kit checks their signature and notify_id instead.
        return accept;
    }

    /**
     * For tests only: makes verify accept (true) or refuse (false) every notification.
     */
    public static void acceptForTest(boolean value) {
        accept = value;
    }
}
