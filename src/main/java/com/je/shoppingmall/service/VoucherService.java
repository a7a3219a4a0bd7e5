/*
 * Manages channel vouchers, each a main voucher with sub-vouchers identified by a redeem number,
 * and turns a redeemed sub-voucher into a paid order with installed products. Sub-vouchers are
 * generated in bulk, then validated in several steps: checkSubVoucherNo, sendValidateCode with
 * verifyTheValidateCode, and checkKeyCode or checkPhoneNo. useSubVoucher binds a sub-voucher to
 * the current tenant, and activeSubVoucher builds the order, payment, purchase and install records
 * from the main voucher's bound products. All state lives in database tables reached through the
 * injected service templates. Where a value is written into a SQL fragment, it is usually passed
 * through escapeSql first.
 */
package com.je.shoppingmall.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.RandomUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.NoteManager;
import com.je.saas.service.SaasManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that keeps no per-request state in fields, so the current user and tenant are
 * always read from SecurityUserHolder at call time.
 */
@Service
public class VoucherService {
	
	/**
	 * Used only for the raw SQL query in verifyTheValidateCode. Every other table access in this
	 * class goes through serviceTemplate.
	 */
	@Autowired
    protected PCServiceTemplate pcServiceTemplate;
	@Autowired
	protected PCDynaServiceTemplate serviceTemplate;
	@Autowired
	ProductService productService;
	@Autowired
	NoteManager noteManager;
	@Autowired
	BillService billService;
	@Autowired
	private SaasManager saasManager;
	@Autowired
	AccountService accountService;
	
	/**
	 * Builds the selectable duration options for a product from its price strategies. For a MENUP
	 * product, limitNumbersInput[0] is read, so at least one value must be passed. A product whose
	 * type is neither MENUP nor CRM gets an empty configParameters array. For example, TIME_LENGTH
	 * "12" with UNIT_NAME "月" yields configText "12月" and configValue "12".
	 */
	public JSONObject getProductConfig(String productId, int...limitNumbersInput) {
		SecurityUserHolder.getCurrentUser().getZhId();
		JSONObject productConfig = new JSONObject();
		productConfig.put("productId", productId);
		JSONArray configParameters = new JSONArray();
		
		//根据产品类型查询价格策略
		DynaBean productModel = productService.getProductById(productId);
		// The type code is compared with equals on this value, so a product with no CP_CPTYPE_CODE
		// throws a NullPointerException here.
		String productPayType = productModel.getStr("CP_CPTYPE_CODE");
		List<DynaBean> priceStragegyes = new ArrayList<DynaBean>();
		if(productPayType.equals("MENUP")) {
			priceStragegyes = productService.queryPeopleDiscount(limitNumbersInput[0]);
		}else if(productPayType.equals("CRM")) {
			priceStragegyes = productService.queryProductDiscount(productModel);
		}
		for(DynaBean priceStragegy : priceStragegyes) {
			String timeLength = priceStragegy.getStr("TIME_LENGTH");
			String timeLengthUnitName = priceStragegy.getStr("UNIT_NAME");
			JSONObject temp = new JSONObject();
			temp.put("configText", timeLength + timeLengthUnitName);
			temp.put("configValue", timeLength);
			temp.put("coefficient", priceStragegy.getDouble("COEFFICIENT"));
			temp.put("schemeId", priceStragegy.getStr("JE_PRICE_STRAGEGY_ID"));
			configParameters.add(temp);
		}
		
		productConfig.put("configParameters", configParameters);
		return productConfig;	
	}
	
	public DynaBean getVoucherById(String id) {
		return serviceTemplate.selectOneByPk("JE_SAAS_VOUCHER", id);
	}
	
	/**
	 * 为渠道主券绑定产品
	 * @param productItem
	 */
	public void createVoucherProduct(DynaBean productItem) {
		productItem.set("$TABLE_CODE$","JE_VOUCHER_PRODUCT");
		serviceTemplate.buildModelCreateInfo(productItem);
		serviceTemplate.insert(productItem);
	}
	
	/**
	 * Builds a fresh, empty ITEM bean only to give buildCode a target table, so that ITEM_NO can
	 * be numbered under the given function code.
	 */
	private String generateSubVoucherSerialNo(String functionCode) {
		DynaBean dynaBean = new DynaBean("JE_SAAS_VOUCHER_ITEM", true);
        String serialNo = serviceTemplate.buildCode("ITEM_NO", functionCode, dynaBean);
        return serialNo;
	}
	
	/**
	 * Splits a string such as "3月" into the number 3, unit code "2" and unit name "月". The units
	 * are tested in the order 年, 月, 日, and each unit maps to its own code: "1", "2" or "5". Input
	 * with none of these units returns 0 and empty strings. If the text left after removing the
	 * unit is not an integer, parseInt throws NumberFormatException.
	 */
	public Map<String, Object> disassemblyTimeLengthAndUnit(String timeLengthAndUnit){
		Map<String, Object> resultMap = new HashMap<String, Object>();
		int timeLength = 0;
		String timeLengthCode = "";
		String timeLengthName = "";
		if(timeLengthAndUnit.contains("年")) {
			timeLength = Integer.parseInt(timeLengthAndUnit.replace("年",""));
			timeLengthCode = "1";
			timeLengthName = "年";
		}else if(timeLengthAndUnit.contains("月")) {
			timeLength = Integer.parseInt(timeLengthAndUnit.replace("月",""));
			timeLengthCode = "2";
			timeLengthName = "月";
		}else if(timeLengthAndUnit.contains("日")) {
			timeLength = Integer.parseInt(timeLengthAndUnit.replace("日",""));
			timeLengthCode = "5";
			timeLengthName = "日";
		}
		resultMap.put("timeLength", timeLength);
		resultMap.put("timeLengthCode", timeLengthCode);
		resultMap.put("timeLengthName", timeLengthName);
		return resultMap;
	}
	
	/**
	 * 为渠道主券创建子券
	 * @param voucherId
	 * @param subVoucherNumbers
	 */
	public void createSubVoucher(String voucherId, int subVoucherNumbers) {
		// Each sub-voucher is inserted on its own, so a failure part-way leaves the earlier ones
		// saved. A count of zero or less creates nothing.
		for(int i= 0; i < subVoucherNumbers; i++) {
			String subVoucherNo = generateSubVoucherSerialNo("JE_SAAS_VOUCHER_ITEM");
			String activeStatus = "0"; //激活状态，未激活
			String createDate = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
			// Yields a 32-character hex key with the dashes stripped. checkKeyCode later matches
			// against this exact value.
			String keyCode = UUID.randomUUID().toString().replace("-","");
			String isEnable = "1"; //启用，已启用
			
			DynaBean subVoucher = new DynaBean("JE_SAAS_VOUCHER_ITEM", true);
			subVoucher.setStr("ITEM_NO", subVoucherNo);
			subVoucher.setStr("ITEM_JHZT", activeStatus);
			subVoucher.setStr("ITEM_CREATE_DATE", createDate);
			subVoucher.setStr("ITEM_KEYCODE", keyCode);
			subVoucher.setStr("ITEM_IS_ENABLE", isEnable);
			subVoucher.setStr("JE_SAAS_VOUCHER_ID", voucherId);
			// Starts as not redeemed; useSubVoucher sets this to "1".
			subVoucher.setStr("ITEM_SFDJH", "0");
			subVoucher.set("$TABLE_CODE$","JE_SAAS_VOUCHER_ITEM");
			// Create info is built before every insert in this class, and the insert follows it.
			serviceTemplate.buildModelCreateInfo(subVoucher);
			serviceTemplate.insert(subVoucher);
		}
	}
	
	/**
	 * 验证兑换码
	 * @param subVoucherNo
	 * @return
	 */
	public Map<String, String> checkSubVoucherNo(String subVoucherNo){
		// Runs the checks in a fixed order and returns the first failing code, so a sub-voucher
		// that is both activated and disabled reports 702. Each check is a separate count query on
		// the redeem number. Only when all five pass is "700" returned.
		Map<String, String> resultMap = new HashMap<String, String>();
		String resultCode = "";
		String resultMessage = "";
		long count1 = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "' ");
		if(count1 <= 0) {
			resultCode = "701";//未找到对应的渠道子券
			resultMessage = "未找到对应的渠道子卷，请检查兑换码";
			resultMap.put("resultCode", resultCode);
			resultMap.put("resultMessage", resultMessage);
			return resultMap;
		}
		
		long count2 = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "' AND ITEM_JHZT = '" + "0" + "'");
		if(count2 <= 0) {
			resultCode = "702";//渠道子券已被激活
			resultMessage = "渠道子卷已被激活";
			resultMap.put("resultCode", resultCode);
			resultMap.put("resultMessage", resultMessage);
			return resultMap;
		}
		
		long count3 = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "' AND ITEM_IS_ENABLE = '" + "1" + "'");
		if(count3 <= 0) {
			resultCode = "703";//渠道子券已被停用
			resultMessage = "渠道子卷已被停用";
			resultMap.put("resultCode", resultCode);
			resultMap.put("resultMessage", resultMessage);
			return resultMap;
		}
		
		// Earlier count checks guarantee the row exists, so selectOne can be dereferenced here.
		DynaBean subVoucher = serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'");
		String mainVoucherId = subVoucher.getStr("JE_SAAS_VOUCHER_ID");
		long count4 = serviceTemplate.selectCount("JE_SAAS_VOUCHER", " AND JE_SAAS_VOUCHER_ID = '" + mainVoucherId + "'  AND VOUCHER_STATUS = '" + "1" + "'");

		if(count4 <= 0) {
			resultCode = "704"; //渠道主券已被停用
			resultMessage = "渠道主卷已被停用";
			resultMap.put("resultCode", resultCode);
			resultMap.put("resultMessage", resultMessage);
			return resultMap;
		}
		
		// This check fails when the phone is null or empty, because a passing sub-voucher needs a
		// phone for sendValidateCode.
		long count5 = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM", " AND (ITEM_PHONE_NO is null or ITEM_PHONE_NO = '') AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'");
		if(count5 > 0) {
			resultCode = "705"; //渠道子券未绑定手机号，请联系管理员
			resultMessage = "渠道子卷未绑定手机号，请联系管理员";
			resultMap.put("resultCode", resultCode);
			resultMap.put("resultMessage", resultMessage);
			return resultMap;
		}
		
		resultMap.put("resultCode", "700"); //验证通过
		resultMap.put("resultMessage", "OK");
		
		return resultMap;
	}
	
	/**
	 * 发送验证码
	 * @param subVoucherNo
	 */
	public String sendValidateCode(String subVoucherNo) {
		// Looks up only an unactivated, enabled sub-voucher, so callers should pass
		// checkSubVoucherNo first; otherwise subVoucherModel is null and the next line throws. The
		// code is sent by SMS and then stored, and the phone number is returned to the caller.
		String validateCode = "";
		DynaBean subVoucherModel = serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "' AND ITEM_JHZT = '" + "0" + "' AND ITEM_IS_ENABLE = '" + "1" + "'");
		String phoneNo = subVoucherModel.getStr("ITEM_PHONE_NO");
		// Produces a 4-character code from the given character set; verifyTheValidateCode compares
		// it case-sensitively.
		validateCode = RandomUtil.produceResultByCustom("0123456789abcdefghi", 4);
		String content = "示例平台提醒您，您正在使用兑换卷激活操作，验证码为:" + validateCode + "。如非本人操作，请忽略该消息。";
		noteManager.send(phoneNo, content);
		saveValidateCode(validateCode, phoneNo, subVoucherModel);
		return phoneNo;
	}
	
	/**
	 * 验证码实时判定
	 * @param validateCodeInput
	 * @param subVoucherNo
	 * @return
	 */
	public String verifyTheValidateCode(String validateCodeInput, String subVoucherNo) {
		// Looks up every stored PHONE code for this user and redeem number whose expiry is after
		// now, newest first. It returns "800" if any of them equals the input, "802" if none are
		// unexpired, and "402" if some are unexpired but none match. The user must be the one who
		// requested the code, because saveValidateCode stores the user id in RANDOMNUM_ZH. For
		// example, a code saved at 10:00:00 expires at 10:03:00 and still matches at 10:02:59.
		String resultCode = "402";
		String userId = SecurityUserHolder.getCurrentUser().getUserId();
		//数据库中的验证码有效期时间 > 当前系统的时间
		String sql = "SELECT\n" + 
				"	RANDOMNUM_YZM\n" + 
				"FROM\n" + 
				"	JE_CORE_RANDOMNUM\n" + 
				"WHERE\n" + 
				"	RANDOMNUM_ZH = '" + userId + "'\n" + 
				"AND str_to_date(\n" + 
				"	RANDOMNUM_SXSJ,\n" + 
				"	'%Y-%m-%d %H:%i:%s'\n" + 
				") > STR_TO_DATE('" + DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + "','%Y-%m-%d %H:%i:%s')\n" + 
				"AND RANDOMNUM_BUNO = '" + escapeSql(subVoucherNo) + "'\n" + 
				"AND RANDOMNUM_TYPE = 'PHONE'\n" + 
				"ORDER BY SY_CREATETIME DESC";
		List<Map> rows = pcServiceTemplate.queryMapBySql(sql);
		if(rows.size() > 0) {
			for(int i = 0; i < rows.size(); i++) {
				String verificationCode = (String)rows.get(i).get("RANDOMNUM_YZM");
				// A null validateCodeInput throws here when at least one unexpired row exists.
				if(validateCodeInput.equals(verificationCode)) {
					resultCode = "800";
					return resultCode;
				}
			}
		}else {
			resultCode = "802";
			return resultCode;
		}
		return resultCode;
	}
	
	/**
	 * 手机验证码保存，有效时长 = 当前时间 + 3分钟
	 * @param validateCode
	 * @param phoneNo
	 * @param subVoucherModel 
	 * @return
	 */
	private String saveValidateCode(String validateCode, String phoneNo, DynaBean subVoucherModel) {
		String validateCodeType = "PHONE";
		String userId = SecurityUserHolder.getCurrentUser().getUserId();
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MINUTE, 3);
		Date expirationTime = now.getTime();
		DynaBean randomNumberModel = new DynaBean("JE_CORE_RANDOMNUM", true);
		Map<String, Object> rowProperties = new HashMap<String, Object>();
		rowProperties.put("RANDOMNUM_YZM", validateCode);
		rowProperties.put("RANDOMNUM_ZH", userId);
		rowProperties.put("RANDOMNUM_SXSJ", DateUtils.formatDateTime(expirationTime));
		rowProperties.put("RANDOMNUM_TYPE", validateCodeType);
		// Records the purpose of the code; verifyTheValidateCode does not filter on this field.
		rowProperties.put("RANDOMNUM_CZ", "ACTIVE_VOUCHER");
		rowProperties.put("SY_STATUS", true);
		rowProperties.put("RANDOMNUM_BUNO", subVoucherModel.getStr("ITEM_NO"));
		randomNumberModel.setBeanValues(rowProperties);
		randomNumberModel.set("$TABLE_CODE$","JE_CORE_RANDOMNUM");
		serviceTemplate.buildModelCreateInfo(randomNumberModel);
		serviceTemplate.insert(randomNumberModel);
		return randomNumberModel.getPkValue();
	}
	
	/**
	 * 验证子券keyCode是否正确
	 * @param keyCode
	 * @param subVoucherNo
	 * @return
	 */
	public boolean checkKeyCode(String keyCode, String subVoucherNo) {
		// True only when a row matches both the redeem number and the key exactly.
		long countResult = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'  AND ITEM_KEYCODE = '" + escapeSql(keyCode) + "'"); 
		if(countResult <= 0) {
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * 验证子券找回中输入的手机号是否正确
	 * @param phoneNo
	 * @param subVoucherNo
	 * @return
	 */
	public boolean checkPhoneNo(String phoneNo, String subVoucherNo) {
		// True only when the given phone equals the one bound to this redeem number.
		long countResult = serviceTemplate.selectCount("JE_SAAS_VOUCHER_ITEM", " AND ITEM_PHONE_NO = '" + escapeSql(phoneNo) + "' AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'"); 
		if(countResult <= 0) {
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * 查询子券关联的可兑换产品
	 * @param subVoucherNo
	 * @return
	 */
	public JSONArray queryBindingProduct(String subVoucherNo) {
		// Reads every product bound to the sub-voucher's main voucher and merges binding fields
		// with product fields into one JSON object each. createOrder reads these objects by the
		// keys set below. The description shows duration for CRM products and user count for MENUP
		// products, and is empty for other types.
		JSONArray result = new JSONArray();
		DynaBean mainVoucherModel = getMainVoucherBySubVoucherNo(subVoucherNo);
		List<DynaBean> bindingProducts = serviceTemplate.selectList("JE_VOUCHER_PRODUCT", " AND JE_SAAS_VOUCHER_ID = '" + mainVoucherModel.getPkValue() + "'");
		for(DynaBean bindingProduct : bindingProducts) {
			String productId = bindingProduct.getStr("JE_SAAS_CP_ID");
			DynaBean productModel = productService.getProductById(productId);
			String imageCover = productModel.getStr("CP_TB");
			String productName = productModel.getStr("CP_MC");
			String productDescription = "";
			double productUnitPrice = productModel.getDouble("CP_MONEY");
			// Duration, unit, amount, prices and scheme come from the binding row rather than the
			// product, so each main voucher can set its own terms.
			int timeLength = bindingProduct.getInt("PRODUCT_TIMELENGTH");
			String timeLengthUnitName = bindingProduct.getStr("PRODUCT_SCDWMC");
			String timeLengthUnitCode = bindingProduct.getStr("PRODUCT_SCDW");
			int amount = bindingProduct.getInt("PRODUCT_AMOUNT");
			String productPayType = productModel.getStr("CP_CPTYPE_CODE");
			String chargeType = productModel.getStr("CP_SFLX_CODE");
			double productPrice = bindingProduct.getDouble("PRODUCT_PRICE");
			double discountPrice = bindingProduct.getDouble("PRODUCT_DISCOUNT_PRICE");
			String schemeId = bindingProduct.getStr("JE_PRICE_STRAGEGY_ID");
			if(productPayType.equals("CRM")) {
				productDescription = "有效时长  " + "  " + timeLength + timeLengthUnitName;
			}else if(productPayType.equals("MENUP")) {
				productDescription = "使用人数  "+ "  " + amount + "人";
			}
			double coefficient = bindingProduct.getDouble("PRODUCT_COEFFICIENT");
			String productUnit = bindingProduct.getStr("PRODUCT_CPJJDW");
			JSONObject object = new JSONObject();
			object.put("imageCover", imageCover);
			object.put("productName", productName);
			object.put("productDesp", productDescription);
			object.put("timeLength", timeLength);
			object.put("timeLengthUnitCode", timeLengthUnitCode);
			object.put("productId", productId);
			object.put("productPayType", productPayType);
			object.put("chargeType", chargeType);
			object.put("productPrice", productPrice);
			object.put("discountPrice", discountPrice);
			object.put("productUnitPrice", productUnitPrice);
			object.put("amount", amount);
			object.put("coefficient", coefficient);
			object.put("schemeId", schemeId);
			object.put("productUnit", productUnit);
			object.put("timeLengthUnitName", timeLengthUnitName);
			result.add(object);
		}
		return result;
	}
	
	/**
	 * 根据子券id获取主券
	 * @param subVoucherId
	 * @return
	 */
	public DynaBean getMainVoucherBySubId(String subVoucherId) {
		// Resolves the sub-voucher by primary key, then loads its main voucher through
		// getVoucherById.
		DynaBean subVoucher = serviceTemplate.selectOneByPk("JE_SAAS_VOUCHER_ITEM", subVoucherId);
		String mainVoucherId = subVoucher.getStr("JE_SAAS_VOUCHER_ID");
		return getVoucherById(mainVoucherId);
	}
	
	/**
	 * 根据兑换码查询子券信息
	 * @param subVoucherNo
	 * @return
	 */
	public DynaBean getSubVoucherByNo(String subVoucherNo) {
		// Returns whatever selectOne yields for an unknown number; the callers in this class
		// dereference the result directly.
		return serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'");
	}
	
	/**
	 * 根据兑换码获取主券
	 * @param subVoucherNo
	 * @return
	 */
	public DynaBean getMainVoucherBySubVoucherNo(String subVoucherNo) {
		// Both lookups depend on the redeem number existing; an unknown number fails at the getStr
		// call.
		DynaBean subVoucher = getSubVoucherByNo(subVoucherNo);
		String mainVoucherId = subVoucher.getStr("JE_SAAS_VOUCHER_ID");
		DynaBean mainVoucher = getMainVoucherById(mainVoucherId);
		return mainVoucher;
	}
	
	public DynaBean getMainVoucherById(String mainVoucherId) {
		return serviceTemplate.selectOneByPk("JE_SAAS_VOUCHER", mainVoucherId);
	}
	
	/**
	 * 激活渠道子券
	 * @param subVoucherNo
	 */
	public void activeSubVoucher(String subVoucherNo) {
		// Activation sequence: build the order from the bound products, mark the sub-voucher
		// activated with the order ids, record the payment, then for each order item add a
		// purchase record and install the product. The order is created first because the
		// sub-voucher update needs its id and number. createOrder reads the tenant from the
		// sub-voucher's JE_SAAS_YH_ID, so useSubVoucher must have set it, while installation uses
		// the current user's tenant.
		DynaBean subVoucherModel = getSubVoucherByNo(subVoucherNo); 
		JSONArray bindingProducts = queryBindingProduct(subVoucherNo);
		//生成订单数据
		DynaBean orderModel = createOrder(bindingProducts, subVoucherModel);
		String orderId = orderModel.getStr("JE_PAY_ORDER_ID");
		
		//修改子券激活状态为已激活
		subVoucherModel.setStr("JE_PAY_ORDER_ID", orderModel.getStr("JE_PAY_ORDER_ID"));
		subVoucherModel.setStr("ITEM_ORDER_NO", orderModel.getStr("ORDER_NO"));
		subVoucherModel.setStr("ITEM_JHZT", "1");
		subVoucherModel.setStr("ITEM_ACTIVE_DATE", DateUtils.formatDate(new Date(), "yyyy-MM-dd"));
		subVoucherModel.set("$TABLE_CODE$","JE_SAAS_VOUCHER_ITEM");
		subVoucherModel.set("$PK_CODE$","JE_SAAS_VOUCHER_ITEM_ID");
		serviceTemplate.buildModelModifyInfo(subVoucherModel);
		serviceTemplate.update(subVoucherModel);
		
		//生成收益数据 ORDER_PAYMENT的总价格，就是订单创建的总价格
		double payAmount = orderModel.getDouble("ORDER_PAYMENT");
		insertTradeRecord(orderModel, new Date(), payAmount);
			
		//生成订单明细对应的购买和安装记录
		List<DynaBean> orderItems = billService.queryOrderItems(orderId);
		for(DynaBean orderItem : orderItems) {
			//生成购买记录
			billService.insertPurchaseRecord(orderItem);
			
			//为当前租户安装产品
			String productId = orderItem.getStr("JE_SAAS_CP_ID");
			String tenantId = SecurityUserHolder.getCurrentUser().getZhId(); //手动绑定当前租户id
			String orderItemId = orderItem.getStr("JE_PAY_ORDERITEM_ID");
			// An item that already has an install record is skipped, so running this again does
			// not reinstall products for the same order item.
			boolean isExistInstallRecord = billService.checkExistInstallRecord(productId, orderId, orderItemId);
			if(isExistInstallRecord) continue; //已存在安装记录则跳过
			//生成安装记录，如果没有安装记录
			billService.saveInstallRecord(productId, orderId, orderItemId);
			// A missing limit defaults to 0; CRM bindings are not described by user count.
			int limitNumbersInput = orderItem.getInt("ORDERITEM_LIMIT_NUMBERS",0);
			int timeLength = orderItem.getInt("ORDERITEM_TIMELENGTH");
			String timeLengthUnit = orderItem.getStr("ORDERITEM_SCDW");
			// Converts the item's duration into days using code "5", the day code used by
			// disassemblyTimeLengthAndUnit, and rounds to the nearest integer.
			int days = (int)Math.round(billService.convertUnits("5", timeLengthUnit) * timeLength);
			productService.setupProduct(productId, tenantId, days, limitNumbersInput);
		}
		
		//更新saas采购次数
		billService.updatePurchaseNum(orderModel);
	}
	
	/**
	 * 生成收益记录
	 * @param orderModel
	 * @param paymentAddTime
	 * @param amount
	 */
	public void insertTradeRecord(DynaBean orderModel, Date paymentAddTime, double amount) {
		// Writes one payment row with fixed type code "20", status code "10" and source "4",
		// linked to the order by its number and primary key. A fresh payment number is generated
		// for every call.
		Map<String, Object> paymentProperties = new HashMap<String,Object>();
		//绑定PAYMENT_ADDTIME字段
		paymentProperties.put("PAYMENT_ADDTIME", DateUtils.formatDateTime(paymentAddTime));
		//绑定PAYMENT_PAYTYPE_NAME字段
		paymentProperties.put("PAYMENT_PAYTYPE_NAME", "收益");
		//绑定PAYMENT_PAYTYPE_CODE字段
		paymentProperties.put("PAYMENT_PAYTYPE_CODE", "20");
		//绑定PAYMENT_AMOUNT
		paymentProperties.put("PAYMENT_AMOUNT", amount);
		//绑定PAYMENT_PAYSTATUS_NAME
		paymentProperties.put("PAYMENT_PAYSTATUS_NAME", "成功");
		//绑定PAYMENT_PAYSTATUS_CODE
		paymentProperties.put("PAYMENT_PAYSTATUS_CODE", "10");
		//绑定订单编号
		paymentProperties.put("PAYMENT_ORDERNO", orderModel.getStr("ORDER_NO"));
		//绑定关联订单Id
		paymentProperties.put("JE_PAY_ORDER_ID", orderModel.getPkValue());
		//绑定收益编号
		paymentProperties.put("PAYMENT_NO", billService.generatePaymentNo());
		//绑定 PAYMENT_FROM
		paymentProperties.put("PAYMENT_FROM", "4");
		
		DynaBean payment = new DynaBean("JE_PAY_PAYMENT", true);
		payment.setBeanValues(paymentProperties);
		payment.set("$TABLE_CODE$","JE_PAY_PAYMENT");
		serviceTemplate.buildModelCreateInfo(payment);
		serviceTemplate.insert(payment);
	}
	
	/**
	 * 生成渠道子券订单
	 * @param bindingProducts
	 * @param subVoucher 
	 * @return
	 */
	private DynaBean createOrder(JSONArray bindingProducts, DynaBean subVoucher) {
		// Creates an order already marked paid, with create, pay and end times all set to now,
		// plus one item per bound product. The first pass sums list and discount prices, so
		// products at 100 and 50 discounted to 80 and 40 give ORDER_TOTALFEE 150 and ORDER_PAYMENT
		// 120.
		String orderSerialNo = billService.generateOrderSerialNo();
		String tenantId = subVoucher.getStr("JE_SAAS_YH_ID");
		String subVoucherNo = subVoucher.getStr("ITEM_NO");
		// The tenant must have an account record, because its primary key is read here without a
		// check.
		String accountId = accountService.getAccountInfo(tenantId).getPkValue();
		String billType = "10";
		String billTypeName = "企业购买";
		String payTypeName = "线下支付";
		String payTypeCode = "40";
		String billStatus = "30";
		String billStatusName = "已支付";
		String orderClassifyCode = "30";
		String orderClassifyName = "兑换码";
		double totalFee = 0.0; //总价格
		double totalPayment = 0.0; //总支付价格
		for(int i=0; i<bindingProducts.size(); i++) {
			JSONObject bindingProduct = bindingProducts.getJSONObject(i);
			//使用折扣价作为订单的支付价格
			double productPrice = bindingProduct.getDouble("productPrice");
			double discountPrice = bindingProduct.getDouble("discountPrice");	
			totalFee += productPrice;
			totalPayment += discountPrice;
		}
		
		//生成订单
		Map<String, Object> orderProperties = new HashMap<String,Object>();
		//绑定订单编号
		orderProperties.put("ORDER_NO", orderSerialNo);
		//绑定JE_PAY_ACCOUNT_ID字段
		orderProperties.put("JE_PAY_ACCOUNT_ID", accountId);
		//绑定JE_SAAS_YH_ID字段
		orderProperties.put("JE_SAAS_YH_ID", tenantId);
		//绑定订单类型名称
		orderProperties.put("ORDER_TYPE_NAME", billTypeName);
		//绑定订单类型编码
		orderProperties.put("ORDER_TYPE_CODE", billType);
		//绑定支付方式
		orderProperties.put("ORDER_PAYTYPE_NAME", payTypeName);
		orderProperties.put("ORDER_PAYTYPE_CODE", payTypeCode);
		//绑定订单状态
		orderProperties.put("ORDER_STATUS_NAME", billStatusName);
		orderProperties.put("ORDER_STATUS_CODE", billStatus);
		//绑定ORDER_VERSION
		orderProperties.put("ORDER_VERSION", "1");
		//绑定ORDER_CLASSIFY
		orderProperties.put("ORDER_CLASSIFY_CODE", orderClassifyCode);
		orderProperties.put("ORDER_CLASSIFY_NAME", orderClassifyName);
		//绑定ORDER_TOTALFEE总金额
		orderProperties.put("ORDER_TOTALFEE", totalFee);
		//绑定ORDER_PAYMENT实付金额
		orderProperties.put("ORDER_PAYMENT", totalPayment);
		//绑定创建时间
		orderProperties.put("ORDER_CREATETIME", DateUtils.formatDateTime(new Date()));
		//绑定支付时间
		orderProperties.put("ORDER_PAYTIME", DateUtils.formatDateTime(new Date()));
		//绑定结束时间
		orderProperties.put("ORDER_ENDTIME", DateUtils.formatDateTime(new Date()));
		//绑定订单包含产品数量
		orderProperties.put("ORDER_ITEMNUM", bindingProducts.size());
		//绑定订单对应的子券编号
		orderProperties.put("ORDER_SUBVOUCHER_NO", subVoucherNo);
		
		DynaBean orderVo = new DynaBean("JE_PAY_ORDER", true);
		orderVo.setBeanValues(orderProperties);
		orderVo.set("$TABLE_CODE$","JE_PAY_ORDER");
		serviceTemplate.buildModelCreateInfo(orderVo);
		// The inserted bean is returned, while the items below read JE_PAY_ORDER_ID from orderVo,
		// so the key must be present on orderVo once the insert returns.
		DynaBean insertedOrder = serviceTemplate.insert(orderVo);
		
		//生成订单详细
		for(int i=0; i<bindingProducts.size(); i++) {
			JSONObject bindingProduct = bindingProducts.getJSONObject(i);
			String productId = bindingProduct.getString("productId");
			String productName = bindingProduct.getString("productName");
			double productPrice = bindingProduct.getDouble("productPrice");
			double discountPrice = bindingProduct.getDouble("discountPrice");	
			double productUnitPrice = bindingProduct.getDouble("productUnitPrice");			
			int timeLength = bindingProduct.getInt("timeLength");
			int amount = bindingProduct.getInt("amount");
			double discount = bindingProduct.getDouble("coefficient");
			String stragegyId = bindingProduct.getString("schemeId");
			String productUnit = bindingProduct.getString("productUnit");
			String timeLengthUnit = bindingProduct.getString("timeLengthUnitCode");
			String timeLengthUnitName = bindingProduct.getString("timeLengthUnitName");
			String productPaymentTypeCode = bindingProduct.getString("productPayType");
			
			//保存订单详细数据
			Map<String, Object> orderItemProperties = new HashMap<String,Object>();
			//绑定订单编号
			orderItemProperties.put("ORDERITEM_ORDERNO", orderSerialNo);
			//绑定CP_ID
			orderItemProperties.put("JE_SAAS_CP_ID", productId);
			//绑定CP_MC
			orderItemProperties.put("ORDERITEM_CPNAME", productName);
			//绑定销售价格，原价
			orderItemProperties.put("ORDERITEM_SALEPRICE", productPrice);
			//绑定订单详细的支付价格，折扣后的价格
			orderItemProperties.put("ORDERITEM_PAYMENT", discountPrice);
			//绑定ORDERITEM_INVOICE
			orderItemProperties.put("ORDERITEM_INVOICE", discountPrice);
			//绑定ORDERITEM_REFOUND
			orderItemProperties.put("ORDERITEM_REFOUND", 0.0);
			//绑定ORDERITEM_UNIT_PRICE
			orderItemProperties.put("ORDERITEM_UNIT_PRICE", productUnitPrice);
			//绑定ORDERITEM_TIMELENGTH
			orderItemProperties.put("ORDERITEM_TIMELENGTH", timeLength);
			//绑定ORDERITEM_DISCOUNT
			orderItemProperties.put("ORDERITEM_DISCOUNT", discount);
			//绑定ORDERITEM_LIMIT_NUMBERS
			orderItemProperties.put("ORDERITEM_LIMIT_NUMBERS", amount);
			//绑定JE_PRICE_STRAGEGY_ID
			orderItemProperties.put("JE_PRICE_STRAGEGY_ID", stragegyId);
			//绑定价格单位
			orderItemProperties.put("ORDERITEM_CPJJDW", productUnit);
			//绑定时长计量单位
			orderItemProperties.put("ORDERITEM_SCDW", timeLengthUnit);
			//绑定时长单位名称
			orderItemProperties.put("ORDERITEM_SCDWMC", timeLengthUnitName);
			//绑定产品类型code
			orderItemProperties.put("ORDERITEM_CPTYPE_CODE", productPaymentTypeCode);
			//绑定外键
			orderItemProperties.put("JE_PAY_ORDER_ID", orderVo.getStr("JE_PAY_ORDER_ID"));
			
			DynaBean orderItemVo = new DynaBean("JE_PAY_ORDERITEM", true);
			orderItemVo.setBeanValues(orderItemProperties);
			orderItemVo.set("$TABLE_CODE$","JE_PAY_ORDERITEM");
			serviceTemplate.buildModelCreateInfo(orderItemVo);
			serviceTemplate.insert(orderItemVo);
		}
		return insertedOrder;
	}
	
	/**
	 * 本地使用子券获得产品
	 * @param subVoucherNo 
	 */
	public void useSubVoucher(String subVoucherNo) {
		// Marks the sub-voucher redeemed and binds it to the current tenant and company name,
		// which createOrder later reads. The activation status is not changed here;
		// activeSubVoucher does that.
		String tenantId = SecurityUserHolder.getCurrentUser().getZhId();
		DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId);
		DynaBean subVoucher = getSubVoucherByNo(subVoucherNo);
		subVoucher.setStr("ITEM_SFDJH", "1"); //是否兑换，代表已经使用
		subVoucher.setStr("JE_SAAS_YH_ID", tenantId);
		subVoucher.setStr("ITEM_GSMC", tenantModel.getStr("YH_GSMC"));
		subVoucher.set("$PK_CODE$", "JE_SAAS_VOUCHER_ITEM_ID");
		subVoucher.set("$TABLE_CODE$", "JE_SAAS_VOUCHER_ITEM");
		serviceTemplate.buildModelModifyInfo(subVoucher);
		serviceTemplate.update(subVoucher);
	}
	
	/**
	 * 获取子券绑定的手机号码，用于发送验证码。
	 * @param subVoucherNo
	 * @return
	 */
	public String getBindingPhoneNo(String subVoucherNo) {
		// Unlike sendValidateCode, this lookup ignores activation and enable status.
		DynaBean subVoucher = serviceTemplate.selectOne("JE_SAAS_VOUCHER_ITEM", " AND ITEM_NO = '" + escapeSql(subVoucherNo) + "'"); 
		return subVoucher.getStr("ITEM_PHONE_NO");
	}
	
	/**
	 * 验证商品是否，可绑定渠道主券，同一个主券不能绑定相同的产品
	 * @param productId
	 * @param mainVoucherId
	 * @return
	 */
	public boolean checkBeforeCreateVoucherProduct(String productId,String mainVoucherId) {
		// Returns true only when this product is not yet bound to the main voucher, which keeps a
		// product from being bound twice to the same voucher.
		long countResult = serviceTemplate.selectCount("JE_VOUCHER_PRODUCT", " AND JE_SAAS_CP_ID = '" + escapeSql(productId) + "' AND JE_SAAS_VOUCHER_ID = '" + escapeSql(mainVoucherId) + "'");
		if(countResult > 0) {
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * 转义拼接到SQL字符串字面量中的值，防止注入
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value) {
		// Doubles each backslash and each single quote, so O'Neil becomes O''Neil inside a quoted
		// literal. Null is returned as null, which string concatenation renders as the text null.
		if(value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
