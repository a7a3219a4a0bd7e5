package com.je.wf.service;

import com.je.cache.service.config.FrontCacheManager;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FuncPermManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.service.UserManager;
import com.je.wf.processVo.AssgineInfo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.processVo.WfAssgineSubmitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.json.JSONObject;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.TaskService;
import org.jbpm.api.history.HistoryActivityInstance;
import org.jbpm.api.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfInfoManager")
public class WfInfoManagerImpl implements WfInfoManager {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;

	@Autowired
	private WfHistoryManager wfHistoryManager;

	@Autowired
	private PCServiceTemplate pcServiceTemplate;

	@Autowired
	private FuncPermManager funcPermManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private ExecutionService executionService;

	@Autowired
	private TaskService taskService;

	@Override
	public List<JSONTreeNode> getTaskAssgineTree(String pkValue, String pdid, String piid,
												 String executeTaskName, String taskNames, String forkTargerTaskInfoStr, Boolean onlyUser, EndUser doUser,
												 JSONObject returnObj) {
		List<JSONTreeNode> taskTrees = new ArrayList<>();
		Set<String> userIds = new HashSet<>();
		List<JSONTreeNode> userList = new ArrayList<>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		DynaBean dynaBean = null;
		boolean haveCircular = false;
		boolean doNextTask = false;
		boolean nextTaskWhere = true;
		boolean allot = false;
		List<DynaBean> userDiyLists = new ArrayList<>();
		Map<String, DynaBean> userTaskDiyInfo = new HashMap<>();
		String userDiyFlag = "0";
		if (returnObj.containsKey("allot")) {
			allot = "1".equals(returnObj.getString("allot"));
		}
		if (returnObj.containsKey("userDiy")) {
			userDiyFlag = returnObj.getString("userDiy");
		}
		if (processInfo.getUserDiy() && "0".equalsIgnoreCase(userDiyFlag)) {
			userDiyLists = serviceTemplate.selectList("JE_CORE_WFUSERDIY", " AND PKVALUE='" + quoteSqlLiteral(pkValue) + "' AND TABLECODE='" + quoteSqlLiteral(processInfo.getTableCode()) + "' AND SY_PDID='" + quoteSqlLiteral(pdid) + "'");
			for (DynaBean userDiy : userDiyLists) {
				userTaskDiyInfo.put(userDiy.getStr("TASKNAME"), userDiy);
			}
		}
		for (String taskName : taskNames.split(",")) {
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(taskName);
			if (!haveCircular || doNextTask || nextTaskWhere) {
				EndUser currentUser = doUser;
				String piOwner = "";
				if ("start".equals(taskNodeInfo.getDoAssgineType())) {
					if (StringUtil.isNotEmpty(piid) && piid.indexOf(",") == -1) {
						piOwner = (String) executionService.getVariable(piid, "PI_OWNER");
					} else if (StringUtil.isEmpty(piid)) {
						piOwner = SecurityUserHolder.getCurrentUser().getUserId();
					} else {
						String[] piids = piid.split(",");
						Set<String> owners = new HashSet<>();
						for (String pd : piids) {
							String own = (String) executionService.getVariable(pd, "PI_OWNER");
							owners.add(own);
						}
						if (owners.size() == 1) {
							piOwner = owners.iterator().next();
						} else {
							piOwner = "";
						}
					}
					if (StringUtil.isNotEmpty(piOwner) && !piOwner.equals(doUser.getUserId())) {
						currentUser = userManager.getUserInfoById(piOwner);
					} else {
						currentUser = doUser;
					}
				}
				JSONTreeNode taskNode = buildTreeNode(taskName, taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "");
				taskNode.setNodeType(taskNodeInfo.getType());
				Integer taskUserCount = 0;
				if (taskNodeInfo.getDiyAble() && taskNodeInfo.getUserDiyAble() && "0".equals(userDiyFlag) && (!allot || !taskNodeInfo.getAllotDeptUser())) {
					DynaBean userDiy = userTaskDiyInfo.get(taskNodeInfo.getName());
					if (userDiy != null && StringUtil.isNotEmpty(userDiy.getStr("ASSGINEID"))) {
						JSONTreeNode diyNode = buildTreeNode("DIY", "自定义", "DIY", "SPECIALTYPE", "SPECIALTYPE", "");
						List<DynaBean> users = userManager.getUserByIds(userDiy.getStr("ASSGINEID"));
						for (DynaBean user : users) {
							JSONTreeNode userNode = new JSONTreeNode();
							userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
							userNode.setText(user.getStr("USERNAME"));
							userNode.setDisabled("0");
							userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
							userNode.setCode(user.getStr("USERCODE"));
							userNode.setNodeInfo(user.getStr("USERID"));
							userNode.setNodeInfoType("ENDUSER");
							userNode.setParent(diyNode.getId());
							diyNode.getChildren().add(userNode);
							taskUserCount++;
						}
						if (taskUserCount > 0) {
							taskNode.getChildren().add(diyNode);
							taskNode.setFieldCodes(taskUserCount + "");
							taskTrees.add(taskNode);
							taskNode.setIcon("diy");
							continue;
						}
					}
					if (taskNodeInfo.getMustDiyUser() && StringUtil.isNotEmpty(piid)) {
						taskNode.setHref("to_userdiy");
						TaskNodeInfo executeTaskInfo = processInfo.getTaskNode(executeTaskName);
						boolean jumpUser = false;
						if (executeTaskInfo != null && executeTaskInfo.getJumpAble() && executeTaskInfo.getJumpDiyUserAble() && StringUtil.isNotEmpty(executeTaskInfo.getJumpNodes())) {
							for (String jumpNodeName : executeTaskInfo.getJumpNodes().split(",")) {
								DynaBean jumpUserDiy = userTaskDiyInfo.get(jumpNodeName);
								TaskNodeInfo jumpNode = processInfo.getTaskNode(jumpNodeName);
								JSONTreeNode jumpSubmitNode = buildTreeNode(jumpNodeName, jumpNode.getLabel(), jumpNode.getName(), jumpNode.getType(), jumpNode.getType(), "");
								jumpSubmitNode.setNodeType(jumpNode.getType());
								if (jumpUserDiy != null && StringUtil.isNotEmpty(jumpUserDiy.getStr("ASSGINEID"))) {
									JSONTreeNode diyNode = buildTreeNode("DIY", "自定义", "DIY", "SPECIALTYPE", "SPECIALTYPE", "");
									List<DynaBean> users = userManager.getUserByIds(jumpUserDiy.getStr("ASSGINEID"));
									for (DynaBean user : users) {
										JSONTreeNode userNode = new JSONTreeNode();
										userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
										userNode.setText(user.getStr("USERNAME"));
										userNode.setDisabled("0");
										userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
										userNode.setCode(user.getStr("USERCODE"));
										userNode.setNodeInfo(user.getStr("USERID"));
										userNode.setNodeInfoType("ENDUSER");
										userNode.setParent(diyNode.getId());
										diyNode.getChildren().add(userNode);
										taskUserCount++;
									}
									if (taskUserCount > 0) {
										jumpSubmitNode.getChildren().add(diyNode);
										jumpSubmitNode.setFieldCodes(taskUserCount + "");
										jumpSubmitNode.setHref("to_jump");
										taskTrees.add(jumpSubmitNode);
										jumpUser = true;
										break;
									}
								}
							}
						}
						if (!jumpUser) {
							taskTrees.add(taskNode);
						}
						continue;
					}
				}
				if ("joint".equals(taskNodeInfo.getType())) {
					taskNode.setChecked(true);
				}
				List<AssgineInfo> assgineInfos = null;
				if ("circular".equals(taskNodeInfo.getType()) && taskNodeInfo.getName().equals(executeTaskName)) {
					haveCircular = true;
					assgineInfos = taskNodeInfo.getTaskAssgineConfig(executeTaskName, true);
					for (AssgineInfo assgineInfo : assgineInfos) {
						if (StringUtil.isNotEmpty(assgineInfo.getSource())) {
							String source = assgineInfo.getSource();
							for (String tn : taskNames.split(",")) {
								if (executeTaskName.equals(tn) && source.equals(tn)) {
									nextTaskWhere = false;
								}
							}
						}
					}
				} else {
					assgineInfos = taskNodeInfo.getTaskAssgineConfig(executeTaskName, false);
				}
				Set<Map.Entry> ddSet = new HashSet<>();
				ddSet.addAll(SecurityUserHolder.getCurrentInfo(currentUser).entrySet());
				ddSet.addAll(FrontCacheManager.getCacheValues().entrySet());
				ddSet.addAll(FrontCacheManager.getCacheValues().entrySet());
				ddSet.addAll(WebUtils.getAllSysVar().entrySet());
				boolean addUserVar = false;
				if (taskName.equals(processInfo.getFirstTaskNode())) {
					AssgineInfo assgineInfo = new AssgineInfo();
					assgineInfo.setType("SPECIAL");
					assgineInfo.setCode("PROCESS_STARTED");
					assgineInfo.setId("PROCESS_STARTED");
					assgineInfo.setName("PROCESS_STARTED");
					assgineInfos = new ArrayList<AssgineInfo>();
					assgineInfos.add(assgineInfo);
				}
				if (allot && taskNodeInfo.getAllotDeptUser()) {
					AssgineInfo assgineInfo = new AssgineInfo();
					assgineInfo.setType("DEPTUSER");
					assgineInfo.setCode("DEPTUSER");
					assgineInfo.setId("DEPTUSER");
					assgineInfo.setName("组织架构");
					assgineInfos = new ArrayList<AssgineInfo>();
					assgineInfos.add(assgineInfo);
				}
				for (AssgineInfo assgineInfo : assgineInfos) {
					boolean doCirular = false;
					if (!StringUtil.isNotEmpty(assgineInfo.getId()) && !ArrayUtils.contains(new String[]{"DEPTUSER", "USERSQL"}, assgineInfo.getType())) {
						continue;
					}
					List<String> cirularUsers = new ArrayList<>();
					if ("circular".equals(taskNodeInfo.getType()) && taskNodeInfo.getName().equals(executeTaskName) && taskNodeInfo.getName().equals(assgineInfo.getSource())) {
						doCirular = true;
					}
					String[] idArray = assgineInfo.getId().split(",");
					String[] codeArray = assgineInfo.getCode().split(",");
					assgineInfo.getName().split(",");
					List<String> permSqls = new ArrayList<String>();
					String permSql = "";
					String userPermSql = "";
					if (!WebUtils.isSaas()) {
						if (StringUtil.isNotEmpty(assgineInfo.getPermType())) {
							String[] permTypes = assgineInfo.getPermType().split(",");
							for (String permType : permTypes) {
								if ("company".equals(permType)) {
									permSqls.add(" JTGSID='" + currentUser.getJtgsId() + "' ");
								} else if ("companymanager".equals(permType)) {
									String jtgsJgSql = "";
									DynaBean gsBean = funcPermManager.getYwcjPermSql(assgineInfo.getJtgsId(), "JTGS");
									if (gsBean != null) {
										jtgsJgSql = gsBean.getStr("_WHERESQL_");
									}
									if (StringUtil.isNotEmpty(jtgsJgSql)) {
										jtgsJgSql = jtgsJgSql.replace("SY_JTGSID", "JTGSID");
										permSqls.add(jtgsJgSql);
									}
								} else if ("companymanagerdept".equals(permType)) {
									String jtgsJgSql = "";
									DynaBean gsBean = funcPermManager.getYwcjPermSql(assgineInfo.getJtgsId(), "DEPT");
									if (gsBean != null) {
										jtgsJgSql = gsBean.getStr("_WHERESQL_");
									}
									if (StringUtil.isNotEmpty(jtgsJgSql)) {
										jtgsJgSql = jtgsJgSql.replace("SY_JTGSID", "JTGSID");
										permSqls.add(jtgsJgSql);
									}
								}
							}
							String userWhere = assgineInfo.getUserWhere();
							if ("1".equals(userWhere)) {
								userPermSql = " AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(permSqls), " OR ") + ")";
							} else {
								permSql = " AND (" + StringUtil.buildSplitString(ArrayUtils.getArray(permSqls), " OR ") + ")";
							}
						}
					}

					if (StringUtil.isNotEmpty(assgineInfo.getUserWhereSql()) && dynaBean == null) {
						if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
							dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
							dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
						} else {
							dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
						}
					}
					if (!addUserVar && StringUtil.isNotEmpty(assgineInfo.getUserWhereSql()) && dynaBean != null) {
						ddSet.addAll(dynaBean.clone().getValues().entrySet());
						addUserVar = true;
					}
					if ("ROLE".equals(assgineInfo.getType())) {
						JSONTreeNode roleTypeNode = buildTreeNode("ROLE", "角色", "ROLE", "ROLETYPE", "ROLETYPE", "jeicon jeicon-role");
						if ("1".equals(assgineInfo.getShowType()) && StringUtil.isNotEmpty(assgineInfo.getAllIds())) {
							DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_ROLE");
							List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
							JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
							String whereSql = " AND ROLETYPE='ROLE' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND BASEROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								} else {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								}
							}
							QueryInfo queryInfo = new QueryInfo();
							queryInfo.setWhereSql(whereSql);
							queryInfo.setOrderSql(" ORDER BY PARENT ASC,ORDERINDEX ASC");
							if (StringUtil.isNotEmpty(assgineInfo.getPermType()) && "1".equals(WebUtils.getSysVar("JE_SYS_COMPANYWHERE"))) {
								List<DynaBean> oldlists = serviceTemplate.selectList("JE_CORE_ROLE", queryInfo.getWhereSql());
								Set<String> parentIds = new HashSet<>();
								int layer = -1;
								Boolean flag = false;
								for (DynaBean bean : oldlists) {
									String idValue = bean.getStr("ROLEID");
									String parent = bean.getStr("PARENT");
									if ("ROOT".equalsIgnoreCase(idValue)) {
										continue;
									}
									if ("ROOT".equalsIgnoreCase(parent)) {
									}
									if (!flag) {
										String path = bean.getStr("PATH");
										String[] ids = path.split("/");
										if (layer == -1) {
											layer = ids.length;
											for (String id : ids) {
												if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
													parentIds.add(id);
												}
											}
										}
										for (String id : ids) {
											if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
												parentIds.add(id);
											}
										}
									}
								}
								if (!flag && parentIds.size() > 0) {
									queryInfo.setWhereSql(" AND ((ROLETYPE='ROLE' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ")" + permSql + ") OR ROLEID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds)) + "))");
								}
							}
							List<JSONTreeNode> lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_ROLE", template, queryInfo);
							for (JSONTreeNode node : lists) {
								node.setNodeInfo("ROLE");
								node.setNodeInfoType("ROLE");
								node.setDisabled("1");
								node.setIconCls("jeicon jeicon-role");
								node.setLeaf(false);
								if (ArrayUtils.contains(idArray, node.getId())) {
									buildUserChild(node, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
									taskUserCount += node.getChildren().size();
									if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
										for (JSONTreeNode userNode : node.getChildren()) {
											if (!userIds.contains(userNode.getNodeInfo())) {
												userList.add(userNode);
												userIds.add(userNode.getNodeInfo());
												if (doCirular) {
													cirularUsers.add(userNode.getNodeInfo());
												}
											}
										}
									}
								}
							}
							JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
							rootNode.setParent(roleTypeNode.getId());
							for (JSONTreeNode n : rootNode.getChildren()) {
								n.setParent(roleTypeNode.getId());
								roleTypeNode.getChildren().add(n);
							}
						}
						else {
							String whereSql = permSql + " AND ROLETYPE='ROLE' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") ORDER BY ORDERINDEX";
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND BASEROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "' ORDER BY ORDERINDEX";
								} else {
									whereSql = " AND ROLETYPE='ROLE' AND ROLERANK='YH' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "' ORDER BY ORDERINDEX";
								}
							}
							List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE", whereSql);
							for (DynaBean r : roles) {
								JSONTreeNode role = buildTreeNode(r.getStr("ROLEID"), r.getStr("ROLENAME"), r.getStr("ROLECODE"), "ROLE", "", "jeicon jeicon-role");
								role.setParent("ROLE");
								buildUserChild(role, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
								taskUserCount += role.getChildren().size();
								if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
									for (JSONTreeNode userNode : role.getChildren()) {
										if (!userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
								roleTypeNode.getChildren().add(role);
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(roleTypeNode);
						}
					}
					else if ("DEPT".equals(assgineInfo.getType())) {
						JSONTreeNode deptTypeNode = buildTreeNode("DEPT", "部门", "DEPT", "DEPTTYPE", "DEPTTYPE", "jeicon jeicon-user-department");
						if ("1".equals(assgineInfo.getShowType()) && StringUtil.isNotEmpty(assgineInfo.getAllIds())) {
							DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_ROLE");
							List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
							JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
							QueryInfo queryInfo = new QueryInfo();
							String whereSql = " AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "' " + permSql;
								} else {
									whereSql = " AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "' " + permSql;
								}
							}
							queryInfo.setWhereSql(whereSql);
							queryInfo.setOrderSql(" ORDER BY TREEORDERINDEX ASC");
							if (StringUtil.isNotEmpty(assgineInfo.getPermType()) && "1".equals(WebUtils.getSysVar("JE_SYS_COMPANYWHERE"))) {
								List<DynaBean> oldlists = serviceTemplate.selectList("JE_CORE_ROLE", queryInfo.getWhereSql());
								Set<String> parentIds = new HashSet<>();
								int layer = -1;
								Boolean flag = false;
								for (DynaBean bean : oldlists) {
									String idValue = bean.getStr("ROLEID");
									String parent = bean.getStr("PARENT");
									if ("ROOT".equalsIgnoreCase(idValue)) {
										continue;
									}
									if ("ROOT".equalsIgnoreCase(parent)) {
									}
									if (!flag) {
										String path = bean.getStr("PATH");
										String[] ids = path.split("/");
										if (layer == -1) {
											layer = ids.length;
											for (String id : ids) {
												if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
													parentIds.add(id);
												}
											}
										}
										for (String id : ids) {
											if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
												parentIds.add(id);
											}
										}
									}
								}
								if (!flag && parentIds.size() > 0) {
									queryInfo.setWhereSql(" AND ((ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ")" + permSql + ") OR ROLEID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds)) + "))");
								}
							}
							List<JSONTreeNode> lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_ROLE", template, queryInfo);
							for (JSONTreeNode node : lists) {
								node.setNodeInfo("ROLE");
								node.setNodeInfoType("DEPT");
								node.setDisabled("1");
								node.setIconCls("");
								node.setLeaf(false);
								if (ArrayUtils.contains(idArray, node.getId())) {
									buildUserChild(node, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
									taskUserCount += node.getChildren().size();
									if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
										for (JSONTreeNode userNode : node.getChildren()) {
											if (!userIds.contains(userNode.getNodeInfo())) {
												userList.add(userNode);
												userIds.add(userNode.getNodeInfo());
												if (doCirular) {
													cirularUsers.add(userNode.getNodeInfo());
												}
											}
										}
									}
								}
							}
							JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
							rootNode.setParent(deptTypeNode.getId());
							for (JSONTreeNode n : rootNode.getChildren()) {
								n.setParent(deptTypeNode.getId());
								deptTypeNode.getChildren().add(n);
							}
						} else {
							String whereSql = "AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE 1=1 " + permSql + ") AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") ORDER BY TREEORDERINDEX";
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = "AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE 1=1 AND ZHID='" + currentUser.getZhId() + "') AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") AND ZHID='" + currentUser.getZhId() + "' ORDER BY TREEORDERINDEX";
								} else {
									whereSql = "AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE 1=1 AND ZHID='" + processInfo.getSaasZhId() + "') AND ROLETYPE='DEPT' AND ROLEID IN (" + StringUtil.buildArrayToString(idArray) + ") AND ZHID='" + processInfo.getSaasZhId() + "' ORDER BY TREEORDERINDEX";
								}
							}
							List<DynaBean> depts = serviceTemplate.selectList("JE_CORE_ROLE", whereSql);
							for (DynaBean d : depts) {
								JSONTreeNode dept = buildTreeNode(d.getStr("ROLEID"), d.getStr("ROLENAME"), d.getStr("ROLECODE"), "DEPT", "", "jeicon jeicon-user-department");
								dept.setParent("DEPT");
								buildUserChild(dept, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
								taskUserCount += dept.getChildren().size();
								deptTypeNode.getChildren().add(dept);
								if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
									for (JSONTreeNode userNode : dept.getChildren()) {
										if (!userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(deptTypeNode);
						}
					}
					else if ("SENTRY".equals(assgineInfo.getType())) {
						JSONTreeNode sentryTypeNode = buildTreeNode("SENTRY", "岗位", "SENTRY", "SENTRYTYPE", "SENTRYTYPE", "jeicon jeicon-job-management");
						if ("1".equals(assgineInfo.getShowType()) && StringUtil.isNotEmpty(assgineInfo.getAllIds())) {
							DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_ROLE");
							List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
							JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
							String whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "'";
								} else {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								}
							}
							QueryInfo queryInfo = new QueryInfo();
							queryInfo.setWhereSql(whereSql);
							queryInfo.setOrderSql(" ORDER BY TREEORDERINDEX ASC");
							if (StringUtil.isNotEmpty(assgineInfo.getPermType()) && "1".equals(WebUtils.getSysVar("JE_SYS_COMPANYWHERE"))) {
								List<DynaBean> oldlists = serviceTemplate.selectList("JE_CORE_ROLE", queryInfo.getWhereSql());
								Set<String> parentIds = new HashSet<>();
								int layer = -1;
								Boolean flag = false;
								for (DynaBean bean : oldlists) {
									String idValue = bean.getStr("ROLEID");
									String parent = bean.getStr("PARENT");
									if ("ROOT".equalsIgnoreCase(idValue)) {
										continue;
									}
									if ("ROOT".equalsIgnoreCase(parent)) {
									}
									if (!flag) {
										String path = bean.getStr("PATH");
										String[] ids = path.split("/");
										if (layer == -1) {
											layer = ids.length;
											for (String id : ids) {
												if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
													parentIds.add(id);
												}
											}
										}
										for (String id : ids) {
											if (!StringUtil.isEmpty(id) && !idValue.equals(id) && !"ROOT".equalsIgnoreCase(id)) {
												parentIds.add(id);
											}
										}
									}
								}
								if (!flag && parentIds.size() > 0) {
									queryInfo.setWhereSql(" AND ((ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ")" + permSql + ") OR ROLEID IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds)) + "))");
								}
							}
							List<JSONTreeNode> lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_ROLE", template, queryInfo);
							for (JSONTreeNode node : lists) {
								node.setNodeInfo("ROLE");
								node.setNodeInfoType("SENTRY");
								node.setDisabled("1");
								node.setIconCls("jeicon jeicon-job-management");
								node.setLeaf(false);
								if (ArrayUtils.contains(idArray, node.getId())) {
									buildUserChild(node, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
									taskUserCount += node.getChildren().size();
									if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
										for (JSONTreeNode userNode : node.getChildren()) {
											if (!userIds.contains(userNode.getNodeInfo())) {
												userList.add(userNode);
												userIds.add(userNode.getNodeInfo());
												if (doCirular) {
													cirularUsers.add(userNode.getNodeInfo());
												}
											}
										}
									}
								}
							}
							JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
							rootNode.setParent(sentryTypeNode.getId());
							for (JSONTreeNode n : rootNode.getChildren()) {
								n.setParent(sentryTypeNode.getId());
								sentryTypeNode.getChildren().add(n);
							}
						} else {
							String whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") " + permSql;
							if (WebUtils.isSaas() && !currentUser.getSaas()) {
								if (processInfo.getSysProcess()) {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + currentUser.getZhId() + "'";
								} else {
									whereSql = " AND ROLETYPE='SENTRY' AND ROLEID IN (" + StringUtil.buildArrayToString(assgineInfo.getAllIds().split(",")) + ") AND ZHID='" + processInfo.getSaasZhId() + "'";
								}
							}
							List<DynaBean> sentrys = serviceTemplate.selectList("JE_CORE_ROLE", whereSql);
							for (DynaBean s : sentrys) {
								JSONTreeNode sentry = buildTreeNode(s.getStr("ROLEID"), s.getStr("ROLENAME"), s.getStr("ROLECODE"), "SENTRY", "", "jeicon jeicon-job-management");
								sentry.setParent("SENTRY");
								buildUserChild(sentry, userPermSql, assgineInfo.getUserPerm(), assgineInfo.getUserWhereSql(), ddSet);
								taskUserCount += sentry.getChildren().size();
								sentryTypeNode.getChildren().add(sentry);
								if (onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) {
									for (JSONTreeNode userNode : sentry.getChildren()) {
										if (!userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(sentryTypeNode);
						}
					}
					else if ("DEPTUSER".equals(assgineInfo.getType())) {
						JSONTreeNode deptUserTypeNode = buildTreeNode("DEPTUSER", "组织架构", "DEPTUSER", "DEPTUSERTYPE", "DEPTUSERTYPE", "jeicon jeicon-group");
						DynaBean table = BeanUtils.getInstance().getResourceTable("JE_CORE_VDEPTUSER");
						List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
						JSONTreeNode template = BeanUtils.getInstance().buildJSONTreeNodeTemplate(columns);
						String whereSql = " AND STATUS='1' AND VALID='1'";
						String userSql = assgineInfo.getName();
						if (StringUtil.isNotEmpty(userSql)) {
							if (dynaBean == null) {
								if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
									dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
								} else {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
								}
							}
							if (!addUserVar && dynaBean != null) {
								ddSet.addAll(dynaBean.clone().getValues().entrySet());
								addUserVar = true;
							}
							userSql = StringUtil.parseKeyWord(userSql, ddSet);
						}
						List<JSONTreeNode> lists = new ArrayList<>();
						QueryInfo queryInfo = new QueryInfo();
						queryInfo.setWhereSql(whereSql + userSql);
						queryInfo.setOrderSql(" ORDER BY PARENT ASC,ORDERINDEX ASC");
						boolean isRoot = true;
						if (taskNodeInfo.getAsyncTree()) {
							JSONObject asyncObj = new JSONObject();
							asyncObj.put("async", true);
							asyncObj.put("whereSql", queryInfo.getWhereSql());
							asyncObj.put("orderSql", queryInfo.getOrderSql());
							taskNode.setDescription(asyncObj.toString());
							String rootId = "ROOT";
							if (returnObj.containsKey("node")) {
								rootId = returnObj.getString("node");
							}
							if (returnObj.containsKey("isRoot")) {
								String isRootStr = returnObj.getString("isRoot");
								isRoot = !"0".equalsIgnoreCase(isRootStr);
							}
							if (StringUtil.isEmpty(rootId)) {
								rootId = "ROOT";
							}
							lists = pcServiceTemplate.getAsynJsonTreeNodeList(rootId, "JE_CORE_VDEPTUSER", template, queryInfo, isRoot, false);
						} else {
							lists = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_CORE_VDEPTUSER", template, queryInfo);
						}
						for (JSONTreeNode node : lists) {
							if ("1".equals(node.getNodeInfo())) {
								node.setNodeInfo("DEPT");
								node.setNodeInfoType("DEPT");
								node.setDisabled("1");
								node.setLeaf(false);
								taskUserCount += 2;
							} else {
								node.setNodeInfo("");
								node.setDisabled("0");
								node.setNodeInfo(node.getId());
								node.setNodeInfoType("ENDUSER");
								taskUserCount++;
								if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(node.getNodeInfo())) {
									userList.add(node);
									userIds.add(node.getNodeInfo());
									if (doCirular) {
										cirularUsers.add(node.getNodeInfo());
									}
								}
							}
						}
						if (taskNodeInfo.getAsyncTree() && !isRoot) {
							return lists;
						}
						JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(lists, "ROOT");
						rootNode.setParent(deptUserTypeNode.getId());
						for (JSONTreeNode n : rootNode.getChildren()) {
							n.setParent(deptUserTypeNode.getId());
							deptUserTypeNode.getChildren().add(n);
						}
						if (!doCirular) {
							taskNode.getChildren().add(deptUserTypeNode);
						}
					}
					else if ("USER".equals(assgineInfo.getType())) {
						JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
						List<DynaBean> users = userManager.getUserByIds(StringUtil.buildSplitString(idArray, ","));
						if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
							List<DynaBean> toAssgineeUsers = new ArrayList<>();
							toAssgineeUsers.add(users.get(0));
							users = toAssgineeUsers;
						}
						for (DynaBean user : users) {
							JSONTreeNode userNode = new JSONTreeNode();
							userNode.setId(userTypeNode.getId() + "_" + user.getStr("USERID"));
							userNode.setText(user.getStr("USERNAME"));
							userNode.setDisabled("0");
							userNode.setIconCls(user.getStr("ICONCLS"));
							userNode.setCode(user.getStr("USERCODE"));
							userNode.setNodeInfo(user.getStr("USERID"));
							userNode.setNodeInfoType("ENDUSER");
							userNode.setParent(userTypeNode.getId());
							userTypeNode.getChildren().add(userNode);
							taskUserCount++;
							if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
								userList.add(userNode);
								userIds.add(userNode.getNodeInfo());
								if (doCirular) {
									cirularUsers.add(userNode.getNodeInfo());
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(userTypeNode);
						}
					}
					else if ("USERSQL".equals(assgineInfo.getType())) {
						JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
						String userSql = assgineInfo.getName();
						if (StringUtil.isNotEmpty(userSql)) {
							if (dynaBean == null) {
								if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
									dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
								} else {
									dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
								}
							}
							if (!addUserVar && dynaBean != null) {
								ddSet.addAll(dynaBean.clone().getValues().entrySet());
								addUserVar = true;
							}
							userSql = StringUtil.parseKeyWord(userSql, ddSet);
						}
						List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' " + userSql);
						if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
							List<DynaBean> toAssgineeUsers = new ArrayList<>();
							toAssgineeUsers.add(users.get(0));
							users = toAssgineeUsers;
						}
						for (DynaBean user : users) {
							JSONTreeNode userNode = new JSONTreeNode();
							userNode.setId(userTypeNode.getId() + "_" + user.getStr("USERID"));
							userNode.setText(user.getStr("USERNAME"));
							userNode.setDisabled("0");
							userNode.setIconCls(user.getStr("ICONCLS"));
							userNode.setCode(user.getStr("USERCODE"));
							userNode.setNodeInfo(user.getStr("USERID"));
							userNode.setNodeInfoType("ENDUSER");
							userNode.setParent(userTypeNode.getId());
							userTypeNode.getChildren().add(userNode);
							taskUserCount++;
							if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
								userList.add(userNode);
								userIds.add(userNode.getNodeInfo());
								if (doCirular) {
									cirularUsers.add(userNode.getNodeInfo());
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(userTypeNode);
						}
					}
					else if ("SPECIAL".equals(assgineInfo.getType())) {
						JSONTreeNode specialTypeNode = buildTreeNode("SPECIAL", "特殊", "SPECIAL", "SPECIALTYPE", "SPECIALTYPE", "");
						Set<String> specialUserIds = new HashSet<>();
						for (Integer i = 0; i < codeArray.length; i++) {
							if ("PROCESS_CURRENTUSER".equals(codeArray[i])) {
								JSONTreeNode userNode = new JSONTreeNode();
								userNode.setId(specialTypeNode.getId() + "_" + currentUser.getUserId());
								userNode.setText(currentUser.getUsername());
								userNode.setDisabled("0");
								userNode.setIconCls(currentUser.getIconCls());
								userNode.setCode(currentUser.getUserCode());
								userNode.setNodeInfo(currentUser.getUserId());
								userNode.setNodeInfoType("ENDUSER");
								userNode.setParent(specialTypeNode.getId());
								if (!specialUserIds.contains(userNode.getId())) {
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_HEAD".equals(codeArray[i])) {
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND ISMANAGER='1' AND DEPTID='" + currentUser.getDeptId() + "'" + " AND STATUS='1' AND VALID='1' ");
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_ONLYJGHEAD".equals(codeArray[i])) {
								String deptCode = currentUser.getDeptCode();
								List<DynaBean> resUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND DEPTID='" + currentUser.getDeptId() + "' and  MONITORDEPTCODE LIKE '%" + deptCode + "%' AND STATUS='1' AND VALID='1' ");
								List<DynaBean> users = new ArrayList<>();
								for (DynaBean user : resUsers) {
									String[] monitorDeptCodes = user.getStr("MONITORDEPTCODE", "").split(",");
									if (ArrayUtils.contains(monitorDeptCodes, deptCode)) {
										users.add(user);
									}
								}
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_FZR".equals(codeArray[i])) {
								String fzr = currentUser.getDept().getChargeUser();
								if (StringUtil.isEmpty(fzr)) {
									fzr = "";
								}
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND USERCODE IN (" + StringUtil.buildArrayToString(fzr.split(",")) + ")" + " AND STATUS='1' AND VALID='1'");
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_JGHEAD".equals(codeArray[i])) {
								String deptCode = currentUser.getDeptCode();
								List<DynaBean> resUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND ((ISMANAGER='1' AND DEPTID='" + currentUser.getDeptId() + "')" + " OR ( MONITORDEPTCODE LIKE '%" + deptCode + "%')) AND STATUS='1' AND VALID='1' ");
								List<DynaBean> users = new ArrayList<>();
								for (DynaBean user : resUsers) {
									String userDeptId = user.getStr("DEPTID", "");
									String manager = user.getStr("ISMANAGER", "");
									String[] monitorDeptCodes = user.getStr("MONITORDEPTCODE", "").split(",");
									if ((userDeptId.equals(currentUser.getDeptId()) && "1".equals(manager)) || ArrayUtils.contains(monitorDeptCodes, deptCode)) {
										users.add(user);
									}
								}
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("DEPT_ALLHEAD".equals(codeArray[i])) {
								String deptCode = currentUser.getDeptCode();
								List<DynaBean> resUsers = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND ((ISMANAGER='1' AND DEPTID='" + currentUser.getDeptId() + "')" + " OR ( MONITORDEPTCODE LIKE '%" + deptCode + "%') OR ( USERID='" + currentUser.getZsldId() + "')) AND STATUS='1' AND VALID='1' ");
								List<DynaBean> users = new ArrayList<>();
								for (DynaBean user : resUsers) {
									String userDeptId = user.getStr("DEPTID", "");
									String manager = user.getStr("ISMANAGER", "");
									String[] monitorDeptCodes = user.getStr("MONITORDEPTCODE", "").split(",");
									if (user.getStr("USERID", "").equals(currentUser.getZsldId())) {
										users.add(user);
									} else if ((userDeptId.equals(currentUser.getDeptId()) && "1".equals(manager)) || ArrayUtils.contains(monitorDeptCodes, deptCode)) {
										users.add(user);
									}
								}
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("USER_HEAD".equals(codeArray[i])) {
								List<DynaBean> users = userManager.getUserByIds(currentUser.getZsldId());
								if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
									List<DynaBean> toAssgineeUsers = new ArrayList<>();
									toAssgineeUsers.add(users.get(0));
									users = toAssgineeUsers;
								}
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
							else if ("PROCESS_STARTED".equals(codeArray[i])) {
								if(!"start".equals(taskNodeInfo.getDoAssgineType())) {
									if (StringUtil.isNotEmpty(piid) && piid.indexOf(",") == -1) {
										piOwner = (String) executionService.getVariable(piid, "PI_OWNER");
									} else if (StringUtil.isEmpty(piid)) {
										piOwner = SecurityUserHolder.getCurrentUser().getUserId();
									} else {
										String[] piids = piid.split(",");
										Set<String> owners = new HashSet<>();
										for (String pd : piids) {
											String own = (String) executionService.getVariable(pd, "PI_OWNER");
											owners.add(own);
										}
										if (owners.size() == 1) {
											piOwner = owners.iterator().next();
										} else {
											piOwner = "";
										}
									}
								}
								DynaBean user = userManager.getUserById(piOwner);
								if (user != null) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (!specialUserIds.contains(userNode.getId())) {
										specialUserIds.add(userNode.getId());
										specialTypeNode.getChildren().add(userNode);
										taskUserCount++;
										if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
							else if (("BEFORETASK_ASSGINE".equals(codeArray[i]) || "TASK_ASSGINE".equals(codeArray[i]) || "TASK_ASSGINE_HEAD".equals(codeArray[i]) || "BEFORETASK_ASSGINE_HEAD".equals(codeArray[i]))
									&& StringUtil.isNotEmpty(executeTaskName) && StringUtil.isNotEmpty(piid)) {
								List<HistoryActivityInstance> logs = wfHistoryManager.getTaskHistoryLog(piid);
								TaskNodeInfo executeTaskNodeInfo = processInfo.getTaskNode(executeTaskName);
								if (executeTaskNodeInfo == null && StringUtil.isNotEmpty(executeTaskName)) {
									Task task = taskService.getTask(executeTaskName);
									executeTaskName = task.getActivityName();
									executeTaskNodeInfo = processInfo.getTaskNode(executeTaskName);
								}
								String whereSql = "";
								String rollbackName = wfHistoryManager.getRollBackTaskName(logs, executeTaskNodeInfo.getBeforeTaskNames());
								if ("BEFORETASK_ASSGINE".equals(codeArray[i])) {
									TaskNodeInfo rollbackTask = processInfo.getTaskNode(rollbackName);
									String beforeRollBackName = wfHistoryManager.getRollBackTaskName(logs, rollbackTask.getBeforeTaskNames());
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, beforeRollBackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ")";
									}
								}
								else if ("TASK_ASSGINE".equals(codeArray[i])) {
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, rollbackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ")";
									}
								}
								else if ("BEFORETASK_ASSGINE_HEAD".equals(codeArray[i])) {
									TaskNodeInfo rollbackTask = processInfo.getTaskNode(rollbackName);
									String beforeRollBackName = wfHistoryManager.getRollBackTaskName(logs, rollbackTask.getBeforeTaskNames());
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, beforeRollBackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND ISMANAGER='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_ENDUSER WHERE USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ") AND STATUS='1' AND VALID='1')";
									}
								}
								else if ("TASK_ASSGINE_HEAD".equals(codeArray[i])) {
									String rolldbackAssgine = wfHistoryManager.buildRollBackInfo(logs, rollbackName).getRollbackAssignee();
									if (StringUtil.isNotEmpty(rolldbackAssgine)) {
										whereSql = " AND ISMANAGER='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_ENDUSER WHERE USERID IN (" + StringUtil.buildArrayToString(rolldbackAssgine.split(",")) + ") AND STATUS='1' AND VALID='1')";
									}
								}
								if (StringUtil.isNotEmpty(whereSql)) {
									List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1'" + whereSql);
									if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
										List<DynaBean> toAssgineeUsers = new ArrayList<>();
										toAssgineeUsers.add(users.get(0));
										users = toAssgineeUsers;
									}
									for (DynaBean user : users) {
										JSONTreeNode userNode = new JSONTreeNode();
										userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
										userNode.setText(user.getStr("USERNAME"));
										userNode.setDisabled("0");
										userNode.setIconCls(user.getStr("ICONCLS"));
										userNode.setCode(user.getStr("USERCODE"));
										userNode.setNodeInfo(user.getStr("USERID"));
										userNode.setNodeInfoType("ENDUSER");
										userNode.setParent(specialTypeNode.getId());
										if (specialUserIds.contains(userNode.getId())) {
											continue;
										}
										specialUserIds.add(userNode.getId());
										specialTypeNode.getChildren().add(userNode);
										taskUserCount++;
										if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							} else if ("DEPT_USER".equals(codeArray[i])) {
								String deptId = currentUser.getDeptId();
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' AND DEPTID='" + deptId + "' ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC");
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							} else if ("DEPT_ALLUSER".equals(codeArray[i])) {
								String deptId = currentUser.getDeptId();
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", " AND VALID='1' AND STATUS='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE PATH LIKE '%" + deptId + "%') ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC");
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							} else if ("DEPT_JGALLUSER".equals(codeArray[i])) {
								String deptId = currentUser.getDeptId();
								String jgDeptCode = currentUser.getMonitorDeptCode();
								String whereSql="";
								if(StringUtil.isNotEmpty(jgDeptCode)){
									whereSql=" AND STATUS='1' AND VALID='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE (DEPTID='" + deptId + "' OR DEPTCODE IN (" + StringUtil.buildArrayToString(jgDeptCode.split(",")) + ")))  ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC";
								}else{
									whereSql=" AND STATUS='1' AND VALID='1' AND DEPTID IN (SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE DEPTID='" + deptId + "') ORDER BY DEPTORDERINDEX ASC ,USERORDER ASC";
								}
								List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER", whereSql);
								for (DynaBean user : users) {
									JSONTreeNode userNode = new JSONTreeNode();
									userNode.setId(specialTypeNode.getId() + "_" + user.getStr("USERID"));
									userNode.setText(user.getStr("USERNAME"));
									userNode.setDisabled("0");
									userNode.setIconCls(user.getStr("ICONCLS"));
									userNode.setCode(user.getStr("USERCODE"));
									userNode.setNodeInfo(user.getStr("USERID"));
									userNode.setNodeInfoType("ENDUSER");
									userNode.setParent(specialTypeNode.getId());
									if (specialUserIds.contains(userNode.getId())) {
										continue;
									}
									specialUserIds.add(userNode.getId());
									specialTypeNode.getChildren().add(userNode);
									taskUserCount++;
									if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
										userList.add(userNode);
										userIds.add(userNode.getNodeInfo());
										if (doCirular) {
											cirularUsers.add(userNode.getNodeInfo());
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(specialTypeNode);
						}
					}
					else if ("FIELD".equals(assgineInfo.getType())) {
						JSONTreeNode fieldNode = buildTreeNode("SPECIAL", "指定人员", "FIELD", "FIELD", "FIELD", "");
						if (dynaBean == null) {
							if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
								dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
							} else {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
							}
						}
						List<String> queryIds = new ArrayList<>();
						if (dynaBean != null && StringUtil.isNotEmpty(assgineInfo.getCode())) {
							if (dynaBean != null) {
								for (String field : assgineInfo.getCode().split(",")) {
									String fieldUserIds = dynaBean.getStr(field, "");
									for (String fieldUserId : fieldUserIds.split(",")) {
										if (StringUtil.isNotEmpty(fieldUserId) && !queryIds.contains(fieldUserId)) {
											queryIds.add(fieldUserId);
										}
									}
								}
							}
						}
						List<DynaBean> users = new ArrayList<>();
						if (queryIds.size() > 0) {
							users = userManager.getUserByIds(StringUtil.buildSplitString(ArrayUtils.getArray(queryIds), ","));
						}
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
							fieldNode.getChildren().add(userNode);
							taskUserCount++;
							if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
								userList.add(userNode);
								userIds.add(userNode.getNodeInfo());
								if (doCirular) {
									cirularUsers.add(userNode.getNodeInfo());
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(fieldNode);
						}
					}
					else if ("DIY".equals(assgineInfo.getType())) {
						JSONTreeNode diyNode = buildTreeNode("DIY", "自定义", "DIY", "SPECIALTYPE", "SPECIALTYPE", "");
						WfAssgineSubmitInfo wfAssgineSubmitInfo = new WfAssgineSubmitInfo();
						wfAssgineSubmitInfo.setCurrentTask(taskNodeInfo);
						wfAssgineSubmitInfo.setCurrentUser(currentUser);
						if (dynaBean == null) {
							if (StringUtil.isNotEmpty(processInfo.getViewTableCode())) {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getViewTableCode(), pkValue);
								dynaBean.set("$TABLE_CODE$", processInfo.getTableCode());
							} else {
								dynaBean = serviceTemplate.selectOneByPk(processInfo.getTableCode(), pkValue);
							}
						}
						if (dynaBean != null) {
							wfAssgineSubmitInfo.setDynaBean(dynaBean);
						}
						wfAssgineSubmitInfo.setPdid(pdid);
						wfAssgineSubmitInfo.setPiid(piid);
						wfAssgineSubmitInfo.setProcessInfo(processInfo);
						String[] beanArray = assgineInfo.getId().split(",");
						if (beanArray.length == 2 && StringUtil.isNotEmpty(beanArray[0]) && StringUtil.isNotEmpty(beanArray[1])) {
							String beanName = beanArray[0];
							String beanMethod = beanArray[1];
							Object bean = SpringContextHolder.getBean(beanName);
							if (bean != null) {
								List<DynaBean> users = (List<DynaBean>) ReflectionUtils.getInstance().invokeMethod(bean, beanMethod, new Object[]{wfAssgineSubmitInfo});
								if (users != null) {
									if ("to_assignee".equals(taskNodeInfo.getType()) && users.size() > 1) {
										List<DynaBean> toAssgineeUsers = new ArrayList<>();
										toAssgineeUsers.add(users.get(0));
										users = toAssgineeUsers;
									}
									for (DynaBean user : users) {
										JSONTreeNode userNode = new JSONTreeNode();
										userNode.setId(diyNode.getId() + "_" + user.getStr("USERID"));
										userNode.setText(user.getStr("USERNAME"));
										userNode.setDisabled("0");
										userNode.setIconCls(StringUtil.getDefaultValue(user.getStr("ICONCLS"), "jeicon jeicon-khgl-pc"));
										userNode.setCode(user.getStr("USERCODE"));
										userNode.setNodeInfo(user.getStr("USERID"));
										userNode.setNodeInfoType("ENDUSER");
										userNode.setParent(diyNode.getId());
										diyNode.getChildren().add(userNode);
										taskUserCount++;
										if ((onlyUser || doCirular || "countersign".equals(taskNodeInfo.getType())) && !userIds.contains(userNode.getNodeInfo())) {
											userList.add(userNode);
											userIds.add(userNode.getNodeInfo());
											if (doCirular) {
												cirularUsers.add(userNode.getNodeInfo());
											}
										}
									}
								}
							}
						}
						if (!doCirular) {
							taskNode.getChildren().add(diyNode);
						}
					}
					if (doCirular) {
						if (cirularUsers.contains(doUser.getUserId())) {
							doNextTask = true;
						}
					}
				}
				if ("auto".equals(taskNodeInfo.getType()) && !onlyUser) {
					JSONTreeNode autoNode = buildTreeNode(taskName + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					autoNode.setParent(taskName);
					autoNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode autoChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					autoChildNode.setParent(taskName + taskNodeInfo.getType());
					autoChildNode.setLeaf(true);
					autoChildNode.setDisabled("0");
					autoNode.getChildren().add(autoChildNode);
					taskNode.getChildren().add(autoNode);
				}
				if ("joint".equals(taskNodeInfo.getType()) && taskNodeInfo.getAutoJoint() && (StringUtil.isEmpty(taskNodeInfo.getJointSource()) || (StringUtil.isNotEmpty(taskNodeInfo.getJointSource()) && ArrayUtils.contains(taskNodeInfo.getJointSource().split(","), executeTaskName))) && !onlyUser) {
					JSONTreeNode jointNode = buildTreeNode(taskName + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					jointNode.setParent(taskName);
					jointNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode jointChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), taskNodeInfo.getName(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					jointChildNode.setParent(taskName + taskNodeInfo.getType());
					jointChildNode.setLeaf(true);
					jointChildNode.setDisabled("0");
					jointNode.getChildren().add(jointChildNode);
					taskNode.getChildren().add(jointNode);
				}
				if ("countersign".equals(taskNodeInfo.getType()) && !onlyUser) {
					JSONTreeNode countersignNode = buildTreeNode(taskName + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					countersignNode.setParent(taskName);
					countersignNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode countersignChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					countersignChildNode.setParent(taskName + taskNodeInfo.getType());
					countersignChildNode.setLeaf(true);
					countersignChildNode.setDisabled("0");
					String wfType = WebUtils.getSysVar("JE_CORE_WFTYPE");
					if ("form".equals(wfType) || "window".equals(wfType)) {
						countersignNode.getChildren().addAll(userList);
						JSONObject countersignInfo = new JSONObject();
						countersignInfo.put("selectUser", taskNodeInfo.getSelectUser());
						countersignInfo.put("countersignType", taskNodeInfo.getCountersignType());
						countersignInfo.put("countersignAssgineId", taskNodeInfo.getCountersignAssgineId());
						countersignInfo.put("countersignAssgineName", taskNodeInfo.getCountersignAssgineName());
						countersignInfo.put("countersignProportion", taskNodeInfo.getCountersignProportion());
						taskNode.setDescription(countersignInfo.toString());
					} else {
						countersignNode.getChildren().add(countersignChildNode);
						String html = buildCountersignHtml(taskNodeInfo, userList);
						taskNode.setDescription(html);
					}
					taskNode.setHref(userList.size() + "");
					userList = new ArrayList<>();
					taskNode.getChildren().add(countersignNode);
				}
				if ("fork".equals(taskNodeInfo.getType()) && !onlyUser) {
					if (StringUtil.isEmpty(forkTargerTaskInfoStr)) {
						forkTargerTaskInfoStr = "{}";
					}
					JSONObject forkTargerTaskInfo = JSONObject.fromObject(forkTargerTaskInfoStr);
					String forkTaskNames = "";
					if (forkTargerTaskInfo.containsKey(taskNodeInfo.getName())) {
						forkTaskNames = forkTargerTaskInfo.getString(taskNodeInfo.getName());
					}
					JSONTreeNode forkNode = buildTreeNode(taskName + taskNodeInfo.getType(), StringUtil.getDefaultValue(taskNodeInfo.getLabel(), taskNodeInfo.getName()), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					forkNode.setParent(taskName);
					forkNode.setLeaf(false);
					taskNode.setChildren(new ArrayList<>());
					JSONTreeNode forkChildNode = buildTreeNode(taskName + "_" + taskNodeInfo.getType(), StringUtil.getDefaultValue(taskNodeInfo.getLabel(), taskNodeInfo.getName()), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "jeicon jeicon-desktop");
					forkChildNode.setParent(taskName + taskNodeInfo.getType());
					forkChildNode.setLeaf(true);
					forkChildNode.setDisabled("0");
					forkNode.getChildren().add(forkChildNode);
					String wfType = WebUtils.getSysVar("JE_CORE_WFTYPE");
					if ("form".equals(wfType) || "window".equals(wfType)) {
						String[] forkTaskNameArray = StringUtil.getDefaultValue(forkTaskNames, "").split(",");
						List<String> forkChildTaskNames = new ArrayList<>();
						for (String childTaskName : taskNodeInfo.getAfterTaskNames().split(",")) {
							if (StringUtil.isNotEmpty(forkTaskNames)) {
								if (ArrayUtils.contains(forkTaskNameArray, childTaskName)) {
									forkChildTaskNames.add(childTaskName);
								}
							} else {
								forkChildTaskNames.add(childTaskName);
							}
						}
						List<JSONTreeNode> forkChildTasks = getTaskAssgineTree(pkValue, pdid, piid, executeTaskName, StringUtil.buildSplitString(ArrayUtils.getArray(forkChildTaskNames), ","), "", false, doUser, new JSONObject());
						for (JSONTreeNode forkChildTask : forkChildTasks) {
							taskNode.getChildren().add(forkChildTask);
						}
					} else {
						String html = buildForkHtml(taskNodeInfo, processInfo, pkValue, piid, executeTaskName, taskNames, forkTaskNames, currentUser);
						taskNode.setDescription(html);
						taskNode.getChildren().add(forkNode);
					}
					userList = new ArrayList<>();
				}
				taskNode.setFieldCodes(taskUserCount + "");
				taskTrees.add(taskNode);
			}
		}
		if (onlyUser) {
			return userList;
		}
		return taskTrees;
	}

	private static String quoteSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public List<JSONTreeNode> getTaskRejectAssgineTree(String pkValue, String pdid, String piid,
													   String rejectTaskNames, EndUser doUser) {
		List<JSONTreeNode> taskTrees = new ArrayList<>();
		ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
		List<HistoryActivityInstance> historyLogs = wfHistoryManager.getTaskHistoryLog(piid);
		for (String rejectTaskName : rejectTaskNames.split(",")) {
			TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(rejectTaskName);
			JSONTreeNode taskNode = buildTreeNode(rejectTaskName, taskNodeInfo.getLabel(), taskNodeInfo.getName(), taskNodeInfo.getType(), taskNodeInfo.getType(), "");
			taskNode.setNodeType(taskNodeInfo.getType());
			String rejectAssignee = wfHistoryManager.buildRejectInfo(historyLogs, rejectTaskName).getRejectAssignee();
			JSONTreeNode userTypeNode = buildTreeNode("USER", "人员", "USER", "USERTYPE", "USERTYPE", "jeicon jeicon-khgl-pc");
			List<DynaBean> users = userManager.getUserByIds(rejectAssignee);
			for (DynaBean user : users) {
				JSONTreeNode userNode = new JSONTreeNode();
				userNode.setId(userTypeNode.getId() + "_" + user.getStr("USERID"));
				userNode.setText(user.getStr("USERNAME"));
				userNode.setDisabled("0");
				userNode.setIconCls(user.getStr("ICONCLS"));
				userNode.setCode(user.getStr("USERCODE"));
				userNode.setNodeInfo(user.getStr("USERID"));
				userNode.setNodeInfoType("ENDUSER");
				userNode.setParent(userTypeNode.getId());
				userTypeNode.getChildren().add(userNode);
			}
			taskNode.getChildren().add(userTypeNode);
			taskNode.setFieldCodes(userTypeNode.getChildren().size() + "");
			taskTrees.add(taskNode);
		}
		return taskTrees;
	}
}
