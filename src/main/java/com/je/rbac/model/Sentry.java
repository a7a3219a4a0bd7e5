/*
 * Holds one position's keys, code, name, node and group fields as fourteen strings with plain
 * accessors and no logic; EndUser keeps these objects in its sentrys set.
 */
package com.je.rbac.model;

import java.io.Serializable;

/**
 * 岗位信息（取自 JE_CORE_SENTRY）
 */
public class Sentry implements Serializable {

    /**
     * Serialized along with the EndUser that holds it, so the id stays fixed to keep earlier
     * streams readable.
     */
    private static final long serialVersionUID = 1L;

    private String sentryId;
    private String sentryCode;
    private String sentryName;
    private String nodeInfo;
    private String nodeInfoType;
    private String nodeType;
    /**
     * A string, not a boolean; this class gives it no meaning or default.
     */
    private String mainDuty;
    /**
     * jtgsId, jtgsDm and jtgsMc share names and types with fields of Department and EndUser, and
     * jtjggsId, jtjggsCode and jtjggsName with Department; nothing here ties a position's values
     * to the user's.
     */
    private String jtgsId;
    private String jtgsDm;
    private String jtgsMc;
    private String jtjggsId;
    private String jtjggsCode;
    private String jtjggsName;
    private String status;

    /**
     * No equals or hashCode is defined, so EndUser's HashSet keeps two objects with the same
     * sentryId as separate entries.
     */
    public String getSentryId() {
        return sentryId;
    }

    public void setSentryId(String sentryId) {
        this.sentryId = sentryId;
    }

    public String getSentryCode() {
        return sentryCode;
    }

    public void setSentryCode(String sentryCode) {
        this.sentryCode = sentryCode;
    }

    public String getSentryName() {
        return sentryName;
    }

    public void setSentryName(String sentryName) {
        this.sentryName = sentryName;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(String nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public String getNodeInfoType() {
        return nodeInfoType;
    }

    public void setNodeInfoType(String nodeInfoType) {
        this.nodeInfoType = nodeInfoType;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getMainDuty() {
        return mainDuty;
    }

    public void setMainDuty(String mainDuty) {
        this.mainDuty = mainDuty;
    }

    public String getJtgsId() {
        return jtgsId;
    }

    public void setJtgsId(String jtgsId) {
        this.jtgsId = jtgsId;
    }

    public String getJtgsDm() {
        return jtgsDm;
    }

    public void setJtgsDm(String jtgsDm) {
        this.jtgsDm = jtgsDm;
    }

    public String getJtgsMc() {
        return jtgsMc;
    }

    public void setJtgsMc(String jtgsMc) {
        this.jtgsMc = jtgsMc;
    }

    public String getJtjggsId() {
        return jtjggsId;
    }

    public void setJtjggsId(String jtjggsId) {
        this.jtjggsId = jtjggsId;
    }

    public String getJtjggsCode() {
        return jtjggsCode;
    }

    public void setJtjggsCode(String jtjggsCode) {
        this.jtjggsCode = jtjggsCode;
    }

    public String getJtjggsName() {
        return jtjggsName;
    }

    public void setJtjggsName(String jtjggsName) {
        this.jtjggsName = jtjggsName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
