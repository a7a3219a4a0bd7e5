package com.je.core.util;

import com.je.core.entity.extjs.JSONTreeNode;

/**
 * 树节点构建工具
 */
public class TreeUtil {

    /** 根节点ID */
    public static final String ROOT_ID = "ROOT";

    /**
     * 构建根节点：ID、编码为 ROOT，节点类型 ROOT，非叶子，没有子节点
     */
    public static JSONTreeNode buildRootNode() {
        JSONTreeNode root = new JSONTreeNode();
        root.setId(ROOT_ID);
        root.setCode(ROOT_ID);
        root.setText("ROOT");
        // The root's parent is an empty string, not null.
        root.setParent("");
        root.setNodeType("ROOT");
        root.setNodeInfo("");
        root.setNodeInfoType("ROOT");
        // Non-leaf so the tree treats the root as expandable even before children are added.
        root.setLeaf(false);
        return root;
    }

    /**
     * 构建一个普通节点（非叶子，没有子节点）
     *
     * @param id           节点ID
     * @param text         显示文本
     * @param code         编码
     * @param nodeInfo     节点信息
     * @param nodeInfoType 节点信息类型
     * @param iconCls      图标样式
     * @param parent       父节点ID
     */
    public static JSONTreeNode buildTreeNode(String id, String text, String code, String nodeInfo, String nodeInfoType,
                                             String iconCls, String parent) {
        JSONTreeNode node = new JSONTreeNode();
        node.setId(id);
        node.setText(text);
        node.setCode(code);
        node.setNodeInfo(nodeInfo);
        node.setNodeInfoType(nodeInfoType);
        node.setIconCls(iconCls);
        node.setParent(parent);
        // Every node built here is GENERAL and non-leaf. Callers must set leaf themselves for leaf
        // nodes.
        node.setNodeType("GENERAL");
        node.setLeaf(false);
        return node;
    }
}
