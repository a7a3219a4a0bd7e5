package com.je.wf.service;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.MathExtend;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.wf.processVo.BatchTaskInfo;
import com.je.wf.processVo.CountersignInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.vo.HistoryLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfInfoManager")
public class WfInfoManagerImpl implements WfInfoManager {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Autowired
    private WfHistoryManager wfHistoryManager;

    @Override
    public List<JSONTreeNode> getPromptUser(String tableCode, String pkValue) {
        List<HistoryLog> logs = wfHistoryManager.findHistory(tableCode, pkValue, true);
        Set<String> taskNames = new HashSet<>();
        List<JSONTreeNode> onlyUsers = new ArrayList<>();
        // Walk the history from newest to oldest so each task node keeps only its latest assignees
        for (int j = logs.size() - 1; j >= 0; j--) {
            HistoryLog log = logs.get(j);
            String taskName = log.getNodeName();
            if (!taskNames.contains(taskName)) {
                taskNames.add(taskName);
                String userIds = log.getAssigneeCode();
                if (StringUtils.isEmpty(userIds) || "PI_SYS_AUTONODE_ASSGINE".equals(userIds)) {
                    continue;
                }
                String[] userNames = log.getAssignee().split(",");
                String[] userIdArray = userIds.split(",");
                for (int i = 0; i < userIdArray.length; i++) {
                    String userId = userIdArray[i];
                    String userName = userNames[i];
                    JSONTreeNode userNode = new JSONTreeNode();
                    userNode.setId(taskName + "_" + userId);
                    userNode.setText(userName);
                    userNode.setDisabled("0");
                    userNode.setIconCls("");
                    userNode.setCode(userId);
                    userNode.setNodeInfo(userId);
                    userNode.setNodeInfoType("ENDUSER");
                    userNode.setParent(taskName);
                    onlyUsers.add(userNode);
                }
            }
        }
        return onlyUsers;
    }

    private void buildUserChild(JSONTreeNode role, String userPermSql, String userPerm, String userWhereSql, Set<Map.Entry> varSet) {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (StringUtil.isNotEmpty(userWhereSql)) {
            userWhereSql = StringUtil.parseKeyWord(userWhereSql, varSet);
        } else {
            userWhereSql = "";
        }
        String deptWhereSql = "";
        boolean flag = false;
        boolean zsld = false;
        boolean jg = false;
        boolean dept = false;
        boolean fzr = false;
        if (StringUtil.isNotEmpty(userPerm)) {
            for (String perm : userPerm.split(",")) {
                if ("zsld".equalsIgnoreCase(perm)) {
                    zsld = true;
                    flag = true;
                } else if ("head".equalsIgnoreCase(perm)) {
                    dept = true;
                    flag = true;
                } else if ("jghead".equalsIgnoreCase(perm)) {
                    jg = true;
                    flag = true;
                } else if ("fzr".equalsIgnoreCase(perm)) {
                    flag = true;
                    fzr = true;
                } else if ("dept".equalsIgnoreCase(perm)) {
                    deptWhereSql += " AND DEPTID='" + StringUtils.replace(currentUser.getDeptId(), "'", "''") + "'";
                } else if ("deptall".equalsIgnoreCase(perm)) {
                    deptWhereSql += " AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE PATH LIKE '%" + StringUtils.replace(currentUser.getDeptId(), "'", "''") + "%')";
                }
            }
        }
        List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='" + StringUtils.replace(role.getId(), "'", "''") + "') and STATUS='1' AND VALID='1' " + userPermSql + userWhereSql + deptWhereSql + " ORDER BY USERORDER");
        for (DynaBean user : users) {
            if (flag) {
                boolean res = false;
                if (zsld) {
                    if (user.getStr("USERID", "").equals(currentUser.getZsldId())) {
                        res = true;
                    }
                }
                if (jg) {
                    if (ArrayUtils.contains(user.getStr("MONITORDEPTCODE", "").split(","), currentUser.getDeptCode())) {
                        res = true;
                    }
                }
                if (dept) {
                    if (user.getStr("DEPTID", "").equals(currentUser.getDeptId()) && "1".equals(user.getStr("ISMANAGER"))) {
                        res = true;
                    }
                }
                if (fzr) {
                    if (ArrayUtils.contains(StringUtil.getDefaultValue(currentUser.getDept().getChargeUser(), "").split(","), user.getStr("USERCODE"))) {
                        res = true;
                    }
                }
                if (!res) {
                    continue;
                }
            }
            JSONTreeNode userNode = new JSONTreeNode();
            userNode.setId(role.getId() + "_" + user.getStr("USERID"));
            userNode.setText(user.getStr("USERNAME"));
            userNode.setDisabled("0");
            userNode.setIconCls(user.getStr("ICONCLS"));
            userNode.setCode(user.getStr("USERCODE"));
            userNode.setNodeInfo(user.getStr("USERID"));
            userNode.setNodeInfoType("ENDUSER");
            userNode.setParent(role.getId());
            userNode.setLeaf(true);
            role.getChildren().add(userNode);
        }
    }

    private JSONTreeNode buildTreeNode(String id, String text, String code, String nodeInfo, String nodeInfoType, String iconCls) {
        JSONTreeNode node = new JSONTreeNode();
        node.setId(id);
        node.setText(text);
        node.setCode(code);
        node.setNodeInfo(nodeInfo);
        node.setNodeInfoType(nodeInfoType);
        node.setDisabled("1");
        node.setIconCls(iconCls);
        return node;
    }

    private String buildForkHtml(TaskNodeInfo taskNodeInfo, ProcessInfo processInfo, String pkValue, String piid, String executeTaskName, String taskNames, String forkTaskNames, EndUser currentUser) {
        StringBuffer html = new StringBuffer();
        html.append("<table name='forkInfo' width=100% border=0 cellspacing=5 >");
        String[] forkTaskNameArray = StringUtil.getDefaultValue(forkTaskNames, "").split(",");
        for (String taskName : taskNodeInfo.getAfterTaskNames().split(",")) {
            if (!StringUtil.isNotEmpty(forkTaskNames) || ArrayUtils.contains(forkTaskNameArray, taskName)) {
                TaskNodeInfo taskNode = processInfo.getTaskNode(taskName);
                String[] userIds = null;
                String[] userNames = null;
                String countersignHtml = "";
                if (ArrayUtils.contains(new String[]{"countersign", "joint", "to_assignee"}, taskNode.getType())) {
                    List<JSONTreeNode> userList = getTaskAssgineTree(pkValue, processInfo.getProcessDefinitionId(), piid, executeTaskName, taskNode.getName(), "{}", true, currentUser, new JSONObject());
                    if ("countersign".equals(taskNode.getType())) {
                        countersignHtml = buildCountersignHtml(taskNode, userList);
                    } else {
                        userIds = new String[userList.size()];
                        userNames = new String[userList.size()];
                        for (Integer i = 0; i < userList.size(); i++) {
                            userIds[i] = userList.get(i).getNodeInfo();
                            userNames[i] = userList.get(i).getText();
                        }
                    }
                }
                html.append("<tr><td><table name='taskInfo' taskName=\"" + taskNode.getName() + "\"  taskType=\"" + taskNode.getType() + "\" width=100% border=1 cellspacing=5 rules=\"rows\" style=\"text-align:center;border-collapse:collapse;border-spacing:0;\">");
                html.append("<tr name=\"processInfo\" style=\"font-weight:bold;\">");
                if ("countersign".equals(taskNode.getType()) || "to_assignee".equals(taskNode.getType())) {
                    html.append("<td colspan=\"2\">" + taskNode.getName() + "</td></tr>");
                } else {
                    if ("joint".equals(taskNode.getType()) && taskNode.getAutoJoint()) {
                        html.append("<td colspan=\"2\" processInfo=\"{pkValue:'" + pkValue + "',pdid:'" + processInfo.getProcessDefinitionId() + "',piid:'" + piid + "',executeTaskName:'" + executeTaskName + "',taskName:'" + taskNode.getName() + "',currentUserId:'" + currentUser.getUserId() + "'}\">" + taskNode.getName() + "<span style=\"float:right\">自动候选</span></td></tr>");
                    } else {
                        html.append("<td colspan=\"2\" processInfo=\"{pkValue:'" + pkValue + "',pdid:'" + processInfo.getProcessDefinitionId() + "',piid:'" + piid + "',executeTaskName:'" + executeTaskName + "',taskName:'" + taskNode.getName() + "',currentUserId:'" + currentUser.getUserId() + "'}\">" + taskNode.getName() + "<a href=\"javascript:void(0)\" style=\"float:right\" onclick=\"JE.Action.doTaskUser(this);\">自定义</a></td></tr>");
                    }
                }
                html.append("<tr name=\"taskConfig\" ><td colspan=\"2\"><span>参与</span><input type=\"checkbox\" name=\"doTask\" value=\"1\" checked /><span style=\"float:right\">");
                if ("joint".equals(taskNode.getType())) {
                    html.append("<span>候选</span><input type=\"checkbox\" disabled name=\"doJoint\" value=\"1\" checked /></span></td></tr>");
                } else {
                    html.append("<span>候选</span><input type=\"checkbox\" disabled name=\"doJoint\" value=\"1\" /></span></td></tr>");
                }
                if ("countersign".equals(taskNode.getType())) {
                    html.append("<tr name=\"taskAssgine\" ><td colspan=\"2\">" + countersignHtml + "</td></tr>");
                } else if ("joint".equals(taskNode.getType())) {
                    html.append("<tr name=\"taskAssgine\" ><td width=10 style=\"border-right:#808080 solid 1px;\">候选人</td><td name=\"userInfo\" userNames=\"" + StringUtil.buildSplitString(userNames, ",") + "\" userIds=\"" + StringUtil.buildSplitString(userIds, ",") + "\">" + StringUtil.buildSplitString(userNames, ",") + "</td></tr>");
                } else if ("to_assignee".equals(taskNode.getType())) {
                    html.append("<tr name=\"taskAssgine\" ><td width=10 style=\"border-right:#808080 solid 1px;\">处理人</td><td name=\"userInfo\" userNames=\"" + StringUtil.buildSplitString(userNames, ",") + "\" userIds=\"" + StringUtil.buildSplitString(userIds, ",") + "\">" + StringUtil.buildSplitString(userNames, ",") + "</td></tr>");
                } else {
                    html.append("<tr name=\"taskAssgine\" ><td width=10 style=\"border-right:#808080 solid 1px;\">处理人</td><td name=\"userInfo\" userNames=\"\" userIds=\"\"></td></tr>");
                }
                html.append("</table></td></tr>");
            }
        }
        html.append("</table>");
        return html.toString();
    }

    private String buildCountersignHtml(TaskNodeInfo taskNodeInfo, List<JSONTreeNode> users) {
        StringBuffer html = new StringBuffer();
        String[] userNames = new String[users.size()];
        String[] userIds = new String[users.size()];
        for (Integer i = 0; i < users.size(); i++) {
            userNames[i] = users.get(i).getText();
            userIds[i] = users.get(i).getNodeInfo();
        }
        html.append("<table name='countersign' width=100% border=0 style=\"text-align:center;border-collapse:collapse;border-spacing:0;\">");
        html.append("<tr name=\"countersignUser\" style=\"background:rgb(118, 184, 255);font-weight:bold;\"><td>会签人员</td>");
        if (taskNodeInfo.getSelectUser()) {
            html.append("<td><a href=\"javascript:void(0)\" onclick=\"JE.Action.doCountersignUser(this);\">自定义</a></td></tr>");
        } else {
            html.append("</tr>");
        }
        for (JSONTreeNode u : users) {
            html.append("<tr style=\"display:block;\" name=\"user\"><td style=\"text-align:left;\" select=\"1\" userId=\"" + u.getNodeInfo() + "\" userName=\"" + u.getText() + "\">" + u.getText() + "</td></tr>");
        }
        html.append("<tr style=\"background:rgb(118, 184, 255);font-weight:bold;\"><td>会签类型</td><td></td></tr>");
        if ("ONE_ASSGINE".equals(taskNodeInfo.getCountersignType())) {
            html.append("<tr name=\"countersignType\"><td style=\"text-align:left;\" countersignType=\"" + taskNodeInfo.getCountersignType() + "\">负责人决定制</td></tr>");
            html.append("<tr name=\"countersignAssgine\"><td style=\"text-align:left;\" userId=\"" + taskNodeInfo.getCountersignAssgineId() + "\" userName=\"" + taskNodeInfo.getCountersignAssgineName() + "\">负责人为：" + taskNodeInfo.getCountersignAssgineName() + "</td></tr>");
        } else if ("PROPORTION_YES".equals(taskNodeInfo.getCountersignType())) {
            html.append("<tr name=\"countersignType\"><td style=\"text-align:left;\" countersignType=\"" + taskNodeInfo.getCountersignType() + "\">比例通过制</td></tr>");
            html.append("<tr name=\"countersignProportion\"><td style=\"text-align:left;\" countersignProportion=\"" + taskNodeInfo.getCountersignProportion() + "\">比例标准：" + MathExtend.round(taskNodeInfo.getCountersignProportion() * 100 + "", 0) + "%</td></tr>");
        }
        html.append("</table>");
        return html.toString();
    }

    @Override
    public CountersignInfo buildCountersignInfo(TaskNodeInfo taskNodeInfo, String countersignInfos) {
        CountersignInfo countersignInfo = new CountersignInfo();
        if (StringUtil.isNotEmpty(countersignInfos)) {
            JSONObject countersignObjs = JSONObject.fromObject(countersignInfos);
            if (countersignObjs.containsKey(taskNodeInfo.getName())) {
                JSONObject countersignObj = countersignObjs.getJSONObject(taskNodeInfo.getName());

                countersignInfo.setCountersignType(countersignObj.getString("countersignType"));
                if ("ONE_ASSGINE".equals(countersignInfo.getCountersignType())) {
                    countersignInfo.setCountersignAssgineId(countersignObj.getString("countersignAssgineId"));
                    countersignInfo.setCountersignAssgineName(countersignObj.getString("countersignAssgineName"));
                } else {
                    countersignInfo.setCountersignProportion(countersignObj.getDouble("countersignProportion"));
                }
                countersignInfo.setCountersignUserIds(countersignObj.getString("countersignUserIds").split(","));
                countersignInfo.setCountersignUserNames(countersignObj.getString("countersignUserNames").split(","));
                countersignInfo.setCountersignOrder(countersignObj.getBoolean("countersignOrder"));
                return countersignInfo;
            }
        }
        if (taskNodeInfo.getCountersignOrder() == null) {
            countersignInfo.setCountersignOrder(false);
        } else {
            countersignInfo.setCountersignOrder(taskNodeInfo.getCountersignOrder());
        }
        countersignInfo.setCountersignType(taskNodeInfo.getCountersignType());
        countersignInfo.setCountersignAssgineName(taskNodeInfo.getCountersignAssgineName());
        countersignInfo.setCountersignAssgineId(taskNodeInfo.getCountersignAssgineId());
        countersignInfo.setCountersignProportion(taskNodeInfo.getCountersignProportion());
        countersignInfo.setCountersignUserIds(new String[0]);
        countersignInfo.setCountersignUserNames(new String[0]);
        return countersignInfo;
    }

    @Override
    public BatchTaskInfo buildBatchInfo(TaskNodeInfo taskNodeInfo, String batchTaskInfos) {
        BatchTaskInfo batchTaskInfo = new BatchTaskInfo();
        batchTaskInfo.setSort(false);
        if (StringUtil.isNotEmpty(batchTaskInfos)) {
            JSONObject batchTaskObjs = JSONObject.fromObject(batchTaskInfos);
            if (batchTaskObjs.containsKey(taskNodeInfo.getName())) {
                JSONObject batchTaskObj = batchTaskObjs.getJSONObject(taskNodeInfo.getName());

                batchTaskInfo.setSort(batchTaskObj.getBoolean("sort"));
                batchTaskInfo.setUserIds(batchTaskObj.getString("userIds").split(","));
                batchTaskInfo.setUserNames(batchTaskObj.getString("userNames").split(","));
            }
        }
        return batchTaskInfo;
    }

    @Override
    public String doCommentDetail(String tableCode, String pkValue, String piid, String taskId, String taskType, String action, String comments, String childTaskId) {
        DynaBean commentDetail = new DynaBean("JE_CORE_COMMENTDETAIL", false);
        commentDetail.set("$PK_CODE$", "JE_CORE_COMMENTDETAIL_ID");
        commentDetail.set("COMMENTDETAIL_YWBM", tableCode);
        commentDetail.set("COMMENTDETAIL_YWZJ", pkValue);
        commentDetail.set("COMMENTDETAIL_RWJDLX", taskType);
        commentDetail.set("COMMENTDETAIL_NR", comments);
        commentDetail.set("COMMENTDETAIL_ZXDZ", action);
        commentDetail.set("COMMENTDETAIL_RWJDID", taskId);
        commentDetail.set("COMMENTDETAIL_ZRWJDID", childTaskId);
        commentDetail.set("COMMENTDETAIL_LCSLID", piid);
        commentDetail = serviceTemplate.insert(commentDetail);
        return commentDetail.getStr("JE_CORE_COMMENTDETAIL_ID");
    }

    @Override
    public List<TaskNodeInfo> getDiyWfTasks(String pkValue, String piid, String pdid, boolean en) {
        List<TaskNodeInfo> tasks = new ArrayList<>();
        ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
        if (processInfo != null) {
            if (!processInfo.getUserDiy()) {
                return tasks;
            }
            List<DynaBean> diyUserTasks = serviceTemplate.selectList("JE_CORE_WFUSERDIY", " AND SY_PDID='" + StringUtils.replace(pdid, "'", "''") + "' AND PKVALUE='" + StringUtils.replace(pkValue, "'", "''") + "' AND TABLECODE='" + StringUtils.replace(processInfo.getTableCode(), "'", "''") + "'");
            Map<String, DynaBean> diyUserInfos = new HashMap<>();
            for (DynaBean diyUserTask : diyUserTasks) {
                diyUserInfos.put(diyUserTask.getStr("TASKNAME"), diyUserTask);
            }
            Map<String, HistoryLog> wfUserInfos = new HashMap<>();
            if (StringUtil.isNotEmpty(piid)) {
                List<HistoryLog> logs = wfHistoryManager.findHistory(processInfo.getTableCode(), pkValue, true);
                for (HistoryLog log : logs) {
                    wfUserInfos.put(log.getNodeName(), log);
                }
            }
            List<String> taskNames = new ArrayList<>();
            doDiyOrderTaskName(processInfo, processInfo.getFirstTaskNode(), taskNames);
            for (String taskName : taskNames) {
                TaskNodeInfo tn = processInfo.getTaskNode(taskName);
                if (tn != null) {
                    TaskNodeInfo nodeInfo = new TaskNodeInfo();
                    nodeInfo.setDiyAble(tn.getDiyAble());
                    nodeInfo.setUserDiyAble(tn.getUserDiyAble());
                    nodeInfo.setName(tn.getName());
                    if (nodeInfo.getDiyAble()) {
                        HistoryLog log = wfUserInfos.get(taskName);
                        DynaBean diyUser = diyUserInfos.get(taskName);
                        if (log != null) {
                            nodeInfo.setUserDiyAble(true);
                            nodeInfo.setBeanMethod(log.getAssigneeCode());
                            String assgineeName = log.getAssignee();
                            if (StringUtil.isNotEmpty(assgineeName)) {
                                assgineeName = assgineeName.replaceAll("<br/>", ",");
                            }
                            nodeInfo.setBeanName(assgineeName);
                            nodeInfo.setBeforeTaskNames(log.getActiveAssignee());
                        } else if (diyUser != null) {
                            nodeInfo.setBeanMethod(diyUser.getStr("ASSGINEID"));
                            nodeInfo.setBeanName(diyUser.getStr("ASSGINENAME"));
                        }
                        tasks.add(nodeInfo);
                    }
                }
            }
            TaskNodeInfo startNode = new TaskNodeInfo();
            if (en) {
                startNode.setLabel("Start");
                startNode.setName("Start");
            } else {
                startNode.setLabel("开始");
                startNode.setName("开始");
            }
            TaskNodeInfo endNode = new TaskNodeInfo();
            if (en) {
                endNode.setLabel("End");
                endNode.setName("End");
            } else {
                endNode.setLabel("结束");
                endNode.setName("结束");
            }
            if (tasks.size() > 0) {
                tasks.add(0, startNode);
                tasks.add(endNode);
            }
        }
        return tasks;
    }
}
