/*
 * Holds a user's related user ids in four separate lists, one per relation type, each starting
 * empty and exposed through plain getters and setters.
 */
package com.je.rbac.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户的领导（或下属）信息，取自 JE_CORE_USER_LEADER，按关系类型分组：
 * ZS 直属、JG 交管、FZR 负责、ZG 主管
 */
public class UserLeader implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 直属 */
    private List<String> zsUserIds = new ArrayList<String>();
    /** 交管 */
    private List<String> jgUserIds = new ArrayList<String>();
    /** 负责 */
    private List<String> fzrUserIds = new ArrayList<String>();
    /** 主管 */
    private List<String> zgUserIds = new ArrayList<String>();

    /**
     * Returns the live list rather than a copy, so a caller adding to it changes this object.
     */
    public List<String> getZsUserIds() {
        return zsUserIds;
    }

    /**
     * Replaces the list reference; passing null makes later getZsUserIds calls return null instead
     * of an empty list.
     */
    public void setZsUserIds(List<String> zsUserIds) {
        this.zsUserIds = zsUserIds;
    }

    public List<String> getJgUserIds() {
        return jgUserIds;
    }

    public void setJgUserIds(List<String> jgUserIds) {
        this.jgUserIds = jgUserIds;
    }

    public List<String> getFzrUserIds() {
        return fzrUserIds;
    }

    public void setFzrUserIds(List<String> fzrUserIds) {
        this.fzrUserIds = fzrUserIds;
    }

    public List<String> getZgUserIds() {
        return zgUserIds;
    }

    public void setZgUserIds(List<String> zgUserIds) {
        this.zgUserIds = zgUserIds;
    }
}
