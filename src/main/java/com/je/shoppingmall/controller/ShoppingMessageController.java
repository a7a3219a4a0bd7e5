/*
 * Spring MVC controller that sends in-site messages and SMS notes through PcMessageManager, and
 * its endpoints write no response body. sendProductExpirationMsg scans tenant-product records and
 * notifies each tenant's administrator on certain remaining-day counts. The contract and invoice
 * application endpoints notify the operations users resolved by setDevOpsInfo. The delivery
 * endpoints look up an invoice or contract by the number in the request and notify that record's
 * tenant administrator.
 */
package com.je.shoppingmall.controller;

import com.google.common.collect.Lists;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.PcMessageManager;
import com.je.message.vo.NoteMsgVo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("shoppingmaillMessageController")
@RequestMapping("/je/shoppingmall/message")
public class ShoppingMessageController extends AbstractDynaController {
	
	@Autowired
	UserManager userManager;
	
	@Autowired
	PcMessageManager pcMessageManager;
	
	@RequestMapping(value = { "/sendProductExpirationMsg" }, method = { RequestMethod.POST },produces = "application/json; charset=utf-8")
    @ResponseBody
    public  void  sendProductExpirationMsg(MethodArgument param){
		//获取关联了租户和产品的租户产品数据
		List<DynaBean> tenantAndProducts = serviceTemplate.selectList("JE_SAAS_CPYH", " AND JE_SAAS_YH_ID != '' " +
				" AND JE_SAAS_CP_ID != '' " +
				" AND JE_SAAS_YH_ID is not null " +
				" AND JE_SAAS_CP_ID is not null" +
				" AND CPYH_DQLX_CODE = '01' AND CPYH_AZZT_CODE = '1'");
		for(DynaBean tenantAndProduct:tenantAndProducts){
			String tenantId = tenantAndProduct.getStr("JE_SAAS_YH_ID");
			String productId = tenantAndProduct.getStr("JE_SAAS_CP_ID");
			DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH",tenantId);
			DynaBean productModel = serviceTemplate.selectOneByPk("JE_SAAS_CP",productId);
			//向租户发送消息
			String adminId = tenantModel.getStr("YH_GLYID");
			// Tenants with no administrator id are skipped, so no message is sent for their
			// products.
			if(StringUtils.isEmpty(adminId)){
				continue;
			}
			// The phone number here comes from the PHONE column, while the other endpoints read
			// BACKUSERCODE.
			String adminPhoneNo = userManager.getUserById(adminId).getStr("PHONE");
			String userId = adminId, productName = productModel.getStr("CP_MC");
			Date productEndDate = DateUtils.getDate(tenantAndProduct.getStr("CPYH_DQSJ"));
			//计算过期剩余时间
			Date currentDate = new Date();
			// Today's date has its time cleared, so the difference is measured from today's
			// midnight.
			currentDate = DateUtils.clearTime(currentDate);
			long duration = productEndDate.getTime() - currentDate.getTime();
			// Formatting with "d" yields whole days with the remainder dropped; e.g. an end 10
			// days and 12 hours after midnight gives 10.
			Long betweenDays = Long.parseLong(DurationFormatUtils.formatDuration(duration, "d"));

			String content = "您购买的产品"+productName +",截止至"+productEndDate+"过期，剩余使用天数"+betweenDays+"天，为了不影响正常使用，请及时续费";
			// Reminders go out only at exactly 30, 15, 7 or 3 days left, so days in between send
			// nothing and a repeat call on a matching day sends the reminder again.
			if(betweenDays == 30 || betweenDays == 15 || betweenDays == 7 || betweenDays == 3){
				// The administrator gets the same text both as an SMS note and as an in-site
				// message.
				NoteMsgVo msgVo = new NoteMsgVo(adminPhoneNo, content);
				pcMessageManager.sendNote(msgVo);
				pcMessageManager.sendUserMsg(userId, "已购产品即将到期提醒", content, "MSG", null);
			}
		}
	}

	@RequestMapping(value = { "/sendContractApplyMsg" }, method = { RequestMethod.POST },produces = "application/json; charset=utf-8")
	@ResponseBody
	public  void  sendContractApplyMsg(MethodArgument param){
		// The current user's company name and username are inserted into the application message.
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		String companyName = endUser.getZhMc();
		String userName = endUser.getUsername();
		String message = "【星河平台】["+"合同申请"+"]“"+companyName+"的系统管理"+userName+"发起了一条合同申请，请及时处理”。";
		String messageTitle = "【星河平台】["+"合同申请"+"]";
		Map devOpsInfo = setDevOpsInfo();
		List<String> devOpsIds = (List<String>)devOpsInfo.get("devOpsIds");
		List<String> devOpsPhoneNos = (List<String>)devOpsInfo.get("devOpsPhoneNos");
		//发站内消息
		for (String devOpsId : devOpsIds) {
			pcMessageManager.sendUserMsg(devOpsId, messageTitle, message, "MSG", null);
		}
		//发短信
		for (String devOpsPhoneNo : devOpsPhoneNos){
			NoteMsgVo msgVo = new NoteMsgVo(devOpsPhoneNo,message);
			pcMessageManager.sendNote(msgVo);
		}
	}

	/**
	 * Returns a map holding two lists under devOpsIds and devOpsPhoneNos. The lists are put into
	 * the map before they are filled, so the entries added below show up through the map.
	 */
	private Map setDevOpsInfo(){
		Map resultMap = new HashMap();
		List<String> devOpsIds = Lists.newArrayList();
		List<String> devOpsPhoneNos = Lists.newArrayList();
		resultMap.put("devOpsIds", devOpsIds);
		resultMap.put("devOpsPhoneNos", devOpsPhoneNos);
		//获取运维用户id
		String devopsVar = WebUtils.getSysVar("JE_CORE_DEVOPSUSERIDS");
		if (StringUtil.isNotEmpty(devopsVar)) {
			// The system variable is split on commas without trimming; e.g. "a,b" gives ids a and
			// b and then one phone number per id in the same order.
			devOpsIds.addAll(Arrays.asList(devopsVar.split(",")));
			for (String devOpsId : devOpsIds) {
				//获取用户手机号
				DynaBean devOpsUser = userManager.getUserById(devOpsId);
				String devOpsPhoneNo = devOpsUser.getStr("BACKUSERCODE");
				devOpsPhoneNos.add(devOpsPhoneNo);
			}
		}else{//默认设置
			// When the variable is empty, one hard-coded user id and one hard-coded phone number
			// are used instead.
			devOpsIds.add("gFPvaZbdFK4w1jilucA");
			devOpsPhoneNos.add("13900000000");
		}
		return resultMap;
	}

	@RequestMapping(value = { "/sendInvoiceApplyMsg" }, method = { RequestMethod.POST },produces = "application/json; charset=utf-8")
	@ResponseBody
	public  void  sendInvoiceApplyMsg(MethodArgument param){
		EndUser endUser = SecurityUserHolder.getCurrentUser();
		String companyName = endUser.getZhMc();
		String userName = endUser.getUsername();
		String message = "【星河平台】["+"发票申请"+"]“"+companyName+"的系统管理"+userName+"发起了一条发票申请，请及时处理”。";
		String messageTitle = "【星河平台】["+"发票申请"+"]";
		Map devOpsInfo = setDevOpsInfo();
		List<String> devOpsIds = (List<String>)devOpsInfo.get("devOpsIds");
		List<String> devOpsPhoneNos = (List<String>)devOpsInfo.get("devOpsPhoneNos");
		//发站内消息
		for (String devOpsId : devOpsIds) {
			pcMessageManager.sendUserMsg(devOpsId, messageTitle, message, "MSG", null);
		}
		//发短信
		for (String devOpsPhoneNo : devOpsPhoneNos){
			NoteMsgVo msgVo = new NoteMsgVo(devOpsPhoneNo,message);
			pcMessageManager.sendNote(msgVo);
		}
	}

	@RequestMapping(value = { "/sendInvoiceDeliveredMsg" }, method = { RequestMethod.POST },produces = "application/json; charset=utf-8")
	@ResponseBody
	public  void  sendInvoiceDeliveredMsg(MethodArgument param){
		String invoiceNo = param.getRequest().getParameter("invoiceNo");
		// The invoice number is escaped with StringUtil.escapeSql before it goes into the filter,
		// and when no invoice matches the method returns without sending anything.
		DynaBean invoiceModel = serviceTemplate.selectOne("JE_SAAS_FPGL"," AND FPGL_FPBH = '"+StringUtil.escapeSql(invoiceNo)+"'");
		if(invoiceModel == null){
			return;
		}
		String messageTitle = "【星河平台】["+"发票已寄出"+"]";
		String deliveryNo = invoiceModel.getStr("FPGL_KDDH");
		String message = "【星河平台】["+"发票已寄出"+"]您申请的发票，已由远航科技寄出，快递单号"+deliveryNo+",请注意签收";
		// The invoice's tenant is read from SY_ZHID, whereas contracts carry it in JE_SAAS_YH_ID.
		String tenantId = invoiceModel.getStr("SY_ZHID");
		DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH",tenantId);
		//向租户管理员发送短信
		String adminId = tenantModel.getStr("YH_GLYID");
		String adminPhoneNo = userManager.getUserById(adminId).getStr("BACKUSERCODE");
		// The tenant administrator receives the same text both as an in-site message and as an SMS
		// note.
		pcMessageManager.sendUserMsg(adminId, messageTitle, message, "MSG", null);
		NoteMsgVo msgVo = new NoteMsgVo(adminPhoneNo, message);
		pcMessageManager.sendNote(msgVo);
	}

	@RequestMapping(value = { "/sendContractDeliveredMsg" }, method = { RequestMethod.POST },produces = "application/json; charset=utf-8")
	@ResponseBody
	public  void  sendContractDeliveredMsg(MethodArgument param){
		String contractNo = param.getRequest().getParameter("contractNo");
		// This follows the invoice flow: the contract number is escaped, and a missing contract
		// ends the call silently.
		DynaBean contractModel = serviceTemplate.selectOne("JE_SAAS_CONTRACT"," AND CONTRACT_HTBH = '"+StringUtil.escapeSql(contractNo)+"'");
		if(contractModel == null){
			return;
		}
		String messageTitle = "【星河平台】["+"合同已寄出"+"]";
		String deliveryNo = contractModel.getStr("CONTRACT_KDBH");
		String message = "【星河平台】["+"合同已寄出"+"]您申请的合同，已由远航科技寄出，快递单号"+deliveryNo+",请注意签收";
		String tenantId = contractModel.getStr("JE_SAAS_YH_ID");
		DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH",tenantId);
		//向租户管理员发送短信
		String adminId = tenantModel.getStr("YH_GLYID");
		String adminPhoneNo = userManager.getUserById(adminId).getStr("BACKUSERCODE");
		pcMessageManager.sendUserMsg(adminId, messageTitle, message, "MSG", null);
		NoteMsgVo msgVo = new NoteMsgVo(adminPhoneNo, message);
		pcMessageManager.sendNote(msgVo);
	}
}
