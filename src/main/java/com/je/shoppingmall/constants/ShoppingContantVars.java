/*
 * Holds string codes, most of them paired with display names, for shopping-mall records: vouchers,
 * products, orders, transactions, payments, payouts, recharges and installs. Each value is text,
 * so comparisons must use string equality with these exact strings. Where a name constant exists,
 * it sits next to its code and shares its suffix.
 */
package com.je.shoppingmall.constants;

public class ShoppingContantVars {

    // 激活码激活状态
    // 1-已激活
    // 0-未激活
    public static final String SUBVOUCHER_ACTIVE_STATUS_1="1";
    /**
     * Unactivated; it pairs with "1" for activated above.
     */
    public static final String SUBVOUCHER_ACTIVE_STATUS_0="0";

    /**
     * Function code for the sub-voucher item records.
     */
    public static final String SUB_VOUCHER_FUNCTION_CODE="JE_SAAS_VOUCHER_ITEM";
    //账户函数编号
    public static final String ACCOUNT_DETAIL_FUNCTION_CODE="JE_ACCOUNT_DETAIL";
    //订单
    public static final String ORDER_FUNCTION_CODE="V_ORDER_INFO";

    //产品支付类型
    //CRM
    //MENUP
    //OA
    public static final String PRODUCT_PAY_TYPE_CODE_CRM="CRM";
    public static final String PRODUCT_PAY_TYPE_CODE_MENUP="MENUP";
    public static final String PRODUCT_PAY_TYPE_CODE_OA="OA";

    //是否启用, 0-否 1-是
    public static final String VOUCHER_IS_ENABLE_1="1";
    /**
     * Voucher disabled; "1" means enabled.
     */
    public static final String VOUCHER_IS_ENABLE_0="0";

    //是否开启等待激活, 1-是 0-否
    public static final String SUBVOUCHER_IS_WAITACTIVE_1="1";
    /**
     * Waiting for activation is off; "1" turns it on.
     */
    public static final String SUBVOUCHER_IS_WAITACTIVE_0="0";


    //时长单位, 1-年 2-月 5-天
    public static final String TIME_LEGNTH_UNIT_YEAR="1";
    /**
     * Units are labels, not a sequence: year "1", month "2", day "5".
     */
    public static final String TIME_LEGNTH_UNIT_MONTH="2";
    public static final String TIME_LEGNTH_UNIT_DAYS="5";

    // 类型 10-企业购买
    public static final String BILL_TYPE_CODE_01="10";
    /**
     * Bill type 10, enterprise purchase.
     */
    public static final String BILL_TYPE_NAME_01="企业购买";
    // 40-线下支付
    public static final String ORDER_PAY_TYPE_CODE_40="40";
    public static final String ORDER_PAY_TYPE_NAME_40="线下支付";
    // 10-待支付
    public static final String ORDER_STATUS_CODE_10="10";
    /**
     * Order status codes step by ten, from 10 up to 50.
     */
    public static final String ORDER_STATUS_NAME_10="待支付";
    // 20-支付中
    public static final String ORDER_STATUS_CODE_20="20";
    public static final String ORDER_STATUS_NAME_20="支付中";
    // 30-支付成功
    public static final String ORDER_STATUS_CODE_30="30";
    /**
     * The display name for status 30 is 已支付.
     */
    public static final String ORDER_STATUS_NAME_30="已支付";

    // 40-已取消
    public static final String ORDER_STATUS_CODE_40="40";
    public static final String ORDER_STATUS_NAME_40="已取消";

    // 50-部分支付
    public static final String ORDER_STATUS_CODE_50="50";
    public static final String ORDER_STATUS_NAME_50="部分支付";

    // 10-新购
    public static final String ORDER_CLASSIFY_CODE_10="10";
    /**
     * Order classification: new purchase 10, renewal 20, redemption code 30.
     */
    public static final String ORDER_CLASSIFY_NAME_10="新购";
    // 20-续费
    public static final String ORDER_CLASSIFY_CODE_20="20";
    public static final String ORDER_CLASSIFY_NAME_20="续费";
    // 30-兑换码
    public static final String ORDER_CLASSIFY_CODE_30="30";
    public static final String ORDER_CLASSIFY_NAME_30="兑换码";


    // 充值
    public static final String TRANSACTION_TYPE_01="1";
    // 购买产品
    public static final String TRANSACTION_TYPE_02="2";
    // 使用余额
    public static final String TRANSACTION_TYPE_03="3";
    // 释放余额
    public static final String TRANSACTION_TYPE_04="4";
    // 交易状态
    public static final String TRANSACTION_STATUS_CODE_20="20";

    // 使用余额
    // 0-不使用
    // 1-使用
    public static final String USE_BALANCE_0="0";
    public static final String USE_BALANCE_1="1";

    //支付类型
    //10,    余额
    //20,    微信
    //30,    支付宝
    //40,    线下转账
    public static final String PAY_TYPE_CODE_01="10";
    /**
     * Of the payment types, only balance payment "10" has a name constant here.
     */
    public static final String PAY_TYPE_NAME_01="余额支付";
    public static final String PAY_TYPE_CODE_02="20";
    public static final String PAY_TYPE_CODE_03="30";
    public static final String PAY_TYPE_CODE_04="40";

    //过期类型
    public static final String EXPIRATION_TYPE_01="02";
    /**
     * The never-expires name pairs with code "02".
     */
    public static final String EXPIRATION_TYPE_NAME_01="永不过期";
    /**
     * Code "01" means timed expiry, so suffix numbers and values are swapped here; match by value,
     * not by suffix.
     */
    public static final String EXPIRATION_TYPE_02="01";
    public static final String EXPIRATION_TYPE_NAME_02="定时过期";

    //策略类型
    public static final String STRAGEGY_TYPE_CODE_01="01";
    /**
     * Strategy types have codes only, with no names.
     */
    public static final String STRAGEGY_TYPE_CODE_02="02";

    //是首单
    public static final String IS_INITIAL_01="1";

    //不是首单
    public static final String IS_INITIAL_00="0";

    //放款成功
    public static final String PAYMENT_STATUS_CODE_10="10";
    /**
     * Payout results: 10 success, 20 processing, 30 failure.
     */
    public static final String PAYMENT_STATUS_NAME_10="成功";

    //放款中
    public static final String PAYMENT_STATUS_CODE_20="20";
    public static final String PAYMENT_STATUS_NAME_20="处理中";

    //放款失败
    public static final String PAYMENT_STATUS_CODE_30="30";
    public static final String PAYMENT_STATUS_NAME_30="失败";

    //收益类型
    public static final String PAYMENT_TYPE_CODE_20="20";
    /**
     * Payment type 20, income.
     */
    public static final String PAYMENT_TYPE_NAME_20="收益";

    //是否可提现
    //1:可提现的
    //0:不可提现
    public static final String CHARGE_TYPE_CODE_01="1";
    /**
     * "1" means it can be withdrawn; "0" means it cannot.
     */
    public static final String CHARGE_TYPE_CODE_00="0";

    //订单详情记录类型
    //1-购买产品
    public static final String PURCHASE_RECORD_TYPE_CODE_01="1";
    /**
     * Order detail record type "1", product purchase.
     */
    public static final String PURCHASE_RECORD_TYPE_NAME_01="购买产品";

    //充值状态 10-充值成功
    public static final String RECHARGE_STATUS_10="10";
    //充值状态 20-处理中
    public static final String RECHARGE_STATUS_20="20";
    //充值状态 30-充值失败
    public static final String RECHARGE_STATUS_30="30";

    //安装状态 0-未安装
    public static final String INSTALL_CODE_0="0";
    /**
     * Install states: 0 not installed, 1 installed, 2 expired.
     */
    public static final String INSTALL_NAME_0="未安装";

    //安装状态 1-已安装
    public static final String INSTALL_CODE_1="1";
    public static final String INSTALL_NAME_1="已安装";

    //安装状态 2-已过期
    public static final String INSTALL_CODE_2="2";
    public static final String INSTALL_NAME_2="已过期";

    /**
     * Account operation codes "1" to "4" have no names here; they reuse the same strings as the
     * transaction types, but nothing shown links the two sets.
     */
    public static final String ACCOUNT_OPERATION_TYPE_CODE_1="1";
    public static final String ACCOUNT_OPERATION_TYPE_CODE_2="2";
    public static final String ACCOUNT_OPERATION_TYPE_CODE_3="3";
    public static final String ACCOUNT_OPERATION_TYPE_CODE_4="4";

}
