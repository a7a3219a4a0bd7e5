package com.je.wf.service;

import java.io.UnsupportedEncodingException;

import net.sf.json.JSONObject;

import org.dom4j.DocumentException;

/**
 * 工作流中文件接口类
 */
public interface WfFileManager {

    /***
     * 功能描述：保存流程信息
     *
     * @param fileName    需要保存的文件名
     * @param mxXmlInfo   mxGraph编辑的xml文件内容
     * @param jpdlXmlInfo jbpm规则的xml文件内容
     * @param imgXmlInfo  mxGraph转成图片的xml内容
     * @param imgWidth    转化的图片宽度
     * @param imgHeight   转化的图片高度
     */
    public void saveProcessFile(String fileName, String mxXmlInfo, String jpdlXmlInfo,
                                String imgXmlInfo, Integer imgWidth, Integer imgHeight)
            throws DocumentException, UnsupportedEncodingException;

    /***
     * 功能描述：部署流程使用的文件拷贝
     *
     * @param fileName   文件名
     * @param processKey 流程的key
     */
    public void copyJpdlFile(String fileName, String processKey);

    /***
     * 功能描述：删除编辑流程的xml文件
     *
     * @param fileName 文件名
     */
    public void delProcessFile(String fileName);

    /***
     * 功能描述：删除部署中的文件
     */
    public void delDeployFile(String fileName);

    /**
     * pdids and piids are parallel comma-separated lists. For each instance id, the image HTML is
     * put into returnObj under that id.
     */
    public void loadProcessImage(String pdids, String piids, JSONObject returnObj);

}
