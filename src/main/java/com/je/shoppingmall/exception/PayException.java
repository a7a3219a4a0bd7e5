/*
 * Checked exception for a failed payment: message and error code are fixed at construction, while
 * account id, amount and the platform's raw payload are added through setters.
 */
package com.je.shoppingmall.exception;

//支付的异常
public class PayException extends Exception {

	// 错误代码
	private String errorCode;

	// 账户Id
	private String accountId;

	// 支付金额
	private double amount;

	// 支付平台返回的内容
	private String payload;

	public PayException(String errorMessage, String errorCode) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	@Override
	public String toString() {
		// payload is not included; an unset account id prints null and an unset amount 0.0.
		return "支付失败，失败原因：" + getMessage() + ",错误编码：" + getErrorCode() + ",账户id：" + getAccountId() + ",金额：" + getAmount();
	}
}
