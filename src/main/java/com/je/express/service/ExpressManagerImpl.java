/*
 * Delivers an outbox record by writing one inbox row per recipient and then saving the outbox row
 * itself. send looks up the users named in the record's receiver ids. For each user it copies the
 * subject, body, sender and attachment references into a new inbox row, inserts that row and
 * pushes a notification to the user. After the loop it marks the record as sent with the same
 * timestamp. It then either inserts the record under a fresh key, copying its attachments to that
 * key, or updates the existing row. All rows written in one call share the same send date and time
 * strings.
 */
package com.je.express.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.message.service.PcMessageManager;
import com.je.rbac.service.UserManager;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("expressManager")
public class ExpressManagerImpl implements ExpressManager {
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	
	@Autowired
	private DocumentManager documentManager;
	
	@Autowired
	private PcMessageManager pcMessageManager;
	
	@Autowired
	private UserManager userManager;
	
	@SuppressWarnings("all")
	@Override
	public DynaBean send(DynaBean dynaBean, Boolean copyNew) {
		String userIds = dynaBean.getStr("OUTBOX_RECEIVE_ID");
		List<DynaBean> users = userManager.getUserByIds(userIds);
		Date now = new Date();
		String nowTimeStr = DateUtils.formatDateTime(now);
		String nowDateStr = DateUtils.formatDate(now);
		// Generated before the loop so that, when copyNew is true, every inbox row can point at
		// the outbox key before the outbox row is inserted.
		String uuid = JEUUID.uuid();
		for(DynaBean user :users) {
			DynaBean inBox = new DynaBean("JE_SYS_INBOX",false);
			inBox.set("$PK_CODE$", "JE_SYS_INBOX_ID");
			// Each inbox row gets its own key, which also owns its copied attachments and is the
			// record the notification opens.
			String pkValue = JEUUID.uuid();
			inBox.set("JE_SYS_INBOX_ID", pkValue);
			inBox.set("INBOX_RECEIVE", user.getStr("USERNAME"));
			inBox.set("INBOX_RECEIVE_CODE", user.getStr("USERCODE"));
			inBox.set("INBOX_RECEIVE_ID", user.getStr("USERID"));
			inBox.set("INBOX_SENDTIME", nowTimeStr);
			inBox.set("INBOX_SENDDATE", nowDateStr);
			if(copyNew) {
				inBox.set("INBOX_OUTBOX_ID", uuid);
			}else {
				inBox.set("INBOX_OUTBOX_ID", dynaBean.getStr("JE_SYS_OUTBOX_ID"));
			}
			inBox.set("INBOX_SFHZ", dynaBean.getStr("OUTBOX_CKHZ_CODE"));
			inBox.set("INBOX_SENDUSER_CODE", dynaBean.getStr("SY_CREATEUSER"));
			inBox.set("INBOX_SENDUSER_ID", dynaBean.getStr("SY_CREATEUSERID"));
			inBox.set("INBOX_SENDUSER", dynaBean.getStr("SY_CREATEUSERNAME"));
			inBox.set("INBOX_SUBJECT", dynaBean.getStr("OUTBOX_SUBJECT"));
			inBox.set("INBOX_CONTEXT", dynaBean.getStr("OUTBOX_CONTEXT"));
			inBox.set("INBOX_READ", "0");
			// Attachments are copied only when the outbox field is non-empty; otherwise the inbox
			// attachment field is left unset.
			if(StringUtil.isNotEmpty(dynaBean.getStr("OUTBOX_FILES"))) {
				String fieldValue = documentManager.doCopyDocument(dynaBean, "OUTBOX_FILES", "JE_SYS_INBOX", "JE_SYS_INBOX", "INBOX_FILES", pkValue);
				inBox.set("INBOX_FILES", fieldValue);
			}
			if(StringUtil.isNotEmpty(dynaBean.getStr("OUTBOX_DFJ"))) {
				String fieldValue = documentManager.doCopyBatchDocument(dynaBean, "OUTBOX_DFJ", "JE_SYS_INBOX", "JE_SYS_INBOX", "INBOX_DFJ", pkValue);
				inBox.set("INBOX_DFJ", fieldValue);
			}
			serviceTemplate.buildModelCreateInfo(inBox);
			serviceTemplate.insert(inBox);
			pcMessageManager.sendDwr(user.getStr("USERID"),"快递提醒","您有一封快递需要查收，主题："+dynaBean.getStr("OUTBOX_SUBJECT"),"JE_SYS_INBOX","form","",pkValue);
		}
		// Set only after every recipient has been handled, so an exception inside the loop leaves
		// the passed-in bean unmarked.
		dynaBean.set("OUTBOX_SEND", "1");
		dynaBean.set("OUTBOX_SENDDATE", nowDateStr);
		dynaBean.set("OUTBOX_SENDTIME", nowTimeStr);
		// When copying, the outbox attachments are re-copied under the new key, so the new outbox
		// row does not share files with the source row.
		if(copyNew) {
			serviceTemplate.buildModelCreateInfo(dynaBean);
			String fieldValue = documentManager.doCopyDocument(dynaBean, "OUTBOX_FILES", "JE_SYS_OUTBOX", "JE_SYS_OUTBOX", "OUTBOX_FILES", uuid);
			dynaBean.set("JE_SYS_OUTBOX_ID", uuid);
			dynaBean.set("OUTBOX_FILES", fieldValue);
			String batchFieldValue = documentManager.doCopyBatchDocument(dynaBean, "OUTBOX_DFJ", "JE_SYS_OUTBOX", "JE_SYS_OUTBOX", "OUTBOX_DFJ", uuid);
			dynaBean.set("OUTBOX_DFJ", batchFieldValue);
			// The result of insert or update replaces the local bean, so callers must use the
			// returned bean rather than the one they passed in.
			dynaBean = (DynaBean)serviceTemplate.insert(dynaBean);
		}else {
			dynaBean = (DynaBean)serviceTemplate.update(dynaBean);
		}
		return dynaBean;
	}

}
