package com.je.api.annotion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述： 对外接口标识
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Api {
    /**
     * 接口名称
     */
    String name();

    /**
     * 版本号
     */
    String version() default "";

    /**
     * 是否忽略签名验证
     */
    boolean ignoreSign() default false;

    /**
     * 是否忽略参数验证
     */
    boolean ignoreValidate() default false;

}
