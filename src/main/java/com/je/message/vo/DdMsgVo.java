/*
 * Holds one DingTalk work-notice message, with the fields of every message type side by side and
 * the type code deciding which ones matter. Several fields are shared between types, so title and
 * content mean different things per type. Each constructor fills the fields for one type, and the
 * link and OA constructors first run the attachment constructor. Fields a constructor does not set
 * stay null until a setter fills them.
 */
package com.je.message.vo;

import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.je.rbac.model.EndUser;

import java.util.List;

/**
 * 钉钉工作通知消息
 * type: WZ文字 TP图片 YY语音 WJ文件 LJ链接 OA办公 MD Markdown KP卡片
 */
public class DdMsgVo {

    /** 接收人(平台用户ID，多个用逗号分隔，@all 为全部) */
    private String userIds;
    /** 接收部门(钉钉部门ID，多个用逗号分隔) */
    private String deptIds;
    /** 消息类型 */
    private String type;
    /** 附件路径(图片、语音、文件、链接图片、OA图片) */
    private String filePath;
    /** 附件名称 */
    private String fileName;
    /** 标题(链接标题、OA头部文字、Markdown标题、卡片标题) */
    private String title;
    /** 内容(文字、链接描述、OA正文、Markdown/卡片内容) */
    private String content;
    /** 链接消息跳转地址 */
    private String sourceUrl;
    /** OA 消息移动端跳转地址 */
    private String mobileUrl;
    /** OA 消息PC端跳转地址 */
    private String pcUrl;
    /** OA 头部背景色 */
    private String bgColor;
    /** OA 表单 */
    private List<OapiMessageCorpconversationAsyncsendV2Request.Form> listFrom;
    /** OA 单个表单项(listFrom 为空时使用) */
    private String formKey;
    /**
     * Value paired with formKey for the single OA form item.
     */
    private String formValue;
    /** OA 单行富文本数字与单位 */
    private String richNum;
    /**
     * Unit shown with richNum.
     */
    private String richUnit;
    /** OA 正文标题 */
    private String bodyTitle;
    /** OA 附件数 */
    private String fileCount;
    /** OA 作者 */
    private String author;
    /** 卡片按钮排列方向 0竖直 1横向 */
    private String btnOrientation;
    /** 卡片按钮 */
    private List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList;
    /** 集团公司ID */
    private String jtgsId;
    /** 当前用户 */
    private EndUser currentUser;

    /**
     * Leaves every field null for filling through setters.
     */
    public DdMsgVo() {
    }

    /**
     * 文字消息
     */
    public DdMsgVo(String userIds, String type, String content) {
        this.userIds = userIds;
        this.type = type;
        this.content = content;
    }

    /**
     * 图片、语音、文件消息(附件路径、附件名称)；Markdown消息(Markdown内容、标题)
     */
    public DdMsgVo(String userIds, String type, String filePath, String fileName) {
        this.userIds = userIds;
        this.type = type;
        // For MD the last two arguments are moved: filePath carries the Markdown text into content
        // and fileName carries the title, so filePath and fileName stay null.
        if ("MD".equals(type)) {
            this.content = filePath;
            this.title = fileName;
        } else {
            this.filePath = filePath;
            this.fileName = fileName;
        }
    }

    /**
     * 卡片消息
     */
    public DdMsgVo(String userIds, String type, String cardTitle, String markDownText, String btnOrientation,
                   List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList) {
        this.userIds = userIds;
        this.type = type;
        // The card title and Markdown text reuse title and content, the same fields the Markdown
        // type uses.
        this.title = cardTitle;
        this.content = markDownText;
        this.btnOrientation = btnOrientation;
        this.btnJsonList = btnJsonList;
    }

    /**
     * 链接消息
     */
    public DdMsgVo(String userIds, String type, String filePath, String fileName, String title, String text, String url) {
        // Delegation runs first, so the title and text given here replace whatever the
        // four-argument constructor stored, including the title and content it writes for MD.
        this(userIds, type, filePath, fileName);
        this.title = title;
        this.content = text;
        this.sourceUrl = url;
    }

    /**
     * OA消息
     */
    public DdMsgVo(String userIds, String type, String filePath, String fileName, String url, String pcUrl, String headText, String headColor,
                   List<OapiMessageCorpconversationAsyncsendV2Request.Form> listFrom, String richNum, String richUnit,
                   String bodyContent, String bodyTitle, String fileCount, String author) {
        this(userIds, type, filePath, fileName);
        // url becomes mobileUrl and headText becomes title. bodyContent goes to content, reusing
        // the shared fields. formKey, formValue, btnOrientation, btnJsonList, deptIds, jtgsId and
        // currentUser stay null.
        this.mobileUrl = url;
        this.pcUrl = pcUrl;
        this.title = headText;
        this.bgColor = headColor;
        this.listFrom = listFrom;
        this.richNum = richNum;
        this.richUnit = richUnit;
        this.content = bodyContent;
        this.bodyTitle = bodyTitle;
        this.fileCount = fileCount;
        this.author = author;
    }

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public String getDeptIds() {
        return deptIds;
    }

    public void setDeptIds(String deptIds) {
        this.deptIds = deptIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getPcUrl() {
        return pcUrl;
    }

    public void setPcUrl(String pcUrl) {
        this.pcUrl = pcUrl;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public List<OapiMessageCorpconversationAsyncsendV2Request.Form> getListFrom() {
        // Returns the stored list itself, so a caller's changes to it show in this object.
        return listFrom;
    }

    public void setListFrom(List<OapiMessageCorpconversationAsyncsendV2Request.Form> listFrom) {
        this.listFrom = listFrom;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormValue() {
        return formValue;
    }

    public void setFormValue(String formValue) {
        this.formValue = formValue;
    }

    public String getRichNum() {
        return richNum;
    }

    public void setRichNum(String richNum) {
        this.richNum = richNum;
    }

    public String getRichUnit() {
        return richUnit;
    }

    public void setRichUnit(String richUnit) {
        this.richUnit = richUnit;
    }

    public String getBodyTitle() {
        return bodyTitle;
    }

    public void setBodyTitle(String bodyTitle) {
        this.bodyTitle = bodyTitle;
    }

    public String getFileCount() {
        return fileCount;
    }

    public void setFileCount(String fileCount) {
        this.fileCount = fileCount;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBtnOrientation() {
        return btnOrientation;
    }

    public void setBtnOrientation(String btnOrientation) {
        this.btnOrientation = btnOrientation;
    }

    public List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> getBtnJsonList() {
        // Returns the stored list itself, so a caller's changes to it show in this object.
        return btnJsonList;
    }

    public void setBtnJsonList(List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList) {
        this.btnJsonList = btnJsonList;
    }

    public String getJtgsId() {
        return jtgsId;
    }

    public void setJtgsId(String jtgsId) {
        this.jtgsId = jtgsId;
    }

    public EndUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(EndUser currentUser) {
        this.currentUser = currentUser;
    }
}
