/*
 * Works out what a user may see and do in a function and turns that into a SQL filter.
 * getFuncInfoSaas builds per-tenant settings (workflow definitions, visibility lists, rule
 * config), and getFuncUserPerm builds per-user buttons, child functions, and field and dictionary
 * rules from roles and departments. Both are cached by function code plus tenant or user id, and
 * refresh "1" skips the cache read. getFuncPerm merges the two, and buildPermSql turns the merge
 * into an AND clause with placeholders resolved. The other methods feed configuration screens:
 * role trees, grouped role rows, field dictionary codes and the company scope lookup.
 */
package com.je.develop.service;

import com.je.cache.service.config.BackCacheManager;
import com.je.cache.service.config.FrontCacheManager;
import com.je.cache.service.funcInfo.FuncInfoSaasCacheManager;
import com.je.cache.service.funcInfo.FuncUserPermCacheManager;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncDicPermVo;
import com.je.develop.vo.FuncInfo;
import com.je.develop.vo.FuncInfoSaas;
import com.je.develop.vo.FuncPerm;
import com.je.develop.vo.FuncPermVo;
import com.je.develop.vo.FuncUserPerm;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.model.Sentry;
import com.je.rbac.model.UserLeader;
import com.je.rbac.service.AdminPermManager;
import com.je.rbac.service.PermissionManager;
import com.je.rbac.service.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-call state of its own. Every cached result lives in FuncInfoSaasCacheManager or
 * FuncUserPermCacheManager, so rebuilding through a refresh of "1" also replaces the cached copy
 * that later callers get.
 */
@Component("funcPermManager")
public class FuncPermManagerImpl implements FuncPermManager {

    /**
     * Runs every table query in this class. Conditions are passed as strings that start with " AND
     * ", and an optional third argument lists the columns to load.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private AdminPermManager adminPermManager;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private FunInfoManager funInfoManager;
    @Autowired
    private UserManager userManager;

    @Override
    public FuncInfoSaas getFuncInfoSaas(String funcCode, String refresh) {
        // Uses the tenant of the logged-in user, so the cache entry read or written is the one for
        // that tenant.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        return getFuncInfoSaas(funcCode, currentUser.getZhId(), refresh);
    }

    @Override
    public FuncInfoSaas getFuncInfoSaas(String funcCode, String zhId, String refresh) {
        FuncInfoSaas funcInfoSaas = null;
        // Any refresh value other than "1", including null, reads the cache first. "1" forces a
        // rebuild that overwrites the cache entry at the end.
        if (!"1".equals(refresh)) {
            funcInfoSaas = FuncInfoSaasCacheManager.getCacheValue(funcCode, zhId);
        }
        if (funcInfoSaas == null) {
            funcInfoSaas = new FuncInfoSaas();
            FuncInfo funcInfo = funInfoManager.getFuncInfo(funcCode);
            String saasSql = "";
            // In SaaS mode only, process definitions whose type code is SYS or PRO are linked;
            // otherwise no type filter is applied.
            if (WebUtils.isSaas()) {
                saasSql = " AND (PROCESSINFO_PROCESSTYPE_CODE='SYS' OR (PROCESSINFO_PROCESSTYPE_CODE='PRO'))";
            }
            // A process counts for this function if it is its main function or if the function id
            // appears inside the comma list of extra function ids. Only the latest, deployed and
            // enabled version qualifies, and only its definition id is kept in wfs.
            List<DynaBean> processInfos = serviceTemplate.selectList("JE_CORE_PROCESSINFO", " AND (PROCESSINFO_FUNCID='" + funcInfo.getFuncId() +
                    "' OR PROCESSINFO_FSFUNCIDS LIKE '%" + funcInfo.getFuncId() + "%') AND PROCESSINFO_LASTVERSION='1' AND PROCESSINFO_DEPLOYSTATUS='1' AND PROCESSINFO_ENABLED='1' " +
                    saasSql, "JE_CORE_PROCESSINFO_ID,PROCESSINFO_PROCESSDEFINIT_ID");
            List<String> wfs = new ArrayList<>();
            for (DynaBean processInfo : processInfos) {
                wfs.add(processInfo.getStr("PROCESSINFO_PROCESSDEFINIT_ID"));
            }
            funcInfoSaas.setFuncId(funcInfo.getFuncId());
            funcInfoSaas.setWfs(wfs);
            FuncPerm funcPerm = new FuncPerm();

            // Loads both the tenant's own permission row and the shared row whose SY_ZHID is
            // "FUNC", so the tenant row can take priority below.
            List<DynaBean> funcPermBeans = serviceTemplate.selectList("JE_SAAS_FUNCPERM", " AND JE_CORE_FUNCINFO_ID='" + funcInfo.getFuncId() + "'" +
                    " AND SY_ZHID IN ('" + zhId + "','FUNC')");
            DynaBean funcPermBean = null;
            for (DynaBean funcPermInfo : funcPermBeans) {
                // A tenant row marks zhPerm true, and getFuncUserPerm later narrows data
                // permissions to this tenant because of it. If several tenant rows exist, the last
                // one read wins.
                if (zhId.equals(funcPermInfo.getStr("SY_ZHID"))) {
                    funcPermBean = funcPermInfo;
                    funcPerm.setZhPerm(true);
                } else if ("FUNC".equals(funcPermInfo.getStr("SY_ZHID"))) {
                    // The JS, SQL, user field and dept field always come from the shared "FUNC"
                    // row, even when the tenant has its own row.
                    funcPerm.setPermJs(funcPermInfo.getStr("FUNCINFO_PERMJS"));
                    funcPerm.setPermSql(funcPermInfo.getStr("FUNCINFO_PERMSQL"));
                    funcPerm.setUserField(funcPermInfo.getStr("FUNCINFO_USERFIELD"));
                    funcPerm.setDeptField(funcPermInfo.getStr("FUNCINFO_DEPTFIELD"));
                }
            }
            // Falls back to the shared row only for the id lists below. If neither row exists, all
            // lists stay as created by FuncPerm and zhPerm stays unset.
            if (funcPermBean == null) {
                for (DynaBean funcPermInfo : funcPermBeans) {
                    if ("FUNC".equals(funcPermInfo.getStr("SY_ZHID"))) {
                        funcPermBean = funcPermInfo;
                        break;
                    }
                }
            }
            if (funcPermBean != null) {
                // String.split on an empty column yields one empty string, so each list gets an ""
                // element rather than staying empty. For example, "a,b" adds "a" and "b", while ""
                // adds "".
                for (String userCjId : funcPermBean.getStr("FUNCINFO_USECJGLIDS", "").split(",")) {
                    funcPerm.getUseCjglIds().add(userCjId);
                }
                for (String userDeptId : funcPermBean.getStr("FUNCINFO_SEEDEPTIDS", "").split(",")) {
                    funcPerm.getSeeDeptIds().add(userDeptId);
                }
                for (String userRoleId : funcPermBean.getStr("FUNCINFO_SEEROLEIDS", "").split(",")) {
                    funcPerm.getSeeRoleIds().add(userRoleId);
                }
                for (String userSentryId : funcPermBean.getStr("FUNCINFO_SEESENTRYIDS", "").split(",")) {
                    funcPerm.getSeeSentryIds().add(userSentryId);
                }
                for (String userId : funcPermBean.getStr("FUNCINFO_SEEUSERIDS", "").split(",")) {
                    funcPerm.getSeeUserIds().add(userId);
                }
                // Each entry of FUNCINFO_PERMCONFIG becomes one rule name that buildPermSql turns
                // into a condition, such as SELF_CREATE or SELF_DEPT.
                for (String permConfig : funcPermBean.getStr("FUNCINFO_PERMCONFIG", "").split(",")) {
                    funcPerm.getPermConfig().add(permConfig);
                }
            }
            funcInfoSaas.setFuncPerm(funcPerm);
            // Stored under the function code and tenant, even when the result came from a forced
            // rebuild.
            FuncInfoSaasCacheManager.putCache(funcCode, funcInfoSaas, zhId);

        }
        return funcInfoSaas;
    }

    @Override
    public FuncUserPerm getFuncUserPerm(String funcCode, String refresh) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // Same key format as the five-argument overload, funcCode + "_" + userId, so both
        // overloads share one cache entry per user and function.
        String cacheKey = funcCode + "_" + currentUser.getUserId();
        FuncUserPerm funcUserPerm = null;
        if (!"1".equals(refresh)) {
            funcUserPerm = FuncUserPermCacheManager.getCacheValue(cacheKey);
        }
        if (funcUserPerm == null) {
            List<DynaBean> roles = null;
            // On refresh, roles are read straight from the role-user link table. Otherwise the
            // roles the permission manager holds for the current user are used.
            if ("1".equals(refresh)) {
                roles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='" + currentUser.getUserId() + "')");
            } else {
                roles = permissionManager.getCurrentPermRoles();
            }
            // Passes "1" so the overload skips its own cache read, since the entry is already
            // known to be missing or a rebuild was requested. Its result is then cached.
            return getFuncUserPerm(funcCode, currentUser.getUserId(), currentUser.getZhId(), roles, "1");
        }
        return funcUserPerm;
    }

    @Override
    public FuncUserPerm getFuncUserPerm(String funcCode, String userId, String zhId, List<DynaBean> roles, String refresh) {
        String cacheKey = funcCode + "_" + userId;
        FuncUserPerm funcUserPerm = null;
        if (!"1".equals(refresh)) {
            funcUserPerm = FuncUserPermCacheManager.getCacheValue(cacheKey);
        }
        if (funcUserPerm == null) {
            funcUserPerm = new FuncUserPerm();

            // Reads the function settings for the logged-in user's tenant, not for the zhId
            // argument, and allows the cached copy.
            FuncInfoSaas funcInfoSaas = getFuncInfoSaas(funcCode, "0");
            // Each permission row is sorted by PERMTYPE: BUTTON codes become allowed buttons,
            // SUB_FUNC codes become allowed child functions, and other types are ignored.
            Map<String, DynaBean> permMap = permissionManager.getFuncPermMap(funcInfoSaas.getFuncId(), roles, true);
            for (DynaBean perm : permMap.values()) {
                if ("BUTTON".equals(perm.getStr("PERMTYPE"))) {
                    funcUserPerm.getButtonIds().add(perm.getStr("PERMCODE"));
                } else if ("SUB_FUNC".equals(perm.getStr("PERMTYPE"))) {
                    funcUserPerm.getChildrenIds().add(perm.getStr("PERMCODE"));
                }
            }
            String zhSql = "";
            // Rows are limited to the given tenant only when that tenant has its own row in
            // JE_SAAS_FUNCPERM. Otherwise rows of every tenant are read.
            if (funcInfoSaas.getFuncPerm().getZhPerm()) {
                zhSql = " AND SY_ZHID='" + zhId + "'";
            }
            // The cheap count decides whether any ROLE or DEPT data rules exist for the function.
            // If none do, the user keeps only button and child-function permissions.
            long count = serviceTemplate.selectCount("JE_CORE_FUNC_PERM", " AND PERM_FUNCINFO_ID='" + funcInfoSaas.getFuncId() + "' "
                    + zhSql + " AND PERM_TYPE IN ('ROLE','DEPT')");
            if (count > 0) {
                List<String> deptIds = new ArrayList<>();
                // The user's departments are the home DEPTID plus every department of the tenant
                // whose code is listed in the comma-separated MONITORDEPTCODE.
                DynaBean user = userManager.getUserById(userId);
                deptIds.add(user.getStr("DEPTID"));
                if (StringUtil.isNotEmpty(user.getStr("MONITORDEPTCODE"))) {
                    List<DynaBean> depts = serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND ZHID='" + zhId + "' AND DEPTCODE IN (" + StringUtil.buildArrayToString(user.getStr("MONITORDEPTCODE").split(",")) + ")", "DEPTID");
                    for (DynaBean dept : depts) {
                        deptIds.add(dept.getStr("DEPTID"));
                    }
                }
                if (roles.size() > 0 || deptIds.size() > 0) {
                    JsonAssist jsonAssist = JsonAssist.getInstance();
                    String[] roleIds = new String[roles.size()];
                    Integer i = 0;
                    while (i < roles.size()) {
                        roleIds[i] = roles.get(i).getStr("ROLEID");
                        i++;
                    }
                    // ROLE rows match by role id and DEPT rows match by department id, and both
                    // ids are stored in PERM_ROLE_ID. For example, roles r1,r2 and dept d1 fetch
                    // rows for (ROLE, r1|r2) and (DEPT, d1).
                    List<DynaBean> dataPerms = serviceTemplate.selectList("JE_CORE_FUNC_PERM", " AND PERM_FUNCINFO_ID='" + funcInfoSaas.getFuncId() + "' "
                            + zhSql + " AND ((PERM_TYPE='ROLE' AND PERM_ROLE_ID IN (" + StringUtil.buildArrayToString(roleIds) + ")) OR (PERM_TYPE='DEPT' AND PERM_ROLE_ID IN (" +
                            StringUtil.buildArrayToString(ArrayUtils.getArray(deptIds)) + ")))");
                    for (DynaBean dataPerm : dataPerms) {
                        // When several matching rows are FIELDCONFIG, each one overwrites these
                        // four values, so the last row returned decides them.
                        if ("FIELDCONFIG".equals(dataPerm.getStr("PERM_TARGERTYPE"))) {
                            funcUserPerm.setAll(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_TARGERID")));
                            funcUserPerm.setVersa(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_TARGEROVERR")));
                            funcUserPerm.setQuerySql(dataPerm.getStr("PERM_TARGERVALUE"));
                            funcUserPerm.setSqlOverwrite(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_SQLOVERR")));
                        } else if ("FIELD".equals(dataPerm.getStr("PERM_TARGERTYPE"))) {
                            funcUserPerm.getFieldIds().add(dataPerm.getStr("PERM_TARGERID"));
                        } else if ("READONLY".equals(dataPerm.getStr("PERM_TARGERTYPE"))) {
                            funcUserPerm.getFieldReadOnlyIds().add(dataPerm.getStr("PERM_TARGERID"));
                        } else if ("DIC".equals(dataPerm.getStr("PERM_TARGERTYPE"))) {
                            // DIC rows for the same dictionary code merge into one FuncDicPermVo,
                            // and the first row for a code creates it.
                            FuncDicPermVo dicPermVo = (FuncDicPermVo) funcUserPerm.getDicInfos().get(dataPerm.getStr("PERM_TARGERID"));
                            if (dicPermVo == null) {
                                dicPermVo = new FuncDicPermVo();
                            }
                            if (funcUserPerm.getDicInfos().containsKey(dataPerm.getStr("PERM_TARGERID"))) {
                                // Across rows, allItem acts as an OR: once a row makes it true it
                                // stays true. For example, SQLOVERR "1" then "0" gives true.
                                if (!dicPermVo.getAllItem()) {
                                    dicPermVo.setAllItem(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_SQLOVERR")));
                                }
                            } else {
                                dicPermVo.setAllItem(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_SQLOVERR")));
                            }
                            if (funcUserPerm.getDicInfos().containsKey(dataPerm.getStr("PERM_TARGERID"))) {
                                // Across rows, sqlQuery acts as an AND: once a row makes it false
                                // it stays false. For example, SQLQUERY "1" then "0" gives false.
                                if (dicPermVo.getSqlQuery()) {
                                    dicPermVo.setSqlQuery(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_SQLQUERY")));
                                }
                            } else {
                                dicPermVo.setSqlQuery(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_SQLQUERY")));
                            }
                            // Unlike the two flags above, the query SQL and its overwrite flag are
                            // taken from the last DIC row for the code.
                            dicPermVo.setQuerySql(dataPerm.getStr("PERM_TARGERVALUE"));
                            dicPermVo.setSqlOverwrite(jsonAssist.yesOrNo2boolean(dataPerm.getStr("PERM_TARGEROVERR")));
                            funcUserPerm.getDicInfos().put(dataPerm.getStr("PERM_TARGERID"), dicPermVo);
                            // The code is added once per DIC row, so a dictionary granted through
                            // two roles is added twice.
                            funcUserPerm.getDicCodes().add(dataPerm.getStr("PERM_TARGERID"));
                        } else if ("DICITEM".equals(dataPerm.getStr("PERM_TARGERTYPE"))) {
                            // DICITEM rows only collect item ids under the dictionary code. They
                            // create the entry if it is absent but do not add the code to
                            // dicCodes, and a later DIC row for that code then takes the merge
                            // path above.
                            FuncDicPermVo dicPermVo = (FuncDicPermVo) funcUserPerm.getDicInfos().get(dataPerm.getStr("PERM_TARGERID"));
                            if (dicPermVo == null) {
                                dicPermVo = new FuncDicPermVo();
                            }
                            dicPermVo.getItemIds().add(dataPerm.getStr("PERM_TARGERVALUE"));
                            funcUserPerm.getDicInfos().put(dataPerm.getStr("PERM_TARGERID"), dicPermVo);
                        }
                    }
                }
            }
            // Cached even when nothing was granted, so an empty result is served until a refresh
            // of "1" rebuilds it.
            FuncUserPermCacheManager.putCache(cacheKey, funcUserPerm);
        }
        return funcUserPerm;
    }

    @Override
    public FuncPermVo getFuncPerm(String funcCode) {
        FuncInfoSaas funcInfoSaas = getFuncInfoSaas(funcCode, "0");
        // Both parts come from the cache when present, because "0" is never the forcing value "1".
        FuncUserPerm funcUserPerm = getFuncUserPerm(funcCode, "0");
        return getFuncPerm(funcInfoSaas.getFuncPerm(), funcUserPerm);
    }

    @Override
    public FuncPermVo getFuncPerm(FuncPerm funcPerm, FuncUserPerm funcUserPerm) {
        // Per-user fields (buttons, fields, dictionaries, data SQL) come from funcUserPerm, and
        // per-tenant fields (rules, visibility lists, user/dept columns) come from funcPerm. The
        // collections are passed along as the same objects.
        FuncPermVo funcPermVo = new FuncPermVo();
        funcPermVo.setAll(funcUserPerm.getAll());
        funcPermVo.setVersa(funcUserPerm.getVersa());
        funcPermVo.setSqlOverwrite(funcUserPerm.getSqlOverwrite());
        funcPermVo.setQuerySql(funcUserPerm.getQuerySql());
        funcPermVo.setDicCodes(funcUserPerm.getDicCodes());
        funcPermVo.setDicInfos(funcUserPerm.getDicInfos());
        funcPermVo.setButtonIds(funcUserPerm.getButtonIds());
        funcPermVo.setChildrenIds(funcUserPerm.getChildrenIds());
        funcPermVo.setFieldIds(funcUserPerm.getFieldIds());
        funcPermVo.setFieldReadOnlyIds(funcUserPerm.getFieldReadOnlyIds());

        funcPermVo.setUseCjglIds(funcPerm.getUseCjglIds());
        funcPermVo.setDeptField(funcPerm.getDeptField());
        funcPermVo.setUserField(funcPerm.getUserField());
        funcPermVo.setPermJs(funcPerm.getPermJs());
        funcPermVo.setPermSql(funcPerm.getPermSql());
        funcPermVo.setPermConfig(funcPerm.getPermConfig());

        funcPermVo.setSeeUserIds(funcPerm.getSeeUserIds());
        funcPermVo.setSeeDeptIds(funcPerm.getSeeDeptIds());
        funcPermVo.setSeeRoleIds(funcPerm.getSeeRoleIds());
        funcPermVo.setSeeSentryIds(funcPerm.getSeeSentryIds());

        return funcPermVo;
    }

    @Override
    public String buildPermSql(String funcCode) {
        FuncInfoSaas funcInfoSaas = getFuncInfoSaas(funcCode, "0");
        // An empty refresh value reads the cache just as "0" does.
        FuncUserPerm funcUserPerm = getFuncUserPerm(funcCode, "");
        FuncPermVo funcPermVo = getFuncPerm(funcInfoSaas.getFuncPerm(), funcUserPerm);
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        List<String> sqls = new ArrayList<>();
        // Columns that the user- and dept-based rules compare against. They default to the creator
        // columns unless the tenant settings name other columns.
        String userField = "SY_CREATEUSERID", deptField = "SY_CREATEORGID";
        if (StringUtil.isNotEmpty(funcPermVo.getUserField())) {
            userField = funcPermVo.getUserField();
        }
        if (StringUtil.isNotEmpty(funcPermVo.getDeptField())) {
            deptField = funcPermVo.getDeptField();
        }
        Boolean useCj = false;

        if (funcPermVo.getUseCjglIds().size() > 0) {
            useCj = true;
        }

        if (StringUtil.isNotEmpty(funcPermVo.getPermSql())) {
            // Permission SQL is expected to begin with its own connector. For example, " AND
            // STATUS='1'" becomes "(1=1  AND STATUS='1')", which is then ORed with the rule
            // conditions.
            sqls.add("(1=1 " + funcPermVo.getPermSql() + ")");
        }
        // A user named in a visibility list sees all rows. The empty return drops every condition
        // gathered so far, including the permission SQL above. The same holds for the user's
        // department, any role and any sentry checked below.
        if (funcPermVo.getSeeUserIds().contains(currentUser.getUserId())) {
            return "";
        }
        if (funcPermVo.getSeeDeptIds().contains(currentUser.getDeptId())) {
            return "";
        }
        Boolean seeRole = false;
        for (String roleId : funcPermVo.getSeeRoleIds()) {
            for (Role r : currentUser.getRoles()) {
                if (r.getRoleId().equals(roleId)) {
                    seeRole = true;
                    break;
                }
            }
            if (seeRole) {
                break;
            }
        }
        if (seeRole) {
            return "";
        }
        Boolean seeSentry = false;
        for (String sentryId : funcPermVo.getSeeSentryIds()) {
            for (Sentry s : currentUser.getSentrys()) {
                if (s.getSentryId().equals(sentryId)) {
                    seeSentry = true;
                    break;
                }
            }
            if (seeSentry) {
                break;
            }
        }
        if (seeSentry) {
            return "";
        }
        // Each configured rule adds at most one condition, and unknown names or the "" left by an
        // empty column add nothing. Rules based on leader id lists add nothing when the list is
        // empty.
        for (String permType : funcPermVo.getPermConfig()) {
            String sql = "";
            if ("SELF_CREATE".equals(permType)) {
                // Placeholders like {@USER_ID@} stay in the text until parseKeyWord replaces them
                // below.
                sql = " " + userField + " = '{@USER_ID@}'";
            } else if ("LEAD_DEPT".equals(permType)) {
                UserLeader userLeader = currentUser.getBranchInfo();
                List<String> zgLeaderIds = userLeader.getZgUserIds();
                if (zgLeaderIds.size() > 0) {
                    sql = " " + userField + " IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(zgLeaderIds)) + ") ";
                }
            } else if ("SELF_ZSDEPT".equals(permType)) {
                UserLeader userLeader = currentUser.getBranchInfo();
                List<String> zsLeaderIds = userLeader.getZsUserIds();
                if (zsLeaderIds.size() > 0) {
                    sql = " " + userField + " IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(zsLeaderIds)) + ") ";
                }
            } else if ("SELF_FZRDEPT".equals(permType)) {
                UserLeader userLeader = currentUser.getBranchInfo();
                List<String> fzrLeaderIds = userLeader.getFzrUserIds();
                if (fzrLeaderIds.size() > 0) {
                    sql = " " + userField + " IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(fzrLeaderIds)) + ") ";
                }
            } else if ("MONITOR_DEPT".equals(permType)) {
                UserLeader userLeader = currentUser.getBranchInfo();
                List<String> jgLeaderIds = userLeader.getJgUserIds();
                if (jgLeaderIds.size() > 0) {
                    sql = " " + userField + " IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(jgLeaderIds)) + ") ";
                }
            } else if ("SELF_DEPT".equals(permType)) {
                sql = " " + deptField + " ='{@DEPT_ID@}' ";
            }  else if ("WF_PREAPPROV".equals(permType)) {
                sql = " SY_PREAPPROVUSERS like '%{@USER_ID@}%'";
            } else if ("WF_APPROVED".equals(permType)) {
                sql = " SY_APPROVEDUSERS like '%{@USER_ID@}%'";
            } else if ("SELF_COMPANY".equals(permType)) {
                sql = " SY_JTGSID = '{@USER_JTGSID@}'";
            } else if ("MONITOR_COMPANY".equals(permType)) {
                if (funcPermVo.getUseCjglIds().size() > 0) {
                    // The company scope comes from getYwcjPermSql, given the comma-joined
                    // useCjglIds. JTGS scopes by the user's company id and DEPT by the user's
                    // department id, and no condition is added when no matching record is found.
                    DynaBean gsBean = getYwcjPermSql(StringUtil.buildSplitString(ArrayUtils.getArray(funcPermVo.getUseCjglIds()), ","), "JTGS");
                    if (gsBean != null) {
                        sql = gsBean.getStr("_WHERESQL_");
                    }
                }
            } else if ("MONITOR_COMPANY_DEPT".equals(permType)) {
                if (funcPermVo.getUseCjglIds().size() > 0) {
                    DynaBean gsBean = getYwcjPermSql(StringUtil.buildSplitString(ArrayUtils.getArray(funcPermVo.getUseCjglIds()), ","), "DEPT");
                    if (gsBean != null) {
                        sql = gsBean.getStr("_WHERESQL_");
                    }
                }
            }
            if (StringUtil.isNotEmpty(sql)) {
                sqls.add(sql);
            }
        }
        String resultSql = "";
        if (sqls.size() > 0) {
            // Conditions are ORed, so a row passing any rule is visible. For example, SELF_CREATE
            // and SELF_DEPT with default columns give " AND ( SY_CREATEUSERID = '{@USER_ID@}' OR
            // SY_CREATEORGID ='{@DEPT_ID@}' )".
            resultSql = " AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(sqls), " OR ") + ")";
            Set<Map.Entry> varSet = new HashSet<>();
            // Placeholder values are gathered from the current user's info, both cache managers
            // and the system variables, then substituted into the clause.
            varSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
            varSet.addAll(FrontCacheManager.getCacheValues().entrySet());
            varSet.addAll(BackCacheManager.getCacheValues().entrySet());
            varSet.addAll(WebUtils.getAllSysVar().entrySet());
            resultSql = StringUtil.parseKeyWord(resultSql, varSet);
        }
        // Empty when nothing restricts the user, which callers cannot tell apart from full
        // visibility.
        return resultSql;
    }

    @Override
    public List<JSONTreeNode> getFuncRoleTree(String funcCode, String type, EndUser currentUser) {
        List<JSONTreeNode> nodes = new ArrayList<>();
        // The escaped code is embedded in both subqueries. A role qualifies if it holds an enabled
        // permission on a menu entry that opens this function or on a child-function relation with
        // this code.
        String funcCodeLiteral = StringUtil.escapeSql(funcCode);
        String menuSql = "PERID IN (select PERID FROM JE_CORE_PERMISSION WHERE PERMTYPE='MT' AND PERMCODE IN (SELECT JE_CORE_MENU_ID FROM JE_CORE_MENU  WHERE MENU_NODEINFOTYPE='MT' AND MENU_NODEINFO='" + funcCodeLiteral + "'))";
        String childSql = "PERID IN (SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMTYPE='SUB_FUNC' AND PERMCODE IN (SELECT JE_CORE_FUNCRELATION_ID from JE_CORE_FUNCRELATION where FUNCRELATION_CODE='" + funcCodeLiteral + "' AND SY_STATUS IN ('func','tree')))";
        String roleSql = " AND ROLERANK='SYS'";
        // "ZH" (any case) lists the current tenant's roles, and any other type lists system-rank
        // roles.
        if ("ZH".equalsIgnoreCase(type)) {
            roleSql = " AND ZHID='" + currentUser.getZhId() + "'";
        }
        List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE",
                roleSql + " AND ROLETYPE='ROLE' AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_PERM WHERE ENABLED='1' AND (" + menuSql + " OR " + childSql + "))");
        Set<String> includes = null;
        // Admin permissions apply only when JE_SYS_ADMINPERM is "1" and the user is not the
        // configured system admin. Then a role is listed only if the user holds both ROLE_PERM and
        // ROLE_SELECT on it, stored as "roleId#ROLE_PERM" and "roleId#ROLE_SELECT".
        if ("1".equals(WebUtils.getSysVar("JE_SYS_ADMINPERM")) && !WebUtils.getSysVar("JE_SYS_ADMIN").equals(currentUser.getBackUserCode())) {
            includes = adminPermManager.getUserPerms(currentUser.getUserId(), " AND ADMINPERM_TYPE IN ('ROLE_PERM','ROLE_SELECT')");
        }
        for (DynaBean role : roles) {
            JSONTreeNode node = new JSONTreeNode();
            node.setId(role.getStr("ROLEID"));
            node.setText(role.getStr("ROLENAME"));
            node.setCode(role.getStr("ROLECODE"));
            node.setLeaf(true);
            // nodeInfo carries the id that matches the role type: the department id, the sentry id
            // or the role id itself.
            if ("DEPT".equals(role.getStr("ROLETYPE"))) {
                node.setNodeInfo(role.getStr("DEPTID"));
                node.setIconCls("");
            } else if ("SENTRY".equals(role.getStr("ROLETYPE"))) {
                node.setNodeInfo(role.getStr("SENTRYID"));
                node.setIconCls("");
            } else {
                node.setNodeInfo(role.getStr("ROLEID"));
                node.setIconCls("");
            }
            node.setNodeInfoType(role.getStr("ROLETYPE"));
            node.setParent("ROOT");
            if (includes != null) {
                if (includes.contains(node.getId() + "#" + "ROLE_PERM")
                        && includes.contains(node.getId() + "#" + "ROLE_SELECT")) {
                    nodes.add(node);
                }
            } else {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public List<String> getFuncCodeByRole(String queryRoleIds) {
        List<String> funcCodes = new ArrayList<>();
        return funcCodes;
    }

    @Override
    public Map<String, List<HashMap>> getFuncRolePerm(DynaBean funcInfo, String type, EndUser currentUser) {
        // The shared "FUNC" rows are the default. "ZH" reads the current tenant's rows, and a user
        // in the SYSTEM tenant otherwise reads the SYSTEM rows.
        String zhSql = " AND SY_ZHID='FUNC'";
        if ("ZH".equalsIgnoreCase(type)) {
            zhSql = " AND SY_ZHID='" + currentUser.getZhId() + "'";
        } else if ("SYSTEM".equals(currentUser.getZhId())) {
            zhSql = " AND SY_ZHID='SYSTEM'";
        }
        Map<String, List<HashMap>> permMap = new HashMap<>();
        // A null funcInfo yields an empty map rather than an error.
        if (funcInfo == null) {
            return permMap;
        }
        List<DynaBean> funcPerms = serviceTemplate.selectList("JE_CORE_FUNC_PERM", zhSql + " AND PERM_FUNCINFO_ID='" + funcInfo.getStr("JE_CORE_FUNCINFO_ID") + "'");
        for (DynaBean funcPerm : funcPerms) {
            String roleId = funcPerm.getStr("PERM_ROLE_ID");
            // Rows without a role id are skipped. The rest are grouped by PERM_ROLE_ID as raw
            // value maps, in the order the query returns them.
            if (StringUtil.isEmpty(roleId)) {
                continue;
            }
            List<HashMap> perms = permMap.get(roleId);
            if (perms == null) {
                perms = new ArrayList<>();
                perms.add(funcPerm.getValues());
                permMap.put(roleId, perms);
            } else {
                perms.add(funcPerm.getValues());
            }
        }
        return permMap;
    }

    @Override
    public List<String> getFuncFieldDic(String funcId) {
        // Only field types that draw their options from a dictionary are read, with just the id
        // and config columns loaded.
        List<DynaBean> fields = serviceTemplate.selectList("JE_CORE_RESOURCEFIELD", " AND RESOURCEFIELD_FUNCINFO_ID='" + funcId + "' " +
                "AND RESOURCEFIELD_XTYPE IN ('rgroup','cgroup','cbbfield','treessfield','treessareafield','barfield')",
                "JE_CORE_RESOURCEFIELD_ID,RESOURCEFIELD_CONFIGINFO");
        List<String> ddCodes = new ArrayList<>();
        for (DynaBean field : fields) {
            String configInfo = field.getStr("RESOURCEFIELD_CONFIGINFO", "");
            if (StringUtil.isNotEmpty(configInfo)) {
                // The dictionary code is the first comma-separated part of the config. For
                // example, "A,B,C" gives "A", and ",B" gives "" and is skipped. A code used by two
                // fields appears twice.
                String ddCode = configInfo.split(",")[0];
                if (StringUtil.isNotEmpty(ddCode)) {
                    ddCodes.add(ddCode);
                }
            }
        }
        return ddCodes;
    }

    @Override
    public DynaBean getYwcjPermSql(String cjId, String type) {
        DynaBean ywCj = null;
        DynaBean jtgsInfo = null;
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // The scope id compared with JDGSINFO_GSID is the user's company id by default, or the
        // user's department id when type is "DEPT".
        String gsbmId = currentUser.getGsbmId();
        if ("DEPT".equals(type)) {
            gsbmId = currentUser.getDeptId();
        }
        // Without a cjId, the tenant's JTGS-type record is used.
        if (StringUtil.isEmpty(cjId)) {
            ywCj = serviceTemplate.selectOne("JE_CORE_YWCJ", " AND YWCJ_TYPE='JTGS' AND SY_ZHID='" + currentUser.getZhId() + "'", "JE_CORE_YWCJ_ID,YWCJ_TYPE,YWCJ_BASEID");
        } else {
            // In SaaS mode the record is looked up within the user's tenant: SaaS users match it
            // by primary id with base "SYSTEM", and other users match cjId against YWCJ_BASEID.
            // Outside SaaS mode it is matched by primary id alone.
            if (WebUtils.isSaas()) {
                if (currentUser.getSaas()) {
                    //SaaS环境特殊处理
                    ywCj = serviceTemplate.selectOne("JE_CORE_YWCJ", " AND JE_CORE_YWCJ_ID='" + cjId + "' AND YWCJ_BASEID='SYSTEM' AND SY_ZHID='" + currentUser.getZhId() + "'", "JE_CORE_YWCJ_ID,YWCJ_TYPE,YWCJ_BASEID");
                } else {
                    ywCj = serviceTemplate.selectOne("JE_CORE_YWCJ", " AND YWCJ_BASEID='" + cjId + "' AND SY_ZHID='" + currentUser.getZhId() + "'", "JE_CORE_YWCJ_ID,YWCJ_TYPE,YWCJ_BASEID");
                }
            } else {
                ywCj = serviceTemplate.selectOne("JE_CORE_YWCJ", " AND JE_CORE_YWCJ_ID='" + cjId + "'", "JE_CORE_YWCJ_ID,YWCJ_TYPE,YWCJ_BASEID");
            }
        }
        String whereSql = "";
        if (ywCj != null) {
            // Needs both the record and a SHOW entry for the scope id. The comma-separated
            // JDGSINFO_JGGS_ID list becomes " SY_JTGSID IN (...)", which is stored on the returned
            // bean as _WHERESQL_.
            jtgsInfo = serviceTemplate.selectOne("JE_CORE_JDGSINFO", " AND JDGSINFO_TYPE_CODE='SHOW'  AND JE_CORE_YWCJ_ID='" + ywCj.getStr("JE_CORE_YWCJ_ID") + "' AND JDGSINFO_GSID='" + gsbmId + "'");
            if (jtgsInfo != null) {
                whereSql =  " SY_JTGSID IN (" + StringUtil.buildArrayToString(jtgsInfo.getStr("JDGSINFO_JGGS_ID", "").split(",")) + ")";
                jtgsInfo.set("_WHERESQL_", whereSql);
            }
        }
        // Null when either lookup finds nothing, and callers then add no condition.
        return jtgsInfo;
    }
}
