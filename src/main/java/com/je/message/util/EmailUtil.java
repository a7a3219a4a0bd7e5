/*
 * Sends mail over SMTP and reads mail from POP3 or IMAP inboxes with JavaMail, turning received
 * messages into JE_SYS_EMAILDATA and JE_CORE_DOCUMENT beans. Sending resolves a sender from the
 * given mailbox or from system variables, parses the recipient strings, and builds one or several
 * MIME messages on a single transport. Receiving is a sequence the caller drives: connect,
 * getFolder, getMessages, buildEmail for each message, then close to release the folder and the
 * store. buildEmail walks the MIME tree recursively, collecting HTML and plain body text and
 * writing each attachment to disk, and can push progress to the user through DwrManager.
 */
package com.je.message.util;

import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.message.service.DwrManager;
import com.je.message.vo.EmailInfoVo;
import com.je.message.vo.EmailMsgVo;
import com.je.rbac.model.EndUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * 邮件收发(javax.mail)。
 * <p>
 * 发送：个人邮箱用 EmailInfoVo 的发件服务器，否则用系统变量 JE_SYS_EMAIL_SERVERHOST、JE_SYS_EMAIL_SERVERPORT、
 * JE_SYS_EMAIL_USERNAME、JE_SYS_EMAIL_PASSWORD、JE_SYS_EMAIL_SERVERVALIDATE(1/true 需要验证)；端口 465 用 SSL。
 * 地址可以是逗号(分号)分隔的邮箱，也可以是 [{code:'邮箱',text:'名称'}] 形式的JSON数组。
 * </p>
 * <p>
 * 接收：POP3/IMAP(995、993 端口用 SSL)，收件箱中发送时间晚于开始日期的邮件，解析为 JE_SYS_EMAILDATA，
 * 附件保存在项目目录 /JE/data/upload/JE_SYS_EMAILDATA/ 下，附件信息为 JE_CORE_DOCUMENT。
 * </p>
 */
public class EmailUtil {

    private static final Logger logger = LoggerFactory.getLogger(EmailUtil.class);

    /**
     * The class keeps no per-instance fields; every setting is passed in or read during the call.
     */
    private static final EmailUtil INSTANCE = new EmailUtil();

    /** 附件保存目录 */
    private static final String ATTACHMENT_PATH = "/JE/data/upload/JE_SYS_EMAILDATA";
    /**
     * The value is in milliseconds and is kept as a string because it goes into mail Properties as
     * the connect and read timeout for every protocol.
     */
    private static final String TIMEOUT = "30000";

    private EmailUtil() {
    }

    public static EmailUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 发送邮件
     *
     * @param msgVo  邮件
     * @param infoVo 发件邮箱，为 null 时用系统邮件服务器
     */
    public void sendEmail(EmailMsgVo msgVo, EmailInfoVo infoVo) throws MessagingException, UnsupportedEncodingException {
        // A null mailbox falls back to system variables. getSystemEmailInfo throws
        // NumberFormatException if the port variable is not a number.
        EmailInfoVo sender = infoVo == null ? getSystemEmailInfo() : infoVo;
        if (StringUtil.isEmpty(sender.getSmtp())) {
            throw new MessagingException("未配置发件服务器(JE_SYS_EMAIL_SERVERHOST)");
        }
        // Authentication is on when the flag is "1" or "true" in any case, or when the flag is
        // absent but a password exists. Example: a null flag with a password set gives auth; a
        // flag of "0" gives no auth even with a password.
        boolean auth = "1".equals(sender.getSendAuth()) || "true".equalsIgnoreCase(sender.getSendAuth())
                || (sender.getSendAuth() == null && StringUtil.isNotEmpty(sender.getPassword()));
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", sender.getSmtp());
        props.put("mail.smtp.port", String.valueOf(sender.getSendPort()));
        props.put("mail.smtp.auth", String.valueOf(auth));
        props.put("mail.smtp.connectiontimeout", TIMEOUT);
        props.put("mail.smtp.timeout", TIMEOUT);
        // Port 465 expects SSL from the first byte, so SSL is enabled only there; other ports,
        // such as the default 25, connect in plain text.
        if (sender.getSendPort() == 465) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        Session session = Session.getInstance(props);

        List<InternetAddress> to = parseAddresses(msgVo.getReceiveEmail());
        List<InternetAddress> cc = parseAddresses(msgVo.getCs());
        List<InternetAddress> bcc = parseAddresses(msgVo.getMs());
        // All three lists are parsed before connecting, so bad addresses or a missing recipient
        // fail without opening a connection.
        if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
            throw new MessagingException("邮件没有收件人");
        }
        Transport transport = session.getTransport("smtp");
        try {
            // Without auth, connect() takes the host and port from the session properties set
            // above.
            if (auth) {
                transport.connect(sender.getSmtp(), sender.getSendPort(), sender.getAddress(), sender.getPassword());
            } else {
                transport.connect();
            }
            // With fb set to "1", each To address gets its own copy, and CC and BCC share one
            // further message whose To list is empty. Example: To a, b plus CC c sends three
            // messages: to [a], to [b], and one to c.
            if ("1".equals(msgVo.getFb())) {
                // 分别发送：每个收件人单独一封
                for (InternetAddress address : to) {
                    List<InternetAddress> one = new ArrayList<InternetAddress>();
                    one.add(address);
                    MimeMessage message = buildMessage(session, msgVo, sender, one, new ArrayList<InternetAddress>(), new ArrayList<InternetAddress>());
                    // getAllRecipients returns every To, CC and BCC address set on the message, so
                    // all of them are used as delivery addresses.
                    transport.sendMessage(message, message.getAllRecipients());
                }
                if (!cc.isEmpty() || !bcc.isEmpty()) {
                    MimeMessage message = buildMessage(session, msgVo, sender, new ArrayList<InternetAddress>(), cc, bcc);
                    transport.sendMessage(message, message.getAllRecipients());
                }
            } else {
                MimeMessage message = buildMessage(session, msgVo, sender, to, cc, bcc);
                transport.sendMessage(message, message.getAllRecipients());
            }
        } finally {
            // close in finally releases the connection even when a send throws partway, for
            // example after some of the separate copies have gone out.
            transport.close();
        }
    }

    /**
     * 连接收件服务器
     *
     * @param protocol pop3 或 imap；邮箱配置了 IMAP(类型为 imap)时用 IMAP
     * @return 连接好的 Store，连接失败返回 null
     */
    public Store connect(EmailInfoVo emailInfoVo, String protocol) {
        // A mailbox configured as imap overrides the requested protocol. On SSL ports the store
        // name gains an "s": pop3 on port 995 becomes "pop3s" and imap on port 993 becomes
        // "imaps", and the properties are keyed under that name.
        String type = "imap".equalsIgnoreCase(emailInfoVo.getType()) ? "imap" : protocol;
        String host = "imap".equals(type) ? emailInfoVo.getImap() : emailInfoVo.getPop3();
        int port = "imap".equals(type) ? emailInfoVo.getImapPort() : emailInfoVo.getPort();
        boolean ssl = port == 995 || port == 993;
        String storeType = ssl ? type + "s" : type;
        Properties props = new Properties();
        props.put("mail.store.protocol", storeType);
        // A null host is stored as "" because Properties does not accept null values.
        props.put("mail." + storeType + ".host", host == null ? "" : host);
        props.put("mail." + storeType + ".port", String.valueOf(port));
        props.put("mail." + storeType + ".connectiontimeout", TIMEOUT);
        props.put("mail." + storeType + ".timeout", TIMEOUT);
        try {
            Session session = Session.getInstance(props);
            Store store = session.getStore(storeType);
            store.connect(host, port, emailInfoVo.getAddress(), emailInfoVo.getPassword());
            return store;
        } catch (MessagingException e) {
            logger.error("连接邮箱[" + emailInfoVo.getAddress() + "]的收件服务器[" + host + ":" + port + "]失败", e);
            return null;
        }
    }

    /**
     * 打开收件箱(只读)
     *
     * @return 打开的收件箱，失败返回 null
     */
    public Folder getFolder(Store store, String protocol) {
        try {
            Folder folder = store.getFolder("INBOX");
            // Read-only access is enough for fetching. The folder must stay open while messages
            // are read, and close() closes it afterwards.
            folder.open(Folder.READ_ONLY);
            return folder;
        } catch (MessagingException e) {
            logger.error("打开收件箱失败", e);
            return null;
        }
    }

    /**
     * 收件箱中发送时间晚于开始日期的邮件，按时间先后排列
     *
     * @param dwrFlag    是否向用户推送进度
     * @param returnObj  出错时写入 error
     * @return 邮件，读取失败返回 null
     */
    public Message[] getMessages(Folder folder, Date startDate, Boolean dwrFlag, String userId, DwrManager dwrManager, JSONObject returnObj) {
        try {
            Message[] all = folder.getMessages();
            List<Message> messages = new ArrayList<Message>();
            // 从最新的邮件向前，遇到不晚于开始日期的邮件即停止
            for (int i = all.length - 1; i >= 0; i--) {
                Date sentDate = all[i].getSentDate();
                if (sentDate == null) {
                    sentDate = all[i].getReceivedDate();
                }
                // The scan stops at the first message dated on or before startDate, so it relies
                // on the folder listing older mail first. The sent date falls back to the received
                // date; a message with neither never stops the scan, and a null startDate reads
                // the whole inbox.
                if (startDate != null && sentDate != null && !sentDate.after(startDate)) {
                    break;
                }
                // Inserting at index 0 gives oldest-first order in the result while the scan runs
                // newest-first.
                messages.add(0, all[i]);
                // Progress is pushed every 50 collected messages, that is, at 50, 100, 150 and so
                // on.
                if (Boolean.TRUE.equals(dwrFlag) && dwrManager != null && messages.size() % 50 == 0) {
                    dwrManager.sendMsg(userId, "", "已读取" + messages.size() + "封邮件...", "JE.sys.email.util.Util.updateReceiveInfo", "", false);
                }
            }
            return messages.toArray(new Message[0]);
        } catch (MessagingException e) {
            logger.error("读取邮件列表失败", e);
            // returnObj must be non-null here, because the error is written into it.
            returnObj.put("error", "读取邮件列表失败:" + e.getMessage());
            return null;
        }
    }

    /**
     * 解析邮件到 emailInfo(JE_SYS_EMAILDATA)：主题、发件人、收件人、抄送、密送、时间、正文(HTML转义保存)、紧急、回执、附件；
     * 附件保存到项目目录并返回附件信息(JE_CORE_DOCUMENT，业务字段由调用方补充)
     */
    public List<DynaBean> buildEmail(MimeMessage email, DynaBean emailInfo, JSONObject returnObj, DwrManager dwrManager) throws MessagingException, IOException {
        // Address fields are stored as JSON arrays of {code, text} built by toJson, the same shape
        // that parseAddresses reads.
        emailInfo.set("EMAILDATA_BT", StringUtil.getDefaultValue(email.getSubject(), ""));
        emailInfo.set("EMAILDATA_FJR", toJson(email.getFrom()));
        emailInfo.set("EMAILDATA_SJR", toJson(email.getRecipients(Message.RecipientType.TO)));
        emailInfo.set("EMAILDATA_CS", toJson(email.getRecipients(Message.RecipientType.CC)));
        emailInfo.set("EMAILDATA_MS", toJson(email.getRecipients(Message.RecipientType.BCC)));
        Date sentDate = email.getSentDate();
        if (sentDate == null) {
            sentDate = email.getReceivedDate();
        }
        // The time falls back from the sent date to the received date and then to the current
        // time, so the field is never empty.
        emailInfo.set("EMAILDATA_SJ", DateUtils.formatDateTime(sentDate == null ? new Date() : sentDate));
        String[] priority = email.getHeader("X-Priority");
        // X-Priority values starting with 1 or 2 count as urgent: "1 (Highest)" gives "1" and "3
        // (Normal)" gives "0". A read receipt is flagged by the mere presence of the notification
        // header.
        emailInfo.set("EMAILDATA_JJZT", priority != null && priority.length > 0 && (priority[0].trim().startsWith("1") || priority[0].trim().startsWith("2")) ? "1" : "0");
        emailInfo.set("EMAILDATA_SFHZ", email.getHeader("Disposition-Notification-To") != null ? "1" : "0");

        StringBuilder html = new StringBuilder();
        StringBuilder text = new StringBuilder();
        List<DynaBean> documents = new ArrayList<DynaBean>();
        JSONArray files = new JSONArray();
        readPart(email, html, text, documents, files);
        // HTML is used whenever any was found. Plain text is escaped and its CRLF and LF line
        // breaks become <br/>, which turns it into HTML too. The chosen body is then escaped once
        // more for storage.
        String body = html.length() > 0 ? html.toString()
                : HtmlUtils.htmlEscape(text.toString()).replace("\r\n", "\n").replace("\n", "<br/>");
        emailInfo.set("EMAILDATA_ZW", HtmlUtils.htmlEscape(body));
        emailInfo.set("EMAILDATA_FJ", files.toString());
        // The notice is addressed to EMAILDATA_GSRID, which the caller sets on emailInfo
        // beforehand so the notice has a target.
        if (returnObj != null && returnObj.optBoolean("dwrFlag", false) && dwrManager != null && !documents.isEmpty()) {
            dwrManager.sendMsg(emailInfo.getStr("EMAILDATA_GSRID"), "", "邮件[" + emailInfo.getStr("EMAILDATA_BT") + "]接收附件" + documents.size() + "个",
                    "JE.sys.email.util.Util.updateReceiveInfo", "", false);
        }
        return documents;
    }

    /**
     * 关闭收件箱与连接
     */
    public void close(Store store, Folder folder) {
        // The folder and the store are closed in separate try blocks, so a failure on the folder
        // still lets the store close. Both may be null.
        try {
            if (folder != null && folder.isOpen()) {
                // Passing false closes the folder without expunging messages marked as deleted.
                folder.close(false);
            }
        } catch (MessagingException e) {
            logger.warn("关闭收件箱失败：" + e.getMessage());
        }
        try {
            if (store != null) {
                store.close();
            }
        } catch (MessagingException e) {
            logger.warn("关闭邮箱连接失败：" + e.getMessage());
        }
    }

    private EmailInfoVo getSystemEmailInfo() {
        EmailInfoVo infoVo = new EmailInfoVo();
        infoVo.setSmtp(WebUtils.getSysVar("JE_SYS_EMAIL_SERVERHOST"));
        // An empty port variable defaults to 25.
        infoVo.setSendPort(Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_EMAIL_SERVERPORT"), "25")));
        infoVo.setAddress(WebUtils.getSysVar("JE_SYS_EMAIL_USERNAME"));
        infoVo.setPassword(WebUtils.getSysVar("JE_SYS_EMAIL_PASSWORD"));
        infoVo.setSendAuth(WebUtils.getSysVar("JE_SYS_EMAIL_SERVERVALIDATE"));
        return infoVo;
    }

    private MimeMessage buildMessage(Session session, EmailMsgVo msgVo, EmailInfoVo sender, List<InternetAddress> to,
                                     List<InternetAddress> cc, List<InternetAddress> bcc) throws MessagingException, UnsupportedEncodingException {
        MimeMessage message = new MimeMessage(session);
        // The display name defaults to the system name. When a personal mailbox (a sender with a
        // user ID) sends for a known current user, that user's name is shown instead; with no name
        // at all, the bare address is used.
        String personal = WebUtils.getSysVar("JE_SYS_SYSTEM");
        EndUser currentUser = msgVo.getCurrentUser();
        if (sender != null && currentUser != null && sender.getUserId() != null) {
            personal = currentUser.getUsername();
        }
        InternetAddress from = StringUtil.isNotEmpty(personal) ? new InternetAddress(sender.getAddress(), personal, "UTF-8")
                : new InternetAddress(sender.getAddress());
        message.setFrom(from);
        message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
        if (!cc.isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, cc.toArray(new InternetAddress[0]));
        }
        if (!bcc.isEmpty()) {
            message.setRecipients(Message.RecipientType.BCC, bcc.toArray(new InternetAddress[0]));
        }
        message.setSubject(StringUtil.getDefaultValue(msgVo.getSubject(), ""), "UTF-8");
        message.setSentDate(new Date());
        if ("1".equals(msgVo.getFaster())) {
            message.setHeader("X-Priority", "1");
        }
        if ("1".equals(msgVo.getReplySign())) {
            // Read receipts are requested back to the full From address, including its display
            // name.
            message.setHeader("Disposition-Notification-To", from.toString());
        }
        String context = StringUtil.getDefaultValue(msgVo.getContext(), "");
        // Any contextType other than TEXT is sent as HTML.
        String subtype = "TEXT".equalsIgnoreCase(msgVo.getContextType()) ? "plain" : "html";
        List<String> fileNames = msgVo.getFileNames();
        List<String> addresses = msgVo.getAddresses();
        // Without attachments the message is a single text part. Otherwise the body becomes the
        // first part of a multipart and the attachments follow it.
        if (addresses == null || addresses.isEmpty()) {
            message.setText(context, "UTF-8", subtype);
        } else {
            Multipart multipart = new MimeMultipart();
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText(context, "UTF-8", subtype);
            multipart.addBodyPart(bodyPart);
            for (int i = 0; i < addresses.size(); i++) {
                // When a path yields no file, that attachment is skipped with a warning instead of
                // failing the send.
                File file = WxCpUtil.existingFile(addresses.get(i));
                if (file == null) {
                    logger.warn("邮件附件[" + addresses.get(i) + "]不存在，未附加");
                    continue;
                }
                // fileNames is matched to addresses by index; a missing, out-of-range or empty
                // name falls back to the file's own name. Example: addresses [p1, p2] with
                // fileNames ["a.doc"] names p2 after its file.
                String name = fileNames != null && i < fileNames.size() && StringUtil.isNotEmpty(fileNames.get(i)) ? fileNames.get(i) : file.getName();
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.setDataHandler(new DataHandler(new FileDataSource(file)));
                // B encoding keeps non-ASCII file names intact in the header.
                attachment.setFileName(MimeUtility.encodeText(name, "UTF-8", "B"));
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);
        }
        // saveChanges fills in derived headers, such as Message-ID and the MIME type, before
        // sending.
        message.saveChanges();
        return message;
    }

    /**
     * 解析地址：JSON数组 [{code,text}] 或 逗号/分号分隔的邮箱
     */
    private List<InternetAddress> parseAddresses(String value) throws UnsupportedEncodingException, MessagingException {
        List<InternetAddress> addresses = new ArrayList<InternetAddress>();
        // Null, empty or blank input gives an empty list, which sendEmail counts as no recipients
        // for that field.
        if (StringUtil.isEmpty(value) || StringUtil.isEmpty(value.trim())) {
            return addresses;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("[")) {
            JSONArray array = JSONArray.fromObject(trimmed);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String code = obj.optString("code", "");
                if (StringUtil.isEmpty(code)) {
                    continue;
                }
                String text = obj.optString("text", "");
                // text becomes the display name only when it differs from the address, and entries
                // with an empty code are skipped. JSON parsing errors propagate to the caller.
                addresses.add(StringUtil.isNotEmpty(text) && !text.equals(code) ? new InternetAddress(code, text, "UTF-8") : new InternetAddress(code));
            }
        } else {
            for (String code : trimmed.split("[,;，；]")) {
                if (StringUtil.isNotEmpty(code.trim())) {
                    addresses.add(new InternetAddress(code.trim()));
                }
            }
        }
        return addresses;
    }

    private String toJson(Address[] addresses) {
        JSONArray array = new JSONArray();
        if (addresses != null) {
            for (Address address : addresses) {
                JSONObject obj = new JSONObject();
                if (address instanceof InternetAddress) {
                    InternetAddress ia = (InternetAddress) address;
                    obj.put("code", StringUtil.getDefaultValue(ia.getAddress(), ""));
                    // Without a display name, text repeats the address so there is always
                    // something to show.
                    obj.put("text", StringUtil.getDefaultValue(ia.getPersonal(), StringUtil.getDefaultValue(ia.getAddress(), "")));
                } else {
                    obj.put("code", address.toString());
                    obj.put("text", address.toString());
                }
                array.add(obj);
            }
        }
        return array.toString();
    }

    private void readPart(Part part, StringBuilder html, StringBuilder text, List<DynaBean> documents, JSONArray files) throws MessagingException, IOException {
        String disposition = part.getDisposition();
        String fileName = part.getFileName();
        // A part counts as an attachment when it is marked so, when it has a file name and is
        // neither multipart nor inline, or when it is inline with a file name but is not text.
        // Example: an inline image/png named logo.png is saved as an attachment, while an inline
        // text/plain part with a file name joins the body.
        boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(disposition)
                || (fileName != null && !part.isMimeType("multipart/*") && !Part.INLINE.equalsIgnoreCase(disposition))
                || (fileName != null && Part.INLINE.equalsIgnoreCase(disposition) && !part.isMimeType("text/*"));
        if (attachment) {
            saveAttachment(part, documents, files);
        } else if (part.isMimeType("text/html")) {
            html.append(String.valueOf(part.getContent()));
        } else if (part.isMimeType("text/plain")) {
            text.append(String.valueOf(part.getContent()));
        } else if (part.isMimeType("multipart/alternative")) {
            // Alternatives are read into separate buffers so that only one version is kept: the
            // HTML when present, otherwise the plain text. This avoids storing the same body
            // twice.
            Multipart multipart = (Multipart) part.getContent();
            StringBuilder altHtml = new StringBuilder();
            StringBuilder altText = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                readPart(multipart.getBodyPart(i), altHtml, altText, documents, files);
            }
            if (altHtml.length() > 0) {
                html.append(altHtml);
            } else {
                text.append(altText);
            }
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                readPart(bodyPart, html, text, documents, files);
            }
        } else if (part.isMimeType("message/rfc822")) {
            // Attached messages are walked like the top-level message, so their text and
            // attachments merge into this one.
            readPart((Part) part.getContent(), html, text, documents, files);
        }
    }

    private void saveAttachment(Part part, List<DynaBean> documents, JSONArray files) throws MessagingException, IOException {
        String name = part.getFileName();
        name = name == null ? "attachment" : MimeUtility.decodeText(name);
        // The suffix is the lowercased text after the last dot, and it is kept on the stored file
        // only if it consists of letters and digits. Example: "Report.PDF" is stored as
        // <uuid>.pdf, while "notes.v1-final" is stored without an extension but keeps "v1-final"
        // as DOCUMENT_FILETYPE.
        String suffix = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String storeSuffix = suffix.matches("[a-z0-9]+") ? suffix : "";
        // A fresh UUID keeps attachments with the same name from colliding. The original name is
        // kept only in the document bean and in the files JSON.
        String path = ATTACHMENT_PATH + "/" + JEUUID.uuid() + (storeSuffix.length() > 0 ? "." + storeSuffix : "");
        File file = JeFileUtil.getInstance().readFile(path, JEFileType.PROJECT);
        // The target directory is created when needed, and REPLACE_EXISTING lets the copy
        // overwrite an existing file at the path.
        file.getParentFile().mkdirs();
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String contentType = part.getContentType();
        if (contentType != null && contentType.indexOf(';') > 0) {
            // Parameters are cut from the content type: "application/pdf; name=a.pdf" gives
            // "application/pdf".
            contentType = contentType.substring(0, contentType.indexOf(';'));
        }
        DynaBean document = new DynaBean("JE_CORE_DOCUMENT", false);
        document.set("$PK_CODE$", "JE_CORE_DOCUMENT_ID");
        document.set("DOCUMENT_DOCNAME", name);
        document.set("DOCUMENT_ADDRESS", path);
        // The size is read after the copy, so it reflects the bytes actually written.
        document.set("DOCUMENT_DOCSIZE", file.length());
        document.set("DOCUMENT_FORMAT", StringUtil.getDefaultValue(contentType, "application/octet-stream"));
        document.set("DOCUMENT_FILETYPE", suffix);
        document.set("DOCUMENT_TYPE", "BEAN");
        document.set("DOCUMENT_BUSTYPE", JEFileType.PROJECT);
        document.set("DOCUMENT_SAVETYPE", JEFileSaveType.DEFAULT);
        documents.add(document);
        JSONObject fileObj = new JSONObject();
        fileObj.put("name", name);
        fileObj.put("path", path);
        files.add(fileObj);
    }
}
