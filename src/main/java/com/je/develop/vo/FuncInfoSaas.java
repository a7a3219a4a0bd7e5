/*
 * Groups one function's data for a tenant: its key, the list of enabled workflow definition IDs
 * and a nested FuncPerm. The list and the FuncPerm are created empty, so their getters return
 * non-null values until a setter is given null.
 */
package com.je.develop.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能在某租户下的信息：功能主键、可用的流程、功能权限配置（缓存于 funcInfoSaasCache）
 */
public class FuncInfoSaas implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 功能主键 */
    private String funcId;
    /** 功能上启用的流程定义ID */
    private List<String> wfs = new ArrayList<>();
    /** 功能权限配置 */
    private FuncPerm funcPerm = new FuncPerm();

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    public List<String> getWfs() {
        return wfs;
    }

    public void setWfs(List<String> wfs) {
        this.wfs = wfs;
    }

    public FuncPerm getFuncPerm() {
        return funcPerm;
    }

    public void setFuncPerm(FuncPerm funcPerm) {
        this.funcPerm = funcPerm;
    }
}
