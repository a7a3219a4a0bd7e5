/*
 * Serves admin endpoints under /je/icon/icon that read and write a platform custom stylesheet and
 * a shared script file, and that import font icons. File locations come from cached configuration
 * keys, and a second pair of keys is used when type is public/pro. Files are written through the
 * inherited file manager with the platform file type. Each endpoint writes its own response
 * through toWrite instead of returning a value. When a read finds no file, it creates the file
 * with default content and replies with a success message instead of file content.
 */
package com.je.icon.controller;

import com.je.cache.service.config.ConfigCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.constants.doc.JEFileType;
import com.je.core.util.FileOperate;
import com.je.icon.service.IconService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/icon/icon")
public class IconController extends AbstractDynaController {

    @Autowired
    private IconService iconService;

    /**
     * 保存自定义CSS
     * @param param 参数封装对象
     * @param type 操作类型
     * @param cssContext css内容
     */
    @RequestMapping(value = "/saveCustomCss",method =RequestMethod.POST, produces="application/json; charset=utf-8")
    @ResponseBody
    public void saveCustomCss(MethodArgument param,String type,String cssContext){
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // Defaults to the standard icon path; only type public/pro switches to the pro path, and
        // any other value, null included, keeps the default.
        String filePath = ConfigCacheManager.getCacheValue("css.icon.path");
        if("public/pro".equals(type)){
            filePath = ConfigCacheManager.getCacheValue("css.icon.pro.path");
        }
        // The file name is appended with no separator, so the configured path must supply one; for
        // example, a value ending in css/ gives css/custom.css.
        String cssPath = filePath+"custom.css";
        // The same content is written twice to the same path, once through the platform file
        // manager and once directly with FileOperate.
        jeFileManager.createFile(cssPath,cssContext,"UTF-8", JEFileType.PLATFORM);
        FileOperate.createFile(cssPath,cssContext,"UTF-8");
        toWrite(jsonBuilder.returnSuccessJson("\"生成成功!\""), request, response);
    }

    /**
     * 读取CSS或者JS
     * 如果存在则读取 不存在则新建 并返回提示
     * @param param 参数封装对象
     */
    @RequestMapping(value = "/getCustomCss",method =RequestMethod.POST, produces="application/json; charset=utf-8")
    @ResponseBody
    public void getCssOrJs(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // type picks the file, css or js; any other value falls through both branches and no
        // response is written.
        String type = param.getType();
        if("css".equals(type)){
            // The read always uses the standard icon path, never the pro one, even though the save
            // endpoint can write there.
            String cssPath = ConfigCacheManager.getCacheValue("css.icon.path")+"custom.css";
            boolean exists = jeFileManager.existsFile(cssPath, JEFileType.PLATFORM);
            if(exists){
                String content = jeFileManager.readTxt(cssPath, "utf-8", "\n", JEFileType.PLATFORM);
                // The raw file text is sent back, not wrapped in success JSON, so the reply shape
                // depends on whether the file already existed.
                toWrite(content,request,response);
            }else{
                // A missing stylesheet is created empty, so the next call reads back an empty
                // string.
                jeFileManager.createFile(cssPath,"","UTF-8", JEFileType.PLATFORM);
                toWrite(jsonBuilder.returnSuccessJson("\"CSS已初始化成功!\""), request, response);
            }
        }else if("js".equals(type)){
            String jsPath = ConfigCacheManager.getCacheValue("sys.singleton.path")+"SingletonUtil.js";
            boolean exists = jeFileManager.existsFile(jsPath, JEFileType.PLATFORM);
            if(exists){
                String content = jeFileManager.readTxt(jsPath, "utf-8", "\n", JEFileType.PLATFORM);
                toWrite(content,request,response);
            }else{
                // A missing script is seeded with a comment header and an empty SingletonUtil
                // object.
                jeFileManager.createFile(jsPath,"/**\n" +
                        " * 业务工具类\n" +
                        " * 业务中，所有用到的静态方法，都写在此类中\n" +
                        " */\n" +
                        " var SingletonUtil = {};","UTF-8", JEFileType.PLATFORM);
                toWrite(jsonBuilder.returnSuccessJson("\"生成成功!\""), request, response);
            }
        }
    }

    /**
     * 保存基础JS
     * @param param 参数封装对象
     * @param type 操作类型
     * @param cssContext js内容
     */
    @RequestMapping(value = "/saveSysSingleton",method =RequestMethod.POST, produces="application/json; charset=utf-8")
    @ResponseBody
    public void saveSysSingleton(MethodArgument param,String type,String cssContext){
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String filePath = ConfigCacheManager.getCacheValue("sys.singleton.path")+"SingletonUtil.js";
        if("public/pro".equals(type)){
            filePath = ConfigCacheManager.getCacheValue("sys.singleton.pro.path")+"ProSingletonUtil.js";
        }
        String cssPath = filePath;
        // Unlike saveCustomCss, this write goes only through the platform file manager.
        jeFileManager.createFile(cssPath,cssContext,"UTF-8", JEFileType.PLATFORM);
        toWrite(jsonBuilder.returnSuccessJson("\"生成成功!\""), request, response);
    }

    /**
     * 导入字体图标
     * @param param 参数
     */
    @RequestMapping(value = "/importFont",method =RequestMethod.POST, produces="application/json; charset=utf-8")
    @ResponseBody
    public void importFont(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        // Only these request parameters are forwarded; any that are absent are stored with null
        // values in the map.
        String[] names = new String[]{"font", "noFont", "fontB", "file","funcCode","funcId"};
        Map<String, String> params = new HashMap<String, String>();
        for (String name : names) {
            params.put(name, request.getParameter(name));
        }
        // The import runs before the reply, so the success message is sent only after fontIconCSS
        // returns.
        iconService.fontIconCSS(params, true);
        toWrite(jsonBuilder.returnSuccessJson("\"字体图标导入完成！\""), request, response);
    }

}
