/*
 * Maps workflow transition codes such as to_submit to the display names shown to users. The table
 * is filled once in the static initializer and only read afterwards. tranNameParser looks a code
 * up as given, then in lower case, and otherwise falls back to the code itself, so custom
 * transitions drawn on a flow diagram still display something.
 */
package com.je.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程工具类
 */
public class WfUtils {

    /** 流程操作(线路编码)与显示名称 */
    private static final Map<String, String> TRAN_NAMES = new HashMap<String, String>();

    static {
        // Several codes share one display name (to_handup and to_handuped, to_activate and
        // to_active), so a name cannot be mapped back to a single code.
        TRAN_NAMES.put("to_start", "启动");
        TRAN_NAMES.put("to_sponsor", "发起");
        TRAN_NAMES.put("to_submit", "提交");
        TRAN_NAMES.put("to_assignee", "办理");
        TRAN_NAMES.put("to_rollback", "回退");
        TRAN_NAMES.put("to_withdraw", "取回");
        TRAN_NAMES.put("to_reject", "驳回");
        TRAN_NAMES.put("to_returnback", "退回");
        TRAN_NAMES.put("to_returnsubmit", "退回提交");
        TRAN_NAMES.put("to_jump", "跳转");
        TRAN_NAMES.put("to_allot", "分配");
        TRAN_NAMES.put("to_entrust", "委托");
        TRAN_NAMES.put("to_callentrust", "收回委托");
        TRAN_NAMES.put("to_transmit", "转发");
        TRAN_NAMES.put("to_circular", "传阅");
        TRAN_NAMES.put("to_round", "转阅");
        TRAN_NAMES.put("to_takeround", "收回转阅");
        TRAN_NAMES.put("to_userdiy", "特权");
        TRAN_NAMES.put("to_backuserdiy", "退回特权");
        TRAN_NAMES.put("to_nextuserdiy", "下一节点特权");
        TRAN_NAMES.put("to_pass", "通过");
        TRAN_NAMES.put("to_nopass", "不通过");
        TRAN_NAMES.put("to_waiverpass", "弃权");
        TRAN_NAMES.put("to_call", "调用");
        TRAN_NAMES.put("to_end", "结束");
        TRAN_NAMES.put("to_ended", "流程作废");
        TRAN_NAMES.put("to_handup", "挂起");
        TRAN_NAMES.put("to_handuped", "挂起");
        TRAN_NAMES.put("to_activate", "激活");
        TRAN_NAMES.put("to_active", "激活");
    }

    /**
     * 流程操作(线路编码，如 to_submit)的显示名称。
     * 空编码返回空串；不认识的编码(流程图上自定义的线路)原样返回。
     *
     * @param transCode 线路编码
     * @return 显示名称
     */
    public static String tranNameParser(String transCode) {
        if (transCode == null || transCode.length() == 0) {
            return "";
        }
        String name = TRAN_NAMES.get(transCode);
        if (name == null) {
            // All keys are lower case, so the second lookup lets TO_SUBMIT resolve the same way as
            // to_submit.
            name = TRAN_NAMES.get(transCode.toLowerCase());
        }
        // Unknown codes come back unchanged, e.g. "line_custom" returns "line_custom"; the result
        // is never null.
        return name == null ? transCode : name;
    }
}
