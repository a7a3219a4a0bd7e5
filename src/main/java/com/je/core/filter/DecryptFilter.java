/*
 * Rewrites request parameters once per request before the rest of the chain sees them. Editor
 * upload paths pass through untouched. Other requests have their multipart bodies resolved and are
 * wrapped in a JERequestWrapper. Login and password-change fields are decoded twice from Base64
 * into the names later code reads. When the system variable JE_SYS_ENCRYPT is "1", a list of
 * fields is also decrypted with three keys. Any exception, including one thrown further down the
 * chain, is rethrown as a PlatformException carrying the URI and parameter map.
 */
package com.je.core.filter;

import cn.hutool.core.codec.Base64;

import com.je.core.base.JERequestWrapper;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.Encrypt;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * 参数解密过滤器
 */
public class DecryptFilter extends OncePerRequestFilter {

    private static final Logger logger = LoggerFactory.getLogger(DecryptFilter.class);

    //前端提供的参数中手动指定需要加密的字段
    private static final String PARAMS_KEY = "params-keys";

    //默认的解密密钥
    private static final String DEFAULT_KEY1 = "PCAT1";
    private static final String DEFAULT_KEY2 = "PCAT2";
    private static final String DEFAULT_KEY3 = "PCAT3";

    //如果系统没有指定加密的字段，则使用下面的默认字段
    private static final String DEFAULT_PARAMS = "whereSql,orderSql,tableCode";

    //特殊下载处理
    private static final String[] DOWNLOAD_URLS = new String[]{
            "/je/doc/document/download", "/je/doc/document/doLoadFile", "/je/doc/document/downLoadFiles", "/je/doc/document/downLoadZIP",
            "/je/doc/documentation/download", "/je/doc/documentation/downloadZip", "/je/doc/documentation/downloadUrl", "/je/doc/documentation/downloadPackage"
    };

    /**
     * For download URLs this list serves as both the source and the target names, so each listed
     * parameter is decrypted in place under its own name.
     */
    private static final String DOWNLOAD_PARAMS = "whereSql,tableCode";

    //不需要二次封装的multipart请求地址
    private static final String[] MULTI_REQUEST_UEDITOR_ARR = new String[]{"/ueditor/exec", "/je/doc/document/doUEditorOperation"};
    /**
     * Compared against the lower-cased content type, so "Multipart/form-data" matches as well.
     */
    private static final String MULTI_PREFIX = "multipart/";
    /**
     * One resolver instance is shared by every request this filter handles.
     */
    private static final CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver();

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        //获取请求的地址
        String uri = ((HttpServletRequest) request).getRequestURI();
        // Starts as the original request and is replaced only for multipart bodies. Every later
        // getParameter read and the catch block's parameter map go through it.
        HttpServletRequest newRequest = request;
        try {
            //如果是特殊的地址(如百度中的编辑器)，按照Multipart的处理方式，不需要对请求进行二次封装
            for (String each : MULTI_REQUEST_UEDITOR_ARR) {
                // Uses a substring match, so any URI containing one of these paths, for example
                // behind a context prefix, skips wrapping and all decoding.
                if (uri.contains(each)) {
                    filterChain.doFilter(request, response);
                    return;
                }
            }
            //记录请求开始时间
            long startTime = System.currentTimeMillis();
            //如果是multipart请求，使用multipart解析器解析
            if (request.getContentType() != null && request.getContentType().toLowerCase().startsWith(MULTI_PREFIX)) {
                // The resolved request exposes multipart form fields through getParameter; plain
                // requests keep the original object.
                newRequest = multipartResolver.resolveMultipart(request);
            }
            //包装新的请求
            JERequestWrapper requestWrapper = new JERequestWrapper(newRequest, request);
            //登录的地址
            String url1 = "/rbac/login/login";
            //登录弹框的修改密码地址
            String url2 = "/rbac/login/modifyPw";
            //普通页面的修改密码
            String url3 = "/rbac/user/modifyPassWord";
            // The login and modal password-change paths share the short fields d, u and p. Each
            // value is Base64-decoded twice and stored on the wrapper as j_dept, j_username or
            // j_password. Blank values are skipped, so their target names are not set here.
            if ((uri.contains(url1) || uri.contains(url2))) {
                //解析用户单位
                if (StringUtils.isNotBlank(newRequest.getParameter("d"))) {
                    requestWrapper.setParameter("j_dept", Base64.decodeStr(Base64.decodeStr(newRequest.getParameter("d"))));
                }
                //解析用户的登录名称
                if (StringUtils.isNotBlank(newRequest.getParameter("u"))) {
                    requestWrapper.setParameter("j_username", Base64.decodeStr(Base64.decodeStr(newRequest.getParameter("u"))));
                }
                //解析用户的登录密码
                if (StringUtils.isNotBlank(newRequest.getParameter("p"))) {
                    requestWrapper.setParameter("j_password", Base64.decodeStr(Base64.decodeStr(newRequest.getParameter("p"))));
                }
            }
            //第三个修改密码的地址
            if (uri.contains(url3)) {
                //解析用户的老密码
                if (StringUtils.isNotBlank(newRequest.getParameter("o"))) {
                    // Same double Base64 decoding for the old and new password fields on the page
                    // password-change path.
                    requestWrapper.setParameter("oldPw", Base64.decodeStr(Base64.decodeStr(newRequest.getParameter("o"))));
                }
                //解析用户的新密码
                if (StringUtils.isNotBlank(newRequest.getParameter("n"))) {
                    requestWrapper.setParameter("newPw", Base64.decodeStr(Base64.decodeStr(newRequest.getParameter("n"))));
                }
            }
            // Field decryption runs only when the variable is exactly "1". Any other value sends
            // the wrapper on with only the login decodes applied.
            if ("1".equals(WebUtils.getSysVar("JE_SYS_ENCRYPT"))) {
                long time = System.currentTimeMillis();
                //获取参数的解密参数，如果系统没有指定，则使用默认的加密参数
                String decodeKey1 = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_ENCRYPT_KEY1"), DEFAULT_KEY1);
                String decodeKey2 = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_ENCRYPT_KEY2"), DEFAULT_KEY2);
                String decodeKey3 = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_ENCRYPT_KEY3"), DEFAULT_KEY3);
                logger.debug("获取密钥:{}ms", System.currentTimeMillis() - time);
                time = System.currentTimeMillis();
                String[] needDecryptParams = null;
                String[] needDecryptParamsKeys = null;
                //获取需要加密的字段列表,先从Header中获取，然后从请求参数中获取
                String paramsKeys = ((HttpServletRequest) request).getHeader(PARAMS_KEY);
                if (StringUtils.isBlank(paramsKeys)) {
                    paramsKeys = newRequest.getParameter(PARAMS_KEY);
                }
                // Client-supplied names are the source parameters, and JE_SYS_ENCRYPT_FIELD (or
                // the default list) gives the target names; they pair by index. Example: header
                // "a,b,c" with the default fields sets whereSql from a, orderSql from b and
                // tableCode from c. The client list needs at least as many entries as the target
                // list, otherwise the index fails and the catch block raises PlatformException.
                if (StringUtils.isNotBlank(paramsKeys)) {
                    //需要解密的字段key
                    needDecryptParamsKeys = paramsKeys.split(",");
                    //需要解密的字段值(如果系统有指定字段内容，则走系统的指定字段内容，如果没有，使用默认)
                    needDecryptParams = (StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_ENCRYPT_FIELD"), DEFAULT_PARAMS)).split(",");
                    logger.debug("获取加密字段:{}ms", System.currentTimeMillis() - time);
                } else {
                    //下载地址特殊处理逻辑
                    for (String allowUrl : DOWNLOAD_URLS) {
                        // Substring match, as with the editor paths; the first matching download
                        // URL wins.
                        if (uri.contains(allowUrl)) {
                            needDecryptParams = DOWNLOAD_PARAMS.split(",");
                            needDecryptParamsKeys = needDecryptParams;
                            break;
                        }
                    }
                }
                // With no field list from the header, parameter or download table, the wrapper
                // continues without any decryption.
                if (needDecryptParams == null || needDecryptParamsKeys == null) {
                    //如果都没有指定需要处理的字段，直接放走
                    filterChain.doFilter(requestWrapper, response);
                    return;
                }
                //解密值
                time = System.currentTimeMillis();
                //解密处理
                for (int i = 0; i < needDecryptParams.length; i++) {
                    String key = needDecryptParams[i];
                    String value = newRequest.getParameter(needDecryptParamsKeys[i]);
                    if (StringUtils.isNotBlank(value)) {
                        // The raw value is read under the source name and decrypted with the three
                        // keys in order, then stored under the target name.
                        String devalue = Encrypt.strDecode(value, decodeKey1, decodeKey2, decodeKey3);
                        requestWrapper.setParameter(key, devalue);
                    } else {
                        //如果是前端未提交的参数,需要初始化
                        requestWrapper.setParameter(key, "");
                    }
                    time = System.currentTimeMillis();
                }
            }
            filterChain.doFilter(requestWrapper, response);
        } catch (Exception e) {
            // The chain call is inside the try block, so failures from later filters or the
            // servlet are also wrapped here, with the URI and newRequest's parameter map attached.
            throw new PlatformException("加密参数解析异常，url" + uri, PlatformExceptionEnum.JE_CORE_PARAMPW_ERROR, new Object[]{uri, newRequest.getParameterMap()}, e);
        }
    }
}
