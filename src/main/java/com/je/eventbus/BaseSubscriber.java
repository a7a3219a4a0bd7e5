/*
 * Subscriber contract; implementations receive posted events of type E through subscribe.
 */
package com.je.eventbus;

import com.google.common.eventbus.Subscribe;

/**
 * 事件监听接口
 */
public interface BaseSubscriber<E> {

    @Subscribe
    void subscribe(E e);
}
