/*
 * Sends mail on background threads, pulls mail from a POP3 mailbox into JE_SYS_EMAILDATA rows with
 * attachments stored as linked document rows, and turns stored address fields into named entries.
 * Mailbox settings and saved messages are read from DynaBean rows into EmailInfoVo and EmailMsgVo,
 * which the send and receive paths then use. Receiving pushes progress through DwrManager and
 * watches a per-mailbox run state in RunEmailCacheManager, which it removes on each early return
 * and at the end. Display names come from two caches, a per-user map filled by initUserAddress and
 * a system-wide map filled by initSysAddress, with the per-user name taking priority.
 */
package com.je.message.service;

import com.je.cache.service.config.BackCacheManager;
import com.je.cache.service.config.FrontCacheManager;
import com.je.cache.service.message.EmailMsgCacheManager;
import com.je.cache.service.message.RunEmailCacheManager;
import com.je.cache.service.message.SysAddressCacheManager;
import com.je.cache.service.message.UserAddressCacheManager;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DES;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DicInfoVo;
import com.je.message.thread.EmailSendTread;
import com.je.message.thread.OutEmailSendTread;
import com.je.message.util.EmailUtil;
import com.je.message.vo.EmailInfoVo;
import com.je.message.vo.EmailMsgVo;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Registered as the Spring bean emailManager; the injected services are shared by all calls and
 * the class holds no per-call state of its own.
 */
@Component("emailManager")
public class EmailManagerImpl implements EmailManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Autowired
    private DwrManager dwrManager;


    /**
     * The current user is read here, on the caller's thread, and carried inside msgVo because the
     * send runs on a new thread after this method has returned.
     */
    @Override
    public void send(EmailMsgVo msgVo) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        msgVo.setCurrentUser(currentUser);
        EmailSendTread emailSendTread = new EmailSendTread(msgVo);
        emailSendTread.start();
    }

    /**
     * Same as send(msgVo) except that jtgsId is stamped on the message before the thread starts.
     */
    @Override
    public void send(EmailMsgVo msgVo, String jtgsId) {
        msgVo.setJtgsId(jtgsId);
        //发送邮件功能
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        msgVo.setCurrentUser(currentUser);
        EmailSendTread emailSendTread = new EmailSendTread(msgVo);
        emailSendTread.start();
    }


    /**
     * Wraps the plain values in an EmailMsgVo and goes through send(msgVo), so the current user is
     * attached the same way.
     */
    @Override
    public void send(String receiveEmail, String subject, String contextType, String context) {
        EmailMsgVo msgVo = new EmailMsgVo(receiveEmail, subject, contextType, context);
        send(msgVo);
    }


    @Override
    public void send(String receiveEmail, String subject, String contextType, String context, List<String> fileNames, List<String> addresses) {
        EmailMsgVo msgVo = new EmailMsgVo(receiveEmail, subject, contextType, context, fileNames, addresses);
        send(msgVo);
    }


    /**
     * Starts OutEmailSendTread with explicit mailbox settings and a record key; unlike the other
     * overloads it attaches no current user.
     */
    @Override
    public void send(EmailMsgVo emailMsgVo, EmailInfoVo emailInfoVo, String pkValue) {
        OutEmailSendTread outEmailSendTread = new OutEmailSendTread(emailMsgVo, emailInfoVo, pkValue);
        outEmailSendTread.start();
    }

    /**
     * Fetches messages dated from the mailbox start date, stores each one, and reports count,
     * success, failure and lastDate, or an error, through returnObj. dwrFlag turns on progress
     * pushes to the mailbox owner and can also be switched on mid-run through the run-state cache.
     */
    public void receive(EmailInfoVo emailInfoVo, JSONObject returnObj, Boolean dwrFlag) {
        EmailUtil emailUtil = EmailUtil.getInstance();
        String context = "正在连接服务器...";
        if (dwrFlag) {
            dwrManager.sendMsg(emailInfoVo.getUserId(), "", context, "JE.sys.email.util.Util.updateReceiveInfo", "", false);
        }
        // Each failed step below writes an error into returnObj and removes the run-state entry,
        // so the mailbox is not left marked as running.
        Store store = emailUtil.connect(emailInfoVo, "pop3");
        if (store == null) {
            returnObj.put("error", "未连接到服务器,请稍后重试!");
            RunEmailCacheManager.removeCache(emailInfoVo.getId());
            return;
        }

        context = "正在获取邮件列表...";
        if (dwrFlag) {
            dwrManager.sendMsg(emailInfoVo.getUserId(), "", context, "JE.sys.email.util.Util.updateReceiveInfo", "", false);
        }
        Folder folder = emailUtil.getFolder(store, "pop3");
        if (folder == null) {
            returnObj.put("error", "打开邮件目录失败,请稍后重试!");
            RunEmailCacheManager.removeCache(emailInfoVo.getId());
            return;
        }

        Message[] emails = emailUtil.getMessages(folder, emailInfoVo.getStartDate(), dwrFlag, emailInfoVo.getUserId(), dwrManager, returnObj);
        if (emails == null) {
            returnObj.put("error", "获取邮件数据失败，请稍后重试!");
            RunEmailCacheManager.removeCache(emailInfoVo.getId());
            return;
        }
        context = "共获取到" + emails.length + "封邮件,开始接受...";
        if (dwrFlag) {
            dwrManager.sendMsg(emailInfoVo.getUserId(), "", context, "JE.sys.email.util.Util.updateReceiveInfo", "", false);
        }
        // count is the total shown in progress text and may be reset below; emails.length stays
        // the real total reported at the end.
        int count = emails.length;
        int success = 0;
        int failure = 0;
        //最后获取邮件日期
        Date lastDate = null;
        for (int i = 0; i < emails.length; i++) {
            MimeMessage email = (MimeMessage) emails[i];
            // One new row per message, prefilled as a received, unread, unflagged, live mail owned
            // by the mailbox user and linked to its mailbox config.
            DynaBean emailInfo = new DynaBean("JE_SYS_EMAILDATA", false);
            emailInfo.set("$PK_CODE$", "JE_SYS_EMAILDATA_ID");
            //邮件同步状态 1为正常
            emailInfo.set("EMAILDATA_TDZT", "1");
            //邮件状态 send为发生  receive为接受
            emailInfo.set("EMAILDATA_ZT", "receive");

            emailInfo.set("EMAILDATA_GSRID", emailInfoVo.getUserId());
            emailInfo.set("EMAILDATA_GSR", emailInfoVo.getUserName());
            //默认都为接受未读
            emailInfo.set("EMAILDATA_DQZT", "0");
            //默认不是标记邮件
            emailInfo.set("EMAILDATA_BJXB", "0");
            //不是作废邮件
            emailInfo.set("EMAILDATA_SFZF", "0");
            //所属邮箱
            emailInfo.set("EMAILDATA_SSYX", emailInfoVo.getAddress());
            emailInfo.set("JE_SYS_EMAILCONFIG_ID", emailInfoVo.getId());

            emailInfo.set("SY_CREATEUSER", emailInfoVo.getUserCode());
            emailInfo.set("SY_CREATEUSERID", emailInfoVo.getUserId());
            emailInfo.set("SY_CREATEUSERNAME", emailInfoVo.getUserName());
            emailInfo.set("SY_CREATETIME", DateUtils.formatDateTime(new Date()));

            List<DynaBean> documents = null;
            // An exception from buildEmail leaves documents null, so that message counts as a
            // failure and the loop moves on instead of aborting the run.
            try {
                documents = emailUtil.buildEmail(email, emailInfo, returnObj, dwrManager);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (documents != null) {
                // The row is inserted first so its generated key can link each attachment document
                // through DOCUMENT_PKVALUE.
                emailInfo = serviceTemplate.insert(emailInfo);
                for (DynaBean document : documents) {
                    document.set("DOCUMENT_FUNCCODE", "JE_SYS_EMAILDATA");
                    document.set("DOCUMENT_TABLECODE", "JE_SYS_EMAILDATA");
                    document.set("DOCUMENT_FIELDCODE", "EMAILDATA_FJ");
                    document.set("DOCUMENT_PKVALUE", emailInfo.getPkValue());
                    document.set("SY_CREATEUSER", emailInfo.getStr("SY_CREATEUSER"));
                    document.set("SY_CREATEUSERNAME", emailInfo.getStr("SY_CREATEUSERNAME"));
                    document.set("SY_CREATEUSERID", emailInfo.getStr("SY_CREATEUSERID"));
                    document.set("SY_CREATETIME", emailInfo.getStr("SY_CREATETIME"));

                    serviceTemplate.insert(document);
                }
                success++;
                //插入成功后，判断日期
                Date receiveDate = DateUtils.getDate(emailInfo.getStr("EMAILDATA_SJ"), "yyyy-MM-dd HH:mm:ss");
                if (lastDate == null) {
                    lastDate = receiveDate;
                } else if (receiveDate.after(lastDate)) {
                    lastDate = receiveDate;
                }
            } else {
                failure++;
            }
            context = "共获取到" + count + "封邮件,已成功接受" + success + "封，接受失败" + failure + "封...";
            if (dwrFlag) {
                dwrManager.sendMsg(emailInfoVo.getUserId(), "", context, "JE.sys.email.util.Util.updateReceiveInfo", "", false);
            }
            //按运行状态开启进度推送或中止本次接受
            String runType = RunEmailCacheManager.getCacheValue(emailInfoVo.getId());
            if ("send".equals(runType) && !dwrFlag) {
                dwrFlag = true;
                // Counters restart for the messages still to come; with 50 fetched, 12 stored and
                // 3 failed, count becomes 35 and later progress and the final success and failure
                // cover only those 35.
                count = emails.length - success - failure;
                success = 0;
                failure = 0;
            }
            // An end state stops after the current message, so messages already stored stay
            // stored.
            if ("end".equals(runType)) {
                break;
            }
        }
        context = "正在关闭连接...";
        if (dwrFlag) {
            dwrManager.sendMsg(emailInfoVo.getUserId(), "", context, "JE.sys.email.util.Util.updateReceiveInfo", "", false);
        }
        // The connection is closed before results are written, including after a break.
        emailUtil.close(store, folder);

        // count is always the fetched total, so after a break or a counter reset success plus
        // failure can be less than it.
        returnObj.put("count", emails.length);
        returnObj.put("success", success);
        returnObj.put("failure", failure);
        if (lastDate != null) {
            // Saving lastDate as EMAILCONFIG_ZHJSSJ makes the next getEmailInfoVo start from this
            // time; if nothing was stored, the saved start stays as it was.
            returnObj.put("lastDate", DateUtils.formatDateTime(lastDate));
            //更新邮箱
            pcServiceTemplate.executeSql("UPDATE JE_SYS_EMAILCONFIG SET EMAILCONFIG_ZHJSSJ='" + DateUtils.formatDateTime(lastDate) + "' where JE_SYS_EMAILCONFIG_ID='" + emailInfoVo.getId() + "'");
        }
        RunEmailCacheManager.removeCache(emailInfoVo.getId());
    }


    public void receive(List<EmailInfoVo> emailInfoVos, JSONObject returnObj) {

    }


    public int receive(String endUserCode) {
        return 0;
    }

    public int receiveOnLineUser() {
        return 0;
    }


    public void deleteEmail(String[] ids) {
        serviceTemplate.deleteFake("JE_SYS_EMAILDATA", ids);
    }

    /**
     * Maps one JE_SYS_EMAILCONFIG row to connection settings, passing 143, 995 and 25 as fallbacks
     * for the IMAP, receive and send ports.
     */
    @Override
    public EmailInfoVo getEmailInfoVo(DynaBean dynaBean) {
        EmailInfoVo emailInfoVo = new EmailInfoVo();

        emailInfoVo.setId(dynaBean.getPkValue());
        emailInfoVo.setAddress(dynaBean.getStr("EMAILCONFIG_YXDZ"));
        String password = dynaBean.getStr("EMAILCONFIG_MM");
        // Decryption runs only when the bean carries a JE_SYS_EMAILCONFIG_ID value; otherwise the
        // stored string is used as it is.
        if (StringUtil.isNotEmpty(dynaBean.getStr("JE_SYS_EMAILCONFIG_ID"))) {
            //解密
            DES des = new DES("DES_KEY_PLACEHOLDER");
            password = des.decrypt(password);
        }
        //解密后的密码
        emailInfoVo.setPassword(password);
        emailInfoVo.setPop3(dynaBean.getStr("EMAILCONFIG_SJXY"));
        emailInfoVo.setImap(dynaBean.getStr("EMAILCONFIG_IMAPXY"));
        emailInfoVo.setImapPort(dynaBean.getInt("EMAILCONFIG_IMAPDK", 143));
        // A non-empty IMAP host selects imap; otherwise the type is pop3.
        if (StringUtil.isNotEmpty(dynaBean.getStr("EMAILCONFIG_IMAPXY"))) {
            emailInfoVo.setType("imap");
        } else {
            emailInfoVo.setType("pop3");
        }
        emailInfoVo.setPort(dynaBean.getInt("EMAILCONFIG_SJDK", 995));
        emailInfoVo.setSmtp(dynaBean.getStr("EMAILCONFIG_FJXY"));
        emailInfoVo.setSendPort(dynaBean.getInt("EMAILCONFIG_FJDK", 25));
        if (StringUtil.isNotEmpty(dynaBean.getStr("EMAILCONFIG_ZHJSSJ"))) {
            emailInfoVo.setStartDate(DateUtils.getDate(dynaBean.getStr("EMAILCONFIG_ZHJSSJ"), "yyyy-MM-dd HH:mm:ss"));
        } else {
            // Without a saved last-receive time the start is one month back at the same day and
            // time; in January the month becomes -1, which Date rolls into December of the
            // previous year.
            Date now = new Date();
            now.setMonth(now.getMonth() - 1);
            emailInfoVo.setStartDate(now);
        }
        emailInfoVo.setEndDate(emailInfoVo.getStartDate());
        emailInfoVo.setUserId(dynaBean.getStr("EMAILCONFIG_GSR_ID"));
        emailInfoVo.setUserCode(dynaBean.getStr("EMAILCONFIG_GSR_CODE"));
        emailInfoVo.setUserName(dynaBean.getStr("EMAILCONFIG_GSR"));
        return emailInfoVo;
    }

    /**
     * Rebuilds a stored message for sending; EMAILDATA_FJ is a JSON array of objects with name and
     * path, split into parallel lists so index i of each refers to the same attachment, and an
     * empty field gives two empty lists.
     */
    @Override
    public EmailMsgVo getEmailMsgVo(DynaBean dynaBean) {
        String fjStr = dynaBean.getStr("EMAILDATA_FJ", "[]");
        if (StringUtil.isEmpty(fjStr)) {
            fjStr = "[]";
        }
        JSONArray arrays = JSONArray.fromObject(fjStr);
        List<String> fileNames = new ArrayList<String>();
        List<String> addresses = new ArrayList<String>();
        for (int i = 0; i < arrays.size(); i++) {
            JSONObject objs = arrays.getJSONObject(i);
            fileNames.add(objs.getString("name"));
            addresses.add(objs.getString("path"));
        }
        String context = dynaBean.getStr("EMAILDATA_ZW", "");
        // The body is HTML-unescaped when present, and the content type is fixed to HTML below.
        if (StringUtil.isNotEmpty(context)) {
            context = HtmlUtils.htmlUnescape(context);
        }
        EmailMsgVo emailMsgVo = new EmailMsgVo(dynaBean.getStr("EMAILDATA_SJR"), dynaBean.getStr("EMAILDATA_BT"), "HTML", context, fileNames, addresses);
        emailMsgVo.setMs(dynaBean.getStr("EMAILDATA_MS"));
        emailMsgVo.setCs(dynaBean.getStr("EMAILDATA_CS"));
        // The fb, faster and reply flags fall back to "0" when the field is absent.
        emailMsgVo.setFb(dynaBean.getStr("EMAILDATA_FBS", "0"));
        emailMsgVo.setFaster(dynaBean.getStr("EMAILDATA_JJZT", "0"));
        emailMsgVo.setReplySign(dynaBean.getStr("EMAILDATA_SFHZ", "0"));
        return emailMsgVo;
    }

    /**
     * Fills the system cache from email to user name for every user with a non-empty company
     * email; system-name lookups in formatAddress and format depend on this having run.
     */
    public void initSysAddress() {
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND COMPANYEMAIL IS NOT NULL AND COMPANYEMAIL!=''");
        for (DynaBean user : users) {
            SysAddressCacheManager.putCache(user.getStr("COMPANYEMAIL"), user.getStr("USERNAME"));
        }
    }

    /**
     * Puts a fresh map from address code to display text for the current user, built from that
     * user's USER-type rows, replacing any cached map; a logged-in user is required.
     */
    @Override
    public void initUserAddress() {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        HashMap<String, String> sysAddress = new HashMap<>();
        List<DynaBean> users = serviceTemplate.selectList("JE_SYS_EMAILUSERS", " AND EMAILUSERS_USERID='" + currentUser.getUserId() + "' AND EMAILUSERS_LX='USER'");
        for (DynaBean user : users) {
            sysAddress.put(user.getStr("EMAILUSERS_CODE"), user.getStr("EMAILUSERS_TEXT"));
        }
        UserAddressCacheManager.putCache(currentUser.getUserId(), sysAddress);
    }

    /**
     * Returns a JSON array string of code and text entries; text comes from the personal map
     * first, then the system cache, then any text already present, and finally the code itself.
     * userAddress must be non-null, and empty input gives "[]".
     */
    public String formatAddress(String address, HashMap<String, String> userAddress) {
        if (StringUtil.isNotEmpty(address)) {
            try {
                JSONArray arrays = JSONArray.fromObject(address);
                for (int i = 0; i < arrays.size(); i++) {
                    JSONObject objs = arrays.getJSONObject(i);
                    String code = objs.getString("code");
                    String userName = "";
                    if (StringUtil.isNotEmpty(code)) {
                        userName = SysAddressCacheManager.getCacheValue(code);
                    }
                    if (userAddress.containsKey(code)) {
                        objs.put("text", userAddress.get(code));
                    } else {
                        if (StringUtil.isNotEmpty(userName)) {
                            objs.put("text", userName);
                        } else {
                            if (!objs.containsKey("text") || !StringUtil.isNotEmpty(objs.getString("text"))) {
                                objs.put("text", code);
                            }
                        }
                    }
                }
                return arrays.toString();
            } catch (Exception e) {
                // Input that is not a JSON array is read as a comma-separated list; "a@x,,b@y"
                // gives two entries, the empty item skipped.
                String[] addresses = address.split(",");
                JSONArray arrays = new JSONArray();
                for (int i = 0; i < addresses.length; i++) {
                    if (!StringUtil.isEmpty(addresses[i])) {
                        JSONObject objs = new JSONObject();
                        String code = addresses[i];
                        String userName = "";
                        if (StringUtil.isNotEmpty(code)) {
                            userName = SysAddressCacheManager.getCacheValue(code);
                        }
                        objs.put("code", addresses[i]);
                        if (userAddress.containsKey(code)) {
                            objs.put("text", userAddress.get(code));
                        } else {
                            if (StringUtil.isNotEmpty(userName)) {
                                objs.put("text", userName);
                            } else {
                                if (!objs.containsKey("text") || !StringUtil.isNotEmpty(objs.getString("text"))) {
                                    objs.put("text", code);
                                }
                            }
                        }
                        arrays.add(objs);
                    }
                }
                return arrays.toString();
            }
        }
        return "[]";
    }

    /**
     * Builds a one-level tree of up to 20 addresses the current user has sent to, read newest
     * first, with the resolved name as node text.
     */
    public JSONTreeNode loadAddress(DicInfoVo dicInfoVo) {
        JSONTreeNode rootNode = TreeUtil.buildRootNode();
        rootNode.setId(rootNode.getId() + dicInfoVo.getIdSuffix());
        rootNode.setNodeInfo(dicInfoVo.getFieldCode());
        rootNode.setText(dicInfoVo.getFieldName());
        rootNode.setParent("ROOT");
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        HashMap<String, String> userAddress = UserAddressCacheManager.getCacheValue(currentUser.getUserId());
        // Loads the personal map on first use so format always receives a map.
        if (userAddress == null) {
            //初始化个人邮箱
            initUserAddress();
            userAddress = UserAddressCacheManager.getCacheValue(currentUser.getUserId());
        }
        List<DynaBean> emails = serviceTemplate.selectList("JE_SYS_EMAILDATA", " AND EMAILDATA_GSRID='" + currentUser.getUserId() + "' AND EMAILDATA_ZT='send' ORDER BY EMAILDATA_SJ DESC", "EMAILDATA_SJR,EMAILDATA_MS,EMAILDATA_CS");
        Map<String, String> maps = new HashMap<String, String>();
        for (DynaBean email : emails) {
            // The 20-entry limit is checked between fields as well as inside format, because one
            // field can add several addresses; a repeated address overwrites its entry without
            // growing the map.
            if (maps.size() >= 20) {
                break;
            }
            format(email.getStr("EMAILDATA_SJR"), userAddress, maps);

            if (maps.size() >= 20) {
                break;
            }
            format(email.getStr("EMAILDATA_MS"), userAddress, maps);

            if (maps.size() >= 20) {
                break;
            }
            format(email.getStr("EMAILDATA_CS"), userAddress, maps);
        }
        List<JSONTreeNode> lists = new ArrayList<JSONTreeNode>();
        // HashMap iteration order decides the child order, so the nodes do not follow send time.
        for (String key : maps.keySet()) {
            JSONTreeNode node = TreeUtil.buildTreeNode(key, maps.get(key), key, dicInfoVo.getFieldCode(), "EMAIL", "", rootNode.getId());
            node.setLeaf(true);
            lists.add(node);
        }

        rootNode.setChildren(lists);
        return rootNode;
    }

    /**
     * 发送自定义邮件
     */
    public void send(String receiveEmail, String code, Map params) {
        // The template is looked up by code in the cache, and on a miss it is read from
        // JE_SYS_EMAILBASE and whatever the query returns is cached under that code.
        DynaBean email = EmailMsgCacheManager.getCacheValue(code);
        if (email == null) {
            email = serviceTemplate.selectOne("JE_SYS_EMAILBASE", " AND EMAILBASE_CODE='" + StringUtil.escapeSql(code) + "'");
            EmailMsgCacheManager.putCache(code, email);
        }
        String title = email.getStr("EMAILBASE_ZT");
        String context = email.getStr("EMAILBASE_NR");
        // Sources are merged in order user info, front cache, back cache, system variables, then
        // params, so a later source overrides an earlier one with the same key; a params entry
        // named like a system variable wins.
        Map ddMap = new HashMap();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        ddMap.putAll(SecurityUserHolder.getCurrentInfo(currentUser));
        ddMap.putAll(FrontCacheManager.getCacheValues());
        ddMap.putAll(BackCacheManager.getCacheValues());
        ddMap.putAll(WebUtils.getAllSysVar());
        if (params != null) {
            ddMap.putAll(params);
        }
        Set<Map.Entry> ddSet = new HashSet<Map.Entry>(ddMap.entrySet());
        title = StringUtil.parseKeyWord(title, ddSet);
        context = StringUtil.parseKeyWord(context, ddSet);
        // Goes through the four-argument send, so the mail is sent on a background thread with the
        // current user attached.
        send(receiveEmail, title, "HTML", context);
    }

    /**
     * Adds resolved addresses to maps until it holds 20; unlike formatAddress it leaves out any
     * address with no personal or system name, and non-JSON input falls back to comma splitting.
     */
    private void format(String address, HashMap<String, String> userAddress, Map<String, String> maps) {
        if (StringUtil.isNotEmpty(address)) {
            try {
                JSONArray arrays = JSONArray.fromObject(address);
                // The loop stops once the map holds exactly 20; callers check the size before each
                // call, so it never starts above that.
                for (int i = 0; i < arrays.size() && maps.size() != 20; i++) {
                    JSONObject objs = arrays.getJSONObject(i);
                    String code = objs.getString("code");
                    String userName = "";
                    if (StringUtil.isNotEmpty(code)) {
                        userName = SysAddressCacheManager.getCacheValue(code);
                    }
                    if (userAddress.containsKey(code)) {
                        maps.put(code, userAddress.get(code));
                    } else {
                        if (StringUtil.isNotEmpty(userName)) {
                            maps.put(code, userName);
                        }
                    }
                }
            } catch (Exception e) {
                String[] addresses = address.split(",");
                for (int i = 0; i < addresses.length; i++) {
                    if (!StringUtil.isEmpty(addresses[i])) {
                        if (maps.size() == 20) {
                            break;
                        }
                        JSONObject objs = new JSONObject();
                        String code = addresses[i];
                        String userName = "";
                        if (StringUtil.isNotEmpty(code)) {
                            userName = SysAddressCacheManager.getCacheValue(code);
                        }
                        objs.put("code", addresses[i]);
                        if (userAddress.containsKey(code)) {
                            maps.put(code, userAddress.get(code));
                        } else {
                            if (StringUtil.isNotEmpty(userName)) {
                                maps.put(code, userName);
                            }
                        }
                    }
                }
            }
        }
    }
}
