/*
 * Registers event listeners with the shared AsyncEventBus at startup. Spring injects the
 * application context through setApplicationContext before it calls afterPropertiesSet, which then
 * registers every bean annotated with @EventBusRegister so that its @Subscribe methods receive
 * posted events.
 */
package com.je.eventbus;

import com.google.common.eventbus.AsyncEventBus;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 事件总线管理器
 */
@Component
public class EventBusAdapter implements ApplicationContextAware,InitializingBean {

    @Autowired
    private AsyncEventBus asyncEventBus;

    private ApplicationContext applicationContext;

    @Override
    public void afterPropertiesSet() throws Exception {
        // 注册所有带@EventBusRegister注解的监听
        this.applicationContext.getBeansWithAnnotation(EventBusRegister.class)
                .forEach((beanName, bean) -> {
                    // Guava's register scans the bean for @Subscribe methods, including the one
                    // declared on BaseSubscriber for classes that implement it.
                    asyncEventBus.register(bean);
                });
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
