/*
 * Serves the instant-messaging client's HTTP endpoints under /rbac/im, backed by a department/user
 * view (JE_CORE_VDEPTUSER_IM), the end-user table and an in-memory online-user cache. Most tree
 * and user endpoints first resolve the caller through userManager to read its tenant id (ZHID),
 * scope their queries to that tenant, and return an empty list or map when the caller is unknown.
 * takeNumberOfPeople is the exception: it builds a JSONTreeNode tree through buildJSONNewTree and
 * the recursive createTreeChildren, which add member counts up into each node's fieldCodes. The
 * remaining endpoints record presence, list a tenant's active users and start a user sync.
 */
package com.je.im.controller;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.je.cache.service.rbac.OnlineUserCache;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.im.service.ImManager;
import com.je.rbac.service.UserManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("imController")
@RequestMapping("/rbac/im")
public class ImController extends AbstractDynaController {

    /**
     * Used only to turn the caller's userId into a user record whose ZHID scopes the queries
     * below.
     */
    @Autowired
    private UserManager userManager;
    /**
     * Used only by doSyncUser.
     */
    @Autowired
    private ImManager imManager;

    /**
     * A flag of "0" removes the user from the online cache; any other value stores the current
     * time for them. A null flag throws NullPointerException, because equals is called on it.
     */
    @RequestMapping(value = "/updateOnLionUser")
    @ResponseBody
    public String updateOnLionUser(String userId,String flag) {
        if(flag.equals("0")){
            OnlineUserCache.deleteKey(userId);
        }else{
            OnlineUserCache.put(userId,new Date());
        }
        // The literal "true" is returned whatever the flag was.
        return "true";
    }

    /**
     * Loads the caller's whole tenant tree in one query, then computes each department's member
     * count in memory by scanning every row once per row.
     */
    @RequestMapping(value = "/getAllOrgTree")
    @ResponseBody
    public List<Map> getAllOrgTree(String userId){
        // NODEINFO is sorted first, so rows of each NODEINFO value come out grouped before tree
        // order is applied.
        String orderSql = " ORDER BY NODEINFO ASC,TREEORDERINDEX ASC,ORDERINDEX ASC,ID ASC";
        DynaBean user = userManager.getUserById(userId);
        if(user==null){
            logger.error("根据用户ID【"+userId+"】未找到用户消息!");
            return Lists.newArrayList();
        }
        String zhid = user.getStr("ZHID");
        List<Map> depts =  pcServiceTemplate.queryMapBySql("SELECT * FROM JE_CORE_VDEPTUSER_IM WHERE ZHID='"+zhid+"'"+orderSql);
        for(Map dept:depts){
            String oneParent = (String) dept.get("PARENT");
            // Only top-level rows (PARENT 'ROOT') get companyName, read from JE_SAAS_YH by the
            // tenant id; the lookup runs again for each such row.
            if(null!=oneParent&&oneParent.equals("ROOT")){
                List<Map> gongsi = pcServiceTemplate.queryMapBySql("SELECT YH_GSMC FROM JE_SAAS_YH WHERE JE_SAAS_YH_ID='"+zhid+"'");
                if(gongsi.size()>0 ){
                    dept.put("companyName",gongsi.get(0).get("YH_GSMC"));
                }
            }
            // count the users (NODEINFO 0) whose path contains this node
            String id = (String) dept.get("ID");
            int size = 0;
            for ( Map d:depts) {
                // indexOf(id)>0 only counts a user when the id occurs after the first character of
                // PATH. Example: PATH "/A/B/u1" with id "A" gives index 1 and counts, while a PATH
                // that starts with the id does not. A null PATH becomes the text "null".
                if ((d.get("PATH")+"").indexOf(id)>0&& (d.get("NODEINFO")+"").equals("0")) {
                    size++;
                }
            }
            // Only department rows (NODEINFO "1") keep the count; every other row gets 0.
            if(dept.get("NODEINFO").equals("1")){
                dept.put("num",size);
            }else{
                dept.put("num",0);
            }
        }
        // An empty result is answered with a new empty list.
        if(null != depts && !depts.isEmpty()){
            return depts;
        }
        return Lists.newArrayList();
    }

    /**
     * Returns only the tenant's top-level rows and their direct children, each department counted
     * with its own COUNT query rather than by the in-memory scan in getAllOrgTree.
     */
    @RequestMapping(value = "/getOrgs")
    @ResponseBody
    public List<Map> getOrgs(String userId){
        String orderSql = " ORDER BY NODEINFO ASC,TREEORDERINDEX ASC,ORDERINDEX ASC,ID ASC";
        DynaBean user = userManager.getUserById(userId);
        if(user==null){
            logger.error("根据用户ID【"+userId+"】未找到用户消息!");
            return Lists.newArrayList();
        }
        String zhid = user.getStr("ZHID");
        // The subquery yields the ids of the tenant's ROOT-parented rows, so the outer query adds
        // exactly one level below them.
        List<Map> depts =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_VDEPTUSER_IM as b where ZHID='"+zhid+"' AND (PARENT='ROOT' OR PARENT IN (SELECT ID FROM JE_CORE_VDEPTUSER_IM WHERE ZHID='"+zhid+"' AND PARENT='ROOT' ))"+orderSql);
        for(Map dept:depts){
            String oneParent = (String) dept.get("PARENT");
            if(null!=oneParent&&oneParent.equals("ROOT")){
                List<Map> gongsi = pcServiceTemplate.queryMapBySql("SELECT YH_GSMC FROM JE_SAAS_YH WHERE JE_SAAS_YH_ID='"+zhid+"'");
                if(gongsi.size()>0 ){
                    dept.put("companyName",gongsi.get(0).get("YH_GSMC"));
                }
            }
            String id = (String) dept.get("ID");
            int size = 0;
            if(dept.get("NODEINFO").equals("1")){
                // The LIKE matches the id anywhere in PATH, including at its start. The count is
                // not limited by ZHID.
                List<Map> numMap = pcServiceTemplate.queryMapBySql("SELECT COUNT(ID) AS num FROM JE_CORE_VDEPTUSER_IM WHERE NODEINFO='0' and PATH LIKE ('%"+id+"%') ");
                if(null!=numMap){
                    // A COUNT query without GROUP BY yields one row, so get(0) has a row to read.
                    Map map = numMap.get(0);
                    dept.put("num",map.get("num"));
                }
            }else{
                dept.put("num",0);
            }
        }
        if(null != depts && !depts.isEmpty()){
            return depts;
        }
        return Lists.newArrayList();
    }

    /**
     * Lists the direct children of parentId in the caller's tenant. parentId is bound as a
     * parameter, and department counts are computed as in getOrgs.
     */
    @RequestMapping(value = "/getOrgsAndUsersByOrgId")
    @ResponseBody
    public List<Map> getOrgsAndUsersByOrgId(String userId,String parentId){
        String orderSql = " ORDER BY NODEINFO ASC,TREEORDERINDEX ASC,ORDERINDEX ASC,ID ASC";
        DynaBean user = userManager.getUserById(userId);
        if(user==null){
            logger.error("根据用户ID【"+userId+"】未找到用户消息!");
            return Lists.newArrayList();
        }
        String zhid = user.getStr("ZHID");
        List<Map> depts =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_VDEPTUSER_IM as b where ZHID='"+zhid+"' AND PARENT=?"+orderSql,new String[]{parentId});
        for(Map dept:depts){
            String oneParent = (String) dept.get("PARENT");
            if(null!=oneParent&&oneParent.equals("ROOT")){
                List<Map> gongsi = pcServiceTemplate.queryMapBySql("SELECT YH_GSMC FROM JE_SAAS_YH WHERE JE_SAAS_YH_ID='"+zhid+"'");
                if(gongsi.size()>0 ){
                    dept.put("companyName",gongsi.get(0).get("YH_GSMC"));
                }
            }
            String id = (String) dept.get("ID");
            if(dept.get("NODEINFO").equals("1")){
                List<Map> numMap = pcServiceTemplate.queryMapBySql("SELECT COUNT(ID) AS num FROM JE_CORE_VDEPTUSER_IM WHERE NODEINFO='0' and PATH LIKE ('%"+id+"%') ");
                if(null!=numMap){
                    Map map = numMap.get(0);
                    dept.put("num",map.get("num"));
                }
            }else{
                dept.put("num",0);
            }
        }
        if(null != depts && !depts.isEmpty()){
            return depts;
        }
        return Lists.newArrayList();
    }

    /**
     * Builds the JE_CORE_VDEPTUSER tree below the request's "node" parameter and writes only the
     * root's accumulated member count (its fieldCodes). The where and order SQL come from the
     * request arguments.
     */
    @RequestMapping(value = "/takeNumberOfPeople")
    @ResponseBody
    public void takeNumberOfPeople(MethodArgument param){
        String tableCode="JE_CORE_VDEPTUSER";
        String node =param.getRequest().getParameter("node");
        JSONTreeNode template=BeanUtils.getInstance().getTreeTemplate(tableCode);
        QueryInfo queryInfo=new QueryInfo();
        queryInfo.setWhereSql(param.getWhereSql());
        queryInfo.setOrderSql(param.getOrderSql());
        JSONTreeNode rootNode=null;
        try {
            List<JSONTreeNode> jsonTreeNodeList=pcServiceTemplate.getJsonTreeNodeList(node,tableCode,template,queryInfo);
            rootNode=buildJSONNewTree(jsonTreeNodeList,node);
            toWrite(rootNode.getFieldCodes(), param.getRequest(), param.getResponse());
        }catch (Exception e){
            toWrite(jsonBuilder.returnFailureJson("\"错误，请联系管理人员\"") ,param.getRequest(), param.getResponse());
        }
    }

    /**
     * The first node with a null or empty parent, or with the id rootId, becomes the root and is
     * removed from the caller's list. The break right after the remove ends the for-each loop
     * before the changed list is iterated again. If nothing matches, a fresh empty node is the
     * root.
     */
    public JSONTreeNode buildJSONNewTree(List<JSONTreeNode> lists,String rootId) {
        JSONTreeNode root = new JSONTreeNode();
        for (JSONTreeNode node:lists) {
            if(node.getParent()==null || node.getParent().equals("") || node.getId().equals(rootId)) {
                root = node;
                lists.remove(node);
                break;
            }
        }
        createTreeChildren(lists, root);
        return root;
    }

    /**
     * Attaches every node whose parent is root's id and recurses into non-leaf children, summing
     * users into fieldCodes. Example: department D holds two user leaves and a subdepartment S
     * with one user leaf; S ends with 1, and D with 1+1+1 = 3. Nodes stay in the list, so every
     * recursion rescans all of it.
     */
    public void createTreeChildren(List<JSONTreeNode> childrens,JSONTreeNode root){
        String parentId = root.getId();
        for (int i=0;i<childrens.size();i++) {
            JSONTreeNode node = childrens.get(i);
            if (parentId.equals(node.getParent())) {
                root.getChildren().add(node);
                if (!node.isLeaf()) {
                    createTreeChildren(childrens,node);
                    // The child's total is read only after its own recursion has finished, so a
                    // parent always adds a complete subtree count. Null or empty counts are read
                    // as 0.
                    String intStr = root.getFieldCodes();
                    intStr = intStr != null&&!"".equals(intStr)?intStr:"0";
                    String childStr = node.getFieldCodes();
                    childStr = childStr != null&&!"".equals(childStr)?childStr:"0";
                    root.setFieldCodes(String.valueOf(Integer.parseInt(intStr)+Integer.parseInt(childStr)));
                }else if("0".equals(node.getNodeInfo())){
                    String intStr = root.getFieldCodes();
                    intStr = intStr != null&&!"".equals(intStr)?intStr:"0";
                    root.setFieldCodes(String.valueOf(Integer.parseInt(intStr)+1));
                }
            }
            // On the last index the node is marked non-leaf if it got any children, then the
            // method returns. With an empty list the loop never runs and the leaf flag stays as it
            // was.
            if(i == childrens.size()-1){
                if(root.getChildren().size()>0) {
                    root.setLeaf(false);
                }
                return;
            }
        }
    }

    /**
     * Has three modes: a search text lists matching leaf rows, a missing orgId returns the
     * tenant's ROOT row, and otherwise the direct children of orgId are returned. Only the search
     * mode applies orderSql.
     */
    @RequestMapping(value = "/getOrgTreeById")
    @ResponseBody
    public List<Map> getOrgTreeById(String userId,String orgId,String searchText){
        String orderSql = " ORDER BY NODEINFO DESC,TREEORDERINDEX ASC,ORDERINDEX ASC,ID ASC";
        DynaBean user = userManager.getUserById(userId);
        if(user==null){
            logger.error("根据用户ID【"+userId+"】未找到用户消息!");
            return Lists.newArrayList();
        }
        String zhid = user.getStr("ZHID");
        List<Map> depts;
        if (StringUtils.isNotEmpty(searchText)){
            // The search text is bound as a parameter and wrapped in wildcards by concat, so it
            // matches anywhere in the text column.
            depts = pcServiceTemplate.queryMapBySql("SELECT * FROM JE_CORE_VDEPTUSER_IM WHERE NODETYPE = 'LEAF' and ZHID='"+zhid+"' AND text LIKE concat('%',?,'%') "+orderSql,new String[]{searchText});
        }else if(StringUtils.isEmpty(orgId)){
            depts =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_VDEPTUSER_IM where ID='ROOT' and ZHID='"+zhid+"'");
        }else{
            depts =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_VDEPTUSER_IM where PARENT=? and ZHID='"+zhid+"'",new String[]{orgId});
        }
        return depts;
    }

    /**
     * Returns the org row with USERSIZE added, which counts every non-disabled tenant row of any
     * NODEINFO whose path contains the org's ID.
     */
    @RequestMapping(value = "/getOrgById")
    @ResponseBody
    public Map getOrgById(String userId,String orgId){
        String orderSql = " ORDER BY NODEINFO DESC,TREEORDERINDEX ASC,ORDERINDEX ASC,ID ASC";
        DynaBean user = userManager.getUserById(userId);
        if(user==null){
            logger.error("根据用户ID【"+userId+"】未找到用户消息!");
            return Maps.newHashMap();
        }
        String zhid = user.getStr("ZHID");
        List<Map> depts =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_VDEPTUSER_IM where ID=? and ZHID='"+zhid+"'"+orderSql,new String[]{orgId});
        if(null != depts && !depts.isEmpty()){
            Map map = depts.get(0);
            // The count uses map.get("ID") from the loaded row rather than the raw orgId argument.
            List<Map> users = pcServiceTemplate.queryMapBySql("select ID from JE_CORE_VDEPTUSER_IM where DISABLED='0'  and ZHID='"+zhid+"'  and path like '%"+map.get("ID")+"%' "+orderSql);
            int num = users.size();
            map.put("USERSIZE",num);
            return map;
        }
        return Maps.newHashMap();
    }

    /**
     * Returns every non-disabled row in the tenant whose path contains orgId. It does not filter
     * by NODEINFO, so department rows can appear alongside users.
     */
    @RequestMapping(value = "/getUserByOrgId")
    @ResponseBody
    public List<Map> getUserByOrgId(String userId,String orgId){
        String orderSql = " ORDER BY NODEINFO DESC,TREEORDERINDEX ASC,ORDERINDEX ASC,ID ASC";
        DynaBean user = userManager.getUserById(userId);
        if(user==null){
            logger.error("根据用户ID【"+userId+"】未找到用户消息!");
            return Lists.newArrayList();
        }
        String zhid = user.getStr("ZHID");
        List<Map> users =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_VDEPTUSER_IM where DISABLED='0'  and ZHID='"+zhid+"' and path like concat('%'  ,  ? , '%' )"+orderSql,new String[]{orgId});
        if(null != users && !users.isEmpty()){
            return users;
        }
        return Lists.newArrayList();
    }

    /**
     * Matches the value against either userid or userCode with no tenant filter, and returns the
     * first hit or an empty map.
     */
    @RequestMapping(value = "/getUserById")
    @ResponseBody
    public Map getUserById(String userId){
        List<Map> users =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_ENDUSER where userid=? or userCode=?",new String[]{userId,userId});
        if(null != users && !users.isEmpty()){
            return users.get(0);
        }
        return Maps.newHashMap();
    }

    @RequestMapping(value = "/getUserByIds")
    @ResponseBody
    public List<Map> getUserByIds(String userIds){
        // Commas split the input after its quotes and backslashes are escaped, and the rebuilt
        // string goes straight into the IN list. A null userIds throws NullPointerException inside
        // escapeLiteral.
        userIds = StringUtil.buildArrayToString(StringUtil.mergeStringArray(new String[][]{escapeLiteral(userIds).split(",")}));
        List<Map> users =  pcServiceTemplate.queryMapBySql("select * from JE_CORE_ENDUSER where userid in ("+userIds+")");
        if(null != users && !users.isEmpty()){
            return users;
        }
        return Lists.newArrayList();
    }

    @RequestMapping(value = "/getUserByIdsOrderByZH")
    @ResponseBody
    public List<Map> getUserByIdsOrderByZH(String userIds,String limit,String order){
        userIds = StringUtil.buildArrayToString(StringUtil.mergeStringArray(new String[][]{escapeLiteral(userIds).split(",")}));
        // A missing limit means 10 rows. A non-numeric limit makes parseInt throw
        // NumberFormatException.
        if(Strings.isNullOrEmpty(limit)){
            limit = "10";
        }
        // A caller's order clause is used only if the whole string matches ORDER_PATTERN;
        // otherwise rows are sorted by USERNAME converted to gbk. Example: "order by USERNAME
        // desc" is kept, while "order by USERNAME desc limit 5" falls back to the default.
        if(Strings.isNullOrEmpty(order) || !ORDER_PATTERN.matcher(order).matches()){
            order = " order by convert(`USERNAME` using gbk) ASC ";
        }
        int rowLimit = Integer.parseInt(limit.trim());
        // LIMIT 0,n returns the first n rows of the sorted result.
        List<Map> users =  pcServiceTemplate.queryMapBySql("SELECT * FROM JE_CORE_ENDUSER WHERE USERID IN ("+userIds+") "+order+" LIMIT 0,"+rowLimit);
        if(null != users && !users.isEmpty()){
            return users;
        }
        return Lists.newArrayList();
    }

    @ResponseBody
    @RequestMapping(value = "/accessToTeanantInfo",method = RequestMethod.POST)
    public void accessToTenantInfo(MethodArgument param){
        HttpServletRequest request=param.getRequest();
        HttpServletResponse response=param.getResponse();
        String tenantId = param.getRequest().getParameter("tenantId");
        // An empty tenantId is answered with a failure message, and the query is not run.
        if(StringUtil.isEmpty(tenantId)){
            toWrite(jsonBuilder.returnFailureJson("\"未获取到id值\"") ,request, response);
            return;
        }
        List<DynaBean> list=serviceTemplate.selectList("JE_CORE_ENDUSER", " AND STATUS='1' AND VALID='1' AND ZHID = '"+escapeLiteral(tenantId)+"'");
        String relust=jsonBuilder.buildObjListToJson(new Long(list.size()), list, true);
        Map<String,Object> map = new HashMap<>();
        map.put("access",relust);
        toWrite(relust,request,response);
    }

    /**
     * One sort key: either convert(column using charset) or a column name with optional backticks,
     * optionally followed by asc or desc.
     */
    private static final String ORDER_ITEM = "(convert\\(\\s*`?\\w+`?\\s+using\\s+\\w+\\s*\\)|`?\\w+`?)(\\s+(asc|desc))?";

    /**
     * Case-insensitive; used with matches(), so the whole string must be "order by" plus one or
     * more comma-separated ORDER_ITEMs, with optional surrounding spaces.
     */
    private static final Pattern ORDER_PATTERN = Pattern.compile("(?i)\\s*order\\s+by\\s+" + ORDER_ITEM + "(\\s*,\\s*" + ORDER_ITEM + ")*\\s*");

    /**
     * Doubles each backslash and each single quote, so the value can sit inside a single-quoted
     * SQL literal. Example: a'b\c becomes a''b\\c. A null value throws NullPointerException.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Syncs users for the tenant id carried in the request arguments. The success message is
     * written only after imManager returns, so an exception from the sync propagates instead.
     */
    @ResponseBody
    @RequestMapping(value = "/doSyncUser",method = RequestMethod.POST)
    public void doSyncUser (MethodArgument param) {
        String zhId = param.getZhId();
        imManager.doSyncUser(zhId);
        toWrite(jsonBuilder.returnSuccessJson("\"人员同步成功!\""),param.getRequest(),param.getResponse());
    }

}
