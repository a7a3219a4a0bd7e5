/*
 * Keeps a local DingTalk mirror (JE_CP_DEPT and JE_CP_USER rows of type DD) in step with the
 * platform's own departments and users (JE_CORE_DEPARTMENT, JE_CORE_ENDUSER) and with the remote
 * DingTalk directory, and sends DingTalk messages. init must run before any method that calls
 * ddCpService, because it builds that client from system variables. The import methods rebuild the
 * mirror tree: they delete the non-root DD rows and recurse downward from the ROOT row. autoHook
 * links mirror rows to platform records. syncWxDeptUser pushes mirror rows to DingTalk and
 * creates, updates and deletes remote departments and users. The remaining methods send messages,
 * email invitations, enable or disable users, check deletes, refresh join status and bind a
 * DingTalk id to a platform user.
 */
package com.je.dingding.service;

import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DdMsgManager;
import com.je.message.service.EmailManager;
import com.je.message.vo.EmailMsgVo;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.chanjar.dingding.common.bean.result.DdError;
import me.chanjar.dingding.common.exception.DdErrorException;
import me.chanjar.dingding.cp.api.DdCpInMemoryConfigStorage;
import me.chanjar.dingding.cp.api.DdCpService;
import me.chanjar.dingding.cp.api.DdCpServiceImpl;
import me.chanjar.weixin.cp.bean.WxCpDepart;
import me.chanjar.weixin.cp.bean.WxCpUser;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("dingDingCpManager")
public class DingDingCpManagerImpl implements DingDingCpManager{

    /**
     * Remote DingTalk client; it is null until init runs, and each call to init replaces it, so
     * every method that uses it depends on init having been called first.
     */
    private DdCpService ddCpService;

    /**
     * Bean-level CRUD on DynaBean rows; pcServiceTemplate below is used only for raw SQL such as
     * the bulk deletes.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private EmailManager emailManager;
    @Autowired
    private DdMsgManager ddMsgManager;
    @Autowired
    private UserManager userManager;


    /**
     * Builds a new client and a new in-memory config on every call. The emptiness check runs after
     * the new client is assigned but before the config is attached, so a failed call leaves
     * ddCpService as a fresh instance without configuration and throws DdErrorException with code
     * 10098.
     */
    @Override
    public void init() throws DdErrorException {
        this.ddCpService = new DdCpServiceImpl();
        DdCpInMemoryConfigStorage config = new DdCpInMemoryConfigStorage();
        String corpId = WebUtils.getSysVar("DINGTALK_APPKEY");
        config.setCorpId(corpId);
        String corpSecret = WebUtils.getSysVar("DINGTALK_APPID");
        config.setCorpSecret(corpSecret);
        if(StringUtil.isEmpty(corpId) || StringUtil.isEmpty(corpSecret)){
            DdError errorInfo=new DdError();
            errorInfo.setErrorCode(10098);
            errorInfo.setErrorMsg("钉钉配置信息未配置，请配置后再试!");
            throw new DdErrorException(errorInfo);
        }
        String wxAgentId=WebUtils.getSysVar("DINGTALK_AGENTID");
        // An empty agent id becomes "0"; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        config.setAgentId(Integer.parseInt(StringUtil.getDefaultValue(wxAgentId,"0")));
        config.setToken("...");
        config.setAesKey("...");
        this.ddCpService.setWxCpConfigStorage(config);
    }

    /**
     * Rebuilds the whole DD mirror tree from the platform's departments and users, with every new
     * row already linked to its platform source.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void implSysDeptUser() {
        String rabcJtgsSql="";
        // In SaaS mode the platform tables are filtered by the current tenant's ZHID; the mirror
        // delete below uses WebUtils.getZhSql instead.
        if(WebUtils.isSaas()){
            rabcJtgsSql=" AND ZHID='"+SecurityUserHolder.getCurrentUser().getZhId()+"'";
        }
        String jtgsSql= WebUtils.getZhSql();
        // Every DD row except the ROOT node is removed, so the ROOT row looked up next survives
        // and becomes the parent of the rebuilt top level; this delete has to run before the
        // inserts or they would be wiped too.
        pcServiceTemplate.executeSql(" DELETE FROM JE_CP_DEPT WHERE 1=1 AND DEPT_TYPE='DD' AND SY_NODETYPE!='ROOT' "+jtgsSql);
        DynaBean rootNode=serviceTemplate.selectOne("JE_CP_DEPT"," AND SY_NODETYPE='ROOT'");
        // Sorting by TREEORDERINDEX makes siblings arrive in tree order, so the per-level counter
        // in cascadeSysDeptNode numbers them 1, 2, 3 in that order.
        List<DynaBean> sysDepts=serviceTemplate.selectList("JE_CORE_DEPARTMENT"," AND NODETYPE!='ROOT' "+rabcJtgsSql+" ORDER BY TREEORDERINDEX");
        // Sorting by department order and then USERORDER gives the per-department userOrder
        // counter the same sequence.
        List<DynaBean> sysUsers=serviceTemplate.selectList("JE_CORE_ENDUSER"," "+rabcJtgsSql+" ORDER BY DEPTORDERINDEX ASC,USERORDER ASC");
        // "ROOT" matches the PARENT value of top-level platform departments, so recursion starts
        // at the first level.
        cascadeSysDeptNode("ROOT",sysDepts,rootNode,sysUsers);
    }

    /**
     * Rebuilds the DD mirror tree from the remote DingTalk directory; every row is inserted
     * unlinked (DEPT_SFGJ_CODE / USER_SFGJ_CODE "0").
     */
    @Override
    public void implWxDeptUser() throws DdErrorException {
        // departGet returns the flat list of all remote departments, and the recursion finds
        // children by parent id within it.
        List<WxCpDepart> wxDepts =ddCpService.departGet();
        // This list is only the starting argument; cascadeInsDeptNode fetches the users again for
        // each department it inserts.
        List<WxCpUser> wxUsers = ddCpService.userList(String.valueOf(1));
        String jtgsSql =  WebUtils.getJtgsSql();
        // Same delete as the platform import, but scoped with WebUtils.getJtgsSql.
        pcServiceTemplate.executeSql(" DELETE FROM JE_CP_DEPT WHERE 1=1 AND DEPT_TYPE='DD' AND SY_NODETYPE!='ROOT' "+jtgsSql);
        DynaBean rootNode=serviceTemplate.selectOne("JE_CP_DEPT"," AND SY_NODETYPE='ROOT'");
        // Recursion starts with the remote departments whose parent id equals 0.
        cascadeInsDeptNode(0, wxDepts,rootNode, wxUsers);
    }

    /**
     * For each selected DD mirror department, copies the platform users of its linked platform
     * department (DEPT_GJBM_ID) into JE_CP_USER as linked rows.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void implSysDeptUser(String deptSql) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Outside SaaS mode the mirror tables are scoped to SY_ZHID 'SYSTEM'; in SaaS mode both
        // this filter and the platform-side ZHID filter use the current user's tenant.
        String jtgsSql = "  AND SY_ZHID='SYSTEM'";
        String rbacJtgsSql="";
        if(WebUtils.isSaas()){
            rbacJtgsSql=" AND ZHID='"+currentUser.getZhId()+"'";
            jtgsSql="  AND SY_ZHID='"+currentUser.getZhId()+"'";
        }
        List<DynaBean> depts = serviceTemplate.selectList("JE_CP_DEPT", " AND DEPT_TYPE='DD' "+deptSql+jtgsSql);
        for(DynaBean dept:depts){
            String deptId=dept.getStr("JE_CP_DEPT_ID");
            String sysDeptId=dept.getStr("DEPT_GJBM_ID");
            // The NOT IN subquery skips platform users whose BACKUSERCODE already appears as
            // USER_ZH on any non-WX mirror user of the tenant, so running this twice does not
            // insert duplicates; for example, if account zhangsan already exists it is left alone.
            List<DynaBean> sysUsers=serviceTemplate.selectList("JE_CORE_ENDUSER","" +
                    " AND DEPTID='"+sysDeptId+"' "+rbacJtgsSql+" AND BACKUSERCODE NOT IN (SELECT USER_ZH FROM JE_CP_USER WHERE 1=1 AND USER_TYPE!='WX' "+jtgsSql+")");
            for(DynaBean sysUser:sysUsers){
                DynaBean user=new DynaBean("JE_CP_USER",true);
                user.set("USER_ENABLE","1");
                user.set("USER_NAME",sysUser.getStr("USERNAME"));
                user.set("USER_ZH",sysUser.getStr("BACKUSERCODE"));
                // The row is marked as linked, with USER_BDYH_ID pointing at the platform USERID,
                // and its join code starts at "0".
                user.set("USER_SFGJ_CODE","1");
                user.set("USER_BDYH",sysUser.getStr("USERNAME"));
                user.set("USER_BDYH_ID",sysUser.getStr("USERID"));
                user.set("USER_JR_CODE","0");
                // Sync time stays blank here; syncWxDeptUser fills USER_ZJTBSJ when it pushes the
                // user.
                user.set("USER_ZJTBSJ","");
                user.set("USER_TYPE","DD");
                user.set("DEPT_NAME",dept.getStr("DEPT_NAME"));
                user.set("USER_SEX_CODE",sysUser.getStr("GENDER"));
                user.set("USER_ZW",sysUser.getStr("EXECUTIVENAME"));
                user.set("USER_SJ",sysUser.getStr("PHONE"));
                user.set("USER_ZJ",sysUser.getStr("ZUOJI"));
                user.set("USER_EMAIL",sysUser.getStr("COMPANYEMAIL"));
                user.set("USER_YWMZ","");

                user.set("JE_CP_DEPT_ID",deptId);
                serviceTemplate.buildModelCreateInfo(user);
                serviceTemplate.insert(user);
            }
        }
    }

    /**
     * Links unlinked DD mirror departments and users to active platform records by matching names,
     * accounts, phone numbers or email addresses, and writes the link fields back into the mirror
     * rows.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void autoHook(String deptSql, String userSql) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // jtgsSql scopes the mirror tables; in SaaS mode deptJtgsSql scopes the platform tables by
        // the current user's JTGSID.
        String jtgsSql = WebUtils.getJtgsSql();
        String deptJtgsSql="";
        if(WebUtils.isSaas()){
            deptJtgsSql=" AND JTGSID='"+currentUser.getJtgsId()+"'";
        }
        // Only departments with DEPT_SFGJ_CODE '0', that is not yet linked, are loaded.
        List<DynaBean> wxDepts = serviceTemplate.selectList("JE_CP_DEPT", " AND DEPT_TYPE='DD' AND DEPT_SFGJ_CODE='0' "+deptSql+jtgsSql);
        List<DynaBean> sysDepts = serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND STATUS='1' "+deptJtgsSql);
        //部门勾稽
        //勾稽ID 名称
        //勾稽名称 名称
        String deptName, gjFlag, gjBmId, gjBmName;
        DynaBean dept;
        for(DynaBean wxDept:wxDepts){
            deptName=wxDept.getStr("DEPT_NAME");
            gjFlag=wxDept.getStr("DEPT_SFGJ_CODE");
            gjBmId=wxDept.getStr("DEPT_GJBM_ID");
            gjBmName=wxDept.getStr("DEPT_GJBM_NAME");
            // flag records whether an existing link was confirmed; while it is false, the name
            // match below runs.
            boolean flag=false;
            if("1".equals(gjFlag) && StringUtil.isNotEmpty(gjBmId)){
                dept=findBean(gjBmId,new String[]{"DEPTID"},sysDepts);
                //勾稽上了
                if(dept!=null){
                    //勾稽部门名称有变化
                    if(!gjBmName.equals(dept.getStr("DEPTNAME"))){
                        wxDept.set("DEPT_GJBM_NAME",dept.getStr("DEPTNAME"));
                        serviceTemplate.buildModelModifyInfo(wxDept);
                        serviceTemplate.update(wxDept);
                    }
                    flag=true;
                }
            }
            if(!flag){
                // Falls back to an exact DEPTNAME match against the active platform departments,
                // and the first match in list order wins. For example, a mirror department "Sales"
                // links to the platform department named "Sales" and copies its DEPTID and
                // DEPTNAME.
                dept=findBean(deptName,new String[]{"DEPTNAME"},sysDepts);
                if(dept!=null){
                    wxDept.set("DEPT_SFGJ_CODE","1");
                    wxDept.set("DEPT_GJBM_NAME",dept.getStr("DEPTNAME"));
                    wxDept.set("DEPT_GJBM_ID",dept.getStr("DEPTID"));
                    serviceTemplate.buildModelModifyInfo(wxDept);
                    serviceTemplate.update(wxDept);
                }
            }
        }
        //用户勾稽
        //勾稽ID 名称  帐号 手机号 邮箱
        String userName,userCode,phone,email, yhName,yhId;
        // Only mirror users with USER_SFGJ_CODE '0' are loaded; sysUsers holds the active platform
        // users that are candidates for linking.
        List<DynaBean> wxUsers = serviceTemplate.selectList("JE_CP_USER","AND USER_TYPE='DD' AND USER_SFGJ_CODE='0' "+userSql+jtgsSql);
        List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CORE_ENDUSER"," AND STATUS='1' "+deptJtgsSql);
        // USER_BDYH_ID  USER_BDYH
        DynaBean user;
        for(DynaBean wxUser:wxUsers){
            gjFlag=wxUser.getStr("USER_SFGJ_CODE");
            yhName=wxUser.getStr("USER_BDYH","");
            yhId=wxUser.getStr("USER_BDYH_ID");
            boolean flag=false;
            if("1".equals(gjFlag) && StringUtil.isNotEmpty(yhId)){
                user=findBean(yhId,new String[]{"USERID"},sysUsers);
                //勾稽上了
                if(user!=null){
                    //名字有变化
                    if(!yhName.equals(user.getStr("USERNAME"))){
                        wxUser.set("USER_BDYH",user.getStr("USERNAME"));
                        wxUser.set("USER_SFGJ_CODE","1");
                        serviceTemplate.buildModelModifyInfo(wxUser);
                        serviceTemplate.update(wxUser);
                    }
                    flag=true;
                }
            }
            if(!flag){
                userName=wxUser.getStr("USER_NAME");
                userCode=wxUser.getStr("USER_ZH");
                phone=wxUser.getStr("USER_SJ");
                email=wxUser.getStr("USER_EMAIL");
                // Matching tries one key at a time and stops at the first hit: name, then account
                // (USER_ZH against BACKUSERCODE), then phone, then email. The phone and email
                // steps are skipped when empty, and findBean also returns null for an empty value.
                // For example, a mirror user whose name differs but whose mobile equals a platform
                // PHONE links through the phone step.
                user=findBean(userName,new String[]{"USERNAME"},sysUsers);
                if(user==null){
                    user=findBean(userCode,new String[]{"BACKUSERCODE"},sysUsers);
                    if(user==null){
                        if(StringUtil.isNotEmpty(phone)){
                            user=findBean(phone,new String[]{"PHONE"},sysUsers);
                        }
                        if(user==null){
                            if(StringUtil.isNotEmpty(email)){
                                user=findBean(email,new String[]{"COMPANYEMAIL"},sysUsers);
                            }
                        }
                    }
                }
                // A match stores the platform name and USERID and sets the link flag to "1".
                if(user!=null){
                    wxUser.set("USER_SFGJ_CODE","1");
                    wxUser.set("USER_BDYH",user.getStr("USERNAME"));
                    wxUser.set("USER_BDYH_ID",user.getStr("USERID"));
                    serviceTemplate.buildModelModifyInfo(wxUser);
                    serviceTemplate.update(wxUser);
                }
            }
        }
    }

    /**
     * Refreshes the mirror users of the selected DD departments from DingTalk: remote users that
     * match a local row update it, and the rest are inserted as new unlinked rows.
     */
    @Override
    public void implWxDeptUser(String deptSql) throws DdErrorException {
        String jtgsSql =  WebUtils.getJtgsSql();
        List<DynaBean> wxDepts = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='DD' "+deptSql+jtgsSql);
        for(DynaBean wxDept:wxDepts){
            // DEPT_WXID is the remote department id, and its users are listed per department.
            int wxDeptId=wxDept.getInt("DEPT_WXID");
            List<DynaBean> wxUsers = serviceTemplate.selectList("JE_CP_USER","AND USER_TYPE='DD' AND JE_CP_DEPT_ID='"+wxDept.getStr("JE_CP_DEPT_ID")+"'");
            List<WxCpUser> users = ddCpService.userList(String.valueOf(wxDeptId));
            for(WxCpUser wxUser:users){
                // A remote user is matched to a local row first by USER_ID, then by display name.
                DynaBean   u = findBean(wxUser.getUserId(),new String[]{"USER_ID"},wxUsers);
                if(u==null){
                    u=findBean(wxUser.getName(),new String[]{"USER_NAME"},wxUsers);
                }
                if(u!=null){
                    // A null remote enable flag is stored as "1".
                    u.set("USER_ENABLE",wxUser.getEnable()==null?"1":wxUser.getEnable());
                    u.set("USER_TJ",wxUser.getAvatar());
                    u.set("USER_NAME",wxUser.getName());
                    u.set("USER_ZH",wxUser.getUserId());
                    // An existing link flag of "1" is kept; any other value is reset to "0".
                    if(!u.getStr("USER_SFGJ_CODE").equals("1")){
                        u.set("USER_SFGJ_CODE","0");
                    }
                    // A local join code "3" combined with remote status 4 becomes "0"; in every
                    // other case the remote status is copied.
                    if("3".equals(u.getStr("USER_JR_CODE")) && wxUser.getStatus()==4){
                        u.set("USER_JR_CODE","0");
                    }else{
                        u.set("USER_JR_CODE",wxUser.getStatus());
                    }
                    u.set("USER_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                    u.set("DEPT_NAME",wxDept.getStr("DEPT_NAME"));
                    // Remote gender "1" maps to MAN and anything else to WOMAN; setWxUserVals maps
                    // the other way, MAN to "1" and anything else to "0".
                    u.set("USER_SEX_CODE","1".equals(wxUser.getGender())?"MAN":"WOMAN");
                    u.set("USER_ZW",wxUser.getPosition());
                    u.set("USER_TYPE","DD");
                    u.set("USER_SJ",wxUser.getMobile());
                    u.set("USER_ZJ", wxUser.getTel());
                    u.set("USER_EMAIL", wxUser.getEmail());
                    u.set("USER_ID", wxUser.getUserId());
                    u.set("USER_WXID", wxUser.getWeiXinId());
                    serviceTemplate.buildModelModifyInfo(u);
                    serviceTemplate.update(u);
                }else{
                    // No local match, so the remote user becomes a new unlinked row under this
                    // mirror department.
                    DynaBean user=new DynaBean("JE_CP_USER",true);
                    user.set("USER_ENABLE",wxUser.getEnable()==null?"1":wxUser.getEnable());
                    user.set("USER_TJ",wxUser.getAvatar());
                    user.set("USER_NAME",wxUser.getName());
                    user.set("USER_ZH",wxUser.getUserId());
                    user.set("USER_SFGJ_CODE","0");
                    user.set("USER_JR_CODE",wxUser.getStatus());
                    user.set("USER_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                    user.set("DEPT_NAME",wxDept.getStr("DEPT_NAME"));
                    user.set("USER_SEX_CODE","1".equals(wxUser.getGender())?"MAN":"WOMAN");
                    user.set("USER_ZW",wxUser.getPosition());
                    user.set("USER_SJ",wxUser.getMobile());
                    user.set("USER_ZJ", wxUser.getTel());
                    user.set("USER_EMAIL", wxUser.getEmail());
                    user.set("USER_YWMZ","");
                    user.set("USER_TYPE","DD");
                    user.set("USER_SF","");
                    user.set("USER_ID", wxUser.getUserId());
                    user.set("JE_CP_DEPT_ID",wxDept.getStr("JE_CP_DEPT_ID"));
                    user.set("USER_WXID", wxUser.getWeiXinId());
                    serviceTemplate.buildModelCreateInfo(user);
                    serviceTemplate.insert(user);
                }
            }
        }
    }

    /**
     * 同步部门-职员 树形结构
     * @param deptSql SQL
     * @param userSql SQL
     * @throws DdErrorException 钉钉异常信息
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<DynaBean> syncWxDeptUser(String deptSql, String userSql, JSONObject returnObj) throws DdErrorException {
        //同步类型，如果是按角色，按部门，按用户
        String syncType="DEPT";
        // returnObj carries the options in (syncType, deptId) and the results out (error,
        // errorType); syncType defaults to DEPT.
        if(returnObj.containsKey("syncType")){
            syncType=returnObj.getString("syncType");
        }
        String jtgsSql =  WebUtils.getJtgsSql();
        /*JE_CP_DEPT 本地部门数据表*/
        List<DynaBean> sysDepts = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='DD' "+deptSql+jtgsSql+" ORDER BY SY_TREEORDERINDEX");
        /*JE_CP_USER 本地用户数据表*/
        List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CP_USER","AND USER_TYPE='DD' "+userSql+jtgsSql);
        // Collects the ids of users missing a phone or an email; a Set keeps a user missing both
        // from being added twice. These users are not pushed and are reported through returnObj at
        // the end.
        Set<String> emptyIds= new HashSet();
        //用户手机号邮箱分别检测
        for(DynaBean sysUser:sysUsers){
            sysUser.getStr("USER_NAME");
            String phone=sysUser.getStr("USER_SJ");
            String email=sysUser.getStr("USER_EMAIL");
            if(StringUtil.isEmpty(phone)){
                emptyIds.add(sysUser.getStr("JE_CP_USER_ID"));
            }
            if(StringUtil.isEmpty(email)){
                emptyIds.add(sysUser.getStr("JE_CP_USER_ID"));
            }
        }
        // The first-level check runs only for a full department sync (DEPT type with no deptId)
        // and throws code 10099 as soon as a second department with parent ROOT is found.
        DynaBean rootDept=null;
        //如果是按部门同步，且不是单个部门同步，则不允许存在多个一级部门
        if("DEPT".equals(syncType) && !returnObj.containsKey("deptId")){
            //判断本地是否存在多个一级部门
            //存在多个一级部门需要提示用户先维护数据才行
            for(DynaBean sysDept:sysDepts){
                if("ROOT".equalsIgnoreCase(sysDept.getStr("SY_PARENT"))){
                    if(rootDept!=null){
                        DdError wxError=new DdError();
                        wxError.setErrorCode(10099);
                        wxError.setErrorMsg("因为钉钉强制要求，组织机构只能有一个一级部门，请维护后进行同步!");
                        throw new DdErrorException(wxError);
                    }
                    rootDept=sysDept;
                }
            }
        }
        // rootDept is then reloaded from the database with the same filters, so the loop's value
        // only matters for the exception above.
        rootDept = serviceTemplate.selectOne("JE_CP_DEPT", "AND DEPT_TYPE='DD' AND SY_PARENT='ROOT'"+deptSql+jtgsSql+" ORDER BY SY_TREEORDERINDEX");
        // When exactly one department is in scope and its parent is not ROOT, the parent must
        // already carry DEPT_WXID; otherwise an error is put into returnObj and the list is
        // returned unchanged before any remote call.
        if(sysDepts.size() == 1){
            DynaBean sysDept = sysDepts.get(0);
            //单个部门同步时，父部门需已同步到钉钉
            if(!"ROOT".equalsIgnoreCase(sysDept.getStr("SY_PARENT"))){
                DynaBean parent=serviceTemplate.selectOneByPk("JE_CP_DEPT",sysDept.getStr("SY_PARENT"));
                if(StringUtil.isEmpty(parent.getStr("DEPT_WXID"))){
                    returnObj.put("error","请先将父部门【"+parent.getStr("DEPT_NAME")+"】同步到钉钉!");
                    return sysDepts;
                }
            }
        }
        //获取钉钉全部部门信息
        List<WxCpDepart> wxDepts =ddCpService.departGet();
        // The remote root is the department whose parent id is not the id of any listed
        // department.
        WxCpDepart wxRootDept=findWxRootDepart(wxDepts);
        // A full department sync copies the remote root's name, id and order onto the local
        // top-level row.
        if("DEPT".equals(syncType) && !returnObj.containsKey("deptId") && rootDept!=null){
            rootDept.set("DEPT_NAME",wxRootDept.getName());
            rootDept.set("DEPT_WXID",wxRootDept.getId());
            rootDept.set("DEPT_WXPX",wxRootDept.getOrder());
            rootDept.set("DEPT_ZJTBSJ", DateUtils.formatDateTime(new Date()));
            rootDept=serviceTemplate.update(rootDept);
            rootDept.set("$TABLE_CODE$","JE_CP_DEPT");
        }
        //获取钉钉一级部门下的用户信息
        List<WxCpUser> wxUsers=ddCpService.userList(String.valueOf(wxRootDept.getId()));
        // These lists collect the remote ids confirmed during this run; remote entries missing
        // from them are deleted near the end.
        List<Integer> haveDeptIds = new ArrayList();
        List<String> haveUserIds = new ArrayList();
        //针对根据部门同步，且根据部门同步项目中只有1个父ID的情况
        int oneDeptId=-1;
        boolean flag;
        int wxDeptId;
        String parentId,deptName;
        DynaBean dept;
        //先同步部门
        for(DynaBean sysDept:sysDepts){
            // sysDepts is ordered by SY_TREEORDERINDEX, so a parent in the batch is handled before
            // its children and already holds its DEPT_WXID when a child needs it as a remote
            // parent.
            sysDept.set("$TABLE_CODE$","JE_CP_DEPT");
            // An empty DEPT_WXID reads as -1, and the lookup by id then finds nothing unless a
            // remote department has id -1.
            wxDeptId=sysDept.getInt("DEPT_WXID",-1);
            parentId=sysDept.getStr("SY_PARENT");
            deptName=sysDept.getStr("DEPT_NAME");
            //如果判断本地的数据是否已经同步过
            WxCpDepart wxDept =findWxDept(wxDepts,wxDeptId);
            //如果根据ID无法同步到则根据同级下相同名字判断
            if(wxDept==null){
                // When the id lookup fails, the parent row comes from the batch or, failing that,
                // from the database. The remote parent id is 1 when that parent is the ROOT row,
                // else the parent's DEPT_WXID, else -1. A remote department with that parent id
                // and the same name counts as a match; for example, local "Sales" under ROOT
                // matches remote "Sales" whose parent id is 1.
                dept=findBean(sysDept.getStr("SY_PARENT"),new String[]{"JE_CP_DEPT_ID"},sysDepts);
                if(dept==null){
                    //父部门不在本次同步范围内，从数据库查询
                    dept=serviceTemplate.selectOneByPk("JE_CP_DEPT",sysDept.getStr("SY_PARENT"));
                }
                if(dept!=null){
                    int wxParentId = -1;
                    if("ROOT".equals(dept.getStr("JE_CP_DEPT_ID"))){
                        wxParentId=1;
                    }else{
                        if(StringUtil.isNotEmpty(dept.getStr("DEPT_WXID"))){
                            wxParentId=dept.getInt("DEPT_WXID");
                        }
                    }
                    for(WxCpDepart wxd:wxDepts){
                        //父ID相同，名字相同即可认为判断成立
                        if(wxd.getParentId().intValue()==wxParentId && wxd.getName().equals(deptName)){
                            wxDept=wxd;
                            break;
                        }
                    }
                }
            }
            //已经同步过了
            if(wxDept!=null){
                // Matched: the id is marked as kept, and the remote name and order are overwritten
                // from the local row.
                haveDeptIds.add(wxDept.getId());
                wxDept.setName(sysDept.getStr("DEPT_NAME"));
                wxDept.setOrder(findWxOrder(sysDept,sysDepts));
                //是否为一级部门
                //注意:有些是前端根据部门单个同步的
                if("ROOT".equals(parentId)){
                    /*
                     * 此处可能会有兼容问题，父id固定为1
                     */
                    if(wxDept.getParentId().intValue()!=1){
                        // A top-level local department is always placed under remote parent 1.
                        // This branch stores only the sync time and does not rewrite DEPT_WXID,
                        // DEPT_WXPX or DEPT_WXFID.
                        wxDept.setParentId(1);
                    }
                    //处理部门下用户信息
                    ddCpService.departUpdate(wxDept);
                    // Removes remote members of this department that have no local row.
                    deleteDdUser(sysDept,wxDept.getId());
                    sysDept.set("DEPT_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                    sysDept=serviceTemplate.update(sysDept);
                }else{
                    // A child department takes its parent's DEPT_WXID as its remote parent. Stray
                    // members are removed before the remote update, and the local row then stores
                    // the remote id, order and parent.
                    dept=findBean(sysDept.getStr("SY_PARENT"),new String[]{"JE_CP_DEPT_ID"},sysDepts);
                    if(dept==null){
                        //父部门不在本次同步范围内，从数据库查询
                        dept=serviceTemplate.selectOneByPk("JE_CP_DEPT",sysDept.getStr("SY_PARENT"));
                    }
                    if(wxDept.getParentId().intValue()!=dept.getInt("DEPT_WXID")){
                        wxDept.setParentId(dept.getInt("DEPT_WXID"));
                    }
                    //处理部门下用户信息
                    deleteDdUser(sysDept,wxDept.getId());
                    ddCpService.departUpdate(wxDept);
                    sysDept.set("DEPT_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                    sysDept.set("DEPT_WXID",wxDept.getId());
                    sysDept.set("DEPT_WXPX",wxDept.getOrder());
                    sysDept.set("DEPT_WXFID",wxDept.getParentId());
                    sysDept=serviceTemplate.update(sysDept);
                }
            }else{
                //钉钉没有该部门，增加操作
                wxDept=new WxCpDepart();
                // No remote match, so a new remote department is created.
                wxDept.setName(sysDept.getStr("DEPT_NAME"));
                wxDept.setOrder(findWxOrder(sysDept,sysDepts));
                if("ROOT".equals(parentId)){
                    /*
                     * 此处可能会有兼容问题，父id固定为1
                     */
                    wxDept.setParentId(1);
                    // A top-level department gets remote parent 1.
                    sysDept.set("DEPT_WXFID",1);
                }else{
                    // If the batch copy of the parent has no DEPT_WXID, the parent is reloaded
                    // from the database so its stored value is used.
                    dept=findBean(sysDept.getStr("SY_PARENT"),new String[]{"JE_CP_DEPT_ID"},sysDepts);
                    if(dept==null){
                        //父部门不在本次同步范围内，从数据库查询
                        dept=serviceTemplate.selectOneByPk("JE_CP_DEPT",sysDept.getStr("SY_PARENT"));
                    }else{
                        if(StringUtil.isEmpty(dept.getStr("DEPT_WXID"))){
                            //父部门钉钉ID为空，从数据库重新查询
                            dept=serviceTemplate.selectOneByPk("JE_CP_DEPT",sysDept.getStr("SY_PARENT"));
                        }
                    }
                    wxDept.setParentId(dept.getInt("DEPT_WXID"));
                    sysDept.set("DEPT_WXFID",dept.getInt("DEPT_WXID"));
                }
                // departCreate returns the new remote id, which is written back so later children
                // and later runs can find this department by id.
                int wxNewDeptId=ddCpService.departCreate(wxDept);
                sysDept.set("DEPT_WXID",wxNewDeptId);
                // DEPT_WXPX stores the local SY_ORDERINDEX, not the computed remote order.
                sysDept.set("DEPT_WXPX",sysDept.getInt("SY_ORDERINDEX"));
                sysDept.set("DEPT_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                sysDept.set("DEPT_WXFID",wxDept.getParentId());
                sysDept=serviceTemplate.update(sysDept);
            }
            //单个部门同步时记录其钉钉部门ID，用于限定删除范围
            if(sysDepts.size()==1&&returnObj.containsKey("deptId")){
                oneDeptId=sysDept.getInt("DEPT_WXID");
            }
        }
        // Users are pushed after all departments, because each one needs its department's
        // DEPT_WXID.
        for(DynaBean sysUser:sysUsers){
            String userId=sysUser.getStr("JE_CP_USER_ID");
            String wxUserid=sysUser.getStr("USER_ID","");
            // Users missing a phone or email are not sent, but their existing USER_ID still counts
            // as present, so they are not deleted remotely.
            if(emptyIds.contains(userId)){
                //不处理用户信息
                if(StringUtil.isNotEmpty(wxUserid)){
                    haveUserIds.add(wxUserid);
                }
                continue;
            }
            // The user's mirror department is taken from the batch or, failing that, from the
            // database, and its DEPT_WXID is the remote department the user must belong to.
            String deptId = sysUser.getStr("JE_CP_DEPT_ID");
            dept = findBean(deptId, new String[]{"JE_CP_DEPT_ID"},sysDepts);
            if(dept==null){
                //所属部门不在本次同步范围内，从数据库查询
                dept=serviceTemplate.selectOneByPk("JE_CP_DEPT",deptId);
            }
            wxDeptId = dept.getInt("DEPT_WXID");
            //如果判断本地的数据是否已经同步过
            WxCpUser wxUser =findWxUser(wxUsers,wxUserid);
            // When the USER_ID lookup fails, matching falls back to account, then mobile, then
            // email, and the first remote user that matches wins.
            if(wxUser==null){
                for(WxCpUser wxu:wxUsers){
                    //账号相同即可认为判断成立
                    if(sysUser.getStr("USER_ZH","").equals(wxu.getUserId())){
                        wxUser=wxu;
                        break;
                    }
                }
            }
            if(wxUser==null){
                for(WxCpUser wxu:wxUsers){
                    //手机号相同即可认为判断成立
                    if(sysUser.getStr("USER_SJ","").equals(wxu.getMobile())){
                        wxUser=wxu;
                        break;
                    }
                }
            }
            if(wxUser==null){
                for(WxCpUser wxu:wxUsers){
                    //邮箱相同即可认为判断成立
                    if(sysUser.getStr("USER_EMAIL","").equals(wxu.getEmail())){
                        wxUser=wxu;
                        break;
                    }
                }
            }
            // A matched user whose remote department list lacks the target department has the list
            // replaced by the target alone; for example, [5,7] with target 9 becomes [9].
            if(wxUser!=null){
                haveUserIds.add(wxUser.getUserId());
                Integer[] deptIds=wxUser.getDepartIds();
                flag=false;
                for(int dId:deptIds){
                    if(dId==wxDeptId){
                        flag = true;
                    }
                }
                if(!flag){
                    deptIds=new Integer[]{wxDeptId};
                    wxUser.setDepartIds(deptIds);
                }
                // setWxUserVals sets the remote userid from USER_ZH, so the account becomes the
                // remote id on update.
                setWxUserVals(wxUser,sysUser);
                // A non-empty string returned by userUpdate is stored as USER_WXID.
                String wxid=ddCpService.userUpdate(wxUser);
                //获取到新的userId 存入到业务系统
                if(!"".equals(wxid)){
                    sysUser.set("USER_WXID",wxid);
                }
                sysUser.set("USER_TJ",wxUser.getAvatar());
                sysUser.set("USER_JR_CODE",wxUser.getStatus());
                sysUser.set("USER_ID",wxUser.getUserId());
                sysUser.set("USER_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                serviceTemplate.update(sysUser);
            }else{
                //钉钉没有该用户，增加操作
                wxUser=new WxCpUser();
                // A new remote user goes into the single target department with status 0, and the
                // id returned by userCreate is stored as USER_WXID.
                setWxUserVals(wxUser,sysUser);
                wxUser.setDepartIds(new Integer[]{wxDeptId});
                wxUser.setStatus(0);
                String USER_WXID=ddCpService.userCreate(wxUser);
                sysUser.set("USER_ID",wxUser.getUserId());
                sysUser.set("USER_WXID",USER_WXID);
                sysUser.set("USER_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                serviceTemplate.update(sysUser);
            }
        }
        //钉钉中没有从本地同步过来的用户即可删除
        List<String> delUserIds=new ArrayList();
        // USER-type syncs never delete. In a single-department sync only remote users of that
        // department are considered. Every other remote root user not in haveUserIds is removed in
        // a single userDelete call.
        for(WxCpUser wxUser:wxUsers){
            if("USER".equals(syncType)){
                //如果是根据用户类型同步则不删除用户，跳过此操作
                continue;
            }
            if(oneDeptId!=-1){
                Integer[] deptIds=wxUser.getDepartIds();
                flag=false;
                for(Integer deptId:deptIds){
                    if(deptId==oneDeptId){
                        flag=true;
                        break;
                    }
                }
                //不是单个部门下的用户，则跳过
                if(!flag){
                    continue;
                }
            }
            if(!haveUserIds.contains(wxUser.getUserId())){
                delUserIds.add(wxUser.getUserId());
            }
        }
        if(delUserIds.size()>0){
            ddCpService.userDelete(ArrayUtils.getArray(delUserIds));
        }
        //钉钉中没有从本地同步过来的部门即可删除
        List<Integer> delDeptIds=new ArrayList();
        // Department deletion runs only for non-USER syncs that are not single-department syncs,
        // and each remote department absent from haveDeptIds is deleted one call at a time.
        if((!"USER".equals(syncType))){
            //根据单个部门的时候，不能删除其他部门，两种操作分唯一
            if(oneDeptId==-1){
                for(WxCpDepart wxDept:wxDepts){
                    if(haveDeptIds.contains(wxDept.getId())){
                        continue;
                    }
                    delDeptIds.add(wxDept.getId());
                    ddCpService.departDelete(wxDept.getId());
                }
            }
        }
        // Skipped users are reported as comma-joined JE_CP_USER_ID values under "error", with
        // errorType "userinfo".
        if(emptyIds.size()>0){
            returnObj.put("errorType","userinfo");
            returnObj.put("error",StringUtil.buildSplitString(ArrayUtils.getArray(emptyIds),","));
        }
        // USER syncs return the user rows; other syncs return the department rows.
        if("USER".equals(syncType)){
            return sysUsers;
        }
        return sysDepts;
    }

    /**
     * 删除用户
     * @param beanDept 部门bean
     * @param deptId 部门id
     */
    public void deleteDdUser( DynaBean beanDept ,Integer deptId) throws DdErrorException {
        // The department's remote members are compared against the USER_WXID values stored locally
        // for that mirror department.
        List<WxCpUser> wxusers;
        List<String> delUserIds =new ArrayList();
        List<Map> deptUseridsMap;
        String[] userids;
        String wxid;
        // "*" is kept when no local users exist, so the ",id," lookup never succeeds and every
        // remote member of the department is treated as removed.
        String wxids="*";
        //查询部门获取详情
        wxid=beanDept.getStr("DEPT_WXID");
        if(StringUtil.isNotEmpty(wxid)){
            wxusers=ddCpService.userList(wxid);
            //查询所有本地数据于此对比
            deptUseridsMap=serviceTemplate.queryMapBySql("SELECT USER_WXID AS USERIDS FROM JE_CP_USER WHERE JE_CP_DEPT_ID='"+beanDept.getStr("JE_CP_DEPT_ID")+"'");
            // Builds a string such as ",a1,b2," so that the comma-wrapped search matches whole ids
            // only; ",b," is not found inside ",ab,".
            if(deptUseridsMap.size()>0){
                wxids=",";
                for(Map<String, String> map:deptUseridsMap){
                    wxids+=map.get("USERIDS")+",";
                }
            }
            if(wxusers.size()>0){
                for(WxCpUser wxu:wxusers){
                    //查询该部门全部人员
                    //判断本地数据是否已经删除，删除则远程删除
                    String wxUserid = wxu.getWeiXinId();
                    // Remote members are compared by WeiXinId against the stored USER_WXID values.
                    if(wxids.indexOf(","+wxUserid+",")<0){
                        // A member of several departments is only taken out of this one by
                        // updating its list; for example, [3,8] minus 8 gives [3]. A member of a
                        // single department is queued for deletion.
                        if(wxu.getDepartIds().length>1){
                            //如果用户拥有多个部门则只从该部门中删除不从钉钉中彻底删除掉
                            WxCpUser wxUser=new WxCpUser();
                            wxUser.setUserId(wxUserid);
                            Integer[] departIds2=new Integer[wxu.getDepartIds().length-1];
                            int j=0;
                            for(int i=0;i<wxu.getDepartIds().length;i++){
                                if(!wxu.getDepartIds()[i].equals(deptId)){
                                    departIds2[j]=wxu.getDepartIds()[i];
                                    j++;
                                }
                            }
                            wxUser.setDepartIds(departIds2);
                            ddCpService.userUpdate(wxUser);
                        }else{
                            delUserIds.add(wxUserid);
                        }
                    }
                }
                // All queued users are removed in one remote call per department.
                userids=ArrayUtils.getArray(delUserIds);
                //删除本地已不存在的用户
                ddCpService.userDelete(userids);
            }
        }
    }

    /**
     * 构建钉钉机构同步排序
     * @param wxBean 当前部门数据
     * @param sysDepts 业务数据集合
     * @return
     */
    public Integer findWxOrder(DynaBean wxBean,List<DynaBean> sysDepts ){
        // The department's own SY_ORDERINDEX defaults to 1 when empty.
        Integer orderIndex=wxBean.getInt("SY_ORDERINDEX",1);
        Integer order;
        String parentId=wxBean.getStr("SY_PARENT");
        List<Integer> orders=new ArrayList();
        List<Integer> maxOrders=new ArrayList();
        // Siblings are the batch rows sharing this SY_PARENT, and the department itself is one of
        // them. Two lists are needed because orderList sorts in place.
        for(DynaBean sysDept:sysDepts){
            if(parentId.equals(sysDept.getStr("SY_PARENT"))){
                orders.add(sysDept.getInt("SY_ORDERINDEX",1));
                maxOrders.add(sysDept.getInt("SY_ORDERINDEX",1));
            }
        }
        // The department's position in the ascending list selects the value at the same position
        // in the descending list, so order is reversed among siblings. For example, indices
        // [1,2,3] with own index 1 give position 0, and the descending list [3,2,1] yields 3. With
        // equal indices, indexOf takes the first.
        orders=orderList(orders,false);
        maxOrders=orderList(maxOrders,true);
        int index=orders.indexOf(orderIndex);
        order=maxOrders.get(index);
        return order;
    }


    /**
     * 集合排序
     * @param lists
     * @param desc
     * @return
     */
    public List<Integer> orderList(List<Integer> lists,boolean desc){
        // Bubble sort in place on the given list, which is also returned: descending when desc is
        // true, ascending otherwise. For example, [3,1,2] becomes [1,2,3] or [3,2,1].
        int temp;
        for (int i = 0; i < lists.size() - 1; i++) {
            for (int j = 0; j < lists.size() - i - 1; j++) {
                if(desc){
                    if (lists.get(j) < lists.get(j+1)) {
                        temp = lists.get(j);
                        lists.set(j,lists.get(j+1));
                        lists.set(j+1,temp);
                    }
                }else{
                    if (lists.get(j) > lists.get(j+1)) {
                        temp = lists.get(j);
                        lists.set(j,lists.get(j+1));
                        lists.set(j+1,temp);
                    }
                }
            }
        }
        return lists;
    }

    /**
     * 执行钉钉消息发送
     * @param newsBean
     * @return
     */
    @Override
    public String doSend(DynaBean newsBean){
        // The recipients and the message type come from the news row; the row's status is set
        // afterwards.
        String resultMsg="";
        String useridList = "";
        String deptIds = "";
        // NEWS_ALL_CODE "1" sends to "@all" with no departments. Otherwise NEWS_CPUSER_CODE may
        // mix user ids and department ids, and ids matching a DD mirror DEPT_WXID are moved into
        // deptIds.
        if("1".equals(newsBean.getStr("NEWS_ALL_CODE"))){
            useridList = "@all";
        }else{
            useridList = newsBean.getStr("NEWS_CPUSER_CODE");
            List<DynaBean> deptids = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='DD' AND DEPT_WXID IN ("+StringUtil.buildArrayToString(newsBean.getStr("NEWS_CPUSER_CODE","").split(","))+") ");
            for(DynaBean db:deptids){
                String deptWxid = db.getStr("DEPT_WXID");
                // Wrapping the list in commas removes whole ids only. For example, "u1,12,u2" with
                // department 12 becomes ",u1,12,u2,", then ",u1,u2,", then "u1,u2", and deptIds
                // becomes "12". A lone "," left over becomes "".
                useridList=(","+useridList+",").replace(","+deptWxid+",",",");
                useridList=useridList.length()>1?useridList.substring(1,useridList.length()-1):"";

                if(deptIds.equals("")){
                    deptIds+=deptWxid;
                }else{
                    deptIds+=","+deptWxid;
                }
            }
        }
        //发送类型 文本、图片、语音、文件、链接、OA、markdown、卡片、工作通知文件
        String msgType=newsBean.getStr("NEWS_TYPE_CODE","");
        // The send method is chosen by the type code; an unknown code sends nothing, but the row
        // is still updated below.
        if(msgType.equals("WZ")){
            resultMsg=ddMsgManager.sendWz(useridList,deptIds,newsBean.getStr("NEWS_NR"));
        }else if(msgType.equals("TP")){
            String fileName="";
            String filePath="";
            if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))){
                // Attachment fields hold "name*path": the part before '*' is the file name and the
                // part after it is the path.
                filePath = newsBean.getStr("NEWS_FJ").split("\\*")[1];
                fileName = newsBean.getStr("NEWS_FJ").split("\\*")[0];
            }
            resultMsg=ddMsgManager.sendTp(useridList,deptIds,filePath,fileName);
        }else if(msgType.equals("YY")){
            String fileName="";
            String filePath="";
            if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))){
                filePath = newsBean.getStr("NEWS_FJ").split("\\*")[1];
                fileName = newsBean.getStr("NEWS_FJ").split("\\*")[0];
            }
            resultMsg=ddMsgManager.sendYy(useridList,deptIds,filePath,fileName);
        }else if(msgType.equals("LJ")){
            String fileName="";
            String filePath="";
            String title=newsBean.getStr("NEWS_BT");
            String text=newsBean.getStr("NEWS_NR");
            String url=newsBean.getStr("NEWS_YWLJ");
            if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FM"))){
                filePath = newsBean.getStr("NEWS_FM").split("\\*")[1];
                fileName = newsBean.getStr("NEWS_FM").split("\\*")[0];
            }
            resultMsg=ddMsgManager.sendLj(useridList,deptIds,filePath,fileName,title,text,url);
        }else if(msgType.equals("OA")){
            String fileName="";
            String filePath="";
            String url=newsBean.getStr("NEWS_YDD_URL");
            String pcUrl=newsBean.getStr("NEWS_PC_URL");
            String headText=newsBean.getStr("NEWS_BT");
            String headColor=newsBean.getStr("NEWS_TBYYMCYS");
            // OA form lines are key/value pairs read from JE_CP_OAXX rows linked to this news id.
            List<OapiMessageCorpconversationAsyncsendV2Request.Form> listFrom = new ArrayList<>();
            List<DynaBean> forms = serviceTemplate.selectList("JE_CP_OAXX", "AND JE_CP_DDNEWS_ID = '"+newsBean.getStr("JE_CP_DDNEWS_ID")+"'");
            for(DynaBean f:forms){
                OapiMessageCorpconversationAsyncsendV2Request.Form ff = new OapiMessageCorpconversationAsyncsendV2Request.Form();
                ff.setValue(f.getStr("OAXX_ZDZ"));
                ff.setKey(f.getStr("OAXX_ZDM"));
                listFrom.add(ff);
            }
            String richUnit=newsBean.getStr("NEWS_MARKDOWNNR");
            String bodyContent=newsBean.getStr("NEWS_NR");
            String bodyTitle=newsBean.getStr("NEWS_BDBT");
            String fileCount=newsBean.getStr("NEWS_FJGS");
            String author=newsBean.getStr("NEWS_ZZ");
            String richNum = newsBean.getStr("NEWS_DXFWBXXDSM");
            if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FM"))){
                filePath = newsBean.getStr("NEWS_FM").split("\\*")[1];
                fileName = newsBean.getStr("NEWS_FM").split("\\*")[0];
            }
            resultMsg=ddMsgManager.sendOa(useridList,deptIds,filePath,fileName,url,pcUrl,headText,headColor,listFrom,richNum,richUnit,bodyContent,bodyTitle,fileCount,author);
        }else if(msgType.equals("MD")){
            String mdText=newsBean.getStr("NEWS_NR");
            String title=newsBean.getStr("NEWS_BT");
            resultMsg=ddMsgManager.sendMd(useridList,deptIds,mdText,title);
        }else if(msgType.equals("KP")){
            // Card buttons come from the JE_CP_KKAN rows of this news id, each with a title and an
            // action URL.
            List<OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList> btnJsonList=new ArrayList();
            String cardTitle=newsBean.getStr("NEWS_BT");
            String markDownText=newsBean.getStr("NEWS_NR");
            Boolean singleBtn = false;
            String btnOrientation=newsBean.getStr("DDNEWS_DDKPANPLFS_CODE");
            String singleTitle="";
            String singleUrl="";
            List<DynaBean> annius = serviceTemplate.selectList("JE_CP_KKAN", "AND JE_CP_DDNEWS_ID = '"+newsBean.getStr("JE_CP_DDNEWS_ID")+"'");
            if(annius.size()>=1){
                for(DynaBean d :annius){
                    OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList bj = new OapiMessageCorpconversationAsyncsendV2Request.BtnJsonList();
                    bj.setTitle(d.getStr("KKAN_ANMC"));
                    bj.setActionUrl(d.getStr("KKAN_ANDZ"));
                    btnJsonList.add(bj);
                }
            }
            resultMsg=ddMsgManager.sendKp(useridList, deptIds, cardTitle,markDownText, btnOrientation,btnJsonList);
        }else if(msgType.equals("WJ")){
            // The file name defaults to "wenjian" when there is no attachment.
            String fileName="wenjian";
            String filePath="";
            if(StringUtil.isNotEmpty(newsBean.getStr("NEWS_FJ"))){
                filePath = newsBean.getStr("NEWS_FJ").split("\\*")[1];
                fileName = newsBean.getStr("NEWS_FJ").split("\\*")[0];
            }
            resultMsg=ddMsgManager.sendWj(useridList,deptIds,filePath,fileName);
        }
        // NEWS_ZT_CODE is set to "02" whatever resultMsg holds.
        newsBean.set("NEWS_ZT_CODE","02");
        serviceTemplate.update(newsBean);
        return resultMsg;
    }

    /**
     * 设置钉钉用户属性
     * @param wxUser
     * @param sysUser
     */
    public void setWxUserVals(WxCpUser wxUser,DynaBean sysUser){
        // Copies the local fields onto a remote user object; USER_ZH becomes the remote userid.
        wxUser.setName(sysUser.getStr("USER_NAME"));
        wxUser.setUserId(sysUser.getStr("USER_ZH"));
        wxUser.setGender("MAN".equals(sysUser.getStr("USER_SEX_CODE"))?"1":"0");
        wxUser.setPosition(sysUser.getStr("USER_ZW"));
        wxUser.setMobile(sysUser.getStr("USER_SJ"));
        wxUser.setTel(sysUser.getStr("USER_ZJ"));
        wxUser.setEmail(sysUser.getStr("USER_EMAIL"));
        // The remote WeiXinId is left untouched when USER_WXID is empty.
        if(StringUtil.isNotEmpty(sysUser.getStr("USER_WXID"))){
            wxUser.setWeiXinId(sysUser.getStr("USER_WXID"));}
    }
    /**
     * 根据字段值查询相关beanlist
     *
     * @param value
     * @param fields
     * @param beans
     * @return
     */
    public DynaBean findBean(String value,String[] fields,
                                    List<DynaBean> beans){
        // Returns the first bean, in list order, where any listed field equals value, or null when
        // none does.
        DynaBean result=null;
        // An empty value returns null at once, which lets callers pass empty phones or emails
        // without matching blank fields.
        if(StringUtil.isEmpty(value)){
            return null;
        }
        for(DynaBean bean:beans){
            boolean flag=false;
            for(String field:fields){
                // A missing field reads as "", which never equals the non-empty value.
                String v=bean.getStr(field, "");
                if(value.equals(v)){
                    result=bean;
                    flag=true;
                    break;
                }
            }
            if(flag){
                break;
            }
        }
        return result;
    }

    /**
     * Linear search returning the first remote department with the given id, or null.
     */
    private WxCpDepart findWxDept(List<WxCpDepart> wxDepts, int deptId){
        WxCpDepart dept=null;
        for(WxCpDepart d:wxDepts){
            if(d.getId()==deptId){
                dept=d;
                break;
            }
        }
        return dept;
    }
    /**
     * userId must not be null, since equals is called on it; callers pass a "" default.
     */
    private WxCpUser findWxUser(List<WxCpUser> wxUsers, String userId){
        WxCpUser user=null;
        for(WxCpUser u:wxUsers){
            if(userId.equals(u.getUserId())){
                user=u;
                break;
            }
        }
        return user;
    }

    /**
     * 递归钉钉部门
     * @param wxParentId 父级ID
     * @param wxCpDeparts 钉钉部门集合
     * @param parentNode 父级部门NODE
     * @param wxUsers 钉钉用户集合
     */
    @SuppressWarnings("unchecked")
    private void cascadeInsDeptNode(int wxParentId,List<WxCpDepart> wxCpDeparts,DynaBean parentNode,List<WxCpUser> wxUsers) throws DdErrorException {
        // order numbers siblings 1, 2, 3 within this call and feeds the tree order index.
        int order=1;
        for(WxCpDepart wxCpDept:wxCpDeparts){
            // Only remote departments whose parent id equals wxParentId are inserted at this
            // level.
            if(wxParentId == wxCpDept.getParentId()){
                String deptId= JEUUID.uuid();
                DynaBean dept=new DynaBean("JE_CP_DEPT",true);
                dept.set("JE_CP_DEPT_ID",deptId);
                dept.set("DEPT_WXID",wxCpDept.getId());
                dept.set("DEPT_WXFID",wxCpDept.getParentId());
                dept.set("DEPT_NAME",wxCpDept.getName());
                dept.set("DEPT_TYPE","DD");
                dept.set("DEPT_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                dept.set("DEPT_SFGJ_CODE","0");
                dept.set("DEPT_WXPX",wxCpDept.getOrder());
                dept.set("DEPT_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                // Tree fields come from the parent row. SY_PATH is the parent path plus "/" plus
                // the new uuid, and SY_LAYER is the parent layer (0 if empty) plus 1.
                dept.set("SY_PARENT",parentNode.getStr("JE_CP_DEPT_ID"));
                dept.set("SY_PARENTPATH",parentNode.getStr("SY_PATH"));
                dept.set("SY_PATH",parentNode.getStr("SY_PATH")+"/"+deptId);
                dept.set("SY_LAYER",parentNode.getInt("SY_LAYER",0)+1);
                dept.set("SY_DISABLED","0");
                // The order is zero-padded to six digits and appended to the parent's prefix; for
                // example, parent "000001" with order 2 gives "000001000002".
                dept.set("SY_TREEORDERINDEX",parentNode.getStr("SY_TREEORDERINDEX")+StringUtil.preFillUp(""+order, 6, '0'));
                // A department with any remote child is GENERAL and is recursed into; otherwise it
                // is LEAF.
                boolean haveChild=haveChild(wxCpDept.getId(),wxCpDeparts);
                if(haveChild){
                    dept.set("SY_NODETYPE","GENERAL");
                }else{
                    dept.set("SY_NODETYPE","LEAF");
                }
                serviceTemplate.buildModelCreateInfo(dept);
                // The inserted bean becomes the parent row for the recursion, so its SY_PATH and
                // SY_TREEORDERINDEX carry down.
                dept=serviceTemplate.insert(dept);
                order++;
                // Child departments are inserted before this department's users.
                if(haveChild){
                    cascadeInsDeptNode(wxCpDept.getId(),wxCpDeparts,dept,wxUsers);
                }
                // Users are fetched again per department. Only those whose department list
                // contains this department are inserted, so a user in two departments gets one row
                // in each.
                wxUsers = ddCpService.userList(String.valueOf(wxCpDept.getId()));
                for(WxCpUser wxUser:wxUsers){
                    Integer[] deptIds = wxUser.getDepartIds();
                    boolean flag = false;
                    for(int dId:deptIds){
                        if(dId==wxCpDept.getId()){
                            flag = true;
                        }
                    }
                    if(flag){
                        DynaBean user=new DynaBean("JE_CP_USER",true);
                        user.set("USER_ENABLE",wxUser.getEnable()==null? "1":wxUser.getEnable());
                        user.set("USER_TJ",wxUser.getAvatar());
                        user.set("USER_NAME",wxUser.getName());
                        user.set("USER_ZH",wxUser.getUserId());
                        user.set("USER_SFGJ_CODE","0");
                        user.set("USER_JR_CODE",wxUser.getStatus());
                        user.set("USER_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                        user.set("DEPT_NAME",wxCpDept.getName());
                        user.set("USER_SEX_CODE","1".equals(wxUser.getGender())? "MAN":"WOMAN");
                        user.set("USER_ZW",wxUser.getPosition());
                        user.set("USER_SJ",wxUser.getMobile());
                        user.set("USER_TYPE","DD");
                        user.set("USER_ZJ", wxUser.getTel());
                        user.set("USER_EMAIL", wxUser.getEmail());
                        user.set("USER_YWMZ","");
                        user.set("USER_SF","");
                        user.set("USER_ID", wxUser.getUserId());
                        user.set("JE_CP_DEPT_ID",deptId);
                        user.set("USER_WXID", wxUser.getWeiXinId());
                        serviceTemplate.buildModelCreateInfo(user);
                        serviceTemplate.insert(user);
                    }
                }
            }
        }
    }

    /**
     * 递归本地组织机构
     * @param parentId 父级ID
     * @param sysDepts 本地组织机构集合
     * @param parentNode 父级部门NODE
     * @param sysUsers 本地人员集合
     */
    @SuppressWarnings("unchecked")
    private void cascadeSysDeptNode(String parentId,List<DynaBean> sysDepts,DynaBean parentNode,List<DynaBean> sysUsers) {
        // Same tree building as the remote import, driven by platform rows; each new department
        // and user is pre-linked to its platform source.
        int order=1;
        for(DynaBean sysDept:sysDepts){
            String sysParentId=sysDept.getStr("PARENT");
            // A platform department joins this level when its PARENT equals the parentId passed
            // in, which is "ROOT" or a platform DEPTID.
            if(sysParentId.equals(parentId)){
                String deptId= JEUUID.uuid();
                DynaBean dept=new DynaBean("JE_CP_DEPT",true);
                dept.set("JE_CP_DEPT_ID",deptId);
                dept.set("DEPT_NAME",sysDept.getStr("DEPTNAME"));
                dept.set("DEPT_ZJTBSJ",DateUtils.formatDateTime(new Date()));
                // The sibling counter supplies both DEPT_WXPX and SY_ORDERINDEX.
                dept.set("DEPT_WXPX",order);
                // The sync time ends up blank; syncWxDeptUser fills it when the department is
                // pushed.
                dept.set("DEPT_ZJTBSJ","");
                dept.set("DEPT_TYPE","DD");
                dept.set("DEPT_SFGJ_CODE","1");
                dept.set("DEPT_GJBM_NAME",sysDept.getStr("DEPTNAME"));
                dept.set("DEPT_GJBM_ID",sysDept.getStr("DEPTID"));
                dept.set("SY_PARENT",parentNode.getStr("JE_CP_DEPT_ID"));
                dept.set("SY_PARENTPATH",parentNode.getStr("SY_PATH"));
                dept.set("SY_PATH",parentNode.getStr("SY_PATH")+"/"+deptId);
                dept.set("SY_LAYER",parentNode.getInt("SY_LAYER",0)+1);
                dept.set("SY_ORDERINDEX",order);
                // Top-level departments get DEPT_WXID 1.
                if("ROOT".equals(sysDept.getStr("PARENT"))){
                    //添加一级部门,WxID为1强制要求
                    dept.set("DEPT_WXID",1);
                }
                dept.set("SY_DISABLED","0");
                dept.set("SY_TREEORDERINDEX",parentNode.getStr("SY_TREEORDERINDEX")+StringUtil.preFillUp(""+order, 6, '0'));
                dept.set("SY_NODETYPE",sysDept.getStr("NODETYPE"));
                serviceTemplate.buildModelCreateInfo(dept);
                dept=serviceTemplate.insert(dept);
                order=order+1;
                // Only GENERAL platform departments are recursed into, using the platform DEPTID
                // as the next parentId.
                if("GENERAL".equals(sysDept.getStr("NODETYPE"))){
                    cascadeSysDeptNode(sysDept.getStr("DEPTID"),sysDepts,dept,sysUsers);
                }
                // userOrder restarts at 1 for each department and follows the sysUsers sort order.
                int userOrder=1;
                for(DynaBean sysUser:sysUsers){
                    String sysDeptId=sysUser.getStr("DEPTID","");
                    if(sysDeptId.equals(sysDept.getStr("DEPTID"))){
                        DynaBean user=new DynaBean("JE_CP_USER",true);
                        user.set("USER_ENABLE","1");
                        user.set("USER_NAME",sysUser.getStr("USERNAME"));
                        user.set("USER_ZH",sysUser.getStr("BACKUSERCODE"));
                        user.set("USER_SFGJ_CODE","1");
                        user.set("USER_BDYH",sysUser.getStr("USERNAME"));
                        user.set("USER_BDYH_ID",sysUser.getStr("USERID"));
                        user.set("USER_JR_CODE","0");
                        user.set("USER_ZJTBSJ","");
                        user.set("USER_TYPE","DD");
                        user.set("DEPT_NAME",dept.getStr("DEPT_NAME"));
                        user.set("USER_SEX_CODE",sysUser.getStr("GENDER"));
                        user.set("USER_ZW",sysUser.getStr("EXECUTIVENAME"));
                        user.set("USER_SJ",sysUser.getStr("PHONE"));
                        user.set("USER_ZJ",sysUser.getStr("ZUOJI"));
                        user.set("USER_EMAIL",sysUser.getStr("COMPANYEMAIL"));
                        user.set("USER_YWMZ","");
                        user.set("SY_ORDERINDEX",userOrder);
                        user.set("JE_CP_DEPT_ID",deptId);
                        serviceTemplate.buildModelCreateInfo(user);
                        serviceTemplate.insert(user);
                        userOrder=userOrder+1;
                    }
                }
            }
        }
    }

    /**
     * 从钉钉Dept中 找出最上一层部门
     * @param wxDepts 钉钉Dept集合
     * @return WxCpDepart对象
     */
    private WxCpDepart findWxRootDepart(List<WxCpDepart> wxDepts) {
        // Returns the first department whose parent id matches no listed department's id; for
        // example, {1 with parent 0, 2 with parent 1} gives department 1. Returns null for an
        // empty list.
        int wxParentId;
        WxCpDepart wxRoot=null;
        for(WxCpDepart wxDept:wxDepts){
            wxParentId=wxDept.getParentId();
            boolean flag=false;
            for(WxCpDepart wxParent:wxDepts){
                if(wxParentId==wxParent.getId()){
                    flag=true;
                    break;
                }
            }
            if(!flag){
                wxRoot=wxDept;
                break;
            }
        }
        return wxRoot;
    }

    /**
     * 判断当前钉钉DeptId下是否还存在子钉钉Dept
     * @param parentId
     * @param wxDepts
     * @return
     */
    private Boolean haveChild(int parentId,List<WxCpDepart> wxDepts){
        // True as soon as any remote department has parentId as its parent.
        boolean flag=false;
        for(WxCpDepart wxDept:wxDepts){
            if(wxDept.getParentId()==parentId){
                flag=true;
                break;
            }
        }
        return flag;
    }

    /**
     * Resets the join code to "0" for the selected users. When an invite URL is configured, it
     * then emails each user that has an address an HTML message with the configured title and URL,
     * sent under the current user's JTGS id.
     */
    @Override
    public void doYq(String userSql) {
        String jtgsSql = WebUtils.getJtgsSql();
        // userSql is used without an added prefix, so the caller supplies the full condition.
        List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CP_USER",userSql+jtgsSql);
        String urlStr=WebUtils.getSysVar("JE_WXCP_JOINURL");
        String urlTitle=WebUtils.getSysVar("JE_WXCP_JOINTITLE");
        for(DynaBean sysUser:sysUsers){
            // The join codes are updated before any email is sent, and are not rolled back if
            // sending fails.
            sysUser.set("USER_JR_CODE","0");
            serviceTemplate.update(sysUser);
        }
        if(StringUtil.isNotEmpty(urlStr)){
            for(DynaBean sysUser:sysUsers){
                String email=sysUser.getStr("USER_EMAIL");
                if(StringUtil.isNotEmpty(email)){
                    EndUser currentUser =SecurityUserHolder.getCurrentUser();
                    EmailMsgVo msgVo=new EmailMsgVo(email,urlTitle,"HTML",urlTitle+",<a>"+urlStr+"");
                    emailManager.send(msgVo,currentUser.getJtgsId());
                }
            }
        }
    }

	/**
	 * Pushes each local user to DingTalk through userUpdate, with USER_WXID as the remote id and
	 * its mirror department as the only department. A department without DEPT_WXID sets the error
	 * text and skips that user, but a later successful user overwrites msg with "1", so the result
	 * reflects the last user processed.
	 */
	@Override
	public String checkedUser(List<DynaBean> list) throws DdErrorException {
		Iterator it = list.iterator();
		String msg = "";
		while(it.hasNext()) {
			WxCpUser user = new WxCpUser();
			DynaBean sysUser = (DynaBean) it.next();
			user.setEmail(sysUser.getStr("USER_EMAIL"));
			user.setName(sysUser.getStr("USER_NAME"));
			user.setTel(sysUser.getStr("USER_ZJ"));
			user.setMobile(sysUser.getStr("USER_SJ"));
			user.setUserId(sysUser.getStr("USER_WXID"));
			DynaBean dept = serviceTemplate.selectOne("JE_CP_DEPT","AND JE_CP_DEPT_ID='"+sysUser.getStr("JE_CP_DEPT_ID")+"'");
			if(dept.getStr("DEPT_WXID").equals("")) {
				msg = "请先将部门同步到钉钉！";
				continue;
			}
			// The stored DEPT_WXID is parsed as a number; a non-numeric value throws
			// NumberFormatException.
			Integer deptid = Integer.valueOf(dept.getStr("DEPT_WXID"));
			Integer[] listDept = {deptid}; 
			user.setDepartIds(listDept);
			// A non-empty returned id replaces USER_WXID.
			String wxid=ddCpService.userUpdate(user);
			if(!"".equals(wxid)){
				sysUser.setStr("USER_WXID", wxid);
				serviceTemplate.update(sysUser);
			}
			msg = "1";
		}
		return msg;
	}

	/**
	 * Passes straight through to the remote client.
	 */
	@Override
	public WxCpUser userGet(String wxId) throws DdErrorException {
		WxCpUser wxUser = null;
       	wxUser = ddCpService.userGet(wxId);
        return wxUser;
	}

	/**
	 * Returns the platform user id bound to the first DD mirror row with this USER_WXID, or ""
	 * when none is bound.
	 */
	@Override
	public String getDdAtUser(String wxId) {
		List<DynaBean> ddUsers = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='DD' AND USER_WXID='"+wxId+"' AND USER_BDYH_ID!=''");
		String userid = "";
		if(ddUsers.size() > 0) {
			return ddUsers.get(0).getStr("USER_BDYH_ID");
		}
		return userid;
	}

	/**
	 * Binds DingTalk id ddId to platform user userId in three stages: an existing binding returns
	 * true; rows with that DingTalk id are rebound; otherwise rows are refreshed or created from
	 * the remote user.
	 */
	@Override
	public Boolean bindDdAtUser(String ddId,String userId) throws DdErrorException {
		List<DynaBean> ddUsers = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='DD' AND USER_WXID='"+ddId+"' AND USER_BDYH_ID='"+userId+"'");
		if(ddUsers.size() > 0) {
			return true;
		}
		// Every row carrying this DingTalk id is pointed at the platform user and marked as
		// linked.
		List<DynaBean> ddUsers2 = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='DD' AND USER_WXID='"+ddId+"'");
		if(ddUsers2.size() > 0) {
			DynaBean user = userManager.getUserById(userId);
			for(DynaBean d : ddUsers2) {
				d.set("USER_BDYH", user.getStr("USERNAME"));
				d.set("USER_BDYH_ID", user.getStr("USERID"));
				d.set("USER_SFGJ_CODE", "1");
				serviceTemplate.update(d);
			}
			return true;
		}
		// The client is rebuilt before the remote lookups that follow.
		init();
		// Rows already bound to this platform user take their status, avatar, position, email and
		// phone from the remote user, and both USER_WXID and USER_ID are set to ddId.
		List<DynaBean> ddUsers3 = serviceTemplate.selectList("JE_CP_USER", "AND USER_TYPE='DD' AND USER_BDYH_ID='"+userId+"'");
		if(ddUsers3.size() > 0) {
			WxCpUser wxUser = ddCpService.userGet(ddId);
			for(DynaBean d : ddUsers3) {
				d.set("USER_JR_CODE", wxUser.getStatus());
				d.set("USER_TJ", wxUser.getAvatar());
				d.set("SY_MODIFYTIME", DateUtils.getStringDate(new Date()));
				d.set("USER_ZJTBSJ", DateUtils.getStringDate(new Date()));
				d.set("USER_ZW", wxUser.getPosition());
				d.set("USER_EMAIL", wxUser.getEmail());
				d.set("USER_ZJ", wxUser.getTel());
				d.setStr("USER_WXID", ddId);
				d.setStr("USER_ID", ddId);
				serviceTemplate.update(d);
			}
			return true;
		}else {
			// With no row at all, a new row goes under the mirror department linked to the user's
			// platform department, or else under the first top-level mirror department. It returns
			// false when neither exists.
			WxCpUser wxUser = ddCpService.userGet(ddId);
			DynaBean user = userManager.getUserById(userId);
			String deptID = user.getStr("DEPTID");
			List<DynaBean> ddDepts = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='DD' AND DEPT_GJBM_ID='"+deptID+"'");
			if(ddDepts.size() > 0) {
				CreatedWXuser(user,wxUser,ddDepts.get(0));
				return true;
			}else {
				List<DynaBean> wxdept2 = serviceTemplate.selectList("JE_CP_DEPT", "AND DEPT_TYPE='DD' AND SY_PARENT='ROOT'");
				if(wxdept2.size() > 0) {
					CreatedWXuser(user,wxUser,wxdept2.get(0));
					return true;
				}
			}	
		}
		return false;
	}
	
	/**
	 * Inserts a linked mirror row built from the remote user. The remote userid fills USER_ID,
	 * USER_ZH and USER_WXID, and gender is always WOMAN.
	 */
	public void CreatedWXuser(DynaBean users,WxCpUser wxUser,DynaBean wxdept) {
		DynaBean userwx = new DynaBean("JE_CP_USER", true);
		userwx.set("USER_BDYH", users.getStr("USERNAME"));
		userwx.set("USER_BDYH_ID", users.getStr("USERID"));
		userwx.set("USER_SFGJ_CODE", "1");
		userwx.set("USER_NAME", wxUser.getName());
		userwx.set("USER_ID", wxUser.getUserId());
		userwx.set("JE_CP_DEPT_ID", wxdept.getStr("JE_CP_DEPT_ID"));
		userwx.set("DEPT_NAME", wxdept.getStr("DEPT_NAME"));
		userwx.set("USER_ZW", wxUser.getPosition());
		userwx.set("USER_ZH", wxUser.getUserId());
		userwx.set("USER_SEX_CODE", "WOMAN");
		userwx.set("USER_SJ", wxUser.getMobile());
		userwx.set("USER_ZJ", wxUser.getTel());
		userwx.set("USER_WXID", wxUser.getUserId());
		userwx.set("SY_MODIFYTIME", DateUtils.getStringDate(new Date()));
		userwx.set("USER_ZJTBSJ", DateUtils.getStringDate(new Date()));
		userwx.set("USER_EMAIL", wxUser.getEmail());
		userwx.set("USER_ENABLE", "1");
		userwx.set("USER_TYPE", "DD");
		userwx.set("USER_JR_CODE", wxUser.getStatus());
		userwx.set("USER_TJ", wxUser.getAvatar());
		serviceTemplate.buildModelCreateInfo(userwx);
		serviceTemplate.insert(userwx);
	}

	/**
	 * userIds is a comma list of JE_CP_USER_ID values.
	 */
	@Override
	public void doEnableUser(String userIds,boolean enabled) throws DdErrorException {
		List<DynaBean> users=serviceTemplate.selectList("JE_CP_USER"," AND JE_CP_USER_ID IN ("+StringUtil.buildArrayToString(userIds.split(","))+")");
		for(DynaBean user:users){
			WxCpUser wxUser=null;
			String wxUserId=user.getStr("USER_ID");
			// The remote user is fetched only when the row has a USER_ID.
			if(StringUtil.isNotEmpty(wxUserId)){
                wxUser = ddCpService.userGet(wxUserId);
            }
			if(wxUser!=null){
				// Enabling sets remote status 1 and enable 1; disabling sets status 2 and enable
				// 0. The local join code copies the new status.
				if(enabled){
					wxUser.setStatus(1);
					wxUser.setEnable(1);
				}else{
					wxUser.setStatus(2);
					wxUser.setEnable(0);
				}
				user.set("USER_JR_CODE",wxUser.getStatus());
				ddCpService.userUpdate(wxUser);
				serviceTemplate.update(user);
			}else{
				// Without a remote user only the local join code changes: "0" when enabling, "2"
				// when disabling.
				if(enabled){
					user.set("USER_JR_CODE","0");
				}else{
					user.set("USER_JR_CODE","2");
				}
				serviceTemplate.update(user);
			}
		}
	}

	/**
	 * Returns "" when the delete may go ahead, or an error text listing the DingTalk admin users
	 * it would remove.
	 */
	@Override
	public String doCheckDelete(String type, String ids) {
		String error="";
		// Admin accounts come from a comma-separated system variable; when it is empty, every
		// delete is refused.
		String adminIds = WebUtils.getSysVar("JE_WXCP_ADMINID");
		if(StringUtil.isEmpty(adminIds)){
			error="没有指定钉钉管理员帐号，不能删除任何数据!";
			return error;
		}
		if("USER".equals(type)){
			// For users, any selected row whose USER_ZH is an admin account blocks the delete.
			List<DynaBean> users=serviceTemplate.selectList("JE_CP_USER"," AND JE_CP_USER_ID IN ("+StringUtil.buildArrayToString(ids.split(","))+") AND USER_ZH IN ("+StringUtil.buildArrayToString(adminIds.split(","))+")");
			if(users.size()>0){
				error = "用户【"+StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USER_NAME"),",") +"】是钉钉管理员，无法删除!";
			}
		}else{
			List<String> sqls=new ArrayList();
			String[] split = ids.split(",");
			for(String deptId:split){
				// For departments, a department id appears in the SY_PATH of itself and of every
				// descendant, so the LIKE clauses find admins anywhere below the departments being
				// deleted.
				sqls.add("SY_PATH LIKE '%"+deptId+"%'");
			}
			List<DynaBean> users=serviceTemplate.selectList("JE_CP_USER"," AND JE_CP_DEPT_ID IN (SELECT JE_CP_DEPT_ID FROM JE_CP_DEPT WHERE 1=1 AND ("+StringUtil.buildSplitString(ArrayUtils.getArray(sqls)," OR ")+")) AND USER_ZH IN ("+StringUtil.buildArrayToString(adminIds.split(","))+")");
			if(users.size()>0){
				error = "此次删除部门会级联删除微信管理员用户【"+ StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(users, "USER_NAME"),",") +"】，无法删除!";
			}
		}
		return error;
	}

	@Override
	public List<DynaBean> syncUserStatus(String userIds) throws DdErrorException {
		WxCpUser wxCpUser;
		String wxId,jrCode;
		Integer code;
		// "@all" drops the id filter and switches to refreshing every remote user.
		String userSql=" AND JE_CP_USER_ID IN ("+StringUtil.buildArrayToString(userIds.split(","))+") ";
		if("@all".equals(userIds)){
			userSql="";
		}
		List<DynaBean> sysUsers = serviceTemplate.selectList("JE_CP_USER"," AND USER_TYPE='DD' "+userSql+WebUtils.getJtgsSql());
		// In "@all" mode each remote department's users update USER_JR_CODE by raw SQL keyed on
		// USER_WXID. The returned sysUsers were loaded before these updates, so they still hold
		// the old codes.
		if("@all".equals(userIds)){
			//如果是全部同步，则同步所有用户状态信息
			List<WxCpDepart> wxDepts =ddCpService.departGet();
			for(WxCpDepart dept:wxDepts){
				List<WxCpUser> wxUsers = ddCpService.userList(String.valueOf(dept.getId()));
				for(WxCpUser user:wxUsers){
					code=user.getStatus();
					serviceTemplate.executeSql("UPDATE JE_CP_USER SET USER_JR_CODE='"+code+"' WHERE USER_WXID='"+user.getUserId()+"'");
				}
			}
		}else{
			// Otherwise each selected row is looked up remotely by USER_WXID. A local "3" with
			// remote status 4 becomes "0"; any other pairing copies the remote status. A missing
			// id or remote user gives "0".
			for(DynaBean sysUser:sysUsers){
				wxId=sysUser.getStr("USER_WXID");
				if(StringUtil.isNotEmpty(wxId)){
					wxCpUser=ddCpService.userGet(wxId);
					if(wxCpUser!=null){
						jrCode=sysUser.getStr("USER_JR_CODE");
						if("3".equals(jrCode)){
							if(wxCpUser.getStatus()==4){
								sysUser.set("USER_JR_CODE","0");
							}else{
								sysUser.set("USER_JR_CODE",wxCpUser.getStatus());
							}
						}else{
							sysUser.set("USER_JR_CODE",wxCpUser.getStatus());
						}
					}else{
						sysUser.set("USER_JR_CODE","0");
					}
				}else{
					sysUser.set("USER_JR_CODE","0");
				}
				serviceTemplate.update(sysUser);
			}
		}
		return sysUsers;
	}
}
