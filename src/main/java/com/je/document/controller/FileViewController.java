/*
 * Maps POST endpoints under /je/doc/fileview that read a text file, parse a stored .eml message,
 * or overwrite a text file. Each handler first calls documentManager.doBuildFileInfo(param), then
 * reads realPath, jeFileType and jeFileSaveType back from param and hands them to jeFileManager.
 * Results are written to the response with toWrite. Failures while reading mail or writing a file
 * are rethrown as PlatformException with a matching enum code.
 */
package com.je.document.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.JeFileUtil;
import com.je.message.util.EmailUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 文件相关的系列操作
 */
@Controller
@RequestMapping("/je/doc/fileview")
public class FileViewController extends AbstractDynaController {

    /**
     * 读数据
     * @param param
     */
    @RequestMapping(value = "/loadFileData", method = RequestMethod.POST)
    @ResponseBody
    public void loadFileData(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String path = request.getParameter("path");
        // This call must come first, because the three getters below read values from param.
        documentManager.doBuildFileInfo(param);
        String realPath = param.getRealPath();
        String jeFileType = param.getJeFileType();
        String jeFileSaveType = param.getJeFileSaveType();
        // The encoding is detected only for a file that exists; a missing file gets the failure
        // JSON instead.
        if (jeFileManager.existsFile(realPath, jeFileType, jeFileSaveType)) {
            String encoding = jeFileManager.readFileEncoding(realPath, jeFileType, jeFileSaveType);
            // Lines are read with the detected encoding and joined with "\n". The text is returned
            // under the "data" key.
            String fileContent = jeFileManager.readTxt(realPath, encoding, "\n", jeFileType, jeFileSaveType);
            JSONObject json = new JSONObject();
            json.put("data", fileContent);
            toWrite(jsonBuilder.returnSuccessJson(json.toString()), request, response);
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"该文件不存在\""), request, response);
        }

    }

    /**
     * 加载邮件文件
     *
     * @param param 输入参数对象
     */
    @RequestMapping(value = "/loadEmlData", method = RequestMethod.POST)
    @ResponseBody
    public void loadEmlData(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();

        documentManager.doBuildFileInfo(param);
        String realPath = param.getRealPath();
        String jeFileType = param.getJeFileType();
        String jeFileSaveType = param.getJeFileSaveType();

        // The .eml file is obtained through jeFileManager with the same path, type and storage
        // type that doBuildFileInfo placed in param.
        File emlFile = jeFileManager.readFile(realPath, jeFileType, jeFileSaveType);

        // These properties are put into the JVM-wide system properties object.
        // Session.getDefaultInstance then builds a shared default session from them.
        Properties props = System.getProperties();
        props.put("mail.host", "smtp.dummydomain.com");
        props.put("mail.transport.protocol", "smtp");
        Session mailSession = Session.getDefaultInstance(props, null);
        InputStream source = null;
        MimeMessage message = null;
        try {
            source = new FileInputStream(emlFile);
            // MimeMessage parses the whole message from the stream. A missing file surfaces as the
            // FileNotFoundException caught below.
            message = new MimeMessage(mailSession, source);
            // The bean is created for table JE_SYS_EMAILDATA with its primary key code set, and
            // buildEmail fills it from the parsed message.
            DynaBean emailInfo = new DynaBean("JE_SYS_EMAILDATA", false);
            emailInfo.set("$PK_CODE$", "JE_SYS_EMAILDATA_ID");
            JSONObject sendObj = new JSONObject();
            // The dwrFlag=false entry is passed in sendObj to buildEmail.
            sendObj.put("dwrFlag", false);
            EmailUtil.getInstance().buildEmail(message, emailInfo, sendObj, null);
            // The filled bean is converted to JSON and returned as the success payload.
            toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(emailInfo)), request, response);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the general Exception handler, so a missing
            // file keeps its own error code.
            throw new PlatformException("文件未找到!", PlatformExceptionEnum.JE_DOC_FILE_NOTFOUND_ERROR, request, e);
        } catch (Exception e) {
            throw new PlatformException("读取Eml文件失败!", PlatformExceptionEnum.JE_DOC_FILE_READEML_ERROR, request, e);
        } finally {
            // The input stream is closed in finally, on both the success and the failure paths.
            JeFileUtil.closeInputStream(source);
        }

    }

    /**
     * 保存文件
     *
     * @param param 传入参数对象
     */
    @RequestMapping(value = "/saveFile", method = RequestMethod.POST)
    @ResponseBody
    public void saveFile(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        String path = request.getParameter("path");
        documentManager.doBuildFileInfo(param);
        String jeFileType = param.getJeFileType();
        String jeFileSaveType = param.getJeFileSaveType();
        File f = jeFileManager.readFile(param.getRealPath(), jeFileType, jeFileSaveType);
        String fileContent = request.getParameter("fileContent");
        // Only a null fileContent is refused. An empty string goes through and writes an empty
        // file.
        if (fileContent == null) {
            toWrite(jsonBuilder.returnFailureJson("\"文件内容为空\""), request, response);
            return;
        }
        // Only a file that already exists is written; no new file is created.
        if (f.exists()) {
            try {
                // A FileOutputStream opened without append truncates the file. The
                // OutputStreamWriter has no charset, so it uses the platform default encoding.
                OutputStreamWriter outW = new OutputStreamWriter(new FileOutputStream(f));
                BufferedWriter writer = new BufferedWriter(outW);
                writer.write(fileContent);

                // The success JSON is written before the writers are closed. Closing the
                // BufferedWriter flushes the buffered text into the file.
                toWrite(jsonBuilder.returnSuccessJson("\"保存成功...\""), request, response);
                writer.close();
                outW.close();
            } catch (IOException e) {
                throw new PlatformException("文件写入异常!", PlatformExceptionEnum.JE_DOC_FILE_WRITE_ERROR, request, e);
            }
        } else {
            toWrite(jsonBuilder.returnFailureJson("\"该文件已不存在...\""), request, response);
        }
    }

}
