/*
 * Checks multipart uploads before the handler runs, and lets a request through untouched when it
 * is not multipart or its native request is not a MultipartHttpServletRequest. For each named
 * file, preHandle first rejects names that contain a blacklisted substring, then picks a content
 * check by suffix. Files with a listed image suffix must decode as an image of positive size, and
 * all other files are scanned as hex text for marker pairs followed by keywords. Returning false
 * stops the request, and nothing is written to the response here.
 */
package com.je.core.interceptor;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.HexUtil;

import com.google.common.base.Strings;

import java.awt.Image;
import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * @Description:文件上传校验拦截器
 **/
public class FileUploadValidatorInterceptor extends HandlerInterceptorAdapter {
    private static final Logger logger = LoggerFactory.getLogger(FileUploadValidatorInterceptor.class);
    /**
     * These are matched as substrings of the lower-cased whole name, so report.json is also
     * refused because it contains .js.
     */
    private static final String[] ILLEGAL_FILES = new String[]{".jsp", ".php", ".asp", ".js"};
    /**
     * These are compared case-sensitively against the text after the last dot, so photo.JPG is not
     * treated as an image and goes to the script scan instead.
     */
    private static final String[] IMAGE_SUFFIXS = new String[]{"jpg", "png", "gif"};
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // A new resolver is built on each call and used only to test whether the request is
        // multipart.
        CommonsMultipartResolver multipartResolver=new CommonsMultipartResolver(request.getSession().getServletContext());
        //判断 request 是否有文件上传,即多部分请求
        if(!multipartResolver.isMultipart(request)){
            return true;
        }
        logger.debug("开始校验上传文件");
        // Unwraps request wrappers until a MultipartHttpServletRequest is found; null means no
        // wrapper of that type is present.
        MultipartHttpServletRequest   fileUploadRequest = org.springframework.web.util.WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        if (fileUploadRequest == null) {
            //编辑器的上传不经 multipart 解析，由编辑器按自己的配置校验
            return true;
        }
        Iterator iter = fileUploadRequest.getFileNames();
        while (iter.hasNext()) {
            MultipartFile file = fileUploadRequest.getFile((String)iter.next());
            String fileName = file.getOriginalFilename();
            // File fields with no original name are skipped, not rejected.
            if(Strings.isNullOrEmpty(fileName)){
                continue;
            }
            //此处根据黑名单过滤文件名称、校验图片格式
            if(!checkIllegalFileName(fileName)){
                logger.warn("上传文件{}为非法文件,文件名包含非法字符！",fileName);
                return false;
            }
            // With no dot, lastIndexOf gives -1, so the whole name becomes the suffix; README is
            // compared as README.
            String fileSuffix = fileName.substring(fileName.lastIndexOf(".")+1);
            if(ArrayUtil.contains(IMAGE_SUFFIXS,fileSuffix)){
                // checkImage reports a failed check as true, so true here means reject.
                if(checkImage(file)){
                    logger.error("检查到上传非法文件{}" ,fileName);
                    return false;
                }
            }else {
                if(checkIllegalScripts(file)){
                    logger.error("检查到上传非法文件{}" ,fileName);
                    return false;
                }
            }
        }
        logger.debug("完成校验上传文件，文件合法");
        return true;
    }
    /**
     * 检查文件名是否合法
     * @param fileName
     * @return
     */
    private boolean checkIllegalFileName(String fileName){
        for(String illegalChars:ILLEGAL_FILES){
            // Locale.ROOT keeps the lower-casing the same whatever the server locale is.
            if (fileName.toLowerCase(java.util.Locale.ROOT).indexOf(illegalChars) != -1) {
                return false;
            }
        }
        return true;
    }
    /**
     * 检查图片是否非法，不是有效图片时返回true
     * @param file
     * @return
     */
    private boolean checkImage(MultipartFile file){
        Image img = null;
        try {
            InputStream is = file.getInputStream();
            img = ImageIO.read(is);
            if (img != null && img.getWidth(null) > 0 && img.getHeight(null) > 0) {
                return false;
            }
        } catch (Exception e) {
            logger.error("检查上传文件是否是图片异常",e);
            return true;
        }finally {
            img = null;
        }
        return true;
    }

    /**
     * 检查脚本是否合法
     * @param file
     * @return
     */
    private boolean checkIllegalScripts(MultipartFile file){
        // Reads the whole file into memory and hex-encodes it, then applies two regular
        // expressions to the hex text. The keyword pattern is tried only when the first pattern
        // finds a marker pair with content between, and a keyword hit makes the result true. A
        // read or match error leaves the result false, so the file is accepted.
        boolean flag = false;
        try {
            byte[] byteArray = IOUtils.toByteArray(file.getInputStream());
            String hexStr = HexUtil.encodeHexStr(byteArray);
            // Written in lowercase hex because HexUtil.encodeHexStr emits lowercase digits by
            // default; the lazy .*? keeps each matched span short.
            String pattern="(3c25.*?28.*?29.*?253e)|(3c3f.*?28.*?29.*?3f3e)|"
                    + "(3c736372697074.*?3e.*3c2f7363726970743e)";  //第一次正则表达式过滤 <script>123</script> 等字样。
            Pattern mPattern = Pattern.compile(pattern);
            Matcher mMatcher = mPattern.matcher(hexStr);
            if (mMatcher.find()) {
                flag = false;
                String keywordPattern = "(6a617661)|(696d706f7274)|(537472696e67)|(7072696e74)|"
                        + "(777269746528)|(726561642829)|(706870)|(72657175657374)|(616c657274)|"
                        + "(73797374656d)";
                Pattern keywordmPattern = Pattern.compile(keywordPattern);
                Matcher keywordmMatcher = keywordmPattern.matcher(hexStr);
                if(keywordmMatcher.find()){
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
