/*
 * Records one transition step on a flow diagram as four strings: its identifier, source node,
 * transition action and target node.
 */
package com.je.mxgraph.vo;

/**
 * 流程图上走过的一条流转：从节点 node 经 tran 到节点 to
 */
public class TransVo {

    /** 流转标识 */
    private String id;
    /** 起始节点名称 */
    private String node;
    /** 流转动作（to_submit ...） */
    private String tran;
    /** 目标节点名称 */
    private String to;

    /**
     * The only constructor, so all four values are supplied up front; none is checked for null,
     * and the setters may change any of them later.
     */
    public TransVo(String id, String node, String tran, String to) {
        this.id = id;
        this.node = node;
        this.tran = tran;
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getTran() {
        return tran;
    }

    public void setTran(String tran) {
        this.tran = tran;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
