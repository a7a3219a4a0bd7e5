/*
 * Manages a per-user and company document library stored as a tree in JE_SYS_DOCUMENTATION, where
 * each row carries SY_PARENT, a slash-joined SY_PATH of ids starting at ROOT, SY_PARENTPATH and
 * SY_LAYER. Uploads and new blank documents hand file content to DocumentManager, while paste,
 * pasteFunc, packageFile and copyFile create or move rows and keep those four tree columns
 * consistent. getFileMenuTree reads directory rows back into a menu tree, filtering company
 * directories by creator, inherited creator ids and visibility lists. writePackageFile rebuilds a
 * directory subtree on disk through JeFileManager and zips it. Shortcut rows in JE_SYS_FASTERDOC
 * are kept in a dense per-user SY_ORDERINDEX order by addFaster and orderFaster.
 */
package com.je.documentation.service;

import com.je.core.base.JERequestWrapper;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import com.je.rbac.model.EndUser;
import com.je.rbac.model.Role;
import com.je.rbac.model.Sentry;
import com.je.rbac.service.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Component("documentationManager")
public class DocumentationManagerImpl implements DocumentationManager{

	/**
	 * Used for raw SQL updates and for building JSONTreeNode lists and trees from table rows.
	 */
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	/**
	 * Used for DynaBean row reads, inserts and updates, and for stamping create and modify info on
	 * new rows.
	 */
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private PermissionManager permissionManager;
	@Autowired
	private JeFileManager jeFileManager;
	@Autowired
	private DocumentManager documentManager;
	
	@Override
	public void uploadFile(DynaBean dynaBean,
			Map<String, Object> requestParams, HttpServletRequest request) {
		// JERequestWrapper is located in the wrapper chain and the request it wraps is cast, so
		// this path requires a multipart upload behind that wrapper.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) (org.springframework.web.util.WebUtils.getNativeRequest(request, JERequestWrapper.class).getRequest());
		List<MultipartFile> files = multipartRequest.getFiles("DOCUMENTATION_ADDRESS");
		// Name and content-type arrays are built from the whole file list before the emptiness
		// check, and index 0 of each is paired with the first file.
		String[] fileNames=documentManager.buildFileNamesArr(files);
		String[] fileTypes=documentManager.buildFileContentTypeArr(files);
		// Only the first uploaded file in the DOCUMENTATION_ADDRESS field is saved; any further
		// files in the same field are ignored.
		if(null!=files&&0!=files.size()){
			documentManager.saveDocumentionMultipart(files.get(0), fileNames[0], dynaBean,fileTypes[0]);
		}
	}

	@Override
	public void newFile(DynaBean dynaBean,String fileName,String fileType){
		// A blank document is made by reading a template named after the requested type, for
		// example fileType "docx" reads "<newDocPath>/doc.docx" from platform storage, and saving
		// it under the caller's fileName with an empty content type.
		String newDocPath = WebUtils.getConfigVar("struts.documentation.newDocPath");
		File file=jeFileManager.readFile(newDocPath+"/doc."+fileType,JEFileType.PLATFORM);
		documentManager.saveDocumention(file, fileName, dynaBean, "");
	}

	@Override
	public void doSaveFile(DynaBean dynaBean, String filesStr) {
		// filesStr is a JSON array whose objects need "name" and "path"; each element becomes one
		// new leaf row.
		JSONArray fileArray=JSONArray.fromObject(filesStr);
		for (int i = 0; i < fileArray.size(); i++) {
			// One random UUID per element serves both as the primary key and as the last SY_PATH
			// segment, so the path stays unique per row.
			String uuid = UUID.randomUUID() + "";
			JSONObject fileObj = fileArray.getJSONObject(i);
			DynaBean doc = new DynaBean("JE_SYS_DOCUMENTATION", false);
			doc.set("$PK_CODE$", "JE_SYS_DOCUMENTATION_ID");
			// dynaBean acts as a template: the new row takes its SY_PARENT and file mode, and its
			// SY_PATH becomes the new row's parent path. Example: template SY_PATH "/ROOT/a" and
			// SY_LAYER 2 give SY_PATH "/ROOT/a/<uuid>" and SY_LAYER 3; a missing layer counts as
			// 0.
			doc.set("SY_PARENT", dynaBean.getStr("SY_PARENT"));
			doc.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + uuid);
			doc.set("SY_LAYER", dynaBean.getInt("SY_LAYER", 0) + 1);
			doc.set("SY_NODETYPE", "LEAF");
			doc.setStr("JE_SYS_DOCUMENTATION_ID", uuid);
			doc.set("SY_PARENTPATH", dynaBean.getStr("SY_PATH"));
			doc.set("SY_PATH", dynaBean.getStr("SY_PATH")
					+ "/" + uuid);
			doc.set("DOCUMENTATION_FILEMODE",
					dynaBean.getStr("DOCUMENTATION_FILEMODE"));
			String fileName=fileObj.getString("name");
			// The source path is resolved in project storage, unlike newFile which reads its
			// template from platform storage.
			File file=jeFileManager.readFile(fileObj.getString("path"), JEFileType.PROJECT);
			documentManager.saveDocumention(file, fileName, doc, doc.getStr("DOCUMENTATION_FORMAT"));
			// The row is inserted only after the file has been handed to saveDocumention together
			// with the row bean.
			serviceTemplate.insert(doc);
		}
	}

	@Override
	public JSONTreeNode getFileMenuTree(EndUser currentUser,String fileMode) {
		List<JSONTreeNode> children = new ArrayList<JSONTreeNode>();
		// Labels come from back-end variables, falling back to built-in Chinese defaults when
		// unset.
		String myfileName=WebUtils.getBackVar("MY_DOC_NAME");
		if(StringUtil.isEmpty(myfileName)){
			myfileName="我的文件库";
		}
		JSONTreeNode fileNode = TreeUtil.buildTreeNode("myfile", myfileName,
				"myfile", "SYSTEM", "DIR", "jeicon jeicon-folders","ROOT");
		fileNode.setNodePath("/ROOT");
		JSONTreeNode template = BeanUtils.getInstance().getTreeTemplate(
				"JE_SYS_DOCUMENTATION");
		QueryInfo queryInfo = new QueryInfo();
		// This filter serves USER mode: active, non-package directories created by the current
		// user. COMPANY mode replaces it entirely at the setWhereSql call below.
		queryInfo.setWhereSql(" AND DOCUMENTATION_FILEMODE='USER' AND DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='0' AND SY_STATUS='1' AND SY_CREATEUSER='"+currentUser.getUserCode()+"'");
		queryInfo.setOrderSql(" ORDER BY SY_PARENT ASC,DOCUMENTATION_TEXT ASC ");

		if ("COMPANY".equals(fileMode)) {
			String gsfileName=WebUtils.getBackVar("GS_DOC_NAME");
			if(StringUtil.isEmpty(gsfileName)){
				gsfileName="公司文件库";
			}
			fileNode.setText(gsfileName);
			StringBuffer whereSql = new StringBuffer();
			whereSql.append(" AND DOCUMENTATION_FILEMODE='COMPANY' AND DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='0' AND SY_STATUS='1'");
			if ("COMPANY".equals(fileMode) && WebUtils.isSaas()) {
				// In SaaS deployments company directories are limited to the current user's
				// tenant.
				whereSql.append(" AND SY_ZHID='" + currentUser.getZhId() + "'");
			}
			String adminIds = WebUtils.getSysVar("JE_SYS_DOCADMINID");
			// A user counts as a document admin when their id occurs as a substring of the
			// JE_SYS_DOCADMINID system variable; admins skip the visibility filter and see every
			// matching company directory.
			if (StringUtil.isNotEmpty(adminIds) && adminIds.indexOf(currentUser.getUserId()) != -1) {
			} else {
				// Each visibility condition ends with " OR"; the four fixed conditions guarantee
				// there is at least one to trim even when the user has no sentries or roles.
				whereSql.append(" AND ( SY_CREATEUSERID='" + currentUser.getUserId() + "' OR");
				whereSql.append(" DOCUMENTATION_PARENTUSERIDS LIKE '%"+ currentUser.getUserId() + "%' OR");
				whereSql.append(" DOCUMENTATION_SEEUSERIDS LIKE '%"+ currentUser.getUserId() + "%' OR");
				whereSql.append(" DOCUMENTATION_SEEDEPTIDS LIKE '%" + currentUser.getDeptId() + "%' OR");
				for (Sentry sentry : currentUser.getSentrys()) {
					whereSql.append(" DOCUMENTATION_SEESENTRYIDS LIKE '%" + sentry.getSentryId() + "%' OR");
				}
				for (Role role : currentUser.getRoles()) {
					// Only roles whose type is ROLE (any case) grant visibility through
					// DOCUMENTATION_SEEROLEIDS.
					if ("ROLE".equalsIgnoreCase(role.getRoleType())) {
						whereSql.append(" DOCUMENTATION_SEEROLEIDS LIKE '%"+role.getRoleId()+"%' OR");
					}
				}
				// Drops the final "OR", leaving its leading space, before closing the group.
				// Example: "( SY_CREATEUSERID='u1' OR … LIKE '%d1%' OR" becomes "(
				// SY_CREATEUSERID='u1' OR … LIKE '%d1%' )".
				whereSql.delete(whereSql.length() - 2, whereSql.length());
				whereSql.append(")");
			}
			queryInfo.setWhereSql(whereSql.toString());
		}
		List<JSONTreeNode> jsonTreeNodeList = pcServiceTemplate.getJsonTreeNodeList("ROOT", "JE_SYS_DOCUMENTATION", template, queryInfo);

		// A visible company directory may sit under ancestors the user cannot see, so those
		// ancestors are added to keep the tree connected. hrefTarget is used as a flag: "1" marks
		// a visible node and "0" marks an ancestor added only for the path.
		if("COMPANY".equals(fileMode)){
			Set<String> haveIds = new HashSet<String>();
			Set<String> parentIds = new HashSet<String>();
			for(JSONTreeNode node:jsonTreeNodeList){
				node.setHrefTarget("1");
				haveIds.add(node.getId());
			}
			// Ancestor ids are the segments of each node's path, excluding empty parts, ROOT and
			// ids already loaded. Example: only b is visible with path "/ROOT/a/b", so a is
			// collected.
			for(JSONTreeNode node:jsonTreeNodeList){
				String pathStr=node.getNodePath();
				if(StringUtil.isNotEmpty(pathStr)){
					for(String id:pathStr.split("/")){
						if(StringUtil.isNotEmpty(id)&&!"ROOT".equals(id)&&!haveIds.contains(id)){
							parentIds.add(id);
						}
					}
				}
			}
			if(parentIds.size()>0){
				// Ancestors are loaded by id and file mode alone, not by status or visibility, and
				// each is turned into a node carrying the same fields the tree template would
				// supply.
				List<DynaBean> parentNodes=serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND JE_SYS_DOCUMENTATION_ID IN ("+StringUtil.buildArrayToString(ArrayUtils.getArray(parentIds))+") AND DOCUMENTATION_FILEMODE='"+fileMode+"' ORDER BY SY_PARENT ASC,DOCUMENTATION_TEXT ASC ");
				for(DynaBean parentNode:parentNodes){
					JSONTreeNode newNode=TreeUtil.buildTreeNode(parentNode.getStr("JE_SYS_DOCUMENTATION_ID"), parentNode.getStr("DOCUMENTATION_TEXT"), 
							parentNode.getStr("DOCUMENTATION_CODE"), "", parentNode.getStr("DOCUMENTATION_TYPE"), 
							parentNode.getStr("DOCUMENTATION_ICONCLS"), parentNode.getStr("SY_PARENT"));
					newNode.setDescription(parentNode.getStr("DOCUMENTATION_PERMJSON"));
					newNode.setLayer(parentNode.getStr("SY_LAYER"));
					newNode.setNodePath(parentNode.getStr("SY_PATH"));
					newNode.setLeaf("LEAF".equals(parentNode.getStr("SY_NODETYPE")));
					newNode.setParentPath(parentNode.getStr("SY_PARENTPATH"));
					newNode.setBean(parentNode.getValues());
					newNode.setOrderIndex(parentNode.getStr("SY_ORDERINDEX"));
					newNode.setHrefTarget("0");
					jsonTreeNodeList.add(newNode);
				}
			}
		}
		
		// After assembly, each top-level directory is moved under the file-library node and
		// re-parented to "myfile".
		JSONTreeNode root = pcServiceTemplate.buildJSONNewTree(jsonTreeNodeList, "ROOT");
		for (JSONTreeNode dir : root.getChildren()) {
			dir.setParent("myfile");
			fileNode.getChildren().add(dir);
			// Every company node here has hrefTarget "1" or "0", so this test marks the library
			// node "0" when at least one top-level directory is only a path-only ancestor.
			if ("COMPANY".equals(fileMode)
					&& "0".endsWith(dir.getHrefTarget())) {
				fileNode.setHrefTarget("0");
			}
		}
		children.add(fileNode);

		JSONTreeNode recycleNode = TreeUtil.buildTreeNode("myrecycle", "回收站",
				"myrecycle", "SYSTEM", "SYSTEM", "jeicon jeicon-trash-o","ROOT");
		children.add(recycleNode);
		JSONTreeNode myUploadNode = TreeUtil.buildTreeNode("myupload", "最近上传",
				"myupload", "SYSTEM", "SYSTEM", "jeicon jeicon-folder-up","ROOT");
		children.add(myUploadNode);
		JSONTreeNode myDownloadNode = TreeUtil.buildTreeNode("mydownload",
				"最近下载", "mydownload", "SYSTEM", "SYSTEM",
				"jeicon jeicon-download-recently","ROOT");
		children.add(myDownloadNode);
		JSONTreeNode myOpenNode = TreeUtil.buildTreeNode("myopen", "最近打开",
				"myopen", "SYSTEM", "SYSTEM", "jeicon jeicon-folder-open","ROOT");
		children.add(myOpenNode);
		// The directory subtree now lives under fileNode, so replacing the children leaves root
		// with just the five fixed entries.
		root.setChildren(children);
		return root;
	}

	@Override
	public JSONTreeNode getFuncInfoTree() {
		// Builds the permission tree of active menu entries of types MT, MENU and PORTAL for the
		// current user's permission roles.
		List<DynaBean> targers=permissionManager.getCurrentPermRoles();
		EndUser currentUser=SecurityUserHolder.getCurrentUser();
		String includeStr=currentUser.getExcludePerms();
		QueryInfo queryInfo = new QueryInfo();
		queryInfo.setWhereSql(" AND SY_STATUS='1' AND MENU_NODEINFOTYPE IN ('MT','MENU','PORTAL')");
		Set<String> includes=null;
		// The comma-separated value from getExcludePerms becomes a set of resource ids; it stays
		// null when empty and is passed as the includes argument.
		if(StringUtil.isNotEmpty(includeStr)){
			includes=new HashSet<String>();
			for(String resId:includeStr.split(",")){
				includes.add(resId);
			}
		}
		Boolean en=false;
		JSONTreeNode allTree=permissionManager.buildPermTree("ROOT", targers, "PERM_ROLE", false, true, false, en, queryInfo, includes, null, "", true,false);
		return allTree;
	}

	@Override
	public List<DynaBean> paste(String ids, String oper, DynaBean targerDir) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		List<DynaBean> lists = new ArrayList<DynaBean>();
		// Ids are SQL-escaped and matched only against active rows created by the current user;
		// other ids are silently skipped.
		List<DynaBean> files = serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND JE_SYS_DOCUMENTATION_ID IN ("
				+ StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(",")) + ") AND SY_STATUS='1' AND SY_CREATEUSER='" + currentUser.getUserCode() + "'");
		for (DynaBean file : files) {
			// The shared list collects every row copyFile inserts or updates, including
			// descendants of copied or moved directories.
			copyFile(targerDir, file, oper, lists);
		}
		return lists;
	}

	@Override
	public List<DynaBean> pasteFunc(String funcFileIds, String fileMode,
			DynaBean targerDir) {
		String docPath = WebUtils.getConfigVar("struts.documentation.path");
		List<DynaBean> lists = new ArrayList<DynaBean>();
		// Source rows come from JE_SYS_FUNCSELECT by document id, and each becomes a new active
		// FILE leaf in targerDir with the given file mode.
		List<DynaBean> files = serviceTemplate.selectList("JE_SYS_FUNCSELECT", " AND JE_SYS_DOCUMENTATION_ID IN ("
				+ StringUtil.buildArrayToString(StringUtil.escapeSql(funcFileIds).split(",")) + ")");
		for (DynaBean file : files) {
			DynaBean newFile = new DynaBean("JE_SYS_DOCUMENTATION", false);
			newFile.set("$PK_CODE$", "JE_SYS_DOCUMENTATION_ID");
			// Two separate UUIDs are used: one as the new row key and path segment, the other as
			// the stored file name, so the copy never overwrites the source file. Example: type
			// "pdf" stores to "<folder>/<uuid>.pdf".
			String newPkValue = JEUUID.uuid();
			newFile.set("JE_SYS_DOCUMENTATION_ID", newPkValue);
			newFile.set("DOCUMENTATION_TEXT",file.getStr("DOCUMENTATION_TEXT"));
			newFile.set("DOCUMENTATION_CODE","");
			newFile.set("DOCUMENTATION_FILETYPE",file.getStr("DOCUMENTATION_FILETYPE"));
			newFile.set("DOCUMENTATION_BIGICONCLS",file.getStr("DOCUMENTATION_BIGICONCLS"));
			newFile.set("DOCUMENTATION_DOWNTIME","");
			newFile.set("DOCUMENTATION_TYPE","FILE");
			newFile.set("DOCUMENTATION_FILEMODE",fileMode);
			newFile.set("DOCUMENTATION_ICONCLS",file.getStr("DOCUMENTATION_ICONCLS"));
			newFile.set("DOCUMENTATION_THUMBNAILCLS",file.getStr("DOCUMENTATION_THUMBNAILCLS"));
			newFile.set("DOCUMENTATION_SIZE",file.getStr("DOCUMENTATION_SIZE"));
			newFile.set("SY_NODETYPE","LEAF");
			newFile.set("SY_STATUS", "1");
			newFile.set("SY_CHILDRENSTATUS", "0");
			newFile.set("SY_PARENT", targerDir.getPkValue());
			newFile.set("SY_LAYER", targerDir.getInt("SY_LAYER") + 1);
			newFile.set("SY_PATH", targerDir.get("SY_PATH") + "/" + newPkValue);
			newFile.set("SY_PARENTPATH", targerDir.get("SY_PATH"));
			String fileType = file.getStr("DOCUMENTATION_FILETYPE");
			String folderPath = documentManager.getFolderPath("JE_SYS_DOCUMENTATION","", docPath);
			String filePath = folderPath + "/" + JEUUID.uuid() + "." + fileType;
			String jeFileSaveType =file.getStr("DOCUMENTATION_SAVETYPE");
			// Rows without a save type are read with the default save type.
			if (StringUtil.isEmpty(jeFileSaveType)) {
				jeFileSaveType = JEFileSaveType.DEFAULT;
			}
			// The physical file is copied before the row is inserted, and the row records the new
			// address.
			jeFileManager.copyFile(file.getStr("DOCUMENTATION_ADDRESS"), JEFileType.PROJECT, jeFileSaveType, filePath, JEFileType.PROJECT);
			newFile.set("DOCUMENTATION_ADDRESS", filePath);
			serviceTemplate.buildModelCreateInfo(newFile);
			serviceTemplate.buildModelModifyInfo(newFile);
			lists.add(serviceTemplate.insert(newFile));
		}
		return lists;
	}

	@Override
	public List<DynaBean> packageFile(String ids, String packageName,
			String fileMode, DynaBean targerDir) {
		// The package is a DIR row with DOCUMENTATION_PACKAGE "1"; getFileMenuTree's directory
		// queries require "0", so packages never appear there as menu directories.
		DynaBean packageDir = new DynaBean("JE_SYS_DOCUMENTATION", false);
		String packageId = JEUUID.uuid();
		packageDir.set("JE_SYS_DOCUMENTATION_ID", packageId);
		packageDir.set("SY_PARENT", targerDir.getPkValue());
		packageDir.set("SY_PARENTPATH", targerDir.getStr("SY_PATH"));
		packageDir.set("SY_PATH", targerDir.getStr("SY_PATH") + "/" + packageId);
		packageDir.set("SY_LAYER", targerDir.getInt("SY_LAYER") + 1);
		packageDir.set("DOCUMENTATION_TEXT",packageName);
		packageDir.set("DOCUMENTATION_CODE","");
		packageDir.set("DOCUMENTATION_ICONCLS","JE_TTYPE_JEZIP16");
		packageDir.set("DOCUMENTATION_BIGICONCLS","JE_TTYPE_JEZIP48");
		packageDir.set("DOCUMENTATION_THUMBNAILCLS","<div class=\"JE_TTYPE_JEZIP96\"> </div>");
		packageDir.set("DOCUMENTATION_TYPE","DIR");
		packageDir.set("DOCUMENTATION_FILEMODE",fileMode);
		packageDir.set("DOCUMENTATION_FILETYPE","dir");
		packageDir.set("DOCUMENTATION_FILETYPENAME","压缩包");
		packageDir.set("SY_NODETYPE","GENERAL");
		packageDir.set("DOCUMENTATION_PACKAGE","1");
		packageDir.set("SY_STATUS", "1");
		packageDir.set("SY_CHILDRENSTATUS", "0");
		serviceTemplate.buildModelCreateInfo(packageDir);
		serviceTemplate.buildModelModifyInfo(packageDir);
		// The package row must be inserted before paste, because paste uses its key and SY_PATH as
		// the parent of every copied row.
		packageDir=serviceTemplate.insert(packageDir);
		List<DynaBean> lists=paste(ids, "copy", packageDir);
		// The package row is put first in the returned list, ahead of the copied rows.
		lists.add(0, packageDir);
		return lists;
	}

	@Override
	public void writePackageFile(DynaBean dirFile, String dirPath,
			String whereSql, Boolean isPackage) {
		try {
			jeFileManager.createFolder(dirPath, JEFileType.PROJECT);
			EndUser currentUser = SecurityUserHolder.getCurrentUser();
			List<DynaBean> files=serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND SY_PARENT='"+dirFile.getPkValue()+"' AND SY_STATUS='1' AND SY_CREATEUSER='"+currentUser.getUserCode()+"' "+whereSql);
			for(DynaBean fileBean:files){
				String type=fileBean.getStr("DOCUMENTATION_TYPE");
				String busType=fileBean.getStr("DOCUMENTATION_BUSTYPE");
				// A source stored with business type PROJECT is read from project storage, and any
				// other value is read from platform storage.
				String fileBusType=JEFileType.PLATFORM;
				if(JEFileType.PROJECT.equals(busType)){
					fileBusType=JEFileType.PROJECT;
				}
				String saveType=fileBean.getStr("DOCUMENTATION_SAVETYPE");
				if(StringUtil.isEmpty(saveType)){
					saveType=JEFileSaveType.DEFAULT;
				}
				if("DIR".equals(type)){
					jeFileManager.createFolder(dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT")+"/",JEFileType.PROJECT);
					if("1".equals(fileBean.getStr("DOCUMENTATION_PACKAGE"))){
						// Nested directories recurse without the extra filter. A package directory
						// is zipped into "<name>.zip" beside it and its folder removed; a plain
						// directory stays a folder. Example: dirPath "/out" with package child
						// "Reports" yields "/out/Reports.zip".
						writePackageFile(fileBean, dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT"),"",true);
					}else{
						writePackageFile(fileBean, dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT"),"",false);
					}
				}else if("FILE".equals(type)){
					jeFileManager.copyFile(fileBean.getStr("DOCUMENTATION_ADDRESS"),fileBusType,saveType,dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT"),JEFileType.PLATFORM);
				}
			}
			// With isPackage true the finished folder becomes dirPath+".zip" and the folder is
			// deleted.
			if(isPackage){
				jeFileManager.zip(dirPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, dirPath+".zip", JEFileType.PROJECT);
				jeFileManager.deleteFolder(dirPath, JEFileType.PROJECT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void writePackageFile(List<DynaBean> files, String dirPath) {
		jeFileManager.createFolder(dirPath, JEFileType.PROJECT);
		for(DynaBean fileBean:files){
			String type=fileBean.getStr("DOCUMENTATION_TYPE");
			String busType=fileBean.getStr("DOCUMENTATION_BUSTYPE");
			String fileBusType=JEFileType.PLATFORM;
			if(JEFileType.PROJECT.equals(busType)){
				fileBusType=JEFileType.PROJECT;
			}
			String saveType=fileBean.getStr("DOCUMENTATION_SAVETYPE");
			if(StringUtil.isEmpty(saveType)){
				saveType=JEFileSaveType.DEFAULT;
			}
			if("DIR".equals(type)){
				jeFileManager.createFolder(dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT")+"/",JEFileType.PROJECT);
				if("1".equals(fileBean.getStr("DOCUMENTATION_PACKAGE"))){
					// Subdirectories fall back to the row-based variant, so their contents are
					// limited to the current user's active rows.
					writePackageFile(fileBean, dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT"),"",true);
				}else{
					writePackageFile(fileBean, dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT"),"",false);
				}
			}else if("FILE".equals(type)||"FUNC".equals(type)||"EMAIL".equals(type)){
				jeFileManager.copyFile(fileBean.getStr("DOCUMENTATION_ADDRESS"),fileBusType,saveType,dirPath+"/"+fileBean.getStr("DOCUMENTATION_TEXT"),JEFileType.PLATFORM);
			}
		}
		jeFileManager.zip(dirPath, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, dirPath+".zip", JEFileType.PROJECT);
		jeFileManager.deleteFolder(dirPath, JEFileType.PROJECT);
	}

	/**
	 * "cut" moves the row in place; any other oper inserts a copy. Every row inserted or updated,
	 * including descendants during copy, is appended to lists.
	 */
	public void copyFile(DynaBean targerDir, DynaBean file,String oper, List<DynaBean> lists) {
		String type = file.getStr("DOCUMENTATION_TYPE");
		String oldParent=file.getStr("SY_PARENT");
		String oldPath=file.getStr("SY_PATH");
		// Marks the loaded row with its table code so the update below knows which table to write.
		file.set("$TABLE_CODE$", "JE_SYS_DOCUMENTATION");
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		if ("cut".equals(oper)) {
			// Cutting into the directory the item already sits in is a no-op and adds nothing to
			// lists.
			if(oldParent.equals(targerDir.getStr("JE_SYS_DOCUMENTATION_ID"))){
				return ;
			}
			// Layer shift applied to all descendants. Example: target at layer 2 and file at layer
			// 5 give (2+1)-5 = -2, so a descendant at layer 7 becomes 5.
			Integer chaLayer = (targerDir.getInt("SY_LAYER") + 1) - file.getInt("SY_LAYER");
			file.set("SY_PARENT", targerDir.getStr("JE_SYS_DOCUMENTATION_ID"));
			file.set("SY_PARENTPATH", targerDir.get("SY_PATH"));
			file.set("SY_LAYER", targerDir.getInt("SY_LAYER") + 1);
			file.set("SY_PATH", targerDir.get("SY_PATH") + "/"+ file.getPkValue());
			// A moved company directory, not a package, inherits the target's PARENTUSERIDS plus
			// the target's creator, and doSyncParentPerm pushes that set down through its company
			// subdirectories.
			if("COMPANY".equals(file.getStr("DOCUMENTATION_FILEMODE")) && "DIR".equalsIgnoreCase(file.getStr("DOCUMENTATION_TYPE")) && "0".equalsIgnoreCase(file.getStr("DOCUMENTATION_PACKAGE"))){
				Set<String> parentUserIds=new HashSet<String>();
				for(String userId:targerDir.getStr("DOCUMENTATION_PARENTUSERIDS", "").split(",")){
					parentUserIds.add(userId);
				}
				parentUserIds.add(targerDir.getStr("SY_CREATEUSERID"));
				file.set("DOCUMENTATION_PARENTUSERIDS", StringUtil.buildSplitString(ArrayUtils.getArray(parentUserIds), ","));
				doSyncParentPerm(file);
			}
			serviceTemplate.buildModelCreateInfo(file);
			serviceTemplate.buildModelModifyInfo(file);
			file = serviceTemplate.update(file);
			lists.add(file);
			if ("DIR".equals(type)) {
				// Rewrites the old path prefix in the SY_PATH and SY_PARENTPATH of the current
				// user's active descendants and shifts their layers. Descendants are found by the
				// moved key appearing anywhere in SY_PATH, and the moved row itself is excluded
				// because it was already updated.
				pcServiceTemplate.executeSql(" UPDATE JE_SYS_DOCUMENTATION SET SY_PATH=REPLACE(SY_PATH,'"+oldPath+"','"+file.getStr("SY_PATH")+"'),SY_PARENTPATH=REPLACE(SY_PARENTPATH,'"+oldPath+"','"+file.getStr("SY_PATH")+"'),SY_LAYER=(SY_LAYER+"+chaLayer+") WHERE SY_PATH LIKE '%"+file.getPkValue()+"%' AND SY_STATUS='1' AND SY_CREATEUSER='"+currentUser.getUserCode()+"' AND JE_SYS_DOCUMENTATION_ID!='"+file.getPkValue()+"'");
			}
		} else {
			DynaBean newFile = new DynaBean("JE_SYS_DOCUMENTATION", false);
			newFile.set("$PK_CODE$", "JE_SYS_DOCUMENTATION_ID");
			String newPkValue = JEUUID.uuid();
			newFile.set("JE_SYS_DOCUMENTATION_ID", newPkValue);
			newFile.set("DOCUMENTATION_TEXT",file.getStr("DOCUMENTATION_TEXT"));
			newFile.set("DOCUMENTATION_CODE",file.getStr("DOCUMENTATION_CODE"));
			newFile.set("DOCUMENTATION_FILETYPE",file.getStr("DOCUMENTATION_FILETYPE"));
			newFile.set("DOCUMENTATION_BIGICONCLS",file.getStr("DOCUMENTATION_BIGICONCLS"));
			newFile.set("DOCUMENTATION_DOWNTIME","");
			newFile.set("DOCUMENTATION_PACKAGE",file.getStr("DOCUMENTATION_PACKAGE"));
			newFile.set("DOCUMENTATION_TYPE",file.getStr("DOCUMENTATION_TYPE"));
			newFile.set("DOCUMENTATION_ICONCLS",file.getStr("DOCUMENTATION_ICONCLS"));
			newFile.set("DOCUMENTATION_THUMBNAILCLS",file.getStr("DOCUMENTATION_THUMBNAILCLS"));
			newFile.set("DOCUMENTATION_SIZE",file.getStr("DOCUMENTATION_SIZE"));
			newFile.set("DOCUMENTATION_FILEMODE",file.getStr("DOCUMENTATION_FILEMODE"));
			newFile.set("SY_NODETYPE",file.get("SY_NODETYPE"));
			newFile.set("SY_STATUS", file.get("SY_STATUS"));
			newFile.set("SY_CHILDRENSTATUS", file.get("SY_CHILDRENSTATUS"));
			newFile.set("SY_PARENT", targerDir.getPkValue());
			newFile.set("SY_LAYER", targerDir.getInt("SY_LAYER") + 1);
			newFile.set("SY_PATH", targerDir.get("SY_PATH") + "/" + newPkValue);
			newFile.set("SY_PARENTPATH", targerDir.get("SY_PATH"));
			// Copies are marked as PROJECT business type, so writePackageFile reads their content
			// from project storage.
			newFile.set("DOCUMENTATION_BUSTYPE",JEFileType.PROJECT);
			serviceTemplate.buildModelCreateInfo(newFile);
			serviceTemplate.buildModelModifyInfo(newFile);
			// A copied company directory that is not a package gets the target's PARENTUSERIDS
			// plus the target creator; unlike cut, its subdirectories are not re-synced here.
			if("COMPANY".equals(newFile.getStr("DOCUMENTATION_FILEMODE")) && "DIR".equalsIgnoreCase(newFile.getStr("DOCUMENTATION_TYPE")) && "0".equalsIgnoreCase(newFile.getStr("DOCUMENTATION_PACKAGE"))){
				Set<String> parentUserIds=new HashSet<String>();
				for(String userId:targerDir.getStr("DOCUMENTATION_PARENTUSERIDS", "").split(",")){
					parentUserIds.add(userId);
				}
				parentUserIds.add(targerDir.getStr("SY_CREATEUSERID"));
				newFile.set("DOCUMENTATION_PARENTUSERIDS", StringUtil.buildSplitString(ArrayUtils.getArray(parentUserIds), ","));
			}
			if ("DIR".equals(type)) {
				// Directories copy only their address value; the copy is inserted first so
				// children can use its key and path as their parent.
				newFile.set("DOCUMENTATION_ADDRESS",file.getStr("DOCUMENTATION_ADDRESS"));
				newFile = serviceTemplate.insert(newFile);
				lists.add(newFile);
				List<DynaBean> files = serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND SY_PARENT='"+file.getPkValue()+"' AND SY_STATUS='1' AND SY_CREATEUSER='"+currentUser.getUserCode()+"'");
				for(DynaBean f:files){
					// Skips children already produced by this operation. Example: copying A into A
					// inserts A' with parent A, and the child query on A then returns A'; skipping
					// it prevents endless recursion.
					if(ArrayUtils.contains(ArrayUtils.getBeanFieldArray(lists, "JE_SYS_DOCUMENTATION_ID"), f.getPkValue())){
						continue;
					}
					copyFile(newFile,f,oper,lists);
				}
			} else {
				// File content is duplicated through DocumentManager before the new row is
				// inserted.
				documentManager.copyDocumention(file, newFile);
				newFile = serviceTemplate.insert(newFile);
				lists.add(newFile);
			}
		}
	}
	
	@Override
	public void doUpdatePerm(String ids, DynaBean dynaBean,String cascadeChild) {
		// All six permission columns are overwritten together from dynaBean, using "{}" for the
		// JSON columns and "" for id lists when absent.
		String updateSql=" DOCUMENTATION_SEEPERMJSON='"+StringUtil.escapeSql(dynaBean.getStr("DOCUMENTATION_SEEPERMJSON","{}"))+"',"
				+ "DOCUMENTATION_PERMJSON='"+StringUtil.escapeSql(dynaBean.getStr("DOCUMENTATION_PERMJSON","{}"))+"',"
				+ "DOCUMENTATION_SEEUSERIDS='"+StringUtil.escapeSql(dynaBean.getStr("DOCUMENTATION_SEEUSERIDS",""))+"',"
				+ "DOCUMENTATION_SEEDEPTIDS='"+StringUtil.escapeSql(dynaBean.getStr("DOCUMENTATION_SEEDEPTIDS",""))+"',"
				+ "DOCUMENTATION_SEEROLEIDS='"+StringUtil.escapeSql(dynaBean.getStr("DOCUMENTATION_SEEROLEIDS",""))+"',"
				+ "DOCUMENTATION_SEESENTRYIDS='"+StringUtil.escapeSql(dynaBean.getStr("DOCUMENTATION_SEESENTRYIDS",""))+"'";
		// With cascadeChild "1" each id updates every company, non-package directory whose SY_PATH
		// contains that id, meaning the directory and its subdirectories. Non-admins are limited
		// to directories they created.
		if("1".equals(cascadeChild)){
			EndUser currentUser = SecurityUserHolder.getCurrentUser();
			String whereSql=" AND SY_CREATEUSERID='"+currentUser.getUserId()+"'";
			String adminIds = WebUtils.getSysVar("JE_SYS_DOCADMINID");
			if (StringUtil.isNotEmpty(adminIds) && adminIds.indexOf(currentUser.getUserId()) != -1) {
				whereSql="";
			}
			for(String id:ids.split(",")){
				pcServiceTemplate.executeSql(" UPDATE JE_SYS_DOCUMENTATION SET "+updateSql+" WHERE SY_PATH LIKE '%"+StringUtil.escapeSql(id)+"%' AND DOCUMENTATION_FILEMODE='"+"COMPANY"+"' AND DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='0'"+whereSql);
			}
		}else{
			// Without cascading, exactly the listed rows are updated, whatever their mode or type.
			pcServiceTemplate.executeSql(" UPDATE JE_SYS_DOCUMENTATION SET "+updateSql+" WHERE JE_SYS_DOCUMENTATION_ID IN ("+StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(","))+")");
		}
	}
	
	@Override
	public void addFaster(String ids,String fileMode) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		List<DynaBean> docs=serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND JE_SYS_DOCUMENTATION_ID IN ("+StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(","))+")");
		// Existing shortcuts are read before any insert, so new shortcuts created below are not
		// renumbered again.
		List<DynaBean> lists=serviceTemplate.selectList("JE_SYS_FASTERDOC", " AND FASTERDOC_FILEMODE='"+fileMode+"' AND SY_CREATEUSERID='"+currentUser.getUserId()+"' ORDER BY SY_ORDERINDEX");
		Set<String> haveIds=new HashSet<String>();
		for(int i=0;i<docs.size();i++){
			DynaBean doc=docs.get(i);
			DynaBean faster=serviceTemplate.selectOne("JE_SYS_FASTERDOC", " AND FASTERDOC_FILEMODE='"+fileMode+"' AND FASTERDOC_DOC_ID='"+doc.getStr("JE_SYS_DOCUMENTATION_ID")+"' AND SY_CREATEUSERID='"+currentUser.getUserId()+"'");
			if(faster!=null){
				faster.set("SY_ORDERINDEX", i);
				haveIds.add(faster.getPkValue());
				serviceTemplate.update(faster);
			}else{
				faster=new DynaBean("JE_SYS_FASTERDOC", false);
				faster.set("$PK_CODE$","JE_SYS_FASTERDOC_ID");
				faster.set("FASTERDOC_DOC_ID",doc.getPkValue());
				faster.set("FASTERDOC_ICONCLS",doc.getStr("DOCUMENTATION_BIGICONCLS"));
				faster.set("FASTERDOC_TEXT",doc.getStr("DOCUMENTATION_TEXT"));
				faster.set("FASTERDOC_FILEMODE",fileMode);
				faster.set("SY_ORDERINDEX", i);
				serviceTemplate.buildModelCreateInfo(faster);
				serviceTemplate.insert(faster);
			}
		}
		// Untouched shortcuts keep their previous relative order from docs.size() onward. Example:
		// existing X0, Y1, Z2, adding Z and new W gives Z0, W1, X2, Y3.
		Integer index=docs.size();
		for(DynaBean faster:lists){
			if(!haveIds.contains(faster.getPkValue())){
				faster.set("SY_ORDERINDEX", index++);
				serviceTemplate.update(faster);
			}
		}
	}

	@Override
	public void orderFaster(String id,String fileMode,Boolean isFirst) {
		EndUser currentUser = SecurityUserHolder.getCurrentUser();
		List<DynaBean> lists=serviceTemplate.selectList("JE_SYS_FASTERDOC", " AND FASTERDOC_FILEMODE='"+fileMode+"' AND SY_CREATEUSERID='"+currentUser.getUserId()+"' ORDER BY SY_ORDERINDEX");
		Integer index=0;
		// When moving first, the others start at 1 so 0 stays free. Example: A0, B1, C2 moving C
		// first gives C0, A1, B2; moving A last gives B0, C1, A2.
		if(isFirst){
			index=1;
		}
		for(DynaBean faster:lists){
			if(id.equals(faster.getPkValue())){
				if(isFirst){
					faster.set("SY_ORDERINDEX", 0);
				}else{
					faster.set("SY_ORDERINDEX", lists.size()-1);
				}
			}else{
				faster.set("SY_ORDERINDEX", index++);
			}
			serviceTemplate.update(faster);
		}
	}
	
	public void doSyncParentPerm(DynaBean parent){
		// Only company directories that are not packages propagate; each such child directory
		// receives the parent's PARENTUSERIDS plus the parent's creator.
		if("COMPANY".equals(parent.getStr("DOCUMENTATION_FILEMODE")) && "DIR".equalsIgnoreCase(parent.getStr("DOCUMENTATION_TYPE")) && "0".equalsIgnoreCase(parent.getStr("DOCUMENTATION_PACKAGE"))){
			Set<String> parentUserIds=new HashSet<String>();
			for(String userId:parent.getStr("DOCUMENTATION_PARENTUSERIDS", "").split(",")){
				parentUserIds.add(userId);
			}
			parentUserIds.add(parent.getStr("SY_CREATEUSERID"));
			List<DynaBean> childrens=serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND SY_PARENT='"+parent.getStr("JE_SYS_DOCUMENTATION_ID")+"' AND DOCUMENTATION_TYPE='DIR' AND DOCUMENTATION_PACKAGE='0' AND DOCUMENTATION_FILEMODE='COMPANY'");
			for(DynaBean children:childrens){
				children.set("DOCUMENTATION_PARENTUSERIDS", StringUtil.buildSplitString(ArrayUtils.getArray(parentUserIds), ","));
				children=serviceTemplate.update(children);
				// Recursion continues from the updated child, so each level gathers the creators
				// of all its ancestors. Example: A by u1 passes "u1" to B, and B by u2 passes u1
				// and u2 to C.
				doSyncParentPerm(children);
			}
		}
	}
	
}
