/*
 * Unchecked exception that carries a PlatformExceptionEnum plus an optional context: the request
 * or a parameter array, and no constructor here sets both. The six constructors pair each context
 * choice with and without a cause. errorEnum is final, and the context fields have no setters, so
 * all three are fixed at construction. The context fields are transient, so they are dropped if
 * the exception is serialized.
 */
package com.je.core.exception;

import javax.servlet.http.HttpServletRequest;

/**
 * 平台统一运行时异常。
 * 携带一个错误类型 {@link PlatformExceptionEnum}，以及出错时的上下文（请求对象或参数数组），
 * 供异常拦截器记录日志、给前台返回错误信息。
 */
public class PlatformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 错误类型 */
    private final PlatformExceptionEnum errorEnum;
    /** 出错时的请求（可为空） */
    private transient HttpServletRequest request;
    /** 出错时的参数（可为空） */
    private transient Object[] errorParam;

    public PlatformException(String message, PlatformExceptionEnum errorEnum) {
        super(message);
        this.errorEnum = errorEnum;
    }

    public PlatformException(String message, PlatformExceptionEnum errorEnum, Throwable cause) {
        super(message, cause);
        this.errorEnum = errorEnum;
    }

    public PlatformException(String message, PlatformExceptionEnum errorEnum, HttpServletRequest request) {
        super(message);
        this.errorEnum = errorEnum;
        this.request = request;
    }

    public PlatformException(String message, PlatformExceptionEnum errorEnum, HttpServletRequest request, Throwable cause) {
        super(message, cause);
        this.errorEnum = errorEnum;
        this.request = request;
    }

    /**
     * The array is stored as passed, with no copy, so later changes by the caller show through
     * getErrorParam.
     */
    public PlatformException(String message, PlatformExceptionEnum errorEnum, Object[] errorParam) {
        super(message);
        this.errorEnum = errorEnum;
        this.errorParam = errorParam;
    }

    public PlatformException(String message, PlatformExceptionEnum errorEnum, Object[] errorParam, Throwable cause) {
        super(message, cause);
        this.errorEnum = errorEnum;
        this.errorParam = errorParam;
    }

    public PlatformExceptionEnum getErrorEnum() {
        return errorEnum;
    }

    /**
     * Null for exceptions built without a request, which includes every constructor that takes a
     * parameter array.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Null for exceptions built with a request or with no context at all.
     */
    public Object[] getErrorParam() {
        return errorParam;
    }
}
