/*
 * Implements the file operations by delegating storage to JeFileManager and record keeping to
 * DocumentManager and PCDynaServiceTemplate. Upload and new-file both end in a DocumentManager
 * save that attaches the stored file to the given bean. Packaging copies each record's stored file
 * into a temporary folder, zips that folder and then removes it. Pasting either re-points existing
 * JE_SYS_FILE rows at the target folder's FILE_DIC_* values or inserts copies of them whose file
 * content is saved again.
 */
package com.je.documentation.service;

import com.je.core.base.JERequestWrapper;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Component("fileManager")
public class FileManagerImpl implements FileManager {

	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private DocumentManager documentManager;
	@Autowired
	private JeFileManager jeFileManager;
	/**
	 * 上传文件夹
	 *
	 */
	@Override
	public void uploadFile(DynaBean dynaBean, String type, Map<String, Object> params, HttpServletRequest request) {
		// The wrapped servlet request is unwrapped to JERequestWrapper, whose inner request must
		// be a multipart request or the cast on the next line throws ClassCastException.
		JERequestWrapper requesterWrapper= org.springframework.web.util.WebUtils.getNativeRequest(request, JERequestWrapper.class);
		MultipartHttpServletRequest mr = (MultipartHttpServletRequest) requesterWrapper.getRequest();
		//获取multipart
		List<MultipartFile> files = mr.getFiles("FILE_ADDRESS");
		//获取文件名和ContentType
		String[] fileNames=documentManager.buildFileNamesArr(files);
		String[] fileTypes=documentManager.buildFileContentTypeArr(files);
		// Only the first uploaded file and its name and content type are saved; any further files
		// under FILE_ADDRESS are not stored.
		if(null != files && 0!= files.size()){
			// 保存文件信息
			documentManager.saveDocumentionMultipartFile(files.get(0),fileNames[0], dynaBean,fileTypes[0]);
		}
		
	}

	@Override
	public void newFile(DynaBean dynaBean, String type, String fileType, String basePath) {
		// The template folder comes from configuration, and the template file is named
		// doc.<fileType>, so fileType "docx" reads "doc.docx" from platform storage.
		String newDocPath = WebUtils.getConfigVar("struts.documentation.newDocPath");
		//获取系统默认的doc.*
		File file =jeFileManager.readFile(newDocPath + "/doc." + fileType,JEFileType.PLATFORM);
		// The value of type goes in the argument position that paste fills with the record's
		// FILE_NAME, and an empty string fills the position paste fills with FILE_FORMAT.
		documentManager.saveDocumentionFile(file, type, dynaBean, "");
	}

	@Override
	public void writePackageFile(List<DynaBean> objFiles, String tempFolder) {
		// Steps must run in this order: create the folder, copy every file into it, zip it, then
		// delete it; deleting before the zip would leave nothing to archive.
		jeFileManager.createFolder(tempFolder, JEFileType.PROJECT);
		for (DynaBean dynaBean : objFiles) {
			String sourceBusType = dynaBean.getStr("FILE_BUSTYPE");
			String jeFileTypeSource = JEFileType.PLATFORM;
			// Records whose FILE_BUSTYPE equals the project type are read from project storage;
			// any other value, including null, reads from platform storage.
			if (JEFileType.PROJECT.equals(sourceBusType)) {
				jeFileTypeSource = JEFileType.PROJECT;
			}
			String saveType = dynaBean.getStr("FILE_SAVETYPE");
			// A missing save type falls back to the default save type.
			if (StringUtil.isEmpty(saveType)) {
				saveType = JEFileSaveType.DEFAULT;
			}
			// Each file lands at tempFolder/FILE_NAME, so two records with the same FILE_NAME
			// target the same path.
			jeFileManager.copyFile(dynaBean.getStr("FILE_ADDRESS"), jeFileTypeSource, saveType, tempFolder + "/" + dynaBean.getStr("FILE_NAME"), JEFileType.PLATFORM);
		}
		// The archive is named after the folder: tempFolder "pkg/abc" produces "pkg/abc.zip".
		jeFileManager.zip(tempFolder, JEFileType.PLATFORM, JEFileSaveType.DEFAULT,tempFolder + ".zip",JEFileType.PROJECT);
		jeFileManager.deleteFolder(tempFolder, JEFileType.PROJECT);
	}

	@Override
	public List<DynaBean> paste(DynaBean targetFileBean, String selectedRowId, String actionType) {
		List<DynaBean> lists = new ArrayList<DynaBean>();
		// selectedRowId is a comma-separated list of file ids; it is SQL-escaped, split on commas
		// and rebuilt into the IN list.
		List<DynaBean> files=serviceTemplate.selectList("JE_SYS_FILE"," AND JE_SYS_FILE_ID IN ("+StringUtil.buildArrayToString(StringUtil.escapeSql(selectedRowId).split(","))+")");
		// Only the exact value "cut" moves records; any other actionType, including null, takes
		// the copy branch.
		if("cut".equals(actionType)){
			for(DynaBean file:files){
				// A cut moves the record by copying the target's three FILE_DIC_* fields onto it
				// and updating it in place; the stored file itself is not touched.
				file.set("FILE_DIC_ID",targetFileBean.getStr("FILE_DIC_ID"));
				file.set("FILE_DIC_CODE",targetFileBean.getStr("FILE_DIC_CODE"));
				file.set("FILE_DIC_NAME",targetFileBean.getStr("FILE_DIC_NAME"));
				serviceTemplate.buildModelModifyInfo(file);
				file=serviceTemplate.update(file);
				lists.add(file);
			}
		}else{
			for (DynaBean file : files) {
				String filename=file.getStr("FILE_ADDRESS");
				// Clearing the primary key keeps the inserted copy from reusing the source row's
				// key.
				file.set("JE_SYS_FILE_ID",null);
				file.set("FILE_DIC_ID",targetFileBean.getStr("FILE_DIC_ID"));
				file.set("FILE_DIC_CODE",targetFileBean.getStr("FILE_DIC_CODE"));
				file.set("FILE_DIC_NAME",targetFileBean.getStr("FILE_DIC_NAME"));
				// The source file is read from project storage by its FILE_ADDRESS and saved again
				// through DocumentManager before the insert, with the record's FILE_NAME and
				// FILE_FORMAT.
				documentManager.saveDocumentionFile(jeFileManager.readFile(filename, JEFileType.PROJECT), file.getStr("FILE_NAME"), file, file.getStr("FILE_FORMAT"));
				file=serviceTemplate.insert(file);
				lists.add(file);
			}
		}
		// Holds the updated rows for a cut and the newly inserted rows for a copy.
		return lists;
	}
}
