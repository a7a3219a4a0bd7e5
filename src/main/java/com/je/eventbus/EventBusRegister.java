package com.je.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注册监听的注解
 * 该注解只能写在类上,该类应实现BaseSubscriber接口
 * e.g.:
 * 类 Test implements BaseSubscriber<Object>，并且该类上使用了@EventBusRegister,
 * 那么EventBusAdapter会把该类注册进监听
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EventBusRegister {
}
