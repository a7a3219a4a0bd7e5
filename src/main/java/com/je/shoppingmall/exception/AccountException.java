/*
 * Checked exception for failed operations on a member account, carrying an optional error code and
 * account id alongside the message; toString joins all three and prints null for any that were
 * never set.
 */
package com.je.shoppingmall.exception;

//操作会员账户的异常
public class AccountException extends Exception {

	// 账户Id
	private String accountId;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public AccountException() {
		super();
	}

	public AccountException(Throwable cause) {
		super(cause);
	}

	public AccountException(String errorMessage, String errorCode) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public AccountException(String errorMessage) {
		super(errorMessage);
	}

	public AccountException(String errorMessage, String errorCode,
			Throwable cause) {
		super(errorMessage, cause);
		this.errorCode = errorCode;
	}

	// 错误代码
	private String errorCode;

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * The account id can only be set through setAccountId, since no constructor takes it.
	 */
	@Override
	public String toString() {
		return "账户操作失败，失败原因："+getMessage()+",错误编码："+getErrorCode()+",账户id："+getAccountId();
	}
}
