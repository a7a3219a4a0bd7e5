/*
 * Syncs a WeChat official account's followers, tags and blacklist with the local tables JE_MP_USER
 * and JE_WX_USETTAG, and sends stored JE_CP_NEWS records to followers. Each endpoint builds a
 * fresh WxMpService through WxMpAction from system variables. It then calls checkWxInit, which
 * writes a failure JSON and returns false when the service could not be built, so the caller just
 * returns. Endpoints call the WeChat API, then keep local rows in step using SQL scoped to the
 * current user's tenant id, and answer through toWrite with a success or failure JSON. User rows
 * are rebuilt from API data by addOneUser, which relies on impTagInfoAssist, fmTagIds and
 * fmTagName to turn tag ids into stored names.
 */
package com.je.wx.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.message.WxTwType;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.WxGzhMsgManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.exception.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.WxMpUserBlacklistService;
import me.chanjar.weixin.mp.api.WxMpUserTagService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;
import me.chanjar.weixin.mp.bean.result.WxMpUser;
import me.chanjar.weixin.mp.bean.result.WxMpUserBlacklistGetResult;
import me.chanjar.weixin.mp.bean.result.WxMpUserList;
import me.chanjar.weixin.mp.bean.tag.WxTagListUser;
import me.chanjar.weixin.mp.bean.tag.WxUserTag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * <p>
 * Description: 微信公众号controller
 * </p>
 *
 */
@Controller
@RequestMapping(value = "/je/wx/wxMp")
public class WxMpController extends AbstractDynaController {

	/**
	 * Delivers each message type for doSendMsg; every send method receives the recipients as one
	 * comma-separated openid string.
	 */
	@Autowired
	private WxGzhMsgManager wxGzhMsgManager;

	/**
	 * 
	 * 功能：获取微信公众号相关配置
	 */
	private HashMap WxMpAction() {
		// Builds a new config and service on every call and returns them under the keys "config"
		// and "wxService"; both are null when setup fails, and checkWxInit treats a null in either
		// as not initialised.
		WxMpInMemoryConfigStorage config = null;
		WxMpService wxService = null;
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			config = new WxMpInMemoryConfigStorage();
			wxService = new WxMpServiceImpl();
			String appId = WebUtils.getSysVar("WX_GZH_APPID");
			String secret = WebUtils.getSysVar("WX_GZH_APPSECRET");
			String token = WebUtils.getSysVar("WX_GZH_TOKEN");
			String aesKey = WebUtils.getSysVar("WX_GZH_ENCODINGAESKEY");
			// Any empty value returns both entries as null, so a caller never receives a service
			// with a partly filled config.
			if (StringUtil.isEmpty(appId) || StringUtil.isEmpty(secret) || StringUtil.isEmpty(token)
					|| StringUtil.isEmpty(aesKey)) {
				config = null;
				wxService = null;
				map.put("config", config);
				map.put("wxService", wxService);
				return map;
			}
			config.setAppId(appId);
			config.setSecret(secret);
			config.setToken(token);
			config.setAesKey(aesKey);
			// The service is given the config only after all four values are set on it.
			wxService.setWxMpConfigStorage(config);
			map.put("config", config);
			map.put("wxService", wxService);
			return map;
		} catch (Exception e) {
			config = null;
			wxService = null;
			map.put("config", config);
			map.put("wxService", wxService);
			return map;
		}
	}

	/**
	 * 
	 * 功能：发送消息
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/doSendMsg", method = { RequestMethod.POST }, produces = { "application/json; charset=utf-8" })
	@ResponseBody
	public void doSendMsg(MethodArgument param) {
		// Loads the JE_CP_NEWS row by primary key. Recipients come from NEWS_CPUSER_CODE, or from
		// every JE_MP_USER row matching the group filter when NEWS_ALL_CODE is "1". This method
		// does not call checkWxInit.
		String pkValue = param.getPkValue();
		DynaBean newsBean = serviceTemplate.selectOneByPk("JE_CP_NEWS", pkValue);
		String sendUserIds = newsBean.getStr("NEWS_CPUSER_CODE");
		if ("1".equals(newsBean.getStr("NEWS_ALL_CODE"))) {
			List<DynaBean> users = serviceTemplate.selectList("JE_MP_USER", " AND 1=1 " + WebUtils.getJtgsSql());
			// With more than 10000 followers it writes a failure and returns before sending or
			// changing the row's status; for example, 10001 rows are refused and 10000 are sent.
			if (users.size() > 10000) {
				toWrite(jsonBuilder.returnFailureJson("\"公众号用户已经超过10000，请在公众平台群发!\""), param.getRequest(),
						param.getResponse());
				return;
			} else {
				// Joins every row's USER_OPENID with commas, for example "o1,o2,o3", replacing the
				// list read from NEWS_CPUSER_CODE.
				sendUserIds = StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USER_OPENID"), ",");
			}
		}
		// Defaults to "", so a missing type matches no branch below and the code goes straight to
		// the status update.
		String msgType = newsBean.getStr("NEWS_TYPE_CODE", "");
		if (msgType.equals("WZ")) {// 发送文章
			wxGzhMsgManager.sendWz(sendUserIds, newsBean.getStr("NEWS_NR"));
		} else if (msgType.equals("TW")) {// 发送图文
			String picPath = "";
			if (StringUtil.isNotEmpty(newsBean.getStr("NEWS_FM"))) {
				picPath = newsBean.getStr("NEWS_FM").split("\\*")[1];
			}
			// Passes the row's title, content, cover path and remaining fields to sendTw as
			// UEditor-type rich content.
			wxGzhMsgManager.sendTw(sendUserIds, WxTwType.UEditor, newsBean.getStr("NEWS_BT"),
					newsBean.getStr("NEWS_TWNR"), picPath, newsBean.getStr("NEWS_ZZ"), newsBean.getStr("NEWS_ZY"),
					newsBean.getStr("NEWS_YWLJ"));
		} else if (msgType.equals("TP")) {// 发送图片
			String filePath = "";
			if (StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))) {
				filePath = newsBean.getStr("NEWS_FJ").split("\\*")[1];
			}
			wxGzhMsgManager.sendTp(sendUserIds, filePath);
		} else if (msgType.equals("YY")) {// 发送语音
			String filePath = "";
			if (StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))) {
				filePath = newsBean.getStr("NEWS_FJ").split("\\*")[1];
			}
			wxGzhMsgManager.sendYy(sendUserIds, filePath);
		} else if (msgType.equals("SP")) {// 发送视频
			String filePath = "";
			if (StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))) {
				filePath = newsBean.getStr("NEWS_FJ").split("\\*")[1];
			}
			wxGzhMsgManager.sendSp(sendUserIds, filePath, newsBean.getStr("NEWS_BT"), newsBean.getStr("NEWS_ZY"));
		} else if (msgType.equals("WJ")) {// 发送音乐
			String filePath = "";
			// Unlike the image, voice and video branches, this branch reads its path from NEWS_FM
			// rather than NEWS_FJ.
			if (StringUtil.isNotEmpty(newsBean.getStr("NEWS_FM"))) {
				filePath = newsBean.getStr("NEWS_FM").split("\\*")[1];
			}
			wxGzhMsgManager.sendYiny(sendUserIds, newsBean.getStr("NEWS_BT"), filePath, newsBean.getStr("NEWS_YWLJ"),
					newsBean.getStr("NEWS_GQYLLJ"));
		}
		// Whichever branch ran, the row is marked "02" and saved before the success JSON is
		// written.
		newsBean.set("NEWS_ZT_CODE", "02");
		serviceTemplate.update(newsBean);
		toWrite(jsonBuilder.returnSuccessJson("\"发送成功!\""), param.getRequest(), param.getResponse());
	}

	/**
	 * 
	 * 功能：检查微信服务是否已正常初始化，未初始化时输出错误信息
	 * 
	 * @return
	 */
	@RequestMapping(value = "/checkWxInit", method = { RequestMethod.POST }, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public Boolean checkWxInit(MethodArgument param) {
		// Also exposed as an endpoint. It builds its own service only to test it, and on failure
		// writes the error response itself, so callers must return without writing another.
		HashMap hashMap = WxMpAction();
		WxMpInMemoryConfigStorage config = (WxMpInMemoryConfigStorage) hashMap.get("config");
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		if (config == null || wxService == null) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"由于传入的微信公众号参数有误导致微信服务没有正常启动...\"}"), param.getRequest(),
					param.getResponse());
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 
	 * 功能：导入所有用户信息
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/impUserInfo", method = { RequestMethod.POST }, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public void impUserInfo(MethodArgument param) {
		// The service is taken before the check; both this call and checkWxInit read the system
		// variables, each building a separate service.
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		if (!checkWxInit(param)) {
			return;
		}
		try {
			// This tenant id comes from getJtgsId. Tags are synced first so the returned list can
			// turn tag ids into names for changed and new users.
			String zhId = SecurityUserHolder.getCurrentUser().getJtgsId();
			List<DynaBean> JE_WX_USETTAG_LIST = impTagInfoAssist(zhId, wxService);
			// Loads the tenant's stored users once; matched rows are removed from this list so
			// later openids scan fewer rows.
			List<DynaBean> JE_MP_USER_ALL = serviceTemplate.selectList("JE_MP_USER", " and SY_ZHID = '" + zhId + "'");
			// Reads the follower openids with a single call that starts from the beginning of the
			// list.
			WxMpUserList wxMpUserList = wxService.getUserService().userList(null);
			List<String> userOpenIds = wxMpUserList.getOpenids();
			int num = 0;
			WxMpUser mpUser = null;
			DynaBean JE_MP_USER = null;
			// For each openid, a stored match is refreshed from the API and updated if it differs;
			// otherwise the user is fetched and inserted. num counts only inserts, so 3 openids
			// with 1 already stored give 2.
			for (String openid : userOpenIds) {
				// 此openid不在数据库中的情况
				int i = 0;
				for (DynaBean user : JE_MP_USER_ALL) {
					if (openid.equals(user.getStr("USER_OPENID"))) {
						// 查看是否改过信息，改过，则更新
						i = 1;
						mpUser = wxService.getUserService().userInfo(openid);
						// Tag ids are compared as the joined string from fmTagIds; for example,
						// [2,5] gives "2,5", which is checked against USER_BQ_ID, read with a
						// default of "".
						if (!mpUser.getNickname().equals(user.getStr("USER_NC"))
								|| !mpUser.getSubscribe().toString().equals(user.getStr("USER_GZ_CODE"))
								|| !fmTagIds(mpUser.getTagIds()).equals(user.getStr("USER_BQ_ID", ""))) {
							user.setStr("USER_NC", mpUser.getNickname());
							user.setStr("USER_GZ_CODE", mpUser.getSubscribe().toString());
							user.setStr("USER_BQ_ID", fmTagIds(mpUser.getTagIds()));
							user.setStr("USER_BQ", fmTagName(JE_WX_USETTAG_LIST, mpUser.getTagIds()));
							// Update errors are ignored so one failing row does not stop the
							// import.
							try {
								serviceTemplate.update(user);
							} catch (Exception e) {
							}
						}
						// 将数据库中的记录去掉
						JE_MP_USER_ALL.remove(user);
						// Leaves the inner for-each right after removing from the list it
						// iterates; continuing over the modified list would throw
						// ConcurrentModificationException.
						break;
					}
				}
				// 新增的到数据库中
				if (i == 0) {
					num++;
					mpUser = wxService.getUserService().userInfo(openid);
					// JE_MP_USER is still null here; addOneUser builds its own bean.
					addOneUser(mpUser, JE_MP_USER, JE_WX_USETTAG_LIST);
				}
			}
			// Reports the number of new users, for example {num:2}.
			toWrite(jsonBuilder.returnSuccessJson("{num:" + num + "}"), param.getRequest(), param.getResponse());
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"提取用户信息出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
			return;
		}
	}

	/**
	 * 
	 * 功能：修改用户的标记
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/updateTag4User", method = { RequestMethod.POST }, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public void updateTag4User(MethodArgument param) {
		// updateTagInfo holds entries separated by '='. Each entry is "openid~id1,id2", and an
		// entry with no '~' part clears that user's tags. For example, "oA~2,5=oB" gives oA tags 2
		// and 5 and removes all of oB's tags.
		HashMap hashMap = WxMpAction();
		HttpServletRequest request = param.getRequest();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		String updateTagInfo = request.getParameter("updateTagInfo");
		String strData = param.getStrData();
		if (!checkWxInit(param)) {
			return;
		}
		try {
			WxMpUserTagService wxMpUserTagService = wxService.getUserTagService();
			WxMpUser mpUser = null;
			Long[] oldTag = null;
			// 分离各用户数据
			String[] tagInfos = updateTagInfo.split("=");
			String openid = null;
			String[] tags = null;
			for (String tagInfo : tagInfos) {
				String[] tag = tagInfo.split("~");
				openid = tag[0];
				// 如果新ID为空，则执行删除
				if (tag.length > 1) {
					tags = tag[1].split(",");
				} else {
					tags = new String[0];
				}
				// Current tags are read from the API and removed one call per tag, then each new
				// tag is added one call per tag. JE_MP_USER is not changed here.
				mpUser = wxService.getUserService().userInfo(openid);
				oldTag = mpUser.getTagIds();
				// 执行删除
				for (Long tg : oldTag) {
					wxMpUserTagService.batchUntagging(tg, new String[] { openid });
				}
				// 执行新写入
				for (String sg : tags) {
					wxMpUserTagService.batchTagging(Long.parseLong(sg), new String[] { openid });
				}
			}
			// Echoes the request's strData as the success payload.
			toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"修改用户标记信息出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
		}
	}

	/**
	 * 
	 * 功能：修改用户备注
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/updateBz4User", method = { RequestMethod.POST }, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public void updateBz4User(MethodArgument param) {
		// updateBzInfo is comma-separated "openid~remark" pairs; a pair with no '~' sets an empty
		// remark.
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		HttpServletRequest request = param.getRequest();
		String updateBzInfo = request.getParameter("updateBzInfo");
		if (!checkWxInit(param)) {
			return;
		}
		try {
			String[] remarkInfos = updateBzInfo.split(",");
			String openid = null;
			String remark = null;
			for (String remarkInfo : remarkInfos) {
				String[] re = remarkInfo.split("~");
				openid = re[0];
				if (re.length > 1) {
					remark = re[1];
				} else {
					remark = "";
				}
				wxService.getUserService().userUpdateRemark(openid, remark);
			}
			// After the remarks, it runs updateTag4User on the same request, which repeats the
			// init check, reads updateTagInfo and writes the success response. This endpoint
			// therefore expects both parameters.
			updateTag4User(param);
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"修改用户备注信息出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
		}
	}

	/**
	 * 
	 * 功能：同步黑名单
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/implHmd", method = { RequestMethod.POST }, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public void implHmd(MethodArgument param) {
		// Reads the blacklist from its start and sets USER_HMD_CODE to '1' for each listed openid
		// of this tenant. Rows not on the list are left as they are.
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		String strData = param.getStrData();
		if (!checkWxInit(param)) {
			return;
		}
		try {
			WxMpUserBlacklistService blacklistService = wxService.getBlackListService();
			// 返回所有黑名单的用户列表
			WxMpUserBlacklistGetResult blacklistGetResult = blacklistService.getBlacklist(null);
			List<String> openIds = blacklistGetResult.getOpenidList();
			// 将这些用户都改为1
			String zhId = SecurityUserHolder.getCurrentUser().getZhId();
			for (String openid : openIds) {
				pcServiceTemplate.executeSql(
						"update JE_MP_USER set USER_HMD_CODE = '1' where USER_OPENID = '" + escapeSql(openid) + "' and SY_ZHID = '"
								+ zhId + "'");
			}
			toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"同步黑名单数据出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
		}
	}

	/**
	 * 
	 * 功能：向黑名单增加用户,移除黑名单用户
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/addHmd4User", method = { RequestMethod.POST }, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public void addHmd4User(MethodArgument param) {
		// openIds is comma-separated. With hmdCz "1" the users are blacklisted on WeChat, and with
		// "0" they are removed. Any other value calls neither, while the loop below still writes
		// it to USER_HMD_CODE.
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		HttpServletRequest request = param.getRequest();
		String strData = param.getStrData();
		String openIds = request.getParameter("openIds");
		String hmdCz = request.getParameter("hmdCz");
		if (!checkWxInit(param)) {
			return;
		}
		try {
			WxMpUserBlacklistService blacklistService = wxService.getBlackListService();
			String zhId = SecurityUserHolder.getCurrentUser().getZhId();
			// 拉黑名单
			String[] openids = openIds.split(",");
			// The blacklist service takes a List, so the split array is copied into one.
			List<String> openidsArray = new ArrayList<String>();
			for (String openid : openids) {
				openidsArray.add(openid);
			}
			if ("1".equals(hmdCz)) {
				// 拉黑
				blacklistService.pushToBlacklist(openidsArray);
			} else if ("0".equals(hmdCz)) {
				// 移除黑名单
				blacklistService.pullFromBlacklist(openidsArray);
			}
			// 修改黑名单字段
			for (String openid : openids) {
				// Writes hmdCz as the local flag, so the stored value matches the push or pull
				// just made.
				pcServiceTemplate.executeSql("update JE_MP_USER set USER_HMD_CODE = '" + escapeSql(hmdCz)
						+ "' where USER_OPENID = '" + escapeSql(openid) + "' and SY_ZHID = '" + zhId + "'");
			}
			toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
		} catch (Exception e) {
			// The error text follows hmdCz: "1" reports a blocking failure, and any other value
			// reports an unblocking failure.
			if ("1".equals(hmdCz)) {
				toWrite(jsonBuilder.returnFailureJson("{error:\"拉黑用户出错,请联系管理员...\"}"), param.getRequest(),
						param.getResponse());
			} else {
				toWrite(jsonBuilder.returnFailureJson("{error:\"取消用户黑名单出错,请联系管理员...\"}"), param.getRequest(),
						param.getResponse());
			}
		}
	}

	/**
	 * 
	 * 功能：添加一个用户
	 * 
	 * @param mpUser
	 */
	private void addOneUser(WxMpUser mpUser, DynaBean JE_MP_USER, List<DynaBean> JE_WX_USETTAG_LIST) {
		// The passed bean is replaced at once, so callers pass null. A new JE_MP_USER row is
		// filled from the API user, with USER_HMD_CODE "0" and SY_CREATETIME set to the subscribe
		// time. Year and month codes are derived from that string.
		JE_MP_USER = new DynaBean();
		JE_MP_USER.setStr("$TABLE_CODE$", "JE_MP_USER");
		JE_MP_USER.setStr("$PK_CODE$", "JE_MP_USER_ID");
		// SY_CREATETIME is set after this call, so the subscribe time is the value stored.
		serviceTemplate.buildModelCreateInfo(JE_MP_USER);
		JE_MP_USER.setStr("USER_OPENID", mpUser.getOpenId());
		JE_MP_USER.setStr("USER_TX", mpUser.getHeadImgUrl());
		JE_MP_USER.setStr("USER_NC", mpUser.getNickname());
		JE_MP_USER.setStr("USER_BZMC", mpUser.getRemark());
		JE_MP_USER.setStr("SY_CREATETIME", fmSubscribeTime(mpUser.getSubscribeTime()));
		JE_MP_USER.setStr("USER_SEX_CODE", fmSex(mpUser.getSexId()));
		JE_MP_USER.setStr("USER_GJ", mpUser.getCountry());
		JE_MP_USER.setStr("USER_SF", mpUser.getProvince());
		JE_MP_USER.setStr("USER_CS", mpUser.getCity());
		JE_MP_USER.setStr("USER_ZU_ID", mpUser.getGroupId() + "");
		JE_MP_USER.setStr("USER_BQ_ID", fmTagIds(mpUser.getTagIds()));
		JE_MP_USER.setStr("USER_BQ", fmTagName(JE_WX_USETTAG_LIST, mpUser.getTagIds()));
		JE_MP_USER.setStr("USER_GZ_CODE", mpUser.getSubscribe().toString());
		JE_MP_USER.setStr("USER_HMD_CODE", "0");// 是否是黑名单
		// Parses the stored time string and keeps only the year; "2017-07-14 10:40:00" gives
		// "2017".
		JE_MP_USER.setStr("USER_N_CODE",
				DateUtils.formatDate(
						DateUtils.getDate(JE_MP_USER.getStr("SY_CREATETIME"), "yyyy-MM-dd HH:mm:ss"), "yyyy"));
		// parseInt drops the leading zero, so month "07" is stored as "7".
		JE_MP_USER.setStr("USER_Y_CODE", Integer.parseInt(DateUtils.formatDate(
				DateUtils.getDate(JE_MP_USER.getStr("SY_CREATETIME"), "yyyy-MM-dd HH:mm:ss"), "MM")) + "");
		// Insert errors are ignored, and the caller moves on to the next user.
		try {
			serviceTemplate.insert(JE_MP_USER);
		} catch (Exception e) {

		}
	}

	/**
	 * 
	 * 功能：提取标签信息
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/impTagInfo", method = { RequestMethod.POST }, produces = {
			"application/json; charset=utf-8" })
	@ResponseBody
	public void impTagInfo(MethodArgument param) {
		// Runs the tag sync for the getZhId tenant and echoes strData. API errors are caught
		// inside impTagInfoAssist, so those still end in the success response.
		String strData = param.getStrData();
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		if (!checkWxInit(param)) {
			return;
		}
		String zhId;
		try {
			zhId = SecurityUserHolder.getCurrentUser().getZhId();
			impTagInfoAssist(zhId, wxService);
			toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"提取标签信息出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
		}
	}

	/**
	 * 
	 * 功能：添加标签
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/addTag", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void addTag(MethodArgument param) {
		// Creates the tag on WeChat and stores the returned id in USETTAG_BJBM of the local row
		// named by userTagId. Names of 30 characters or more are refused before any API call; 29
		// characters pass.
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		HttpServletRequest request = param.getRequest();
		String tagName = request.getParameter("tagName");
		String userTagId = request.getParameter("userTagId");
		String strData = param.getStrData();
		if (!checkWxInit(param)) {
			return;
		}
		try {
			WxMpUserTagService wxMpUserTagService = wxService.getUserTagService();
			if (tagName.length() < 30) {
				WxUserTag userTag = wxMpUserTagService.tagCreate(tagName);
				pcServiceTemplate.executeSql("update JE_WX_USETTAG set USETTAG_BJBM = '" + userTag.getId()
						+ "' where JE_WX_USETTAG_ID = '" + escapeSql(userTagId) + "'");
				toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
			} else {
				toWrite(jsonBuilder.returnFailureJson("{error:\"标签不能大于30个字符...\"}"), param.getRequest(),
						param.getResponse());
			}
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"添加标签信息出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
		}
	}

	/**
	 * 
	 * 功能：删除标签
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/deleteTag", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void deleteTag(MethodArgument param) {
		// tagIds is comma-separated WeChat tag ids. For each tag that has users, it untags them
		// all, rebuilds each user's local row, and then deletes the tag on WeChat.
		String strData = param.getStrData();
		HttpServletRequest request = param.getRequest();
		String tagIds = request.getParameter("tagIds");
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		if (!checkWxInit(param)) {
			return;
		}
		try {
			WxMpUserTagService wxMpUserTagService = wxService.getUserTagService();
			String[] Ids = tagIds.split(",");
			Long lid = 0L;
			DynaBean JE_MP_USER = null;
			WxMpUser mpUser = null;
			String zhId = SecurityUserHolder.getCurrentUser().getZhId();
			// The tenant's stored tag list is loaded once, before the loop, and is used to resolve
			// names for every rebuilt user.
			List<DynaBean> JE_WX_USETTAG_LIST = serviceTemplate.selectList("JE_WX_USETTAG",
					" and SY_ZHID = '" + zhId + "' and USETTAG_LX =  'MP'");
			for (String id : Ids) {
				lid = Long.parseLong(id);
				// Reads the tag's users with one call starting from the beginning; a count of 0
				// skips straight to deleting the tag.
				WxTagListUser listUser = wxMpUserTagService.tagListUser(lid, null);
				if (listUser.getCount().intValue() > 0) {
					List<String> openIds = listUser.getData().getOpenidList();
					// 去除标签
					String[] strOpenIds = new String[openIds.size()];
					for (int i = 0; i < openIds.size(); i++) {
						strOpenIds[i] = openIds.get(i);
					}
					wxMpUserTagService.batchUntagging(lid, strOpenIds);
					for (String openId : openIds) {
						// The old row is read before the delete so its blacklist flag can be
						// restored after addOneUser resets it to "0".
						DynaBean oldUser = serviceTemplate.selectOne("JE_MP_USER", " and USER_OPENID = '"
								+ escapeSql(openId) + "' and SY_ZHID = '" + zhId + "'");
						pcServiceTemplate.executeSql("delete from JE_MP_USER where USER_OPENID = '" + escapeSql(openId)
								+ "' and SY_ZHID = '" + zhId + "'");
						mpUser = wxService.getUserService().userInfo(openId);
						addOneUser(mpUser, JE_MP_USER, JE_WX_USETTAG_LIST);
						// Without a previous row, the new row keeps the "0" set by addOneUser.
						if (oldUser != null) {
							pcServiceTemplate.executeSql("update JE_MP_USER set USER_HMD_CODE = '"
									+ escapeSql(oldUser.getStr("USER_HMD_CODE", "0")) + "' where USER_OPENID = '"
									+ escapeSql(openId) + "' and SY_ZHID = '" + zhId + "'");
						}
					}
				}
				wxMpUserTagService.tagDelete(lid);
			}
			toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"删除标签信息出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
		}
	}

	/**
	 * 
	 * 功能：更新标签信息
	 * 
	 * @param param
	 */
	@RequestMapping(value = "/updateTag", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void updateTag(MethodArgument param) {
		// updateInfo is comma-separated "id~name" pairs, and each pair needs both parts. Each tag
		// is renamed on WeChat, then every user under it gets a rebuilt local row with its
		// blacklist flag restored. The name list is loaded before the renames and JE_WX_USETTAG is
		// not written here, so rebuilt USER_BQ values use the locally stored names.
		String strData = param.getStrData();
		HttpServletRequest request = param.getRequest();
		String updateInfo = request.getParameter("updateInfo");
		HashMap hashMap = WxMpAction();
		WxMpService wxService = (WxMpService) hashMap.get("wxService");
		if (!checkWxInit(param)) {
			return;
		}
		try {
			WxMpUser mpUser = null;
			DynaBean JE_MP_USER = null;
			WxTagListUser listUser = null;
			List<String> openIds = null;
			String zhId = SecurityUserHolder.getCurrentUser().getZhId();
			List<DynaBean> JE_WX_USETTAG_LIST = serviceTemplate.selectList("JE_WX_USETTAG",
					" and SY_ZHID = '" + zhId + "' and USETTAG_LX =  'MP'");
			WxMpUserTagService wxMpUserTagService = wxService.getUserTagService();
			// 分离各标签数据
			String[] tagInfos = updateInfo.split(",");
			String name = null;
			String id = null;
			for (String tagInfo : tagInfos) {
				String[] tag = tagInfo.split("~");
				id = tag[0];
				name = tag[1];
				wxMpUserTagService.tagUpdate(Long.parseLong(id), name);
				// 获取更改的那个标签下面的用户
				listUser = wxMpUserTagService.tagListUser(Long.parseLong(id), null);
				openIds = listUser.getData().getOpenidList();
				// 更改数据库中用户标签
				for (String openId : openIds) {
					DynaBean oldUser = serviceTemplate.selectOne("JE_MP_USER", " and USER_OPENID = '"
							+ escapeSql(openId) + "' and SY_ZHID = '" + zhId + "'");
					pcServiceTemplate.executeSql("delete from JE_MP_USER where USER_OPENID = '" + escapeSql(openId)
							+ "' and SY_ZHID = '" + zhId + "'");
					mpUser = wxService.getUserService().userInfo(openId);
					addOneUser(mpUser, JE_MP_USER, JE_WX_USETTAG_LIST);
					if (oldUser != null) {
						pcServiceTemplate.executeSql("update JE_MP_USER set USER_HMD_CODE = '"
								+ escapeSql(oldUser.getStr("USER_HMD_CODE", "0")) + "' where USER_OPENID = '"
								+ escapeSql(openId) + "' and SY_ZHID = '" + zhId + "'");
					}
				}
			}
			toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
		} catch (Exception e) {
			toWrite(jsonBuilder.returnFailureJson("{error:\"更新标签信息出错,请联系管理员...\"}"), param.getRequest(),
					param.getResponse());
		}
	}

	/**
	 * 
	 * 功能：从公众号同步标签到数据库，并返回同步后的标签列表
	 * 
	 * @param zhId
	 * @param wxMpService
	 * @return
	 */
	private List<DynaBean> impTagInfoAssist(String zhId, WxMpService wxMpService) {
		// Fetches all tags. Each one is inserted, or updated when a row with the same tenant, type
		// 'MP' and USETTAG_BJBM exists, and is added to the returned list in API order. A
		// WxErrorException returns the rows collected so far, possibly none; other exceptions
		// reach the caller.
		List<DynaBean> JE_WX_USETTAG_LIST = new ArrayList<DynaBean>();
		DynaBean JE_WX_USETTAG = null;
		DynaBean JE_WX_USETTAG_OLD = null;
		try {
			List<WxUserTag> tags = wxMpService.getUserTagService().tagGet();
			for (WxUserTag wxUserTag : tags) {
				JE_WX_USETTAG = new DynaBean();
				JE_WX_USETTAG.setStr("$TABLE_CODE$", "JE_WX_USETTAG");
				JE_WX_USETTAG.setStr("$PK_CODE$", "JE_WX_USETTAG_ID");
				JE_WX_USETTAG.setStr("USETTAG_BJM", wxUserTag.getName());
				JE_WX_USETTAG.setStr("USETTAG_BJBM", wxUserTag.getId().toString());
				JE_WX_USETTAG.setInt("USETTAG_XYRS", wxUserTag.getCount());
				JE_WX_USETTAG.setStr("USETTAG_LX", "MP");
				serviceTemplate.buildModelCreateInfo(JE_WX_USETTAG);
				// 判断是否存在
				JE_WX_USETTAG_OLD = serviceTemplate.selectOne("JE_WX_USETTAG", " and SY_ZHID = '" + zhId
						+ "'  and USETTAG_LX = 'MP' and USETTAG_BJBM = '" + wxUserTag.getId().toString() + "'");
				if (JE_WX_USETTAG_OLD == null) {
					serviceTemplate.insert(JE_WX_USETTAG);
				} else {
					// Copying the existing primary key makes update overwrite that row instead of
					// adding a new one.
					JE_WX_USETTAG.setStr("JE_WX_USETTAG_ID", JE_WX_USETTAG_OLD.getStr("JE_WX_USETTAG_ID"));
					serviceTemplate.update(JE_WX_USETTAG);
				}
				JE_WX_USETTAG_LIST.add(JE_WX_USETTAG);
			}
		} catch (WxErrorException e) {
			e.printStackTrace();
		}
		return JE_WX_USETTAG_LIST;
	}

	/**
	 * 
	 * 功能：匹配标签名称。
	 * 
	 * @param JE_WX_USETTAG_LIST
	 * @param tids
	 * @return
	 */
	private String fmTagName(List<DynaBean> JE_WX_USETTAG_LIST, Long[] tids) {
		// Maps each tag id to USETTAG_BJM by matching USETTAG_BJBM; ids with no match are skipped.
		// For example, ids [2,5] with only 2 stored as "A" give "A". The trailing comma is
		// dropped.
		String s = "";
		String[] tagIds = fmTagIds(tids).split(",");
		for (String tagId : tagIds) {
			for (DynaBean tageName : JE_WX_USETTAG_LIST) {
				if (tageName.getStr("USETTAG_BJBM").equals(tagId)) {
					s += tageName.getStr("USETTAG_BJM") + ",";
				}
			}
		}
		if (s.length() > 1) {
			return s.substring(0, s.length() - 1);
		}
		return s.substring(0, s.length());
	}

	/**
	 * 
	 * 功能：匹配标签Id。
	 * 
	 * @param tids
	 * @return
	 */
	private String fmTagIds(Long[] tids) {
		// Joins the ids with commas and drops the trailing one: [2,5] builds "2,5," and returns
		// "2,5", while an empty array returns "".
		String s = "";
		for (Long l : tids) {
			s += l + ",";
		}
		if (s.length() > 1) {
			return s.substring(0, s.length() - 1);
		}
		return s.substring(0, s.length());
	}

	/**
	 * 
	 * 功能：关注时间
	 * 
	 * @param t
	 * @return
	 */
	private String fmSubscribeTime(long t) {
		// t is in seconds and is multiplied by 1000 for Date. It is formatted in the JVM's default
		// time zone, so 0 gives "1970-01-01 00:00:00" under UTC.
		Long time = Long.parseLong(t + "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String subtime = sdf.format(new Date(time * 1000));
		return subtime;
	}

	/**
	 * 
	 * 功能：性别
	 * 
	 * @param i
	 * @return
	 */
	private String fmSex(int i) {
		// Only 1 maps to "MAN"; every other value, including 0 and 2, maps to "WOMAN".
		if (i == 1) {
			return "MAN";
		} else {
			return "WOMAN";
		}
	}

	/**
	 * 
	 * 功能：转义SQL字符串值中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private String escapeSql(String value) {
		// null is passed through. Otherwise each backslash is doubled and each single quote
		// doubled, so O'a\b becomes O''a\\b.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
