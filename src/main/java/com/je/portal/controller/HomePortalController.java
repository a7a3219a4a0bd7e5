/*
 * Serves the home portal's Spring MVC endpoints. It lists user messages and bubble notifications
 * with read and unread counts, marks them read, lists the address book, and saves, loads and
 * reviews work logs and daily, weekly and monthly reports. It also runs the bubble wall (posts,
 * thumbs-up and comments) and personal memos. Most handlers take the current user from
 * SecurityUserHolder, add WHERE fragments built from that user and escaped request values, and run
 * them through the dynamic-bean service template. Results are either written as raw JSON with
 * toWrite or returned wrapped in BaseRespResult. After changing data, handlers notify the affected
 * users through the portal push, DWR, stored user messages or payload messages.
 */
package com.je.portal.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.app.ExecuteType;
import com.je.core.constants.push.PushAct;
import com.je.core.result.BaseRespResult;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DwrManager;
import com.je.message.service.GtMsgManager;
import com.je.message.service.UserMsgManaer;
import com.je.message.vo.DwrMsgVo;
import com.je.message.vo.app.PayloadInfo;
import com.je.message.vo.app.UserMsgAppInfo;
import com.je.portal.service.HomePortalService;
import com.je.portal.service.PortalManager;
import com.je.portal.vo.Bubble;
import com.je.portal.vo.Comment;
import com.je.portal.vo.PushActVo;
import com.je.portal.vo.SearchMsg;
import com.je.portal.vo.ThumbsUp;
import com.je.portal.vo.WorkLog;
import com.je.rbac.model.EndUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/portal/homePortal")
public class HomePortalController extends AbstractDynaController {

    /**
     * Handles work-log saving, review and lookup, and the bubble, comment and thumbs-up operations
     * this controller delegates.
     */
    @Autowired
    private HomePortalService homePortalService;

    /**
     * Runs plain SQL for the thumbs-up listing in findMyPublish and for the single-message update
     * in read.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Dynamic-bean data access used by most handlers; selectList fills paged lists, and the page
     * total is read back afterwards from the bean's $A_COUNT$ key.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * Sends browser push messages, either to a user id list or as a prepared DwrMsgVo.
     */
    @Autowired
    private DwrManager dwrManager;

    /**
     * Stores user messages that carry a UserMsgAppInfo link, so a report can be opened from the
     * message.
     */
    @Autowired
    private UserMsgManaer userMsgManaer;

    /**
     * Sends messages that carry a PayloadInfo naming the function and the record key to open.
     */
    @Autowired
    private GtMsgManager gtMsgManager;

    /**
     * Pushes a refresh signal for a named portal area, such as MSG, BUBBLE or RZ, to the given
     * user ids.
     */
    @Autowired
    private PortalManager portalManager;

    @RequestMapping(value = "/loadUserMsg", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadUserMsg(final MethodArgument param) {
        // These message types are kept out of both the list and the counts, so the general inbox
        // and its badges describe the same set of messages.
        String excludeTypes="WF,PZ,POSTIL,BUBBLE,TRANSACTION";
        // The fragment is appended to the client's WHERE for the list and to both aggregate
        // queries below, so all three apply the same exclusion.
        String baseSql= " AND USERMSG_MSGTYPE_CODE NOT IN ("+ StringUtil.buildArrayToString(excludeTypes.split(",")) +")";
        String order = param.getOrderSql();
        DynaBean dynaBean = param.getDynaBean();
        // selectList reads the ordering and filter from these special keys on the bean, so they
        // must be set before the query runs.
        dynaBean.set("$ORDER$", order);
        String whereSql = param.getWhereSql();
        whereSql += baseSql;
        dynaBean.set("$WHERE$", whereSql);
        if (StringUtil.isNotEmpty(param.getExpandSql())) {
            // When extra SQL is supplied it replaces the $WHERE$ set just above with the combined
            // text rather than adding a second condition key.
            dynaBean.set("$WHERE$", whereSql + param.getExpandSql());
        }
        List<DynaBean> list = serviceTemplate.selectList(dynaBean, param.getStart(), param.getLimit());
        // The total for paging is only available on the bean after selectList has run, so this
        // read must come after the query.
        Long count = dynaBean.getLong("$A_COUNT$");
        JSONObject returnObj = new JSONObject();
        EndUser currentUser= SecurityUserHolder.getCurrentUser();
        // The counts cover all of the current user's non-excluded messages and ignore the client's
        // filter, so the badges stay the same however the list is filtered or paged.
        List<Map> countVals = serviceTemplate.queryMapBySql(" SELECT USERMSG_YD,COUNT(*) AS READNUM FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID='" + currentUser.getUserId() + "' "+baseSql+" GROUP BY USERMSG_YD");
        Long allCount = 0l;
        Long readCount = 0l;
        Long noReadCount = 0l;
        String ydFlag;
        String readNumStr;
        Long readNum;
        // Each group row is one read-flag value with its count; only flag "1" counts as read, and
        // any other value, including null, counts as unread. Example: groups {1:3, 0:5} give
        // allCount 8, readCount 3 and noReadCount 5.
        for(Map countVal:countVals){
            ydFlag = countVal.get("USERMSG_YD") + "";
            // A missing count falls back to "0", so Long.parseLong gets a number string.
            readNumStr = (String) StringUtil.getDefaultValue(countVal.get("READNUM"),"0");
            readNum = Long.parseLong(readNumStr);
            if("1".equals(ydFlag)){
                readCount = readCount + readNum;
            }
            allCount = allCount + readNum;
        }
        noReadCount =  allCount - readCount;
        returnObj.put("allCount",allCount);
        returnObj.put("readCount",readCount);
        returnObj.put("noReadCount",noReadCount);
        // Per-type counts are put straight into the response object with the type code as the key,
        // next to allCount and rows. Blank type codes are skipped.
        List<Map> typeVals = serviceTemplate.queryMapBySql(" SELECT USERMSG_MSGTYPE_CODE,COUNT(*) AS TYPENUM FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID='" + currentUser.getUserId() + "' "+baseSql+" GROUP BY USERMSG_MSGTYPE_CODE");
        for(Map typeVal:typeVals){
            String type = typeVal.get("USERMSG_MSGTYPE_CODE")+"";
            if(StringUtil.isEmpty(type)){
                continue;
            }
            readNumStr = (String) StringUtil.getDefaultValue(typeVal.get("TYPENUM"),"0");
            readNum = Long.parseLong(readNumStr);
            returnObj.put(type,readNum);
        }
        // Each bean is reduced to its value map so the JSON holds plain column values.
        List<HashMap> values=new ArrayList<>();
        DynaBean bean = null;
        for(int i=0;i<list.size();i++){
            bean = list.get(i);
            values.add(bean.getValues());
        }
        returnObj.put("rows",values);
        returnObj.put("totalCount", count);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/readAllUserMsg", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void readAllUserMsg(final MethodArgument param) {
        // Marks every message of the current user as read, using the same exclusion as
        // loadUserMsg, so that list's unread count drops to zero afterwards.
        EndUser currentUser= SecurityUserHolder.getCurrentUser();
        String excludeTypes="WF,PZ,POSTIL,BUBBLE,TRANSACTION";
        String baseSql= " AND USERMSG_MSGTYPE_CODE NOT IN ("+ StringUtil.buildArrayToString(excludeTypes.split(",")) +")";
        serviceTemplate.executeSql(" UPDATE JE_SYS_USERMSG SET USERMSG_YD='1' WHERE USERMSG_JSR_ID='" + currentUser.getUserId() + "'"+baseSql);
        // The MSG push comes after the update, so clients that refresh on it see the new read
        // state.
        this.portalManager.push(currentUser.getUserId() , new String[]{"MSG"}, new String[]{PushAct.ALL});
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadBubble", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadBubble(final MethodArgument param) {
        // The fragment is kept empty, so the bubble counts below cover all of the user's rows in
        // CRM_USER_MESSAGE.
        String baseSql= "";
        String order = param.getOrderSql();
        // The listed table comes from the request's bean, while the read and unread counts always
        // come from CRM_USER_MESSAGE for the current user.
        DynaBean dynaBean = param.getDynaBean();
        dynaBean.set("$ORDER$", order);
        String whereSql = param.getWhereSql();
        dynaBean.set("$WHERE$", whereSql);
        if (StringUtil.isNotEmpty(param.getExpandSql())) {
            dynaBean.set("$WHERE$", whereSql + param.getExpandSql());
        }
        List<DynaBean> list = serviceTemplate.selectList(dynaBean, param.getStart(), param.getLimit());
        Long count = dynaBean.getLong("$A_COUNT$");
        JSONObject returnObj = new JSONObject();
        EndUser currentUser= SecurityUserHolder.getCurrentUser();
        List<Map> countVals = serviceTemplate.queryMapBySql(" SELECT USERMSG_YD,COUNT(*) AS READNUM FROM CRM_USER_MESSAGE WHERE USERMSG_JSR_ID='" + currentUser.getUserId() + "' "+baseSql+" GROUP BY USERMSG_YD");
        Long allCount = 0l;
        Long readCount = 0l;
        Long noReadCount = 0l;
        String ydFlag;
        String readNumStr;
        Long readNum;
        // Same tally as in loadUserMsg: flag "1" is read, everything else is unread, and
        // noReadCount is the total minus the read count.
        for(Map countVal:countVals){
            ydFlag = countVal.get("USERMSG_YD") + "";
            readNumStr = (String) StringUtil.getDefaultValue(countVal.get("READNUM"),"0");
            readNum = Long.parseLong(readNumStr);
            if("1".equals(ydFlag)){
                readCount = readCount + readNum;
            }
            allCount = allCount + readNum;
        }
        noReadCount =  allCount - readCount;
        returnObj.put("allCount",allCount);
        returnObj.put("readCount",readCount);
        returnObj.put("noReadCount",noReadCount);
        returnObj.put("totalCount", count);
        List<HashMap> values=new ArrayList<>();
        DynaBean bean = null;
        for(int i=0;i<list.size();i++){
            bean = list.get(i);
            values.add(bean.getValues());
        }
        returnObj.put("rows",values);
        returnObj.put("totalCount", count);
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/readAllBubble", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void readAllBubble(final MethodArgument param) {
        // Marks every CRM_USER_MESSAGE row addressed to the current user as read, then pushes a
        // BUBBLE refresh so open clients reload their counts.
        EndUser currentUser= SecurityUserHolder.getCurrentUser();
        String baseSql= "";
        serviceTemplate.executeSql(" UPDATE CRM_USER_MESSAGE SET USERMSG_YD='1' WHERE USERMSG_JSR_ID='" + currentUser.getUserId() + "'"+baseSql);
        this.portalManager.push(currentUser.getUserId() , new String[]{"BUBBLE"}, new String[]{PushAct.ALL});
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadUserAddress", method = RequestMethod.POST)
    @ResponseBody
    public void loadUserAddress(final MethodArgument param) {
        // Lists active users for the address book and returns the response through the inherited
        // load.
        DynaBean dynaBean = param.getDynaBean();
        EndUser currentUser=SecurityUserHolder.getCurrentUser();
        String whereSql = param.getWhereSql();
        // In SaaS mode the list is limited to the current user's tenant id.
        if(WebUtils.isSaas()){
            whereSql = whereSql + " AND ZHID='" + currentUser.getZhId() + "'";
        }
        // Only rows whose STATUS and VALID are both '1' are listed.
        whereSql += " AND STATUS = '1' AND VALID='1' ";
        // Users are ordered by department order, then by their order within the department.
        String orderSql = " ORDER BY DEPTORDERINDEX ASC , USERORDER ASC";
        // The filter and ordering are set on the bean and on param alike before control passes to
        // the inherited load.
        dynaBean.set("$WHERE$", whereSql);
        dynaBean.set("$ORDER$", orderSql);
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        param.setOrderSql(orderSql);
        super.load(param);
    }

    /**
     * 保存日志,编辑日志
     * @param workLog
     * @return
     */
    @RequestMapping(value = "/saveOrUpdateWorkLog", method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String, Object>> saveOrUpdateWorkLog(WorkLog workLog){
        // The type field picks the operation; any value other than "save" or "update" is rejected
        // before the service is called.
        String type = workLog.getType();
        Map<String, Object> map;
        if ("save".equals(type)) {
            map = this.homePortalService.saveWorkLog(workLog);
        } else if("update".equals(type)){
            map = this.homePortalService.updateWorkLog(workLog);
            // A null result from the update means the service refused the change, and it is
            // reported as a permission error.
            if (map == null) {
                return BaseRespResult.errorResult("99999","无权修改!");
            }
        }else {
            return BaseRespResult.errorResult("99999","类型错误!");
        }
        return BaseRespResult.successResult(map);
    }

    /**
     * 查看日志
     * @param workLog
     * @return
     */
    @RequestMapping(value = "/findWorkLog",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> findWorkLog(WorkLog workLog){
        // Lists work logs visible to the current user; totalCount is the size of the returned
        // list, not a separate database count.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        Map<String,Object> map = new HashMap<>();
        List<Map> maps = this.homePortalService.findWorkLog(workLog,currentUser);
        map.put("totalCount",maps.size());
        map.put("rows",maps);
        return BaseRespResult.successResult(map);
    }

    /**
     * 日志点评
     * @param workLog
     * @return
     */
    @RequestMapping(value = "/appraiseWorkLog",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> appraiseWorkLog(WorkLog workLog){
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // The service returns null when the current user may not review this log, and that becomes
        // an error response.
        Map<String,Object> map = this.homePortalService.appraiseWorkLog(workLog,currentUser);
        if(map == null){
            return BaseRespResult.errorResult("99999","无权点评!");
        }
        return BaseRespResult.successResult(map);
    }

    /**
     * 我的发布详情
     * @param searchMsg
     * @return
     */
    @RequestMapping(value = "/findMyPublish",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> findMyPublish(SearchMsg searchMsg){
        // The type field chooses which of the current user's own publications to list; an unknown
        // type fails before any result is built.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String userId = currentUser.getUserId();
        String type = searchMsg.getType();
        List<Map> maps = new ArrayList<>();
        Map<String,Object> map = new HashMap<>();
        if ("thumbsUp".equals(type)){//点赞
            // Returns every thumbs-up row the current user created, with no paging.
            maps = this.pcServiceTemplate.queryMapBySql("SELECT * FROM JE_CIRCLE_WDDZ WHERE SY_CREATEUSERID = '"+ userId +"'");
        }else if("comment".equals(type)){//评论
            maps = this.pcServiceTemplate.queryMapBySql("");
        }else if("bubble".equals(type)){//冒泡
        }else {
            return BaseRespResult.errorResult("99999","类型错误!");
        }
        map.put("totalCount",maps.size());
        map.put("rows",maps);
        return BaseRespResult.successResult(map);
    }

    /**
     * 我的消息
     * @param msg
     * @return
     */
    @RequestMapping(value = "/findMyMsg",method = RequestMethod.POST)
    @ResponseBody
    public  void findMyMsg(SearchMsg msg,MethodArgument param){
        // Pages the current user's annotations (type PZ) or bubble notifications (type BUBBLE) and
        // writes page JSON directly to the response.
        String type = msg.getType();
        // Times and the search text are escaped before being placed in SQL; category is only
        // compared against fixed values.
        String startTime = StringUtil.escapeSql(msg.getStartTime());
        String endTime = StringUtil.escapeSql(msg.getEndTime());
        String category = msg.getCategory();
        String content = StringUtil.escapeSql(msg.getContent());
        // Start and limit arrive as strings and are parsed with Integer.parseInt when a query
        // runs, so non-numeric values throw NumberFormatException.
        String start = msg.getStart();
        String limit = msg.getLimit();
        EndUser endUser = SecurityUserHolder.getCurrentUser();
        String userId = endUser.getUserId();
        StringBuilder sql = new StringBuilder();
        List<DynaBean> list = new ArrayList<>();
        if("PZ".equals(type)){//批阅
            DynaBean queryBean = new DynaBean("JE_CORE_POSTIL",true);
            String queryFields = "JE_CORE_POSTIL_ID,POSTIL_FUNCCODE,POSTIL_FUNCID,POSTIL_HFR,POSTIL_HFRID,POSTIL_MODELID,POSTIL_PZ,POSTIL_TABLECODE,SY_CREATETIME,SY_CREATEUSERID,SY_CREATEUSERNAME,POSTIL_FUNCNAME,POSTIL_FUNCNR,POSTIL_FUNCCLS,SY_FUNCEDIT";
            queryBean.set("$QUERY_FIELDS$", queryFields);
            // The time range applies only when both bounds are given, and both ends are inclusive.
            if (StringUtil.isNotEmpty(startTime) && StringUtil.isNotEmpty(endTime)) {
                sql.append(" AND SY_CREATETIME <= '").append(endTime).append("'").append("AND SY_CREATETIME >= '").append(startTime).append("'");
            }
            // "send" lists annotations the user created, searching the content with LIKE and
            // matching the function name or the replier exactly.
            if ("send".equals(category)){
                sql.append(" AND SY_CREATEUSERID = '"+ userId +"'");
                if (StringUtil.isNotEmpty(content)){
                    sql.append(" AND (POSTIL_FUNCNR LIKE '%").append(content).append("%' OR POSTIL_FUNCNAME = '").append(content).append("' OR POSTIL_HFR ='").append(content).append("')");
                }
                queryBean.set("$WHERE$", sql.toString());
                queryBean.set("$ORDER$", " ORDER BY SY_CREATETIME DESC");
                list = this.serviceTemplate.selectList(queryBean, Integer.parseInt(start), Integer.parseInt(limit));
            }else if ("receive".equals(category)) {
                sql.append(" AND POSTIL_HFRID = '"+ userId +"'");
                if (StringUtil.isNotEmpty(content)){
                    sql.append(" AND (POSTIL_PZ LIKE '%").append(content).append("%' OR POSTIL_FUNCNAME = '").append(content).append("' OR SY_CREATEUSERNAME ='").append(content).append("')");
                }
                queryBean.set("$WHERE$", sql.toString());
                queryBean.set("$ORDER$", "ORDER BY SY_CREATETIME DESC");
                list = this.serviceTemplate.selectList(queryBean, Integer.parseInt(start), Integer.parseInt(limit));
            }
            Long count = queryBean.getLong("$A_COUNT$");
            // The listed rows are annotated with function-edit information for the current user
            // before being turned into page JSON.
            this.dynaBeanTemplate.buildFuncEditInfo(list, "JE_CORE_POSTIL", endUser, "JE_CORE_POSTIL");
            String strData = jsonBuilder.buildListPageJson(count, list, true);
            toWrite(strData, param.getRequest(), param.getResponse());
        } else if ("BUBBLE".equals(type)){//冒泡消息
            // Reads bubble-category notifications addressed to the current user, newest first by
            // receive time, with the same optional time range and search text.
            DynaBean queryBean = new DynaBean("CRM_USER_MESSAGE",true);
            String queryFields = "CRM_USER_MESSAGE_ID,USERMSG_BT,USERMSG_JSR_ID,USERMSG_JSR_NAME,USERMSG_JSSJ,USERMSG_MSGTYPE_CODE,USERMSG_MSGTYPE_NAME,USERMSG_NR,USERMSG_XXY_CODE,USERMSG_XXY_NAME,USERMSG_YD,USERMSG_YW_ID";
            queryBean.set("$QUERY_FIELDS$", queryFields);
            sql.append(" AND USERMSG_XXY_CODE = 'bubble' AND USERMSG_JSR_ID = '").append(userId).append("'");
            if (StringUtil.isNotEmpty(startTime) && StringUtil.isNotEmpty(endTime)){
                sql.append(" AND USERMSG_JSSJ <= '").append(endTime).append("'").append("AND USERMSG_JSSJ >= '").append(startTime).append("'");
            }
            if (StringUtil.isNotEmpty(content)){
                sql.append(" AND ( USERMSG_BT LIKE '%").append(content).append("%' OR USERMSG_MSGTYPE_NAME LIKE '%").append(content).append("%' OR SY_CREATEUSERNAME ='").append(content).append("')");
            }
            queryBean.set("$WHERE$", sql.toString());
            queryBean.set("$ORDER$", "ORDER BY USERMSG_JSSJ DESC");
            list = this.serviceTemplate.selectList(queryBean, Integer.parseInt(start), Integer.parseInt(limit));
            Long count = queryBean.getLong("$A_COUNT$");
            String strData = jsonBuilder.buildListPageJson(count, list, true);
            toWrite(strData, param.getRequest(), param.getResponse());
        }
    }

    /**
     * 发布动态
     * @param bubble
     * @return
     */
    @RequestMapping(value = "/sendBubbleMsg",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> sendBubbleMsg(Bubble bubble){
        // A missing or empty post is rejected before the length and quota checks.
        if(Strings.isNullOrEmpty(bubble.getMPXX_XXNR())){
            return BaseRespResult.errorResult("99999","请输入冒泡内容!");
        }
        // The limit is counted in UTF-8 bytes, not characters. Example: 2000 ASCII letters pass,
        // but 700 Chinese characters at 3 bytes each make 2100 bytes and are rejected.
        if(bubble.getMPXX_XXNR().getBytes(Charsets.UTF_8).length > 2000){
            return BaseRespResult.errorResult("99999","冒泡内容过长!");
        }
        // The daily quota counts the user's posts whose creation time text starts with today's
        // date.
        String today = DateUtils.formatDate(DateUtils.getNow(),"yyyy-MM-dd");
        Long count = this.serviceTemplate.selectCount("JE_CIRCLE_MPXX", " AND SY_CREATEUSERID='" + SecurityUserHolder.getCurrentUser().getUserId() + "' AND SY_CREATETIME LIKE '" + today + "%'");
        // Fifty posts already made today blocks the next one, so 50 is the most a user can post
        // per day.
        if(count >= 50){
            return BaseRespResult.errorResult("99999","已达每日上限50条!");
        }
        // The saved bean's values are returned so the client gets the stored record, including
        // fields the service set.
        DynaBean bubbleBean = homePortalService.saveDataBaseBubble(bubble);
        return BaseRespResult.successResult(bubbleBean.getValues());
    }

    @RequestMapping(value = "/removeBubble", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void removeBubble(final MethodArgument param) {
        // The table code must be set before doRemove so the generic removal deletes from the
        // bubble table.
        param.setTableCode("JE_CIRCLE_MPXX");
        this.dynaManager.doRemove(param);
        if (StringUtil.isNotEmpty(param.getIds())) {
            String idsStr = param.getIds();
            String[] ids = idsStr.split(",");
            // Each removed bubble's dependent rows are deleted by business id: its thumbs-up
            // records, its comments and the notifications that point to it.
            for (String id : ids) {
                String idSql = StringUtil.escapeSql(id);
                //点赞
                this.serviceTemplate.deleteByWehreSql("JE_CIRCLE_WDDZ", " AND WDDZ_YWZJ_ID = '" + idSql + "' ");
                //评论
                this.serviceTemplate.deleteByWehreSql("JE_CIRCLE_COMMENT", " AND COMMENT_YW_ID = '" + idSql + "' ");
                //消息
                this.serviceTemplate.deleteByWehreSql("CRM_USER_MESSAGE"," AND USERMSG_YW_ID='" + idSql + "'");
            }
            // Builds a single refresh instruction for the bubble function, marked to refresh and
            // not to update a number.
            List<PushActVo> pushActVos = new ArrayList<>();
            PushActVo pushActVo = new PushActVo();
            pushActVo.setType("BUBBLEFUNC");
            pushActVo.setRefresh(true);
            pushActVo.setNum(false);
            pushActVos.add(pushActVo);
            // The instruction list is serialised as page JSON and sent with the client callback
            // JE.doPushInfo.
            final DwrMsgVo msgVo = new DwrMsgVo("", "",
                    this.jsonAssist.buildListPageJson(new Long(pushActVos.size()), pushActVos,
                            new String[] {}, false),
                    "", "JE.doPushInfo", "", false, null);
            // The message is addressed by the current user's tenant id as its group.
            msgVo.setGroupId(SecurityUserHolder.getCurrentUser().getZhId());
            this.dwrManager.sendMsg(msgVo);
        }
        toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    /**
     * 获取冒泡墙信息
     * @param bubble
     * @return
     */
    @RequestMapping(value = "/findBubbleMsg",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> findBubbleMsg(Bubble bubble){
        // The service returns a map whose "maps" key holds the page of posts and whose "sum" key
        // holds the total.
        String type = bubble.getType();
        int start = bubble.getStart();
        int limit = bubble.getLimit();
        Map<String,Object> map = Maps.newHashMap();
        HashMap dataBaseBubble = homePortalService.findDataBaseBubble(type,start,limit);
        List<Map> maps = (List) dataBaseBubble.get("maps");
        // The posts are passed through isThumbsUp before being returned.
        maps = this.homePortalService.isThumbsUp(maps);
        // totalCount comes from the service's total, not the page size, so the client can page.
        map.put("totalCount", dataBaseBubble.get("sum"));
        map.put("rows",maps);
        return BaseRespResult.successResult(map);
    }

    /**
     * 获取某条冒泡
     * @param id
     * @return
     */
    @RequestMapping(value = "/findBubbleInfo",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> findBubbleInfo(String id) {
        // Assembles one bubble post with its comments, comment count, whether the current user
        // liked it, and the ids of users who liked it.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String userId = currentUser.getUserId();

        String idSql = StringUtil.escapeSql(id);
        // The comment query targets comments whose business id is this post and whose business
        // code is "bubble".
        Comment com1=new Comment();//评论
        DynaBean dynaBean = this.serviceTemplate.selectOne("JE_CIRCLE_MPXX", " AND JE_CIRCLE_MPXX_ID = '" + idSql +"'","JE_CIRCLE_MPXX_ID,MPXX_DZL,MPXX_FSRNC,MPXX_FSRTX,MPXX_FSRZJ,MPXX_FSSJ,MPXX_MPTP,MPXX_MPXX_STATE,MPXX_PLL,MPXX_XXNR");
        com1.setCOMMENT_YW_ID(id);
        com1.setCOMMENT_YW_CODE("bubble");
        List<HashMap> comment=this.homePortalService.findComment(com1);//所有评论
        // Only comment rows of type 'comment' are counted, which gives the post's comment count.
        long MPXX_PLL = this.serviceTemplate.selectCount("JE_CIRCLE_COMMENT", " AND COMMENT_LX = 'comment' AND COMMENT_YW_ID = '" + idSql + "' ORDER BY SY_CREATETIME ASC");
        //点赞
        long dz = this.serviceTemplate.selectCount("JE_CIRCLE_WDDZ", " AND SY_CREATEUSERID = '" + userId + "' AND WDDZ_YWMC_CODE = 'bubble'  AND WDDZ_YWZJ_ID = '" + idSql + "'");
        //点赞人id
        List<DynaBean> goodManIdsList = this.serviceTemplate.selectList("CRM_USER_MESSAGE" , " AND USERMSG_YW_ID LIKE '%" + idSql + "%' AND USERMSG_MSGTYPE_CODE ='thumbsUp' ORDER BY SY_CREATETIME " , "SY_CREATEUSERID");
        List goodManIds = new ArrayList();
        for (DynaBean db : goodManIdsList){
            goodManIds.add(db.getStr("SY_CREATEUSERID"));
        }
        dynaBean.set("PL",comment);//评论
        dynaBean.set("MPXX_PLL",MPXX_PLL);//评论数
        dynaBean.set("JE_BEST", dz >= 1 ? "1" : "0");//点赞
        dynaBean.set("DZRID", goodManIds);
        return BaseRespResult.successResult(dynaBean.getValues());
    }

    /**
     * 点赞和取消点赞
     * @param thumbsUp
     * @return
     */
    @RequestMapping(value = "/thumbsUp",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> thumbsUp(ThumbsUp thumbsUp){
        // Toggles the current user's thumbs-up on a bubble post, based on jebest.
        String id = thumbsUp.getId();
        String source = thumbsUp.getSource();
        String jebest = thumbsUp.getJebest();
        // The source is fixed to "bubble" whatever the client sent, so every thumbs-up from here
        // is recorded against a bubble post.
        source = "bubble";
        if ("1".equals(jebest)){
            // The post is loaded before recording the like, because both the thumbs-up and the
            // notification use its row; the notification carries the post content.
            DynaBean mpxxBean = this.serviceTemplate.selectOne("JE_CIRCLE_MPXX", " AND JE_CIRCLE_MPXX_ID = '" + StringUtil.escapeSql(id) + "'");
            this.homePortalService.thumbsUp(source,id,mpxxBean);
            this.homePortalService.sendMsg("thumbsUp",source,mpxxBean,mpxxBean.getStr("MPXX_XXNR",""));
            return BaseRespResult.successResult("点赞成功!");
        }else if("0".equals(jebest)){
            // "0" removes the like with no notification; any value other than "1" or "0" gets an
            // error.
            this.homePortalService.cancelThumbsUp(source,id);
            return BaseRespResult.successResult("点赞已取消!");
        }
        return BaseRespResult.errorResult("99999","类型错误!");
    }

    /**
     * 评论模块
     * @param comment
     * @return
     */
    @RequestMapping(value = "/doComment",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> doComment(Comment comment){
        // Saves a comment or reply and then notifies its target user; the comment type is passed
        // on as the message type.
        String source = "bubble";
        String type = comment.getCOMMENT_LX();
        DynaBean comBean = this.homePortalService.saveComment(comment);
        String ywId = comment.getCOMMENT_YW_ID();
        // The notification bean carries the business id, the recipient id and name from the
        // request, and the comment text as its content.
        DynaBean msgBean = new DynaBean();
        msgBean.setStr("USERMSG_YW_ID",ywId);
        msgBean.setStr("USERMSG_JSR_ID",comment.getUserId());
        msgBean.setStr("USERMSG_JSR_NAME",comment.getUserName());
        msgBean.setStr("USERMSG_NR",comment.getCOMMENT_PLNR());
        this.homePortalService.sendMsg(type,source,msgBean,"");
        return BaseRespResult.successResult(comBean.getValues());
    }

    /**
     * 某条评论下的回复
     * @param comment
     * @return
     */
    @RequestMapping(value = "/findComment",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> findComment(Comment comment){
        // The data returned is the list of comment maps itself.
        List<HashMap> hashMaps = this.homePortalService.findComment(comment);
        Map map = new HashMap(2);
        map.put("totalCount", hashMaps.size());
        map.put("rows",hashMaps);
        return BaseRespResult.successResult(hashMaps);
    }

    @RequestMapping(value = "/removeComment", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void removeComment(final MethodArgument param) {
        // The whole ids value is treated as a single comment id.
        if (StringUtil.isNotEmpty(param.getIds())) {
            String id = StringUtil.escapeSql(param.getIds());
            // The comment is read before it is deleted so that its parent business id is still
            // available to lower that post's comment count.
            DynaBean commentBean = this.serviceTemplate.selectOne(
                    "JE_CIRCLE_COMMENT", " AND JE_CIRCLE_COMMENT_ID = '" + id + "'");
            this.serviceTemplate.deleteByWehreSql("JE_CIRCLE_COMMENT", " AND JE_CIRCLE_COMMENT_ID = '" + id + "' ");
            // If no comment matched, nothing is decremented.
            if (commentBean != null) {
                this.homePortalService.updateBubbleNum(commentBean.getStr("COMMENT_YW_ID"), "comment", "down");
            }
        }
    }

    /**
     * 移动端查询朋友圈
     * @param comment
     * @return
     */
    @RequestMapping(value = "/appFindCircle",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> appfindCircle(Comment comment){
        // Uses the same post query as findBubbleMsg but enriches each post through
        // thumbsUpAndComment and returns only the list, without a total.
        String type = comment.getType();
        int start = comment.getStart();
        int limit = comment.getLimit();
        HashMap dataBaseBubble = this.homePortalService.findDataBaseBubble(type, start, limit);
        List<Map> bubbleList = (List) dataBaseBubble.get("maps");
        bubbleList = this.homePortalService.thumbsUpAndComment(bubbleList);
        return BaseRespResult.successResult(bubbleList);
    }

    /**
     * 保存备忘录
     * @param BWL_BT
     * @param BWL_NR
     * @param JE_CIRCLE_BWL_ID
     * @return
     */
    @RequestMapping(value = "/saveOrUpdateMemoire",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> saveOrUpdateMemoire(String BWL_BT,String BWL_NR,String JE_CIRCLE_BWL_ID){
        DynaBean dynaBean;
        // With an id, the existing memo is loaded by primary key and its title and content are
        // overwritten; without one, a new memo is created.
        if (StringUtil.isNotEmpty(JE_CIRCLE_BWL_ID)){
            dynaBean = this.serviceTemplate.selectOneByPk("JE_CIRCLE_BWL",JE_CIRCLE_BWL_ID);
            dynaBean.set("BWL_BT",BWL_BT);
            dynaBean.set("BWL_NR",BWL_NR);
            this.serviceTemplate.update(dynaBean);
        }else {
            // A new memo gets its table and key metadata, a fresh UUID key and the standard
            // creation fields before it is inserted.
            dynaBean = new DynaBean();
            dynaBean.set("$TABLE_CODE$","JE_CIRCLE_BWL");
            dynaBean.set("$PK_CODE$","JE_CIRCLE_BWL_ID");
            dynaBean.set("JE_CIRCLE_BWL_ID", JEUUID.uuid());
            dynaBean.set("BWL_BT",BWL_BT);
            dynaBean.set("BWL_NR",BWL_NR);
            this.serviceTemplate.buildModelCreateInfo(dynaBean);
            this.serviceTemplate.insert(dynaBean);
        }
        return BaseRespResult.successResult(dynaBean.getValues());
    }

    /**
     * 获取备忘录
     * @param search
     * @param start
     * @param limit
     * @return
     */
    @RequestMapping(value = "/findMemoire",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> findMemoire(String search,int start,int limit){
        // Lists only the current user's memos; an optional search term is escaped and matched in
        // either the title or the content.
        String whereSql = " AND SY_CREATEUSERID = '" + SecurityUserHolder.getCurrentUser().getUserId() + "'";
        if (StringUtil.isNotEmpty(search)){
            String searchSql = StringUtil.escapeSql(search);
            whereSql += " AND (BWL_BT LIKE '%"+searchSql+"%' OR BWL_NR LIKE '%"+searchSql+"%')";
        }
        List<DynaBean> List = this.serviceTemplate.selectList("JE_CIRCLE_BWL", whereSql,start,limit);
        List list = new ArrayList();
        for (int i = 0; i < List.size(); i++) {
            list.add(List.get(i).getValues());
        }
        Map map = new HashMap();
        // The total uses the same filter without paging, so it counts all matches, not just the
        // returned page.
        map.put("totalCount",this.serviceTemplate.selectCount("JE_CIRCLE_BWL", whereSql));
        map.put("rows",list);
        return BaseRespResult.successResult(map);
    }

    /**
     * 已读消息
     * @param id
     * @return
     */
    @RequestMapping(value = "/read",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> read(String id){
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String userId = currentUser.getUserId();
        // The update matches both the message id and the current user as recipient, so a message
        // addressed to someone else changes zero rows.
        Long aLong = this.pcServiceTemplate.executeSql("UPDATE CRM_USER_MESSAGE SET USERMSG_YD = '1' WHERE USERMSG_JSR_ID = '" + userId + "' AND CRM_USER_MESSAGE_ID = '" + StringUtil.escapeSql(id) + "'");
        // executeSql returns the affected row count; zero rows produce an error whose message is
        // that count.
        if (aLong < 1){
            return BaseRespResult.errorResult("99999",aLong.toString());
        }
        return BaseRespResult.successResult(aLong);
    }

    @RequestMapping(value = "/doSaveOrUpdateList",method = RequestMethod.POST)
    @ResponseBody
    public BaseRespResult<Map<String,Object>> doSaveOrUpdateList(final MethodArgument param){
        // Saves a JSON array of rows into the table named by tableCode. Rows with a key are
        // updated and rows without one are inserted.
        HttpServletRequest request = param.getRequest();
        String parameter = request.getParameter("dataList");
        String tableCode = request.getParameter("tableCode");
        // The key column is the table code plus "_ID". Example: tableCode JE_CIRCLE_BWL gives the
        // key column JE_CIRCLE_BWL_ID.
        String pkId = tableCode+"_ID";
        JSONArray jsonArray = JSONArray.parseArray(parameter);
        Boolean flag = true;
        for (int i =0;i<jsonArray.size();i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            String id = JEUUID.uuid();
            // A supplied key is removed from the object, so it is set once as the key and not
            // copied again as an ordinary field; its presence switches this row to update.
            if (jsonObj.containsKey(pkId)) {
                id = (String) jsonObj.remove(pkId);
                flag = false;
            }
            DynaBean dynaBean = new DynaBean(tableCode, true);
            dynaBean.set(pkId, id);
            // The row's position in the array becomes its order index, so the third element gets
            // 2, unless the element supplies its own SY_ORDERINDEX, which the copy loop then
            // overwrites.
            dynaBean.set("SY_ORDERINDEX",i);
            for (String str : jsonObj.keySet()) {
                dynaBean.set(str, jsonObj.getString(str));
            }
            // Creation fields are filled for every row, including rows that are updated.
            serviceTemplate.buildModelCreateInfo(dynaBean);
            if (flag) {
                serviceTemplate.insert(dynaBean);
            } else {
                serviceTemplate.update(dynaBean);
            }
            // The flag is reset after each row, so an updated row does not turn the following rows
            // into updates.
            flag = true;
        }
        return BaseRespResult.successResult(null);
    }

    /**
     * 加载日志/周报/月报
     * @param param
     */
    @RequestMapping(value = "/loadWorkTask",method = RequestMethod.POST)
    @ResponseBody
    public void loadWorkTask(final MethodArgument param){
        // Returns one of the current user's reports for the chosen period, plus the dates that
        // already have reports so the client can mark them.
        HttpServletRequest request = param.getRequest();
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        String type = request.getParameter("type");
        String dateVal = request.getParameter("dateVal");
        Integer year = DateUtils.getIntYearNow();
        Integer month =DateUtils.getIntMonthNow();
        Integer week = DateUtils.getIntWeekNow();
        Integer day = DateUtils.getIntDayNow();
        String dateSql = "";
        List<Map> haveVals = new ArrayList<Map>();
        List<String> values = new ArrayList<String>();
        // For a daily log, the date picks year, month and day; every start date of the user's
        // daily logs in that month is returned as an existing date.
        if("RZ".equalsIgnoreCase(type)){
            Date nowDate = DateUtils.getDate(dateVal,"yyyy-MM-dd");
            year= DateUtils.getIntYear(nowDate);
            month =DateUtils.getIntMonth(nowDate);
            day=DateUtils.getIntDay(nowDate);
            dateSql=" AND REPORT_YEAR='"+year+"' AND REPORT_MONTH='"+month+"' AND REPORT_BGLX_CODE='RZ' AND REPORT_DAY='"+day+"'";
            haveVals = this.serviceTemplate.queryMapBySql("SELECT REPORT_KSSJ FROM JE_CIRCLE_REPORT WHERE SY_CREATEUSERID='"+currentUser.getUserId()+"' AND REPORT_BGLX_CODE='RZ' AND REPORT_YEAR='"+year+"' AND REPORT_MONTH='"+month+"' GROUP BY REPORT_KSSJ");
            for(Map val:haveVals){
                values.add(val.get("REPORT_KSSJ")+"");
            }
        }else if("ZB".equalsIgnoreCase(type)){
            // For a weekly report, the week number joins the identifying filter, and reports from
            // the previous, current and next month are checked because a week can cross months.
            Date nowDate = DateUtils.getDate(dateVal,"yyyy-MM-dd");
            year= DateUtils.getIntYear(nowDate);
            month =DateUtils.getIntMonth(nowDate);
            week=DateUtils.getIntWeek(nowDate);
            dateSql=" AND REPORT_YEAR='"+year+"' AND REPORT_MONTH='"+month+"' AND REPORT_BGLX_CODE='ZB' AND REPORT_WEEK='"+week+"'";
            haveVals = this.serviceTemplate.queryMapBySql("SELECT REPORT_KSSJ,REPORT_JSSJ FROM JE_CIRCLE_REPORT WHERE SY_CREATEUSERID='"+currentUser.getUserId()+"' AND REPORT_BGLX_CODE='ZB' AND REPORT_YEAR='"+year+"' AND REPORT_MONTH IN ('"+(month-1)+"','"+month+"','"+(month+1)+"') GROUP BY REPORT_KSSJ,REPORT_JSSJ");
            for(Map val:haveVals){
                String kssj=val.get("REPORT_KSSJ")+"";
                String jssj=val.get("REPORT_JSSJ")+"";
                if(StringUtil.isNotEmpty(kssj) && StringUtil.isNotEmpty(jssj)){
                    Date start = DateUtils.getDate(kssj,"yyyy-MM-dd");
                    Date end = DateUtils.getDate(jssj,"yyyy-MM-dd");
                    // Each weekly report's start-to-end range is expanded day by day, so a start
                    // on day 2 and an end on day 8 add seven entries.
                    while(start.getTime()<=end.getTime()){
                        values.add(DateUtils.formatDate(start));
                        // setDate with the next day number rolls over into the next month when the
                        // current month ends.
                        start.setDate(start.getDate()+1);
                    }
                }
            }
        }else if("YB".equalsIgnoreCase(type)){
            // The monthly report takes a year-month value; all the user's monthly reports that
            // year are listed, each reduced to its year-month.
            Date nowDate = DateUtils.getDate(dateVal,"yyyy-MM");
            year= DateUtils.getIntYear(nowDate);
            month =DateUtils.getIntMonth(nowDate);
            dateSql=" AND REPORT_YEAR='"+year+"' AND REPORT_MONTH='"+month+"' AND REPORT_BGLX_CODE='YB'";
            haveVals = this.serviceTemplate.queryMapBySql("SELECT REPORT_KSSJ FROM JE_CIRCLE_REPORT WHERE SY_CREATEUSERID='"+currentUser.getUserId()+"' AND REPORT_BGLX_CODE='YB' AND REPORT_YEAR='"+year+"' GROUP BY REPORT_KSSJ");
            for(Map val:haveVals){
                String kssj=val.get("REPORT_KSSJ")+"";
                if(StringUtil.isNotEmpty(kssj) ){
                    Date start = DateUtils.getDate(kssj,"yyyy-MM-dd");
                    values.add(DateUtils.formatDate(start,"yyyy-MM"));
                }
            }
        }
        // The report shown is the first match for the current user and the period filter built
        // above.
        DynaBean rzInfo = this.serviceTemplate.selectOne("JE_CIRCLE_REPORT","AND SY_CREATEUSERID='"+currentUser.getUserId()+"'"+dateSql);
        JSONObject returnObj=new JSONObject();
        returnObj.put("success", true);
        returnObj.put("haveDates",values);
        // When nothing matches, success becomes false and obj carries a message in place of the
        // record, while haveDates is still returned.
        if(rzInfo!=null){
            returnObj.put("obj", rzInfo.getValues());
        }else{
            returnObj.put("obj", "未找到日志记录!");
            returnObj.put("success", false);
        }
        toWrite(returnObj.toString() ,param.getRequest(),param.getResponse());
    }

    /**
     * 保存日志/周报/月报
     * @param param
     * @return
     */
    @RequestMapping(value = "/saveTask",method = RequestMethod.POST,produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult<Map<String, Object>> saveTask(final MethodArgument param){
        // Saves a report so there is one row per user, type, period and start and end time.
        // Reviewers added by this save are notified individually, and all listed reviewers are
        // pushed to.
        DynaBean dynaBean = param.getDynaBean();
        String dprId = dynaBean.getStr("REPORT_DPR_ID");
        List<String> newdprIds = Lists.newArrayList();
        // Placeholders {0} to {7} are filled in order; the seven request values go through
        // escapeSqlValue, and the eighth is the current user's id.
        String whereSql = " AND REPORT_BGLX_CODE='{0}' AND REPORT_KSSJ='{1}' AND REPORT_JSSJ='{2}' AND REPORT_YEAR='{3}' AND REPORT_MONTH='{4}' AND REPORT_WEEK='{5}' AND REPORT_DAY='{6}' AND SY_CREATEUSERID = '{7}'";
        whereSql = StringUtil.format(whereSql, escapeSqlValue(dynaBean.get("REPORT_BGLX_CODE")), escapeSqlValue(dynaBean.get("REPORT_KSSJ")), escapeSqlValue(dynaBean.get("REPORT_JSSJ")), escapeSqlValue(dynaBean.get("REPORT_YEAR")), escapeSqlValue(dynaBean.get("REPORT_MONTH")), escapeSqlValue(dynaBean.get("REPORT_WEEK")), escapeSqlValue(dynaBean.get("REPORT_DAY")), SecurityUserHolder.getCurrentUser().getUserId());
        List<DynaBean> oldBeans = this.serviceTemplate.selectList("JE_CIRCLE_REPORT", whereSql);
        // With no match, the report is inserted, and every reviewer in REPORT_DPR_ID counts as
        // new.
        if (oldBeans.isEmpty()) {
            this.serviceTemplate.buildModelCreateInfo(dynaBean);
            this.serviceTemplate.buildModelModifyInfo(dynaBean);
            dynaBean = this.serviceTemplate.insert(dynaBean);
            if (StringUtils.isNotBlank(dprId)) {
                newdprIds.addAll(Arrays.asList(dprId.split(",")));
            }
        } else {
            // With a match, the first row keeps its id and is updated with the request's fields.
            DynaBean oldBean = oldBeans.get(0);
            String id = oldBean.getStr("JE_CIRCLE_REPORT_ID");
            dynaBean.setStr("JE_CIRCLE_REPORT_ID", id);
            this.serviceTemplate.buildModelModifyInfo(dynaBean);
            dynaBean = this.serviceTemplate.update(dynaBean);
            String olddprId = oldBean.getStr("REPORT_DPR_ID");
            // A reviewer is new when its id is not found in the old comma list text. Example: old
            // "a,b" and new "a,b,c" give the new list [c].
            if (StringUtils.isNotBlank(dprId) && StringUtils.isNotBlank(olddprId)) {
                List<String> dprIds = Arrays.asList(dprId.split(","));
                for (String d : dprIds) {
                    if (!olddprId.contains(d)) {
                        newdprIds.add(d);
                    }
                }
            }
            // This report's function-edit records are cleared after the update.
            this.serviceTemplate.deleteByWehreSql("JE_CORE_FUNCEDIT", " AND FUNCEDIT_FUNCCODE='JE_CIRCLE_REPORT' AND FUNCEDIT_TABLECODE='JE_CIRCLE_REPORT' AND FUNCEDIT_PKVALUE='" + id + "'");
            // Any further rows with the same identity are deleted, leaving only the one updated
            // row.
            oldBeans.remove(0);
            for (DynaBean bean : oldBeans) {
                this.serviceTemplate.delete(bean);
            }
        }
        // The type code is replaced by its display label, which the title and text below use.
        String type = dynaBean.getStr("REPORT_BGLX_CODE");
        if ("RZ".equalsIgnoreCase(type)) {
            type = "日志";
        } else if ("ZB".equalsIgnoreCase(type)) {
            type = "周报";
        } else if ("YB".equalsIgnoreCase(type)) {
            type = "月报";
        }
        String title = type + "点评提醒";
        // The creation time is parsed as a full timestamp and reformatted as a date for the
        // message text.
        String dateStr = DateUtils.formatDate(DateUtils.getDate(dynaBean.getStr("SY_CREATETIME"), "yyyy-MM-dd HH:mm:ss"), "yyyy年MM月dd日");
        String context = SecurityUserHolder.getCurrentUser().getUsername() + "发布了" + dateStr + "的工作" + type + "，请您审阅。";
        String id = dynaBean.getStr("JE_CIRCLE_REPORT_ID");
        // Each new reviewer gets a stored message with a link that opens this report's form.
        for (String i : newdprIds) {
            List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<UserMsgAppInfo>();
            net.sf.json.JSONObject params = new net.sf.json.JSONObject();
            params.put("pkValue", id);
            UserMsgAppInfo appInfo = new UserMsgAppInfo("查看日志", "PLUGIN", "JE-PLUGIN-JOURNAL", "form", params);
            userMsgAppInfos.add(appInfo);
            this.userMsgManaer.sendMsg(i, title, context, "RZ", id, userMsgAppInfos);
        }
        // The DWR message, payload message and RZ push go to the whole comma list of reviewers,
        // not only those added now.
        if (StringUtils.isNotBlank(dprId)) {
            this.dwrManager.sendMsg(dprId, title, context);
            net.sf.json.JSONObject params = new net.sf.json.JSONObject();
            params.put("type", "form");
            params.put("pkValue", id);
            PayloadInfo payload = new PayloadInfo(ExecuteType.FUNC, "JE_CIRCLE_REPORT", params);
            this.gtMsgManager.sendMoreMsg(dprId, title, context, "0", payload);
            this.portalManager.push(dprId, new String[]{"RZ"}, new String[]{PushAct.ALL});
        }
        return BaseRespResult.successResult(dynaBean.getValues());
    }

    @RequestMapping(value = "/saveTaskComment",method = RequestMethod.POST)
    @ResponseBody
    public  BaseRespResult<Map<String, Object>> saveTaskComment(final MethodArgument param){
        // Stores a review comment on a report, records the reviewer on the report, and notifies
        // the report's author; an unknown report id gets an error.
        DynaBean dynaBean = param.getDynaBean();
        String reportId = dynaBean.getStr("JE_CIRCLE_REPORT_ID");
        DynaBean reportBean = this.serviceTemplate.selectOne("JE_CIRCLE_REPORT", " AND JE_CIRCLE_REPORT_ID='" + StringUtil.escapeSql(reportId) + "'");
        if(reportBean!=null){
            this.serviceTemplate.buildModelCreateInfo(dynaBean);
            dynaBean=this.serviceTemplate.insert(dynaBean);
            String userName=SecurityUserHolder.getCurrentUser().getUsername();
            String userId=SecurityUserHolder.getCurrentUser().getUserId();
            // The current user is appended to the report's list of reviewers who have commented
            // unless already contained. Example: blank becomes "u1", and "u1" with user u2 becomes
            // "u1,u2".
            String ydprId = reportBean.getStr("REPORT_YDPR_ID");
            if (StringUtils.isBlank(ydprId)) {
                ydprId=userId;
            } else if(!ydprId.contains(userId)){
                ydprId += "," + userId;
            }
            reportBean.setStr("REPORT_YDPR_ID", ydprId);
            reportBean=this.serviceTemplate.update(reportBean);
            String type = reportBean.getStr("REPORT_BGLX_CODE");
            if("RZ".equalsIgnoreCase(type)){
                type="日志";
            }else if("ZB".equalsIgnoreCase(type)){
                type="周报";
            }else if("YB".equalsIgnoreCase(type)){
                type="月报";
            }
            String title=type+"点评消息";
            String context=userName+"点评了您于 "+reportBean.getStr("SY_CREATETIME")+" 发布的 "+type+"，请查看详情！";
            // The author comes from the report's creator field, and every notification below goes
            // to that user.
            String reportUserId=reportBean.getStr("SY_CREATEUSERID");
            net.sf.json.JSONObject params = new net.sf.json.JSONObject();
            params.put("pkValue",dynaBean.getStr("JE_CIRCLE_REPORT_ID"));
            List<UserMsgAppInfo> userMsgAppInfos = new ArrayList<>();
            UserMsgAppInfo appInfo = new UserMsgAppInfo("查看日志","PLUGIN","JE-PLUGIN-JOURNAL","form",params);
            userMsgAppInfos.add(appInfo);

            this.userMsgManaer.sendMsg(reportUserId, title, context,"RZ", reportId,userMsgAppInfos);
            String dateStr = DateUtils.formatDate(DateUtils.getDate(reportBean.getStr("SY_CREATETIME"), "yyyy-MM-dd HH:mm:ss"),
                    "yyyy年MM月dd日");
            this.dwrManager.sendMsg(reportUserId, title, context);
            this.portalManager.push(reportUserId , new String[]{"RZ"}, new String[]{PushAct.ALL});

            net.sf.json.JSONObject json = new net.sf.json.JSONObject();
            json.put("type","form");
            json.put("pkValue",reportId);
            PayloadInfo payload = new PayloadInfo(ExecuteType.FUNC,"JE_CIRCLE_REPORT",json);
            this.gtMsgManager.sendMoreMsg(reportUserId , title, context, "0", payload);

            // One more RZ push is sent only when the reviewer is not the report's author.
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            if (!reportUserId.equals(currentUser.getUserId())) {
                this.portalManager.push(reportUserId , new String[]{"RZ"}, new String[]{PushAct.ALL});
            }
            return BaseRespResult.successResult(dynaBean.getValues());
        }else{
            return BaseRespResult.errorResult("99999","类型错误!");
        }
    }

    /**
     * Only strings are escaped; numbers, null and other types pass through unchanged into
     * StringUtil.format.
     */
    private static Object escapeSqlValue(Object value) {
        return value instanceof String ? StringUtil.escapeSql((String) value) : value;
    }
}
