package com.je.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有 Spring 的 ApplicationContext，供非 Spring 管理的代码静态获取 Bean。
 * 需要在 Spring 配置中声明为 Bean（非延迟加载），容器启动时注入上下文。
 */
public class SpringContextHolder implements ApplicationContextAware {

    /**
     * Static, so there is one context per class loader. If several contexts declare this bean, the
     * last one initialised wins.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextHolder.applicationContext = context;
    }

    /**
     * 按名称获取 Bean，容器中没有该名称的 Bean 时返回 null
     *
     * @param name Bean 名称
     * @return Bean 实例
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        checkApplicationContext();
        // containsBean is checked so an unknown name returns null instead of throwing
        // NoSuchBeanDefinitionException.
        if (name == null || !applicationContext.containsBean(name)) {
            return null;
        }
        return (T) applicationContext.getBean(name);
    }

    /**
     * 按类型获取 Bean
     *
     * @param clazz Bean 类型
     * @return Bean 实例
     */
    public static <T> T getBean(Class<T> clazz) {
        checkApplicationContext();
        // Unlike getBean(String), this throws when no bean, or more than one bean, of the type
        // exists.
        return applicationContext.getBean(clazz);
    }

    private static void checkApplicationContext() {
        // Fails fast when called before the container has injected the context.
        if (applicationContext == null) {
            throw new IllegalStateException("applicationContext 未注入，请在 Spring 配置中定义 SpringContextHolder");
        }
    }

}
