/*
 * Manages user accounts through a dynamic-bean service and raw SQL: it creates, updates, moves,
 * disables, deletes and re-enables users. While doing so it keeps role links (JE_CORE_ROLE_USER),
 * sentry links (JE_CORE_SENTRY_USER), per-sentry parameter tables, department manager fields and
 * shortcut-menu rows in step. Updates compare the submitted bean with the stored row and act only
 * on the parts that differ. When the admin-permission system variable is "1" and the caller is not
 * the configured admin, changes to departments, sentries or roles outside the caller's admin
 * permission lists are rejected. It also builds query trees scoped per tenant or group company,
 * reads leader and branch relations through caches keyed by user ID, and clears cached login
 * tokens when a user is removed or set to leave.
 */
package com.je.rbac.service;

import com.je.cache.service.rbac.LoginDetailTokenCacheManager;
import com.je.cache.service.rbac.TokenUserCacheManager;
import com.je.cache.service.rbac.UserBranchCacheManager;
import com.je.cache.service.rbac.UserCacheManager;
import com.je.cache.service.rbac.UserLeaderCacheManager;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.security.service.LoginService;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.PingYinUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FuncPermManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.UserLeader;
import com.je.saas.service.SaasManager;
import com.je.saas.vo.SaasPermInfo;
import com.je.shoppingmall.service.ProductService;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.providers.encoding.Md5PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Registered as the "userManager" bean; the templates and managers come in through the setters at
 * the end of the class, and the remaining collaborators are field-autowired.
 */
@Component("userManager")
public class UserManagerImpl implements UserManager {

    /**
     * Dynamic-bean access by table code (select, insert, update, count); every structured read and
     * write in this class goes through it.
     */
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used for raw SQL statements on link tables and for building JSON trees from table rows.
     */
    private PCServiceTemplate pcServiceTemplate;
    private FuncPermManager funcPermManager;
    /**
     * Called after updates and hard deletes to clear staticized data for the affected users.
     */
    private StaticizeManager staticizeManager;
    private AdminPermManager adminPermManager;

    /**
     * Supplies tenant user limits; called with flag "0" when checking the limit in doUpdate and
     * with flag "1" after removing or enabling users.
     */
    @Autowired
    private SaasManager saasManager;
    /**
     * Turns a stored user row into an EndUser in getUserInfoById.
     */
    @Autowired
    private LoginService loginService;

	@Autowired
	ProductService productService;

    /**
     * Inserts a new user row, then links it to the department role, the sentries and their roles,
     * the listed role codes and the monitored departments, and finally adds the tenant's default
     * shortcut menus.
     */
    @Override
    public DynaBean doSave(DynaBean dynaBean, HttpServletRequest request) {
        //处理部门人员关系
        String deptId=dynaBean.getStr("DEPTID");
        // The department's role is looked up before the insert; a role with ROLETYPE 'DEPT' and
        // the same DEPTID is what ties users to a department.
        DynaBean role=serviceTemplate.selectOne("JE_CORE_ROLE", " and DEPTID='"+StringUtil.escapeSql(deptId)+"' AND ROLETYPE='DEPT'");
        // A USERID sent by the caller is kept; otherwise the generated one is written back so the
        // inserted row and every link row below share the same ID.
        String userId=JEUUID.uuid();
        if(StringUtil.isNotEmpty(dynaBean.getStr("USERID"))){
            userId=dynaBean.getStr("USERID");
        }else{
            dynaBean.set("USERID",userId);
        }
        serviceTemplate.buildModelCreateInfo(dynaBean);
        if(StringUtil.isEmpty(dynaBean.getStr("AUDFLAG"))){
            dynaBean.setStr("AUDFLAG","NOSTATUS");
        }
        // USERCODE starts equal to BACKUSERCODE; doUpdate's rename logic relies on non-shadow
        // users keeping the two equal.
        dynaBean.set("USERCODE",dynaBean.getStr("BACKUSERCODE"));
        dynaBean.set("VALID","1");
        // 添加用户后修改默认密码
        Md5PasswordEncoder md5=new Md5PasswordEncoder();
        // The password comes from the JE_SYS_PASSWORD system variable, or a built-in fallback when
        // that is empty, MD5-encoded with a null salt; any password on the incoming bean is
        // overwritten.
        String defaulePassWord=md5.encodePassword(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_PASSWORD"),"123456"),null);
        dynaBean.set("PASSWORD",defaulePassWord);
        DynaBean insertUserBean = serviceTemplate.insert(dynaBean);
        // If the department has no DEPT role, the user simply gets no department role link.
        if(role!=null){
            pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+StringUtil.escapeSql(userId)+"','"+role.getStr("ROLEID")+"')");
        }
        String sentryIds=dynaBean.getStr("SENTRYIDS");
        DynaBean sentry;
        if(StringUtil.isNotEmpty(sentryIds)){
            // Each sentry always gets a sentry link row, but a role link only when a SENTRY role
            // exists for it; for example, "S1,S2" where only S1 has a role yields two sentry rows
            // and one role row.
            for(String sentryId:sentryIds.split(",")){
                sentry=serviceTemplate.selectOne("JE_CORE_ROLE", " and SENTRYID='"+StringUtil.escapeSql(sentryId)+"' AND ROLETYPE='SENTRY'");
                pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_SENTRY_USER(USERID,SENTRYID) values('"+StringUtil.escapeSql(userId)+"','"+StringUtil.escapeSql(sentryId)+"')");
                if(sentry!=null){
                    pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+StringUtil.escapeSql(userId)+"','"+sentry.getStr("ROLEID")+"')");
                }
            }
        }
        // FIELDCODES lists the sentry parameter fields sent with the form, each as
        // "sentryCode#COLUMN"; saveSentryValues reads each value from the request parameter of
        // that same name.
        String fieldCodes=request.getParameter("FIELDCODES");
        if(StringUtil.isNotEmpty(fieldCodes)){
            Map<String, DynaBean> sentryMap=new HashMap<String, DynaBean>();
            // The map is keyed by the sentry code exactly as sent, while table and column names
            // use its upper-case form, so the first part of each FIELDCODES entry must match the
            // sent code character for character.
            String[] sentryCodes= dynaBean.getStr("SENTRYCODES").split(",");
            for(int i=0;i<sentryCodes.length;i++){
                // A fresh bean whose primary-key column is named but empty, so saveSentryValues
                // inserts rather than updates it.
                DynaBean sentryValue= new DynaBean("JE_CORE_SENTRY_"+sentryCodes[i].toUpperCase(),false);
                sentryValue.set("$PK_CODE$","JE_CORE_SENTRY_"+sentryCodes[i].toUpperCase()+"_ID");
                sentryValue.set(sentryCodes[i].toUpperCase()+"_ENDUSER_ID",userId);
                sentryMap.put(sentryCodes[i],sentryValue);
            }
            saveSentryValues(sentryMap,fieldCodes,request);
        }
        if(StringUtil.isNotEmpty(insertUserBean.getStr("ROLECODES"))){
            // INSERT ... SELECT links the user to every role whose ROLECODE is in the list; codes
            // that match no role add nothing.
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) SELECT '"+StringUtil.escapeSql(userId)+"',ROLEID FROM JE_CORE_ROLE WHERE ROLECODE in("+ StringUtil.buildArrayToString(StringUtil.escapeSql(dynaBean.getStr("ROLECODES")).split(","))+")");
        }
        if(StringUtil.isNotEmpty(dynaBean.getStr("MONITORDEPTCODE",""))){
            // delete=false because a brand-new user has no monitored-department rows to replace.
            doDeptUser(dynaBean.getStr("MONITORDEPTCODE",""),userId,false);
        }
        // Runs after the insert because it rereads the user by primary key to find the tenant.
        saveDefaultMenuAfterSaveUser(insertUserBean.getPkValue());
        return insertUserBean;
    }


    /**
     * 岗位参数表的列名前缀：建表时的岗位编码（取自表名，岗位编码修改后表名不变）
     */
    private static String sentryTableCode(DynaBean sentry) {
        String tableCode = sentry.getStr("TABLECODE");
        // Example: TABLECODE "JE_CORE_SENTRY_ABC" gives "ABC"; any other table code falls back to
        // the upper-cased SENTRYCODE, so "abc" gives "ABC".
        return tableCode.startsWith("JE_CORE_SENTRY_") ? tableCode.substring("JE_CORE_SENTRY_".length()) : sentry.getStr("SENTRYCODE").toUpperCase();
    }

    /**
     * Gives a user the default shortcut menus of every product installed for the user's tenant
     * (ZHID); a user with no tenant gets none.
     */
    private void saveDefaultMenuAfterSaveUser(String userId) {
        String tenantId = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER",userId).getStr("ZHID");
        if(StringUtil.isEmpty(tenantId)){
            return ;
        }
        //获取租户所安装的产品列表
        List<DynaBean> productModels = serviceTemplate.selectList("JE_SAAS_CPYH", " AND JE_SAAS_YH_ID = '" + tenantId +"'");
        for(int i = 0;i<productModels.size();i++){
            String productId = productModels.get(i).getStr("JE_SAAS_CP_ID");
            DynaBean productModel = serviceTemplate.selectOneByPk("JE_SAAS_CP",productId);
            String defaultMenuIds = productModel.getStr("CP_DEFAULT_MENU_ID");
            if(StringUtil.isEmpty(defaultMenuIds)){
                continue;
            }
            // StringUtils.split drops empty tokens, so "m1,,m2" yields two menu IDs.
            List<String> defaultMenuIdList = Arrays.asList(StringUtils.split(defaultMenuIds, ","));
            for(String defaultMenuId : defaultMenuIdList){
                // The existence check makes the step repeatable: a menu already present, whether
                // from an earlier call, another product or an earlier duplicate in the same list,
                // is not inserted twice.
                long countResult = serviceTemplate.selectCount("JE_CORE_KJMENU", " AND KJMENU_YHUD = '" + userId + "' AND KJMENU_CDID = '" + defaultMenuId + "'");
                if(countResult > 0){
                    continue ;
                }
                DynaBean shortcutMenu = new DynaBean("JE_CORE_KJMENU", true);
                shortcutMenu.setStr("KJMENU_CDID",defaultMenuId);
                shortcutMenu.setStr("KJMENU_YHUD",userId);
                serviceTemplate.buildModelCreateInfo(shortcutMenu);
                serviceTemplate.insert(shortcutMenu);
            }
        }
    }

    /**
     * Reloads the stored user by USERID and compares it section by section with the submitted
     * bean; each section (department, sentries, user code, sentry parameters, roles, monitored
     * departments, validity) writes only when its value differs, and its permission check runs
     * before its writes.
     */
    @Override
    public void doUpdate(DynaBean dynaBean, HttpServletRequest request) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        DynaBean user=serviceTemplate.selectOne("JE_CORE_ENDUSER", " AND USERID='"+dynaBean.getStr("USERID")+"'");
        Set<String> roleIds=new HashSet<String>();
        String deptId=dynaBean.getStr("DEPTID");
        Boolean updateStaticize=false;
        //修改部门
        if(!deptId.equals(user.getStr("DEPTID"))){
            // The check applies only when JE_SYS_ADMINPERM is "1" and the caller's back user code
            // differs from JE_SYS_ADMIN; then both the new department and, if the user had one,
            // the old department must be in the caller's department-update list.
            if("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM")) &&
                    !WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(deptId)){
                    throw new PlatformException("您没有部门【"+dynaBean.getStr("DEPTNAME")+"】修改权限!",
                            PlatformExceptionEnum.JE_RBAC_ADMINPERM_ERROR);
                }
                if(StringUtil.isNotEmpty(user.getStr("DEPTID")) &&
                        !currentUser.getAdminPermInfo().getDeptUpdates().contains(user.getStr("DEPTID"))){
                    throw new PlatformException("您没有部门【"+user.getStr("DEPTNAME")+"】修改权限!",
                            PlatformExceptionEnum.JE_RBAC_ADMINPERM_ERROR);
                }
            }

            // Outcomes: old and new DEPT roles both exist gives delete old link plus insert new;
            // only the new exists gives insert; only the old exists leaves the old link in place;
            // neither changes nothing.
            DynaBean role=serviceTemplate.selectOne("JE_CORE_ROLE", " and DEPTID='"+deptId+"' AND ROLETYPE='DEPT'");
            if(StringUtil.isNotEmpty(user.getStr("DEPTID"))){
                DynaBean oldRole=serviceTemplate.selectOne("JE_CORE_ROLE", " and DEPTID='"+user.getStr("DEPTID")+"' AND ROLETYPE='DEPT'");
                if(role!=null){
                    if(oldRole!=null){
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_USER where ROLEID='"+oldRole.getStr("ROLEID")+"' and USERID='"+dynaBean.getStr("USERID")+"'");
                        pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+dynaBean.getStr("USERID")+"','"+role.getStr("ROLEID")+"')");
                    }else{
                        pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+dynaBean.getStr("USERID")+"','"+role.getStr("ROLEID")+"')");
                    }
                }
            }else if(role!=null){
                pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+dynaBean.getStr("USERID")+"','"+role.getStr("ROLEID")+"')");
            }
            updateStaticize=true;
        }
        if(!user.getStr("MONITORDEPTCODE","").equals(currentUser.getMonitorDeptCode())){
            updateStaticize=true;
        }
        //修改岗位
        String sentryIds=dynaBean.getStr("SENTRYIDS","");
        DynaBean sentry;
        // A plain string comparison, so a reordered list such as "A,B" against "B,A" also counts
        // as a change and goes through the checks and rewrite below.
        if(!sentryIds.equals(user.getStr("SENTRYIDS",""))){
            if("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM")) &&
                    !WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                // Only the IDs added or removed are checked, for example old "A,B" and new "B,C"
                // gives [C, A]; the name at the same position in the parallel name list is used in
                // the message, so SENTRYNAMES must list names in the same order as SENTRYIDS.
                List<String> changes=getChangeLists(sentryIds.split(","),user.getStr("SENTRYIDS","").split(","));
                List<String> changeNames=getChangeLists(dynaBean.getStr("SENTRYNAMES","").split(","),
                        user.getStr("SENTRYNAMES","").split(","));
                for(String sentryId:changes){
                    if(!currentUser.getAdminPermInfo().getSentryUpdates().contains(sentryId)){
                        throw new PlatformException("您没有岗位【"+changeNames.get(changes.indexOf(sentryId))+"】修改权限!",
                                PlatformExceptionEnum.JE_RBAC_ADMINPERM_ERROR);
                    }
                }
            }

            // All old sentry links and the roles those sentries granted are removed first, then
            // the new list is added back, so unchanged sentries are relinked too.
            if(StringUtil.isNotEmpty(user.getStr("SENTRYIDS"))){
                //先删除原来的岗位对应角色
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_USER WHERE " +
                        "USERID='"+dynaBean.getStr("USERID")+"' " +
                        "AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLETYPE='SENTRY' " +
                        "AND SENTRYID IN ("+ StringUtil.buildArrayToString(user.getStr("SENTRYIDS").split(","))+"))");
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_SENTRY_USER WHERE USERID='"+dynaBean.getStr("USERID")+"' " +
                        "AND SENTRYID IN ("+ StringUtil.buildArrayToString(user.getStr("SENTRYIDS").split(","))+")");
            }
            if(StringUtil.isNotEmpty(sentryIds)){
                for(String sentryId:sentryIds.split(",")){
                    sentry=serviceTemplate.selectOne("JE_CORE_ROLE", " and SENTRYID='"+sentryId+"' AND ROLETYPE='SENTRY'");
                    // After the delete above this count is normally zero; it keeps a repeated ID
                    // such as "S1,S1" from being linked twice.
                    long count=serviceTemplate.selectCount("JE_CORE_SENTRY_USER", " AND USERID='"+dynaBean.getStr("USERID")+"' AND SENTRYID='"+sentryId+"'");
                    if(count<=0){
                        pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_SENTRY_USER(USERID,SENTRYID) values('"+dynaBean.getStr("USERID")+"','"+sentryId+"')");
                        if(sentry!=null){
                            roleIds.add(sentry.getStr("ROLEID"));
                            pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+dynaBean.getStr("USERID")+"','"+sentry.getStr("ROLEID")+"')");
                        }
                    }
                }
            }
            updateStaticize=true;
        }
        // Renaming the back user code also renames every other row that shares the old
        // BACKUSERCODE: shadow rows get "newCode_DEPTID" built from the submitted department, for
        // example "li_D1", and other rows get the plain new code.
        if(!dynaBean.getStr("BACKUSERCODE","").equals(user.getStr("BACKUSERCODE",""))){
            String userCode=user.getStr("USERCODE");
            List<DynaBean> otherUsers=serviceTemplate.selectList("JE_CORE_ENDUSER", " and BACKUSERCODE='"+user.getStr("BACKUSERCODE")+"' and USERID!='"+dynaBean.getStr("USERID")+"'");
            for(DynaBean ou:otherUsers){
                String uC=ou.getStr("USERCODE");
                if("1".equals(ou.getStr("SHADOW"))){
                    uC=dynaBean.getStr("BACKUSERCODE")+"_"+dynaBean.getStr("DEPTID");
                }else{
                    uC=dynaBean.getStr("BACKUSERCODE");
                }
                ou.set("USERCODE",uC);
                ou.set("BACKUSERCODE",dynaBean.getStr("BACKUSERCODE"));
                ou.set("$TABLE_CODE$","JE_CORE_ENDUSER");
                serviceTemplate.update(ou);
            }
            // For a shadow row the old code inside its USERCODE is replaced, for example "zs_D1"
            // becomes "li_D1"; otherwise USERCODE becomes the new back code.
            if("1".equals(user.getStr("SHADOW"))){
                userCode=userCode.replace(user.getStr("BACKUSERCODE"),dynaBean.getStr("BACKUSERCODE"));
            }else{
                userCode=dynaBean.getStr("BACKUSERCODE");
            }
            dynaBean.set("USERCODE",userCode);
            // Receives the stored row, so a missing AT_PHONE is filled with the user code held
            // before this rename.
            doUserPhoneAt(user,user.getStr("USERCODE"));
        }
        String fieldCodes=request.getParameter("FIELDCODES");
        if(StringUtil.isNotEmpty(fieldCodes)){
            Map<String, DynaBean> sentryMap=new HashMap<String, DynaBean>();
            String[] sentryCodes= dynaBean.getStr("SENTRYCODES").split(",");
            for(int i=0;i<sentryCodes.length;i++){
                // Empty entries such as a trailing comma are skipped; existing rows are found by
                // the "<CODE>_ENDUSER_ID" column of table "JE_CORE_SENTRY_<CODE>".
                String sentryCode=sentryCodes[i].toUpperCase();
                if(!StringUtil.isEmpty(sentryCode)){
                    DynaBean sentryValue=serviceTemplate.selectOne("JE_CORE_SENTRY_" + sentryCode,
                            " AND " + sentryCode + "_ENDUSER_ID='" + dynaBean.getStr("USERID")+"'");
                    if(sentryValue==null){
                        sentryValue= new DynaBean("JE_CORE_SENTRY_"+sentryCode.toUpperCase(),false);
                        sentryValue.set("$PK_CODE$","JE_CORE_SENTRY_"+sentryCode.toUpperCase()+"_ID");
                        sentryValue.set(sentryCodes[i].toUpperCase()+"_ENDUSER_ID",dynaBean.getStr("USERID"));
                    }else{
                        // A loaded row gets its table code set so the later update in
                        // saveSentryValues writes to that sentry table; new rows are inserted
                        // instead.
                        sentryValue.set("$TABLE_CODE$","JE_CORE_SENTRY_" + sentryCode);
                    }
                    sentryMap.put(sentryCodes[i],sentryValue);
                }
            }
            saveSentryValues(sentryMap,fieldCodes,request);
        }
        //修改角色
        if(!user.getStr("ROLEIDS","").equals(dynaBean.getStr("ROLEIDS",""))){
            if("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM")) &&
                    !WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                List<String> changes=getChangeLists(user.getStr("ROLEIDS","").split(","),dynaBean.getStr("ROLEIDS","").split(","));
                List<String> changeNames=getChangeLists(user.getStr("ROLENAMES","").split(","),dynaBean.getStr("ROLENAMES","").split(","));
                for(String roleId:changes){
                    if(!currentUser.getAdminPermInfo().getRoleUpdates().contains(roleId)){
                        throw new PlatformException("您没有角色【"+changeNames.get(changes.indexOf(roleId))+"】修改权限!",
                                PlatformExceptionEnum.JE_RBAC_ADMINPERM_ERROR);
                    }
                }
            }

            if(StringUtil.isNotEmpty(user.getStr("ROLEIDS",""))){
                // Only links to roles listed in the old ROLEIDS are deleted; department and sentry
                // role links outside that list stay.
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE " +
                        "USERID='"+user.getStr("USERID")+"' " +
                        "AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLEID IN ("+StringUtil.buildArrayToString(user.getStr("ROLEIDS").split(","))+"))");
            }
            if(StringUtil.isNotEmpty(dynaBean.getStr("ROLEIDS"))){
                for(String roleId:dynaBean.getStr("ROLEIDS","").split(",")){
                    roleIds.add(roleId);
                }
                // The NOT IN clause skips roles the user already holds, for example a role granted
                // by a sentry, so no duplicate link is created.
                pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) " +
                        "SELECT '"+user.getStr("USERID")+"',ROLEID " +
                        "FROM JE_CORE_ROLE WHERE ROLEID in("+StringUtil.buildArrayToString(dynaBean.getStr("ROLEIDS").split(","))+
                        ") AND ROLEID NOT IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='"+user.getStr("USERID")+"')");
            }
            updateStaticize=true;
        }
        if(!user.getStr("MONITORDEPTCODE","").equals(dynaBean.getStr("MONITORDEPTCODE",""))){
            // delete=true replaces all of the user's JG department registrations with the new
            // list; an empty list just removes them.
            doDeptUser(dynaBean.getStr("MONITORDEPTCODE",""), dynaBean.getStr("USERID"),true);
        }

        // Only a switch from VALID "0" to "1" in SaaS mode checks the limit: with 10 valid users
        // and a limit of 10, 10+1 > 10 throws and nothing further runs.
        if(WebUtils.isSaas()&& "1".equalsIgnoreCase(dynaBean.getStr("VALID"))&&"0".equalsIgnoreCase(user.getStr("VALID"))){
            SaasPermInfo saasPermInfo=saasManager.getSaasPermInfo(currentUser.getZhId(),"0");
            if((saasPermInfo.getValidUserLimit()+1)>saasPermInfo.getAllUserLimit()){
                throw new PlatformException("人员超过上限了,当前有效人员为"+saasPermInfo.getValidUserLimit()+"人。", PlatformExceptionEnum.JE_SAAS_USER_ERROR);
            }
        }
        // Runs on every update, whether or not any section above changed.
        staticizeManager.clearUserStatize(" AND USERID ='"+dynaBean.getStr("USERID")+"'",true);

        //如果用户离职
        if("0".equalsIgnoreCase(dynaBean.getStr("VALID")) && !dynaBean.getStr("VALID").equalsIgnoreCase(user.getStr("VALID"))){
            clearUserToken(dynaBean.getStr("USERID"));
        }
    }

    /**
     * Moves every listed user to the given department, applying the same admin-permission rule as
     * doUpdate, except that the user's old department must appear in the list with a "#SELF"
     * suffix, for example "D1#SELF".
     */
    @Override
    public void doUpdateDept(String ids, String deptId) {
        //更新部门用户
        List<DynaBean> users=serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN ("+StringUtil.buildArrayToString(ids.split(","))+")");
        DynaBean deptDyna=serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT",deptId);
        EndUser currentUser=SecurityUserHolder.getCurrentUser();
        for(DynaBean user:users){
            if("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM")) &&
                    !WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())){
                if(!currentUser.getAdminPermInfo().getDeptUpdates().contains(deptId)){
                    throw new PlatformException("您没有部门【"+deptDyna.getStr("DEPTNAME")+"】修改权限!",
                            PlatformExceptionEnum.JE_RBAC_ADMINPERM_ERROR);
                }
                if(StringUtil.isNotEmpty(user.getStr("DEPTID")) &&
                        !currentUser.getAdminPermInfo().getDeptUpdates().contains(user.getStr("DEPTID")+"#"+"SELF")){
                    throw new PlatformException("您没有部门【"+user.getStr("DEPTNAME")+"】修改权限!",
                            PlatformExceptionEnum.JE_RBAC_ADMINPERM_ERROR);
                }
            }
            // Switching is done by rewriting the old DEPT role link in place; if either department
            // lacks a DEPT role the existing link is left as is, and a user with no department
            // gets a new link.
            DynaBean role=serviceTemplate.selectOne("JE_CORE_ROLE", " and DEPTID='"+deptId+"' AND ROLETYPE='DEPT'");
            if(StringUtil.isNotEmpty(user.getStr("DEPTID"))){
                DynaBean oldRole=serviceTemplate.selectOne("JE_CORE_ROLE", " and DEPTID='"+user.getStr("DEPTID")+"' AND ROLETYPE='DEPT'");
                if(role!=null && oldRole!=null){
                    pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE_USER SET ROLEID='"+role.getStr("ROLEID")+"' where ROLEID='"+oldRole.getStr("ROLEID")+"' and USERID='"+user.getStr("USERID")+"'");
                }
            }else if(role!=null){
                pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+user.getStr("USERID")+"','"+role.getStr("ROLEID")+"')");
            }
            //先更新部门字段
            syncDeptZgld(user.getStr("USERID"),true);
            // A user moved to another department stops being a manager; one who stays keeps
            // ISMANAGER, so the call after the update lists them again as a manager there.
            if(!deptId.equals(user.getStr("DEPTID"))){
                user.set("ISMANAGER","0");
            }
            user.set("DEPTID",deptDyna.getStr("DEPTID"));
            user.set("DEPTCODE",deptDyna.getStr("DEPTCODE"));
            user.set("DEPTNAME",deptDyna.getStr("DEPTNAME"));
            // DEPTORDERINDEX copies the department's TREEORDERINDEX.
            user.set("DEPTORDERINDEX",deptDyna.getStr("TREEORDERINDEX"));
            serviceTemplate.update(user);
            syncDeptZgld(user.getStr("USERID"),false);
        }
    }

    /**
     * With deleteFlag true each user and all link rows are deleted; otherwise the user is marked
     * as left (STATUS and VALID "0", LZRQ set to today) and greyed out; either way cached login
     * tokens are cleared.
     */
    @Override
    public void doRemove(String ids,Boolean deleteFlag) {
        DynaBean user;
        for(String id:ids.split(",")){
            if(deleteFlag){
                //更新部门主管领导
                syncDeptZgld(ids,true);
                //先删除岗位用户表对应的业务表数据
                List<DynaBean> sentrys=serviceTemplate.selectList("JE_CORE_SENTRY", " AND SENTRYID IN " +
                        "(SELECT SENTRYID FROM JE_CORE_SENTRY_USER WHERE USERID='"+id+"')");
                for(DynaBean sentry:sentrys){
                    // Each sentry's parameter table is keyed by "<prefix>_ENDUSER_ID", with the
                    // prefix taken from sentryTableCode.
                    pcServiceTemplate.executeSql("DELETE FROM "+sentry.getStr("TABLECODE")+" WHERE " +
                            sentryTableCode(sentry)+"_ENDUSER_ID='"+id+"'");
                }
                //清空部门注册表
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DEPTREG WHERE USERID='"+id+"'");
                //解绑角色
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE USERID='"+id+"'");
                //解绑岗位
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SENTRY_USER WHERE USERID='"+id+"'");
                //解绑管理员
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ADMIN_USER WHERE USERID='"+id+"'");
                //取消关联的工作组
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_WORKGROUP_USER WHERE USERID='"+id+"'");
                //删除人脸认证信息
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_AT WHERE USERID='"+id+"'");
                // The user row itself is deleted only after every table that refers to it has been
                // cleared.
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ENDUSER WHERE USERID='"+id+"'");
                clearUserToken(id);
            }else{
                user=serviceTemplate.selectOneByPk("JE_CORE_ENDUSER",id);
                user.set("STATUS","0");
                user.set("VALID","0");
                user.set("LZRQ", DateUtils.formatDate(new Date()));
                user.set("$TABLE_CODE$","JE_CORE_ENDUSER");
                // A shadow row changes only its own icon; a non-shadow user also greys out every
                // other row sharing its BACKUSERCODE.
                if("1".equalsIgnoreCase(user.getStr("SHADOW"))){
                    user.set("ICONCLS","jeicon jeicon-users-disable");
                }else{
                    pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET " +
                            "ICONCLS='jeicon jeicon-user-disable' " +
                            "WHERE BACKUSERCODE='"+user.getStr("BACKUSERCODE")+"' AND USERID!='"+user.getStr("USERID")+"'");
                    user.set("ICONCLS","jeicon jeicon-user-disable");
                }
                serviceTemplate.update(user);
                clearUserToken(id);
            }
        }
        // Called once after the loop, for the current user's tenant.
        if(WebUtils.isSaas()){
            saasManager.getSaasPermInfo(SecurityUserHolder.getCurrentUser().getZhId(),"1");
        }
        // Staticized data is cleared only for hard deletes.
        if(deleteFlag){
            staticizeManager.clearUserStatize(" AND USERID IN ("+ StringUtil.buildArrayToString(ids.split(","))+")",true);
        }
    }

    /**
     * Undoes a soft removal: STATUS and VALID return to "1", the leave date is cleared and icons
     * are restored.
     */
    @Override
    public void doEnabled(String ids) {
        DynaBean user;
        for(String id:ids.split(",")){
            String whereSql="";
            user=serviceTemplate.selectOneByPk("JE_CORE_ENDUSER",id);
            user.set("STATUS","1");
            user.set("VALID","1");
            user.set("LZRQ", "");
            user.set("$TABLE_CODE$","JE_CORE_ENDUSER");
            if(StringUtil.isNotEmpty(user.getStr("DEPTID"))){
                whereSql+=" AND ((DEPTID ='"+user.getStr("DEPTID")+" AND ROLETYPE='DEPT')";
            }
            if(StringUtil.isNotEmpty(user.getStr("SENTRYIDS"))){
                whereSql+=" OR (SENTRYID IN ("+StringUtil.buildArrayToString(user.getStr("SENTRYIDS","").split(","))+") AND ROLETYPE='SENTRY')";
            }
            if(StringUtil.isNotEmpty(user.getStr("ROLEIDS"))){
                whereSql+=" OR (ROLEID = ("+StringUtil.buildArrayToString(user.getStr("ROLEIDS","").split(","))+") AND ROLETYPE='ROLE')";
            }
            // Shadow rows restore only their own icon; a non-shadow user also restores the icon of
            // every other row with the same BACKUSERCODE.
            if("1".equalsIgnoreCase(user.getStr("SHADOW"))){
                user.set("ICONCLS","jeicon jeicon-users-fs");
            }else{
                whereSql+=" OR (DEPTID IN (SELECT DEPTID FROM JE_CORE_ENDUSER WHERE BACKUSERCODE='"+user.getStr("BACKUSERCODE")+"' AND USERID!='"+user.getStr("USERID")+"') AND ROLETYPE='DEPT')";
                pcServiceTemplate.executeSql("UPDATE JE_CORE_ENDUSER SET ICONCLS='jeicon jeicon-khgl-pc' WHERE BACKUSERCODE='"+user.getStr("BACKUSERCODE")+"' AND USERID!='"+user.getStr("USERID")+"'");
                user.set("ICONCLS","jeicon jeicon-khgl-pc");
            }
            serviceTemplate.update(user);
        }
        if(WebUtils.isSaas()){
            saasManager.getSaasPermInfo(SecurityUserHolder.getCurrentUser().getZhId(),"1");
        }
    }

    /**
     * Returns the active sentries among the given IDs in ORDERINDEX order, each carrying its
     * parameter definitions under "sentryParams" together with this user's stored values.
     */
    @Override
    public List<DynaBean> loadSentryParams(String sentryIds,String userId){
        String[] idArray=sentryIds.split(",");
        String idStr=StringUtil.buildArrayToString(idArray);
        List<DynaBean> sentrys=serviceTemplate.selectList("JE_CORE_SENTRY", " and SENTRYID in ("+idStr+") AND STATUS='1' ORDER BY ORDERINDEX");
        List<DynaBean> params;
        DynaBean valueBean;
        String fieldCode;
        for(DynaBean sentry:sentrys){
            params=serviceTemplate.selectList("JE_CORE_SENTRYPARAMS", " and SENTRYPARAMS_SENTRY_ID='"+sentry.getStr("SENTRYID")+"' ORDER BY SY_ORDERINDEX");
            valueBean=null;
            if(StringUtil.isNotEmpty(sentry.getStr("TABLECODE"))){
                // Sentries without a parameter table still return their definitions, just with no
                // SENTRYPARAMS_VALUE.
                valueBean=serviceTemplate.selectOne(sentry.getStr("TABLECODE"), " and "+sentryTableCode(sentry)+"_ENDUSER_ID='"+userId+"'");
            }
            for(DynaBean param:params){
                // Example: sentry code "mgr" with table JE_CORE_SENTRY_MGR and field "level" reads
                // column MGR_LEVEL, and the code becomes "mgr#MGR_LEVEL", the same "key#COLUMN"
                // form that saveSentryValues splits on '#'.
                fieldCode=sentryTableCode(sentry)+"_"+param.getStr("SENTRYPARAMS_FIELDCODE").toUpperCase();
                if(valueBean!=null){
                    param.set("SENTRYPARAMS_VALUE",valueBean.get(fieldCode));
                }
                param.set("SENTRYPARAMS_CODE",sentry.getStr("SENTRYCODE")+"#"+fieldCode);
            }
            sentry.set("sentryParams",params);
        }
        return sentrys;
    }

    /**
     * Builds four root nodes for picking users: department, role and sentry trees filtered to
     * STATUS '1' plus the scope from getQuerySql, and a flat list of work groups created by the
     * current user.
     */
    @Override
    public List<JSONTreeNode> loadQueryInfo(){
        List<JSONTreeNode> children=new ArrayList<JSONTreeNode>();
        //部门树
        DynaBean deptResourceTable = BeanUtils.getInstance().getResourceTable("JE_CORE_DEPARTMENT");
        List<DynaBean> deptTableColumns = (List<DynaBean>)deptResourceTable.get("$TABLECOLUMNS$");
        JSONTreeNode deptTemplate = BeanUtils.getInstance().buildJSONTreeNodeTemplate(deptTableColumns);
        QueryInfo deptQueryInfo=new QueryInfo();
        deptQueryInfo.setWhereSql(" and STATUS='1' "+getQuerySql("JE_CORE_DEPARTMENT","DEPTID"));
        deptQueryInfo.setOrderSql(" order by orderIndex");
        List<JSONTreeNode> deptTreeNodeList = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_DEPARTMENT", deptTemplate, deptQueryInfo);
        for(JSONTreeNode node:deptTreeNodeList){
            // Each node is tagged with its source type in nodeInfo, and its row data is replaced
            // with an empty map.
            node.setNodeInfo("DEPARTMENT");
            node.setBean(new HashMap());
            node.setIconCls("");
        }
        JSONTreeNode deptRootNode=pcServiceTemplate.buildJSONNewTree(deptTreeNodeList,"ROOT");
        deptRootNode.setText("按部门查询");
        deptRootNode.setIconCls("jeicon jeicon-user-department");
        children.add(deptRootNode);
        //角色树
        DynaBean roleResourceTable = BeanUtils.getInstance().getResourceTable("JE_CORE_ROLE");
        List<DynaBean> roleTableColumns = (List<DynaBean>)roleResourceTable.get("$TABLECOLUMNS$");
        JSONTreeNode roleTemplate = BeanUtils.getInstance().buildJSONTreeNodeTemplate(roleTableColumns);
        QueryInfo roleQueryInfo=new QueryInfo();
        // Only plain roles (ROLETYPE 'ROLE') appear in the role tree, never department or sentry
        // roles.
        roleQueryInfo.setWhereSql(" and STATUS='1' and ROLETYPE='ROLE' "+getQuerySql("JE_CORE_ROLE","ROLEID"));
        roleQueryInfo.setOrderSql(" order by orderIndex");
        List<JSONTreeNode> roleTreeNodeList= pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_ROLE", roleTemplate, roleQueryInfo);
        for(JSONTreeNode node:roleTreeNodeList){
            node.setNodeInfo("ROLE");
            node.setIconCls("");
            node.setBean(new HashMap());
            if("ROOT".equalsIgnoreCase(node.getId())){
            }
        }
        JSONTreeNode roleRootNode=pcServiceTemplate.buildJSONNewTree(roleTreeNodeList,"ROOT");
        roleRootNode.setText("按角色查询");
        roleRootNode.setIconCls("jeicon jeicon-users-fs");
        children.add(roleRootNode);
        //岗位树
        DynaBean sentResourceTable = BeanUtils.getInstance().getResourceTable("JE_CORE_SENTRY");
        List<DynaBean> sentTableColumns = (List<DynaBean>)sentResourceTable.get("$TABLECOLUMNS$");
        JSONTreeNode sentTemplate = BeanUtils.getInstance().buildJSONTreeNodeTemplate(sentTableColumns);
        QueryInfo sentQueryInfo=new QueryInfo();
        sentQueryInfo.setWhereSql(" and STATUS='1' "+getQuerySql("JE_CORE_SENTRY","SENTRYID"));
        sentQueryInfo.setOrderSql(" order by orderIndex");
        List<JSONTreeNode> sentTreeNodeList = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_SENTRY", sentTemplate, sentQueryInfo);
        for(JSONTreeNode node:sentTreeNodeList){
            node.setNodeInfo("SENTRY");
            node.setBean(new HashMap());
            node.setIconCls("");
        }
        JSONTreeNode sentRootNode=pcServiceTemplate.buildJSONNewTree(sentTreeNodeList,"ROOT");
        sentRootNode.setText("按岗位查询");
        sentRootNode.setIconCls("jeicon jeicon-job-management");
        children.add(sentRootNode);
        //工作组
        JSONTreeNode workGroupRootNode= TreeUtil.buildRootNode();
        EndUser currentUser=SecurityUserHolder.getCurrentUser();
        // Work groups are matched on SY_CREATEUSER equal to the current user's code and added as
        // leaves directly under a fresh root.
        List<DynaBean> workGroups=serviceTemplate.selectList("JE_CORE_WORKGROUP"," AND SY_CREATEUSER='"+currentUser.getUserCode()+"'");
        for(DynaBean workGroup:workGroups){
            JSONTreeNode node=TreeUtil.buildTreeNode(workGroup.getStr("JE_CORE_WORKGROUP_ID"),workGroup.getStr("WORKGROUP_NAME"),workGroup.getStr("WORKGROUP_CODE"),"WORKGROUP","","",workGroupRootNode.getId());
            node.setLeaf(true);
            workGroupRootNode.getChildren().add(node);
        }
        workGroupRootNode.setNodeInfo("WORKGROUP");
        workGroupRootNode.setText("按工作组查询");
        workGroupRootNode.setIconCls("jeicon jeicon-group");
        children.add(workGroupRootNode);
        return children;
    }

    /**
     * Returns an extra WHERE fragment that scopes tree rows: by tenant in SaaS mode, by group
     * company when JE_SYS_COMPANYWHERE is "1", and otherwise an empty string.
     */
    private String getQuerySql(String tableCode,String pkCode) {
        String querySql = "";
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (WebUtils.isSaas()) {
            String sql = " AND ZHID='" + currentUser.getZhId()+"'";
            // For roles, a SaaS user sees only ROLERANK 'SYS' roles and the tenant filter is
            // dropped; any other user sees their tenant's 'YH' roles.
            if ("JE_CORE_ROLE".equals(tableCode)) {
                if (currentUser.getSaas()) {
                    sql = " AND ROLERANK='SYS'";
                } else {
                    sql += " AND ROLERANK='YH'";
                }
            }
            return sql;
        }
        if (!"1".equals(WebUtils.getSysVar("JE_SYS_COMPANYWHERE"))) {
            return querySql;
        }
        // Rows are filtered by JTGSID, and when none of them hangs directly under ROOT the
        // ancestor IDs of the shallowest row are added so the tree can still be linked up to ROOT.
        querySql += " AND JTGSID='" + currentUser.getJtgsId() + "'";
        List<DynaBean> lists = serviceTemplate.selectList(tableCode, querySql);
        Set<String> parentIds = new HashSet<String>();
        int layer = -1;
        Boolean flag = false;
        for (DynaBean bean : lists) {
            String pkValue = bean.getStr(pkCode);
            String parent = bean.getStr("PARENT");
            if ("ROOT".equalsIgnoreCase(pkValue)) {
                continue;
            }
            // Once any row's parent is ROOT the flag stays true and no ancestors are added,
            // because the filtered rows already reach the root.
            if ("ROOT".equalsIgnoreCase(parent)) {
                flag = true;
            }
            if (!flag) {
                String path = bean.getStr("PATH");
                String[] ids = path.split("/");
                // The first row fixes the reference depth; for example PATH "/ROOT/A/B/C" splits
                // into 5 parts and collects {A, B}, leaving out the empty part, ROOT and the row's
                // own ID.
                if (layer == -1) {
                    layer = ids.length;
                    for (String id : ids) {
                        if (!StringUtil.isEmpty(id) && !pkValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
                            parentIds.add(id);
                        }
                    }
                }
                // A later row with fewer parts replaces the set, for example "/ROOT/A/D" (4 parts)
                // gives {A}; the depth is not lowered, so any path shorter than the first row's
                // replaces it.
                if (ids.length < layer) {
                    parentIds = new HashSet<String>();
                    for (String id : ids) {
                        if (!StringUtil.isEmpty(id) && !pkValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
                            parentIds.add(id);
                        }
                    }
                }
            }
        }
        if (!flag && parentIds.size() > 0 && StringUtil.isNotEmpty(querySql)) {
            // Example result: " AND ((1=1 AND JTGSID='g') OR DEPTID IN (A))", which keeps the
            // group's rows and also the ancestors needed to reach ROOT.
            querySql = " AND ((1=1 " + querySql + ") OR " + pkCode + " IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds)) + "))";
        }
        return querySql;
    }

    /**
     * The department tree alone, with the caller's whereSql added before the scope filter from
     * getQuerySql; returns only the root node.
     */
    @Override
    public JSONTreeNode loadDeptInfo(String whereSql){
        //部门树
        DynaBean deptResourceTable = BeanUtils.getInstance().getResourceTable("JE_CORE_DEPARTMENT");
        List<DynaBean> deptTableColumns = (List<DynaBean>)deptResourceTable.get("$TABLECOLUMNS$");
        JSONTreeNode deptTemplate = BeanUtils.getInstance().buildJSONTreeNodeTemplate(deptTableColumns);
        QueryInfo deptQueryInfo=new QueryInfo();
        deptQueryInfo.setWhereSql(" and STATUS='1' "+whereSql+" "+getQuerySql("JE_CORE_DEPARTMENT","DEPTID"));
        deptQueryInfo.setOrderSql(" order by orderIndex");
        List<JSONTreeNode> deptTreeNodeList = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_DEPARTMENT", deptTemplate, deptQueryInfo);
        for(JSONTreeNode node:deptTreeNodeList){
            node.setNodeInfo("DEPARTMENT");
            node.setBean(new HashMap());
            node.setIconCls("");
        }
        JSONTreeNode deptRootNode=pcServiceTemplate.buildJSONNewTree(deptTreeNodeList,"ROOT");
        deptRootNode.setText("按部门查询");
        deptRootNode.setIconCls("jeicon jeicon-user-department");
        return deptRootNode;
    }

    /**
     * Each "key#COLUMN" field code copies the request parameter of the same full name into COLUMN
     * on the bean mapped under key, for example "mgr#MGR_LEVEL" sets MGR_LEVEL from parameter
     * "mgr#MGR_LEVEL"; codes whose key is not in the map are ignored, and a matching code must
     * contain '#'.
     */
    private void saveSentryValues(Map<String, DynaBean> sentryMap, String fieldCodes, HttpServletRequest request) {
        for(String fieldCode:fieldCodes.split(",")){
            String[] fieldArray=fieldCode.split("#");
            DynaBean sentryValue=sentryMap.get(fieldArray[0]);
            if(sentryValue!=null){
                String value=request.getParameter(fieldCode);
                sentryValue.set(fieldArray[1],value);
            }
        }
        for (DynaBean sentryValue: sentryMap.values()) {
            // A bean that already has a primary key value is updated; a new one is inserted, so
            // each sentry table holds one row per user.
            if (StringUtil.isNotEmpty(sentryValue.getPkValue())) {
                serviceTemplate.update(sentryValue);
            } else {
                serviceTemplate.insert(sentryValue);
            }
        }
    }

    /**
     * Only plain roles (ROLETYPE 'ROLE') are returned; department and sentry roles linked to the
     * user are left out.
     */
    public List<DynaBean> getRoles(String userId){
        return serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLETYPE='ROLE' AND ROLEID IN " +
                "(SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='"+userId+"')");
    }

    public List<DynaBean> getSentrys(String userId){
        return serviceTemplate.selectList("JE_CORE_SENTRY"," AND SENTRYID IN " +
                "(SELECT SENTRYID FROM JE_CORE_SENTRY_USER WHERE USERID='"+userId+"')");
    }


    /**
     * Returns the user's row in the sentry's parameter table, with the key column prefix from
     * sentryTableCode.
     */
    public  DynaBean getSentryValues(String userId,String sentryId){
        DynaBean sentry=serviceTemplate.selectOneByPk("JE_CORE_SENTRY",sentryId);
        String tableCode=sentry.getStr("TABLECODE");
        return serviceTemplate.selectOne(tableCode,
                " AND "+sentryTableCode(sentry)+"_ENDUSER_ID='"+userId+"'");
    }

    /**
     * Unlike loadSentryParams, no ordering is applied.
     */
    public List<DynaBean> getSentryParams(String sentryId){
        return serviceTemplate.selectList("JE_CORE_SENTRYPARAMS", " AND SENTRYPARAMS_SENTRY_ID='"+sentryId+"'");
    }

    @Override
    public List<DynaBean> getUsersByRole(String roleId){
        // Matches any role type, including department and sentry roles.
        return serviceTemplate.selectList("JE_CORE_ENDUSER"," AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='"+roleId+"')");
    }

    @Override
    public List<DynaBean> getUserBySentry(String sentryId) {
        return serviceTemplate.selectList("JE_CORE_ENDUSER"," AND USERID IN (SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID='"+sentryId+"')");
    }

    @Override
    public List<DynaBean> getUserByDept(String deptId) {
        return serviceTemplate.selectList("JE_CORE_ENDUSER"," AND DEPTID='"+deptId+"'");
    }

    /**
     * Returns every row of the sentry's parameter table, for all users.
     */
    public List<DynaBean> getSentryValues(String sentryId){
        DynaBean sentry=serviceTemplate.selectOneByPk("JE_CORE_SENTRY",sentryId);
        String tableCode=sentry.getStr("TABLECODE");
        return serviceTemplate.selectList(tableCode,"");
    }

    /**
     * Symmetric difference of two lists, ignoring empty entries: items only in array1 come first,
     * then those only in array2; for example [A,B] and [B,C] gives [A,C], and duplicates are kept,
     * so [A,A] and [] gives [A,A].
     */
    private List<String> getChangeLists(String[] array1,String[] array2){
        List<String> changes=new ArrayList<String>();
        for(String v:array1){
            if(!StringUtil.isEmpty(v) && !ArrayUtils.contains(array2,v)){
                changes.add(v);
            }
        }
        for(String v:array2){
            if(!StringUtil.isEmpty(v) && !ArrayUtils.contains(array1,v)){
                changes.add(v);
            }
        }
        return changes;
    }

    /**
     * Imports one user row: it fills the code from the name's full pinyin when missing, resolves
     * the department by code or else by name, sets creation and default fields, then inserts and
     * links the department role.
     */
    public DynaBean impUserData(DynaBean dynaBean){
        String userName=dynaBean.getStr("USERNAME");
        String userCode=dynaBean.getStr("BACKUSERCODE");
        if(StringUtil.isEmpty(userCode)){
            userCode= PingYinUtil.getInstance().getFullSpell(userName);
            dynaBean.set("BACKUSERCODE",userCode);
        }
        dynaBean.set("USERCODE",dynaBean.getStr("BACKUSERCODE"));
        String deptName=dynaBean.getStr("DEPTNAME");
        String deptCode=dynaBean.getStr("DEPTCODE");
        String deptWhere=" AND DEPTCODE='"+deptCode+"'";
        if(StringUtil.isNotEmpty(deptCode)){
            deptWhere=" AND DEPTCODE='"+deptCode+"'";
        }else if(StringUtil.isNotEmpty(deptName)){
            deptWhere=" AND DEPTNAME='"+deptName+"'";
        }
        // When no department matches, the row keeps the department fields it was given.
        DynaBean dept=serviceTemplate.selectOne("JE_CORE_DEPARTMENT", deptWhere);
        //存在部门信息
        if(dept!=null){
            dynaBean.set("DEPTNAME",dept.getStr("DEPTNAME"));
            dynaBean.set("DEPTCODE",dept.getStr("DEPTCODE"));
            dynaBean.set("DEPTID",dept.getStr("DEPTID"));
            dynaBean.set("DEPTORDERINDEX",dept.getStr("TREEORDERINDEX"));
        }

        // Creation audit fields come from the current user and that user's department.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        dynaBean.set("CREATEUSERID",currentUser.getId());
        dynaBean.set("CREATEUSER",currentUser.getUserCode());
        dynaBean.set("CREATEUSERNAME",currentUser.getUsername());
        dynaBean.set("CREATEORG",currentUser.getDept().getDeptCode());
        dynaBean.set("CREATEORGNAME",currentUser.getDept().getDeptName());
        dynaBean.set("CREATEORGID",currentUser.getDept().getDeptId());
        dynaBean.set("CREATETIME", DateUtils.formatDateTime(new Date()));
        dynaBean.set("AUDFLAG","NOSTATUS");
        dynaBean.set("STATUS","1");
        dynaBean.set("ISMANAGER", "0");
        dynaBean.set("ICONCLS","jeicon jeicon-khgl-pc");
        dynaBean.set("SHADOW", "0");
        dynaBean.set("VALID", "1");
        dynaBean.set("ISSYSUSER","1");
        dynaBean.set("EXPIRYDATE", "YJ");
        dynaBean.set("MARRIED","0");
        // 添加用户后修改默认密码
        Md5PasswordEncoder md5=new Md5PasswordEncoder();
        String defaulePassWord=md5.encodePassword(StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_PASSWORD"),"123456"),null);
        dynaBean.set("PASSWORD",defaulePassWord);
        //判断userCode是否重复
        Long count=serviceTemplate.selectCount("JE_CORE_ENDUSER", " AND USERCODE='"+userCode+"'");
        if(count>0){
            userCode=userCode+(count+1);
            dynaBean.set("BACKUSERCODE",userCode);
            dynaBean.set("USERCODE",userCode);
        }
        //插入人员信息
        dynaBean = serviceTemplate.insert(dynaBean);
        //添加角色绑定
        DynaBean role=serviceTemplate.selectOne("JE_CORE_ROLE", " AND DEPTID='"+dynaBean.getStr("DEPTID")+"' AND ROLETYPE='DEPT'");
        // The department role link is inserted only when the resolved department has a DEPT role.
        if(role!=null){
            DynaBean roleUser=new DynaBean("JE_CORE_ROLE_USER",false);
            roleUser.set("ROLEID",role.getStr("ROLEID"));
            roleUser.set("USERID",dynaBean.getStr("USERID"));
            serviceTemplate.insert(roleUser);
        }
        return dynaBean;
    }

    /**
     * Keeps the user's JG-type department registrations; delete=true drops the existing ones
     * first, and codes that match no department are skipped.
     */
    private void doDeptUser(String deptCodes,String userId,Boolean delete){
        if(delete){
            pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_DEPTREG WHERE TYPE='JG' and USERID='"+userId+"'");
        }
        if(StringUtil.isNotEmpty(deptCodes)){
            List<DynaBean> depts=serviceTemplate.selectList("JE_CORE_DEPARTMENT", " and DEPTCODE IN ("+StringUtil.buildArrayToString(deptCodes.split(","))+")", "DEPTID");
            for(DynaBean dept:depts){
                DynaBean userDept=new DynaBean("JE_CORE_DEPTREG",true);
                userDept.set("USERID", userId);
                userDept.set("DEPTID", dept.getStr("DEPTID"));
                userDept.set("TYPE","JG");
                serviceTemplate.insert(userDept);
            }
        }
    }

    /**
     * Cache-aside lookup: an empty ID gives null, a cache miss reads the row, and only a found row
     * is cached.
     */
    @Override
    public DynaBean getUserById(String userId) {
        if(StringUtil.isEmpty(userId)){
            return null;
        }
        DynaBean user = UserCacheManager.getCacheValue(userId);
        if(user == null){
            user = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER",userId);
            if(user != null){
                UserCacheManager.putCache(userId,user);
            }
        }
        return user;
    }

    /**
     * Reads the row directly, bypassing the user cache, and builds an EndUser through
     * loginService; a missing user gives null.
     */
    @Override
    public EndUser getUserInfoById(String userId) {
        DynaBean userBean = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER",userId);
        if(userBean==null){
            return null;
        }
        EndUser user = loginService.buildUserInfo(userBean);
        return user;
    }

    /**
     * Placeholder user whose code and ID are both "unknown".
     */
    @Override
    public EndUser getUnknowUser() {
        EndUser currentUser=new EndUser();
        currentUser.setUsername("未知用户");
        currentUser.setUserCode("unknown");
        currentUser.setUserId("unknown");
        currentUser.setUserId("unknown");
        return currentUser;
    }

    /**
     * Resolves each ID through the cache in input order; unknown IDs are dropped and repeated IDs
     * are returned again.
     */
    @Override
    public List<DynaBean> getUserByIds(String userIds) {
        List<DynaBean> users=new ArrayList<DynaBean>();
        if(StringUtil.isEmpty(userIds)){
            return users;
        }
        for(String userId:userIds.split(",")){
            DynaBean user=getUserById(userId);
            if(user!=null){
                users.add(user);
            }
        }
        return users;
    }

    /**
     * For each department holding any of the listed users, ZGLDNAME and ZGLDID are rebuilt as
     * comma lists of that department's users with ISMANAGER '1'; deleteFlag excludes the listed
     * users, for example recomputing before they leave.
     */
    @Override
    public void syncDeptZgld(String userIds,Boolean deleteFlag) {
        //首先获取影响的部门
        List<DynaBean> depts=serviceTemplate.selectList("JE_CORE_DEPARTMENT"," AND DEPTID IN (SELECT DEPTID FROM JE_CORE_ENDUSER WHERE USERID IN ("+StringUtil.buildArrayToString(userIds.split(","))+"))");
        // Departments are found through the users' current DEPTID, so callers run this before
        // changing or deleting the user rows.
        String delUserSql="";
        if(deleteFlag){
            delUserSql=" AND USERID NOT IN ("+StringUtil.buildArrayToString(userIds.split(","))+")";
        }
        for(DynaBean dept:depts){
            List<DynaBean> users=serviceTemplate.selectList("JE_CORE_ENDUSER"," AND ISMANAGER='1' AND DEPTID='"+dept.getStr("DEPTID")+"'"+delUserSql,"USERNAME,USERID");
            dept.set("ZGLDNAME",StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users,"USERNAME"),","));
            dept.set("ZGLDID",StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users,"USERID"),","));
            serviceTemplate.update(dept);
        }
    }


    /**
     *leaderTypes类型
     *  ZS 直属
     *  JG 交管
     *  FZR 负责
     *  ZG 主管
     */
    public String[] getUserLeaderIds(String userIds,String leaderTypes) {
        // Collects leader IDs across all users and requested types in first-seen order without
        // duplicates; empty IDs and unknown types are skipped, for example users "u1,u2" with
        // types "ZS,ZG".
        List<String> leaderIds=new ArrayList<String>();
        for(String userId:userIds.split(",")){
            UserLeader leaderObj=getUserLeaderInfo(userId);
            for(String leaderType:leaderTypes.split(",")){
                if("ZS".equals(leaderType)){
                    for(String leaderId:leaderObj.getZsUserIds()){
                        if(StringUtil.isNotEmpty(leaderId)
                                && !leaderIds.contains(leaderId)){
                            leaderIds.add(leaderId);
                        }
                    }
                }else if("JG".equals(leaderType)){
                    for(String leaderId:leaderObj.getJgUserIds()){
                        if(StringUtil.isNotEmpty(leaderId)
                                && !leaderIds.contains(leaderId)){
                            leaderIds.add(leaderId);
                        }
                    }
                }else if("FZR".equals(leaderType)){
                    for(String leaderId:leaderObj.getFzrUserIds()){
                        if(StringUtil.isNotEmpty(leaderId)
                                && !leaderIds.contains(leaderId)){
                            leaderIds.add(leaderId);
                        }
                    }
                }else if("ZG".equals(leaderType)){
                    for(String leaderId:leaderObj.getZgUserIds()){
                        if(StringUtil.isNotEmpty(leaderId)
                                && !leaderIds.contains(leaderId)){
                            leaderIds.add(leaderId);
                        }
                    }
                }
            }
        }
        return ArrayUtils.getArray(leaderIds);
    }

    /**
     *leaderTypes类型
     *  ZS 直属
     *  JG 交管
     *  FZR 负责
     *  ZG 主管
     */
    public String[] getUserBranchIds(String userIds,String leaderTypes) {
        // Same merge as getUserLeaderIds, but over the reverse relation from getUserBranchInfo.
        List<String> branchIds=new ArrayList<String>();
        for(String userId:userIds.split(",")){
            UserLeader leaderObj=getUserBranchInfo(userId);
            for(String leaderType:leaderTypes.split(",")){
                if("ZS".equals(leaderType)){
                    for(String branchId:leaderObj.getZsUserIds()){
                        if(StringUtil.isNotEmpty(branchId)
                                && !branchIds.contains(branchId)){
                            branchIds.add(branchId);
                        }
                    }
                }else if("JG".equals(leaderType)){
                    for(String branchId:leaderObj.getJgUserIds()){
                        if(StringUtil.isNotEmpty(branchId)
                                && !branchIds.contains(branchId)){
                            branchIds.add(branchId);
                        }
                    }
                }else if("FZR".equals(leaderType)){
                    for(String branchId:leaderObj.getFzrUserIds()){
                        if(StringUtil.isNotEmpty(branchId)
                                && !branchIds.contains(branchId)){
                            branchIds.add(branchId);
                        }
                    }
                }else if("ZG".equals(leaderType)){
                    for(String branchId:leaderObj.getZgUserIds()){
                        if(StringUtil.isNotEmpty(branchId)
                                && !branchIds.contains(branchId)){
                            branchIds.add(branchId);
                        }
                    }
                }
            }
        }
        return ArrayUtils.getArray(branchIds);
    }

    @Override
    public UserLeader getUserLeaderInfo(String userId) {
        // A miss reads the rows where this user is USERID and groups each LEADERID by TYPE; the
        // result is cached even when empty, so relation changes show only after the entry is
        // evicted.
        UserLeader leaderObj=UserLeaderCacheManager.getCacheValue(userId);
        if(leaderObj==null){
            List<DynaBean> leaders=serviceTemplate.selectList("JE_CORE_USER_LEADER"," AND USERID IN ('"+userId+"')");
            leaderObj=new UserLeader();
            for(DynaBean leader:leaders){
                String leaderId=leader.getStr("LEADERID");
                String type=leader.getStr("TYPE");
                if("ZS".equals(type)){
                    if(!leaderObj.getZsUserIds().contains(leaderId)){
                        leaderObj.getZsUserIds().add(leaderId);
                    }
                }else if("JG".equals(type)){
                    if(!leaderObj.getJgUserIds().contains(leaderId)){
                        leaderObj.getJgUserIds().add(leaderId);
                    }
                }else if("FZR".equals(type)){
                    if(!leaderObj.getFzrUserIds().contains(leaderId)){
                        leaderObj.getFzrUserIds().add(leaderId);
                    }
                }else if("ZG".equals(type)){
                    if(!leaderObj.getZgUserIds().contains(leaderId)){
                        leaderObj.getZgUserIds().add(leaderId);
                    }
                }
            }
            UserLeaderCacheManager.putCache(userId,leaderObj);
        }
        return leaderObj;
    }

    @Override
    public UserLeader getUserBranchInfo(String userId) {
        UserLeader branchObj=UserBranchCacheManager.getCacheValue(userId);
        if(branchObj==null){
            // The reverse of getUserLeaderInfo: rows where this user is LEADERID, grouping each
            // USERID by TYPE, cached in the branch cache.
            List<DynaBean> branchs=serviceTemplate.selectList("JE_CORE_USER_LEADER"," AND LEADERID IN ('"+userId+"')");
            branchObj=new UserLeader();
            for(DynaBean branch:branchs){
                String branchId=branch.getStr("USERID");
                String type=branch.getStr("TYPE");
                if("ZS".equals(type)){
                    if(!branchObj.getZsUserIds().contains(branchId)){
                        branchObj.getZsUserIds().add(branchId);
                    }
                }else if("JG".equals(type)){
                    if(!branchObj.getJgUserIds().contains(branchId)){
                        branchObj.getJgUserIds().add(branchId);
                    }
                }else if("FZR".equals(type)){
                    if(!branchObj.getFzrUserIds().contains(branchId)){
                        branchObj.getFzrUserIds().add(branchId);
                    }
                }else if("ZG".equals(type)){
                    if(!branchObj.getZgUserIds().contains(branchId)){
                        branchObj.getZgUserIds().add(branchId);
                    }
                }
            }
            UserBranchCacheManager.putCache(userId,branchObj);
        }
        return branchObj;
    }

    /**
     * The user's login details must be read before their key is deleted, since each entry's
     * tokenId is needed to drop that token from the token-to-user cache.
     */
    @Override
    public void clearUserToken(String userId) {
        List<Map<String, String>> userLoginInfos = LoginDetailTokenCacheManager.get(userId);
        if(userLoginInfos!=null){
            for(Map<String,String> loginInfo:userLoginInfos){
                if(loginInfo!=null&& StringUtils.isNotBlank(loginInfo.get("tokenId"))){
                    TokenUserCacheManager.removeCache(loginInfo.get("tokenId"));
                }
            }
        }
        LoginDetailTokenCacheManager.deleteKey(userId);
    }

    /**
     * Evicts both leader and branch cache entries for every user of tenant zhId; the user cache is
     * left as is.
     */
    @Override
    public void removeLeaderAndBranch(String zhId) {
        List<Map> users=serviceTemplate.queryMapBySql("select USERID from JE_CORE_ENDUSER where ZHID='"+zhId+"'");
        if(users!=null){
            for(Map user:users){
                String userId=user.get("USERID").toString();
                UserLeaderCacheManager.removeCache(userId);
                UserBranchCacheManager.removeCache(userId);
            }
        }
    }

    /**
     * 设置用户离/在职
     * @param userId
     * @param isValid
     */
    @Override
    public void setUserValidOrNotValid(String userId, boolean isValid) {
        DynaBean userModel = new DynaBean("JE_CORE_ENDUSER", true);
        String rbacValid = isValid ? "1" : "0";
        userModel.setStr("VALID", rbacValid);
        userModel.setStr("USERID", userId);
        userModel.set("$TABLE_CODE$", "JE_CORE_ENDUSER");
        userModel.set("$PK_CODE$", "USERID");
        serviceTemplate.buildModelModifyInfo(userModel);
        serviceTemplate.update(userModel);
    }

    /**
     * 更新手机人脸
     * @param user
     */
    @Override
    public void updateUserPhoneAt(DynaBean user) {
        // Blank USERID or BACKUSERCODE makes this a no-op.
        String userid=user.getStr("USERID");
        String usercode=user.getStr("BACKUSERCODE");
        if(StringUtils.isBlank(userid)||StringUtils.isBlank(usercode)){
            return;
        }
        List<DynaBean> useAts = serviceTemplate.selectList("JE_CORE_AT", " AND USERID = '" + userid + "'");
        // The first existing row has AT_PHONE overwritten with BACKUSERCODE, and PHONE is appended
        // to the method codes unless the code string already contains it, for example "X" becomes
        // "X,PHONE".
        if(useAts!=null&&useAts.size()>0){
            DynaBean rzInfo=useAts.get(0);
            rzInfo.set("AT_PHONE",usercode);
            rzInfo.set("AT_PHONE_T",DateUtils.formatDateTime(new Date()));
            String code = rzInfo.getStr("AT_RZFS_CODE");
            String name = rzInfo.getStr("AT_RZFS_NAME");
            if(StringUtils.isBlank(code)){
                rzInfo.set("AT_RZFS_CODE","PHONE");
                rzInfo.set("AT_RZFS_NAME","手机");
            }else if(!code.contains("PHONE")){
                rzInfo.set("AT_RZFS_CODE",code+",PHONE");
                rzInfo.set("AT_RZFS_NAME",name+",手机");
            }
            serviceTemplate.update(rzInfo);
        }else{
            DynaBean rzInfo = new DynaBean("JE_CORE_AT", true);
            rzInfo.set("USERID",user.getStr("USERID"));
            rzInfo.set("USERNAME",user.getStr("USERNAME"));
            rzInfo.set("SY_JTGSMC",user.getStr("JTGSMC"));
            rzInfo.set("SY_JTGSID",user.getStr("JTGSID"));
            rzInfo.set("SY_ZHMC",user.getStr("ZHMC"));
            rzInfo.set("SY_ZHID",user.getStr("ZHID"));
            rzInfo.set("AT_PHONE",usercode);
            rzInfo.set("AT_PHONE_T",DateUtils.formatDateTime(new Date()));
            rzInfo.set("AT_RZFS_CODE","PHONE");
            rzInfo.set("AT_RZFS_NAME","手机");
            serviceTemplate.insert(rzInfo);
        }
    }

    /**
     * Runs the phone fill for every user except the one with USERCODE "admin"; since only an empty
     * AT_PHONE is filled, running it again keeps the existing values.
     */
    public void syncUserPhoneAt() {
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", "");
        for(DynaBean user : users){
            String userCode = user.getStr("USERCODE");
            if(userCode.equals("admin")){
                continue ;
            }
            doUserPhoneAt(user,user.getStr("USERCODE"));
        }
    }

    /**
     * Injected by bean name; the other setters below follow the same pattern.
     */
    @Resource(name = "PCDynaServiceTemplate")
    public void setServiceTemplate(PCDynaServiceTemplate serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }

    @Resource(name = "funcPermManager")
    public void setFuncPermManager(FuncPermManager funcPermManager) {
        this.funcPermManager = funcPermManager;
    }

    @Resource(name="staticizeManager")
    public void setStaticizeManager(StaticizeManager staticizeManager) {
        this.staticizeManager = staticizeManager;
    }
    @Resource(name="adminPermManager")
    public void setAdminPermManager(AdminPermManager adminPermManager) {
        this.adminPermManager = adminPermManager;
    }

	/**
	 * Collects the CP_DEFAULT_ROLE_ID lists of the tenant's installed products and returns the
	 * tenant's plain roles whose BASEROLEID is among them; with no defaults it returns an empty
	 * list, and IDs repeated across products are harmless in the IN list.
	 */
	@Override
	public List<DynaBean> findUserDefaultRoles(String tenantId) {
		List<DynaBean> userDefaultRoles = new ArrayList<DynaBean>();
		List<DynaBean> installedProducts = serviceTemplate.selectList("JE_SAAS_CPYH", " AND JE_SAAS_YH_ID = '" + tenantId +"'");
		List<String> productDefaultRoleIdList = new ArrayList<String>();
		for (DynaBean installedProduct : installedProducts) {
			String productId = installedProduct.getStr("JE_SAAS_CP_ID");
			DynaBean productModel = serviceTemplate.selectOneByPk("JE_SAAS_CP",productId);
			String productDefaultRoleIds = productModel.getStr("CP_DEFAULT_ROLE_ID");
			if(StringUtil.isNotEmpty(productDefaultRoleIds)){
				String[] productDefaultRoleIdArray = productDefaultRoleIds.split(",");
				productDefaultRoleIdList.addAll(Arrays.asList(productDefaultRoleIdArray));
			}
		}

		if(productDefaultRoleIdList.size()>0){
			userDefaultRoles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLETYPE='ROLE' AND ZHID = '" + tenantId +"' AND BASEROLEID IN (" + StringUtil.buildArrayToString(productDefaultRoleIdList) + ")");
		}
		return userDefaultRoles;
	}
    
   /**
    * Creates the user's JE_CORE_AT row when missing, copying company and tenant fields; AT_PHONE
    * is set from the user's USERCODE only when empty, and the row is saved either way.
    */
   private void doUserPhoneAt(DynaBean user,String phone){
	   DynaBean useAt = serviceTemplate.selectOne("JE_CORE_AT", " AND USERID = '" + user.getStr("USERID")+"'");
       Boolean updateFlag=true;
       if(useAt==null){
    	   updateFlag=false;
           useAt=new DynaBean("JE_CORE_AT",true);
           useAt.set("USERID",user.getStr("USERID"));
           useAt.set("USERNAME",user.getStr("USERNAME"));
           useAt.set("SY_JTGSMC",user.getStr("JTGSMC"));
           useAt.set("SY_JTGSID",user.getStr("JTGSID"));
           useAt.set("SY_ZHMC",user.getStr("ZHMC"));
           useAt.set("SY_ZHID",user.getStr("ZHID"));
       }
       if(StringUtil.isEmpty(useAt.getStr("AT_PHONE"))){
           useAt.set("AT_PHONE",user.getStr("USERCODE"));
           useAt.set("AT_PHONE_T",DateUtils.formatDateTime(new Date()));
           if(StringUtil.isNotEmpty(useAt.getStr("AT_RZFS_CODE"))){
               useAt.set("AT_RZFS_CODE",useAt.getStr("AT_RZFS_CODE")+",PHONE");
               useAt.set("AT_RZFS_NAME",useAt.getStr("AT_RZFS_NAME")+",手机");
           }else{
               useAt.set("AT_RZFS_CODE","PHONE");
               useAt.set("AT_RZFS_NAME","手机");
           }
       }
       if(updateFlag){
    	   serviceTemplate.update(useAt);
       }else{
           serviceTemplate.insert(useAt);
       }
    }
}
