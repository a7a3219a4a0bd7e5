package com.je.wf.service;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.Department;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Sentry;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.RoundInfo;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.WfAssgineSubmitInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jbpm.api.ExecutionService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean "wfInfoManager". It reads workflow definitions through
 * ProcessVoBuilder and reads users, departments, roles and sentries from the JE_CORE_* tables.
 */
@Component("wfInfoManager")
public class WfInfoManagerImpl implements WfInfoManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private UserManager userManager;
    @Autowired
    private ExecutionService executionService;

    /**
     * Builds the candidate-recipient tree for one task of process pdid. Each RoundInfo configured
     * on the task adds one top-level group, in the order the RoundInfos are listed. A group is
     * added only if it ends up with at least one user. When onlyUser is true, the same user nodes
     * are returned as a flat list with no duplicates instead of the tree. onlyUser is unboxed in
     * each user loop, so it must not be null. The business record is read by pkValue only when a
     * STARTUSER, FIELD or DIY round needs it.
     */
    @Override
    public List<JSONTreeNode> getRoundUserTree(String pdid, String taskName, Boolean onlyUser, String pkValue) {
        ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
        TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskName);
        List<RoundInfo> roundInfos = taskNodeInfo.getRoundInfos();
        List<JSONTreeNode> roundNodes = new ArrayList<JSONTreeNode>();
        List<JSONTreeNode> onlyUsers = new ArrayList<JSONTreeNode>();
        Set<String> userIds = new HashSet<String>();
        // Holds the business record for this call. It is loaded the first time a STARTUSER, FIELD
        // or DIY round needs it and then reused by later rounds, so the table is queried at most
        // once per call.
        DynaBean dynaBean = null;

        for (RoundInfo roundInfo : roundInfos) {
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            /*选择本部门*/
            if ("SELFDEPT".equals(roundInfo.getType())) {
                boolean haveUser = false;
                Department currentDept = currentUser.getDept();
                JSONTreeNode selDept = buildTreeNode("SELFDEPT", "\u672c\u90E8\u95E8\u4F20\u9605", "SELFDEPT", "SELFDEPT", "SELFDEPT", "jeicon jeicon-user-department");
                selDept.setParent("ROOT");

                // The "SELFDEPT_" prefix keeps this node's id distinct from a DEPT round's "DEPT_"
                // node for the same department, so both can appear in one tree.
                JSONTreeNode deptNode = buildTreeNode("SELFDEPT_" + currentDept.getDeptId(), currentDept.getDeptName(), currentDept.getDeptCode(), currentDept.getDeptId(), "DEPT", "jeicon jeicon-user-department");
                deptNode.setParent(selDept.getId());
                List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + currentDept.getDeptId() + "' AND STATUS='1' AND VALID='1' ORDER BY USERORDER");
                for (DynaBean user : users) {
                    // The current user is never offered as a recipient in this round. The same
                    // skip appears in every round except FIELD and DIY.
                    if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                        continue;
                    }
                    JSONTreeNode userNode = new JSONTreeNode();
                    // The user id is prefixed with the group id so the same user can sit under
                    // several groups with distinct node ids. For example, department D1 and user
                    // U7 give "D1_U7".
                    userNode.setId(currentDept.getDeptId() + "_" + user.getStr("USERID"));
                    userNode.setText(user.getStr("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls(user.getStr("ICONCLS"));
                    userNode.setCode(user.getStr("USERCODE"));
                    userNode.setNodeInfo(user.getStr("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(deptNode.getId());
                    /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                    if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                        userIds.add(userNode.getNodeInfo());
                        onlyUsers.add(userNode);
                    }
                    deptNode.getChildren().add(userNode);
                    haveUser = true;
                }
                selDept.getChildren().add(deptNode);
                if (haveUser) {
                    roundNodes.add(selDept);
                }
            }

            /*选择流程启动人*/
            if ("STARTUSER".equals(roundInfo.getType())) {
                boolean haveUser = false;
                JSONTreeNode startUserNode = buildTreeNode("STARTUSER", "\u542F\u52A8\u4EBA", "STARTUSER", "STARTUSER", "STARTUSER", "jeicon jeicon-user-department");

                if (dynaBean == null) {
                    if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                        // When a view table is configured, the row is read from the view. The base
                        // table code is then stored under $TABLE_CODE$ so later consumers of the
                        // bean still know which table the record belongs to.
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
                        dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                    } else {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
                    }
                }
                // The process starter is read from the jBPM process variable PI_OWNER. The
                // instance is the one named in the record's SY_PIID column.
                String pidOwner = (String) executionService.getVariable(dynaBean.getStr("SY_PIID"), "PI_OWNER");
                List<DynaBean> users = this.userManager.getUserByIds(pidOwner);
                for (DynaBean user : users) {
                    if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                        continue;
                    }
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId("STARTUSER_" + user.getStr("USERID"));
                    userNode.setText(user.getStr("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls(user.getStr("ICONCLS"));
                    userNode.setCode(user.getStr("USERCODE"));
                    userNode.setNodeInfo(user.getStr("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(startUserNode.getId());

                    /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                    if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                        userIds.add(userNode.getNodeInfo());
                        onlyUsers.add(userNode);
                    }
                    startUserNode.getChildren().add(userNode);
                    haveUser = true;
                }
                if (haveUser) {
                    roundNodes.add(startUserNode);
                }
            }

            /*选择本岗位*/
            if ("SELFSENTRY".equals(roundInfo.getType())) {
                boolean haveUser = false;
                Set<Sentry> sentrys = SecurityUserHolder.getCurrentUser().getSentrys();
                if (sentrys.size() > 0) {
                    // Only the first sentry returned by the set's iterator is used. If the user
                    // has no sentries, no group is built for this round.
                    Sentry currentSentry = sentrys.iterator().next();
                    JSONTreeNode selSentry = buildTreeNode("SELFSENTRY", "\u672C\u5C97\u4F4D\u4F20\u9605", "SELFSENTRY", "SELFSENTRY", "SELFSENTRY", "jeicon jeicon-job-management");
                    selSentry.setParent("ROOT");
                    JSONTreeNode sentryNode = buildTreeNode("SELFSENTRY_" + currentSentry.getSentryId(), currentSentry.getSentryName(), currentSentry.getSentryCode(), currentSentry.getSentryId(), "SENTRY", "jeicon jeicon-job-management");
                    List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID='" + currentSentry.getSentryId() + "') AND STATUS='1' AND VALID='1'  ORDER BY USERORDER");
                    for (DynaBean user : users) {
                        if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                            continue;
                        }
                        JSONTreeNode userNode = new JSONTreeNode();
                        userNode.setId(currentSentry.getSentryId() + "_" + user.getStr("USERID"));
                        userNode.setText(user.getStr("USERNAME"));
                        userNode.setDisabled("0");
                        userNode.setIconCls(user.getStr("ICONCLS"));
                        userNode.setCode(user.getStr("USERCODE"));
                        userNode.setNodeInfo(user.getStr("USERID"));
                        userNode.setNodeInfoType("ENDUSER");
                        userNode.setParent(sentryNode.getId());
                        /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                        if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                            userIds.add(userNode.getNodeInfo());
                            onlyUsers.add(userNode);
                        }
                        sentryNode.getChildren().add(userNode);
                        haveUser = true;
                    }
                    selSentry.getChildren().add(sentryNode);
                    if (haveUser) {
                        roundNodes.add(selSentry);
                    }
                }
            }

            /*按部门选择*/
            if ("DEPT".equals(roundInfo.getType())) {
                boolean haveUser = false;
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    // Ids are a comma-separated list, turned into an IN list. Departments come
                    // back in TREEORDERINDEX order. Unlike ROLE and SENTRY, there is no STATUS
                    // filter on the departments themselves.
                    List<DynaBean> depts = this.serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND DEPTID IN (" + StringUtil.buildArrayToString(roundInfo.getIds().split(",")) + ") ORDER BY TREEORDERINDEX ");
                    JSONTreeNode selDept = buildTreeNode("DEPT", "\u6309\u90E8\u95E8\u4F20\u9605", "DEPT", "DEPT", "DEPT", "jeicon jeicon-user-department");
                    selDept.setParent("ROOT");
                    for (DynaBean dept : depts) {
                        JSONTreeNode deptNode = buildTreeNode("DEPT_" + dept.getStr("DEPTID"), dept.getStr("DEPTNAME"), dept.getStr("DEPTCODE"), dept.getStr("DEPTID"), "DEPT", "jeicon jeicon-user-department");
                        // Only users with STATUS and VALID both equal to '1' are listed, in
                        // USERORDER order. The same filter is used in every round that queries
                        // JE_CORE_ENDUSER directly.
                        List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + dept.getStr("DEPTID") + "' AND STATUS='1' AND VALID='1' ORDER BY USERORDER");

                        for (DynaBean user : users) {
                            if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                                continue;
                            }
                            JSONTreeNode userNode = new JSONTreeNode();
                            userNode.setId(dept.getStr("DEPTID") + "_" + user.getStr("USERID"));
                            userNode.setText(user.getStr("USERNAME"));
                            userNode.setDisabled("0");
                            userNode.setIconCls(user.getStr("ICONCLS"));
                            userNode.setCode(user.getStr("USERCODE"));
                            userNode.setNodeInfo(user.getStr("USERID"));
                            userNode.setNodeInfoType("ENDUSER");
                            userNode.setParent(deptNode.getId());
                            /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                            if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                userIds.add(userNode.getNodeInfo());
                                onlyUsers.add(userNode);
                            }
                            deptNode.getChildren().add(userNode);
                            haveUser = true;
                        }
                        selDept.getChildren().add(deptNode);
                    }
                    if (haveUser) {
                        roundNodes.add(selDept);
                    }
                }
            }

            /*根据角色选择*/
            if ("ROLE".equals(roundInfo.getType())) {
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    boolean haveUser = false;
                    // Only roles with STATUS='1' among the configured ids are used. The members of
                    // each role are read through JE_CORE_ROLE_USER.
                    List<DynaBean> roles = this.serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLEID IN (" + StringUtil.buildArrayToString(roundInfo.getIds().split(",")) + ") AND STATUS='1' ORDER BY TREEORDERINDEX ");
                    JSONTreeNode selRole = buildTreeNode("ROLE", "\u6309\u89D2\u8272\u4F20\u9605", "ROLE", "ROLE", "ROLE", "jeicon jeicon-role");
                    selRole.setParent("ROOT");

                    for (DynaBean role : roles) {
                        JSONTreeNode roleNode = buildTreeNode("ROLE_" + role.getStr("ROLEID"), role.getStr("ROLENAME"), role.getStr("ROLECODE"), role.getStr("ROLEID"), "ROLE", "jeicon jeicon-role");
                        List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='" + role.getStr("ROLEID") + "') AND STATUS='1' AND VALID='1' ORDER BY USERORDER");
                        for (DynaBean user : users) {
                            if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                                continue;
                            }
                            JSONTreeNode userNode = new JSONTreeNode();
                            userNode.setId(role.getStr("ROLEID") + "_" + user.getStr("USERID"));
                            userNode.setText(user.getStr("USERNAME"));
                            userNode.setDisabled("0");
                            userNode.setIconCls(user.getStr("ICONCLS"));
                            userNode.setCode(user.getStr("USERCODE"));
                            userNode.setNodeInfo(user.getStr("USERID"));
                            userNode.setNodeInfoType("ENDUSER");
                            userNode.setParent(roleNode.getId());
                            /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                            if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                userIds.add(userNode.getNodeInfo());
                                onlyUsers.add(userNode);
                            }
                            roleNode.getChildren().add(userNode);
                            haveUser = true;
                        }
                        selRole.getChildren().add(roleNode);
                    }
                    if (haveUser) {
                        roundNodes.add(selRole);
                    }
                }
            }

            /*根据岗位选择*/
            if ("SENTRY".equals(roundInfo.getType())) {
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    boolean haveUser = false;
                    // Only sentries with STATUS='1' among the configured ids are used. The members
                    // of each sentry are read through JE_CORE_SENTRY_USER.
                    List<DynaBean> sentrys = this.serviceTemplate.selectList("JE_CORE_SENTRY", " AND SENTRYID IN (" + StringUtil.buildArrayToString(roundInfo.getIds().split(",")) + ") AND STATUS='1' ORDER BY TREEORDERINDEX ");
                    JSONTreeNode selSentry = buildTreeNode("SENTRY", "\u6309\u5C97\u4F4D\u4F20\u9605", "SENTRY", "SENTRY", "SENTRY", "jeicon jeicon-job-management");
                    selSentry.setParent("ROOT");

                    for (DynaBean sentry : sentrys) {
                        JSONTreeNode sentryNode = buildTreeNode("SENTRY_" + sentry.getStr("SENTRYID"), sentry.getStr("SENTRYNAME"), sentry.getStr("SENTRYCODE"), sentry.getStr("SENTRYID"), "SENTRY", "jeicon jeicon-job-management");
                        List<DynaBean> users = this.serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID='" + sentry.getStr("SENTRYID") + "') AND STATUS='1' AND VALID='1'  ORDER BY USERORDER");
                        for (DynaBean user : users) {
                            if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                                continue;
                            }
                            JSONTreeNode userNode = new JSONTreeNode();
                            userNode.setId(sentry.getStr("SENTRYID") + "_" + user.getStr("USERID"));
                            userNode.setText(user.getStr("USERNAME"));
                            userNode.setDisabled("0");
                            userNode.setIconCls(user.getStr("ICONCLS"));
                            userNode.setCode(user.getStr("USERCODE"));
                            userNode.setNodeInfo(user.getStr("USERID"));
                            userNode.setNodeInfoType("ENDUSER");
                            userNode.setParent(sentryNode.getId());
                            /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                            if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                userIds.add(userNode.getNodeInfo());
                                onlyUsers.add(userNode);
                            }
                            sentryNode.getChildren().add(userNode);
                        }
                        selSentry.getChildren().add(sentryNode);
                        haveUser = true;
                    }
                    if (haveUser) {
                        roundNodes.add(selSentry);
                    }
                }
            }

            /*直接选择人员*/
            if ("USER".equals(roundInfo.getType())) {
                if (StringUtil.isNotEmpty(roundInfo.getIds())) {
                    boolean haveUser = false;
                    JSONTreeNode selUser = buildTreeNode("USER", "\u6309\u4EBA\u5458\u4F20\u9605", "USER", "USER", "USER", "jeicon jeicon-khgl-pc");
                    selUser.setParent("ROOT");
                    // The configured id string is passed to getUserByIds as it stands. The
                    // resulting nodes hang directly under the group, with no intermediate level.
                    List<DynaBean> users = this.userManager.getUserByIds(roundInfo.getIds());
                    for (DynaBean user : users) {
                        if (currentUser.getUserId().equals(user.getStr("USERID"))) {
                            continue;
                        }
                        JSONTreeNode userNode = new JSONTreeNode();
                        userNode.setId("USER_" + user.getStr("USERID"));
                        userNode.setText(user.getStr("USERNAME"));
                        userNode.setDisabled("0");
                        userNode.setIconCls(user.getStr("ICONCLS"));
                        userNode.setCode(user.getStr("USERCODE"));
                        userNode.setNodeInfo(user.getStr("USERID"));
                        userNode.setNodeInfoType("ENDUSER");
                        userNode.setParent(selUser.getId());
                        /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                        if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                            userIds.add(userNode.getNodeInfo());
                            onlyUsers.add(userNode);
                        }
                        selUser.getChildren().add(userNode);
                        haveUser = true;
                    }
                    if (haveUser) {
                        roundNodes.add(selUser);
                    }
                }
            }
            /*按字段人员选择*/
            if ("FIELD".equals(roundInfo.getType())) {
                boolean haveUser = false;
                JSONTreeNode fieldNode = buildTreeNode("FIELD", "\u6307\u5B9A\u4EBA\u5458\u4F20\u9605", "FIELD", "FIELD", "FIELD", "jeicon jeicon-khgl-pc");
                fieldNode.setParent("ROOT");
                if (dynaBean == null) {
                    if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
                        dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                    } else {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
                    }
                }
                // An empty id string is used when there is no record or no field code is
                // configured. In that case the round's content depends entirely on what
                // getUserByIds returns for "".
                String queryIds = "";
                if (dynaBean != null && StringUtil.isNotEmpty(roundInfo.getCodes())) {
                    // roundInfo.getCodes() names the column of the business record whose value
                    // holds the user ids. A missing value falls back to "".
                    queryIds = dynaBean.getStr(roundInfo.getCodes(), "");
                }
                List<DynaBean> users = this.userManager.getUserByIds(queryIds);
                // The current user is not skipped here, so a user named in the field can select
                // themselves.
                for (DynaBean user : users) {
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId(fieldNode.getId() + "_" + user.getStr("USERID"));
                    userNode.setText(user.getStr("USERNAME"));
                    userNode.setDisabled("0");
                    userNode.setIconCls(user.getStr("ICONCLS"));
                    userNode.setCode(user.getStr("USERCODE"));
                    userNode.setNodeInfo(user.getStr("USERID"));
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(fieldNode.getId());
                    /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                    if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                        userIds.add(userNode.getNodeInfo());
                        onlyUsers.add(userNode);
                    }
                    fieldNode.getChildren().add(userNode);
                    haveUser = true;
                }
                if (haveUser) {
                    roundNodes.add(fieldNode);
                }
            }
            /*自定义选择人员*/
            if ("DIY".equals(roundInfo.getType())) {
                boolean haveUser = false;
                JSONTreeNode diyNode = buildTreeNode("DIY", "\u81EA\u5B9A\u4E49\u4F20\u9605", "DIY", "DIY", "DIY", "jeicon jeicon-khgl-pc");
                WfAssgineSubmitInfo wfAssgineSubmitInfo = new WfAssgineSubmitInfo();
                wfAssgineSubmitInfo.setCurrentTask(taskNodeInfo);
                wfAssgineSubmitInfo.setCurrentUser(currentUser);
                if (dynaBean == null) {
                    if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
                        dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
                    } else {
                        dynaBean = this.serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
                    }
                }
                if (dynaBean != null) {
                    wfAssgineSubmitInfo.setDynaBean(dynaBean);
                }
                // SY_PIID is read from the same record used by STARTUSER, so the DIY method gets
                // the process instance id of the record behind pkValue.
                String piid = dynaBean.getStr("SY_PIID");
                wfAssgineSubmitInfo.setPdid(pdid);
                wfAssgineSubmitInfo.setPiid(piid);
                wfAssgineSubmitInfo.setProcessInfo(processInfo);

                // For DIY rounds, ids must be exactly "beanName,methodName", with both parts
                // non-empty. Any other shape leaves the group empty, so it is not added.
                String[] beanArray = roundInfo.getIds().split(",");
                if (beanArray.length == 2 && StringUtil.isNotEmpty(beanArray[0]) && StringUtil.isNotEmpty(beanArray[1])) {
                    String beanName = beanArray[0];
                    String beanMethod = beanArray[1];
                    Object bean = SpringContextHolder.getBean(beanName);
                    if (bean != null) {
                        // The named Spring bean's method is called reflectively with the
                        // WfAssgineSubmitInfo as its only argument. Its result is cast to
                        // List<DynaBean> without checking the element type. A null or empty result
                        // adds nothing.
                        List<DynaBean> users = (List<DynaBean>) ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, new Object[]{wfAssgineSubmitInfo});
                        if (users != null && users.size() > 0) {
                            haveUser = true;
                            /*处理发起办理会签，可以多人，但是不能多选处理*/
                            if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1){
                                List<DynaBean> toAssgineeUsers = new ArrayList<>();
                                toAssgineeUsers.add(users.get(0));
                                users = toAssgineeUsers;
                            }
                            for (DynaBean user : users) {
                                JSONTreeNode userNode = new JSONTreeNode();
                                userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
                                userNode.setText(user.getStr("USERNAME"));
                                userNode.setDisabled("0");
                                // A user row with no ICONCLS falls back to the default user icon
                                // here. The other rounds pass ICONCLS through unchanged.
                                userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
                                userNode.setCode(user.getStr("USERCODE"));
                                userNode.setNodeInfo(user.getStr("USERID"));
                                userNode.setNodeInfoType("ENDUSER");
                                userNode.setParent(diyNode.getId());
                                /*如果需要返回单纯的用户数据，那么需要判断用户是否重复，过滤下重复数据*/
                                if(onlyUser && !userIds.contains(userNode.getNodeInfo())){
                                    userIds.add(userNode.getNodeInfo());
                                    onlyUsers.add(userNode);
                                }
                                diyNode.getChildren().add(userNode);
                            }
                        }
                    }
                }
                // The parent is set after the children are filled in. Only the group's own link to
                // ROOT depends on this line.
                diyNode.setParent("ROOT");
                if (haveUser) {
                    roundNodes.add(diyNode);
                }
            }
        }
        //如果需要的是单纯的用户数据，那么则直接将紧邻的userNode返回回去
        if (onlyUser){
            return onlyUsers;
        }
        // This is the tree mode, with one entry per round that produced users, in RoundInfo order.
        return roundNodes;
    }

}
