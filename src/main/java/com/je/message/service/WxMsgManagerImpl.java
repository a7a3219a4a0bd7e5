/*
 * Sends work-account messages for platform users and keeps a cache that maps each user id to its
 * bound WX rows. send first calls init, which loads the bound rows for any ids not yet in
 * WxCpUserCacheManager from JE_CP_USER. It then stamps the current user and hands the message to a
 * WxSendTread. sendSync skips the cache warm-up and sends through WxCpUtil on the caller's thread.
 * The sendXx helpers differ only in the type code and fields they put on the WxMsgVo.
 */
package com.je.message.service;

import com.je.cache.service.message.WxCpUserCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.message.thread.WxSendTread;
import com.je.message.util.WxCpUtil;
import com.je.message.vo.WxMsgVo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wxMsgManager")
public class WxMsgManagerImpl implements WxMsgManager {

	/**
	 * Runs the JE_CP_USER lookup in init.
	 */
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;

	/**
	 * The cache is filled before the thread starts, so the worker can resolve recipients from
	 * WxCpUserCacheManager.
	 */
	@Override
	public void send(WxMsgVo msgVo) {
		init(msgVo.getUserIds());
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		msgVo.setCurrentUser(currentUser);
		WxSendTread wxSendTread = new WxSendTread(msgVo);
		wxSendTread.start();
	}

	/**
	 * Unlike send, this does not call init, so it relies on the cache already holding the
	 * recipients.
	 */
	public void sendSync(WxMsgVo msgVo) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		msgVo.setCurrentUser(currentUser);
		WxCpUtil.getInstance().sendWxMsg(msgVo);
	}

	@Override
	public void send(WxMsgVo msgVo,String jtgsId){
		msgVo.setJtgsId(jtgsId);
		send(msgVo);
	}

	@Override
	public void sendWz(String userIds, String context) {
		WxMsgVo msgVo = new WxMsgVo(userIds,"WZ",context);
		send(msgVo);
	}

	@Override
	public void sendTw(String userIds, String twType, String title, String context,String picPath,String author,String description, String sourceUrl) {
		WxMsgVo msgVo = new WxMsgVo(userIds,"TW",twType,title,author,description,context,picPath);
		msgVo.setSourceUrl(sourceUrl);
		send(msgVo);
	}

	@Override
	public void sendTp(String userIds, String filePath) {
		WxMsgVo msgVo = new WxMsgVo(userIds,"TP","",filePath);
		send(msgVo);
	}

	@Override
	public void sendYy(String userIds, String filePath) {
		WxMsgVo msgVo = new WxMsgVo(userIds,"YY","",filePath);
		send(msgVo);
	}

	@Override
	public void sendSp(String userIds, String filePath,String title,String description) {
		WxMsgVo msgVo = new WxMsgVo(userIds,"SP","",filePath);
		msgVo.setTitle(title);
		msgVo.setContext(description);
		send(msgVo);
	}

	@Override
	public void sendWj(String userIds, String filePath) {
		WxMsgVo msgVo = new WxMsgVo(userIds,"WJ","",filePath);
		send(msgVo);
	}

	//缓存尚未缓存的用户所绑定的微信用户信息
	public void init(String userIds) {
		// "@all" addresses every member, so no per-user binding lookup is needed.
		if("@all".equals(userIds)){
			return;
		}
		
		List<String> ids = new ArrayList<>();
		// userIds must be a non-null, comma-separated list. With "u1,u2" where u1 is already
		// cached, only u2 goes into ids.
		String[] userIdArrays = userIds.split(",");
		for (String ui : userIdArrays) {
			if(WxCpUserCacheManager.getCacheValue(ui)==null){
				ids.add(ui);
			}
		}
		// Fetches all WX-type rows whose bound platform user id is in the uncached list.
		List<DynaBean> wxUsers=serviceTemplate.selectList("JE_CP_USER","AND USER_TYPE='WX' AND USER_BDYH_ID IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(ids))+")");
		
		// One platform user may be bound to several rows. Rows are grouped into a list per
		// USER_BDYH_ID.
		for(DynaBean wxUser:wxUsers){
			String uId=wxUser.getStr("USER_BDYH_ID");
			List<DynaBean> us =WxCpUserCacheManager.getCacheValue(uId);
			// The first row for an id starts a new list. Later rows for the same id find the list
			// that was put back at the end of the previous iteration.
			if(us==null){
				us=new ArrayList<>();
				us.add(wxUser);
			}else{
				boolean flag=false;
				for(DynaBean u:us){
					// Rows are deduplicated by USER_ID, so the same bound account is never added
					// twice to one user's list.
					if(wxUser.getStr("USER_ID").equals(u.getStr("USER_ID"))){
						flag=true;
					}
				}
				if(!flag){
					us.add(wxUser);
				}
			}
			// The list is written back on every row, so the next row for the same id sees the
			// updated list.
			WxCpUserCacheManager.putCache(uId, us);
		}
	}
	
}
