/*
 * Bundles everything a controller action receives: the native request and response, a DynaBean,
 * and request parameters split into typed fields. MethodArgumentResolver builds one per call and
 * fills each field from the request parameter of the same name. Fields are plain state with no
 * checks, so each setter changes only its own field and nothing else is recomputed.
 */
package com.je.core.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.je.core.entity.QueryInfo;
import com.je.core.util.bean.DynaBean;

/**
 * 控制器动作的统一参数：由请求参数构建(Spring 参数解析器)，带当前请求与响应。
 */
public class MethodArgument {

    /** 当前请求 */
    private HttpServletRequest request;
    /** 当前响应 */
    private HttpServletResponse response;
    /** 由请求参数构建的数据(带 $TABLE_CODE$) */
    private DynaBean dynaBean;
    /** 功能编码 */
    private String funcCode;
    /** 功能ID */
    private String funcId;
    /** 表编码 */
    private String tableCode;
    /** 主键值 */
    private String pkValue;
    /** 主键集合(逗号分隔) */
    private String ids;
    /** 查询条件 */
    private String whereSql;
    /** 树形查询的父节点条件 */
    private String parentSql;
    /** 扩展查询条件 */
    private String expandSql;
    /** 功能默认排序 */
    private String orderSql;
    /** 是否使用功能默认排序 */
    private String useOrderSql;
    /** 前端排序(JSON) */
    private String sort;
    /** 分页起始 */
    private int start;
    /** 每页条数(-1 不分页) */
    private int limit;
    /** 提交的数据(JSON) */
    private String strData;
    /** 查询的列 */
    private String queryColumns;
    /** 查询信息 */
    private QueryInfo queryInfo;
    /** 查询类型 */
    private String queryType;
    /** 排除的字段 */
    private String excludes;
    /** 编号字段配置 */
    private String codeGenFieldInfo;
    /** 批量附件字段配置 */
    private String batchFilesFields;
    /** 树节点ID */
    private String node;
    /** 树根节点ID */
    private String rootId;
    /** 树节点是否带复选框 */
    private String checked;
    /** 是否树形 */
    private Boolean doTree = Boolean.FALSE;
    /** 是否多根 */
    private Boolean moreRoot = Boolean.FALSE;
    /** 是否只查子项 */
    private Boolean onlyItem = Boolean.FALSE;
    /** 是否级联 */
    private Boolean cascade = Boolean.FALSE;
    /** 是否全部删除 */
    private Boolean removeAll = Boolean.FALSE;
    /** 列是否按功能配置懒加载 */
    private Boolean columnLazy = Boolean.FALSE;
    /** 是否加载标记信息 */
    private Boolean mark = Boolean.FALSE;
    /** 是否加载编辑标识 */
    private Boolean funcEdit = Boolean.FALSE;
    /** 是否初始化系统 */
    private Boolean initSys = Boolean.FALSE;
    /** 数据模型名称 */
    private String modelName;
    /** 类型 */
    private String type;
    /** 编码 */
    private String code;
    /** 值 */
    private String value;
    /** SQL */
    private String sql;
    /** 租户ID */
    private String zhId;
    /** 路径 */
    private String path;
    /** 文件真实路径 */
    private String realPath;
    /** 文件名称 */
    private String fileName;
    /** 文件内容类型 */
    private String contextType;
    /** 文件类型 */
    private String jeFileType;
    /** 文件保存方式 */
    private String jeFileSaveType;


    /**
     * Set by the resolver to the native request of this call. Controllers read parameters that
     * have no field here through it.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Native response of the same call, so an action can write its output directly.
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * After resolving, this is the DynaBean from the request attribute, a new one built for
     * tableCode, or an empty one. It is therefore never null once the resolver has run.
     */
    public DynaBean getDynaBean() {
        return dynaBean;
    }

    public void setDynaBean(DynaBean dynaBean) {
        this.dynaBean = dynaBean;
    }

    public String getFuncCode() {
        return funcCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    /**
     * Holds the same raw parameter used to choose the DynaBean's table. When a dynaBean attribute
     * was present, however, the bean came from that attribute and was not built from this value.
     */
    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public String getPkValue() {
        return pkValue;
    }

    public void setPkValue(String pkValue) {
        this.pkValue = pkValue;
    }

    /**
     * Kept exactly as sent; nothing here splits or trims the list.
     */
    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getWhereSql() {
        return whereSql;
    }

    /**
     * Only replaces this field. The queryInfo the resolver built from the earlier value is not
     * touched.
     */
    public void setWhereSql(String whereSql) {
        this.whereSql = whereSql;
    }

    public String getParentSql() {
        return parentSql;
    }

    public void setParentSql(String parentSql) {
        this.parentSql = parentSql;
    }

    /**
     * Unlike parentSql, this can be null when the parameter is absent, because the resolver reads
     * it without the empty-string default.
     */
    public String getExpandSql() {
        return expandSql;
    }

    public void setExpandSql(String expandSql) {
        this.expandSql = expandSql;
    }

    public String getOrderSql() {
        return orderSql;
    }

    public void setOrderSql(String orderSql) {
        this.orderSql = orderSql;
    }

    /**
     * Kept as the raw string, not converted the way the Boolean flags are, so callers compare its
     * text themselves.
     */
    public String getUseOrderSql() {
        return useOrderSql;
    }

    public void setUseOrderSql(String useOrderSql) {
        this.useOrderSql = useOrderSql;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    /**
     * Set to 0 when the parameter is absent, blank or not an integer. A negative value is kept
     * here; pageSql clamps it to 0 when building LIMIT.
     */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Set to -1 when the parameter is absent or not an integer. pageSql treats any limit of 0 or
     * less as no paging, so -1 returns the SQL unchanged.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getStrData() {
        return strData;
    }

    public void setStrData(String strData) {
        this.strData = strData;
    }

    public String getQueryColumns() {
        return queryColumns;
    }

    public void setQueryColumns(String queryColumns) {
        this.queryColumns = queryColumns;
    }

    /**
     * Built by the resolver from whereSql and orderSql after both were defaulted. Later calls to
     * setWhereSql or setOrderSql do not rebuild it.
     */
    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(QueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    /**
     * After resolving this is never null; an absent parameter gives an empty string.
     */
    public String getExcludes() {
        return excludes;
    }

    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }

    public String getCodeGenFieldInfo() {
        return codeGenFieldInfo;
    }

    public void setCodeGenFieldInfo(String codeGenFieldInfo) {
        this.codeGenFieldInfo = codeGenFieldInfo;
    }

    public String getBatchFilesFields() {
        return batchFilesFields;
    }

    public void setBatchFilesFields(String batchFilesFields) {
        this.batchFilesFields = batchFilesFields;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    /**
     * Kept as a string, unlike doTree and the other flags, which the resolver converts to Boolean.
     */
    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    /**
     * Starts as FALSE on a new object and is overwritten by the resolver with the converted
     * parameter. Because the type is the wrapper Boolean, unboxing after setDoTree(null) would
     * throw a NullPointerException.
     */
    public Boolean getDoTree() {
        return doTree;
    }

    /**
     * Accepts null, which replaces the FALSE default.
     */
    public void setDoTree(Boolean doTree) {
        this.doTree = doTree;
    }

    public Boolean getMoreRoot() {
        return moreRoot;
    }

    public void setMoreRoot(Boolean moreRoot) {
        this.moreRoot = moreRoot;
    }

    public Boolean getOnlyItem() {
        return onlyItem;
    }

    public void setOnlyItem(Boolean onlyItem) {
        this.onlyItem = onlyItem;
    }

    public Boolean getCascade() {
        return cascade;
    }

    public void setCascade(Boolean cascade) {
        this.cascade = cascade;
    }

    public Boolean getRemoveAll() {
        return removeAll;
    }

    public void setRemoveAll(Boolean removeAll) {
        this.removeAll = removeAll;
    }

    /**
     * Like the other flags, it defaults to FALSE until the resolver or a caller sets it.
     */
    public Boolean getColumnLazy() {
        return columnLazy;
    }

    public void setColumnLazy(Boolean columnLazy) {
        this.columnLazy = columnLazy;
    }

    public Boolean getMark() {
        return mark;
    }

    public void setMark(Boolean mark) {
        this.mark = mark;
    }

    public Boolean getFuncEdit() {
        return funcEdit;
    }

    public void setFuncEdit(Boolean funcEdit) {
        this.funcEdit = funcEdit;
    }

    public Boolean getInitSys() {
        return initSys;
    }

    public void setInitSys(Boolean initSys) {
        this.initSys = initSys;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Generic raw parameter; its meaning depends on the action that reads it.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Copied from the request as is; no check happens here.
     */
    public String getZhId() {
        return zhId;
    }

    public void setZhId(String zhId) {
        this.zhId = zhId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Raw client text with no normalisation or validation in this class.
     */
    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContextType() {
        return contextType;
    }

    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

    /**
     * Raw text; values such as those in JEFileType are not checked here.
     */
    public String getJeFileType() {
        return jeFileType;
    }

    public void setJeFileType(String jeFileType) {
        this.jeFileType = jeFileType;
    }

    /**
     * Raw text; values such as those in JEFileSaveType are not checked here.
     */
    public String getJeFileSaveType() {
        return jeFileSaveType;
    }

    public void setJeFileSaveType(String jeFileSaveType) {
        this.jeFileSaveType = jeFileSaveType;
    }
}
