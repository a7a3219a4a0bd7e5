/*
 * Handles endpoints for code records in JE_SYS_MK. It uploads and lists logo images, logs each
 * scan with its location while refreshing the record's counters, and saves a record and then
 * renders its QR code image. In createOrUpdate, the record is saved or updated through doMkSave or
 * doMkUpdate. createHtmlAndQR then reads the record's MK_MYPZXX settings and passes them to
 * createQR. The again field carries the regeneration mode from createOrUpdate into
 * createHtmlAndQR, so it must be set before that call.
 */
package com.je.mk.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileSaveType;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.DateUtils;
import com.je.core.util.QRCodeEntity;
import com.je.core.util.QRCodeUtil;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.DiskFileUtil;

import java.io.File;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/mk/mk")
public class MkController extends AbstractDynaController {
    
    /**
     * "1" makes createHtmlAndQR rebuild both the QR image and the page, and "2" rebuilds only the
     * page. The shown code only ever sets "1".
     */
    private String again;
    
 // ----Logo上传----start------------------
    @RequestMapping(value = "/saveLogo", method = RequestMethod.POST)
    @ResponseBody
    public void saveLogo(MethodArgument param) {
        // Copies the file named by the url parameter into the shared logo folder. The copy keeps
        // its last path segment as its name.
        HttpServletRequest request = param.getRequest();
        String basicFolder = "/JE/resource/qrcode/logo/";
        String file = request.getParameter("url");
        // Any ".." segment ends the request with a failure response, before a folder is created or
        // a file is copied.
        if (hasParentSegment(file)) {
            toWrite(jsonBuilder.returnFailureJson("\"文件路径不合法!\""), param.getRequest(), param.getResponse());
            return;
        }
        jeFileManager.createFolder(basicFolder, JEFileType.PLATFORM);
        // For "/a/b/logo.png", name is "logo.png" and the copy lands at
        // "/JE/resource/qrcode/logo/logo.png".
        String name = file.substring(file.lastIndexOf("/")+1);
        jeFileManager.copyFile(file, JEFileType.PLATFORM, JEFileSaveType.DEFAULT, basicFolder + name,
                JEFileType.PLATFORM);
        // Responds with the platform-relative path of the copy, which loadLogo also lists.
        toWrite("{url:\"" + basicFolder + name + "\"}", param.getRequest(), param.getResponse());
    }

    private boolean hasParentSegment(String path) {
        // Both "/" and "\" count as separators, and segments are trimmed. "a/ ../b" yields " .."
        // and matches, while "a/..b" yields "..b" and does not.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }
    @RequestMapping(value = "/loadLogo", method = RequestMethod.POST)
    @ResponseBody
    public void loadLogo(MethodArgument param) {
        // Lists every entry in the logo folder as a name and a url. A missing folder gives an
        // empty JSON array.
        File basicFolder = jeFileManager.readFile("/JE/resource/qrcode/logo/", JEFileType.PLATFORM);
        JSONArray files = new JSONArray();
        if (basicFolder.exists()) {
            File[] fs = basicFolder.listFiles();
            String basicUrl = "/JE/resource/qrcode/logo/";
            for (File f : fs) {
                JSONObject jb = new JSONObject();
                jb.put("name", f.getName());
                jb.put("url", basicUrl + f.getName());
                files.add(jb);
            }
        }
        toWrite(files.toString(), param.getRequest(), param.getResponse());
    }
  //-------------------Logo上传-------end-------------------------
    
    
    
    // --------------提交统计信息-----------------
    @RequestMapping(value = "/saveShowInfo", method = RequestMethod.POST)
    @ResponseBody
    public void saveShowInfo(MethodArgument param) {
        // Logs one scan of record mId into JE_SYS_MK_ID's statistics table JE_SYS_MKTJ. The
        // country, province and city come from request parameters, and the record's name and type
        // are copied onto the row. The record's counters are then refreshed.
        HttpServletRequest request = param.getRequest();
        String country = request.getParameter("country");
        String province = request.getParameter("province");
        String city = request.getParameter("city");
        String mId = request.getParameter("mId");
        BeanUtils.getInstance();
        DynaBean mk = serviceTemplate.selectOneByPk("JE_SYS_MK", mId);
        String mName = mk.getStr("MK_MM");
        String mtypeCode = mk.getStr("MK_MKLX_CODE");
        String mtypeName = mk.getStr("MK_MKLX_NAME");
        
        // The same formatted date is stored in MKTJ_DJRQ and compared in the count query below, so
        // the two always agree on what "today" is.
        String nowDate = DateUtils.formatDate(new Date());
        //记录统计信息
        DynaBean JE_SYS_MKTJ = new DynaBean();
        JE_SYS_MKTJ.setStr("$TABLE_CODE$", "JE_SYS_MKTJ");
        JE_SYS_MKTJ.setStr("$PK_CODE$", "JE_SYS_MKTJ_ID");
        // This fills SY_CREATETIME, which is copied into MKTJ_DJSJ below, so it must run before
        // that line.
        serviceTemplate.buildModelCreateInfo(JE_SYS_MKTJ);//加入默认创建信息
        JE_SYS_MKTJ.setStr("MKTJ_MM",mName);
        JE_SYS_MKTJ.setStr("JE_SYS_MK_ID",mId);
        JE_SYS_MKTJ.setStr("MKTJ_MKLX_NAME",mtypeName);
        JE_SYS_MKTJ.setStr("MKTJ_MKLX_CODE",mtypeCode);
        //统计时间
        JE_SYS_MKTJ.setStr("MKTJ_DJSJ",JE_SYS_MKTJ.getStr("SY_CREATETIME"));
        JE_SYS_MKTJ.setStr("MKTJ_DJRQ",nowDate);
        //统计地点
        JE_SYS_MKTJ.setStr("MKTJ_GJ",country);
        JE_SYS_MKTJ.setStr("MKTJ_SF",province);
        JE_SYS_MKTJ.setStr("MKTJ_CS",city);
        // The insert must come before the update, so that today's count includes this scan.
        serviceTemplate.insert(JE_SYS_MKTJ);
        //使用库中记录的主键并转义反斜杠和单引号，防止SQL注入
        String storedId = mk.getStr("JE_SYS_MK_ID");
        String safeId = StringUtil.escapeSql(storedId);
        //更新累积扫码次数，今日统计次数
        pcServiceTemplate.executeSql("update JE_SYS_MK set MK_LJSMCS = MK_LJSMCS+1 , MK_JRSMCS = (select count(*) from JE_SYS_MKTJ where JE_SYS_MK_ID = '"+safeId+"' and MKTJ_DJRQ = '"+nowDate+"') "+
        " where JE_SYS_MK_ID = '"+safeId+"'");
    }
    
    /**
     * 获取访问者IP：依次从x-forwarded-for、Proxy-Client-IP、WL-Proxy-Client-IP请求头获取，
     * 都不存在时调用request.getRemoteAddr()。
     * @param request
     * @return
     */
    private String getIpAddr(HttpServletRequest request) { 
        String ip = request.getHeader("x-forwarded-for"); 
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) { 
            ip = request.getHeader("Proxy-Client-IP"); 
       } 
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) { 
            ip = request.getHeader("WL-Proxy-Client-IP"); 
       } 
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) { 
            ip = request.getRemoteAddr(); 
       } 
        return ip; 
    }
    
  //根据数据回填主信息开始--------------------------
    
    @RequestMapping(value = "/createOrUpdate", method = RequestMethod.POST)
    @ResponseBody
    public void createOrUpdate(MethodArgument param) {
        // A non-empty JE_SYS_MK_ID means update, and anything else means insert. Either way the
        // saved bean, with its key, feeds the QR step.
        DynaBean dynaBean = param.getDynaBean();
        again = "1";
        String id = dynaBean.getStr("JE_SYS_MK_ID");
        if (StringUtil.isNotEmpty(id)) {
            dynaBean = doMkUpdate(param);
        } else {
            dynaBean = doMkSave(param);
        }
        
        String qrUrl=createHtmlAndQR(dynaBean,param);
        // A null result means createHtmlAndQR has already written a failure response, so nothing
        // more is written.
        if(qrUrl!=null){
            toWrite(jsonBuilder.returnSuccessJson("{\"url\":\"" + qrUrl + "\",\"id\":\""+dynaBean.getStr("JE_SYS_MK_ID")+"\"}"), param.getRequest(), param.getResponse());
        }

    }
    
    private String createHtmlAndQR(DynaBean JE_SYS_MK,MethodArgument param){
        // For id "abc", the image is "/JE/data/mk/qr/abc.png" and the page is
        // "/JE/data/mk/html/abc.html".
        String mId=JE_SYS_MK.getStr("JE_SYS_MK_ID");
        String qrUrl="/JE/data/mk/qr/"+mId+".png";
        String htmlUrl="/JE/data/mk/html/"+mId+".html";
        // The system variable holds only the host part. The QR content is built on it as the phone
        // page plus ?id= followed by the record id.
        String url=WebUtils.getSysVar("JE_SYS_LOCALADDRESS");
        try {
            if(StringUtil.isNotEmpty(url)){
                //url仅为域名地址
                url = url + "/static/ux/phone/view/template/qrcode/index.html?id="+mId;
                if("1".equals(again)){
                    
                    //生成HTML文件和二维码
                    String MK_MYPZXX = JE_SYS_MK.getStr("MK_MYPZXX");
                    // MK_MYPZXX must be JSON with logo, color, bgcolor and width. json-lib's
                    // getString and getInt throw when a key is missing, and the catch below turns
                    // that into a PlatformException.
                    JSONObject jsonObject = JSONObject.fromObject(MK_MYPZXX);
                    String logoUrl=jsonObject.getString("logo");
                    String qColor=jsonObject.getString("color");
                    String bColor=jsonObject.getString("bgcolor");
                    int width=jsonObject.getInt("width");
                    
                    createQR(qrUrl,url,logoUrl,qColor,bColor,width);//生成二维码
                    createHTML(htmlUrl,JE_SYS_MK);//生成HTML文件
                }else if("2".equals(again)){//不更新二维码
                    createHTML(htmlUrl,JE_SYS_MK);//生成HTML文件
                }
            }else{
                toWrite(jsonBuilder.returnFailureJson("\"系统设置中访问地址不能为空，请填写!\""),param.getRequest(), param.getResponse());
                return null;
            }
        } catch (Exception e) {
            throw new PlatformException("平台码库生成HTML文件异常",PlatformExceptionEnum.JE_SYS_MK_CREATEHTML_ERROR,param.getRequest(),e);
        }
        // Returns the same path as qrUrl.
        return "/JE/data/mk/qr/"+mId+".png";
    }
    
    private void createQR(String qrUrl,String url,String logoUrl,String qCoror,String bColor,int width){
        QRCodeEntity qrcode = new QRCodeEntity();
        qrcode.setContent(url);
        // Both the output and the logo are given as platform-relative paths and are prefixed with
        // the default disk base path.
        qrcode.setQrcodePath(DiskFileUtil.getBasePath(JEFileSaveType.DEFAULT) + qrUrl);
        if(StringUtil.isEmpty(logoUrl)){
            qrcode.setLogoFlag(false);
        }else{
            qrcode.setLogoPath(DiskFileUtil.getBasePath(JEFileSaveType.DEFAULT)+logoUrl);
            qrcode.setLogoFlag(true);
        }
        qrcode.setFormat("png");
        // 'H' is the highest QR error-correction level. It keeps the code readable when a logo
        // covers part of it.
        qrcode.setQrcodeErrorCorrect('H');
        //动态判断二维码的大小
        if(StringUtil.isEmpty(width+"")){
            qrcode.setWidth(240);
            qrcode.setHeight(240);
            qrcode.setVersion(15);
        }else{
            qrcode.setWidth(width);
            qrcode.setHeight(width);
            // Each listed width is paired with the QR version whose 17+4×version modules come to
            // about 3 pixels each. For example, 300 px gives version 20, which has 97 modules.
            // Other widths leave the version unset.
            switch(width){
            case 115:
                qrcode.setVersion(5);
                break;
            case 175:
                qrcode.setVersion(10);
                break;
            case 240:
                qrcode.setVersion(15);
                break;
            case 300:
                qrcode.setVersion(20);
                break;
            case 415:
                qrcode.setVersion(30);
                break;
            case 535:
                qrcode.setVersion(40);
                break;
            }
        }
        if(StringUtil.isNotEmpty(qCoror)){
            qrcode.setqColor(qCoror);
        }
        if(StringUtil.isNotEmpty(bColor)){
            qrcode.setbColor(bColor);
        }
        // 'B' selects QR byte mode for the url content.
        qrcode.setQrcodeEncodeModel('B');
        QRCodeUtil.createQRCode(qrcode);
    }
     
    private void createHTML(String url,DynaBean JE_SYS_MK){
    }
    
    /**
     * Stamps edit info, stores any batch files, then updates. Only when uploadableFields is sent
     * is the row reloaded by key and the ckeditor fields stripped.
     */
    private DynaBean doMkUpdate(MethodArgument param) {
        DynaBean dynaBean=param.getDynaBean();
        String batchFilesFields=param.getBatchFilesFields();
        String funcCode=param.getFuncCode();
        HttpServletRequest request=param.getRequest();
        String tableCode=param.getTableCode();
        serviceTemplate.buildModelModifyInfo(dynaBean);// 注入默认编辑信息
        if (StringUtil.isNotEmpty(batchFilesFields)) {// 批量文件处理
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, false,
                    request);
        }
        DynaBean updated = serviceTemplate.update(dynaBean);// 执行保存操作
        if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
            // The reload returns the row as stored, including values filled in during the update.
            updated = serviceTemplate.selectOneByPk(tableCode, updated.getPkValue());
            String ckeditorFields = request.getParameter("ckeditorFields");
            if (StringUtil.isNotEmpty(ckeditorFields)) {
                for (String f : ckeditorFields.split(",")) {
                    updated.remove(f);// 移除ckeditor字段
                }
            }
        }
        return updated;
    }
    
    /**
     * Stamps creation info, generates coded fields, stores batch files, then inserts and builds
     * tree children. The ckeditor fields are always removed from the returned bean.
     */
    private DynaBean doMkSave(MethodArgument param){
        DynaBean dynaBean=param.getDynaBean();
        String codeGenFieldInfo=param.getCodeGenFieldInfo();
        String batchFilesFields=param.getBatchFilesFields();
        String funcCode=param.getFuncCode();
        HttpServletRequest request=param.getRequest();
        serviceTemplate.buildModelCreateInfo(dynaBean);// 注入默认创建信息
        // Codes are generated before the save, so that they are persisted with the row.
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {// 代码生成
            dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
        }
        if (StringUtil.isNotEmpty(batchFilesFields)) {// 批量文件处理
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, true,
                    request);
        }
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);// 执行保存操作
        // Runs after the insert because it needs the saved row.
        dynaBeanTemplate.doChildrenTree(inserted, funcCode);// 生成子节点数据
        String ckeditorFields = request.getParameter("ckeditorFields");
        if (StringUtil.isNotEmpty(ckeditorFields)) {
            for (String f : ckeditorFields.split(",")) {
                inserted.remove(f);// 移除ckeditor字段
            }
        }
        return inserted;
    }
    
    //根据数据回填主信息结束-------------------------------------
    
    
}
