/*
 * Serves a workflow diagram as a PNG image, either as a base64 data URI or as a file written under
 * a fixed name. The diagram XML comes from the request, or it is rebuilt from a record's process
 * definition. When it is rebuilt, the record's history logs are replayed into the transitions and
 * tasks that were taken. Those are mapped to edge point lists and node boxes from the stored node
 * info, and appended to the XML as extra drawing commands. The result is rendered onto a Java2D
 * canvas. Control runs from expImg to drawFlowInfo, then buildData, then the two highlight
 * methods, and finally exportImage.
 */
package com.je.mxgraph.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.ArrayUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.mxgraph.vo.TransVo;
import com.je.wf.processVo.ProcessInfo;
import com.je.wf.processVo.ProcessVoBuilder;
import com.je.wf.processVo.TaskNodeInfo;
import com.je.wf.service.WfHistoryManager;
import com.je.wf.vo.HistoryLog;
import com.mxgraph.canvas.mxGraphicsCanvas2D;
import com.mxgraph.reader.mxDomOutputParser;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.mxXmlUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.util.Base64;

/**
 * Request handler whose endpoints live under /je/mxGraph/mxGraph and which relies on the services
 * and helpers inherited from AbstractDynaController.
 */
@Controller
@RequestMapping(value = "/je/mxGraph/mxGraph")
public class MxGraphController extends AbstractDynaController {


    /**
     * Supplies the ordered history logs that buildData replays to find the transitions and tasks
     * to highlight.
     */
    @Autowired
    private WfHistoryManager wfHistoryManager;

    /**
     * Takes either URL-encoded diagram XML in "xml" or a table code plus primary key, and writes
     * back the image location or data URI; "type" selects the output form.
     */
    @RequestMapping(value = "/expImg", method = RequestMethod.POST)
    @ResponseBody
    public void expImg(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String type = request.getParameter("type");
        String xml = request.getParameter("xml");
        if (StringUtil.isNotEmpty(xml)) {
            try {
                xml = URLDecoder.decode(xml, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new PlatformException("工作流生成流程图异常", PlatformExceptionEnum.JE_WF_EXPIMAGE_EROOR,request, e);
            }

        } else {
            // With no XML in the request, the diagram is rebuilt from the record's workflow; this
            // can yield null when the record or process data is missing.
            xml = drawFlowInfo(xml, param);
        }
        // A null or empty result skips rendering, so nothing is written to the response.
        if (StringUtil.isNotEmpty(xml)) {
            String url = exportImage(xml, type, param);
            toWrite(url, param.getRequest(), param.getResponse());
        }
    }

    /**
     * Renders the diagram XML and returns either "data:image/png;base64,..." when type is
     * "base64", or the relative path "/graphImage.png" after writing the file.
     */
    private String exportImage(String imageXML, String type, MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String path = "/";
        String processName = "graphImage";
        try {
            // Points absolute image URLs in the XML at the current server
            int start = imageXML.indexOf("http://");
            if (start != -1) {
                int end = imageXML.indexOf("/JE", start + 1);
                if (end != -1) {
                    String url = imageXML.substring(start, end);
                    String newUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
                    imageXML = imageXML.replaceAll(url, newUrl);
                }
            }
            Element root = mxXmlUtils.parseXml(imageXML).getDocumentElement();

            // Missing width or height attributes fall back to 800 by 500; a non-numeric value
            // makes parseInt throw, and the catch below turns that into a PlatformException.
            int width = Integer.parseInt(StringUtil.isEmpty(root.getAttribute("width")) ? "800" : root.getAttribute("width"));
            int height = Integer.parseInt(StringUtil.isEmpty(root.getAttribute("height")) ? "500" : root.getAttribute("height"));

            // Creates output image
            BufferedImage image = null;
            String transparent = request.getParameter("transparent");
            // 透明背景
            if ("1".equals(transparent)) {
                // The ABGR buffer starts fully transparent, while the other branch paints a white
                // background first.
                image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
            } else {
                image = mxUtils.createBufferedImage(width, height, Color.WHITE);
            }

            Graphics2D g2 = image.createGraphics();
            mxUtils.setAntiAlias(g2, true, true);

            mxGraphicsCanvas2D gc2 = new mxGraphicsCanvas2D(g2);
            // The parser starts at the root's first child and moves on through its siblings, so
            // the commands that drawFlowInfo appends to the root are drawn last, on top of the
            // original shapes.
            new mxDomOutputParser(gc2).read(root.getFirstChild());

            // The base64 branch returns here; the file branch falls through to the fixed path
            // returned at the end.
            if ("base64".equals(type)) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write(image, "png", os);

                return "data:image/png;base64," + Base64.getEncoder().encodeToString(os.toByteArray());
            } else {
                // The same file name is used on every call, so each export replaces the previous
                // graphImage.png.
                File png = jeFileManager.readFile(path + processName + ".png", JEFileType.PLATFORM);
                ImageIO.write(image, "png", png);
            }
        } catch (Exception e) {
            throw new PlatformException("工作流生成流程图异常", PlatformExceptionEnum.JE_WF_EXPIMAGE_EROOR,request, e);
        }
        return "/" + processName + ".png";
    }

    /**
     * The incoming xml argument is ignored and replaced by the stored diagram XML from buildData,
     * which is parsed with JDOM, extended with highlight commands and serialised back to a string.
     */
    private String drawFlowInfo(String xml, MethodArgument param) {
        JSONObject info = buildData(param);
        if (null == info || !info.has("xml")) {
            return null;
        }
        xml = info.getString("xml");
        StringReader read = new StringReader(xml);
        InputSource source = new InputSource(read);
        SAXBuilder sb = new SAXBuilder();
        try {
            Document doc = sb.build(source);
            org.jdom.Element root = doc.getRootElement();
            // Lines are appended before cells, so highlighted task boxes are drawn over the
            // highlighted edges.
            highlightLines(root, info);
            highlightCells(root, info);

            Format format = Format.getPrettyFormat();
            XMLOutputter xmlout = new XMLOutputter(format);

            // 输出到字符串中
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            xmlout.output(root, bo);
            xml = bo.toString("UTF-8");
            return xml;
        } catch (Exception e) {
            throw new PlatformException("工作流生成流程图异常", PlatformExceptionEnum.JE_WF_EXPIMAGE_EROOR,param.getRequest(), e);
        }
    }

    /**
     * Each entry in "edges" is a list of points with x and y; it becomes a green, 3-wide path made
     * of one move command followed by line commands, then a stroke.
     */
    private void highlightLines(org.jdom.Element root, JSONObject info) {
        JSONArray edges = info.getJSONArray("edges");
        // Keys whose value is the bare string "empty" become commands without attributes; the
        // others become elements whose attributes are the nested object's pairs.
        JSONObject line = JSONObject.fromObject("{strokecolor:{color:'limegreen'},strokewidth:{width:3},begin:'empty'}");
        // One save is appended even when there are no edges.
        root.addContent(new org.jdom.Element("save"));
        for (int i = 0; i < edges.size(); i++) {
            Iterator<String> keys = line.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                org.jdom.Element node = new org.jdom.Element(key);
                // A nested object's getString is its JSON text, never "empty", so only bare
                // "empty" values skip the attribute copy.
                if (!"empty".equals(line.getString(key))) {
                    JSONObject attr = line.getJSONObject(key);
                    Iterator<String> attrs = attr.keys();
                    while (attrs.hasNext()) {
                        String attrStr = attrs.next();
                        String valStr = attr.getString(attrStr);
                        node.setAttribute(attrStr, valStr);
                    }
                }
                root.addContent(node);
            }
            JSONArray points = edges.getJSONArray(i);
            // For example, the points (10,20),(10,80),(60,80) become move x=10 y=20, line x=10
            // y=80, line x=60 y=80.
            for (int j = 0; j < points.size(); j++) {
                JSONObject point = points.getJSONObject(j);
                String nodeName = "line";
                if (j == 0) {
                    nodeName = "move";
                }
                org.jdom.Element node = new org.jdom.Element(nodeName);
                node.setAttribute("x", point.getString("x"));
                node.setAttribute("y", point.getString("y"));
                root.addContent(node);
            }
            root.addContent(new org.jdom.Element("stroke"));
            root.addContent(new org.jdom.Element("save"));
        }
    }

    /**
     * Each entry in "nodes" is a node-info object; it becomes a red, 3-wide rounded rectangle with
     * corner radius 6, filled and stroked and then restored.
     */
    private void highlightCells(org.jdom.Element root, JSONObject info) {
        JSONArray nodes = info.getJSONArray("nodes");
        JSONObject task = JSONObject.fromObject("{strokecolor:{color:'red'},strokewidth:{width:3},roundrect:{dx:6,dy:6},fillstroke:'empty',restore:'empty'}");
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject nodeInfo = nodes.getJSONObject(i);
            Iterator<String> keys = task.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                org.jdom.Element node = new org.jdom.Element(key);
                if (!"empty".equals(task.getString(key))) {
                    JSONObject attr = task.getJSONObject(key);
                    Iterator<String> attrs = attr.keys();
                    while (attrs.hasNext()) {
                        String attrStr = attrs.next();
                        String valStr = attr.getString(attrStr);
                        // The colour is forced to red when the node's name equals info's "doTask";
                        // the template value is also red, and buildData always sends doTask as an
                        // empty string.
                        if ("color".equals(attrStr) && nodeInfo.containsKey("name") && info.containsKey("doTask") && nodeInfo.getString("name").equals(info.getString("doTask"))) {
                            valStr = "red";
                        }
                        node.setAttribute(attrStr, valStr);
                    }
                    // The node's "box" pairs are copied after the template's dx and dy, so a box
                    // key with the same name would replace the template value.
                    if ("roundrect".equals(key) && nodeInfo.containsKey("box")) {
                        JSONObject box = nodeInfo.getJSONObject("box");
                        Iterator<String> attrs1 = box.keys();
                        while (attrs1.hasNext()) {
                            String attrStr = attrs1.next();
                            String valStr = box.getString(attrStr);
                            node.setAttribute(attrStr, valStr);
                        }
                    }
                }
                root.addContent(node);
            }
            // A save goes between nodes but not after the last one.
            if (i < nodes.size() - 1) {
                root.addContent(new org.jdom.Element("save"));
            }
        }
    }

    /**
     * Walks the target map of a node depth first, looking for a direct target equal to name, and
     * returns "source>>target" when found. Scanning of a node's targets stops at the first
     * join-type target. Each recursive result overwrites the previous one, so a match on an
     * earlier branch can be replaced by a later branch's null.
     */
    private String dgFork(String name, JSONObject node, JSONObject nodeInfos) {
        String line = null;
        Iterator<String> keys = node.getJSONObject("target").keys();

        while (keys.hasNext()) {
            String target = keys.next();
            JSONObject info = nodeInfos.getJSONObject(target);
            if (name.equals(target)) {
                line = node.getString("name") + ">>" + target;
                break;
            }
            if ("join".equals(info.getString("type"))) {
                break;
            }
            line = dgFork(name, info, nodeInfos);
        }
        return line;
    }

    /**
     * Builds the highlight data as "xml" (when stored), "nodes" (node-info objects of tasks still
     * open in the history), "edges" (point lists of transitions taken) and "doTask". It returns
     * null when the record keys or the stored node info are missing.
     */
    private JSONObject buildData(MethodArgument param) {
        String tableCode = param.getTableCode();
        String pkValue = param.getPkValue();
        HttpServletRequest request = param.getRequest();
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(pkValue)) {
            return null;
        }
        List<HistoryLog> historys = wfHistoryManager.findHistory(tableCode, pkValue, true);
        String logs = jsonBuilder.buildObjListToJson(new Long(historys.size()), historys, false);
        JSONArray.fromObject(logs);

        // A "pdid" request parameter overrides the process definition id stored on the record in
        // SY_PDID.
        String pdid = request.getParameter("pdid");
        DynaBean dynaBean = null;
        if (StringUtil.isEmpty(pdid)) {
            dynaBean = serviceTemplate.selectOneByPk(tableCode, pkValue);
            pdid = dynaBean.getStr("SY_PDID");
        }
        // Escapes backslashes and quotes since the id is placed inside a SQL string literal
        String safePdid = StringUtil.escapeSql(pdid);
        // Loads the process-info row for this definition id whose last-version flag is not 'none',
        // reading only the id, node info and diagram XML columns.
        DynaBean processBean = serviceTemplate.selectOne("JE_CORE_PROCESSINFO", " AND PROCESSINFO_PROCESSDEFINIT_ID='" + safePdid + "' AND PROCESSINFO_LASTVERSION!='none'", "JE_CORE_PROCESSINFO_ID,PROCESSINFO_NODEINFO,PROCESSINFO_IMAGEXML");
        String nodeInfosStr = processBean.getStr("PROCESSINFO_NODEINFO");

        if (StringUtil.isEmpty(nodeInfosStr)) {
            return null;
        }

        JSONObject formatData = new JSONObject();
        JSONObject nodeInfos = JSONObject.fromObject(nodeInfosStr);
        String xml = processBean.getStr("PROCESSINFO_IMAGEXML");
        // Without stored XML no "xml" key is set, and drawFlowInfo then returns null so no image
        // is made.
        if (StringUtil.isNotEmpty(xml)) {
            try {
                xml = URLDecoder.decode(xml, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new PlatformException("工作流生成流程图异常", PlatformExceptionEnum.JE_WF_EXPIMAGE_EROOR, param.getRequest(),e);
            }
            formatData.put("xml", xml);
        }


        SecurityUserHolder.getCurrentUser().getUserId();
        ProcessInfo processInfo = ProcessVoBuilder.getProcess(pdid);
        String doTask = "";
        JSONArray lines = JSONArray.fromObject("[]");
        JSONArray tasks = JSONArray.fromObject("[]");
        List<TransVo> lists = new ArrayList<TransVo>();
        // The start-to-first-task transition is recorded first, so it is highlighted even if later
        // history never mentions it.
        if(StringUtil.isNotEmpty(processInfo.getFirstTaskNode())){
            lists.add(new TransVo(JEUUID.uuid(), "start", "to_submit", processInfo.getFirstTaskNode()));
        }

        Set<String> disabledIds = new HashSet<>();
        // The history is replayed in order. For example, A submitting to B adds A>>B. A rollback
        // logged on node B then finds A>>B as the newest submit into B and disables it, so only
        // start>>A survives.
        for (int index = 0; index < historys.size(); index++) {
            HistoryLog log = historys.get(index);
            String nodeName = log.getNodeName();
            String transCode = log.getTransCode();
            TaskNodeInfo taskNodeInfo = processInfo.getTaskNode(nodeName);
            // A log without a transition code marks that node as a task to box, not a move between
            // nodes.
            if (StringUtil.isEmpty(transCode)) {
                tasks.add(nodeName);
            } else if (transCode.equals("to_submit")) {
                if ("fork".equals(taskNodeInfo.getType())) {
                    if (StringUtil.isNotEmpty(log.getTargerTransition())) {
                        // A fork submit may name several comma-separated transitions, and each
                        // becomes its own edge out of the fork node.
                        String[] targets = log.getTargerTransition().split(",");
                        for (String targer : targets) {
                            lists.add(new TransVo(JEUUID.uuid(), nodeName, "to_submit", taskNodeInfo.getToNameByTranistion(targer)));
                        }
                    }
                } else if ("decision".equals(taskNodeInfo.getType())) {
                    lists.add(new TransVo(JEUUID.uuid(), nodeName, "to_submit", taskNodeInfo.getToNameByTranistion(log.getTargerTransition())));
                } else {
                    lists.add(new TransVo(JEUUID.uuid(), nodeName, "to_submit", taskNodeInfo.getToNameByTranistion(log.getTargerTransition())));
                }
            } else {
                if (transCode.equals("to_withdraw") || transCode.equals("to_rollback")) {
                    // Disables the latest submit that led into this node
                    for (int i = lists.size() - 1; i >= 0; i--) {
                        TransVo tv = lists.get(i);
                        if (tv.getTo().equals(nodeName) && "to_submit".equals(tv.getTran())) {
                            disabledIds.add(tv.getId());
                            break;
                        }
                    }
                } else if (!ArrayUtils.contains(new String[]{"to_callentrust", "to_entrust", "to_transmit"}, transCode)) {
                    if (StringUtil.isNotEmpty(transCode)) {
                        lists.add(new TransVo(JEUUID.uuid(), nodeName, "to_submit", taskNodeInfo.getToNameByTranistion(log.getTargerTransition())));
                    }
                }
            }
        }
        // Disabled transitions are dropped here, after the whole history is read, so a later
        // withdraw can still cancel an earlier submit.
        for (TransVo tv : lists) {
            if (!disabledIds.contains(tv.getId())) {
                lines.add(tv.getNode() + ">>" + tv.getTo());
            }
        }
        JSONArray cells = JSONArray.fromObject("[]");
        JSONArray edges = JSONArray.fromObject("[]");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            String line = lines.getString(i);
            String names[] = line.split(">>");
            // The node info maps each node name to an object whose "target" map gives, per target
            // name, the point list of the connecting edge.
            JSONObject source = nodeInfos.getJSONObject(names[0]);
            if (null != source && source.containsKey("target")) {
                JSONObject target = source.getJSONObject("target");
                // The length check covers lines with an empty target, since "A>>".split(">>")
                // yields only ["A"].
                if (names.length > 1 && null != target && target.containsKey(names[1])) {
                    JSONArray edge = target.getJSONArray(names[1]);
                    edges.add(edge);
                }
            }
        }
        // Task names with no entry in the node info are skipped; a name logged twice is boxed
        // twice.
        for (int i = 0; tasks != null && i < tasks.size(); i++) {
            String node = tasks.getString(i);
            if (nodeInfos.containsKey(node)) {
                cells.add(nodeInfos.getJSONObject(node));
            }
        }
        formatData.put("nodes", cells);
        formatData.put("edges", edges);
        formatData.put("doTask", doTask);

        return formatData;
    }
}
