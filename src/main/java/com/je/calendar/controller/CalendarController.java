/*
 * Serves the calendar screens over POST: filtered list loading, a portal list that turns each
 * event's reminder setting into a due flag, and a month-window query that widens step by step
 * until rows appear. Saves, updates and removes go through the dynamic-bean base class first, then
 * push a CALENDAR refresh to the current user's portal. Tree endpoints ask CalendarManager for the
 * current user's trees and write them as JSON without excluded fields. Group endpoints maintain
 * group-user links.
 */
package com.je.calendar.controller;

import com.alibaba.fastjson.JSONObject;
import com.je.calendar.service.CalendarManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.push.PushAct;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.portal.service.PortalManager;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/calendar/calendar")
public class CalendarController extends AbstractDynaController {

    /**
     * Builds the task, group and shared-task trees and adds users to a group.
     */
    @Autowired
    private CalendarManager calendarManager;

    /**
     * Used only to push a CALENDAR refresh after each save, update or remove.
     */
    @Autowired
    private PortalManager portalManager;

    @Override
    @RequestMapping(value = { "/load" }, method = RequestMethod.POST)
    @ResponseBody
    public void load(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        // Both fragments come straight from request parameters and are appended as-is after the
        // base where clause, so each must begin with its own connector such as AND.
        String permSql=request.getParameter("permSql");
        String groupSql=request.getParameter("groupSql");
        if(StringUtil.isNotEmpty(permSql)){
            whereSql=whereSql+permSql;
        }
        if(StringUtil.isNotEmpty(groupSql)){
            whereSql=whereSql+groupSql;
        }
        // The combined filter is stored under $WHERE$ on the bean handed back to the base load.
        dynaBean.set("$WHERE$", whereSql);
        param.setDynaBean(dynaBean);
        super.load(param);
    }

    @RequestMapping(value = { "/loadPortal" }, method = RequestMethod.POST)
    @ResponseBody
    public void loadPortal(MethodArgument param){
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        String sort = param.getSort();
        String orderSql = param.getOrderSql();
        String useOrderSql = param.getUseOrderSql();
        int limit = param.getLimit();
        int start = param.getStart();
        Date nowDate = new Date();
        String nowStr = DateUtils.formatDate(nowDate);
        // Keeps events whose end is at or after 00:00:00 of the current date, so an event that
        // ended earlier today still appears.
        whereSql = whereSql + " AND CALENDAR_ENDTIME>='" + nowStr + " 00:00:00'";
        dynaBean.set("$WHERE$", whereSql);
        String order = dynaBeanTemplate.buildOrderSql(sort, orderSql, useOrderSql);
        dynaBean.set("$ORDER$", order);
        ArrayList<DynaBean> list = null;
        // A limit of -1 fetches every matching row; any other value pages from start.
        if(limit == -1 ){
            list = serviceTemplate.selectList(dynaBean);
        }else{
            list = serviceTemplate.selectList(dynaBean, start, limit);
        }
        // CALENDAR_REMINDER_CODE is rewritten from a minute offset to a flag: "1" when the
        // reminder window has opened and the event has not ended, otherwise "0"; "-1" means no
        // reminder and always gives "0".
        for(DynaBean task : list){
            String reminder = "0";
            if( !"-1".equals(task.getStr("CALENDAR_REMINDER_CODE"))){
                Integer remind = task.getInt("CALENDAR_REMINDER_CODE");
                Date startTime = DateUtils.getDate(task.getStr("CALENDAR_STARTTIME"), "yyyy-MM-dd HH:mm:ss");
                Date endTime = DateUtils.getDate(task.getStr("CALENDAR_ENDTIME"), "yyyy-MM-dd HH:mm:ss");
                // All-day events (flag "1") pass the start through DateUtils.clearTime and move
                // the end to 23:59:59 on its own day.
                if("1".equals(task.getStr("CALENDAR_YESORNO_CODE"))){
                    startTime = DateUtils.clearTime(startTime);
                    endTime.setHours(23);
                    endTime.setMinutes(59);
                    endTime.setSeconds(59);
                }
                // Example: start 10:00, reminder 15, now 09:50 gives a threshold of 09:45 and the
                // flag "1"; at 09:30 the flag stays "0", and once now is past the end it is "0" as
                // well.
                if(!nowDate.after(endTime)) {
                    // Date.setMinutes rolls negative values back across hours and days, so a
                    // 90-minute reminder on a 01:00 start gives 23:30 the previous day.
                    startTime.setMinutes(startTime.getMinutes() - remind);
                    if(nowDate.after(startTime)){
                        reminder = "1";
                    }
                }
            }
            task.set("CALENDAR_REMINDER_CODE", reminder);
        }
        // The paging total comes from the $A_COUNT$ entry of the query bean, not from the list
        // size.
        Long count = dynaBean.getLong("$A_COUNT$");
        String strData = jsonBuilder.buildListPageJson(count, list, true);
        toWrite(strData, param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = { "/loadAppCalendar" }, method = RequestMethod.POST)
    @ResponseBody
    public void loadAppCalendar(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        String dateStr = request.getParameter("dateStr");
        // Both window ends start at the dateStr month, and year fixes the loop bound for either
        // direction.
        Date startDate = DateUtils.getDate(dateStr, "yyyy-MM");
        Date endDate = DateUtils.getDate(dateStr, "yyyy-MM");
        Integer year = startDate.getYear();
        String pageNext = request.getParameter("pageNext");
        String stepStr = request.getParameter("step");
        String whereSql = param.getWhereSql();
        String permSql=request.getParameter("permSql");
        String groupSql=request.getParameter("groupSql");
        if(StringUtil.isNotEmpty(permSql)){
            whereSql+=permSql;
        }
        if(StringUtil.isNotEmpty(groupSql)){
            whereSql+=groupSql;
        }
        // Without a step the window grows three months per query.
        if(StringUtil.isEmpty(stepStr)){
            stepStr = "3";
        }
        Integer step = Integer.parseInt(stepStr);
        // stays empty when paging immediately leaves the current year
        List<DynaBean> lists=new ArrayList<>();
        // "up" pages forward: the window starts the month after dateStr and its end grows by step
        // months per query until rows come back or the end leaves dateStr's year. Example, 2023-05
        // with step 3: Jun–Sep, then Jun–Dec, then Jun 2023–Mar 2024, then stop.
        if("up".equals(pageNext)){
            startDate.setMonth(startDate.getMonth() + 1);
            endDate.setMonth(endDate.getMonth() + 1);
            while(true){
                if(endDate.getYear() == year){
                    endDate.setMonth(endDate.getMonth() + step);
                    // An event matches when it starts by day 31 of the end month and ends on or
                    // after day 1 of the start month, so events crossing either edge of the window
                    // are included.
                    lists = serviceTemplate.selectList("JE_SYS_CALENDAR", whereSql + " AND CALENDAR_STARTTIME<='" + DateUtils.formatDate(endDate, "yyyy-MM") + "-31 23:59:59" +"' AND CALENDAR_ENDTIME>='" + DateUtils.formatDate(startDate, "yyyy-MM")+"-01 00:00:00" + "'");
                    if(lists.size()>0){
                        break;
                    }
                }else{
                    break;
                }
            }
        }else{
            // Any other pageNext pages backward: the window ends the month before dateStr and its
            // start moves back step months per query until rows come back or the start leaves
            // dateStr's year. Example, 2023-03 with step 3: Nov 2022–Feb 2023, then stop if empty.
            startDate.setMonth(startDate.getMonth() - 1);
            endDate.setMonth(endDate.getMonth() - 1);
            while(true){
                if(startDate.getYear() == year){
                    startDate.setMonth(startDate.getMonth() - step);
                    lists = serviceTemplate.selectList("JE_SYS_CALENDAR", whereSql + " AND CALENDAR_STARTTIME<='" + DateUtils.formatDate(endDate, "yyyy-MM") + "-31 23:59:59" +"' AND CALENDAR_ENDTIME>='" + DateUtils.formatDate(startDate, "yyyy-MM")+"-01 00:00:00" + "'");
                    if(lists.size()>0){
                        break;
                    }
                }else{
                    break;
                }
            }
        }
        // The last window tried is returned even when it found no rows; totalCount is the row
        // count of the final query alone.
        String startMonth = DateUtils.formatDate(startDate, "yyyy-MM");
        String endMonth = DateUtils.formatDate(endDate, "yyyy-MM");
        List<HashMap> dataList = new ArrayList<>(lists.size());
        for(DynaBean bean : lists){
            // Each row is sent as its raw value map.
            HashMap values=bean.getValues();
            dataList.add(values);
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("totalCount", lists.size());
        returnObj.put("rows", dataList);
        returnObj.put("startMonth", startMonth);
        returnObj.put("endMonth", endMonth);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    @Override
    @RequestMapping(value = { "/doSave" }, method = RequestMethod.POST)
    @ResponseBody
    public void doSave(MethodArgument param){
        super.doSave(param);
        // Runs only after the base save returns, so a save that throws sends no push; update and
        // remove follow the same order.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        portalManager.push(currentUser.getUserId(), new String[]{"CALENDAR"}, new String[]{PushAct.ALL});
    }

    @Override
    @RequestMapping(value = { "/doUpdate" }, method = RequestMethod.POST)
    @ResponseBody
    public void doUpdate(MethodArgument param){
        super.doUpdate(param);
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        portalManager.push(currentUser.getUserId(), new String[]{"CALENDAR"}, new String[]{PushAct.ALL});
    }

    @Override
    @RequestMapping(value = { "/doRemove" }, method = RequestMethod.POST)
    @ResponseBody
    public void doRemove(MethodArgument param){
        super.doRemove(param);
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        portalManager.push(currentUser.getUserId(), new String[]{"CALENDAR"}, new String[]{PushAct.ALL});
    }

    @RequestMapping(value = { "/getMyTaskTree" }, method = RequestMethod.POST)
    @ResponseBody
    public void getMyTaskTree(MethodArgument param){
        String excludes = param.getExcludes();
        JsonAssist jsonAssist = JsonAssist.getInstance();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        JSONTreeNode rootNode = calendarManager.getMyTaskTree(currentUser);
        // excludes is a comma-separated list of node fields left out of the JSON.
        toWrite(jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = { "/getGroupTree" }, method = RequestMethod.POST)
    @ResponseBody
    public void getGroupTree(MethodArgument param){
        String excludes = param.getExcludes();
        JsonAssist jsonAssist = JsonAssist.getInstance();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        JSONTreeNode rootNode = calendarManager.getGroupTree(currentUser);
        // Same output path as the task tree, built from the user's groups.
        toWrite(jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = { "/getShareTaskTree" }, method = RequestMethod.POST)
    @ResponseBody
    public void getShareTaskTree(MethodArgument param){
        String excludes = param.getExcludes();
        JsonAssist jsonAssist = JsonAssist.getInstance();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        JSONTreeNode rootNode = calendarManager.getShareTaskTree(currentUser);
        toWrite(jsonAssist.buildModelJson(rootNode, excludes.split(",")), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = { "/removeGroup" }, method = RequestMethod.POST)
    @ResponseBody
    public void removeGroup(MethodArgument param){
        String ids = param.getIds();
        if(StringUtil.isNotEmpty(ids)){
            // Group-user links are deleted before the base remove deletes the group records;
            // backslashes and single quotes are doubled, so a'b becomes a''b inside the literal.
            pcServiceTemplate.executeSql("DELETE FROM JE_SYS_GROUPUSER WHERE GROUPUSER_GROUP_ID='" + ids.replace("\\", "\\\\").replace("'", "''") + "'");
        }
        // The base remove runs even when ids is empty.
        super.doRemove(param);
    }

    @RequestMapping(value = { "/addGroupUsers" }, method = RequestMethod.POST, produces="application/json; charset=utf-8")
    @ResponseBody
    public void addGroupUsers(MethodArgument param){
        DynaBean dynaBean = param.getDynaBean();
        String ids = param.getIds();
        // Both the group primary key and the user ids are required; otherwise a failure JSON with
        // an error message is written.
        if(StringUtil.isNotEmpty(dynaBean.getPkValue()) && StringUtil.isNotEmpty(ids)){
            List<DynaBean> beans = calendarManager.addGroupUsers(dynaBean.getPkValue(), ids);
            // The beans returned by addGroupUsers are written as a tree list, with their count as
            // the total.
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.buildTreeListToJson((long) beans.size(), beans, false)), param.getRequest(), param.getResponse());
        }else{
            toWrite(jsonBuilder.returnFailureJson("\"传入信息错误!\""), param.getRequest(), param.getResponse());
        }
    }

}
