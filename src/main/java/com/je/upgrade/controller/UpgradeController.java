/*
 * Spring MVC controller under /je/upgrade that saves, packages, imports and applies upgrade
 * packages, and records upgrade tags. Packaging loads a JE_CORE_UPPACKAGE row, has UpgradeManager
 * pack it, persists it and then tags it. Importing parses an uploaded zip into a new
 * JE_CORE_UPHISTORY row. Applying runs UpgradeManager.upgrade, redeploys listed workflows through
 * doUpgradeProcess and marks the row upgraded; for CORE packages it also writes the version and
 * reloads system configuration. doUpdageNews chains download, import and apply for each package a
 * remote server lists, pushing start, run and end progress messages to the current user through
 * DwrManager.
 */
package com.je.upgrade.controller;

import com.je.config.service.SysConfigManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DwrManager;
import com.je.rbac.model.EndUser;
import com.je.staticize.service.StaticizeManager;
import com.je.upgrade.service.UpgradeManager;
import com.je.wf.service.WfDeploymentManager;

import java.awt.AWTException;
import java.awt.Robot;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 升级包管理
 * 
 */
@Controller
@RequestMapping("/je/upgrade")
public class UpgradeController extends AbstractDynaController {

	@Autowired
	private UpgradeManager upgradeManager;
	@Autowired
	private DwrManager dwrManager;
	/**
	 * Used after a CORE upgrade to write the new version and reload the system config variables.
	 */
	@Autowired
	private SysConfigManager sysConfigManager;
	/**
	 * Deploys the workflow beans found under _NODEPLOYWF_ in doUpgradeProcess.
	 */
	@Autowired
	private WfDeploymentManager wfDeploymentManager;
	/**
	 * Clears cached pages of the functions bound to each workflow that doUpgradeProcess deploys.
	 */
	@Autowired
	private StaticizeManager staticizeManager;

	@Override
	@RequestMapping(value = "/doSave", method = RequestMethod.POST)
	@ResponseBody
	public void doSave(MethodArgument methodArgument) {
		DynaBean dynaBean = methodArgument.getDynaBean();
		// Creation fields are filled before the save so the stored row carries them; the saved
		// bean is returned as JSON.
		serviceTemplate.buildModelCreateInfo(dynaBean);
		dynaBean = this.dynaBeanTemplate.doSave(dynaBean);
		String strData = jsonBuilder.toJson(dynaBean);
		toWrite(jsonBuilder.returnSuccessJson(strData), methodArgument.getRequest(), methodArgument.getResponse());
	}

	@RequestMapping(value = "/doPackage", method = RequestMethod.POST)
	@ResponseBody
	public void doPackage(MethodArgument methodArgument) {
		String pkValue = methodArgument.getPkValue();
		try {
			// The row is packed, persisted, and only then tagged, so doPackageTag receives the
			// bean as returned by the update.
			DynaBean upgrade = serviceTemplate.selectOneByPk("JE_CORE_UPPACKAGE", pkValue);
			upgradeManager.doPackage(upgrade);
			upgrade = serviceTemplate.update(upgrade);
			upgradeManager.doPackageTag(upgrade);
			String strData = jsonBuilder.toJson(upgrade);
			toWrite(jsonBuilder.returnSuccessJson(strData), methodArgument.getRequest(), methodArgument.getResponse());
		} catch (Exception e) {
			// A PlatformException is rethrown as is so its own code and message reach the caller;
			// any other error is wrapped with the primary key as its argument.
			if (e instanceof PlatformException) {
				throw e;
			}
			throw new PlatformException("升级功能打包异常!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_ERROR, new Object[] { pkValue }, e);
		}
	}

	@RequestMapping(value = "/implUpgradeFile", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void implUpgradeFile(MethodArgument methodArgument) {
		DynaBean dynaBean = methodArgument.getDynaBean();
		String zipPathStr = dynaBean.getStr("UPHISTORY_ZIPPATH");
		if (StringUtil.isNotEmpty(zipPathStr)) {
			String zipPath = zipPathStr.split("\\*")[1];
			DynaBean upgrade = upgradeManager.parseUpgradeZip(zipPath, dynaBean.getStr("UPHISTORY_TYPE"));
			// The document info and the full "name*path" value are copied onto the parsed bean so
			// the inserted history row keeps the uploaded file reference.
			upgrade.set("$DOC_INFO$", dynaBean.get("$DOC_INFO$"));
			upgrade.set("UPHISTORY_ZIPPATH", zipPathStr);
			upgrade = serviceTemplate.insert(upgrade);
			toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(upgrade)), methodArgument.getRequest(), methodArgument.getResponse());
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"上传文件出错!\""), methodArgument.getRequest(), methodArgument.getResponse());
		}
	}

	@RequestMapping(value = "/doUpgrade", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void doUpgrade(MethodArgument methodArgument) {
		String pkValue = methodArgument.getPkValue();
		DynaBean upgrade = serviceTemplate.selectOneByPk("JE_CORE_UPHISTORY", pkValue);
		if (upgrade != null) {
			// Marks the bean with its table code before it is handed to the upgrade and the later
			// update.
			upgrade.set("$TABLE_CODE$", "JE_CORE_UPHISTORY");
			Boolean upgradeFlag = upgradeManager.upgrade(upgrade);
			// Workflow deployment runs whether or not the upgrade reported success.
			doUpgradeProcess(upgrade);
			// Only a successful upgrade is flagged "1" with a timestamp, but the row is written
			// back in either case.
			if (upgradeFlag) {
				upgrade.set("UPHISTORY_UPGRADE", "1");
				upgrade.set("UPHISTORY_SJSJ", DateUtils.formatDateTime(new Date()));
			}
			upgrade = serviceTemplate.update(upgrade);
			logger.info("【" + upgrade.getStr("UPHISTORY_BM") + upgrade.getStr("UPHISTORY_BB") + "】升级包升级完毕!");
			if ("CORE".equals(upgrade.getStr("UPHISTORY_TYPE"))) {
				sysConfigManager.doWriteJepfVersion(upgrade.getStr("UPHISTORY_BB"));
				sysConfigManager.doLoadSysConfigVariables();
			}
			// When UPHISTORY_ZQFW is "1" the reply is a failure telling the user to restart before
			// the next package, even though the upgrade has already been saved.
			if ("1".equals(upgrade.getStr("UPHISTORY_ZQFW"))) {
				toWrite(jsonBuilder.returnFailureJson("\"该升级需重新启动服务才能生效，请重启后再升级后续包!\""), methodArgument.getRequest(), methodArgument.getResponse());
			} else {
				toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(upgrade)), methodArgument.getRequest(), methodArgument.getResponse());
			}
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"升级记录未找到!\""), methodArgument.getRequest(), methodArgument.getResponse());
		}
	}

	@RequestMapping(value = "/doDeployWf", method = RequestMethod.POST)
	@ResponseBody
	public void doDeployWf(MethodArgument methodArgument) {
		HttpServletRequest request = methodArgument.getRequest();
		upgradeManager.doDeployProcess(request);
		// Replies success whenever doDeployProcess returns without throwing.
		toWrite(jsonBuilder.returnSuccessJson("\"流程重新部署成功!\""), methodArgument.getRequest(), methodArgument.getResponse());
	}

	@RequestMapping(value = "/getLastVersion", method = RequestMethod.POST)
	@ResponseBody
	public void getLastVersion(MethodArgument methodArgument) {
		String version = "";
		// An aggregate without GROUP BY yields one row, so version becomes the highest CORE
		// UPHISTORY_BB; if that value is null, concatenation produces the text "null".
		List<Map> maxVersions = pcServiceTemplate.queryMapBySql("select Max(UPHISTORY_BB) VERSION from JE_CORE_UPHISTORY where  UPHISTORY_TYPE='CORE'");
		if (maxVersions.size() == 1) {
			version = maxVersions.get(0).get("VERSION") + "";
		}
		JSONObject returnObj = new JSONObject();
		returnObj.put("version", version);
		toWrite(returnObj.toString(), methodArgument.getRequest(), methodArgument.getResponse());
	}

	@RequestMapping(value = "/doUpdageNews", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void doUpdageNews(MethodArgument methodArgument) {
		HttpServletRequest request = methodArgument.getRequest();
		String baseUrl = "http://www.upgrade-server.example";
		String version = "";
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		List<Map> maxVersions = pcServiceTemplate.queryMapBySql("select Max(UPHISTORY_BB) VERSION from JE_CORE_UPHISTORY where  UPHISTORY_TYPE='CORE'");
		if (maxVersions.size() == 1) {
			version = maxVersions.get(0).get("VERSION") + "";
		}
		// Sends the current CORE version to the remote loadUpgrade action; an empty reply means
		// nothing newer exists.
		String packageStr = JavaAjaxUtil.sendPost(baseUrl + "/saas/systemInfoAction!loadUpgrade.action", "version=" + version + "&phone=1&type=JEPLUS", request);
		if (StringUtil.isEmpty(packageStr)) {
			toWrite(jsonBuilder.returnFailureJson("\"已是最新版本,无须升级!\""), methodArgument.getRequest(), methodArgument.getResponse());
			return;
		}
		JSONArray arrays = JSONArray.fromObject(packageStr);
		if (arrays != null && arrays.size() > 0) {
			// CORE history rows that were imported but never applied are removed before the new
			// packages are inserted.
			pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_UPHISTORY WHERE UPHISTORY_UPGRADE='0' and UPHISTORY_TYPE='CORE'");
			// 发送升级开始信息
			JSONObject contentObj = new JSONObject();
			// The start message has the total count and index 0; each later run message carries a
			// 1-based index plus type "download" or "upgrade", so three packages report indices 1
			// to 3.
			contentObj.put("count", arrays.size());
			contentObj.put("index", 0);
			dwrManager.sendMsg(currentUser.getUserId(), "start", contentObj.toString(), "JE.updateUpgradeProcess", "", false);
			Integer i = 0;
			// Entries whose UPPACKAGE_B is empty are skipped but still count toward the total sent
			// to the client.
			while (i < arrays.size()) {
				JSONObject objs = arrays.getJSONObject(i);
				String address = objs.getString("UPPACKAGE_B");
				if (!StringUtil.isEmpty(address)) {
					// The file type is the text after the last dot, e.g. "/f/p1.zip" gives "zip";
					// with no dot lastIndexOf is -1 and the whole address is used.
					String fileType = address.substring(address.lastIndexOf(".") + 1);
					// A fresh UUID name keeps each download from overwriting another.
					String filePath = "/JE/data/upload/upgrade/" + JEUUID.uuid() + "." + fileType;
					contentObj.put("count", arrays.size());
					contentObj.put("index", i + 1);
					contentObj.put("type", "download");
					dwrManager.sendMsg(currentUser.getUserId(), "run", contentObj.toString(), "JE.updateUpgradeProcess", "", false);
					jeFileManager.downloadFile(baseUrl + address, filePath, JEFileType.PLATFORM);
					try {
						// Waits ten seconds after the download before reading the file; on
						// interruption the thread's interrupt flag is restored and the URL, path
						// and entry go into the raised exception.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new PlatformException("批量升级延迟报错", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADEBATCH_DELOY_ERROR, new Object[] { baseUrl + address, filePath, objs }, e);
					}
					File file = jeFileManager.readFile(filePath, JEFileType.PLATFORM);
					DynaBean upgrade = upgradeManager.parseUpgradeZip(filePath, "CORE");
					// The document is linked to the new history id and stored as a one-item
					// $DOC_INFO$ list, with the zip path in the same "name*path" form
					// implUpgradeFile reads.
					DynaBean document = upgradeManager.buildDocument(upgrade.getStr("FILENAME"), filePath, file, upgrade.getStr("JE_CORE_UPHISTORY_ID"));
					List<DynaBean> docs = new ArrayList<DynaBean>();
					docs.add(document);
					upgrade.set("$DOC_INFO$", docs);
					upgrade.set("UPHISTORY_ZIPPATH", upgrade.getStr("FILENAME") + "*" + filePath);
					upgrade = serviceTemplate.insert(upgrade);
					// 执行升级操作
					upgrade.set("$DOC_INFO$", null);
					upgrade.set("DOSEND", "0");
					contentObj.put("count", arrays.size());
					contentObj.put("index", i + 1);
					contentObj.put("type", "upgrade");
					dwrManager.sendMsg(currentUser.getUserId(), "run", contentObj.toString(), "JE.updateUpgradeProcess", "", false);
					// Unlike doUpgrade, the history row is updated only when the upgrade succeeds.
					Boolean upgradeFlag = upgradeManager.upgrade(upgrade);
					doUpgradeProcess(upgrade);
					if (upgradeFlag) {
						upgrade.set("UPHISTORY_UPGRADE", "1");
						upgrade.set("UPHISTORY_SJSJ", DateUtils.formatDateTime(new Date()));
						upgrade = serviceTemplate.update(upgrade);
						System.out.println("【" + upgrade.getStr("UPHISTORY_BM") + "】升级包升级完毕!");
						if ("CORE".equals(upgrade.getStr("UPHISTORY_TYPE"))) {
							sysConfigManager.doWriteJepfVersion(upgrade.getStr("UPHISTORY_BB"));
							sysConfigManager.doLoadSysConfigVariables();
						}
						// A package needing a restart stops the loop: an end message is sent and a
						// failure reply returned, leaving later packages unapplied.
						if ("1".equals(upgrade.getStr("UPHISTORY_ZQFW"))) {
							// 发送升级结束信息
							dwrManager.sendMsg(currentUser.getUserId(), "end", contentObj.toString(), "JE.updateUpgradeProcess", "", false);
							toWrite(jsonBuilder.returnFailureJson("\"该升级需重新启动服务才能生效，请重启后再升级后续包!\""), methodArgument.getRequest(), methodArgument.getResponse());
							return;
						}
					} else {
						// 发送升级结束信息
						dwrManager.sendMsg(currentUser.getUserId(), "end", contentObj.toString(), "JE.updateUpgradeProcess", "", false);
						toWrite(jsonBuilder.returnFailureJson("\"升级包升级失败!\""), methodArgument.getRequest(), methodArgument.getResponse());
						return;
					}
				}
				i++;
			}
			// 发送升级结束信息
			dwrManager.sendMsg(currentUser.getUserId(), "end", contentObj.toString(), "JE.updateUpgradeProcess", "", false);
			toWrite(jsonBuilder.returnSuccessJson("\"升级成功!\""), methodArgument.getRequest(), methodArgument.getResponse());
		} else {
			toWrite(jsonBuilder.returnFailureJson("\"已是最新版本,无须升级!\""), methodArgument.getRequest(), methodArgument.getResponse());
		}
	}

	@RequestMapping(value = "/buildBatchInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void buildBatchInfo(MethodArgument methodArgument) {
		String ids = methodArgument.getIds();
		// The ids are escaped, split on commas and joined by buildArrayToString into the IN list.
		List<DynaBean> lists = serviceTemplate.selectList("JE_CORE_UPPACKAGE", " AND JE_CORE_UPPACKAGE_ID IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(",")) + ")");
		DynaBean dynaBean = upgradeManager.buildBatchInfo(lists);
		// The combined bean records the source package ids so the batch can be traced back to
		// them.
		dynaBean.set("UPPACKAGE_FBIDS", ids);
		toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(dynaBean)), methodArgument.getRequest(), methodArgument.getResponse());
	}

	@RequestMapping(value = "/getFuncDicInfo", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void getFuncDicInfo(MethodArgument methodArgument) {
		HttpServletRequest request = methodArgument.getRequest();
		List<DynaBean> dics = new ArrayList<DynaBean>();
		String funcCodes = request.getParameter("funcCodes");
		// With no funcCodes the reply is an empty page with total 0.
		if (StringUtil.isNotEmpty(funcCodes)) {
			dics = upgradeManager.getFuncDics(funcCodes);
		}
		toWrite(jsonBuilder.buildListPageJson(new Long(dics.size()), dics, false), methodArgument.getRequest(), methodArgument.getResponse());
	}

	@RequestMapping(value = "/doAddUpTag", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void doAddUpTag(MethodArgument methodArgument) {
		HttpServletRequest request = methodArgument.getRequest();

		String ids = methodArgument.getIds();
		String type = methodArgument.getType();
		String nameFiled = "";
		String codeField = "";
		String idField = "";
		String tableCode = "";
		// Maps the type to its table and its name, code and id columns, e.g. "FUNC" uses
		// JE_CORE_FUNCINFO keyed by JE_CORE_FUNCINFO_ID.
		if ("DIC".equals(type)) {
			tableCode = "JE_CORE_DICTIONARY";
			nameFiled = "DICTIONARY_DDNAME";
			codeField = "DICTIONARY_DDCODE";
			idField = "JE_CORE_DICTIONARY_ID";
		} else if ("TABLE".equals(type)) {
			tableCode = "JE_CORE_RESOURCETABLE";
			nameFiled = "RESOURCETABLE_TABLENAME";
			codeField = "RESOURCETABLE_TABLECODE";
			idField = "JE_CORE_RESOURCETABLE_ID";
		} else if ("FUNC".equals(type)) {
			tableCode = "JE_CORE_FUNCINFO";
			nameFiled = "FUNCINFO_FUNCNAME";
			codeField = "FUNCINFO_FUNCCODE";
			idField = "JE_CORE_FUNCINFO_ID";
		} else if ("WF".equals(type)) {
			tableCode = "JE_CORE_PROCESSINFO";
			nameFiled = "PROCESSINFO_PROCESSNAME";
			codeField = "PROCESSINFO_PROCESSKEY";
			idField = "JE_CORE_PROCESSINFO_ID";
		} else if ("APPFUNC".equals(type)) {
			tableCode = "JE_PHONE_APP";
			nameFiled = "APP_TEXT";
			codeField = "APP_CODE";
			idField = "JE_PHONE_APP_ID";
		} else if ("APPPLUGIN".equals(type)) {
			tableCode = "JE_PHONE_PLUGIN";
			nameFiled = "PLUGIN_TEXT";
			codeField = "PLUGIN_CODE";
			idField = "JE_PHONE_PLUGIN_ID";
		} else if ("APPUPGRADE".equals(type)) {
			tableCode = "JE_PHONE_UPGRADE";
			nameFiled = "UPGRADE_REMARK";
			codeField = "UPGRADE_VERSION";
			idField = "JE_PHONE_UPGRADE_ID";
		}
		List<DynaBean> lists = serviceTemplate.selectList(tableCode, " AND " + idField + " IN (" + StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(",")) + ")");
		Integer sumNum = 0;
		for (DynaBean data : lists) {
			// A tag is added only when no tag for this key exists with SY_STATUS other than '0',
			// so a record whose tags are all status '0' gets a new one.
			long count = serviceTemplate.selectCount("JE_CORE_UPTAG", " AND UPTAG_PKVALUE='" + data.getStr(idField) + "' AND SY_STATUS!='0'");
			if (count <= 0) {
				DynaBean upTag = new DynaBean("JE_CORE_UPTAG", true);
				upTag.set("UPTAG_PKVALUE", data.getStr(idField));
				upTag.set("UPTAG_CODE", data.getStr(codeField));
				upTag.set("UPTAG_NAME", data.getStr(nameFiled));
				upTag.set("UPTAG_OTHER", "");
				upTag.set("UPTAG_TYPE", type);
				upTag.set("SY_STATUS", "1");
				serviceTemplate.buildModelCreateInfo(upTag);
				serviceTemplate.insert(upTag);
				sumNum++;
			}
		}
		// Both outcomes reply success; the message reports the count added, e.g. 2 new tags out of
		// 3 selected rows gives 2.
		if (sumNum <= 0) {
			toWrite(jsonBuilder.returnSuccessJson("\"已添加标记，无需重复添加。\""), request, methodArgument.getResponse());
		} else {
			toWrite(jsonBuilder.returnSuccessJson("\"已加入" + sumNum + "条升级标记!\""), request, methodArgument.getResponse());
		}
	}

	private void doUpgradeProcess(DynaBean upgrade) {
		// Does nothing unless the bean carries a _NODEPLOYWF_ list of workflow beans.
		if (upgrade.containsKey("_NODEPLOYWF_")) {
			List<DynaBean> noDeployWfs = (List<DynaBean>) upgrade.get("_NODEPLOYWF_");
			for (DynaBean processBean : noDeployWfs) {
				// SAVEFILE is set to "1" on each workflow bean before deployment.
				processBean.set("SAVEFILE", "1");
				processBean = wfDeploymentManager.doDeploy(processBean);
				// A null deployment result skips that workflow, so it is neither updated nor has
				// its caches cleared.
				if (processBean != null) {
					processBean.set("$TABLE_CODE$", "JE_CORE_PROCESSINFO");
					serviceTemplate.update(processBean);
				} else {
					continue;
				}
				String funcCodes = processBean.getStr("PROCESSINFO_FUNCCODE");
				String fsFuncCodes = processBean.getStr("PROCESSINFO_FSFUNCCODES");
				// Main and extra function codes are joined, e.g. "A" with "B,C" gives "A,B,C", so
				// every bound function's cache is cleared.
				if (StringUtil.isNotEmpty(fsFuncCodes)) {
					funcCodes += "," + fsFuncCodes;
				}
				// 清除所有关联功能页面缓存
				staticizeManager.clearFuncAllStatize(funcCodes, true);

			}
		}
	}
}
