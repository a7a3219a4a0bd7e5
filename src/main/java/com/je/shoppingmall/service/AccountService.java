/*
 * Manages a tenant's prepaid account and the recharges into it, working on the JE_PAY_ACCOUNT row
 * and the JE_ACCOUNT_DETAIL log rows. Freeze, unfreeze, transfer and addBalance each read the
 * account, check the amount, then run an UPDATE whose WHERE clause repeats the values just read
 * plus ACCOUNT_VERSION. A concurrent change therefore makes the update match no row, and the
 * method throws an AccountException with a numeric code. A recharge runs in three steps:
 * unifiedOrderByAli or unifiedOrderByWechat inserts a detail row with RECHARGE_STATUS '10' keyed
 * by a serial number, the gateway calls back, and the matching callback verifies the request and
 * moves the row to '20' and credits the balance, or to '30' through payFail. SMS verification
 * codes for balance payments are stored in JE_CORE_RANDOMNUM and checked against the current user
 * and order number.
 */
package com.je.shoppingmall.service;

import com.alipay.config.AlipayConfig;
import com.alipay.util.AlipayNotify;
import com.alipay.util.AlipaySubmit;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.FileOperate;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.MathExtend;
import com.je.core.util.QRCodeEntity;
import com.je.core.util.QRCodeUtil;
import com.je.core.util.RandomUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.message.service.DwrManager;
import com.je.message.service.NoteManager;
import com.je.pay.WxPayNotify;
import com.je.pay.vo.Pay;
import com.je.rbac.model.EndUser;
import com.je.shoppingmall.RechargeTypeEnum;
import com.je.shoppingmall.exception.AccountException;
import com.je.shoppingmall.exception.PayException;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

@Service
public class AccountService {
	protected final Logger log = LoggerFactory.getLogger(AccountService.class);
	@Autowired
	protected PCServiceTemplate pcServiceTemplate;
	@Autowired
	protected PCDynaServiceTemplate serviceTemplate;
	@Autowired
	NoteManager noteManager;
	@Autowired
	BillService billService;
	@Autowired
	DwrManager dwrManager;
	
	/**
	 * Looks up the account of the current user's tenant (zhId), creating one on first access.
	 * Recharges, and addBalance(double), depend on this method to find their account.
	 */
	public DynaBean getAccountInfo() {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String zhId = currentUser.getZhId();
		boolean isAdmin = currentUser.getSaasAdmin();
		DynaBean accountInfo = serviceTemplate.selectOne("JE_PAY_ACCOUNT", " AND JE_SAAS_YH_ID = '" 
				+ zhId + "'");
		// Only a SaaS admin with a tenant id triggers creation; any other user without an account
		// gets null back, and callers that go on to read fields from it will fail.
		if(accountInfo == null && StringUtil.isNotEmpty(zhId) && isAdmin) {
			DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH", zhId);
			accountInfo = initAccount(tenantModel);	
		}
		return accountInfo;
	}
	
	/**
	 * Plain lookup by tenant id with no creation step, so a tenant without an account yields null.
	 */
	public DynaBean getAccountInfo(String tenantId) {
		DynaBean accountInfo = serviceTemplate.selectOne("JE_PAY_ACCOUNT", " AND JE_SAAS_YH_ID = '" 
				+ tenantId + "'");
		return accountInfo;
	}
	
	/**
	 * 冻结账户资金并且记录明细
	 * @param amount
	 * @param orderInfo
	 * @return 成功时返回500，失败时抛出异常
	 */
	public String frozenAccount(double amount,DynaBean orderInfo) throws AccountException {
		String accountId = orderInfo.getStr("JE_PAY_ACCOUNT_ID");
		DynaBean accountInfo = serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT",accountId);
		String resultCode = "";
		String userId = orderInfo.getStr("SY_CREATEUSERID");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		double currentFrozenAmount = accountInfo.getDouble("ACCOUNT_AMOUNT");
		double currentBalance = accountInfo.getDouble("ACCOUNT_BALANCE");		
		// ACCOUNT_AMOUNT on the account row holds the frozen total, so the spendable amount is
		// balance minus frozen: balance 100 and frozen 30 give 70, so freezing 50 passes and
		// freezing 80 fails with 608.
		double availableAmount = currentBalance - currentFrozenAmount;
		String orderId = orderInfo.getStr("JE_PAY_ORDER_ID");
		// A freeze detail (operation code '1') already on this order means the order was frozen
		// before, so a second freeze is rejected with 602 before any check on the amount.
		long countResult = serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", " AND JE_PAY_ORDER_ID = '" + orderId 
				+ "' AND OPERATION_TYPE_CODE = '1'");
		if(countResult > 0) {
			resultCode = "602";
			throw new AccountException("冻结操作失败,每个订单只能有一条冻结记录。",resultCode);
		}
		if(availableAmount >= amount) {
			// The detail row is inserted before the account update, so it is written even when the
			// update below then matches no row and 601 is thrown.
			DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
			HashMap<String, Object> accountDetailProperties = new HashMap<>();
			accountDetailProperties.put("OPERATION_TYPE_NAME", "冻结");
			accountDetailProperties.put("OPERATION_TYPE_CODE", "1");
			accountDetailProperties.put("ACCOUNT_AMOUNT", amount);
			accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
			accountDetailProperties.put("JE_PAY_ORDER_ID", orderId);
			accountDetailProperties.put("DETAIL_CZRYID", userId);
			accountDetailVo.setBeanValues(accountDetailProperties);
			accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
			serviceTemplate.buildModelCreateInfo(accountDetailVo);
			serviceTemplate.insert(accountDetailVo);
			
			// Optimistic update that sets the new frozen total (30 + 50 = 80 in the example) and
			// bumps the version. It matches only if frozen amount, balance and version still equal
			// the values read above.
			String updateSql = "update JE_PAY_ACCOUNT account set account.ACCOUNT_AMOUNT = " 
			+ (currentFrozenAmount + amount) + " ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1) where account.ACCOUNT_AMOUNT = " 
			+ currentFrozenAmount + " and account.ACCOUNT_VERSION = " + accountVersion + " and account.ACCOUNT_BALANCE = " + currentBalance 
			+ " and account.JE_PAY_ACCOUNT_ID = '" + accountId + "'"; 
			long effectCount = pcServiceTemplate.executeSql(updateSql);
			// Zero affected rows means another writer changed the account between the read and
			// this update.
			if(effectCount > 0) {
				resultCode = "500";
				return resultCode;
			}else{
				resultCode ="601";
				throw new AccountException("冻结操作失败,账户当前冻结金额已变动。",resultCode);
			}
		}else {
			resultCode = "608";
			throw new AccountException("冻结操作失败,本次申请冻结金额大于当前账户可使用的余额。",resultCode);
		}

	}
	
	/**
	 * 解冻账户资金并且记录明细
	 * @param orderInfo
	 * @return 成功时返回500，失败时抛出异常
	 */
	public String unfreezeAccount(DynaBean orderInfo)throws AccountException{
		String accountId = orderInfo.getStr("JE_PAY_ACCOUNT_ID");
		DynaBean accountInfo = serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT",accountId);
		String resultCode = "";
		String userId = orderInfo.getStr("SY_CREATEUSERID");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		double currentFrozenAmount = accountInfo.getDouble("ACCOUNT_AMOUNT");		
		String orderId = orderInfo.getStr("JE_PAY_ORDER_ID");
		// Unfreezes exactly the amount on the order's freeze record (operation code '1') rather
		// than taking an amount from the caller, so the unfreeze mirrors the earlier freeze.
		DynaBean frozenRecord = serviceTemplate.selectOne("JE_ACCOUNT_DETAIL", 
				" AND JE_PAY_ORDER_ID = '" + orderInfo.getStr("JE_PAY_ORDER_ID")
			    + "' AND OPERATION_TYPE_CODE = '1' ");
		double frozenAmount = frozenRecord.getDouble("ACCOUNT_AMOUNT");
		// Rejected with 607 when the account's frozen total is now smaller than what this order
		// froze.
		if(currentFrozenAmount >= frozenAmount) {
			DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
			HashMap<String, Object> accountDetailProperties = new HashMap<>();
			accountDetailProperties.put("OPERATION_TYPE_NAME", "解冻");
			accountDetailProperties.put("OPERATION_TYPE_CODE", "2");
			accountDetailProperties.put("ACCOUNT_AMOUNT", frozenAmount);
			accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
			accountDetailProperties.put("JE_PAY_ORDER_ID", orderId);
			accountDetailProperties.put("DETAIL_CZRYID", userId);
			accountDetailVo.setBeanValues(accountDetailProperties);
			accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
			serviceTemplate.buildModelCreateInfo(accountDetailVo);
			serviceTemplate.insert(accountDetailVo);
			
			// Subtracts the order's frozen amount from the frozen total under the same version
			// check; unlike freeze, the balance is not part of the WHERE clause.
			String updateSql = "update JE_PAY_ACCOUNT account set account.ACCOUNT_AMOUNT = " 
			+ (currentFrozenAmount - frozenAmount) + " ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1) where account.ACCOUNT_AMOUNT = " 
			+ currentFrozenAmount + " and account.ACCOUNT_VERSION = " + accountVersion
			+ " and account.JE_PAY_ACCOUNT_ID = '" + accountId + "'"; 
			long effectCount = pcServiceTemplate.executeSql(updateSql);
			if(effectCount > 0) {
				resultCode = "500";
				return resultCode;
			}else{
				resultCode ="603";
				throw new AccountException("解冻操作失败,账户结金额已变动。",resultCode);
			}
		}else {
			resultCode = "607";
			throw new AccountException("解冻操作失败，解冻金额大于账户当前冻结金额",resultCode);
		}


		}
	

	/**
	 * Deducts amount from ACCOUNT_BALANCE and writes a detail row with operation code '3', leaving
	 * the frozen total untouched. With balance 100 and frozen 30, a transfer of 60 passes and
	 * leaves balance 40. Unlike freeze, nothing here stops the same order from being transferred
	 * twice.
	 */
	public String transferAccount(double amount,DynaBean orderInfo) throws AccountException {
		String accountId = orderInfo.getStr("JE_PAY_ACCOUNT_ID");
		DynaBean accountInfo = serviceTemplate.selectOneByPk("JE_PAY_ACCOUNT",accountId);
		String resultCode = "";
		String userId = orderInfo.getStr("SY_CREATEUSERID");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		double currentBalance = accountInfo.getDouble("ACCOUNT_BALANCE");		
		double frozenAmount = accountInfo.getDouble("ACCOUNT_AMOUNT");
		double availableAmount = currentBalance - frozenAmount;
		String orderId = orderInfo.getStr("JE_PAY_ORDER_ID");
		if(availableAmount >= amount) {
			DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
			HashMap<String, Object> accountDetailProperties = new HashMap<>();
			accountDetailProperties.put("OPERATION_TYPE_NAME", "划账");
			accountDetailProperties.put("OPERATION_TYPE_CODE", "3");
			accountDetailProperties.put("ACCOUNT_AMOUNT", amount);
			accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
			accountDetailProperties.put("JE_PAY_ORDER_ID", orderId);
			accountDetailProperties.put("DETAIL_CZRYID", userId);
			accountDetailVo.setBeanValues(accountDetailProperties);
			accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
			serviceTemplate.buildModelCreateInfo(accountDetailVo);
			serviceTemplate.insert(accountDetailVo);
			
			// The WHERE clause repeats balance, frozen total and version, so any change since the
			// read gives zero rows and code 604.
			String updateSql = "update JE_PAY_ACCOUNT account set account.ACCOUNT_BALANCE = " 
			+ (currentBalance - amount) + " ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1) where account.ACCOUNT_BALANCE = " 
			+ currentBalance + " and account.ACCOUNT_AMOUNT = " + frozenAmount + " and account.ACCOUNT_VERSION = " + accountVersion
			+ " and account.JE_PAY_ACCOUNT_ID = '" + accountId + "'"; 
			long effectCount = pcServiceTemplate.executeSql(updateSql);
			if(effectCount > 0) {
				resultCode = "500";
				return resultCode;
			}else{
				resultCode ="604";
				throw new AccountException("划账操作失败,账户余额已变动。",resultCode);
			}
		}else {
			resultCode = "605";
			throw new AccountException("划账失败，账户可用余额已不足以支付本次订单的金额。",resultCode);

		}

	}
	
	/**
	 * Starts an Alipay recharge: payBefore inserts the pending detail row, then the request
	 * parameters are built and turned into an HTML form. That form and the detail bean go back to
	 * the caller; the balance is only credited later, in payByAliCallback.
	 */
	public Map<String, Object> unifiedOrderByAli(double amount, String rechargeTypeCode){
		Map<String, Object> resultMap = new HashMap<>();
		DynaBean accountDetail = payBefore(amount, rechargeTypeCode);
		//支付回调地址
		String notifyUrl="http://"+WebUtils.getSysVar("WX_PAY_PC_SYS_URL")+"/je/shoppingmall/bill/rechargeCallbackByAli";
		//支付成功跳转地址
		String returnUrl="http://"+WebUtils.getSysVar("WX_PAY_PC_SYS_URL")+"/JE/resource/wx/paySuccess.jsp";
		//商品名称
		String orderItemNames="蜗牛商城-蜗牛余额充值";
		//初始化阿里支付配置信息
		if(!AlipayConfig.init) {
			// AlipayConfig's static fields are filled on first use; the flag check keeps later
			// calls from loading them again.
			AlipayConfig.init();
		}
		//设置订单过期时间
		String timeOut = "30m";
		Map<String,String> sParaTemp = new HashMap<>();
	    sParaTemp.put("service", AlipayConfig.service);
	    sParaTemp.put("partner", AlipayConfig.partner);
	    sParaTemp.put("seller_id", AlipayConfig.seller_id);
	    sParaTemp.put("_input_charset", AlipayConfig.input_charset);
	    sParaTemp.put("payment_type", AlipayConfig.payment_type);
	    sParaTemp.put("notify_url", notifyUrl);
	    sParaTemp.put("return_url", returnUrl);
	    sParaTemp.put("anti_phishing_key", AlipayConfig.anti_phishing_key);
	    sParaTemp.put("exter_invoke_ip", AlipayConfig.exter_invoke_ip);
	    // The serial number sent as out_trade_no is the key payByAliCallback uses to find the
	    // pending detail row again.
	    sParaTemp.put("out_trade_no", accountDetail.getStr("SERIAL_NO")); //商户网站订单
	    sParaTemp.put("subject", orderItemNames);
	    // Sends the amount stored on the detail row, in the same unit that payByAliCallback later
	    // compares exactly against total_fee.
	    sParaTemp.put("total_fee", accountDetail.getDouble("ACCOUNT_AMOUNT",0.0)+"");
	    // it_b_pay carries the "30m" window, the same thirty minutes the WeChat path sets as an
	    // absolute time.
	    sParaTemp.put("it_b_pay", timeOut);
	    sParaTemp.put("body", orderItemNames);
	    // AlipaySubmit builds the form from these parameters, submitted with "get" and labelled
	    // with the given button text.
	    String sHtmlText = AlipaySubmit.buildRequest(sParaTemp,"get","确认");  
		resultMap.put("sHtmlText", sHtmlText);
		resultMap.put("accountDetail", accountDetail);
		return resultMap;
	}

	
	/**
	 * Handles Alipay's asynchronous notice. It answers "success" only after the pending row has
	 * been settled; every check that fails returns "fail". The checks run in order: signature,
	 * trade status, pending row, amount, duplicate trade number.
	 */
	public String payByAliCallback(Map requestParams) {
		String successResult = "success";
		String failResult = "fail";
		Map<String, String> params = new HashMap<>();
		Iterator iter = requestParams.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			String[] values = (String[]) requestParams.get(name);
			String valueStr = "";
			// Joins multi-valued parameters with commas, e.g. ["a","b"] becomes "a,b", so each
			// name maps to a single string for signature checking.
			for (int i = 0; i < values.length; i++) {
				valueStr = (i == values.length - 1) ? valueStr + values[i]
						: valueStr + values[i] + ",";
			}
			log.info("购买产品，支付宝回调输出key:"+name+",value:"+valueStr);
			params.put(name, valueStr);
		}
		// An unverified notice is only logged; no detail row is touched.
		if (!AlipayNotify.verify(params)) {
			log.error("支付宝充值回调验证未通过，流水号" + params.get("out_trade_no"));
			return failResult;
		}
		String trade_status = params.get("trade_status");
		// Both finished and success statuses count as paid; any other status falls through to
		// payFail, which with a null bindId only logs.
		if (trade_status.equals("TRADE_FINISHED")||trade_status.equals("TRADE_SUCCESS")) {
			String serialNo = params.get("out_trade_no");
			String trade_no = params.get("trade_no");
			// Only a row still in status '10' qualifies. A serial number that is already settled
			// or failed finds nothing and returns "fail".
			DynaBean accountDetail = serviceTemplate.selectOne("JE_ACCOUNT_DETAIL" , " AND SERIAL_NO = '" + escapeSqlValue(serialNo) 
					+ "' AND RECHARGE_STATUS ='10' order by SY_CREATETIME desc");
			if(accountDetail == null) {
				return failResult;
			}
			// The paid fee must equal the stored amount exactly as doubles, e.g. 50.0 against
			// 50.0; any difference rejects the notice without changing the row.
			double totalFee = Double.parseDouble(params.get("total_fee"));
			double accountTotalFee = accountDetail.getDouble("ACCOUNT_AMOUNT");
			if(accountTotalFee != totalFee) {
				return failResult;
			}
			// A row already bound to this serial number and trade number means the notice was
			// processed before.
			long finishedCount = serviceTemplate.selectCount("JE_ACCOUNT_DETAIL", " and SERIAL_NO = '" 
			+ escapeSqlValue(serialNo) + "' and bind_id = '"+ escapeSqlValue(trade_no) +"'");
			if(finishedCount > 0) {
				return failResult;
			}
			// An AccountException here comes from the balance update; payFail then marks the
			// serial number's rows as failed ('30') with the trade number attached.
			try {
				paySuccessCallback(accountDetail, trade_no);
				return successResult;
			} catch (AccountException e) {
				payFail(e.toString(), trade_no, serialNo, e);
				return failResult;
			}
		}else{
			payFail("支付宝支付回调失败，具体原因：" + requestParams.get("error_code"), null, null, null);
			return failResult;
		}
	}
	
	/**
	 * 将XML转为SortedMap
	 * @param doc
	 * @return
	 */
	public SortedMap<Object, Object> convertWeChatRequest(Document doc){
		// Copies each child element of the WeChat XML root into a TreeMap, so the keys come out in
		// sorted order for WxPayNotify.verify.
		SortedMap<Object, Object> packageParams = new TreeMap<>();
		Element root = doc.getRootElement();
	    List<Element> childElements = root.elements();
	    for (Element child : childElements) {
	    	String  k = child.getName();
	    	String v = child.getText();
	    	// Empty values and an element named "key" are left out of the map.
	    	if(null!= v&& !"".equals(v) && !"key".equals(k)) {
	    		packageParams.put(k, v);
	    	}
		}
		return packageParams;
	}
	
	/**
	 * Logs the failure and, only when bindId is given, marks every detail row with serialNo as
	 * status '30' with that bindId and an end time. With a null bindId, as in the signature and
	 * status failures, it only logs.
	 */
	public void payFail(String failMessae,String bindId,String serialNo,Exception e) {
		if(e != null) {
			e.printStackTrace();
			log.error(failMessae + "|" + e.toString(),e);
		}else{
			log.error(failMessae);
		}
		if(bindId != null) {
			pcServiceTemplate.executeSql(new StringBuilder()
					.append("update JE_ACCOUNT_DETAIL set BIND_ID = '")
					.append(escapeSqlValue(bindId)).append("',RECHARGE_STATUS = '")
					.append("30")
					.append("', DETAIL_END_TIME = '").append(DateUtils.formatDateTime(new Date()))
					.append("' where SERIAL_NO = '").append(escapeSqlValue(serialNo)).append("'").toString());
		}
	}
	
	/**
	 * Shared first step of both unified-order methods: the current user's account plus a new
	 * pending recharge row. Its SERIAL_NO links the gateway order to the callback.
	 */
	private DynaBean payBefore(double amount, String rechargeTypeCode) {
		DynaBean accountInfo = getAccountInfo();
		DynaBean accountDetail = addAccountRechargeDetail(amount, accountInfo, rechargeTypeCode);
		return accountDetail;
	}
	
	/**
	 * Settles a verified recharge. The row is first claimed by moving it from '10' to '20', then
	 * the balance is credited, then the user is notified.
	 */
	private void paySuccessCallback(DynaBean accountDetail,String bindId) throws AccountException {
		long claimCount = pcServiceTemplate.executeSql(new StringBuilder().append("update JE_ACCOUNT_DETAIL set BIND_ID = '")
				.append(escapeSqlValue(bindId)).append("',RECHARGE_STATUS = '")
				.append("20").append("',DETAIL_END_TIME = '")
				.append(DateUtils.formatDateTime(new Date())).append("' where SERIAL_NO = '")
				.append(accountDetail.getStr("SERIAL_NO"))
				.append("' and RECHARGE_STATUS = '10'").toString());
		// The claim's WHERE requires status '10'. If a second, concurrent callback for the same
		// serial number runs, its claim matches no row, and it returns quietly without crediting
		// twice.
		if(claimCount <= 0) {
			return;
		}
		String accountId = accountDetail.getStr("JE_PAY_ACCOUNT_ID");
		// Adds the amount inside the SQL expression, without a version condition, so concurrent
		// changes to the balance do not make this update fail. Zero rows here means the account id
		// matched nothing, and 606 is thrown.
		long effectCount = pcServiceTemplate.executeSql("update JE_PAY_ACCOUNT account set account.ACCOUNT_BALANCE = (account.ACCOUNT_BALANCE + "
				+ accountDetail.getDouble("ACCOUNT_AMOUNT") + ") ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1) where account.JE_PAY_ACCOUNT_ID = '"
				+ accountId + "'");
		if(effectCount <= 0) {
			throw new AccountException("充值失败，账户余额更新失败","606");
		}
		String userId = accountDetail.getStr("DETAIL_CZRYID");
		String serialNo = accountDetail.getStr("SERIAL_NO");
		// The pushed payload is JSON with the serial number and "success", sent to the user stored
		// on the detail row.
		String context = "{\"rechargeNo\":\"" + serialNo + "\",\"payResult\":\"success\"}";
		dwrManager.sendMsg(userId, "支付消息通知", context, "window.PAY_SUCCESS_RES_PAGE", "",false);
	}

	/**
	 * 转义拼接到SQL字符串中的值
	 * @param value
	 * @return
	 */
	private String escapeSqlValue(String value) {
		// Doubles backslashes and single quotes so the value stays inside its quoted SQL literal,
		// e.g. O'Neil becomes O''Neil; null passes through unchanged.
		if(value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Handles WeChat Pay's payment notice and returns the XML acknowledgement WeChat expects. The
	 * order of checks is: return and result codes, duplicate transaction, pending row, signature,
	 * amount in fen.
	 */
	public String payByWechatCallback(Document doc) {
		String successResult = "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>";
		String failResult = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[ERROR]]></return_msg></xml>";
		Element root = doc.getRootElement();
		String returnCode = root.element("return_code").getText();
		// Despite its name, returnMsg holds result_code, so both codes must be SUCCESS to proceed.
		String returnMsg = root.element("result_code").getText();
		if(returnCode.equals("SUCCESS") && returnMsg.equals("SUCCESS")) {
			String serialNo = root.elementText("out_trade_no");
			String transaction_id = root.elementText("transaction_id");
			// A row already bound to this serial number and transaction_id means the notice was
			// handled before.
			List<DynaBean> resultList = serviceTemplate.selectList("JE_ACCOUNT_DETAIL", " and SERIAL_NO = '" 
			+ escapeSqlValue(serialNo) + "' and BIND_ID = '"+ escapeSqlValue(transaction_id) +"'");
			if(resultList.size() > 0) {
				return failResult;
			}
			DynaBean accountDetail = serviceTemplate.selectOne("JE_ACCOUNT_DETAIL" , " AND SERIAL_NO = '" + escapeSqlValue(serialNo) 
					+ "' AND RECHARGE_STATUS ='10' order by SY_CREATETIME desc");
			if(accountDetail == null) {
				return failResult;
			}
			
			// The signature is checked over the sorted, filtered map from convertWeChatRequest,
			// after the database lookups.
			boolean checkSignResult = WxPayNotify.verify(convertWeChatRequest(doc));
			if(checkSignResult){
				try {
					double totalFee = Double.parseDouble(root.elementText("total_fee"));
					double accountTotalFee = accountDetail.getDouble("ACCOUNT_AMOUNT");
					// WeChat reports total_fee in fen, so the stored yuan amount is multiplied by
					// 100 and rounded with DecimalFormat("0"): 12.34 becomes 1234.
					double accountTotalFeeByFen = Double.parseDouble((new DecimalFormat("0").format(MathExtend.multiply(accountTotalFee,100.0))));
					if(accountTotalFeeByFen != totalFee) {
						return failResult;
					}
					paySuccessCallback(accountDetail, transaction_id);
					return successResult;
				} catch (AccountException e) {
					e.printStackTrace();
					log.error(e.toString());
					payFail(e.toString(), transaction_id, serialNo, e);
				}	
			}else{
				log.error("微信支付回调验签失败，");
				payFail("微信支付回调验签失败", null, null, null);
			}
		}else{
			payFail("微信支付回调失败，具体原因：" + returnMsg, null, null, null);
		}
		
		// Reached on any failed check and also after an AccountException, so WeChat receives FAIL
		// in all of these cases.
		return failResult;
	}

	/**
	 * Starts a WeChat recharge: it creates the pending row, places a unified order, and draws the
	 * returned code_url as a QR image for the user to scan. The balance is credited later, in
	 * payByWechatCallback.
	 */
	public Map<String, Object> unifiedOrderByWechat(double amount,String rechargeTypeCode) {
		Map<String,Object> resultMap = new HashMap<>();
		DynaBean accountDetail = payBefore(amount, rechargeTypeCode);
		// The order expires thirty minutes from now, sent as a yyyyMMddHHmmss time string.
		Calendar now = Calendar.getInstance();   
		now.add(Calendar.MINUTE, 30);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeout = sdf.format(now.getTime());
		// Converts yuan to whole fen for the order, e.g. 0.1 yuan gives 10; this is the same
		// rounding the callback uses, so the two amounts compare equal.
		double payment = MathExtend.multiply(accountDetail.getDouble("ACCOUNT_AMOUNT"), 100.0);
		int paymentAmout = Integer.parseInt((new DecimalFormat("0").format(payment)));
		String orderItemNames="蜗牛商城-蜗牛余额充值";
		String rechargeSerialNo = accountDetail.getStr("SERIAL_NO");
		//文件存放路径
        FileOperate.createFolder(JeFileUtil.webrootAbsPath +"/JE/data/upload/wxpay/");
		//本地二维码存放路径
		String imgPath ="/JE/data/upload/wxpay/"+rechargeSerialNo+".png";
		// This callback address must route to payByWechatCallback; the serial number in Pay ties
		// the notice back to the pending row.
		String notifyUrl = "http://"+WebUtils.getSysVar("WX_PAY_PC_SYS_URL")+"/je/shoppingmall/bill/rechargeCallbackByWechat";
		Pay pay = new Pay(rechargeSerialNo,accountDetail.getStr("JE_ACCOUNT_DETAIL_ID"),orderItemNames,paymentAmout,timeout,notifyUrl,"PC");
		String resData ="";
		// Pay.toString() is posted as the XML request body, and the reply XML is parsed below.
		resData = JavaAjaxUtil.sendPost4Xml("https://api.mch.weixin.qq.com/pay/unifiedorder", pay.toString());
		Document doc = null;
 	    try {
 	    	// 禁止DOCTYPE声明，防止外部实体注入
 	    	SAXReader reader = new SAXReader();
 	    	reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
 	    	doc = reader.read(new StringReader(resData));
 	    	
		} catch (DocumentException | SAXException e) {
			log.error(e.getMessage());
			e.printStackTrace();
			throw new PlatformException("出错原因：" + e.getMessage()+"|,出错编码：2002", PlatformExceptionEnum.JE_SAAS_PAY_ERROR,e);
		}
 	    // return_code, return_msg and result_code are read with element(...).getText(), so a reply
 	    // missing one of them fails here with an exception.
 	    Element root = doc.getRootElement();
 	    String returnCode = root.element("return_code").getText();
 	    String returnMsg = root.element("return_msg").getText();
 	    String resultCode = root.element("result_code").getText();
 	    
		// The order counts as placed only when return_code is SUCCESS, return_msg is OK and
		// result_code is SUCCESS.
		boolean successFlag = returnCode.equals("SUCCESS") && returnMsg.equals("OK") && resultCode.equals("SUCCESS");
		if(successFlag) {
			// code_url becomes a 200x200 PNG QR code (version 12, error correction Q) saved under
			// the web root and named by serial number; the caller gets the relative path back.
			String payUrl = root.element("code_url").getText();
			QRCodeEntity qrcode = new QRCodeEntity();
			qrcode.setQrcodePath(JeFileUtil.webrootAbsPath +imgPath);
			qrcode.setContent(payUrl);
			qrcode.setWidth(200);
			qrcode.setHeight(200);
			qrcode.setVersion(12);
			qrcode.setQrcodeErrorCorrect('Q');
			qrcode.setFormat("png");
			QRCodeUtil.createQRCode(qrcode);
			resultMap.put("accountDetail", accountDetail);
			resultMap.put("qrCodePath", imgPath);
			return resultMap;
		}else{
			// On failure the reply payload, account and amount go into a PayException wrapped in a
			// PlatformException. The pending row stays at status '10'.
			PayException e = new PayException("账户余额充值时，微信支付出错,出错步骤为统一下单"+"|"+returnMsg,"2000");
			e.setAccountId(accountDetail.getStr("JE_PAY_ACCOUNT_ID"));
			e.setAmount(accountDetail.getDouble("ACCOUNT_AMOUNT"));
			e.setPayload(resData);
			throw new PlatformException("出错原因："+e.getMessage()+"|,出错编码："+e.getErrorCode(), PlatformExceptionEnum.JE_SAAS_PAY_ERROR,e);
		}
		
	}
	
	/**
	 * 为账户添加充值记录
	 * @param amount
	 * @param accountInfo
	 * @return
	 */
	public DynaBean addAccountRechargeDetail(double amount,DynaBean accountInfo,
			String rechargeTypeCode) {
		// Inserts a recharge row (operation code '4') for the current user in status '10'. Both
		// callbacks later look up that status by SERIAL_NO.
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		String userId = currentUser.getUserId();
		String userName = currentUser.getUsername();
		String accountId = accountInfo.getStr("JE_PAY_ACCOUNT_ID");
		String rechargeTypeName = RechargeTypeEnum.getRechargeTypeName(rechargeTypeCode);
		DynaBean serialNoModel = new DynaBean("JE_ACCOUNT_DETAIL", true);
		// The serial number is generated from the SERIAL_NO code rule of JE_ACCOUNT_DETAIL and
		// becomes the out_trade_no sent to both gateways.
		String serialNo = serviceTemplate.buildCode("SERIAL_NO", "JE_ACCOUNT_DETAIL", serialNoModel); 
		DynaBean accountDetailVo = new DynaBean("JE_ACCOUNT_DETAIL", true);
		HashMap<String, Object> accountDetailProperties = new HashMap<>();
		accountDetailProperties.put("OPERATION_TYPE_NAME", "充值");
		accountDetailProperties.put("OPERATION_TYPE_CODE", "4");
		accountDetailProperties.put("ACCOUNT_AMOUNT", amount);
		accountDetailProperties.put("JE_PAY_ACCOUNT_ID", accountId);
		accountDetailProperties.put("DETAIL_CZRYID", userId);
		accountDetailProperties.put("DETAIL_CZRMC", userName);
		accountDetailProperties.put("RECHARGE_TYPE_NAME", rechargeTypeName);
		accountDetailProperties.put("RECHARGE_TYPE_CODE", rechargeTypeCode);
		// 默认； 充值中 
		accountDetailProperties.put("RECHARGE_STATUS", "10");
		accountDetailProperties.put("ACCOUNT_VERSION", 1);
		accountDetailProperties.put("SERIAL_NO", serialNo);
		accountDetailVo.setBeanValues(accountDetailProperties);
		accountDetailVo.set("$TABLE_CODE$", "JE_ACCOUNT_DETAIL");
		serviceTemplate.buildModelCreateInfo(accountDetailVo);
		// The inserted bean is returned so callers can read SERIAL_NO, the detail id and
		// ACCOUNT_AMOUNT from it.
		DynaBean accountDetail = serviceTemplate.insert(accountDetailVo);
		return accountDetail;
	}

	/**
	 * 更改账户余额
	 * @param amount
	 * @param accountInfo
	 * @return
	 * @throws AccountException
	 */
	public String addBalance(double amount,DynaBean accountInfo) throws AccountException {
		// Credits amount to the given account bean under the optimistic check. The bean must be
		// fresh: balance 100 at version 3 plus 20 sets 120 only if the row still shows 100 and
		// version 3, otherwise 606.
		String resultCode = "";
		String accountId = accountInfo.getStr("JE_PAY_ACCOUNT_ID");
		double balance = accountInfo.getDouble("ACCOUNT_BALANCE");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		String updateSql = "update JE_PAY_ACCOUNT account set account.ACCOUNT_BALANCE = " 
		+ (balance + amount) + " ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1) where account.ACCOUNT_BALANCE = " 
		+ balance + " and account.ACCOUNT_VERSION = " + accountVersion 
		+ " and account.JE_PAY_ACCOUNT_ID = '" + accountId + "'"; 
		long effectCount = pcServiceTemplate.executeSql(updateSql);
		if(effectCount > 0) {
			resultCode = "500";
			return resultCode;
		}else{
			resultCode ="606";
			throw new AccountException("充值失败，账户余额已变动",resultCode);
		}
	}
	
	/**
	 * 更改账户余额
	 * @param amount
	 * @return 
	 * @throws AccountException
	 */
	public String addBalance(double amount) throws AccountException {
		// Same optimistic credit as the overload above, but for the account of the current user's
		// tenant that getAccountInfo() returns.
		DynaBean accountInfo = getAccountInfo();
		String resultCode = "";
		String accountId = accountInfo.getStr("JE_PAY_ACCOUNT_ID");
		double balance = accountInfo.getDouble("ACCOUNT_BALANCE");
		int accountVersion = accountInfo.getInt("ACCOUNT_VERSION");
		String updateSql = "update JE_PAY_ACCOUNT account set account.ACCOUNT_BALANCE = " 
		+ (balance + amount) + " ,account.ACCOUNT_VERSION = (account.ACCOUNT_VERSION + 1) where account.ACCOUNT_BALANCE = " 
		+ balance + " and account.ACCOUNT_VERSION = " + accountVersion 
		+ " and account.JE_PAY_ACCOUNT_ID = '" + accountId + "'"; 
		long effectCount = pcServiceTemplate.executeSql(updateSql);
		if(effectCount > 0) {
			resultCode = "500";
			return resultCode;
		}else{
			resultCode ="606";
			throw new AccountException("充值失败，账户余额已变动",resultCode);
		}
	}
	
	/**
	 * Checks an SMS code for the current user and the order's ORDER_NO. It returns 401 when no
	 * unexpired code exists, 402 when codes exist but none matches, and 300 on the first match.
	 */
	public String validatePhoneCode(String verificationCodeInput,DynaBean orderInfo) {
		String resultCode = "402";
		String userId = SecurityUserHolder.getCurrentUser().getUserId();
		String sql="SELECT\n" + 
				"\tRANDOMNUM_YZM\n" + 
				"FROM\n" + 
				"\tJE_CORE_RANDOMNUM\n" + 
				"WHERE\n" + 
				"\tRANDOMNUM_ZH = '"+userId+"'\n" + 
				"AND str_to_date(\n" + 
				"\tRANDOMNUM_SXSJ,\n" + 
				"\t'%Y-%m-%d %H:%i:%s'\n" + 
				") > STR_TO_DATE('"
				+ DateUtils.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")
				+ "','%Y-%m-%d %H:%i:%s')\n" + 
				"AND RANDOMNUM_BUNO = '"+orderInfo.getStr("ORDER_NO")
				+ "'\n" + 
				"AND RANDOMNUM_TYPE = 'PHONE'\n" + 
				"ORDER BY SY_CREATETIME DESC";
		// The rows are filtered to codes whose RANDOMNUM_SXSJ expiry is later than now and whose
		// type is 'PHONE', newest first. Several unexpired codes can be live at once, and any of
		// them is accepted.
		List<Map> rows = pcServiceTemplate.queryMapBySql(sql);
		if(rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				String verificationCode = (String) rows.get(i).get("RANDOMNUM_YZM");
				if(verificationCodeInput.equals(verificationCode)) {
					resultCode = "300";
					return resultCode;
				}
			}
			return resultCode;
		}else{
			resultCode = "401";
			return resultCode;
		}
		
	}
	
	/**
	 * Texts a code from RandomUtil to the account's ACCOUNT_PHONE, saves it against the current
	 * user and order so validatePhoneCode can match it, and returns the code.
	 */
	public String sendValidateCode(DynaBean accountInfo,DynaBean orderInfo) {
		String userPhoneNumber = accountInfo.getStr("ACCOUNT_PHONE");
		String validateCode = RandomUtil.produceResultByCustom("0123456789abcdefghi", 4);
		String content = "验证码:" + validateCode + "，您正在进行订单号为：" + orderInfo.getStr("ORDER_NO")
				+ "的账户余额支付，感谢您的支持!";
		noteManager.send(userPhoneNumber, content);
		saveValidateCode(validateCode, userPhoneNumber, orderInfo);
		return validateCode;
	}

	private String saveValidateCode(String validateCode, String userPhoneNumber, DynaBean orderInfo) {
		String validateCodeType = "PHONE";
		String userId = SecurityUserHolder.getCurrentUser().getUserId();
		Calendar now = Calendar.getInstance();   
	 	// Codes expire three minutes after they are saved; validatePhoneCode compares this stored
	 	// time against the current time.
	 	now.add(Calendar.MINUTE, 3);
		Date expirationTime = now.getTime();
		// 保存到数据库
		DynaBean randomNumberModel = new DynaBean("JE_CORE_RANDOMNUM", true);
		HashMap<String, Object> rowProperties = new HashMap<String, Object>();
		rowProperties.put("RANDOMNUM_YZM", validateCode);
		rowProperties.put("RANDOMNUM_ZH", userId);
		rowProperties.put("RANDOMNUM_SXSJ", DateUtils.formatDateTime(expirationTime));
		rowProperties.put("RANDOMNUM_TYPE", validateCodeType);
		rowProperties.put("RANDOMNUM_CZ", "PayOrderByBalance");
		rowProperties.put("SY_STATUS", true);
		rowProperties.put("RANDOMNUM_BUNO", orderInfo.getStr("ORDER_NO"));
		randomNumberModel.setBeanValues(rowProperties);
		randomNumberModel.set("$TABLE_CODE$", "JE_CORE_RANDOMNUM");
		serviceTemplate.buildModelCreateInfo(randomNumberModel);
		serviceTemplate.insert(randomNumberModel);
		return randomNumberModel.getPkValue();
	}

	/**
	 * Inserts an enterprise account (type '20', status '20') from the tenant's contact fields and
	 * links it by JE_SAAS_YH_ID, which getAccountInfo queries by.
	 */
	public DynaBean initAccount(DynaBean tenantModel) {
		HashMap<String, Object> propertiesMap = new HashMap<>();
		propertiesMap.put("ACCOUNT_TYPE_NAME", "企业");
		propertiesMap.put("ACCOUNT_TYPE_CODE", "20");
		propertiesMap.put("ACCOUNT_ADDTIME", DateUtils.formatDateTime(new Date()));
		propertiesMap.put("ACCOUNT_STATUS_NAME", "启用");
		propertiesMap.put("ACCOUNT_STATUS_CODE", "20");
		propertiesMap.put("ACCOUNT_PHONE", tenantModel.getStr("YH_LXDH"));
		propertiesMap.put("ACCOUNT_NAME", tenantModel.getStr("YH_LXR"));
		// 账户余额默认是0
		propertiesMap.put("ACCOUNT_BALANCE", 0.0);
		propertiesMap.put("JE_SAAS_YH_ID", tenantModel.getStr("JE_SAAS_YH_ID"));
		// Versions start at 1, and each optimistic update above increments the version on success.
		propertiesMap.put("ACCOUNT_VERSION", 1);
		DynaBean accountModel = new DynaBean("JE_PAY_ACCOUNT", true);
		accountModel.setBeanValues(propertiesMap);
		accountModel.set("$TABLE_CODE$", "JE_PAY_ACCOUNT");
		return serviceTemplate.insert(accountModel);
	}

}
