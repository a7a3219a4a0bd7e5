/*
 * Serves the in-site message inbox and outbox through POST endpoints that write JSON responses.
 * load fetches a page of rows and gives each a today, yesterday or earlier group label from its
 * send or creation time via formatTimeType. doSave and doUpdate persist a message and pass it to
 * ExpressManager.send when its OUTBOX_TYPE is "OUTBOX"; doUpdate saves an already sent message
 * again as a new record under a fresh key. doRead records the current reader on the sending outbox
 * row when a receipt was requested, then hands over to the inherited update.
 */
package com.je.express.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.express.service.ExpressManager;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 站内信控制器类，定义url
 *
 */
@Controller
@RequestMapping(value = "/je/express/express")
public class ExpressController extends AbstractDynaController {

	@Autowired
	private ExpressManager expressManager;

	@RequestMapping(value = "/load", method = RequestMethod.POST, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	@Override
	public void load(MethodArgument param) {
		// 排序字段
		String sort = param.getSort();
		// 查询框
		DynaBean dynaBean = param.getDynaBean();
		// 默认排序
		String orderSql = param.getOrderSql();
		// 分页开始位置
		int start = param.getStart();
		// 每页显示数量
		int limit = param.getLimit();
		// 获取TABLECODE
		String tableCode = param.getTableCode();

		// An order built from the client's sort, which is also given the two group field names,
		// wins; otherwise the function's default order is used.
		String order = dynaBeanTemplate.buildSortOrder(sort,
				"INBOX_GROUP,OUTBOX_GROUP");
		if (StringUtil.isNotEmpty(order)) {
			dynaBean.set("$ORDER$", order);
		} else {
			dynaBean.set("$ORDER$", orderSql);
		}

		ArrayList<DynaBean> list;
		// A limit of -1 loads every matching row without paging.
		if (limit == -1) {
			list = serviceTemplate.selectList(dynaBean);
		} else {
			list = serviceTemplate.selectList(dynaBean,
					start, limit);
		}

		// The date used for grouping is the outbox send time by default, the inbox send time for
		// JE_SYS_INBOX, and the creation time when the default order string is exactly " ORDER BY
		// SY_CREATETIME DESC".
		String dateFieldCode = "OUTBOX_SENDTIME";
		String groupFieldCode = "OUTBOX_GROUP";
		if ("JE_SYS_INBOX".equals(tableCode)) {
			dateFieldCode = "INBOX_SENDTIME";
			groupFieldCode = "INBOX_GROUP";
		} else if (" ORDER BY SY_CREATETIME DESC".equals(orderSql)) {
			dateFieldCode = "SY_CREATETIME";
		}

		String nowDateStr = DateUtils.formatDate(new Date());
		// Today is formatted and parsed back with the day-only pattern, so nowDate carries no time
		// of day, matching the zeroed send dates in formatTimeType.
		Date nowDate = DateUtils.getDate(nowDateStr, "yyyy-MM-dd");
		for (DynaBean bean : list) {
			formatTimeType(bean, nowDate, dateFieldCode, groupFieldCode);
		}

		// The total row count for the paging JSON is read from the $A_COUNT$ entry of the query
		// bean.
		Long count = dynaBean.getLong("$A_COUNT$");
		String strData = jsonBuilder.buildListPageJson(count, list, true);
		toWrite(strData, param.getRequest(), param.getResponse());
	}

	@RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	@Override
	public void doSave(MethodArgument param) {
		DynaBean dynaBean = param.getDynaBean();

		String batchFilesFields = param.getBatchFilesFields();
		String funcCode = param.getFuncCode();

		HttpServletRequest request = param.getRequest();
		// 创建人、创建时间等信息
		serviceTemplate.buildModelCreateInfo(dynaBean);
		// 保存上传组件信息。
		if (StringUtil.isNotEmpty(batchFilesFields)) {
			dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields,
					funcCode, true, request);
		}
		// The message is saved before it is sent, so send receives the persisted bean.
		dynaBean = dynaBeanTemplate.doSave(dynaBean);

		if ("OUTBOX".equals(dynaBean.getStr("OUTBOX_TYPE"))) {
			// 清除文档信息后发送
			dynaBean.set("$DOC_INFO$", null);
			dynaBean = expressManager.send(dynaBean, false);
		}

		String ckeditorFields = request.getParameter("ckeditorFields");
		// Fields named in ckeditorFields are removed from the bean before it is written back, so
		// their content is left out of the JSON response.
		if (StringUtil.isNotEmpty(ckeditorFields)) {
			String[] fields = ckeditorFields.split(",");
			for (String f : fields) {
				dynaBean.remove(f);
			}
		}
		String strData = jsonBuilder.toJson(dynaBean);
		toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(),
				param.getResponse());
	}

	@RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	@Override
	public void doUpdate(MethodArgument param) {
		DynaBean dynaBean = param.getDynaBean();

		String batchFilesFields = param.getBatchFilesFields();
		String funcCode = param.getFuncCode();
		String tableCode = param.getTableCode();

		HttpServletRequest request = param.getRequest();
		// 修改数据信息内容(草稿状态，以及站内信状态)
		DynaBean oldBean = serviceTemplate.selectOneByPk(tableCode,
				dynaBean.getPkValue());

		// Only when both the stored row and the submitted row are of outbox type is the message
		// saved as a new record and sent again; drafts and other cases are updated in place in the
		// else branch.
		if ("OUTBOX".equals(oldBean.getStr("OUTBOX_TYPE"))
				&& "OUTBOX".equals(dynaBean.getStr("OUTBOX_TYPE"))) {
			// 已发送的站内信以新主键重新保存并发送
			List<DynaBean> docInfo = (List<DynaBean>) dynaBean.get("$DOC_INFO$");

			// 有文档信息时改用新主键，否则拷贝原附件
			String uuid = JEUUID.uuid();
			// Without submitted document info, the old record's OUTBOX_FILES attachments are
			// copied under the new uuid; with it, each document is re-pointed at the new uuid
			// instead.
			if (null == docInfo || 0 == docInfo.size()) {
				if (StringUtil.isNotEmpty(oldBean.getStr("OUTBOX_FILES"))) {
					String fieldValue = documentManager.doCopyDocument(
							oldBean, "OUTBOX_FILES", "JE_SYS_OUTBOX",
							"JE_SYS_OUTBOX", "OUTBOX_FILES", uuid);
					dynaBean.set("OUTBOX_FILES", fieldValue);
				}
			} else {
				for (DynaBean doc : docInfo) {
					doc.set("DOCUMENT_PKVALUE", uuid);
				}
				dynaBean.set("$DOC_INFO$", docInfo);
			}
			// Replacing the primary key makes doSave write a new row and leaves the previously
			// sent row as it was.
			dynaBean.set("JE_SYS_OUTBOX_ID", uuid);

			if (StringUtil.isNotEmpty(dynaBean.getStr("OUTBOX_DFJ"))) {
				// OUTBOX_DFJ holds a JSON array of file objects; each id is blanked, so
				// "[{\"id\":\"a1\"}]" becomes "[{\"id\":\"\"}]" and the entries no longer refer to
				// the old record's files.
				JSONArray fileArrays = JSONArray.fromObject(dynaBean
						.getStr("OUTBOX_DFJ"));
				JSONObject fileObj = null;
				for (Integer i = 0; i < fileArrays.size(); i++) {
					fileObj = fileArrays.getJSONObject(i);
					fileObj.put("id", "");
				}
				dynaBean.set("OUTBOX_DFJ", fileArrays.toString());
			}

			if (StringUtil.isNotEmpty(batchFilesFields)) {
				// 保存上传组件信息。
				dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields,
						funcCode, false, request);
			}

			dynaBean = dynaBeanTemplate.doSave(dynaBean);
			dynaBean.set("$DOC_INFO$", null);
			dynaBean = expressManager.send(dynaBean, false);
		} else {
			serviceTemplate.buildModelModifyInfo(dynaBean);
			if (StringUtil.isNotEmpty(batchFilesFields)) {
				// 保存上传组件信息。
				dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields,
						funcCode, false, request);
			}
			// The in-place path updates the existing row; a draft whose OUTBOX_TYPE is now
			// "OUTBOX" is sent after the update.
			dynaBean = serviceTemplate.update(dynaBean);

			dynaBean.set("$DOC_INFO$", null);

			if ("OUTBOX".equals(dynaBean.getStr("OUTBOX_TYPE"))) {
				dynaBean = expressManager.send(dynaBean, false);
			}

			// When upload fields were submitted, the row is read back from the database so the
			// response reflects the stored upload values.
			if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
				dynaBean = serviceTemplate.selectOneByPk(tableCode,
						dynaBean.getPkValue());
			}

		}
		String ckeditorFields = request.getParameter("ckeditorFields");
		if (StringUtil.isNotEmpty(ckeditorFields)) {
			String[] fields = ckeditorFields.split(",");
			for (String f : fields) {
				dynaBean.remove(f);
			}
		}
		String strData = jsonBuilder.toJson(dynaBean);
		toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(),
				param.getResponse());
	}

	/**
	 * 对站内信进行阅读
	 *
	 */
	@RequestMapping(value = "/doRead", method = RequestMethod.POST, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public void doRead(MethodArgument param) {
		DynaBean dynaBean = param.getDynaBean();

		// 需要回执时，在发件箱中记录当前用户为已阅
		String sfHz = dynaBean.getStr("INBOX_SFHZ");
		// INBOX_SFHZ "1" marks a message that asks for a read receipt; the inbox row must also
		// link to its outbox row.
		if ("1".equals(sfHz)
				&& StringUtil.isNotEmpty(dynaBean.getStr("INBOX_OUTBOX_ID"))) {
			EndUser currentUser = SecurityUserHolder.getCurrentUser();
			DynaBean outBox = serviceTemplate.selectOneByPk("JE_SYS_OUTBOX",
					dynaBean.getStr("INBOX_OUTBOX_ID"));
			if (StringUtil.isNotEmpty(outBox.getStr("OUTBOX_YYRID"))) {
				// OUTBOX_YYRID is a comma-separated list of reader ids, and a user already in it
				// is not added twice; with "u1" stored, reader u2 gives "u1,u2", and OUTBOX_YYR
				// gains ",name(yyyy-MM-dd HH)".
				if (!ArrayUtils.contains(
						outBox.getStr("OUTBOX_YYRID").split(","),
						currentUser.getUserId())) {
					outBox.set("OUTBOX_YYRID", outBox.getStr("OUTBOX_YYRID")
							+ "," + currentUser.getUserId());
					outBox.set("OUTBOX_YYR", outBox.getStr("OUTBOX_YYR") + ","
							+ currentUser.getUsername() + "("
							+ DateUtils.formatDate(new Date(), "yyyy-MM-dd HH")
							+ ")");
					serviceTemplate.update(outBox);
				}
			} else {
				// The first reader starts both lists without a leading comma.
				outBox.set("OUTBOX_YYRID", currentUser.getUserId());
				outBox.set("OUTBOX_YYR", currentUser.getUsername() + "("
						+ DateUtils.formatDate(new Date(), "yyyy-MM-dd HH")
						+ ")");
				serviceTemplate.update(outBox);
			}
		}
		// super.doUpdate runs the inherited update, not the resend logic of this class's doUpdate.
		super.doUpdate(param);
	}

	private void formatTimeType(DynaBean bean, Date nowDate,
			String dateFieldCode, String groupFieldCode) {
		String sendDateStr = bean.getStr(dateFieldCode);
		if (StringUtil.isNotEmpty(sendDateStr)) {
			// The send time is parsed with seconds, then hours, minutes and seconds are zeroed so
			// only the calendar day counts; a message sent yesterday at 23:10 becomes yesterday
			// 00:00, daysBetweenDate returns 1 and the label is 昨天.
			Date date = DateUtils.getDate(sendDateStr, "yyyy-MM-dd HH:mm:ss");
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			if (DateUtils.daysBetweenDate(date, nowDate) == 0) {
				bean.set(groupFieldCode, "今天");
			} else if (DateUtils.daysBetweenDate(date, nowDate) == 1) {
				bean.set(groupFieldCode, "昨天");
			} else {
				// Any other day difference, and an empty date field, gives the label 更早.
				bean.set(groupFieldCode, "更早");
			}
		} else {
			bean.set(groupFieldCode, "更早");
		}
	}
}
