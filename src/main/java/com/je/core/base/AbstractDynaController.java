/*
 * Serves as the shared base for the platform's dynamic-data controllers. It declares a fixed set
 * of POST endpoints, and each one hands its whole MethodArgument to the DynaManager method of the
 * same name and returns nothing itself. Subclasses inherit these handlers under their own
 * class-level mapping, along with the injected services and the two static JSON helpers. Three
 * helpers write to the response directly: toWrite sends a text or JSONP body, download sends bytes
 * as an attachment named through encodeFileNameByBrowser, and getRequestParams copies the request
 * parameters into a fresh map.
 */
package com.je.core.base;

import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDataService;
import com.je.core.service.PCDynaBeanTemplate;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.develop.service.FunInfoManager;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import com.je.message.service.PcMessageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AbstractDynaController {
    /**
     * Built from getClass(), so log entries carry the runtime subclass name rather than the name
     * of this base class.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    protected DynaManager dynaManager;
    @Autowired
    protected PCDynaBeanTemplate dynaBeanTemplate;
    @Autowired
    protected PCServiceTemplate pcServiceTemplate;
    @Autowired
    protected PCDataService pcDataService;
    @Autowired
    protected PCDynaServiceTemplate serviceTemplate;
    @Autowired
    protected PcMessageManager pcMessageManager;
    @Autowired
    protected FunInfoManager funInfoManager;
    @Autowired
    protected DocumentManager documentManager;
    @Autowired
    protected JeFileManager jeFileManager;
    /**
     * Static, so every controller subclass shares a single JsonAssist and a single JsonBuilder;
     * the static block fills both once, when the class loads.
     */
    protected static JsonAssist jsonAssist = null;
    protected static JsonBuilder jsonBuilder = null;

    static {
        jsonAssist = JsonAssist.getInstance();
        jsonBuilder = JsonBuilder.getInstance();
    }

    /**
     * Every handler from here through getIditProcedureColumn follows one pattern. It takes a POST
     * path relative to the subclass's class-level mapping, passes the bound MethodArgument on
     * unchanged to the matching DynaManager method, and returns void, so this class writes no body
     * for these routes.
     */
    @RequestMapping(value = "/load", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void load(MethodArgument param) {
        dynaManager.load(param);
    }

    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doSave(MethodArgument param) {
        dynaManager.doSave(param);
    }

    @RequestMapping(value = "/doCopy", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doCopy(MethodArgument param) {
        dynaManager.doCopy(param);
    }

    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        dynaManager.doUpdate(param);
    }

    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doRemove(MethodArgument param) {
        dynaManager.doRemove(param);
    }

    @RequestMapping(value = "/doDisable", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doDisable(MethodArgument param) {
        dynaManager.doDisable(param);
    }

    @RequestMapping(value = "/doEnable", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doEnable(MethodArgument param) {
        dynaManager.doEnable(param);
    }

    @RequestMapping(value = "/doInsertUpdateList", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doInsertUpdateList(MethodArgument param) {
        dynaManager.doInsertUpdateList(param);
    }

    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        dynaManager.doUpdateList(param);
    }

    @RequestMapping(value = "/listUpdate", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void listUpdate(MethodArgument param) {
        dynaManager.listUpdate(param);
    }

    @RequestMapping(value = "/getInfoById", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getInfoById(MethodArgument param) {
        dynaManager.getInfoById(param);
    }

    @RequestMapping(value = "/getTree", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getTree(MethodArgument param) {
        dynaManager.getTree(param);
    }

    @RequestMapping(value = "/loadGridTree", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadGridTree(MethodArgument param) {
        dynaManager.loadGridTree(param);
    }

    @RequestMapping(value = "/treeMove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void treeMove(MethodArgument param) {
        dynaManager.treeMove(param);
    }

    @RequestMapping(value = "/doUploadFuncFile", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void doUploadFuncFile(MethodArgument param) {
        dynaManager.doUploadFuncFile(param);
    }

    @RequestMapping(value = "/uploadFile", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void uploadFile(MethodArgument param) {
        dynaManager.uploadFile(param);
    }

    @RequestMapping(value = "/checkFieldUniquen", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void checkFieldUniquen(MethodArgument param) {
        dynaManager.checkFieldUniquen(param);
    }

    @RequestMapping(value = "/executeBatchSql", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void executeBatchSql(MethodArgument param) {
        dynaManager.executeBatchSql(param);
    }

    @RequestMapping(value = "/selectList", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void selectList(MethodArgument param) {
        dynaManager.selectList(param);
    }

    @RequestMapping(value = "/selectOne", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void selectOne(MethodArgument param) {
        dynaManager.selectOne(param);
    }

    @RequestMapping(value = "/saveMark", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void saveMark(MethodArgument param) {
        dynaManager.saveMark(param);
    }

    @RequestMapping(value = "/readFuncEdit", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void readFuncEdit(MethodArgument param) {
        dynaManager.readFuncEdit(param);
    }

    @RequestMapping(value = "/savePostil", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void savePostil(MethodArgument param) {
        dynaManager.savePostil(param);
    }
    /**
     * 功能列表计步器
     */
    @RequestMapping(value = "/loadBadge", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadBadge(MethodArgument param) {
        dynaManager.loadBadge(param);
    }

    @RequestMapping(value = "/getIditProcedureColumn", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getIditProcedureColumn(MethodArgument param) {
        dynaManager.getIditProcedureColumn(param);
    }

    /**
     * Writes contents as the whole response body. When the phone parameter equals the
     * JE_CORE_PHONE system variable (fallback value "1") and a callback parameter is present, the
     * body is wrapped as a JSONP call. Otherwise it goes out as UTF-8 HTML text.
     */
    public void toWrite(String contents, HttpServletRequest request, HttpServletResponse response) {
        if (StringUtil.getDefaultValue(WebUtils.getSysVar("JE_CORE_PHONE"),"1").equals(request.getParameter("phone"))) {
            String callbackName = request.getParameter("callback");
            // Example: phone=1, callback=cb and contents {"a":1} produce the body cb({"a":1}) with
            // content type text/javascript.
            if(StringUtil.isNotEmpty(callbackName)) {
                response.setContentType("text/javascript");
                contents = callbackName + "("+ contents +")";
            } else {
                response.setContentType("text/html;charset=UTF-8");
            }
        } else {
            response.setContentType("text/html;charset=UTF-8");
        }
        if (null != response) {
            Writer writer = null;
            try {
                // Set after the content type so that the text/javascript branch, which names no
                // charset, still sends UTF-8. It must come before getWriter for the writer to pick
                // it up.
                response.setCharacterEncoding("utf-8");
                writer = response.getWriter();
                writer.write(contents);
                writer.flush();
            } catch (Exception e) {
                // Any failure while writing is rethrown as a PlatformException that carries the
                // request URI and keeps the original exception as its cause.
                throw new PlatformException("后端返回给前段返回结果出错，url链接：" + request.getRequestURI(), PlatformExceptionEnum.JE_CORE_CONTROLLER_ERROR, e);
            } finally {
                // Closed quietly whether or not the write succeeded; errors on close are
                // swallowed.
                IOUtils.closeQuietly(writer);
            }
        }
    }

    /**
     * Sends fileBytes as a download, with the content type taken from contextType and a
     * Content-disposition header marking it as an attachment. An IOException raised while writing
     * is wrapped in a PlatformException that also carries the request parameter map. One thrown by
     * getOutputStream itself propagates as declared.
     */
    protected void download(byte[] fileBytes, String fileName, String contextType, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(contextType);
        // The header has to be set before the output stream is obtained and written, because
        // headers can no longer change once the body is committed.
        response.setHeader("Content-disposition", "attachment; filename=" + encodeFileNameByBrowser(fileName, request));
        OutputStream os = response.getOutputStream();
        try {
            os.write(fileBytes);
            os.flush();
        } catch (IOException e) {
            throw new PlatformException("文件附件信息返回前端时候报错，url链接：" + request.getRequestURI(), PlatformExceptionEnum.JE_CORE_CONTROLLER_ERROR, new Object[] { request.getParameterMap() }, e);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Picks a filename encoding by User-Agent. Agents containing edge, trident or msie get URL
     * encoding of the UTF-8 bytes, where a space becomes +, so "a b.txt" turns into "a+b.txt".
     * Other agents get the UTF-8 bytes reread as ISO-8859-1, so each byte passes into the header
     * unchanged.
     */
    private static String encodeFileNameByBrowser(String fileName, HttpServletRequest request) {
        String encodeFileName = "";
        // Lower-cased so the substring checks below match regardless of the header's letter case.
        String agent = request.getHeader("User-Agent").toLowerCase();
        try {
            if ((agent.contains("edge")) || (agent.contains("trident")) || (agent.contains("msie"))) {
                encodeFileName = URLEncoder.encode(fileName, "UTF-8");
            } else {
                encodeFileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            // Falls back to the unencoded name if the charset lookup fails.
            encodeFileName = fileName;
        }
        return encodeFileName;
    }

    /**
     * Copies each request parameter into a new HashMap and keeps the full String[] value, so a
     * parameter sent twice stays a two-element array. A request with no parameters yields an empty
     * map, and a null request throws a PlatformException.
     */
    public Map<String, Object> getRequestParams(HttpServletRequest request) {
        if (request == null) {
            throw new PlatformException("请求request对象为空指针...", PlatformExceptionEnum.JE_CORE_CONTROLLER_ERROR);
        }
        // A separate map, so callers can add or remove keys without touching the request's own
        // parameter map.
        Map<String, Object> requestParams = new HashMap();
        Map<String, String[]> parameterMap = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue());
        }
        return requestParams;
    }

    /**
     * The getters return the injected service instances themselves.
     */
    public DynaManager getDynaManager() {
        return this.dynaManager;
    }

    public PCDynaBeanTemplate getDynaBeanTemplate() {
        return this.dynaBeanTemplate;
    }

    public PCServiceTemplate getPcServiceTemplate() {
        return this.pcServiceTemplate;
    }

    public PCDataService getPcDataService() {
        return this.pcDataService;
    }

    public PCDynaServiceTemplate getServiceTemplate() {
        return this.serviceTemplate;
    }

    public PcMessageManager getPcMessageManager() {
        return this.pcMessageManager;
    }

    public FunInfoManager getFunInfoManager() {
        return this.funInfoManager;
    }

    public DocumentManager getDocumentManager() {
        return this.documentManager;
    }

    public JeFileManager getJeFileManager() {
        return this.jeFileManager;
    }
}
