package com.je.core.result;

import java.io.Serializable;

/**
 * 接口统一返回结果，前台收到的JSON为
 * {@code {"success":true/false,"obj":数据,"code":编码,"errorCode":错误编码,"errorMsg":错误信息,"message":提示信息}}。
 * 成功时编码为 OK。
 *
 * 静态方法返回原始类型，以便各接口按自己声明的数据类型返回。
 *
 * @param <T> 数据类型
 */
@SuppressWarnings("rawtypes")
public class BaseRespResult<T> implements Serializable {

    /**
     * The factories below return the raw type, so an endpoint declared as BaseRespResult<String>
     * can return them with only an unchecked warning.
     */
    private static final long serialVersionUID = 1L;

    /** 成功时的编码 */
    public static final String SUCCESS_CODE = "OK";

    /** 是否成功 */
    private boolean success;
    /** 数据 */
    private T obj;
    /** 结果编码 */
    private String code;
    /** 错误编码 */
    private String errorCode;
    /** 错误信息 */
    private String errorMsg;
    /** 提示信息 */
    private String message;

    /**
     * The factories never fill errorMsg; they always pass "" for it. Only this constructor can set
     * it.
     */
    public BaseRespResult(boolean success, T obj, String code, String errorCode, String errorMsg, String message) {
        this.success = success;
        this.obj = obj;
        this.code = code;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.message = message;
    }

    /**
     * 成功
     * @param obj 数据
     */
    public static BaseRespResult successResult(Object obj) {
        // Unset text fields are "" rather than null, so the front end always finds every JSON key.
        return new BaseRespResult<Object>(true, obj, SUCCESS_CODE, "", "", "");
    }

    /**
     * 成功
     * @param obj 数据
     * @param message 提示信息
     */
    public static BaseRespResult successResult(Object obj, String message) {
        return new BaseRespResult<Object>(true, obj, SUCCESS_CODE, "", "", message);
    }

    /**
     * 失败
     * @param code 结果编码
     * @param message 提示信息
     */
    public static BaseRespResult errorResult(String code, String message) {
        // Failures carry no data here. Use the four-argument errorResult to send data back with a
        // failure.
        return new BaseRespResult<Object>(false, null, code, "", "", message);
    }

    /**
     * 失败
     * @param code 结果编码
     * @param errorCode 错误编码
     * @param message 提示信息
     */
    public static BaseRespResult errorResult(String code, String errorCode, String message) {
        return new BaseRespResult<Object>(false, null, code, errorCode, "", message);
    }

    /**
     * 失败，并带回数据（如需要输入的验证码）
     * @param code 结果编码
     * @param errorCode 错误编码
     * @param obj 数据
     * @param message 提示信息
     */
    public static BaseRespResult errorResult(String code, String errorCode, Object obj, String message) {
        // This is the only failure form that sends obj back, for example a captcha the user must
        // now enter.
        return new BaseRespResult<Object>(false, obj, code, errorCode, "", message);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getObj() {
        return obj;
    }

    public String getCode() {
        return code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getMessage() {
        return message;
    }
}
