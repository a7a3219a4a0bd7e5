package com.je.upgrade.service;
import com.je.core.constants.doc.JEFileType;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import com.je.table.service.TableManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private DocumentManager documentManager;
	@Autowired
	private TableManager tableManager;
	@Autowired
	private JeFileManager jeFileManager;

	private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

	/**
	 * Writes function definitions, their resources, attachments and ancestor nodes under funcInfo,
	 * then hands the tables and views they use to packageTables. Throws if a code is unknown or a
	 * path names a missing node.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void packageFuncInfo(DynaBean dynaBean, String funcCodes, String fzTableCodes, String upgradeTemPath,String upView) {

		Set<String> haveSystemIds = new HashSet<String>();
		Set<String> tableCodes = new HashSet<String>();

		// Index-aligned with funcInfos: the SY_PARENT of the function at the same position.
		List<String> haveFuncIds = new ArrayList<String>();
		List<String> funcIds = new ArrayList<String>();

		List<DynaBean> subSystems = new ArrayList<DynaBean>();
		List<DynaBean> funcInfos = new ArrayList<DynaBean>();
		List<DynaBean> tables = new ArrayList<DynaBean>();
		List<DynaBean> views = new ArrayList<DynaBean>();

		if (StringUtil.isNotEmpty(funcCodes)) {
			for (String funcCode : funcCodes.split(",")) {
				// Single quotes are doubled so the code stays one SQL literal; only FUNCFIELD and
				// FUNC nodes match.
				DynaBean funcInfo = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE='" + funcCode.replace("'", "''")
						+ "' AND FUNCINFO_NODEINFOTYPE IN ('FUNCFIELD','FUNC')");
				//功能获取子系统
				if (funcInfo == null) {
					throw new PlatformException("功能【" + funcCode + "】未找到，请查看该功能是否存在!!",
							PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_FUNCINFO_ERROR, new Object[] { funcCode });
				}
				String path = funcInfo.getStr("SY_PATH");
				for (String id : path.split("/")) {
					if (StringUtil.isEmpty(id) || "ROOT".equalsIgnoreCase(id)) {
						continue;
					}
					// The function's own id ends its path; only its ancestors are looked at.
					if (funcInfo.getPkValue().equals(id)) {// 就是功能
						continue;
					}
					DynaBean subSystem = serviceTemplate.selectOne("JE_CORE_FUNCINFO",
							" AND JE_CORE_FUNCINFO_ID='" + id + "'");
					if (subSystem == null) {
						throw new PlatformException("功能【" + funcInfo.getStr("FUNCINFO_FUNCNAME")
								+ "】路径有问题，请查看该功能路径问题!", PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_FUNCINFO_ERROR,
								new Object[] { id, path, funcInfo });
					}
					String funcType = subSystem.getStr("FUNCINFO_NODEINFOTYPE");
					// Function-type ancestors are skipped; only the remaining ancestor nodes go to
					// subSystem.json, each once even when shared by several functions.
					if ("FUNCFIELD".equals(funcType) || "FUNC".equals(funcType)) {
						continue;
					}

					if (haveSystemIds.contains(subSystem.getPkValue())) {
						continue;
					}
					// For CORE packages the creation time is overwritten with a fixed value before
					// subSystem.json is written, so the export carries that value.
					if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
						subSystem.set("SY_CREATETIME", "2019-07-20 12:04:36");
					}
					subSystems.add(subSystem);
					haveSystemIds.add(subSystem.getPkValue());
				}
				// funcInfos and haveFuncIds are index-aligned; haveFuncIds holds each function's
				// SY_PARENT. If this function is the parent of one already collected, it is
				// inserted at that position so it comes first. Example: C (parent P) then P gives
				// [P, C].
				if (haveFuncIds.contains(funcInfo.getPkValue())) {
					funcInfos.add(haveFuncIds.indexOf(funcInfo.getPkValue()), funcInfo);
					haveFuncIds.add(haveFuncIds.indexOf(funcInfo.getPkValue()), funcInfo.getStr("SY_PARENT"));
				} else {
					funcInfos.add(funcInfo);
					haveFuncIds.add(funcInfo.getStr("SY_PARENT"));
				}
				funcIds.add(funcInfo.getPkValue());
			}
		}
		for (DynaBean funcInfo : funcInfos) {
			String funcCode = funcInfo.getStr("FUNCINFO_FUNCCODE");
			String funcType = funcInfo.getStr("FUNCINFO_FUNCTYPE");

			jeFileManager.createFolder(upgradeTemPath + "/funcInfo/" + funcCode, JEFileType.PLATFORM);
			List<DynaBean> resourceColumns = serviceTemplate.selectList("JE_CORE_RESOURCECOLUMN",
					" AND RESOURCECOLUMN_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/columns.json",
					jsonBuilder.buildListPageJson(new Long(resourceColumns.size()), resourceColumns, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceFields = serviceTemplate.selectList("JE_CORE_RESOURCEFIELD",
					" AND RESOURCEFIELD_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/fields.json",
					jsonBuilder.buildListPageJson(new Long(resourceFields.size()), resourceFields, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceButtons = serviceTemplate.selectList("JE_CORE_RESOURCEBUTTON",
					" AND RESOURCEBUTTON_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/buttons.json",
					jsonBuilder.buildListPageJson(new Long(resourceButtons.size()), resourceButtons, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceQuerys = serviceTemplate.selectList("JE_CORE_QUERYSTRATEGY",
					" AND QUERYSTRATEGY_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/querys.json",
					jsonBuilder.buildListPageJson(new Long(resourceQuerys.size()), resourceQuerys, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceGroupQuerys = serviceTemplate.selectList("JE_CORE_GROUPQUERY",
					" AND GROUPQUERY_GNID='" + funcInfo.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/groupquerys.json",
					jsonBuilder.buildListPageJson(new Long(resourceGroupQuerys.size()), resourceGroupQuerys, false),
					"UTF-8", JEFileType.PLATFORM);

			List<DynaBean> resourceFuncPerms = serviceTemplate.selectList("JE_SAAS_FUNCPERM",
					"AND JE_CORE_FUNCINFO_ID='" + funcInfo.getPkValue() + "' AND SY_ZHID='FUNC'");
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/funcperms.json",
					jsonBuilder.buildListPageJson(new Long(resourceFuncPerms.size()), resourceFuncPerms, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> resourceChildrens = serviceTemplate.selectList("JE_CORE_FUNCRELATION",
					" AND FUNCRELATION_FUNCINFO_ID='" + funcInfo.getPkValue() + "'");
			for (DynaBean children : resourceChildrens) {
				List<DynaBean> childrenFields = serviceTemplate.selectList("JE_CORE_ASSOCIATIONFIELD",
						" AND ASSOCIATIONFIELD_FUNCRELAT_ID='" + children.getPkValue() + "'");
				List<HashMap> childrenFieldValues = new ArrayList<HashMap>();
				for(DynaBean childrenField : childrenFields) {
					childrenFieldValues.add(childrenField.getValues());
				}
				children.set("fields",childrenFieldValues);
			}
			jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + funcCode + "/children.json",//添加属性字段值
					jsonBuilder.buildListPageJson(new Long(resourceChildrens.size()), resourceChildrens, false),
					"UTF-8", JEFileType.PLATFORM);

			// Each table code is packaged once; sql and procedure functions have no table to
			// package.
			if (tableCodes.contains(funcInfo.getStr("FUNCINFO_TABLENAME"))) {
				//已经有了
			} else if (ArrayUtils.contains(new String[] { "sql", "iditprocedure", "procedure" }, funcType)) {
				//不需要存储表信息啊

			} else {

				// MODULE rows are excluded here; modules are gathered from table paths in
				// packageTables.
				DynaBean resourceTable = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE",
						" AND RESOURCETABLE_TABLECODE='" + funcInfo.getStr("FUNCINFO_TABLENAME")
								+ "' AND RESOURCETABLE_TYPE!='MODULE'");
				if (resourceTable != null) {
					// Views are kept apart and appended after all tables, so they follow the
					// tables they may read.
					if ("VIEW".equals(resourceTable.getStr("RESOURCETABLE_TYPE"))) {
						views.add(resourceTable);
						tableCodes.add(funcInfo.getStr("FUNCINFO_TABLENAME"));
					} else {
						tables.add(resourceTable);
						tableCodes.add(funcInfo.getStr("FUNCINFO_TABLENAME"));
					}
				}

			}
			// Set after the per-function files but before funcInfo.json is written, so only
			// funcInfo.json carries the fixed time; keep it ahead of that write.
			if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
				funcInfo.set("SY_CREATETIME", "2019-07-20 12:04:36");
			}
		}

		// Attachments of the collected functions, matched by primary key.
		List<DynaBean> documents = documentManager.getDocInfoList(" AND DOCUMENT_TABLECODE='JE_CORE_FUNCINFO' "
				+ "AND DOCUMENT_FUNCCODE='JE_CORE_FUNCINFO' AND DOCUMENT_FIELDCODE='formUploadFiles' AND DOCUMENT_TYPE='OTHER' AND DOCUMENT_PKVALUE IN ("
				+ StringUtil.buildArrayToString(ArrayUtils.getArray(funcIds)) + ")", "JE_CORE_FUNCINFO");
		// The files folder is created only when there are attachments; documents.json is always
		// written, with a count of 0 when empty.
		if (documents.size() > 0) {
			jeFileManager.createFolder(upgradeTemPath + "/funcInfo/files", JEFileType.PLATFORM);
		}
		for (DynaBean document : documents) {
			String filePath = document.getStr("DOCUMENT_ADDRESS");
			// DOCUMENT_ADDRESS is appended as-is, so the copy keeps the document's own relative
			// path under files.
			this.jeFileManager.copyFile(document, upgradeTemPath + "/funcInfo/files" + filePath, JEFileType.PLATFORM);
		}
		jeFileManager.createFile(upgradeTemPath + "/funcInfo/" + "documents.json",
				jsonBuilder.buildListPageJson(new Long(documents.size()), documents, false), "UTF-8",
				JEFileType.PLATFORM);

		// Extra tables named by the caller; codes already collected are skipped and codes with no
		// matching non-MODULE row are ignored.
		if (StringUtil.isNotEmpty(fzTableCodes)) {
			for (String fzTableCode : fzTableCodes.split(",")) {
				if (tableCodes.contains(fzTableCode)) {
					//已经有了
				} else {
					DynaBean resourceTable = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE",
							" AND RESOURCETABLE_TABLECODE='" + fzTableCode.replace("'", "''") + "' AND RESOURCETABLE_TYPE!='MODULE'");
					if (resourceTable != null) {
						if ("VIEW".equals(resourceTable.getStr("RESOURCETABLE_TYPE"))) {
							views.add(resourceTable);
							tableCodes.add(fzTableCode);
						} else {
							tables.add(resourceTable);
							tableCodes.add(fzTableCode);
						}
					}
				}
			}
		}

		jeFileManager.createFile(upgradeTemPath + "/funcInfo/funcInfo.json",
				jsonBuilder.buildListPageJson(new Long(funcInfos.size()), funcInfos, false), "UTF-8",
				JEFileType.PLATFORM);
		jeFileManager.createFile(upgradeTemPath + "/funcInfo/subSystem.json",
				jsonBuilder.buildListPageJson(new Long(subSystems.size()), subSystems, false), "UTF-8",
				JEFileType.PLATFORM);
		packageTables(dynaBean, tables, views, upgradeTemPath,upView);

	}

	/**
	 * Writes modules, tables (parents ordered before children, then views) and each table's
	 * columns, keys and indexes under tables.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public void packageTables(DynaBean dynaBean, List<DynaBean> tables, List<DynaBean> views, String upgradeTemPath,String upView) {

		Set<String> haveModuleIds = new HashSet<String>();

		// Kept index-aligned with resultTables: the parent codes and own code of the table at the
		// same position. Every insert or remove must touch all three lists together.
		List<String> haveTableCodes = new ArrayList<String>();
		List<String> haveSelfTableCodes = new ArrayList<String>();

		List<DynaBean> modules = new ArrayList<DynaBean>();
		List<DynaBean> resultTables = new ArrayList<DynaBean>();

		for (DynaBean table : tables) {
			String path = table.getStr("SY_PATH");
			for (String id : path.split("/")) {
				if (StringUtil.isEmpty(id) || "ROOT".equalsIgnoreCase(id)) {
					continue;
				}
				if (table.getPkValue().equals(id)) {// 就是资源表
					continue;
				}
				// Each path segment is looked up by primary key; a missing one aborts the package.
				// Only MODULE ancestors are kept, each once.
				DynaBean module = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", id);
				if (module == null) {
					throw new PlatformException("资源表【" + table.getStr("RESOURCETABLE_TABLENAME") + "】路径有问题，请查看该表路径问题!",
							PlatformExceptionEnum.JE_SYS_UPGRADE_PACKAGE_TABLE_ERROR,
							new Object[] { table, path, id });
				}
				String tableType = module.getStr("RESOURCETABLE_TYPE");
				if ("MODULE".equals(tableType) && !haveModuleIds.contains(module.getPkValue())) {
					if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
						module.set("SY_CREATETIME", "2019-07-20 12:04:36");
					}
					modules.add(module);
					haveModuleIds.add(module.getPkValue());
				}
			}
			// Places this table before the first already-placed table that lists it among its
			// parent codes, so a parent usually precedes its child. Example: child C with parent P
			// placed first, then P arrives and is inserted at C's index, giving [P, C].
			Boolean flag = false;
			Integer addIndex = 0;
			for(int i = 0; i < haveTableCodes.size(); i++) {
				String parentTableCodes = haveTableCodes.get(i);
				if(StringUtil.isEmpty(parentTableCodes)) {
					continue;
				}
				for(String parentTableCode : parentTableCodes.split(",")) {
					if (table.getStr("RESOURCETABLE_TABLECODE").equals(parentTableCode)) {
						flag = true;
						break;
					}
				}
				if(flag == false) {
					continue;
				}
				addIndex = i;
				break;
			}
			if(flag) {
				resultTables.add(addIndex,table);
				haveTableCodes.add(addIndex,table.getStr("RESOURCETABLE_PARENTTABLECODES"));
				haveSelfTableCodes.add(addIndex,table.getStr("RESOURCETABLE_TABLECODE"));
			}else {
				resultTables.add(table);
				haveTableCodes.add(table.getStr("RESOURCETABLE_PARENTTABLECODES"));
				haveSelfTableCodes.add(table.getStr("RESOURCETABLE_TABLECODE"));
			}
		}

		// Moves any parent table that sits after its child to just before it. Example: [A, B]
		// where A lists B as parent: B is inserted at 0 giving [B, A, B], the old B at index 2 is
		// removed giving [B, A], and i-- re-checks position 0. A parent code not in the list gives
		// -1 and is ignored.
		for(int i = 0 ; i < resultTables.size() ; i++) {
			DynaBean table = resultTables.get(i);
			String parentCodes = table.getStr("RESOURCETABLE_PARENTTABLECODES");
			for(String parentCode : parentCodes.split(",")) {
				int parentIndex = haveSelfTableCodes.indexOf(parentCode);
				if(parentIndex > i) {
					//移动父级到子级的前面
					DynaBean parent = resultTables.get(parentIndex);
					resultTables.add(i, parent);
					haveSelfTableCodes.add(i,parentCode);
					//先删父级再删子级
					resultTables.remove(parentIndex+1);
					haveSelfTableCodes.remove(parentIndex+1);
					// Re-checks the same index, because the parent now placed there may itself
					// have parents further down the list.
					i--;
				}
			}
		}

		// Views are added after ordering, so they never take part in the parent reordering.
		resultTables.addAll(views);
		for (DynaBean table : resultTables) {
			String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
			jeFileManager.createFolder(upgradeTemPath + "/tables/" + tableCode, JEFileType.PLATFORM);

			List<DynaBean> tableColumns = serviceTemplate.selectList("JE_CORE_TABLECOLUMN",
					" AND TABLECOLUMN_RESOURCETABLE_ID='" + table.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/columns.json",
					jsonBuilder.buildListPageJson(new Long(tableColumns.size()), tableColumns, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> tableKeys = serviceTemplate.selectList("JE_CORE_TABLEKEY",
					" AND TABLEKEY_RESOURCETABLE_ID='" + table.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/keys.json",
					jsonBuilder.buildListPageJson(new Long(tableKeys.size()), tableKeys, false), "UTF-8",
					JEFileType.PLATFORM);

			List<DynaBean> tableIndexs = serviceTemplate.selectList("JE_CORE_TABLEINDEX",
					" AND TABLEINDEX_RESOURCETABLE_ID='" + table.getPkValue() + "'");
			jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/indexs.json",
					jsonBuilder.buildListPageJson(new Long(tableIndexs.size()), tableIndexs, false), "UTF-8",
					JEFileType.PLATFORM);

			// View SQL is written only when upView is "1" and the SQL is non-empty; the file name
			// carries the database name, so each database type gets its own file.
			if ("VIEW".equals(table.getStr("RESOURCETABLE_TYPE"))&&"1".equals(upView)) {
				String createSql = tableManager.getViewCreateSql(tableCode);
				if(StringUtil.isNotEmpty(createSql)) {
					jeFileManager.createFile(upgradeTemPath + "/tables/" + tableCode + "/view_" + PCDaoTemplateImpl.DBNAME + ".json", createSql, "UTF-8",
							JEFileType.PLATFORM);
				}
			}
			// Set after this table's child files but before tables.json, so only tables.json
			// carries the fixed time.
			if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
				table.set("SY_CREATETIME", "2019-07-20 12:04:36");
			}
		}
		jeFileManager.createFile(upgradeTemPath + "/tables/modules.json",
				jsonBuilder.buildListPageJson(new Long(modules.size()), modules, false), "UTF-8",
				JEFileType.PLATFORM);
		jeFileManager.createFile(upgradeTemPath + "/tables/tables.json",
				jsonBuilder.buildListPageJson(new Long(resultTables.size()), resultTables, false), "UTF-8",
				JEFileType.PLATFORM);
	}

	/**
	 * Writes the listed process definitions to process/process.json.
	 */
	@SuppressWarnings("rawtypes")
	public void packageProcess(DynaBean dynaBean, String processIds, String upgradeTemPath) {
		// Quotes in each id are doubled before the ids are joined into the IN list.
		String[] processIdArray = processIds.split(",");
		for (int i = 0; i < processIdArray.length; i++) {
			processIdArray[i] = processIdArray[i].replace("'", "''");
		}
		List<DynaBean> processes = serviceTemplate.selectList("JE_CORE_PROCESSINFO",
				" AND JE_CORE_PROCESSINFO_ID IN (" + StringUtil.buildArrayToString(processIdArray) + ")");
		for (DynaBean process : processes) {
			if("CORE".equalsIgnoreCase(dynaBean.getStr("UPPACKAGE_TYPE"))){
				process.set("SY_CREATETIME", "2019-07-20 12:04:36");
			}
		}

		jeFileManager.createFile(upgradeTemPath + "/process/process.json",
				jsonBuilder.buildListPageJson(new Long(processes.size()), processes, false), "UTF-8",
				JEFileType.PLATFORM);
	}

}
