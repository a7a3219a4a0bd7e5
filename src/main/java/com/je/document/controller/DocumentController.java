/*
 * Serves attachment files and their metadata over HTTP under /je/doc/document. The download
 * endpoints first call documentManager.doBuildFileInfo to fill the MethodArgument with path, file
 * type, storage type and name. They then read a stream through jeFileManager, copy it into a byte
 * array for the download helper, and close the stream in finally. Save endpoints store the file
 * through jeFileManager, record attachment rows through documentManager, and answer with a JSON
 * success or failure body via toWrite. Other methods delete files and attachment rows, refresh
 * file-type display data, wrap UEditor requests and build PageOffice links.
 */
package com.je.document.controller;

import com.baidu.ueditor.ActionEnter;
import com.je.cache.service.doc.DocumentCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.FileOperate;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.FileTypeManager;
import com.je.document.util.JeFileUtil;
import com.je.document.vo.FileType;
import com.je.rbac.model.EndUser;
import com.zhuozhengsoft.pageoffice.PageOfficeLink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 文件操作
 */
@Controller
@RequestMapping(value = "/je/doc/document")
public class DocumentController extends AbstractDynaController{
	
    /**
     * Used only by doSyncFileType, which reloads the file types before rewriting rows.
     */
    @Autowired
    private FileTypeManager fileTypeManager;
    
    /**
     * 下载附件，根据传入的文件地址，返回文件流
     * @param param
     */
    @RequestMapping(value="/doLoadFile")
    @ResponseStatus(HttpStatus.OK)
	public void doLoadFile(MethodArgument param){
		// doBuildFileInfo must run before the getters below, because it is what sets realPath,
		// file type, save type, name and content type on param.
		HttpServletRequest request=param.getRequest();
    	HttpServletResponse response=param.getResponse();
    	//构建文件信息
    	documentManager.doBuildFileInfo(param);
    	//文件存储类型
    	String jeFileSaveType=param.getJeFileSaveType();
    	// Unlike /download and /downloadNew, the content type comes from the built file info
    	// instead of being fixed to application/octet-stream.
    	String contextType=param.getContextType();
    	//文件地址
    	String realPath=param.getRealPath();
    	//文件类型
    	String jeFileType=param.getJeFileType();
    	//文件名称
    	String fileName=param.getFileName();
    	// Declared outside the try so the finally block can close it whether the read succeeds,
    	// returns null or throws.
    	InputStream downloadFile=null;
        try {
        	//读取文件
			downloadFile=jeFileManager.readFileIo(realPath,jeFileType,jeFileSaveType);
			// readFileIo can return null instead of throwing, so null is reported with the same
			// not-found code as FileNotFoundException.
			if(downloadFile==null){
				throw new PlatformException("文件["+realPath+"]未找到!",PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR,request);
			};
			//下载到客户端，完成文件下载
			download(IOUtils.toByteArray(downloadFile),fileName, contextType, request, response);
		} catch (FileNotFoundException e) {
			// Missing files and other read failures are mapped to two different error codes, so
			// callers can tell them apart.
			throw new PlatformException("文件["+realPath+"]未找到!",PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR,request,e);
		} catch (IOException e) {
			throw new PlatformException("文件["+realPath+"]读取异常!",PlatformExceptionEnum.JE_DOC_FILE_READ_ERROR,request,e);
		}finally{
			// Runs on every path, including the exceptions above.
			JeFileUtil.closeInputStream(downloadFile);
        }
	}
    
    @RequestMapping(value="/download", 
    		produces = "application/octet-stream;charset=UTF-8")
    @ResponseBody
	public void download(MethodArgument param){
		// Always sends application/octet-stream, whatever content type doInfo built.
		HttpServletRequest request=param.getRequest();
    	HttpServletResponse response=param.getResponse();
    	documentManager.doBuildFileInfo(param);
    	String contextType="application/octet-stream";
    	//文件存储类型
    	String jeFileSaveType=param.getJeFileSaveType();
    	//文件地址
    	String realPath=param.getRealPath();
    	//文件类型
    	String jeFileType=param.getJeFileType();
    	//文件名称
    	String fileName=param.getFileName();
    	InputStream downloadFile=null;
        try {
        	// With no storage type in the built info, the two-argument readFileIo is used and the
        	// save type is chosen by jeFileManager.
        	if (StringUtil.isNotEmpty(jeFileSaveType)) {
				downloadFile=jeFileManager.readFileIo(realPath,jeFileType,jeFileSaveType);
        	}else {
				downloadFile=jeFileManager.readFileIo(realPath,jeFileType);
        	}
			if(downloadFile==null){
				throw new PlatformException("文件["+realPath+"]未找到!",PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR,request);
			};
			//下载到客户端
			super.download(IOUtils.toByteArray(downloadFile), fileName, contextType, request, response);
		} catch (Exception e) {
			// Every exception raised in the try, including the not-found one thrown just above, is
			// rewrapped as not-found.
			throw new PlatformException("文件["+realPath+"]未找到!",PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR,request,e);
		}finally{
			JeFileUtil.closeInputStream(downloadFile);
        }
	}
    
    /**
    	 *	处理下载文件
     * @param param
     */
    @RequestMapping(value="/downloadNew")
    @ResponseStatus(HttpStatus.OK)
	public void downloadNew(MethodArgument param){
    		// Same read-and-send steps as download, but mapped with @ResponseStatus(OK) instead of
    		// produces and @ResponseBody.
    		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		//构建文件信息
		documentManager.doBuildFileInfo(param);
		String contextType="application/octet-stream";
		//文件存储类型
		String jeFileSaveType=param.getJeFileSaveType();
		//文件地址
		String realPath=param.getRealPath();
		//文件类型
		String jeFileType=param.getJeFileType();
		//文件名称
		String fileName=param.getFileName();
		InputStream downloadFile=null;
		try {
			if (StringUtil.isNotEmpty(jeFileSaveType)) {
				downloadFile=jeFileManager.readFileIo(realPath,jeFileType,jeFileSaveType);
			}else {
				downloadFile=jeFileManager.readFileIo(realPath,jeFileType);
			}
			if(downloadFile==null){
				throw new PlatformException("文件["+realPath+"]未找到!",PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR,request);
			};
			//下载到客户端
			super.download(IOUtils.toByteArray(downloadFile), fileName, contextType, request, response);
		} catch (Exception e) {
			throw new PlatformException("文件["+realPath+"]未找到!",PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR,request,e);
		}finally{
			JeFileUtil.closeInputStream(downloadFile);
		}
	}

    /**
	 * 文件上传，保存上传的附件信息
     * @param param 
	 */
	@Override
    @RequestMapping(value = "/uploadFile", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ResponseBody
	public void uploadFile(MethodArgument param) {
		// Expects the parsed attachment rows to already be on the request DynaBean under
		// $DOC_INFO$.
		DynaBean dynaBean = param.getDynaBean();
		List<DynaBean> docs = (List<DynaBean>) dynaBean.get("$DOC_INFO$");
    	// Only the first row is saved and echoed back. A null or empty list gives the failure
    	// JSON.
    	if(null!=docs&&0!=docs.size()){
    		DynaBean doc = docs.iterator().next();
    		dynaBeanTemplate.doSaveDocumentInfo(doc);
    		toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(doc)), param.getRequest(), param.getResponse());
    	} else {
    		toWrite(jsonBuilder.returnFailureJson("\"上传失败!\""), param.getRequest(), param.getResponse());
    	}
	}
    
    /**
     * 下载附件，将业务对应附件压缩为ZIP文件
     * @param param
     */
    @RequestMapping(value="/downLoadZIP",produces = "application/json; charset=utf-8")
    @ResponseStatus(HttpStatus.OK)
	public void downLoadZIP(MethodArgument param){
		HttpServletRequest request=param.getRequest();
    	HttpServletResponse response=param.getResponse();
    	//文档表
    	String DOCUMENT_TABLECODE=request.getParameter("DOCUMENT_TABLECODE");
    	// A transient attachment bean, used here only to carry the table code and primary key into
    	// the query.
    	DynaBean dynaBean = new DynaBean("JE_CORE_DOCUMENT",true);
    	dynaBean.set("DOCUMENT_TABLECODE", DOCUMENT_TABLECODE);
    	dynaBean.set("DOCUMENT_PKVALUE", param.getPkValue());
		String beanTableCode = dynaBean.getStr("DOCUMENT_TABLECODE");
    	InputStream downloadFile=null;
        try {
        	//取出文件条数sql条件
			String docSql = " AND DOCUMENT_FIELDCODE='" + WebUtils.getConfigVar("struts.upload.formUploadField") + "' AND DOCUMENT_TABLECODE='" + StringUtil.escapeSql(dynaBean.getStr("DOCUMENT_TABLECODE")) + "' AND DOCUMENT_PKVALUE='" + StringUtil.escapeSql(dynaBean.getStr("DOCUMENT_PKVALUE")) + "'";
			List<DynaBean> documents = documentManager.getDocInfoList(docSql, beanTableCode, JeFileUtil.queryFileFields);
			//处理下载地址相对路径
			String uuid = JEUUID.uuid();
			// A fresh UUID name under the upload path's /tem folder keeps concurrent zip requests
			// from writing the same file.
			String zipRelativePath = WebUtils.getConfigVar("struts.upload.path") + "/tem/" + (uuid) + ".zip";
			// The zip is written with the PLATFORM file type, and it is read back with that same
			// type two lines below.
			jeFileManager.zipFiles(documents, zipRelativePath, JEFileType.PLATFORM);
			dynaBean.set("DOCUMENT_ADDRESS", zipRelativePath);
			//读取文件流
			downloadFile = jeFileManager.readFileIo(zipRelativePath, JEFileType.PLATFORM);
			// The download name is the formatted current date plus .zip, not a name taken from the
			// attachments.
			String fileName = DateUtils.formatDate(new Date()) + ".zip";
			String contextType = "application/octet-stream";
			if(downloadFile==null){
				throw new PlatformException("文件["+zipRelativePath+"]未找到!",PlatformExceptionEnum.JE_DOC_ZIPFILE_NOTFOUND_ERROR,request);
			};
			//下载到客户端，完成文件下载
			download(IOUtils.toByteArray(downloadFile),fileName, contextType, request, response);
		} catch (Exception e) {
			// Any failure while querying, zipping or reading is reported as zip not found.
			throw new PlatformException("文件打包压缩后未找到!",PlatformExceptionEnum.JE_DOC_ZIPFILE_NOTFOUND_ERROR,request,e);
		}finally{
			JeFileUtil.closeInputStream(downloadFile);
        }
	}
    /**
     * @Description: 自定义上传，保存Base64编码的图片
     * @Param: param
     * @Return: void
     */
    @RequestMapping(value = "/doSaveDiyImg", method = RequestMethod.POST)
    @ResponseBody
    public void doSaveDiyImg(MethodArgument param) {
    	HttpServletRequest request = param.getRequest();
    	// strData holds the Base64 image content. An empty value goes straight to the failure
    	// branch at the end.
    	String strData = param.getStrData();
    	String fileName = request.getParameter("fileName");
        String fieldCode = request.getParameter("fieldCode");
        String otherSys = request.getParameter("otherSys");
        String tableCode = param.getTableCode();
    	String funcCode = param.getFuncCode();
    	String pkValue = param.getPkValue();  
        if(StringUtil.isNotEmpty(strData)){
        	// The suffix comes from the client-supplied fileName and is reused for the temporary
        	// file.
        	String fileType = jeFileManager.getFileTypeSuffix(fileName);
        	//保存文件
        	String relatPath = "/JE/data/upload/tem/" + JEUUID.uuid() + "." + fileType;
        	// The image is written to a temporary platform path and read back as a File, so it can
        	// go through processUploadedFiles like a normal upload.
        	jeFileManager.saveBase64File(strData, relatPath, JEFileType.PLATFORM);
        	File file = jeFileManager.readFile(relatPath, JEFileType.PLATFORM);
        	String uploadPath = WebUtils.getConfigVar("struts.upload.path");
            // Target folder is derived from the function code under the configured upload path.
            String folderPath = documentManager.getFolderPath(funcCode, "", uploadPath);
            //实体对象
            DynaBean dynaBean = null;
            // When otherSys is "1", the business row is not loaded. Instead, an in-memory bean
            // carries only the primary key code and value given in the request.
            if(!"1".equalsIgnoreCase(otherSys)){
            	dynaBean = serviceTemplate.selectOneByPk(tableCode,pkValue);
            } else {
            	tableCode = request.getParameter("beanTableCode");
            	String pkCode = request.getParameter("pkCode");
                dynaBean = new DynaBean(tableCode,false);
                dynaBean.set("$PK_CODE$", pkCode);
                dynaBean.set(pkCode, pkValue);
			}
            EndUser currentUser = SecurityUserHolder.getCurrentUser();
            List<DynaBean> documentInfo = new ArrayList<DynaBean>();
            String fileFormat = request.getParameter("fileFormat");
    		// Defaults the MIME type to image/jpeg when the client sends none.
    		if(StringUtil.isEmpty(fileFormat)){
    			fileFormat = "image/jpeg";
    		}
            // Fills documentInfo with the attachment rows built for the one file, as a BEAN
            // attachment stored with the PROJECT file type.
            documentManager.processUploadedFiles(folderPath, "", dynaBean, fieldCode, pkValue, 
            		new File[] {
					file
			}, new String[] {
					fileName
			}, new String[] {
					fileFormat
			}, documentInfo, "BEAN", JEFileType.PROJECT, funcCode, currentUser);
            
            DynaBean docInfo =null;
            // Only the first built row is used. An empty list leads to the failure response below.
            if(documentInfo.size()>0) {
               docInfo = documentInfo.get(0);
            }
            
            if (docInfo != null) {
            	//移除旧的附件信息
            	documentManager.doRemoveDocuments(tableCode, fieldCode, pkValue);
            	//插入附件表信息
            	docInfo = documentManager.insertDoc(docInfo);
            	//更新业务表图片字段信息
            	if(!"1".equalsIgnoreCase(otherSys)){
            		serviceTemplate.update(dynaBean); //借用其他系统时dynaBean为临时创建，不更新对象
            	}
            	//返回对象
            	toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(docInfo)), param.getRequest(), param.getResponse());
            } else {
        		toWrite(jsonBuilder.returnFailureJson("\"保存文件失败!\""), param.getRequest(), param.getResponse());
            }
        }else{
    		// Reached when no Base64 data was posted.
    		toWrite(jsonBuilder.returnFailureJson("\"传入文件码错误!\""), param.getRequest(), param.getResponse());
        }
    }
    
    
    /**
     * 功能描述：通过功能编码和主键信息查找指定功能中的附件
     * @param param
     */
    @RequestMapping(value="/loadFormFiles",method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadFormFiles(MethodArgument param){
    	// Uses the inherited generic load with the request's own parameters.
    	super.load(param);
    }
    
    /**
     * 删除表单中附件
     * @param param
     */
    @RequestMapping(value="/removeFormFiles",method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void removeFormFiles(MethodArgument param){
    	DynaBean dynaBean = param.getDynaBean();
    	HttpServletRequest request = param.getRequest();
    	HttpServletResponse response = param.getResponse();
    	String beanTableCode = request.getParameter("beanTableCode");
    	 //读取附件信息
    	DynaBean doc = null;
    	// Looks up by attachment id when one is posted, otherwise by the stored file address.
    	if(StringUtil.isNotEmpty(dynaBean.getStr("JE_CORE_DOCUMENT_ID"))){
    	 	doc = documentManager.getDocInfoByPk(dynaBean.getStr("JE_CORE_DOCUMENT_ID"),beanTableCode);
         }else{
        	doc = documentManager.getDocInfo(dynaBean.getStr("DOCUMENT_ADDRESS"),beanTableCode);
         }
        // When no row matches, nothing is deleted, but the success message below is still written.
        if(doc!=null){
            //删除附件文件
            jeFileManager.deleteFile(doc);
            //清空
            String docType = doc.getStr("DOCUMENT_TYPE");
            // For BEAN attachments, the linked business field is also blanked. The row is found
            // through the table's primary key column, which is looked up from the table metadata.
            if("BEAN".equals(docType)){
                String tableCode = doc.getStr("DOCUMENT_TABLECODE"); //表编码
                String pkValue = doc.getStr("DOCUMENT_PKVALUE"); //业务数据的主键值
                String fieldCode = doc.getStr("DOCUMENT_FIELDCODE"); //与业务字段关联的字段编码
                String pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
                pcServiceTemplate.executeSql(" UPDATE " + tableCode + " SET " + fieldCode + " ='' WHERE " + pkCode + "='" + pkValue + "'");
            }
            //清空缓存
            String docPkValue = doc.getStr("JE_CORE_DOCUMENT_ID");
            String path = doc.getStr("DOCUMENT_ADDRESS");
            // Cache entries are keyed both by path and by attachment id, so both keys are evicted.
            DocumentCacheManager.removeCache(path);
            DocumentCacheManager.removeCache(docPkValue);
            //删除附件doc信息
            documentManager.deleteDoc("  AND JE_CORE_DOCUMENT_ID='" + doc.getStr("JE_CORE_DOCUMENT_ID") + "'", beanTableCode);
        }
        // Sent in every case, including when no attachment was found.
        toWrite(jsonBuilder.returnSuccessJson("\"文件已删除!\""), request, response);
    }

    /**
     * 功能描述：通过查询条件获取信息
     *
     * @param param
     */
    @RequestMapping(value="/getDocInfo",method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getDocInfo(MethodArgument param){
    	String whereSql = param.getWhereSql();
    	HttpServletRequest request = param.getRequest();
    	String beanTableCode = request.getParameter("beanTableCode");
    	List<DynaBean> docs = documentManager.getDocInfoList(whereSql,beanTableCode);
    	DynaBean doc = null;
    	// A row is returned only when exactly one matches. Zero or several matches give an empty
    	// JE_CORE_DOCUMENT bean.
    	if(docs.size()==1){
    		doc = docs.get(0);
    	}else{
    		doc = new DynaBean("JE_CORE_DOCUMENT",true);
    	}
    	toWrite(jsonBuilder.toJson(doc), param.getRequest(), param.getResponse());
    }
    
    /**
     * @Description 获取正确的文件名称，根据fileName等参数获取
     * @param fileName
     * @param request
     * @return
     */
	public String getFileName(String fileName, HttpServletRequest request) {
		try {
			// An empty name falls back to untitle.doc, the same value returned when an encoding is
			// unsupported.
			if (StringUtil.isEmpty(fileName)) {
				return "untitle.doc";
			}
			String ieFlag = request.getParameter("ieFlag");
			String enCode = request.getParameter("enCode");
			// With enCode "1", the name is URL-decoded first, using the platform default charset.
			if ("1".equals(enCode)) {
				fileName = URLDecoder.decode(fileName);
			}
			// The name is re-encoded to bytes and read back as ISO-8859-1, one char per byte.
			// ieFlag "1" uses GBK, any other ieFlag uses UTF-8, and no ieFlag uses the platform
			// default. For example, 文 becomes 2 chars under GBK and 3 under UTF-8.
			if (StringUtil.isNotEmpty(ieFlag)) {
				if ("1".equals(ieFlag)) {
					fileName = new String(fileName.getBytes("GBK"), "iso-8859-1");
					return fileName;
				} else {
					fileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
					return fileName;
				}
			} else {
				return new String(fileName.getBytes(), "ISO8859-1");
			}
		} catch (UnsupportedEncodingException e) {
			return "untitle.doc";
		}
	}
	
    @SuppressWarnings("unchecked")
	public void doSyncFileType(MethodArgument param) {
		// File types are reloaded before the rows are rebuilt, so buildIconCls and getFileTypeInfo
		// below work from the reloaded data.
		fileTypeManager.doLoadFileType();
		String ids = param.getIds();
		// ids is a comma-separated list of JE_SYS_FILETYPE primary keys.
		List<DynaBean> fileTypes = serviceTemplate.selectList("JE_SYS_FILETYPE", " AND JE_SYS_FILETYPE_ID IN (" + StringUtil.buildArrayToString(ids.split(",")) + ")");
		//查询文件类型
		List<String> types = new ArrayList<String>();
		for(DynaBean fileType : fileTypes){
			String typeCodes = fileType.getStr("FILETYPE_CODE");
			// A FILETYPE_CODE can hold several comma-separated codes, and each one is collected.
			// For example, doc,docx adds two entries.
			for(String tc : typeCodes.split(",")){
				types.add(tc);
			}
		}
		//查询附件中信息更新值
		List<DynaBean> documents = documentManager.getDocInfoList(" AND DOCUMENT_FILETYPE IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(types)) + ")", "");
		for(DynaBean document : documents){
			documentManager.buildIconCls(document);
			documentManager.updateDoc(document);
		}
		//查询文档中信息更新值
		List<DynaBean> documentations = serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND DOCUMENTATION_FILETYPE IN (" + StringUtil.buildArrayToString(ArrayUtils.getArray(types)) + ")");
		for(DynaBean documentation : documentations){
			//判断文件类型
			String fileType = documentation.getStr("DOCUMENTATION_BUSTYPE");
			String filePath = documentation.getStr("DOCUMENTATION_ADDRESS");
			// Display name and icon are taken from the type info looked up by the row's
			// DOCUMENTATION_BUSTYPE.
			FileType typeVo = jeFileManager.getFileTypeInfo(fileType);
			documentation.set("DOCUMENTATION_FILETYPENAME", typeVo.getName());
			documentation.set("DOCUMENTATION_ICONCLS", typeVo.getIconCls());
			//是图片的话构建缩略图
			if(jeFileManager.isImage(filePath)){
				// The read uses PROJECT and the configured save type unless the row stores its own
				// bus type or save type.
				String jeFileType = JEFileType.PROJECT;
				if(StringUtil.isNotEmpty(documentation.getStr("DOCUMENTATION_BUSTYPE"))){
					jeFileType = documentation.getStr("DOCUMENTATION_BUSTYPE");
				}
				String jeFileSaveType = JeFileUtil.getFileSaveType();
				if(StringUtil.isNotEmpty(documentation.getStr("DOCUMENTATION_SAVETYPE"))){
					jeFileSaveType = documentation.getStr("DOCUMENTATION_SAVETYPE");
				}
				//更新图片的文件缩略图信息
				documentation.set("DOCUMENTATION_THUMBNAILCLS", jeFileManager.getImageInfo(filePath, jeFileManager.readFileIo(filePath, jeFileType, jeFileSaveType)));
			}
			// Each matched documentation row is saved, whether or not it is an image.
			serviceTemplate.update(documentation);
		}
	}
    
    /**
     * 根据传入的文档地址，删除文件
     *
     * @param param
     */
    @RequestMapping(value="/deleteFile",method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void deleteFile(MethodArgument param){
    	String strData = param.getStrData();
    	HttpServletRequest request = param.getRequest();
    	//文件类型
    	String jeFileType = request.getParameter("jeFileType");
    	if(StringUtil.isNotEmpty(strData)){
    		// strData is a comma-separated list of paths, and all are deleted with the same
    		// jeFileType. The reply counts the entries: a,b gives 2.
    		String paths[] = strData.split(",");
    		for(int i = 0; i < paths.length; i++){
    			//删除文件
    			jeFileManager.deleteFile(paths[i],jeFileType);
    		}
    		
    		toWrite(JsonAssist.getInstance().buildReturnSuccessJson4Obj("\"" + paths.length + "个文件已删除\""), param.getRequest(), param.getResponse());
    	} else {
    		toWrite(JsonAssist.getInstance().buildReturnFailureJson4Obj("\"请选择文件！\""), param.getRequest(), param.getResponse());
    	}
    }

    @RequestMapping(value="/writeFile",method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void writeFile(MethodArgument param){
    	String strData = param.getStrData();
    	HttpServletRequest request = param.getRequest();
        String fileName = request.getParameter("fileName");
        String jeFileType = request.getParameter("jeFileType");
        // Both a file name and content are required. The text is written as UTF-8, and nothing is
        // written to the response on success.
        if(StringUtil.isNotEmpty(fileName)&&StringUtil.isNotEmpty(strData)){
        	jeFileManager.createFile(fileName, strData, "UTF-8", jeFileType);
        }else {
			throw new PlatformException("写文件内容参数传递错误!",PlatformExceptionEnum.JE_DOC_FILE_WRITEPARAM_ERROR,request);
		}
    }
    
    /**
     * 处理uEditor的操作
     *
     * @param param
     */
    @RequestMapping(value="/doUEditorOperation", produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUEditorOperation(MethodArgument param) throws Exception {
    	HttpServletRequest request = param.getRequest();
        // Root directory of the web application on disk, used by ActionEnter and for locating the
        // uploaded image.
        String rootPath = request.getRealPath("/");
        // ActionEnter handles the UEditor action named in the request and returns its JSON result
        // as a string.
        String result = new ActionEnter( request, rootPath ).exec();
        //启用缩略图操作
        String action = request.getParameter("action");
        String imageUrlType = request.getParameter("imageUrlType");
        // Only Base64-style image uploads get the extra step of recompressing the image and
        // returning it inline.
        if("uploadimage".equals(action) && "base64".equals(imageUrlType)) {
        	JSONObject jb = JSONObject.fromObject(result);
        	// Only a SUCCESS state has a url to work on. Other states are re-serialised unchanged
        	// at the end.
        	if(("SUCCESS").equals(jb.get("state").toString())) {
        		String filePath = rootPath + jb.get("url").toString();
        		File file = new File(filePath);
        		//图片名称
        		String newFileUrl = file.getParent() + file.getName().substring(0, file.getName().lastIndexOf("."));
        		//进行缩略图压缩
        		Thumbnails.of(rootPath + jb.get("url").toString()).scale(1f).outputQuality(0.5f).outputFormat("jpg").toFile(newFileUrl);
        		//读取压缩后的图片
        		String base64 = FileOperate.encodeBase64File(newFileUrl + ".jpg");
        		// The result url is replaced with an inline data URI, so the editor embeds the
        		// image instead of linking to the file.
        		jb.put("url", "data:image/jpeg;base64," + base64);
        	}
        	result = jb.toString();
        }
        toWrite(result, request, param.getResponse());
    }
    
    /**
     * @Description 根据表编码、字段编码、主键值获取附件对象
     * @param document
     * @return
     */
    @SuppressWarnings("unchecked")
	private DynaBean getDoc(DynaBean document) {
    	// Returns null unless the bean has table code, field code and key value. When several rows
    	// match, it returns the first.
    	DynaBean doc = null;
    	if(null != document && StringUtils.isNotEmpty(document.getStr("DOCUMENT_TABLECODE")) && StringUtils.isNotEmpty(document.getStr("DOCUMENT_FIELDCODE")) && StringUtils.isNotEmpty(document.getStr("DOCUMENT_PKVALUE"))) {
    		List<DynaBean> list = documentManager.getDocInfoList(" and DOCUMENT_TABLECODE='" + document.getStr("DOCUMENT_TABLECODE") + "' and DOCUMENT_FIELDCODE='" + document.getStr("DOCUMENT_FIELDCODE") + "' and DOCUMENT_PKVALUE='" + document.getStr("DOCUMENT_PKVALUE") + "'", document.getStr("DOCUMENT_FIELDCODE"));
    		if(null != list && 0 != list.size()) {
    			doc = list.iterator().next();
    		}
    	}
    	return doc;
    }
    
    /**
     * @Description 读取输入流
     * @param param
     * @return
     * @throws Exception
     */
    private InputStream getInputStream(MethodArgument param) throws Exception {
    	// Reads the file named by DOCUMENT_ADDRESS, using the jeFileType request parameter.
    	DynaBean dynaBean = param.getDynaBean();
    	HttpServletRequest request = param.getRequest();
    	String jeFileType = request.getParameter("jeFileType");
    	String address = dynaBean.getStr("DOCUMENT_ADDRESS");
    	return jeFileManager.readFileIo(address, jeFileType); 
    }
    
	/**
	 * @Description 通过路径获取文档的文件类型和存储类型信息
	 */
    @RequestMapping(value="/openPageOffice",method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
	public void getPageOfficeLinkUrl(MethodArgument param) { 
		// Looks first in the attachment table by path, then in JE_SYS_DOCUMENTATION by address. It
		// answers with the file type and save type of the first match, or a failure if neither has
		// one.
		HttpServletRequest request = param.getRequest();
		//	获取对象存储路径
    	String path = request.getParameter("path");
    	//	获取业务代码编码
		String beanTableCode = request.getParameter("beanTableCode");
    	//	通过路径获取文档信息
    	DynaBean document = documentManager.getDocInfo(path, beanTableCode);
    	//	初始化返回数据对象
    	JSONObject returnObj = new JSONObject();
    	if(document != null) {
    		//	构建返回数据信息
    		returnObj.put("jeFileType", document.getStr("DOCUMENT_BUSTYPE"));
    		returnObj.put("jeFileSaveType", document.getStr("DOCUMENT_SAVETYPE"));
    		toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
    	}else {
    		//文档查询规则
    		document = serviceTemplate.selectOne("JE_SYS_DOCUMENTATION", " AND DOCUMENTATION_ADDRESS='" + StringUtil.escapeSql(path) + "'", "JE_SYS_DOCUMENTATION_ID,DOCUMENTATION_TEXT,DOCUMENTATION_ADDRESS,DOCUMENTATION_BUSTYPE,DOCUMENTATION_SAVETYPE");
    		if(document != null) {
	    		//	构建返回数据信息
	    		returnObj.put("jeFileType", document.getStr("DOCUMENTATION_BUSTYPE"));
	    		returnObj.put("jeFileSaveType", document.getStr("DOCUMENTATION_SAVETYPE"));
	    		toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
    		}else {
    			toWrite(jsonBuilder.returnFailureJson("\"文件未找到!\""), param.getRequest(), param.getResponse());
    		}
    	}
	}
    
    /**
     * @Description 申请 PageOffice 链接
     */
    public void openPageOffice(MethodArgument param) {
    	// linkUrl must contain '?', since the base address and the query string are split at its
    	// first occurrence.
    	HttpServletRequest request = param.getRequest();
    	//	组装原始连接
    	String url = request.getParameter("linkUrl");
    	String newUrl = url.substring(0, url.indexOf("?"));
    	String params = url.substring(url.indexOf("?") + 1);
    	String beanTableCode = request.getParameter("beanTableCode");
    	String jeFileType = null;
    	//	转化请求参数
    	StringBuffer sb = new StringBuffer();
    	// Each pair must contain '='. Only the text between the first and second '=' is kept as
    	// the value.
    	String[] paramsArr = params.split("&");
    	for(String each : paramsArr) {
    		// The path parameter's value is used to look up the attachment, whose bus type is
    		// passed on as jeFileType.
    		if(each.split("=")[0].equals("path")) {
    			//	获取指定附件路径信息，通过路径获取文件类型信息
    			DynaBean document = documentManager.getDocInfo(each.split("=")[1], beanTableCode);
    			if(document != null) {
    				//	存储文件类型信息
    				jeFileType = document.getStr("DOCUMENT_BUSTYPE");
    			}
    		} 
    		//	组装新的请求参数
    		if(StringUtil.isNotEmpty(sb.toString())){ 
    			sb.append("&"); 
    		}
    		sb.append(each.split("=")[0]);
    		sb.append("=");
    		sb.append(each.split("=")[1]);
    	}
    	//	将Office类型参数组装到请求中
    	if(StringUtil.isEmpty(jeFileType)) {
    		//	默认使用 PROJECT 类型
    		jeFileType = JEFileType.PROJECT;
    	}
    	// jeFileType is appended only when the query is non-empty. For example, ?path=/a.doc&x=1
    	// becomes ?path=/a.doc&x=1&jeFileType= followed by the resolved or PROJECT type.
    	if(StringUtil.isNotEmpty(sb.toString())){ 
			sb.append("&");  
			sb.append("jeFileType="); 
			sb.append(jeFileType); 
		}
    	//	组装最新的请求连接
    	url = newUrl + "?" + sb.toString();
    	// PageOfficeLink.openWindow turns the rebuilt URL into a PageOffice link, which is
    	// returned as linkUrl in the success JSON.
    	String strData = PageOfficeLink.openWindow(request, url, "");
    	JSONObject returnObj = new JSONObject();
    	returnObj.put("linkUrl", strData);
    	toWrite(jsonBuilder.returnSuccessJson(returnObj.toString()), param.getRequest(), param.getResponse());
	}
}
