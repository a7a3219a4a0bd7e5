/*
 * Manages the files behind a workflow definition: the jPDL XML, the mxGraph XML and an optional
 * PNG rendering. All three share a directory and a base name, and take their suffixes from config
 * keys. saveProcessFile writes them to the editing directory, and copyJpdlFile copies them to the
 * deployed directory under the process key. The two delete methods remove all three files from one
 * or the other directory. loadProcessImage lists each instance's open jBPM tasks and returns HTML
 * that uses the deployed image as a background. All file access goes through JeFileManager with
 * the platform file type.
 */
package com.je.wf.service;

import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.document.service.JeFileManager;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.mxgraph.canvas.mxGraphicsCanvas2D;
import com.mxgraph.reader.mxDomOutputParser;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.mxXmlUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

import org.dom4j.DocumentException;
import org.jbpm.api.TaskQuery;
import org.jbpm.api.TaskService;
import org.jbpm.api.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wfFileManager")
public class WfFileManagerImpl implements WfFileManager {

    /**
     * jBPM task service, used only to list an instance's open tasks when the image HTML is built.
     */
    @Autowired
    private TaskService taskService;

    @Autowired
    private JeFileManager jeFileManager;

    @Override
    public void saveProcessFile(String fileName, String mxXmlInfo, String jpdlXmlInfo, String imgXmlInfo, Integer imgWidth, Integer imgHeight)
            throws DocumentException, UnsupportedEncodingException {
        // Every path is directory plus file name plus suffix, so the jPDL, mxGraph and image files
        // of one name sit side by side.
        String basePath = WebUtils.getConfigVar("jbpm.jpdl.process");
        String jbpmPath = basePath + fileName + WebUtils.getConfigVar("jbpm.jpdl.suffix");
        String xmPath = basePath + fileName + WebUtils.getConfigVar("jbpm.mx.suffix");
        //将URL编码的内容解码还原
        jpdlXmlInfo = URLDecoder.decode(jpdlXmlInfo, "UTF-8");
        mxXmlInfo = URLDecoder.decode(mxXmlInfo, "UTF-8");
        // The folder is created before the files are written into it.
        jeFileManager.createFolder(basePath, JEFileType.PLATFORM);
        jeFileManager.createFile(jbpmPath, jpdlXmlInfo, "UTF-8", JEFileType.PLATFORM);
        jeFileManager.createFile(xmPath, mxXmlInfo, "UTF-8", JEFileType.PLATFORM);
        // The image is rendered only when image XML is present and both sizes are positive, so
        // both sizes must be non-null whenever image XML is given.
        if (StringUtil.isNotEmpty(imgXmlInfo) && imgWidth > 0 && imgHeight > 0) {
            exportImage(imgWidth, imgHeight, URLDecoder.decode(imgXmlInfo, "UTF-8"), basePath + fileName + WebUtils.getConfigVar("jbpm.img.suffix"));
        }
    }

    @Override
    public void copyJpdlFile(String fileName, String processKey) {
        // Source names use the editing file name and destination names use the process key, so a
        // deployed definition is found by its key.
        String srcJpdlName = WebUtils.getConfigVar("jbpm.jpdl.process") + fileName + WebUtils.getConfigVar("jbpm.jpdl.suffix");
        String srcXmName = WebUtils.getConfigVar("jbpm.jpdl.process") + fileName + WebUtils.getConfigVar("jbpm.mx.suffix");
        String desJpdlName = WebUtils.getConfigVar("jbpm.jpdl.deployed") + processKey + WebUtils.getConfigVar("jbpm.jpdl.suffix");
        String desXmName = WebUtils.getConfigVar("jbpm.jpdl.deployed") + processKey + WebUtils.getConfigVar("jbpm.mx.suffix");
        //创建目录
        jeFileManager.createFolder(WebUtils.getConfigVar("jbpm.jpdl.deployed"), JEFileType.PLATFORM);
        //拷贝文件
        jeFileManager.copyFile(srcJpdlName, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, desJpdlName, JEFileType.PLATFORM);
        jeFileManager.copyFile(srcXmName, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, desXmName, JEFileType.PLATFORM);
        String srcImgName = WebUtils.getConfigVar("jbpm.jpdl.process") + fileName + WebUtils.getConfigVar("jbpm.img.suffix");
        // The image is copied only if it exists, because saving can skip it; the two XML files are
        // copied without this check.
        if (jeFileManager.existsFile(srcImgName, JEFileType.PLATFORM)) {
            jeFileManager.copyFile(srcImgName, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, WebUtils.getConfigVar("jbpm.jpdl.deployed") + processKey + WebUtils.getConfigVar("jbpm.img.suffix"), JEFileType.PLATFORM);
        }
    }

    @Override
    public void loadProcessImage(String pdids, String piids, JSONObject returnObj) {
        String pdid;
        String piid;
        String imgPath;
        ProcessInfo processInfo;
        // pdids and piids are parallel comma lists paired by index. The loop runs over the
        // instance ids, so each one needs a definition id at the same position. Example: pdids
        // 'p1,p2' with piids '10,20' fills keys 10 and 20.
        String[] pdidArray = pdids.split(",");
        String[] piidArray = piids.split(",");

        for (int i = 0; i < piidArray.length; i++) {
            pdid = pdidArray[i];
            processInfo = ProcessVoBuilder.getProcess(pdid);

            piid = piidArray[i];
            // Points to the deployed image, named by the definition id.
            imgPath = WebUtils.getConfigVar("jbpm.jpdl.deployed") + pdid + WebUtils.getConfigVar("jbpm.img.suffix");
            //找到任务节点
            TaskQuery tq = taskService.createTaskQuery();
            tq.processDefinitionId(pdid);
            //指定流程
            tq.processInstanceId(piid);
            List<Task> tasks = tq.list();
            // An instance with no open tasks still gets HTML showing the image, just with no
            // boxes.
            if (tasks != null && tasks.size() > 0) {
                List<TaskNodeInfo> taskNodeInfos = new ArrayList<TaskNodeInfo>();
                for (Task task : tasks) {
                    taskNodeInfos.add(processInfo.getTaskNode(task.getActivityName()));
                }
                // Each instance's HTML is stored in returnObj under its instance id, at a fixed
                // size of 500 by 500.
                returnObj.put(piid, buildImageHtml(taskNodeInfos, imgPath, 500, 500));
            } else {
                returnObj.put(piid, buildImageHtml(new ArrayList<TaskNodeInfo>(), imgPath, 500, 500));
            }
        }
    }

    /***
     * 功能描述：生成图形基调html
     *
     * @param taskNodeInfos 所有可操作的节点任务
     * @param imgPath       图片路径
     * @param width         图片宽
     * @param height        图片高
     */
    private String buildImageHtml(List<TaskNodeInfo> taskNodeInfos,
                                  String imgPath, Integer width, Integer height) {
        // Builds a one-cell table with the image as its background. A red bordered, absolutely
        // positioned div is appended once per node, and every div has the same styling.
        StringBuffer html = new StringBuffer();
        html.append("<table border=0 cellspacing=0 cellpadding=0 width=" + width
                + " height=" + height + "  style='position:relative'>");
        html.append("  <tr>");
        html.append("    <td width=" + width + " height=" + height
                + " style=background-image:url('" + imgPath + "') valign=top>");

        for (TaskNodeInfo taskNodeInfo : taskNodeInfos) {
            html.append("    <div style='position:absolute;");
            html.append("                z-index:1;"
                    + "    border-color: red;" + "    border-width: 4; ");
            html.append("                border-style: groove; background-color: transparent;'>");
            html.append("    </div>");
        }
        html.append("    </td>");
        html.append("  </tr>");
        html.append("</table>");
        return html.toString();
    }

    /**
     * Renders mxGraph image XML onto a white w by h canvas with anti-aliasing, reading from the
     * first child of the document element. It writes the result as PNG to the file that
     * jeFileManager resolves for the path. Any parse or write failure is printed and swallowed, so
     * saveProcessFile still completes without the image.
     */
    private void exportImage(int w, int h, String imageXML, String path) {
        File png = jeFileManager.readFile(path, JEFileType.PLATFORM);
        BufferedImage image = mxUtils.createBufferedImage(w, h, Color.WHITE);
        Graphics2D g2 = image.createGraphics();
        mxUtils.setAntiAlias(g2, true, true);
        mxGraphicsCanvas2D gc2 = new mxGraphicsCanvas2D(g2);
        try {
            new mxDomOutputParser(gc2).read(mxXmlUtils
                    .parseXml(imageXML).getDocumentElement().getFirstChild());
            ImageIO.write(image, "png", png);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void delProcessFile(String fileName) {
        // Removes the jPDL, mxGraph and image files of this name from the editing directory.
        jeFileManager.deleteFile(WebUtils.getConfigVar("jbpm.jpdl.process") + fileName + WebUtils.getConfigVar("jbpm.jpdl.suffix"), JEFileType.PLATFORM);
        jeFileManager.deleteFile(WebUtils.getConfigVar("jbpm.jpdl.process") + fileName + WebUtils.getConfigVar("jbpm.mx.suffix"), JEFileType.PLATFORM);
        jeFileManager.deleteFile(WebUtils.getConfigVar("jbpm.jpdl.process") + fileName + WebUtils.getConfigVar("jbpm.img.suffix"), JEFileType.PLATFORM);
    }

    @Override
    public void delDeployFile(String fileName) {
        // Removes the same three files from the deployed directory, where copyJpdlFile named them
        // by process key.
        jeFileManager.deleteFile(WebUtils.getConfigVar("jbpm.jpdl.deployed") + fileName + WebUtils.getConfigVar("jbpm.jpdl.suffix"), JEFileType.PLATFORM);
        jeFileManager.deleteFile(WebUtils.getConfigVar("jbpm.jpdl.deployed") + fileName + WebUtils.getConfigVar("jbpm.mx.suffix"), JEFileType.PLATFORM);
        jeFileManager.deleteFile(WebUtils.getConfigVar("jbpm.jpdl.deployed") + fileName + WebUtils.getConfigVar("jbpm.img.suffix"), JEFileType.PLATFORM);
    }

}
