/*
 * Sends workflow notifications over several channels and keeps a table of timed warning records
 * for tasks. sendWfMsg and sendPromptMsg each take a comma list of channel codes and always add
 * APP. Each code is routed to a branch that loads recipients through UserManager, then either
 * inserts records or calls a channel manager; sendPromptMsg then writes one reminder log row.
 * doWarnInfo turns a node's warning settings into JE_CORE_WFWARN rows with a due time, and
 * getWarnMsg builds the title and body for one warning without sending anything. The static warns
 * list holds the pending warning rows and is reloaded through doLoadWarn after each insert or
 * delete.
 */
package com.je.wf.message;

import com.je.core.constants.app.ExecuteType;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.CalendarHoliday;
import com.je.core.util.DateUtils;
import com.je.core.util.LinkUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.WfUtils;
import com.je.core.util.bean.DynaBean;
import com.je.express.service.ExpressManager;
import com.je.message.service.DwrManager;
import com.je.message.service.EmailManager;
import com.je.message.service.GtMsgManager;
import com.je.message.service.NoteManager;
import com.je.message.service.PcMessageManager;
import com.je.message.service.RTXManager;
import com.je.message.service.UserMsgManaer;
import com.je.message.service.WxMsgManager;
import com.je.message.vo.DwrMsgVo;
import com.je.message.vo.app.PayloadInfo;
import com.je.message.vo.app.UserMsgAppInfo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.AppInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.WarnInfoVo;
import com.je.wf.vo.CurrentTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jbpm.api.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean "wfMessageManager"; every collaborator arrives by field injection,
 * and the only state of its own is the static warns list.
 */
@Component("wfMessageManager")
public class WfMessageManagerImpl implements WfMessageManager {

    /**
     * Used for every record insert in this class (inbox rows, user messages, outbox rows, reminder
     * logs, warnings) and for the pending-warning query in doLoadWarn.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used only for the raw DELETE statements in delWarnByPiid and delWarnByTaskId.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private RTXManager rtxManager;
    @Autowired
    private EmailManager emailManager;
    @Autowired
    private DwrManager dwrManager;
    @Autowired
    private NoteManager noteManager;
    @Autowired
    private ExpressManager expressManager;
    @Autowired
    private PcMessageManager pcMessageManager;
    @Autowired
    private UserMsgManaer userMsgManaer;
    @Autowired
    private GtMsgManager gtMsgManager;
    @Autowired
    private WxMsgManager wxMsgManager;
    @Autowired
    private UserManager userManager;
    /**
     * Pending warning rows (WFWARN_ZX = '0') ordered by WFWARN_TIME. Being public and static, it
     * is shared by every instance and readable from outside. doLoadWarn assigns a new list rather
     * than editing this one, so a reader holding the old reference keeps the old rows.
     */
    public static List<DynaBean> warns = new ArrayList<DynaBean>();

    /**
     * Fans one workflow step out to each configured channel. Recipients differ by channel: PCMAIL
     * loads users from approvedInfo, every other channel from preapprovInfo. When currentNode is
     * non-null and warn-enabled, PCMAIL, EMAIL, RTX, NOTE and EXPRESS send nothing, while DWR, WX
     * and APP still send.
     */
    @Override
    public void sendWfMsg(ProcessInfo processInfo, List<String> taskMsgs, List<Task> tasks, String[] approvedInfo, Set<String> preapprovInfo,
                          TaskNodeInfo currentNode, String transCode, String comments, EndUser currentUser, DynaBean dynaBean) {
        JsonAssist jsonAssist = JsonAssist.getInstance();
        // APP is appended unconditionally, so the push branch runs on every call. For example, a
        // message type "EMAIL,DWR" yields EMAIL, DWR, APP. If the configured list already contains
        // APP, that branch runs twice.
        String msgTypes = processInfo.getMessageType() + ",APP";
        String[] receiptTypes = msgTypes.split(",");
        String[] taskMsg = ArrayUtils.getArray(taskMsgs);
        String taskMsgStr = "";
        // An empty task list means there is no next activity, so the fixed end-of-process text is
        // used. Otherwise the activity names are joined with "、", e.g. ["A","B"] gives "A、B".
        if (taskMsgs.size() <= 0) {
            taskMsgStr = "流程结束";
        } else {
            taskMsgStr = StringUtil.buildSplitString(taskMsg, "、");
        }
        // One timestamp is shared by every default body built in this call.
        String nowTime = DateUtils.formatDateTime(new Date());
        for (String receiptType : receiptTypes) {
            Map<String, Object> templateValues;
            // Skips the empty pieces left by doubled or trailing commas in the channel list.
            if (StringUtil.isEmpty(receiptType)) {
                continue;
            }
            // PCMAIL stores inbox rows instead of sending. Because it is tested before the
            // withdraw check, it is the only channel that still runs for a withdraw.
            if ("PCMAIL".equals(receiptType)) {
                if (currentNode == null || !currentNode.getWarnAble()) {
                    // Recipients for the inbox rows are the approvers in approvedInfo, joined into
                    // a comma list for the lookup. No matching users means no rows.
                    List<DynaBean> users = userManager.getUserByIds(
                            StringUtil.buildSplitString(approvedInfo, ","));
                    if (users.size() > 0) {
                        // The body is built once and shared by every recipient row.
                        StringBuffer context = new StringBuffer();
                        context.append(taskMsgStr);
                        context.append("执行操作：" + WfUtils.tranNameParser(transCode));
                        context.append("审批意见:" + comments);
                        for (DynaBean user : users) {
                            // One JE_CORE_PCMAIL row is written per recipient, marked unread with
                            // "0". It carries the function, process definition id and business key
                            // value, so the row points back to the form record.
                            DynaBean pcMail = new DynaBean("JE_CORE_PCMAIL", false);
                            pcMail.set("$PK_CODE$", "JE_CORE_PCMAIL_ID");
                            pcMail.set("PCMAIL_TITLE", "流程[" + processInfo.getProcessName() + "]任务");
                            pcMail.set("PCMAIL_ISLOOK", "0");
                            pcMail.set("PCMAIL_FUNCNAME", processInfo.getFuncName());
                            pcMail.set("PCMAIL_FUNCCODE", processInfo.getFuncCode());
                            pcMail.set("PCMAIL_PDID", processInfo.getProcessDefinitionId());
                            pcMail.set("PCMAIL_PROCESSNAME", processInfo.getProcessName());
                            pcMail.set("PCMAIL_USERCODE", user.getStr("USERCODE"));
                            pcMail.set("PCMAIL_USERNAME", user.getStr("USERNAME"));
                            pcMail.set("PCMAIL_USERID", user.getStr("USERID"));
                            pcMail.set("PCMAIL_PKVALUE", dynaBean.getStr(processInfo.getPkCode()));
                            pcMail.set("PCMAIL_CONTEXT", context.toString());
                            pcMail.set("PCMAIL_DOTIME", nowTime);
                            serviceTemplate.buildModelCreateInfo(pcMail);
                            serviceTemplate.insert(pcMail);
                        }
                    }
                }
            } else if ("to_withdraw".equals(transCode)) {
                continue;
            } else {
                //把流程中的动态字段提出来
                templateValues = buildTemplateValues(processInfo, dynaBean, currentUser, transCode, taskMsgStr, comments);
                // This changes the caller's bean. It runs after the template values for this
                // channel have been copied from the bean.
                dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                // Recipients for every channel below come from preapprovInfo. When no user is
                // found, no channel below sends anything.
                String[] userIds = ArrayUtils.getArray(preapprovInfo);
                List<DynaBean> users = userManager.getUserByIds(
                        StringUtil.buildSplitString(userIds, ","));
                if (users.size() > 0) {
                    // Default title. A configured TITLE template replaces it, with its
                    // placeholders filled from templateValues. The result is used by every channel
                    // below except WX, which passes its own fixed title.
                    String title = "流程[" + processInfo.getProcessName() + "]提醒";
                    if (StringUtil.isNotEmpty(processInfo.getMessage("TITLE"))) {
                        title = StringUtil.parseKeyWord(processInfo.getMessage("TITLE"), templateValues.entrySet());
                    }
                    // A configured EMAIL template wins. Otherwise an HTML default is built that
                    // escapes the sender name and comments. Users without a COMPANYEMAIL value are
                    // skipped.
                    if ("EMAIL".equals(receiptType)) {
                        if (currentNode == null || !currentNode.getWarnAble()) {
                            StringBuffer context = new StringBuffer();
                            if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                                context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), templateValues.entrySet()));
                            } else {
                                context.append("你有一条审批!<br/>");
                                context.append("由" + StringUtil.escapeHtml(currentUser.getUsername()) + "在" + nowTime + "给您提交了" + processInfo.getProcessName() + "流程任务,<br/>");
                                context.append("执行动作：" + WfUtils.tranNameParser(transCode) + "");
                                if (StringUtil.isNotEmpty(comments)) {
                                    context.append(",执行意见：" + StringUtil.escapeHtml(comments) + "");
                                }
                                context.append("<br/>当前活动：" + taskMsgStr + ",请尽快审批!");
                            }
                            for (DynaBean user : users) {
                                String email = user.getStr("COMPANYEMAIL");
                                if (StringUtil.isNotEmpty(email)) {
                                    emailManager.send(email, title, "HTML", context.toString());
                                }
                            }
                        }
                    } else if ("RTX".equals(receiptType)) {
                        if (currentNode == null || !currentNode.getWarnAble()) {
                            // The RTX default body is plain text with newline breaks, not HTML, so
                            // nothing is escaped.
                            StringBuffer context = new StringBuffer();
                            if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                                context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), templateValues.entrySet()));
                            } else {
                                context.append("你有一条任务需要审批!\n");
                                context.append("由" + currentUser.getUsername() + "在" + nowTime + "给您" + WfUtils.tranNameParser(transCode) + "了" + processInfo.getProcessName() + "流程任务,\n");
                                context.append("当前活动：" + taskMsgStr + ",请尽快审批!");
                            }
                            for (DynaBean user : users) {
                                // The RTXID value is used when present, with BACKUSERCODE as the
                                // fallback. Users with neither are skipped.
                                String rtx = user.getStr("RTXID", user.getStr("BACKUSERCODE"));
                                if (StringUtil.isNotEmpty(rtx)) {
                                    rtxManager.send(rtx, title, context.toString());
                                }
                            }
                        }
                    } else if ("NOTE".equals(receiptType)) {
                        if (currentNode == null || !currentNode.getWarnAble()) {
                            StringBuffer context = new StringBuffer();
                            if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                                context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), templateValues.entrySet()));
                            } else {
                                context.append("流程提醒：");
                                context.append("由" + currentUser.getUsername() + "在" + nowTime + "给您" + WfUtils.tranNameParser(transCode) + "了" + processInfo.getProcessName() + "任务，请尽快处理!");
                            }
                            for (DynaBean user : users) {
                                // Only users with a PHONE value get a text message. The sender's
                                // and the receiver's names and ids are passed along with the body.
                                String phoneNumber = user.getStr("PHONE");
                                if (StringUtil.isNotEmpty(phoneNumber)) {
                                    noteManager.send(phoneNumber, currentUser.getUsername(), currentUser.getUserId(), user.getStr("USERNAME"), user.getStr("USERID"), context.toString());
                                }
                            }
                        }
                    } else if ("DWR".equals(receiptType)) {
                        // context later gets a clickable link appended. wsContext keeps the same
                        // text without the link and goes into the websocket config.
                        StringBuffer context = new StringBuffer();
                        StringBuffer wsContext = new StringBuffer();
                        if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                            // Template values are HTML-escaped for this channel because the body
                            // is rendered as HTML.
                            context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), escapeHtmlValues(templateValues).entrySet()));
                            // Copied before the link is added, so the two buffers start out equal.
                            wsContext.append(context);
                        } else {
                            context.append("流程提醒：");
                            wsContext.append("流程提醒：");
                            context.append("由<font color=red>" + StringUtil.escapeHtml(currentUser.getUsername()) + "</font>在" + nowTime + "给您提交了" + processInfo.getProcessName() + "任务,");
                            wsContext.append("由<font color=red>" + StringUtil.escapeHtml(currentUser.getUsername()) + "</font>在" + nowTime + "给您提交了" + processInfo.getProcessName() + "任务,");
                            context.append("执行操作：" + WfUtils.tranNameParser(transCode) + ",");
                            wsContext.append("执行操作：" + WfUtils.tranNameParser(transCode) + ",");
                            if (StringUtil.isNotEmpty(comments)) {
                                context.append("执行意见：" + StringUtil.escapeHtml(comments) + "");
                                wsContext.append("执行意见：" + StringUtil.escapeHtml(comments) + "");
                            }
                        }
                        // Adds an English label to the link text only when the process has an
                        // English name.
                        String enDo = "";
                        if (StringUtil.isNotEmpty(processInfo.getProcessEnName())) {
                            enDo = "(Handle)";
                        }
                        String maximized = "";
                        // When the back-end variable JE_DIANJIAN is "1", the generated link opens
                        // the form window maximized.
                        if ("1".equals(WebUtils.getBackVar("JE_DIANJIAN"))) {
                            maximized = "winConfig:{maximized:true},";
                        }
                        // The link calls JE.showFunc with the function code and this record's
                        // primary key value, opening the form editable and with child data.
                        context.append("，<a href=\"javascript:void(0)\" onclick=\"JE.showFunc('" + processInfo.getFuncCode() + "',{" + maximized + "info:{useWFLog:true},id:'" + dynaBean.getStr(processInfo.getPkCode()) + "',useChild:true,readOnly:false,type:'form'})\">处理" + enDo + "!</a>");
                        for (DynaBean user : users) {
                            // The full bean values travel with the push, so the client handler
                            // JE.showWfBatchMsg receives the record's fields.
                            DwrMsgVo msgVo = new DwrMsgVo(user.getStr("USERID"), title, context.toString(), "", "", "JE.showWfBatchMsg", dynaBean.getValues());
                            msgVo.setLoginHistory(true);
                            JSONObject wsConfig = new JSONObject();
                            wsConfig.put("type", "wf");
                            wsConfig.put("beanId", dynaBean.getStr(processInfo.getPkCode()));
                            wsConfig.put("funcCode", processInfo.getFuncCode());
                            wsConfig.put("msg", wsContext.toString());
                            wsConfig.put("title", title);

                            // A JE_SYS_USERMSG row is stored for each recipient under message type
                            // WF, holding the same title and linked body as the push.
                            DynaBean userMsg = new DynaBean("JE_SYS_USERMSG", false);
                            userMsg.set("$PK_CODE$", "JE_SYS_USERMSG_ID");
                            userMsg.set("USERMSG_JSR_ID", user.getStr("USERID"));
                            userMsg.set("USERMSG_JSR_NAME", user.getStr("USERNAME"));
                            userMsg.set("USERMSG_MSGTYPE_CODE", "WF");
                            userMsg.set("USERMSG_MSGTYPE_NAME", "流程");
                            userMsg.set("USERMSG_JSSJ", DateUtils.formatDateTime(new Date()));
                            userMsg.set("USERMSG_BT", title);
                            userMsg.set("USERMSG_NR", context.toString());
                            // A submitter who receives their own notice gets it already marked
                            // read ("1"). Every other recipient starts unread ("0").
                            if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                                userMsg.set("USERMSG_YD", "1");
                            } else {
                                userMsg.set("USERMSG_YD", "0");
                            }
                            //只有一个任务时，把taskID传进去
                            if (tasks.size() == 1) {
                                // The value is taskId + "_" + userId; for example, task 101 and
                                // user u7 give "101_u7". With several tasks this column is left
                                // unset.
                                userMsg.set("USERMSG_WFID", tasks.get(0).getId() + "_" + user.getStr("USERID"));
                            }

                            JSONObject params = new JSONObject();
                            params.put("pkValue", dynaBean.getStr(processInfo.getPkCode()));
                            UserMsgAppInfo appInfo = new UserMsgAppInfo("查看流程", "FUNC", processInfo.getFuncCode(), "form", params);
                            List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<UserMsgAppInfo>();
                            userMsgAppInfos.add(appInfo);
                            // The one-entry app link list is serialised with buildListPageJson,
                            // using the list size (always 1 here) as the total.
                            userMsg.set("USERMSG_APPINFO", jsonAssist.buildListPageJson(new Long(userMsgAppInfos.size()), userMsgAppInfos, new String[]{}, false));
                            serviceTemplate.buildModelCreateInfo(userMsg);
                            // The inserted bean is kept because its JE_SYS_USERMSG_ID is put into
                            // wsConfig. The insert therefore has to come before the config is
                            // attached and the message is sent.
                            userMsg = serviceTemplate.insert(userMsg);

                            wsConfig.put("msgId", userMsg.getStr("JE_SYS_USERMSG_ID"));
                            // Every recipient's websocket config carries the see and read flags as
                            // "1", whatever USERMSG_YD was set to above.
                            wsConfig.put("see", "1");
                            wsConfig.put("read", "1");
                            msgVo.setWsConfig(wsConfig);
                            dwrManager.sendMsg(msgVo);
                        }
                    } else if ("EXPRESS".equals(receiptType)) {
                        if (currentNode == null || !currentNode.getWarnAble()) {
                            // The name and code arrays follow the order of users; for example, two
                            // users give two-element arrays that are later joined as "a,b".
                            String[] userNames = new String[users.size()];
                            String[] userCodes = new String[users.size()];
                            for (Integer i = 0; i < users.size(); i++) {
                                DynaBean user = users.get(i);
                                userNames[i] = user.getStr("USERNAME");
                                userCodes[i] = user.getStr("USERCODE");
                            }
                            if (users.size() > 0) {
                                //内容
                                StringBuffer context = new StringBuffer();
                                if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                                    context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), escapeHtmlValues(templateValues).entrySet()));
                                } else {
                                    context.append("你有一条审批!<br/>");
                                    context.append("由" + StringUtil.escapeHtml(currentUser.getUsername()) + "在" + nowTime + "给您提交了" + processInfo.getProcessName() + "流程任务,<br/>");
                                    context.append("执行动作：" + WfUtils.tranNameParser(transCode) + "");
                                    if (StringUtil.isNotEmpty(comments)) {
                                        context.append(",执行意见：" + StringUtil.escapeHtml(comments) + "");
                                    }
                                    context.append("<br/>当前活动：" + taskMsgStr + ",请尽快审批!");
                                }
                                // One outbox row covers all recipients, flagged unsent ("0") and
                                // with no receipt requested. It is inserted first, and the stored
                                // row is then handed to expressManager.send.
                                DynaBean outBox = new DynaBean("JE_SYS_OUTBOX", false);
                                //接收人信息记录
                                outBox.set("$PK_CODE$", "JE_SYS_OUTBOX_ID");
                                outBox.set("OUTBOX_SEND", "0");//未发送
                                outBox.set("OUTBOX_TYPE", "OUTBOX");
                                outBox.set("SY_ORDERINDEX", 0);
                                outBox.set("OUTBOX_RECEIVE_NAME", StringUtil.buildSplitString(userNames, ","));
                                outBox.set("OUTBOX_RECEIVE_CODE", StringUtil.buildSplitString(userCodes, ","));
                                // The id list comes from the requested ids rather than from the
                                // loaded users. It lines up with the name and code lists only when
                                // every id was found.
                                outBox.set("OUTBOX_RECEIVE_ID", StringUtil.buildSplitString(userIds, ","));
                                outBox.set("OUTBOX_SUBJECT", title);
                                outBox.set("OUTBOX_CONTEXT", context.toString());
                                outBox.set("OUTBOX_CKHZ_CODE", "0");
                                outBox.set("OUTBOX_CKHZ_NAME", "否");
                                serviceTemplate.buildModelCreateInfo(outBox);
                                outBox = serviceTemplate.insert(outBox);
                                expressManager.send(outBox, false);
                            }
                        }
                    } else if ("WX".equals(receiptType)) {
                        // WX runs regardless of node warnings. It sends once to the whole id list,
                        // using the fixed process title rather than the computed title, with the
                        // local server address as the link.
                        StringBuffer context = new StringBuffer();
                        if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                            context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), templateValues.entrySet()));
                        } else {
                            context.append("你有一条审批!<br/>");
                            context.append("由" + StringUtil.escapeHtml(currentUser.getUsername()) + "在" + nowTime + "给您提交了" + processInfo.getProcessName() + "流程任务,<br/>");
                            context.append("执行动作：" + WfUtils.tranNameParser(transCode) + "");
                            if (StringUtil.isNotEmpty(comments)) {
                                context.append(",执行意见：" + StringUtil.escapeHtml(comments) + "");
                            }
                            context.append("<br/>当前活动：" + taskMsgStr + ",请尽快审批!");
                        }
                        wxMsgManager.sendTw(StringUtil.buildSplitString(userIds, ","), "HTML", "流程[" + processInfo.getProcessName() + "]提醒", context.toString(), "", "", "", LinkUtils.getLocalAddress());
                    } else if ("APP".equals(receiptType)) {
                        List<AppInfo> appInfos = processInfo.getAppInfos();
                        // Plain-text push body. Comments are appended without escaping.
                        String appContext = "" + currentUser.getUsername() + "在" + nowTime + "给您提交了" + processInfo.getProcessName() + "流程任务,动作:" + WfUtils.tranNameParser(transCode) + "";
                        if (StringUtil.isNotEmpty(comments)) {
                            appContext += ",执行意见：" + comments + "";
                        }
                        JSONObject params = new JSONObject();
                        params.put("type", "form");
                        // pkValue is read through the $PK_CODE$ entry already on the bean, not
                        // through processInfo.getPkCode().
                        params.put("pkValue", dynaBean.getStr(dynaBean.getStr("$PK_CODE$")));
                        // With exactly one task, the push also carries that task's table code, key
                        // value and activity name, taken from buildTaskInfo.
                        if (tasks.size() == 1) {
                            CurrentTask currentTask = buildTaskInfo(processInfo, tasks.get(0), dynaBean, StringUtil.buildSplitString(userIds, ","));
                            JSONObject taskNode = new JSONObject();
                            taskNode.put("tableCode", currentTask.getTableCode());
                            taskNode.put("pkValue", currentTask.getPkValue());
                            taskNode.put("taskName", currentTask.getTaskName());
                            params.put("taskNode", taskNode);
                        }
                        // Each AppInfo with a non-empty code triggers one send. The payload does
                        // not depend on the AppInfo, so two configured apps send the same push
                        // twice to the same users.
                        for (AppInfo appInfo : appInfos) {
                            if (StringUtil.isNotEmpty(appInfo.getAppCode())) {
                                PayloadInfo payload = new PayloadInfo(ExecuteType.FUNC, "JE-APP-WF", params);
                                gtMsgManager.sendMoreMsg(StringUtil.buildSplitString(userIds, ","), title, appContext, "0", payload);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a reminder, or a copy when type is COPY, with a fixed subject and the caller's body
     * over the listed channels plus APP, then logs it. Users are loaded once from the comma list
     * userIds and reused by every channel. Unlike sendWfMsg, there are no node-warning checks and
     * no withdraw skip.
     */
    @Override
    public void sendPromptMsg(ProcessInfo processInfo, String piid, String type, String promptType, String promptContext, String userNames, String userIds) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String processName = processInfo.getProcessName();
        // APP is appended for sending only; the log written at the end still records promptType
        // exactly as it was passed in.
        String[] promptTypes = (promptType + ",APP").split(",");
        String typeMsg = "";
        // COPY adds a copy marker to every subject built below. Any other type leaves the subject
        // plain.
        if ("COPY".equals(type)) {
            typeMsg = "(抄送)";
        }
        List<DynaBean> users = userManager.getUserByIds(userIds);
        for (String pType : promptTypes) {
            if (StringUtil.isEmpty(pType)) {
                continue;
            }
            // Users without a COMPANYEMAIL value are skipped; the prompt text is sent as HTML
            // unchanged.
            if ("EMAIL".equals(pType)) {
                for (DynaBean user : users) {
                    String email = user.getStr("COMPANYEMAIL");
                    if (StringUtil.isNotEmpty(email)) {
                        emailManager.send(email, "流程【" + processName + "】催办提醒" + typeMsg, "HTML", promptContext);
                    }
                }
            } else if ("RTX".equals(pType)) {
                for (DynaBean user : users) {
                    String rtx = user.getStr("RTXID", user.getStr("BACKUSERCODE"));
                    if (StringUtil.isNotEmpty(rtx)) {
                        rtxManager.send(rtx, "流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg, promptContext.toString());
                    }
                }
            } else if ("NOTE".equals(pType)) {
                for (DynaBean user : users) {
                    String phoneNumber = user.getStr("PHONE");
                    if (StringUtil.isNotEmpty(phoneNumber)) {
                        noteManager.send(phoneNumber, currentUser.getUsername(), currentUser.getUserId(), user.getStr("USERNAME"), user.getStr("USERID"), "流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg + "，内容：" + promptContext);
                    }
                }
            } else if ("DWR".equals(pType)) {
                for (DynaBean user : users) {
                    // DWR sends both a live push and a stored user message under type WF for each
                    // user.
                    dwrManager.sendMsg(user.getStr("USERID"), "流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg, promptContext);
                    userMsgManaer.sendMsg(user.getStr("USERNAME"), user.getStr("USERID"), "流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg, promptContext, "WF", "流程", "", null);
                }
            } else if ("PCMAIL".equals(pType)) {
                for (DynaBean user : users) {
                    // Each user gets an inbox parcel with the reminder subject and body.
                    pcMessageManager.sendParcel("流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg, promptContext, user.getStr("USERID"));
                }
            } else if ("EXPRESS".equals(pType)) {
                // EXPRESS also delivers the same text as an inbox parcel to each user before
                // writing one shared outbox row.
                for (DynaBean user : users) {
                    pcMessageManager.sendParcel("流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg, promptContext, user.getStr("USERID"));
                }
                if (users.size() > 0) {
                    String[] names = new String[users.size()];
                    String[] userCodes = new String[users.size()];
                    for (Integer i = 0; i < users.size(); i++) {
                        DynaBean user = users.get(i);
                        names[i] = user.getStr("USERNAME");
                        userCodes[i] = user.getStr("USERCODE");
                    }
                    DynaBean outBox = new DynaBean("JE_SYS_OUTBOX", false);
                    //接收人信息记录
                    outBox.set("$PK_CODE$", "JE_SYS_OUTBOX_ID");
                    outBox.set("OUTBOX_SEND", "0");
                    outBox.set("OUTBOX_TYPE", "OUTBOX");
                    outBox.set("SY_ORDERINDEX", 0);
                    outBox.set("OUTBOX_RECEIVE_NAME", StringUtil.buildSplitString(names, ","));
                    outBox.set("OUTBOX_RECEIVE_CODE", StringUtil.buildSplitString(userCodes, ","));
                    // Here the receive ids are the raw userIds argument, while the names and codes
                    // come from the loaded users.
                    outBox.set("OUTBOX_RECEIVE_ID", userIds);
                    outBox.set("OUTBOX_SUBJECT", "流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg);
                    outBox.set("OUTBOX_CONTEXT", promptContext);
                    outBox.set("OUTBOX_CKHZ_CODE", "0");
                    outBox.set("OUTBOX_CKHZ_NAME", "否");
                    serviceTemplate.buildModelCreateInfo(outBox);
                    outBox = serviceTemplate.insert(outBox);
                    expressManager.send(outBox, false);
                }
            } else if ("APP".equals(pType)) {
                List<AppInfo> appInfos = processInfo.getAppInfos();
                for (AppInfo appInfo : appInfos) {
                    if (StringUtil.isNotEmpty(appInfo.getAppCode())) {
                        JSONObject params = new JSONObject();
                        params.put("type", "form");
                        // No record key is available in a reminder, so pkValue is left empty in
                        // the payload.
                        params.put("pkValue", "");
                        PayloadInfo payload = new PayloadInfo(ExecuteType.FUNC, "JE-APP-WF", params);
                        gtMsgManager.sendMoreMsg(userIds, "流程【" + processInfo.getProcessName() + "】催办提醒" + typeMsg, promptContext, "0", payload);
                    }
                }
            }
        }
        //日志记录
        doPromptLog(processInfo, piid, currentUser, type, promptType, promptContext, userNames, userIds);
    }

    /**
     * 记录催办日志
     *
     * @param processInfo
     * @param piid
     * @param currentUser
     * @param type
     * @param promptType
     * @param context
     * @param userNames
     * @param userIds
     */
    private void doPromptLog(ProcessInfo processInfo, String piid, EndUser currentUser, String type, String promptType, String context, String userNames, String userIds) {
        // One JE_CORE_PROMPTLOG row is written per call, not per recipient. Accepted ids and names
        // are stored as the comma lists given, and the sender comes from the logged-in user.
        DynaBean promptLog = new DynaBean("JE_CORE_PROMPTLOG", false);
        promptLog.set("$PK_CODE$", "JE_CORE_PROMPTLOG_ID");
        promptLog.set("PROMPTLOG_PDID", processInfo.getProcessDefinitionId());
        promptLog.set("PROMPTLOG_PIID", piid);
        promptLog.set("PROMPTLOG_PROCESSNAME", processInfo.getProcessName());
        promptLog.set("PROMPTLOG_TYPE", type);
        promptLog.set("PROMPTLOG_PROMPTTYPE", promptType);
        promptLog.set("PROMPTLOG_CONTEXT", context);
        promptLog.set("PROMPTLOG_ACCEPTID", userIds);
        promptLog.set("PROMPTLOG_ACCEPTNAME", userNames);
        promptLog.set("PROMPTLOG_USERNAME", currentUser.getUsername());
        promptLog.set("PROMPTLOG_USERID", currentUser.getUserId());
        promptLog.set("PROMPTLOG_USERCODE", currentUser.getUserCode());
        serviceTemplate.buildModelCreateInfo(promptLog);
        serviceTemplate.insert(promptLog);
    }

    private Map<String, Object> buildTemplateValues(ProcessInfo processInfo, DynaBean dynaBean, EndUser currentUser, String transCode, String taskMsgStr, String comments) {
        Date nowDate = new Date();
        Map<String, Object> values = new HashMap<>();
        values.putAll(dynaBean.getValues());
        values.put("@PROCESS_NAME@", processInfo.getProcessName());
        values.put("@PROCESS_NAME_EN@", processInfo.getProcessEnName());
        values.put("@SUBMIT_OPERATE@", WfUtils.tranNameParser(transCode));
        values.put("@USER_NAME@", currentUser.getUsername());
        values.put("@USER_CODE@", currentUser.getUserCode());
        values.put("@USER_ID@", currentUser.getUserId());
        values.put("@DEPT_NAME@", currentUser.getDeptName());
        values.put("@DEPT_CODE@", currentUser.getDeptCode());
        values.put("@DEPT_ID@", currentUser.getDeptId());
        values.put("@PROCESS_CURRENTTASK@", taskMsgStr);
        values.put("@SUBMIT_COMMENTS@", comments);
        values.put("@NOW_TIME@", DateUtils.formatDateTime(nowDate));
        values.put("@NOW_DATE@", DateUtils.formatDate(nowDate));
        return values;
    }

    /**
     * Builds the current-task view used by the APP push. Delay is always "0", priority is the task
     * priority as text, and the definition and instance ids come from the record's SY_PDID and
     * SY_PIID fields.
     */
    private CurrentTask buildTaskInfo(ProcessInfo processInfo, Task task, DynaBean dynaBean, String userId) {
        String pkCode = processInfo.getPkCode();
        CurrentTask taskInfo = new CurrentTask();
        taskInfo.setTaskName(task.getActivityName());
        taskInfo.setFuncName(processInfo.getFuncName());
        taskInfo.setFuncCode(processInfo.getFuncCode());
        taskInfo.setTableCode(processInfo.getTableCode());
        taskInfo.setPkValue(dynaBean.getStr(pkCode));
        taskInfo.setTaskId(task.getId());
        taskInfo.setPriority(task.getPriority() + "");
        taskInfo.setDelay("0");
        taskInfo.setCreateTime(DateUtils.formatDateTime(task.getCreateTime()));
        taskInfo.setProccessName(processInfo.getProcessName());
        taskInfo.setPdid(dynaBean.getStr("SY_PDID"));
        taskInfo.setPiid(dynaBean.getStr("SY_PIID"));
        taskInfo.setDisplayConfigInfo(processInfo.getDisplayConfigInfo());

        // The task description is read as the list of new assignees. A null description becomes
        // empty, so isNew stays false.
        String newAssgines = StringUtil.getDefaultValue(task.getDescription(), "");
        // This is a plain substring test against the whole userId argument, which may be a comma
        // list. For example, description "u1,u2" with "u1" sets isNew, while with "u1,u3" it does
        // not.
        if (newAssgines.indexOf(userId) != -1) {
            taskInfo.setIsNew(true);
        }
        return taskInfo;
    }

    /**
     * Writes one JE_CORE_WFWARN row per warning setting of currentNode, each with a due time
     * computed from now, then reloads the cached list. currentNode must be non-null. Each row
     * names task.getAssignee() as its user, and WFWARN_ZX "0" makes every new row pending for
     * doLoadWarn.
     */
    @Override
    public void doWarnInfo(ProcessInfo processInfo, List<String> taskMsgs, Task task, TaskNodeInfo currentNode, String transCode, String comments, EndUser currentUser, DynaBean dynaBean) {
        List<WarnInfoVo> warnInfos = currentNode.getWarnInfos();
        for (WarnInfoVo warnInfo : warnInfos) {
            //插入预警信息表
            Date now = new Date();
            DynaBean wfWarn = new DynaBean("JE_CORE_WFWARN", true);
            Calendar nowTime;
            int day = 0;
            // The setting's id holds the amount. Blank counts as 0, zero or negative skips the
            // setting, and non-numeric text makes parseInt throw NumberFormatException, which ends
            // the whole call before doLoadWarn.
            String idStr = warnInfo.getId();
            if (StringUtil.isEmpty(idStr)) {
                idStr = "0";
            }
            day = Integer.parseInt(idStr);
            if (day <= 0) {
                continue;
            }
            // Codes YJGZR and YQGZR count in working time through CalendarHoliday; all other codes
            // use plain calendar arithmetic.
            if (ArrayUtils.contains(new String[]{"YJGZR", "YQGZR"}, warnInfo.getCode())) {
                nowTime = Calendar.getInstance();
                nowTime.setTime(now);
                CalendarHoliday calendar = new CalendarHoliday();
                // Workdays come from JE_CALENDAR_WORKDAYS as a comma list. Work hours default to 8
                // and 18 when the system variables are unset, and a non-numeric value throws.
                String[] xqStrs = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CALENDAR_WORKDAYS"), "").split(",");
                int start = Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CALENDAR_WORKBEGINTIMEAM"), "8"));
                int end = Integer.parseInt(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CALENDAR_WORKENDTIMEPM"), "18"));
                calendar.initXqt(xqStrs, start, end);
                //设置节假日
                JSONArray jrs = JSONArray.fromObject(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CALENDAR_FESTIVAL"), "[]"));
                for (int i = 0; i < jrs.size(); i++) {
                    JSONObject ojs = jrs.getJSONObject(i);
                    String hrVals = ojs.getString("value");
                    // getYear returns years since 1900, hence the added 1900. Holidays are only
                    // registered for the current year.
                    int year = now.getYear() + 1900;
                    if (StringUtil.isNotEmpty(hrVals)) {
                        for (String hrV : hrVals.split(",")) {
                            calendar.initHolidayList(year + "-" + hrV);
                        }
                    }
                }
                if ("H".equals(warnInfo.getTimeType())) {
                    nowTime = calendar.addHourByWorkDay(nowTime, day);
                } else if ("D".equals(warnInfo.getTimeType())) {
                    nowTime = calendar.addDateByWorkDay(nowTime, day);
                } else if ("M".equals(warnInfo.getTimeType())) {
                    now.setMinutes(now.getMinutes() + day);
                    nowTime.setTime(now);
                } else if ("S".equals(warnInfo.getTimeType())) {
                    now.setSeconds(now.getSeconds() + day);
                    nowTime.setTime(now);
                } else if ("I".equals(warnInfo.getTimeType())) {
                    now.setTime(now.getTime() + day);
                    nowTime.setTime(now);
                } else {
                    // An unknown time type writes no row for this setting.
                    continue;
                }
                wfWarn.set("WFWARN_TIME", DateUtils.formatDateTime(nowTime.getTime()));
            } else { //自然日
                if ("H".equals(warnInfo.getTimeType())) {
                    // Date setters roll over into the next fields; for example, adding 30 hours at
                    // 20:00 lands at 02:00 two days later.
                    now.setHours(now.getHours() + day);
                } else if ("D".equals(warnInfo.getTimeType())) {
                    now.setDate(now.getDate() + day);
                } else if ("M".equals(warnInfo.getTimeType())) {
                    now.setMinutes(now.getMinutes() + day);
                } else if ("S".equals(warnInfo.getTimeType())) {
                    now.setSeconds(now.getSeconds() + day);
                } else if ("I".equals(warnInfo.getTimeType())) {
                    now.setTime(now.getTime() + day);
                } else {
                    continue;
                }
                wfWarn.set("WFWARN_TIME", DateUtils.formatDateTime(now));
            }
            // YQZRR and YQGZR give type YQ; every other code, including YJGZR, gives YJ.
            String warnType = "YJ";
            if (ArrayUtils.contains(new String[]{"YQZRR", "YQGZR"}, warnInfo.getCode())) {
                warnType = "YQ";
            }
            // Same end-of-process rule as sendWfMsg, recomputed on each pass with the same result.
            String[] taskMsg = ArrayUtils.getArray(taskMsgs);
            String taskMsgStr = "";
            if (taskMsgs.size() <= 0) {
                taskMsgStr = "流程结束";
            } else {
                taskMsgStr = StringUtil.buildSplitString(taskMsg, "、");
            }
            wfWarn.set("WFWARN_SY_PDID", dynaBean.getStr("SY_PDID"));
            wfWarn.set("WFWARN_SY_PIID", dynaBean.getStr("SY_PIID"));
            wfWarn.set("WFWARN_TABLECODE", processInfo.getTableCode());
            wfWarn.set("WFWARN_PKVALUE", dynaBean.getStr(processInfo.getPkCode()));
            wfWarn.set("WFWARN_TASKID", task.getId());
            wfWarn.set("WFWARN_TASKNAME", currentNode.getName());
            wfWarn.set("WFWARN_TRANSCODE", transCode);
            wfWarn.set("WFWARN_COMMENTS", comments);
            wfWarn.set("WFWARN_SENDUSER", currentUser.getUserId());
            wfWarn.set("WFWARN_USERID", task.getAssignee());
            wfWarn.set("WFWARN_TYPE", warnType);
            wfWarn.set("WFWARN_ZX", "0");
            wfWarn.set("WFWARN_CONFIG", warnInfo.getConfig());
            wfWarn.set("WFWARN_TASKSTR", taskMsgStr);
            serviceTemplate.insert(wfWarn);
        }
        // The reload runs even when every setting was skipped, so warns always reflects the table
        // after this call.
        doLoadWarn();
    }

    /**
     * 预警、延期信息通知
     * @param processInfo
     * @param taskMsgStr
     * @param currentTaskName
     * @param transCode
     * @param comments
     * @param currentUser
     * @param dynaBean
     * @param warnCode
     * @param receiptType
     */
    @Override
    public JSONObject getWarnMsg(ProcessInfo processInfo, String taskMsgStr, String currentTaskName, String transCode, String comments, EndUser currentUser, DynaBean dynaBean, String warnCode, String receiptType) {
        // The code YQ selects the delay label; any other code, including null, selects the warning
        // label. The label goes into both the title and the default bodies.
        String txStr = "预警";
        if (ArrayUtils.contains(new String[]{"YQ"}, warnCode)) {
            txStr = "延期";
        }
        TaskNodeInfo currentNode = processInfo.getTaskNode(currentTaskName);
        JSONObject returnObj = new JSONObject();
        // Returns an empty object for PCMAIL, for the withdraw transition and for any receipt type
        // not handled below. Otherwise it fills title and content and sends nothing.
        if (!"PCMAIL".equals(receiptType)) {
            if ("to_withdraw".equals(transCode)) {
                return returnObj;
            } else {
                Map<String, Object> templateValues = buildTemplateValues(processInfo, dynaBean, currentUser, transCode, taskMsgStr, comments);
                // As in sendWfMsg, the caller's bean gets $TABLE_CODE$ after the template values
                // have been built.
                dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                String nowTime = DateUtils.formatDateTime(new Date());
                if ("EMAIL".equals(receiptType)) {
                    // EMAIL is built on every node, like the other channels here.
                    StringBuffer context = new StringBuffer();
                    if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                        context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), templateValues.entrySet()));
                    } else {
                        context.append("你有一条审批!<br/>");
                        context.append("由" + StringUtil.escapeHtml(currentUser.getUsername()) + "在" + nowTime + "给您提交了" + processInfo.getProcessName() + "流程任务,<br/>");
                        context.append("执行动作：" + WfUtils.tranNameParser(transCode) + "");
                        if (StringUtil.isNotEmpty(comments)) {
                            context.append(",执行意见：" + StringUtil.escapeHtml(comments) + "");
                        }
                        context.append("<br/>当前活动：" + taskMsgStr + ",请尽快审批!【" + txStr + "提醒】");
                    }
                    // Every channel returns the same title shape: the process name followed by the
                    // warning or delay label.
                    returnObj.put("title", "流程[" + processInfo.getProcessName() + "]提醒【" + txStr + "】");
                    returnObj.put("content", context.toString());
                } else if ("RTX".equals(receiptType)) {
                    StringBuffer context = new StringBuffer();
                    if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                        context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), templateValues.entrySet()));
                    } else {
                        context.append("你有一条任务需要审批!\n");
                        context.append("由" + currentUser.getUsername() + "在" + nowTime + "给您" + WfUtils.tranNameParser(transCode) + "了" + processInfo.getProcessName() + "流程任务,\n");
                        context.append("当前活动：" + taskMsgStr + ",请尽快审批!【" + txStr + "提醒】");
                    }
                    returnObj.put("title", "流程[" + processInfo.getProcessName() + "]提醒【" + txStr + "】");
                    returnObj.put("content", context.toString());
                } else if ("NOTE".equals(receiptType)) {
                    StringBuffer context = new StringBuffer();
                    if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                        context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), templateValues.entrySet()));
                    } else {
                        context.append("流程提醒：");
                        context.append("由" + currentUser.getUsername() + "在" + nowTime + "给您" + WfUtils.tranNameParser(transCode) + "了" + processInfo.getProcessName() + "任务，请尽快处理!【" + txStr + "提醒】");
                    }
                    returnObj.put("title", "流程[" + processInfo.getProcessName() + "]提醒【" + txStr + "】");
                    returnObj.put("content", context.toString());
                } else if ("DWR".equals(receiptType)) {
                    StringBuffer context = new StringBuffer();
                    if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                        // Escaped values are used for the HTML body. The link carries none of the
                        // maximize or English-label options that sendWfMsg adds.
                        context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), escapeHtmlValues(templateValues).entrySet()));
                    } else {
                        context.append("流程提醒：");
                        context.append("由<font color=red>" + StringUtil.escapeHtml(currentUser.getUsername()) + "</font>在" + nowTime + "给您提交了" + processInfo.getProcessName() + "任务,");
                        context.append("执行操作：" + WfUtils.tranNameParser(transCode) + ",");
                        if (StringUtil.isNotEmpty(comments)) {
                            context.append("执行意见：" + StringUtil.escapeHtml(comments) + "");
                        }
                    }
                    context.append("，<a href=\"javascript:void(0)\" onclick=\"JE.showFunc('" + processInfo.getFuncCode() + "',{info:{useWFLog:true},id:'" + dynaBean.getStr(processInfo.getPkCode()) + "',useChild:true,readOnly:false,type:'form'})\">处理!</a>");
                    returnObj.put("title", "流程[" + processInfo.getProcessName() + "]提醒【" + txStr + "】");
                    returnObj.put("content", context.toString());
                } else if ("EXPRESS".equals(receiptType)) {
                    StringBuffer context = new StringBuffer();
                    if (StringUtil.isNotEmpty(processInfo.getMessage(receiptType))) {
                        context.append(StringUtil.parseKeyWord(processInfo.getMessage(receiptType), escapeHtmlValues(templateValues).entrySet()));
                    } else {
                        context.append("你有一条审批!<br/>");
                        context.append("由" + StringUtil.escapeHtml(currentUser.getUsername()) + "在" + nowTime + "给您提交了" + processInfo.getProcessName() + "流程任务,<br/>");
                        context.append("执行动作：" + WfUtils.tranNameParser(transCode) + "");
                        if (StringUtil.isNotEmpty(comments)) {
                            context.append(",执行意见：" + StringUtil.escapeHtml(comments) + "");
                        }
                        context.append("<br/>当前活动：" + taskMsgStr + ",请尽快审批!【" + txStr + "提醒】");
                    }
                    returnObj.put("title", "流程[" + processInfo.getProcessName() + "]提醒【" + txStr + "】");
                    returnObj.put("content", context.toString());
                } else if ("APP".equals(receiptType)) {
                    // The APP content is plain text with unescaped comments, and no payload is
                    // built here.
                    String appContext = "" + currentUser.getUsername() + "在" + nowTime + "给您提交了" + processInfo.getProcessName() + "流程任务,动作:" + WfUtils.tranNameParser(transCode) + "";
                    if (StringUtil.isNotEmpty(comments)) {
                        appContext += ",执行意见：" + comments + "";
                    }
                    returnObj.put("title", "流程[" + processInfo.getProcessName() + "]提醒【" + txStr + "】");
                    returnObj.put("content", appContext);
                }
            }
        }
        return returnObj;
    }


    @Override
    public void doLoadWarn() {
        // Replaces warns with a fresh query of pending rows, ordered by due time with the earliest
        // first.
        warns = serviceTemplate.selectList("JE_CORE_WFWARN", " AND WFWARN_ZX='0' ORDER BY WFWARN_TIME");
    }

    @Override
    public void delWarnByPiid(String piid) {
        // Deletes every warning row of one process instance, passing the id through escapeSql
        // before concatenation. It then reloads warns so the cache drops those rows too.
        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_WFWARN WHERE WFWARN_SY_PIID='" + StringUtil.escapeSql(piid) + "'");
        doLoadWarn();
    }

    @Override
    public void delWarnByTaskId(String taskId) {
        // Deletes every warning row of one task the same way, then reloads warns.
        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_WFWARN WHERE WFWARN_TASKID='" + StringUtil.escapeSql(taskId) + "'");
        doLoadWarn();
    }

    /**
     * 转义模板取值中的字符串值
     */
    private static Map<String, Object> escapeHtmlValues(Map<String, Object> values) {
        // Builds a new map so the caller's template values stay unescaped for other channels. Only
        // String values are escaped; others such as numbers or null are copied as they are.
        Map<String, Object> escaped = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            escaped.put(entry.getKey(), value instanceof String ? StringUtil.escapeHtml((String) value) : value);
        }
        return escaped;
    }
}
