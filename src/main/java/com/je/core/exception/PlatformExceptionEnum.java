/*
 * Enumerates the platform's error kinds, each pairing a code string with a readable description
 * that PlatformException carries next to its message. Constants are grouped by feature area in
 * declaration order. The code and text are fixed at construction and exposed only through getters.
 * Nothing here looks a constant up by its code, and the enum does not check that codes are unique,
 * so a new constant must pick an unused code by hand.
 */
package com.je.core.exception;

/**
 * 平台异常类型：每个类型有一个错误编码和一段说明。
 * 编码分段：1xx~2xx 通用/商城，10xx 核心，11xx 权限，12xx 文档，13xx 功能，14xx 消息，
 * 15xx SaaS/支付，16xx 系统(定时任务、升级、门户)，17xx 工作流。
 */
public enum PlatformExceptionEnum {

    /* ---------- 通用 ---------- */
    MISS_EXPECTED_PARAMETER("101", "缺少必要参数"),
    /**
     * Catch-all for errors with no more specific kind; its code lies outside every grouped range
     * listed in the class comment.
     */
    UNKOWN_ERROR("999", "未知错误"),

    /* ---------- 商城 ---------- */
    CHECK_ORDER_CODE_FAIL_205("205", "人员限额数量必填"),
    /**
     * For these three constants the number at the end of the name equals the code, but only by
     * convention: the code comes from the constructor argument, so renaming a constant never
     * changes what getCode returns.
     */
    CHECK_ORDER_CODE_FAIL_207("207", "人员限额数量超过最大值"),
    CHECK_ORDER_CODE_FAIL_209("209", "人员限额数量小于最小值"),
    /**
     * Codes within a group need not be consecutive; this run continues after the limit checks, and
     * the gap up to the group's catch-all code stays free.
     */
    SUBVOUCHER_TOKEN_CHECK_FAIL("210", "渠道子卷未通过认证"),
    SUBVOUCHER_KEY_CODE_CHECK_FAIL("211", "渠道子卷验证码校验失败"),
    SUBVOUCHER_PHONENO_CHECK_FAIL("212", "渠道子卷手机号校验失败"),
    SHOPPING_UNKNOWN_ERROR("299", "商城未知错误"),

    /* ---------- 核心 ---------- */
    JE_CORE_ERROR("1000", "平台内部错误"),
    /**
     * Within the core group, codes advance in blocks by sub-area (API, cache, data source, Excel,
     * table changes), and each block after the first starts on a round ten.
     */
    JE_CORE_API_ERROR("1001", "接口调用异常"),
    JE_CORE_CACHE_ERROR("1002", "缓存操作异常"),
    JE_CORE_CONTROLLER_ERROR("1003", "控制器执行异常"),
    JE_CORE_PARAMPW_ERROR("1004", "参数密码校验异常"),
    JE_CORE_DSFDB_UNKOWN_ERROR("1010", "第三方数据源未知异常"),
    JE_CORE_DSFDB_WRITECONFIG_ERROR("1011", "第三方数据源写入配置异常"),
    JE_CORE_EXCEL_EXP_ERROR("1020", "Excel导出异常"),
    JE_CORE_EXCEL_DIYSQL_ERROR("1021", "Excel自定义SQL异常"),
    JE_CORE_EXCEL_PROCEDURE_ERROR("1022", "Excel存储过程异常"),
    JE_CORE_EXCEL_TABLECODE_ERROR("1023", "Excel表编码异常"),
    JE_CORE_TABLE_DDL_ERROR("1030", "表DDL执行异常"),
    JE_CORE_TABLECOLUMN_UPDATE_ERROR("1031", "表字段修改异常"),
    JE_CORE_TABLEKEY_UPDATE_ERROR("1032", "表键修改异常"),
    JE_CORE_TABLEINDEX_UPDATE_ERROR("1033", "表索引修改异常"),

    /* ---------- 权限 ---------- */
    JE_RBAC_ADMINPERM_ERROR("1101", "管理员权限异常"),

    /* ---------- 文档 ---------- */
    JE_DOC_FILE_NOTFOUND_ERROR("1201", "文件未找到"),
    JE_DOC_FILE_READ_ERROR("1202", "文件读取异常"),
    JE_DOC_FILE_READEML_ERROR("1203", "邮件文件读取异常"),
    JE_DOC_FILE_WRITE_ERROR("1204", "文件写入异常"),
    JE_DOC_FILE_WRITEPARAM_ERROR("1205", "文件写入参数异常"),
    JE_DOC_ZIPFILE_NOTFOUND_ERROR("1206", "压缩文件未找到"),
    JE_DOC_EXPORTMENU_ERROR("1207", "导出菜单异常"),
    JE_DOC_REPORT2WORD_ERROR("1208", "报表导出Word异常"),
    JE_DOC_REPORT2EXCEL_ERROR("1209", "报表导出Excel异常"),
    JE_DOC_FILE_PATH_ERROR("1210", "文件路径超出文件目录"),

    /* ---------- 功能 ---------- */
    JE_FUNCINFO_FUNCCOPY_ERROR("1301", "功能复制异常"),
    JE_FUNCINFO_FUNCCOPYHARD_ERROR("1302", "功能硬复制异常"),

    /* ---------- 消息 ---------- */
    JE_MESSAGE_ERROR("1400", "消息异常"),
    JE_MESSAGE_EMAIL_TESTSEND_ERROR("1401", "邮件测试发送异常"),
    JE_MESSAGE_DD_IMPDDUSER_ERROR("1410", "导入钉钉人员异常"),
    JE_MESSAGE_DD_IMPDDONEDEPT_ERROR("1411", "导入钉钉部门异常"),
    JE_MESSAGE_DD_SYNC4DD_ERROR("1412", "从钉钉同步异常"),
    JE_MESSAGE_DD_SYNCTODD_ERROR("1413", "同步到钉钉异常"),
    JE_MESSAGE_DD_SYNCUSERSTATUS_ERROR("1414", "同步钉钉人员状态异常"),
    JE_MESSAGE_DD_ENABLEUSER_ERROR("1415", "启用钉钉人员异常"),
    JE_MESSAGE_DD_DISABLEUSER_ERROR("1416", "禁用钉钉人员异常"),
    JE_MESSAGE_DD_YQUSER_ERROR("1417", "邀请钉钉人员异常"),

    /* ---------- SaaS / 支付 ---------- */
    JE_SAAS_USER_ERROR("1501", "SaaS用户异常"),
    /**
     * Payment codes open their own block of ten inside the SaaS group, apart from the user code.
     */
    JE_SAAS_PAY_ERROR("1510", "支付异常"),
    JE_SAAS_PAY_WXORDER_ERROR("1511", "微信下单异常"),
    JE_SAAS_PAY_WXAPP_ERROR("1512", "微信APP支付异常"),
    JE_SAAS_PAY_WXAPPORDER_ERROR("1513", "微信APP下单异常"),

    /* ---------- 系统 ---------- */
    JE_SYS_MK_CREATEHTML_ERROR("1601", "门户生成页面异常"),
    JE_SYS_TASK_ADD_ERROR("1610", "定时任务添加异常"),
    JE_SYS_TASK_CALL_ERROR("1611", "定时任务取消异常"),
    JE_SYS_TASK_EXECUTE_ERROR("1612", "定时任务执行异常"),
    JE_SYS_UPGRADE_PACKAGE_ERROR("1620", "升级打包异常"),
    JE_SYS_UPGRADE_PACKAGE_TABLE_ERROR("1621", "升级打包资源表异常"),
    JE_SYS_UPGRADE_PACKAGE_FUNCINFO_ERROR("1622", "升级打包功能异常"),
    JE_SYS_UPGRADE_PACKAGE_DIC_ERROR("1623", "升级打包字典异常"),
    JE_SYS_UPGRADE_PACKAGE_CHART_ERROR("1624", "升级打包图表异常"),
    JE_SYS_UPGRADE_PACKAGE_REPORT_ERROR("1625", "升级打包报表异常"),
    JE_SYS_UPGRADE_PACKAGE_DATASOURCE_ERROR("1626", "升级打包数据源异常"),
    JE_SYS_UPGRADE_PARSEPZIP_ERROR("1630", "升级包解析异常"),
    JE_SYS_UPGRADE_UPGRADE_ERROR("1631", "升级异常"),
    JE_SYS_UPGRADE_UPGRADE_FUNCINFO_ERROR("1632", "升级功能异常"),
    JE_SYS_UPGRADE_UPGRADE_SQL_ERROR("1633", "升级执行SQL异常"),
    JE_SYS_UPGRADE_UPGRADE_METHOD_ERROR("1634", "升级执行方法异常"),
    JE_SYS_UPGRADE_UPGRADEBATCH_DELOY_ERROR("1635", "批量升级部署异常"),

    /* ---------- 工作流 ---------- */
    JE_WF_START_EROOR("1701", "流程启动异常"),
    JE_WF_NOTASK_EROOR("1702", "未找到任务"),
    JE_WF_MOREPROCESS_EROOR("1703", "功能存在多个可启动流程"),
    JE_WF_SAVEFILE_EROOR("1704", "流程文件保存异常"),
    JE_WF_EXPIMAGE_EROOR("1705", "流程图生成异常"),
    JE_WF_ENDPROCESS_EROOR("1706", "结束流程异常"),
    JE_WF_CLEAR_DIRTYDATA_EROOR("1707", "清理流程脏数据异常"),
    /**
     * Adding or reordering constants changes ordinal() and compareTo results, which follow
     * declaration order, but never changes getCode.
     */
    JE_WF_COMPLETETASK_EROOR("1710", "完成任务异常"),
    JE_WF_COMPLETETASK_FINDTASK_EROOR("1711", "完成任务时未找到任务"),
    JE_WF_COMPLETETASK_JOIN_EROOR("1712", "完成聚合任务异常"),
    JE_WF_COMPLETETASK_NOBACKTASK_EROOR("1713", "完成任务时未找到返回任务"),
    JE_WF_SUBMIT_FORK_EROOR("1720", "分支提交异常"),
    JE_WF_SUBMIT_JOINT_NOUSER_EROOR("1721", "聚合提交未找到处理人"),
    JE_WF_SUBMIT_TOASSGINEE_NOUSER_EROOR("1722", "提交未找到处理人"),
    JE_WF_DIYASSGINEE_NOTASK_EROOR("1723", "自定义处理人未找到任务"),
    JE_WF_DIYASSGINEE_NOUSER_EROOR("1724", "自定义处理人未找到人员"),
    JE_WF_TRANSITION_BUILDTASK_EROOR("1730", "流程路线构建任务异常"),
    JE_WF_TRANSITION_UNKOWN_EROOR("1731", "流程路线未知异常"),
    JE_WF_ALLOT_NOTASK_EROOR("1740", "分配未找到任务"),
    JE_WF_CALLENTRUST_NOTASK_EROOR("1741", "取消委托未找到任务"),
    JE_WF_CIRCULAR_NOTASK_EROOR("1742", "传阅未找到任务"),
    JE_WF_ENTRUST_NOTASK_EROOR("1743", "委托未找到任务"),
    JE_WF_JUMP_NOTASK_EROOR("1744", "跳跃未找到任务"),
    JE_WF_REJECT_NOTASK_EROOR("1745", "驳回未找到任务"),
    JE_WF_RETURNSUBMIT_NOTASK_EROOR("1746", "退回提交未找到任务"),
    JE_WF_ROLLBACK_NOTASK_EROOR("1747", "回退未找到任务"),
    JE_WF_SPONSOR_NOTASK_EROOR("1748", "发起人未找到任务"),
    JE_WF_SPONSOR_EROOR("1749", "发起人操作异常"),
    JE_WF_TRANSMIT_NOTASK_EROOR("1750", "转办未找到任务"),
    JE_WF_COUNTERSIGN_EROOR("1760", "会签异常"),
    JE_WF_COUNTERSIGN_NOBACKTASK_EROOR("1761", "会签未找到返回任务"),
    JE_WF_COUNTERSIGN_JOIN_MOREUSER_EROOR("1762", "会签聚合存在多个人员"),
    /**
     * The semicolon after the last constant is required because fields and a constructor follow; a
     * constant added after this one must take the semicolon with it.
     */
    JE_WF_EVENT_EXECUTEDIY_EROOR("1770", "流程自定义事件执行异常");

    /** 错误编码 */
    private final String code;
    /** 错误说明 */
    private final String text;

    /**
     * Enum constructors are implicitly private, so the set of kinds is exactly the constants
     * declared above; callers choose one rather than building codes.
     */
    PlatformExceptionEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Returns the code as a String, so comparisons must use equals; ordering by code is text
     * ordering, where "999" sorts after "1000" because '9' is greater than '1'.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the fixed description, which is separate from the message passed to
     * PlatformException, so a handler has both.
     */
    public String getText() {
        return text;
    }
}
