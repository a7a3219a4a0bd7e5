/*
 * Declares DingTalk work-notice sending. send takes a prepared DdMsgVo; every other method takes
 * comma-joined userIds and deptIds plus the fields for one message kind. The suffixes match the
 * type codes DdCpUtil.buildMsg switches on: Wz text, Tp image, Yy voice, Wj file, Lj link, Oa
 * office card, Md Markdown and Kp action card.
 */
package com.je.message.service;

import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.je.message.vo.DdMsgVo;
import java.util.List;

/**
 * 钉钉工作消息发送
 */
public interface DdMsgManager {

    String send(DdMsgVo msgVo);

    String sendWz(String userIds, String deptIds, String context);

    String sendTp(String userIds, String deptIds, String filePath, String fileName);

    String sendYy(String userIds, String deptIds, String filePath, String fileName);

    String sendLj(String userIds, String deptIds, String filePath, String fileName, String title, String text, String url);

    String sendOa(String userIds, String deptIds, String filePath, String fileName, String url, String pcUrl, String headText, String headColor, List<OapiMessageCorpconversationAsyncsendV2Request.Form> listFrom, String richNum, String richUnit, String bodyContent, String bodyTitle, String fileCount, String author);

    String sendMd(String userIds, String deptIds, String mdText, String title);

    String sendKp(String userIds, String deptIds, String cardTitle, String markDownText, String btnOrientation, List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList);

    String sendWj(String userIds, String deptIds, String filePath, String fileName);
}
