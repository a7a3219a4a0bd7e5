/*
 * Saves an SMS record and either sends it now or schedules it for later. When SJDX_SFDS is "1",
 * doSave stores a one-shot timed task that will call sendMsg on msgNoticeService with the phone
 * list and content. Otherwise it sends to each number at once through msgManager. In both cases
 * the parent controller then saves the record itself.
 */
package com.je.message.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.PcMessageManager;
import com.je.task.service.TimedTaskManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/message/telMessage")
public class TelMessageController extends AbstractDynaController {

	@Autowired
	private PcMessageManager msgManager;
	@Autowired
	private TimedTaskManager ttManager;
	
    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    @Override
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // The flag defaults to "0" when absent, so only an explicit "1" schedules; any other value
        // sends immediately.
        if("1".equals(dynaBean.get("SJDX_SFDS","0"))){
        	DynaBean timerBean = new DynaBean("JE_SYS_TIMEDTASK",true);
        	timerBean.setStr("TIMEDTASK_TASKNAME", "短信定时发送");
        	timerBean.setStr("TIMEDTASK_STARTTIME", dynaBean.getStr("SJDX_DSFSSJ"));
        	timerBean.setStr("TIMEDTASK_STRATEGY", "METHOD");
        	timerBean.setStr("TIMEDTASK_EXECUTENUMBER", "1");
        	timerBean.setStr("TIMEDTASK_BEAN", "msgNoticeService");
        	timerBean.setStr("TIMEDTASK_METHOD", "sendMsg");
        	timerBean.setStr("TIMEDTASK_CYCLE", "MINUTE");
        	timerBean.setStr("TIMEDTASK_ENABLED", "1");
        	timerBean.setStr("TIMEDTASK_PARAMS", "1");
        	timerBean.setStr("TIMEDTASK_CYCLENUMBER", "1");
        	timerBean.setStr("TIMEDTASK_ENDED", "0");
        	// The phone list and content become arg0 and arg1 of the scheduled call, escaped so
        	// that quotes or newlines in them keep the JSON array valid.
        	timerBean.setStr("TIMEDTASK_PARAMSVALUE", "[{\"code\":\"arg0\",\"text\":\"\",\"value\":\""+escapeJson(dynaBean.getStr("SJDX_RYDH"))+"\"},"
        			+ "{\"code\":\"arg1\",\"text\":\"\",\"value\":\""+escapeJson(dynaBean.getStr("SJDX_DXNR"))+"\"}]");
        	
        	// The task is stored first, and the bean returned by insert is the one registered with
        	// the scheduler.
        	timerBean = serviceTemplate.insert(timerBean);
        	 ttManager.addTimedTask(timerBean);
        }else{
        // Numbers are comma separated, e.g. "138,139" yields two sendNote calls with the same
        // content.
        String[] phoneNums = dynaBean.getStr("SJDX_RYDH").split(",");
        String content = dynaBean.getStr("SJDX_DXNR");

        for (String phoneNum : phoneNums) {
            msgManager.sendNote(phoneNum, content);
        }
        }
        super.doSave(param);
    }

    private static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; e.g. a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }
}
