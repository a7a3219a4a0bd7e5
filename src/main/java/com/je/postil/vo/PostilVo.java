/*
 * Carries one annotation row as fifteen string properties with plain getters and setters and no
 * logic, so every value comes back exactly as a caller set it and is null until set.
 */
package com.je.postil.vo;

import java.io.Serializable;

/**
 * 批注列表中的一条批注（表 JE_CORE_POSTIL 的列）
 */
public class PostilVo implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable after fields are added or removed, while
     * changing a field's type makes streams written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 批注主键 */
    private String JE_CORE_POSTIL_ID;
    /** 功能编码 */
    private String POSTIL_FUNCCODE;
    /** 功能主键 */
    private String POSTIL_FUNCID;
    /** 功能名称 */
    private String POSTIL_FUNCNAME;
    /** 业务数据内容 */
    private String POSTIL_FUNCNR;
    /** 功能图标 */
    private String POSTIL_FUNCCLS;
    /** 表编码 */
    private String POSTIL_TABLECODE;
    /** 业务数据主键 */
    private String POSTIL_MODELID;
    /** 批注内容 */
    private String POSTIL_PZ;
    /** 回复人 */
    private String POSTIL_HFR;
    /** 回复人主键 */
    private String POSTIL_HFRID;
    /** 批注时间 */
    private String SY_CREATETIME;
    /** 批注人主键 */
    private String SY_CREATEUSERID;
    /** 批注人 */
    private String SY_CREATEUSERNAME;
    /** 是否已读（功能编辑标记） */
    private String SY_FUNCEDIT;

    /**
     * The accessors keep the upper-case underscored names, and java.beans leaves a name whose
     * first two letters are capitals unchanged, so introspection reports the property as
     * JE_CORE_POSTIL_ID itself; renaming a field's accessors changes the property name that any
     * name-based mapping sees, and the same holds for every property below.
     */
    public String getJE_CORE_POSTIL_ID() {
        return JE_CORE_POSTIL_ID;
    }

    public void setJE_CORE_POSTIL_ID(String JE_CORE_POSTIL_ID) {
        this.JE_CORE_POSTIL_ID = JE_CORE_POSTIL_ID;
    }

    public String getPOSTIL_FUNCCODE() {
        return POSTIL_FUNCCODE;
    }

    public void setPOSTIL_FUNCCODE(String POSTIL_FUNCCODE) {
        this.POSTIL_FUNCCODE = POSTIL_FUNCCODE;
    }

    public String getPOSTIL_FUNCID() {
        return POSTIL_FUNCID;
    }

    public void setPOSTIL_FUNCID(String POSTIL_FUNCID) {
        this.POSTIL_FUNCID = POSTIL_FUNCID;
    }

    public String getPOSTIL_FUNCNAME() {
        return POSTIL_FUNCNAME;
    }

    public void setPOSTIL_FUNCNAME(String POSTIL_FUNCNAME) {
        this.POSTIL_FUNCNAME = POSTIL_FUNCNAME;
    }

    public String getPOSTIL_FUNCNR() {
        return POSTIL_FUNCNR;
    }

    public void setPOSTIL_FUNCNR(String POSTIL_FUNCNR) {
        this.POSTIL_FUNCNR = POSTIL_FUNCNR;
    }

    public String getPOSTIL_FUNCCLS() {
        return POSTIL_FUNCCLS;
    }

    public void setPOSTIL_FUNCCLS(String POSTIL_FUNCCLS) {
        this.POSTIL_FUNCCLS = POSTIL_FUNCCLS;
    }

    public String getPOSTIL_TABLECODE() {
        return POSTIL_TABLECODE;
    }

    public void setPOSTIL_TABLECODE(String POSTIL_TABLECODE) {
        this.POSTIL_TABLECODE = POSTIL_TABLECODE;
    }

    public String getPOSTIL_MODELID() {
        return POSTIL_MODELID;
    }

    public void setPOSTIL_MODELID(String POSTIL_MODELID) {
        this.POSTIL_MODELID = POSTIL_MODELID;
    }

    public String getPOSTIL_PZ() {
        return POSTIL_PZ;
    }

    public void setPOSTIL_PZ(String POSTIL_PZ) {
        this.POSTIL_PZ = POSTIL_PZ;
    }

    public String getPOSTIL_HFR() {
        return POSTIL_HFR;
    }

    public void setPOSTIL_HFR(String POSTIL_HFR) {
        this.POSTIL_HFR = POSTIL_HFR;
    }

    public String getPOSTIL_HFRID() {
        return POSTIL_HFRID;
    }

    public void setPOSTIL_HFRID(String POSTIL_HFRID) {
        this.POSTIL_HFRID = POSTIL_HFRID;
    }

    /**
     * Held as text rather than a date type, so no parsing, formatting or time-zone handling
     * happens here; readers get back whatever format the caller stored.
     */
    public String getSY_CREATETIME() {
        return SY_CREATETIME;
    }

    public void setSY_CREATETIME(String SY_CREATETIME) {
        this.SY_CREATETIME = SY_CREATETIME;
    }

    public String getSY_CREATEUSERID() {
        return SY_CREATEUSERID;
    }

    public void setSY_CREATEUSERID(String SY_CREATEUSERID) {
        this.SY_CREATEUSERID = SY_CREATEUSERID;
    }

    public String getSY_CREATEUSERNAME() {
        return SY_CREATEUSERNAME;
    }

    public void setSY_CREATEUSERNAME(String SY_CREATEUSERNAME) {
        this.SY_CREATEUSERNAME = SY_CREATEUSERNAME;
    }

    /**
     * A string, not a boolean, so the flag is whatever code the caller stores; this class sets no
     * default and checks no allowed values.
     */
    public String getSY_FUNCEDIT() {
        return SY_FUNCEDIT;
    }

    public void setSY_FUNCEDIT(String SY_FUNCEDIT) {
        this.SY_FUNCEDIT = SY_FUNCEDIT;
    }
}
