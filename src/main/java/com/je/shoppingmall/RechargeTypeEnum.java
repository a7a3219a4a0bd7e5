/*
 * Ties the recharge method codes "1" to "4" to constants whose names are the Chinese display
 * names; getRechargeTypeName turns a code into that name.
 */
package com.je.shoppingmall;

/**
 * 充值方式枚举
 */
public enum RechargeTypeEnum {
    //    1,  支付宝充值
//    2,  微信充值
//    3,  对公转账
//    4,  充值卡充值
    支付宝充值("1"),
    微信充值("2"),
    对公充值("3"),
    充值卡充值("4");

    private String code;

    RechargeTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Any unmatched code falls back to 支付宝充值, e.g. "9" returns 支付宝充值; a null code throws
     * NullPointerException, because it switches on a String.
     */
    public static String getRechargeTypeName(String code) {
        switch (code) {
            case "1":
                return 支付宝充值.name();
            case "2":
                return 微信充值.name();
            case "3":
                return 对公充值.name();
            case "4":
                return 充值卡充值.name();
        }
        return 支付宝充值.name();
    }

    public String getCode() {
        return code;
    }
}
