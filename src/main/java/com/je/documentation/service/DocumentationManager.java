/*
 * Declares the documentation service operations: uploading files, creating files or folders,
 * saving editor content, building the directory tree for a user and the function tree, pasting
 * selected files into a target folder by cut or copy, packaging files into an archive, updating
 * permissions, and adding or reordering shortcut functions.
 */
package com.je.documentation.service;

import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface DocumentationManager {
    /**
     * 上传文件夹
     *
     */
    void uploadFile(DynaBean dynaBean, Map<String, Object> params,HttpServletRequest request);

    /**
     * 新建文件文件夹
     *
     */
    void newFile(DynaBean dynaBean, String type,String basePath);

    /**
     * 保存文档
     *
     */
    void doSaveFile(DynaBean dynaBean, String contentEditor);

    /**
     * 获取目录树信息
     *
     */
    JSONTreeNode getFileMenuTree(EndUser endUser, String whereSql);

    /**
     * 获取功能信息，组成树结构
     *
     */
    JSONTreeNode getFuncInfoTree();

    /**
     * 粘贴收藏夹
     */
    List<DynaBean> pasteFunc(String fileIds, String actionType, DynaBean fileDynaBean);

    /**
     * 粘贴功能
     */
    List<DynaBean> paste(String fileIds, String actionType, DynaBean targetFileBean);

    List<DynaBean> packageFile(String fileIds, String sysPath, String name, DynaBean fileDynaBean);

    void writePackageFile(DynaBean detailFileBean,String packagePath, String zipPath, Boolean existed);

    /**
     * Overload for a whole list of file records, as opposed to the single-record form above that
     * also takes a zip path and an existed flag.
     */
    void writePackageFile(List<DynaBean> objFiles, String packagePath);

    void doUpdatePerm(String text, DynaBean fileDynaBean, String permForm);
    
    /**
	 * 新增快捷功能管理员
	 */
	public void addFaster(String ids, String value);

	/**
	 * 调整快捷功能树的节点顺序
	 */
	public void orderFaster(String ids, String targetId, Boolean flag);
}
