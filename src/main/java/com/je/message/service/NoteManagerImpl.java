/*
 * Sends SMS notes for the current user in one of two ways. The first hands a NoteMsgVo to a new
 * NoteSendTread thread. The second calls NoteUtil directly and builds a JE_SYS_NOTELOG record of
 * the outcome. Every convenience overload builds a NoteMsgVo and passes it to send(NoteMsgVo).
 * When the synchronous path finds a tenant record in JE_SAAS_YH, it refuses to send once no notes
 * remain, and after a successful send it moves the sent count from remaining to used.
 * doSaasNoteMsg warns tenant administrators whose quota is low, and sendTemplate fills a cached
 * template with merged values before sending.
 */
package com.je.message.service;

import com.je.cache.service.config.BackCacheManager;
import com.je.cache.service.config.FrontCacheManager;
import com.je.cache.service.message.NoteMsgCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.thread.NoteSendTread;
import com.je.message.util.NoteUtil;
import com.je.message.vo.NoteMsgVo;
import com.je.rbac.model.EndUser;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("noteManager")
public class NoteManagerImpl implements NoteManager {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private SysConfigManager sysConfigManager;
	@Autowired
	private EmailManager emailManager;

	/**
	 * Asynchronous send. In SaaS mode the billing tenant is the message's own zhId if set, or else
	 * the current user's zhId. When the user is a SaaS-level user (getSaas true), moneyZhId is
	 * left unchanged. The current user is read on the calling thread and stored on the message
	 * before the worker thread starts.
	 */
	@Override
	public void send(NoteMsgVo msgVo) {
		/**
		 * 如果是SAAS部署，根据取值权限进行分配计费租户
		 */
		if (WebUtils.isSaas()) {
			if (StringUtil.isNotEmpty(msgVo.getZhId())) {
				msgVo.setMoneyZhId(msgVo.getZhId());
			} else {
				EndUser currentUser = SecurityUserHolder.getCurrentUser();
				if (!currentUser.getSaas()) {
					msgVo.setMoneyZhId(currentUser.getZhId());
				}
			}
		}
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		msgVo.setCurrentUser(currentUser);

		NoteSendTread noteSendTread = new NoteSendTread(msgVo);
		noteSendTread.start();
	}

	/**
	 * Asynchronous send with a given jtgsId. Unlike send(NoteMsgVo), it does no SaaS
	 * billing-tenant assignment.
	 */
	@Override
	public void send(NoteMsgVo msgVo, String jtgsId) {
		msgVo.setJtgsId(jtgsId);
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		msgVo.setCurrentUser(currentUser);

		NoteSendTread noteSendTread = new NoteSendTread(msgVo);
		noteSendTread.start();
	}

	@Override
	public void send(String phoneNumber, String fromUser, String fromUserId, String toUser, String toUserId,
			String context) {
		NoteMsgVo msgVo = new NoteMsgVo(phoneNumber, fromUser, fromUserId, toUser, toUserId, context);
		send(msgVo);
	}

	@Override
	public void send(String phoneNumber, String toUser, String toUserId, String context) {
		NoteMsgVo msgVo = new NoteMsgVo(phoneNumber, toUser, toUserId, context);
		send(msgVo);
	}

	@Override
	public void send(String phoneNumber, String context) {
		NoteMsgVo msgVo = new NoteMsgVo(phoneNumber, context);
		send(msgVo);
	}

	/**
	 * Synchronous send that returns the log bean. The bean is persisted only when the system
	 * variable JE_SYS_NOTELOG equals "1".
	 */
	@Override
	public DynaBean sendSync(NoteMsgVo msgVo) {
		NoteUtil noteUtil = NoteUtil.getInstance();
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		msgVo.setCurrentUser(currentUser);

		String sendContext = noteUtil.formatSendText(msgVo.getContext());
		DynaBean yhInfo = null;
		// The billing record is looked up by moneyJtgsId when one is present. Otherwise it is
		// looked up only in SaaS mode for a non-SaaS user, by matching that user's zhId against
		// JE_SAAS_YH_ID. In every other case yhInfo stays null and no quota check applies.
		if (StringUtil.isNotEmpty(msgVo.getMoneyJtgsId())) {
			yhInfo = serviceTemplate.selectOne("JE_SAAS_YH", " AND SY_JTGSID='" + msgVo.getMoneyJtgsId().replace("\\", "\\\\").replace("'", "''") + "'",
					"JE_SAAS_YH_ID,YH_SYDXTS,YH_DXZTS,YH_YFDXTS");
		} else {
			if (WebUtils.isSaas() && !currentUser.getSaas()) {
				yhInfo = serviceTemplate.selectOne("JE_SAAS_YH",
						" AND JE_SAAS_YH_ID='" + currentUser.getZhId() + "'",
						"JE_SAAS_YH_ID,YH_SYDXTS,YH_DXZTS,YH_YFDXTS,SY_JTGSID");
			}
		}

		DynaBean noteLog = new DynaBean("JE_SYS_NOTELOG", false);
		noteLog.set("$PK_CODE$", "JE_SYS_NOTELOG_ID");
		noteLog.set("NOTELOG_FROMUSER", msgVo.getFromUser());
		noteLog.set("NOTELOG_FROMUSERID", msgVo.getFromUserId());
		noteLog.set("NOTELOG_TOUSER", msgVo.getToUser());
		noteLog.set("NOTELOG_TOUSERID", msgVo.getToUserId());
		noteLog.set("NOTELOG_SENDTIME", DateUtils.formatDateTime(new Date()));
		noteLog.set("NOTELOG_CONTEXT", sendContext);
		noteLog.set("NOTELOG_PHONENUMBER", msgVo.getPhoneNumber());

		// With 0 or fewer notes remaining, NoteUtil is never called and a failure log with error
		// code -999 is returned.
		if (yhInfo != null) {
			int syts = yhInfo.getInt("YH_SYDXTS", 0);
			if (syts <= 0) {
				noteLog.set("NOTELOG_STATUS", "0");
				noteLog.set("NOTELOG_FAILUREINFO", noteUtil.formatSendError(-999));
				if ("1".equals(WebUtils.getSysVar("JE_SYS_NOTELOG"))) {
					serviceTemplate.buildModelCreateInfo(noteLog);
					noteLog = serviceTemplate.insert(noteLog);
				}
				return noteLog;
			}
		}

		// The message's jtgsId is passed, with the current user's jtgsId as the default.
		Integer result = noteUtil.sendNote(msgVo.getPhoneNumber(), sendContext,
				StringUtil.getDefaultValue(msgVo.getJtgsId(), currentUser.getJtgsId()));
		// A positive result is the number of notes sent; zero or a negative value is an error code
		// that is formatted into the failure info. Example: with YH_YFDXTS 5, YH_SYDXTS 10 and a
		// result of 2, the record is saved as 7 used and 8 remaining.
		if (result > 0) {
			noteLog.set("NOTELOG_STATUS", "1");
			noteLog.set("NOTELOG_SENDCOUNT", result);
			if (yhInfo != null) {
				yhInfo.set("YH_YFDXTS", yhInfo.getInt("YH_YFDXTS", 0) + result);
				yhInfo.set("YH_SYDXTS", yhInfo.getInt("YH_SYDXTS", 0) - result);
				serviceTemplate.update(yhInfo);
			}
			// A static running total across all calls.
			NoteUtil.send_count = NoteUtil.send_count + result;
		} else {
			noteLog.set("NOTELOG_STATUS", "0");
			noteLog.set("NOTELOG_FAILUREINFO", noteUtil.formatSendError(result));
		}
		if ("1".equals(WebUtils.getSysVar("JE_SYS_NOTELOG"))) {
			serviceTemplate.buildModelCreateInfo(noteLog);
			noteLog = serviceTemplate.insert(noteLog);
		}
		return noteLog;
	}

	/**
	 * Scans tenants with YH_INIT='1' and alerts those with fewer than 20 notes left, a contact
	 * phone in YH_LXDH, and YH_DXGLYTX not yet "1". Setting that flag after alerting makes later
	 * runs skip the tenant while the flag stays "1".
	 */
	public void doSaasNoteMsg() {
		List<DynaBean> yhInfos = serviceTemplate.selectList("JE_SAAS_YH", " AND YH_INIT='1'");
		for (DynaBean yhInfo : yhInfos) {
			int syts = yhInfo.getInt("YH_SYDXTS", 0);
			if (syts < 20 && StringUtil.isNotEmpty(yhInfo.getStr("YH_LXDH")) && !"1".equals(yhInfo.getStr("YH_DXGLYTX"))) {
				String xtmc = WebUtils.getSysVar("JE_SYS_SYSTEM");
				if (StringUtil.isNotEmpty(xtmc)) {
					xtmc = "在" + xtmc + "系统";
				}
				String glyId = yhInfo.getStr("YH_GLYID");
				// The administrator account is found by YH_GLYID. Its phone is preferred and its
				// email is the fallback. If it has neither, the flag is not set, so the tenant is
				// checked again on the next run.
				DynaBean at = serviceTemplate.selectOne("JE_CORE_AT", " AND USERID='" + glyId + "'");

				if (StringUtil.isNotEmpty(glyId)) {
					if (StringUtil.isNotEmpty(at.getStr("AT_PHONE"))) {
						send(at.getStr("AT_PHONE"),
								"您" + xtmc + "的短信条数一共还剩" + syts + "条，为了不耽误您的正常使用，请及时续费!");
						yhInfo.set("YH_DXGLYTX", "1");
						serviceTemplate.update(yhInfo);
					} else if (StringUtil.isNotEmpty(at.getStr("AT_EMAIL"))) {
						emailManager.send(at.getStr("AT_EMAIL"), xtmc+"的短信续费提醒", "TEXT",
								"您" + xtmc + "的短信条数一共还剩" + syts + "条，为了不耽误您的正常使用，请及时续费!");
						yhInfo.set("YH_DXGLYTX", "1");
						serviceTemplate.update(yhInfo);
					}
				}
			}
		}
	}

	/**
	 * Template text is cached by code. On a cache miss it is read from NOTEBASE_NR in
	 * JE_SYS_NOTEBASE and then cached.
	 */
	public void sendTemplate(String phoneNumber, String tempCode, Map params) {
		String templateValue = NoteMsgCacheManager.getCacheValue(tempCode);
		if (StringUtil.isEmpty(templateValue)) {
			DynaBean msgBean = serviceTemplate.selectOne("JE_SYS_NOTEBASE", " AND NOTEBASE_CODE='" + StringUtil.escapeSql(String.valueOf(tempCode)) + "'");
			templateValue = msgBean.getStr("NOTEBASE_NR");
			NoteMsgCacheManager.putCache(tempCode, templateValue);
		}
		// Later putAll calls overwrite earlier keys, so caller params take priority over system
		// variables, then the back cache, the front cache and user info.
		Map ddMap = new HashMap();
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		ddMap.putAll(SecurityUserHolder.getCurrentInfo(currentUser));// 用户信息
		ddMap.putAll(FrontCacheManager.getCacheValues());// 前端缓存预置
		ddMap.putAll(BackCacheManager.getCacheValues());// 后端缓存预置
		ddMap.putAll(WebUtils.getAllSysVar());// 系统变量信息
		if (params != null) {
			ddMap.putAll(params);// 参数集合
		}
		Set<Map.Entry> ddSet = new HashSet<Map.Entry>(ddMap.entrySet());
		templateValue = StringUtil.parseKeyWord(templateValue, ddSet);
		// The filled-in text is sent asynchronously.
		send(phoneNumber, templateValue);
	}

	/**
	 * 检测租户的短信剩余条数，还剩多少条
	 * 
	 * @param jtgsId 集团公司ID
	 * @return int 剩余条数
	 */
	public int checkNoteNum(String jtgsId){
		// Returns the tenant's YH_SYDXTS, with 0 as the default.
		DynaBean yhInfo = serviceTemplate.selectOne("JE_SAAS_YH", " AND SY_JTGSID='" + StringUtil.escapeSql(String.valueOf(jtgsId)) + "'");
		int syts = yhInfo.getInt("YH_SYDXTS", 0);
		return syts;
	}
}
