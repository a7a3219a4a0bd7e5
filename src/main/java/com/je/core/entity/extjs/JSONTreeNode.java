/*
 * Holds one tree node for the front end together with its children, so a whole tree is one object
 * graph hanging from a root node. Every property is a plain mutable bean property. Nothing in the
 * class keeps nodeType, leaf, parent and children consistent with each other, so whoever builds
 * the tree must set them together. The collections start empty rather than null, expandable starts
 * true, and leaf and checked start false.
 */
package com.je.core.entity.extjs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 树节点，对应前台 Ext 树的一个节点（属性名即前台收到的JSON字段名）。
 * <p>
 * 同一个类也用作"树模板"：模板的各个字符串属性存放的是资源表中对应的列编码
 * （如模板的 id 为主键列、text 为显示列、parent 为 SY_PARENT ...），由 BeanUtils 从表的列描述生成，
 * 查询树数据时据此把每行数据填进节点。
 */
public class JSONTreeNode implements Serializable {

    /**
     * Serializing a node also serializes bean and children, so every value put into bean must
     * itself be Serializable, or serialization fails with NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    /** 节点ID */
    private String id;
    /** 显示文本 */
    private String text;
    /** 编码 */
    private String code;
    /** 父节点ID */
    private String parent;
    /** 节点信息 */
    private String nodeInfo;
    /** 节点信息类型 */
    private String nodeInfoType;
    /** 节点类型（ROOT/GENERAL/LEAF） */
    private String nodeType;
    /** 节点路径 */
    private String nodePath;
    /** 父节点路径 */
    private String parentPath;
    /** 层级 */
    private String layer;
    /** 图标样式 */
    private String iconCls;
    /** 图标 */
    private String icon;
    /** 链接 */
    private String href;
    /** 链接目标 */
    private String hrefTarget;
    /** 是否禁用（1/0） */
    private String disabled;
    /** 描述 */
    private String description;
    /** 排序号 */
    private String orderIndex;
    /** 附加字段 */
    private String fieldCodes;
    /** 是否叶子 */
    private boolean leaf;
    /** 是否勾选 */
    private boolean checked;
    /** 是否可展开 */
    private boolean expandable = true;
    /** 节点所在行的全部数据 */
    private HashMap<String, Object> bean = new HashMap<String, Object>();
    /** 子节点 */
    private List<JSONTreeNode> children = new ArrayList<JSONTreeNode>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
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

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHrefTarget() {
        return hrefTarget;
    }

    public void setHrefTarget(String hrefTarget) {
        this.hrefTarget = hrefTarget;
    }

    public String getDisabled() {
        return disabled;
    }

    /**
     * Kept as text such as 1 or 0 rather than as a boolean, so it reaches JSON as a string; when
     * unset it is left out, because JsonBuilder drops tree-node properties that are null.
     */
    public void setDisabled(String disabled) {
        this.disabled = disabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrderIndex() {
        return orderIndex;
    }

    /**
     * The order number is text; sorted as strings, 10 comes before 9, so numeric ordering needs
     * the values parsed first.
     */
    public void setOrderIndex(String orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getFieldCodes() {
        return fieldCodes;
    }

    public void setFieldCodes(String fieldCodes) {
        this.fieldCodes = fieldCodes;
    }

    public boolean isLeaf() {
        return leaf;
    }

    /**
     * Independent of children and nodeType: a node can be marked leaf while its children list is
     * not empty.
     */
    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpandable() {
        return expandable;
    }

    /**
     * Defaults to true; as a primitive it is always written to JSON, unlike the String properties,
     * which are omitted when null.
     */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * Returns the live map, so callers can add column values straight into it; null values inside
     * it are still written, because the null filter only checks the node's own properties.
     */
    public HashMap<String, Object> getBean() {
        return bean;
    }

    /**
     * Accepts null, which replaces the empty default; JsonBuilder then leaves the bean property
     * out for this node.
     */
    public void setBean(HashMap<String, Object> bean) {
        this.bean = bean;
    }

    /**
     * Returns the live list, and appending to it attaches a child. The children must form a tree:
     * JsonBuilder turns off circular reference detection, so a node reachable from its own
     * children would recurse without end.
     */
    public List<JSONTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<JSONTreeNode> children) {
        this.children = children;
    }

}
