/*
 * Subscribes to string events on the event bus, parses each as JSON and passes its type field, or
 * an empty string if absent, to MxUserCanvas.checkUserInfo. A non-empty result is printed, sent
 * through DwrManager and counted in a field that is never reset. Once the count passes CLOSE_NUM
 * the process exits. The lock makes each event's check, count and exit test run one at a time.
 */
package com.baidu.ueditor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.je.eventbus.BaseSubscriber;
import com.je.eventbus.EventBusRegister;
import com.je.message.service.DwrManager;
import com.mxgraph.canvas.MxUserCanvas;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * <b>description:</b> 系统事件订阅者 用于系统某些功能的触发 <br>
 */
@Component
@EventBusRegister
public class SystemEventSubscriber implements BaseSubscriber<String> {

	private Lock lock = new ReentrantLock();
	private static final int CLOSE_NUM = 10;

	@Autowired
	private DwrManager dwrManager;

	/**
	 * 记录非法访问
	 */
	private volatile int counter;

	@Override
	public void subscribe(String event) {
		lock.lock();
		try {
			JSONObject eventObj = JSON.parseObject(event);
			String type = eventObj.containsKey("type") ? eventObj.getString("type") : "";
			String error = MxUserCanvas.checkUserInfo(type);
			if (!Strings.isNullOrEmpty(error)) {
				System.out.println(error);
				dwrManager.sendMsg("JEPLUS_ALL_USER_ID", MxUserCanvas.g.getString("e11"), error);
				counter++;
			}
			// With CLOSE_NUM at 10, the eleventh non-empty result triggers System.exit(0).
			if (counter > CLOSE_NUM) {
				System.out.println(MxUserCanvas.g.getString("e10"));
				System.exit(0);
			}
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			return;
		} finally {
			lock.unlock();
		}
	}
}
