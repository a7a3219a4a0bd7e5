/*
 * Contract for sending an outbox record and returning the saved record.
 */
package com.je.express.service;

import com.je.core.util.bean.DynaBean;

public interface ExpressManager{
	/**
	 * 快递发送
	 */
	DynaBean send(DynaBean dynaBean, Boolean copyNew);
}
