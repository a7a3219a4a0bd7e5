/*
 * Times public methods in any com.je.<module>.service package with before and after advice, and
 * logs a warning when a call takes over one second.
 */
package com.je.core.interceptor;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 功能：性能分析拦截器
 */
@Aspect
@Component
public class PerformanceIterceptor {

	private static Logger logger = LoggerFactory.getLogger(PerformanceIterceptor.class);
	long start = 0;
	long end = 0;

	@Before(value = "execution(public * com.je.*.service..*.*(..))")
	public void doServiceBefore() {
		start = System.currentTimeMillis();
	}

	@After(value = "execution(public * com.je.*.service..*.*(..))")
	public void doServiceAfter() {
		end = System.currentTimeMillis();
		//分析该服务的访问效率
		long analysis = end - start;
		// The threshold is in milliseconds: 1500 ms is logged, 1000 ms is not.
		if (analysis > 1000L) {
			logger.warn("*********************业务逻辑执行时间：" + analysis
					+ "毫秒, 请尝试优化!**********************");
		}
	}
}
