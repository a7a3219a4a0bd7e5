/*
 * Keeps a static cache of active repeating JE_SYS_TASK rows and turns one task into a JE_SYS_JOB
 * record plus one JE_SYS_JOBMX row per assignee, then notifies each assignee. getTaskList loads
 * the cache only on its first call, and syncTaskList reloads it on every call. JobManager iterates
 * and prunes the same list instance these methods hand out. addJob inserts the job before the
 * detail rows, so the JE_SYS_JOB_ID it reads back can be copied into them and into the message
 * links. Templates fill their {FIELD} placeholders from the job bean's values through
 * StringUtil.parseKeyWord.
 */
package com.je.job.util;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.PcMessageManager;
import com.je.message.vo.EmailMsgVo;
import com.je.message.vo.NoteMsgVo;
import com.je.message.vo.WxMsgVo;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobUtil {


    public static final String DWR_TITLE="事务交办提醒";

    /**
     * Placeholders are {SY_CREATEUSERNAME}, {SY_CREATETIME}, {TASK_BT} and {JE_SYS_JOB_ID}. The
     * link passes the job id to JE.showTransaction.
     */
    public static final String DWR_CONTENT="{SY_CREATEUSERNAME}于{SY_CREATETIME}交给你一个任务【{TASK_BT}】，请到事务交办模块中<a href='javascript:void(0)' onclick=\"javascript:JE.showTransaction('{JE_SYS_JOB_ID}');\" >查收</a>。";

    public static final String EMAIL_TITLE="事务交办提醒";

    /**
     * Filled from the job bean, so every placeholder here must be a field that addJob copies onto
     * JE_SYS_JOB.
     */
    public static final String EMAIL_CONTENT="<p>{TASK_ZPRNAME}你好</p><p>{SY_CREATEUSERNAME}与于交给你一个任务，请到事务交办模块中查收。</p><p>标题:{TASK_BT}</p><p>内容:{TASK_RWNR}</p><p>指导:{TASK_RWZD}</p><p>任务开始时间:{TASK_RWKSSJ}</p><p>要求完成时间:{TASK_YQWCSJ}</p>";

    public static final String NOTE_CONTENT="{SY_CREATEUSERNAME}于{SY_CREATETIME}交给你一个任务（{TASK_BT}），请到事务交办模块中查收。";

    public static final String MSG_TITLE="事务交办提醒";

    /**
     * Same text as the literal that addJob passes to sendUserMsg.
     */
    public static final String MSG_CONTENT="{SY_CREATEUSERNAME}于{SY_CREATETIME}交给你一个任务【{TASK_BT}】，请到事务交办模块中<a href='javascript:void(0)' onclick=\"javascript:JE.showTransaction('{JE_SYS_JOB_ID}');\" >查收</a>。";

    public static final String WX_TITLE="事务交办提醒";

    /**
     * Contains no placeholders, so the message is the same for every job.
     */
    public static final String WX_CONTENT="测试";

    public static BeanUtils beanUtils=BeanUtils.getInstance();

    /**
     * Shared between getTaskList, syncTaskList and JobManager, which removes expired entries from
     * it in place.
     */
    private static List<DynaBean> taskList=new ArrayList<DynaBean>();

    /**
     * Once true, getTaskList never queries again. It is set before the query, so a failing query
     * leaves the previous list (initially empty) in place.
     */
    private static Boolean init=false;

    /**
     *
     * 方法描述：获取系统计划任务列表
     *
     * @param serviceTemplate
     *            服务模版
     *
     *
     */
    public static List<DynaBean> getTaskList(PCDynaServiceTemplate serviceTemplate) {
        if(!init){
            init=true;
            String nowDate=DateUtils.formatDate(new Date());
            // Keeps rows whose window covers today's formatted date, with TASK_QY_CODE '1' and
            // TASK_TASKFS_CODE 'repeat'.
            taskList=serviceTemplate.selectList("JE_SYS_TASK", " and TASK_RWKSSJ <= '"+nowDate+"' and TASK_XHSXRQ >= '"+nowDate+"' and TASK_QY_CODE = '1' and TASK_TASKFS_CODE = 'repeat'");
        }
        // Returns the cached list itself, not a copy, so a caller's removals change the cache.
        if(taskList.size() > 0){
            return taskList;
        }
        return null;
    }

    public static void syncTaskList(PCDynaServiceTemplate serviceTemplate){
        // Setting init here stops a later getTaskList call from overwriting this fresh list.
        init=true;
        String nowDate=DateUtils.formatDate(new Date());
        taskList=serviceTemplate.selectList("JE_SYS_TASK", " and TASK_RWKSSJ <= '"+nowDate+"' and TASK_XHSXRQ >= '"+nowDate+"' and TASK_QY_CODE = '1' and TASK_TASKFS_CODE = 'repeat'");
    }

    /**
     * Copies the task's fields into a new job, inserts it, then for each id in the comma-separated
     * TASK_ZPRID inserts a detail row and sends messages by the channels in TASK_TXFS_CODE.
     */
    public static void addJob(DynaBean JE_SYS_TASK, PCDynaServiceTemplate serviceTemplate, PCServiceTemplate pcServiceTemplate, PcMessageManager pcMessageManager, UserManager userManager){
        DynaBean JE_SYS_JOB=new DynaBean();
        JE_SYS_JOB.setStr("$TABLE_CODE$", "JE_SYS_JOB");
        JE_SYS_JOB.setStr("$PK_CODE$", "JE_SYS_JOB_ID");
        serviceTemplate.buildModelCreateInfo(JE_SYS_JOB);//填充创建人信息

        JE_SYS_JOB.setStr("TASK_BT",JE_SYS_TASK.getStr("TASK_BT"));
        JE_SYS_JOB.setStr("TASK_TASKFS_NAME",JE_SYS_TASK.getStr("TASK_TASKFS_NAME"));
        JE_SYS_JOB.setStr("TASK_TASKFS_CODE",JE_SYS_TASK.getStr("TASK_TASKFS_CODE"));
        JE_SYS_JOB.setStr("TASK_TXFS_NAME",JE_SYS_TASK.getStr("TASK_TXFS_NAME"));
        JE_SYS_JOB.setStr("TASK_TXFS_CODE",JE_SYS_TASK.getStr("TASK_TXFS_CODE"));
        JE_SYS_JOB.setStr("TASK_RWNR",JE_SYS_TASK.getStr("TASK_RWNR"));
        JE_SYS_JOB.setStr("TASK_RWZD",JE_SYS_TASK.getStr("TASK_RWZD"));
        JE_SYS_JOB.setStr("TASK_XGFJ",JE_SYS_TASK.getStr("TASK_XGFJ"));
        JE_SYS_JOB.setStr("TASK_RWKSSJ",JE_SYS_TASK.getStr("TASK_RWKSSJ"));
        JE_SYS_JOB.setStr("JE_SYS_TASK_ID",JE_SYS_TASK.getStr("JE_SYS_TASK_ID"));
        if("once".equals(JE_SYS_TASK.getStr("TASK_TASKFS_CODE"))){

            JE_SYS_JOB.setStr("TASK_YQWCSJ",StringUtil.getDefaultValue(JE_SYS_TASK.getStr("TASK_YQWCSJ"),""));
        }else if("repeat".equals(JE_SYS_TASK.getStr("TASK_TASKFS_CODE"))){
            int TASK_JGTS=JE_SYS_TASK.getInt("TASK_JGTS");
            int TASK_SF=JE_SYS_TASK.getInt("TASK_SF");
            // Pads the hour to two digits, so 9 becomes "09".
            String DIAN=TASK_SF >= 10 ? TASK_SF+"" : "0"+TASK_SF;
            Date now=new Date();
            // Date.setDate rolls past month end, so day 30 plus 3 lands in the next month.
            now.setDate(now.getDate() + TASK_JGTS);
            // With TASK_SF=9 and TASK_JGTS=1, this gives tomorrow's formatted date plus "
            // 09:00:00".
            JE_SYS_JOB.setStr("TASK_YQWCSJ",DateUtils.formatDate(now) + " " +DIAN + ":00:00");
        }
        JE_SYS_JOB.setStr("TASK_YWFL",StringUtil.getDefaultValue(JE_SYS_TASK.getStr("TASK_YWFL"),""));
        JE_SYS_JOB.setStr("TASK_YWSJIDJH",StringUtil.getDefaultValue(JE_SYS_TASK.getStr("TASK_YWSJIDJH"),""));
        JE_SYS_JOB.setStr("TASK_YWSJNAMEJH",StringUtil.getDefaultValue(JE_SYS_TASK.getStr("TASK_YWSJNAMEJH"),""));
        JE_SYS_JOB.setStr("TASK_ZPRNAME",JE_SYS_TASK.getStr("TASK_ZPRNAME"));
        JE_SYS_JOB.setStr("TASK_ZPRID",JE_SYS_TASK.getStr("TASK_ZPRID"));
        String[] zprids=JE_SYS_TASK.getStr("TASK_ZPRID").split(",");
        // The assignee count starts in JOB_WLQRWS, and the other three counters start at zero.
        JE_SYS_JOB.setInt("JOB_WLQRWS",zprids.length);
        JE_SYS_JOB.setInt("JOB_YLQRWS",0);
        JE_SYS_JOB.setInt("JOB_YYCRWS",0);
        JE_SYS_JOB.setInt("JOB_YWCRS",0);
        JE_SYS_JOB.setStr("JOB_RWFQRID",JE_SYS_TASK.getStr("SY_CREATEUSERID"));
        JE_SYS_JOB.setStr("JOB_RWFQR",JE_SYS_TASK.getStr("SY_CREATEUSERNAME"));

        serviceTemplate.insert(JE_SYS_JOB);
        DynaBean JE_SYS_JOBMX=null;
        // Names are matched to ids by position, so a name list shorter than the id list throws
        // ArrayIndexOutOfBoundsException.
        String[] zprNams=JE_SYS_TASK.getStr("TASK_ZPRNAME").split(",");
        String userId="";
        String userName="";
        String receiveEmail = null;
        String TASK_TXFS_CODE="";
        for (int i=0;i<zprids.length;i++) {
            JE_SYS_JOBMX=new DynaBean();
            userId=zprids[i];
            userName=zprNams[i];
            JE_SYS_JOBMX.setStr("$TABLE_CODE$", "JE_SYS_JOBMX");
            JE_SYS_JOBMX.setStr("JOBMX_JX","0");
            JE_SYS_JOBMX.setStr("$PK_CODE$", "JE_SYS_JOBMX_ID");
            serviceTemplate.buildModelCreateInfo(JE_SYS_JOBMX);//填充创建人信息

            JE_SYS_JOBMX.setStr("JE_SYS_JOB_ID", JE_SYS_JOB.getStr("JE_SYS_JOB_ID"));
            // Replaces the creator fields set by buildModelCreateInfo with the assignee, and the
            // org fields below come from that assignee's user record.
            JE_SYS_JOBMX.setStr("SY_CREATEUSERNAME",userName);
            JE_SYS_JOBMX.setStr("SY_CREATEUSERID",userId);
            // The user record must exist, because its fields are read without a null check.
            DynaBean ENDUSER = userManager.getUserById(userId);
            JE_SYS_JOBMX.setStr("SY_CREATEORGID",ENDUSER.getStr("DEPTID"));
            JE_SYS_JOBMX.setStr("SY_CREATEORGNAME",ENDUSER.getStr("DEPTNAME"));
            JE_SYS_JOBMX.setStr("SY_JTGSID",ENDUSER.getStr("JTGSID"));
            JE_SYS_JOBMX.setStr("JOBMX_SFBJLS","0");

            serviceTemplate.insert(JE_SYS_JOBMX);

            receiveEmail = ENDUSER.getStr("COMPANYEMAIL");
            String phoneNumber = ENDUSER.getStr("PHONE");

            String rawBt=JE_SYS_JOB.getStr("TASK_BT");
            // The in-app message is HTML, so it gets an escaped title. rawBt keeps the original so
            // it can be restored.
            JE_SYS_JOB.setStr("TASK_BT",StringUtil.escapeHtml(rawBt));
            pcMessageManager.sendUserMsg(userName,userId,"事务交办提醒",StringUtil.parseKeyWord("{SY_CREATEUSERNAME}于{SY_CREATETIME}交给你一个任务【{TASK_BT}】，请到事务交办模块中<a href='javascript:void(0)' onclick=\"javascript:JE.showTransaction('{JE_SYS_JOB_ID}');\" >查收</a>。",JE_SYS_JOB.getValues().entrySet()),"TRANSACTION","事务交办","",null);

            TASK_TXFS_CODE=JE_SYS_TASK.getStr("TASK_TXFS_CODE");

            // The first sendUserMsg uses the SY_CREATETIME set by buildModelCreateInfo. The later
            // channels, and every message for later assignees, see this formatted current date
            // instead.
            JE_SYS_JOB.setStr("SY_CREATETIME", DateUtils.formatDate(new Date()));

            // Each channel code is checked on its own, so a TASK_TXFS_CODE holding "01" and "04"
            // sends both an email and a DWR message. Email and note are skipped when the user has
            // no address or phone.
            if(TASK_TXFS_CODE.indexOf("01") !=-1 && StringUtil.isNotEmpty(receiveEmail)){
                EmailMsgVo emailMsgVo=new EmailMsgVo(receiveEmail, EMAIL_TITLE,"HTML",StringUtil.parseKeyWord(EMAIL_CONTENT,JE_SYS_JOB.getValues().entrySet()));
                pcMessageManager.sendEmail(emailMsgVo,JE_SYS_JOB.getStr("SY_ZHID"));
            } if(TASK_TXFS_CODE.indexOf("02") !=-1 && StringUtil.isNotEmpty(phoneNumber)){
                // Note text is plain, so it briefly gets the raw title and the escaped one is put
                // back for the channels that follow.
                JE_SYS_JOB.setStr("TASK_BT",rawBt);
                NoteMsgVo msgVo=new NoteMsgVo(phoneNumber,userName,userId,StringUtil.parseKeyWord(NOTE_CONTENT,JE_SYS_JOB.getValues().entrySet()));
                JE_SYS_JOB.setStr("TASK_BT",StringUtil.escapeHtml(rawBt));
                pcMessageManager.sendNote(msgVo,JE_SYS_JOB.getStr("SY_ZHID"));
            } if(TASK_TXFS_CODE.indexOf("03") !=-1){
                WxMsgVo wxMsgVo=new WxMsgVo(userId,"WZ",StringUtil.parseKeyWord(WX_CONTENT,JE_SYS_JOB.getValues().entrySet()));
                pcMessageManager.sendWx(wxMsgVo,JE_SYS_JOB.getStr("SY_ZHID"));
            } if(TASK_TXFS_CODE.indexOf("04") !=-1){
                pcMessageManager.sendDwr(userId,DWR_TITLE,StringUtil.parseKeyWord(DWR_CONTENT,JE_SYS_JOB.getValues().entrySet()));
            }
            // Restores the raw title so the next assignee's escaping starts from the original text
            // and is not escaped twice.
            JE_SYS_JOB.setStr("TASK_BT",rawBt);
        }
    }
}
