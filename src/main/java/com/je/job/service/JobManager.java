/*
 * Runs as a timed job that turns repeating tasks into jobs when their schedule matches the current
 * hour and date. It walks the list shared with JobUtil.getTaskList, and for each task whose
 * TASK_RWKSSJ to TASK_XHSXRQ window covers the current moment it picks a rule by TASK_CFFS_CODE
 * ("day", "week", "month" or "year"). Any task whose rule matches goes to JobUtil.addJob. Tasks
 * outside their window are removed from that same shared list and stay out until
 * JobUtil.syncTaskList reloads it.
 */
package com.je.job.service;

import com.je.core.util.DateUtils;
import com.je.core.util.bean.DynaBean;
import com.je.job.util.JobUtil;
import com.je.rbac.service.UserManager;
import com.je.task.service.PcTimedTaskTemplate;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Uses serviceTemplate, pcServiceTemplate and pcMessageManager, which are not declared in this
 * class and come through PcTimedTaskTemplate.
 */
@Component("jobManager")
public class JobManager extends PcTimedTaskTemplate {

    @Autowired
    private UserManager userManager;

    public void job() {
        Date now=new Date();
        // These java.util.Date getters give the hour as 0-23, the day of month as 1-31, the
        // weekday as 0-6 with Sunday as 0, and the month as 0-11.
        int hour=now.getHours();
        int day=now.getDate();
        int week=now.getDay();
        // Sunday becomes 7, so weekdays run 1 (Monday) to 7 to match the digits in TASK_WEEK_CODE.
        if(week==0){
            week=7;
        }
        int month=now.getMonth()+1;
        List<DynaBean> taskList = JobUtil.getTaskList(serviceTemplate);
        // getTaskList returns null rather than an empty list, so no tasks means nothing runs.
        if(taskList !=null){
            String TASK_CFFS_CODE=null;
            Date TASK_RWKSSJ=null;
            Date TASK_XHSXRQ=null;
            int TASK_SF=0;
            String TASK_WEEK_CODE="";
            String TASK_RY_CODE="";
            String TASK_Y_CODE="";
            int TASK_JGTS=1;
            Iterator<DynaBean> taskIterator = taskList.iterator();
            while (taskIterator.hasNext()) {
                DynaBean task = taskIterator.next();
                TASK_RWKSSJ= DateUtils.getDate(task.getStr("TASK_RWKSSJ"));
                // TASK_XHSXRQ is pushed to 23:59:59, so a task stays active through the last
                // second of that day.
                TASK_XHSXRQ=DateUtils.getDate(task.getStr("TASK_XHSXRQ")+" 23:59:59","yyyy-MM-dd HH:mm:ss");
                TASK_SF=task.getInt("TASK_SF");
                TASK_WEEK_CODE=task.getStr("TASK_WEEK_CODE");
                TASK_RY_CODE=task.getStr("TASK_RY_CODE");
                TASK_Y_CODE=task.getStr("TASK_Y_CODE");
                TASK_JGTS=task.getInt("TASK_JGTS");
                TASK_CFFS_CODE = task.getStr("TASK_CFFS_CODE");
                if(TASK_RWKSSJ.getTime() <= now.getTime() && TASK_XHSXRQ.getTime() >=now.getTime()){
                    if("day".equals(TASK_CFFS_CODE)){
                        // Fires every TASK_JGTS days counted from TASK_RWKSSJ. With TASK_JGTS=3 it
                        // fires on day 0, 3, 6 and so on, and only in the hour equal to TASK_SF. A
                        // TASK_JGTS of 0 makes the modulo throw ArithmeticException.
                        if(DateUtils.daysBetweenDate(TASK_RWKSSJ,new Date()).intValue() % TASK_JGTS == 0 && hour == TASK_SF) {
                            JobUtil.addJob(task, serviceTemplate, pcServiceTemplate, pcMessageManager, userManager);
                        }
                    }else if("week".equals(TASK_CFFS_CODE)){
                        // A substring test is enough because week is one digit. For example,
                        // "1,3,5" matches Wednesday (3).
                        if(TASK_WEEK_CODE.indexOf(String.valueOf(week)) !=-1 && hour==TASK_SF){
                            JobUtil.addJob(task, serviceTemplate, pcServiceTemplate, pcMessageManager, userManager);
                        }
                    }else if("month".equals(TASK_CFFS_CODE)){
                        // containsCode compares whole numbers because day can have two digits.
                        // "10,21" matches 10 and 21 but not 1 or 2, which a substring test would
                        // match.
                        if(containsCode(TASK_RY_CODE, day) && hour==TASK_SF){
                            JobUtil.addJob(task, serviceTemplate, pcServiceTemplate, pcMessageManager, userManager);
                        }
                    }else if("year".equals(TASK_CFFS_CODE)){
                        if(containsCode(TASK_Y_CODE, month) && containsCode(TASK_RY_CODE, day) && hour==TASK_SF){
                            JobUtil.addJob(task, serviceTemplate, pcServiceTemplate, pcMessageManager, userManager);
                        }
                    }
                }else {
                    // expired task: drop it from the cached list
                    taskIterator.remove();
                }
            }
        }
    }

    /**
     * Splits on runs of non-digits and compares each number exactly. Empty pieces from a leading
     * separator are skipped, so " 3, 15;28" with value 15 returns true. Null codes throw
     * NullPointerException, and a number too large for an int throws NumberFormatException.
     */
    private static boolean containsCode(String codes, int value) {
        for (String code : codes.split("\\D+")) {
            if (!code.isEmpty() && Integer.parseInt(code) == value) {
                return true;
            }
        }
        return false;
    }
}
