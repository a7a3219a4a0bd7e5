/*
 * Declares file operations on DynaBean records: saving one uploaded multipart file, creating a new
 * file from a stored template, packaging records into a zip, and pasting selected records into a
 * target folder.
 */
package com.je.documentation.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface FileManager {
	/**
     * 上传文件夹
     *
     */
    void uploadFile(DynaBean dynaBean, String type,Map<String, Object> params,HttpServletRequest request);

    /**
	 * 压缩文件
	 * 
	 * @param objFiles
	 * @param tempFolder
	 */
	public void writePackageFile(List<DynaBean> objFiles, String tempFolder);

	/**
	 * 粘贴文件
	 * 
	 * @param targetFileBean
	 * @param selectedRowId
	 * @param actionType
	 */
	public List<DynaBean> paste(DynaBean targetFileBean, String selectedRowId, String actionType);
	
	/**
     * 新建文件文件夹
     *
     */
    void newFile(DynaBean dynaBean, String type,String nPathInfo,String basePath);
}
