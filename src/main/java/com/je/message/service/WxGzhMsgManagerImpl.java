/*
 * Queues outbound messages for delivery through WxMpUtil, the public-account channel. Each sendXx
 * helper builds a WxMsgVo with a type code and the fields that type needs, then passes it to
 * send(WxMsgVo). That method stamps the message with the current user and hands it to a new
 * WxGzhSendTread. sendSync does the same stamping but delivers on the caller's thread.
 */
package com.je.message.service;

import com.je.core.util.SecurityUserHolder;
import com.je.message.thread.WxGzhSendTread;
import com.je.message.util.WxMpUtil;
import com.je.message.vo.WxMsgVo;
import com.je.rbac.model.EndUser;

import org.springframework.stereotype.Component;

@Component("wxGzhMsgManager")
public class WxGzhMsgManagerImpl implements WxGzhMsgManager {

	/**
	 * The current user is read here, on the request thread, and stored on the message before the
	 * worker starts, so the worker gets the sender from msgVo.
	 */
	public void send(WxMsgVo msgVo) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		msgVo.setCurrentUser(currentUser);
		WxGzhSendTread wxSendTread = new WxGzhSendTread(msgVo);
		wxSendTread.start();
	}
	
	/**
	 * Blocks until WxMpUtil has sent the message.
	 */
	public void sendSync(WxMsgVo msgVo) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		msgVo.setCurrentUser(currentUser);
		WxMpUtil.getInstance().sendWxMsg(msgVo);
	}
	
	/**
	 * The jtgsId is set first so that the async send carries it to the worker.
	 */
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
		// The description travels in the context field, which the video type has no other use for.
		WxMsgVo msgVo = new WxMsgVo(userIds,"SP","",filePath);
		msgVo.setTitle(title);
		msgVo.setContext(description);
		send(msgVo);
	}

	@Override
	public void sendYiny(String userIds, String title, String filePath, String url,String sourceUrl) {
		// The type-specific fields are set after construction, because this constructor only takes
		// the id list, type, an empty string and the file path.
		WxMsgVo msgVo = new WxMsgVo(userIds,"YINY","",filePath);
		msgVo.setTitle(title);
		msgVo.setUrl(url);
		msgVo.setSourceUrl(sourceUrl);
		send(msgVo);
	}

	
}
