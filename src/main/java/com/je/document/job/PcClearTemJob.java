/*
 * Spring component named pcClearTemJob, built on PcTimedTaskTemplate; its clearTemDoc method
 * passes the upload tem folder under the web root to FileOperate.delAllFile.
 */
package com.je.document.job;

import com.je.core.util.FileOperate;
import com.je.document.util.JeFileUtil;
import com.je.task.service.PcTimedTaskTemplate;

import org.springframework.stereotype.Component;

/**
 * 文件临时目录文件清除定时任务，用来清除.../JE/data/upload/tem/目录下的空间资源文件
 */
@Component("pcClearTemJob")
public class PcClearTemJob extends PcTimedTaskTemplate {

    /**
     * The folder path is formed by appending "/JE/data/upload/tem/" to JeFileUtil.webrootAbsPath.
     */
    public void clearTemDoc() {
        FileOperate.delAllFile(JeFileUtil.webrootAbsPath + "/JE/data/upload/tem/");
    }
}
