/*
 * Implements form and list operations on DynaBean rows on top of two service templates: numbering,
 * saving with tree fields, and batch list updates, including writing a view's rows back to its
 * base tables. It also keeps attachment records in JE_CORE_DOCUMENT, deletes child data through
 * function relations, checks uniqueness, builds ORDER BY text, and adds per-user mark,
 * comment-count and read flags to list rows. Many methods get the key field through pkCode, which
 * also stores it on the bean as $PK_CODE$. Sort properties, child tables and fields, and the
 * uniqueness field are checked against FIELD_NAME before being put into SQL text.
 */
package com.je.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.JEUUID;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncInfo;
import com.je.document.service.DocumentManager;
import com.je.rbac.model.EndUser;

/**
 * 功能层面的 DynaBean 操作的实现。
 * <ul>
 * <li>树形表(有 SY_PARENT 列)：保存时按父节点补齐 SY_PATH(/根/.../主键)、SY_PARENTPATH、SY_LAYER、SY_NODETYPE、
 * SY_ORDERINDEX(兄弟节点最大值+1)、SY_TREEORDERINDEX(父节点的值+六位序号)。</li>
 * <li>批量附件字段的值为 "文件名*地址"，多个以逗号分隔；每个文件在 JE_CORE_DOCUMENT 中一条记录
 * (DOCUMENT_TABLECODE、DOCUMENT_PKVALUE、DOCUMENT_FIELDCODE 指向业务数据)。</li>
 * <li>标记(SY__MARK)取自 JE_CORE_MARK，批注数(SY__POSTIL)取自 JE_CORE_POSTIL，编辑(已读)标识(SY_FUNCEDIT，
 * "1" 已读、"0" 未读)取自 JE_CORE_FUNCEDIT，都按当前人。</li>
 * </ul>
 */
@Component
public class PCDynaBeanTemplateImpl implements PCDynaBeanTemplate {

    /** 排序等拼入 SQL 的字段名只允许字母、数字、下划线(可带表别名) */
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    /** 级联删除子功能数据的最大层数(防止功能关系成环) */
    private static final int MAX_CHILD_DEPTH = 10;

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used for raw SQL: the sibling order maximum, child deletes, and the mark, comment and
     * read-flag queries.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /* ------------------------------------------------------------------ 编号 */

    /**
     * codeGenFieldInfo 为 JSON 数组(或单个对象)，每项 {code: 字段编码, funcCode: 编号规则所属功能, tableCode: 表, configInfo, ...}。
     * 字段已有值时不再生成。
     */
    @Override
    public void buildCode(String codeGenFieldInfo, DynaBean dynaBean) {
        if (StringUtil.isEmpty(codeGenFieldInfo) || dynaBean == null) {
            return;
        }
        // parseJsonItems accepts an array or a single object and yields nothing for invalid JSON,
        // so a bad config generates no codes.
        for (JSONObject item : parseJsonItems(codeGenFieldInfo)) {
            String fieldCode = item.getString("code");
            // A field that already has a value is skipped, so calling this again on a saved row
            // keeps its code.
            if (StringUtil.isEmpty(fieldCode) || StringUtil.isNotEmpty(dynaBean.getStr(fieldCode))) {
                continue;
            }
            String funcCode = item.getString("funcCode");
            if (StringUtil.isEmpty(funcCode)) {
                // Without funcCode, the rule owner falls back to the item's tableCode and then to
                // the bean's own table code.
                funcCode = StringUtil.getDefaultValue(item.getString("tableCode"), dynaBean.getStr(DynaBean.KEY_TABLE_CODE));
            }
            dynaBean.set(fieldCode, serviceTemplate.buildCode(fieldCode, funcCode, dynaBean));
        }
    }

    /**
     * 按租户编号：数据没有租户(SY_ZHID)时先记上租户，编号按数据的租户生成
     */
    @Override
    public void buildCode(String codeGenFieldInfo, DynaBean dynaBean, String zhId) {
        // The tenant is written only when the bean has none, so a row's existing SY_ZHID is kept.
        // zhId itself is not passed to the numbering call; only the bean carries it.
        if (dynaBean != null && StringUtil.isNotEmpty(zhId) && StringUtil.isEmpty(dynaBean.getStr("SY_ZHID"))) {
            dynaBean.set("SY_ZHID", zhId);
        }
        buildCode(codeGenFieldInfo, dynaBean);
    }

    /* ------------------------------------------------------------------ 保存 */

    @Override
    public DynaBean doSave(DynaBean dynaBean) {
        String tableCode = dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        String pkCode = pkCode(dynaBean);
        // A missing key gets a UUID before the tree info is built, because SY_PATH ends with this
        // row's key.
        if (StringUtil.isEmpty(dynaBean.getStr(pkCode))) {
            dynaBean.set(pkCode, JEUUID.uuid());
        }
        Set<String> columns = BeanUtils.getInstance().getColumnCodes(tableCode);
        // Tree fields are filled only for tables that have a SY_PARENT column.
        if (columns.contains("SY_PARENT")) {
            buildTreeInfo(dynaBean, tableCode, pkCode, columns);
        }
        return serviceTemplate.insert(dynaBean);
    }

    @Override
    public void doChildrenTree(DynaBean dynaBean, String funcCode) {
        if (dynaBean == null) {
            return;
        }
        String tableCode = dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        String parentId = dynaBean.getStr("SY_PARENT");
        if (StringUtil.isNotEmpty(parentId) && BeanUtils.getInstance().getColumnCodes(tableCode).contains("SY_PARENT")) {
            serviceTemplate.updateTreePanent4NodeType(tableCode, parentId);
        }
    }

    /**
     * 树形信息：父节点取 SY_PARENT(为空时为根节点 "ROOT")
     */
    private void buildTreeInfo(DynaBean dynaBean, String tableCode, String pkCode, Set<String> columns) {
        String pkValue = dynaBean.getStr(pkCode);
        // An empty SY_PARENT becomes "ROOT", and that value is written back so the saved row
        // records its parent.
        String parentId = StringUtil.getDefaultValue(dynaBean.getStr("SY_PARENT"), "ROOT");
        // The parent row is read by its key. When none is found, the layer is 1 and the parent
        // tree order is empty.
        DynaBean parent = serviceTemplate.selectOneByPk(tableCode, parentId);
        dynaBean.set("SY_PARENT", parentId);
        String parentPath = parent == null ? "" : parent.getStr("SY_PATH");
        // Worked example: parent P with SY_PATH "/ROOT/P" and layer 1 gives child C the
        // SY_PARENTPATH "/ROOT/P", the SY_PATH "/ROOT/P/C" and SY_LAYER 2. If the parent has no
        // path, the parent path is "/" plus the parent id, for example "/ROOT".
        if (StringUtil.isEmpty(parentPath)) {
            parentPath = "/" + parentId;
        }
        setIfColumn(dynaBean, columns, "SY_PARENTPATH", parentPath);
        setIfColumn(dynaBean, columns, "SY_PATH", parentPath + "/" + pkValue);
        setIfColumn(dynaBean, columns, "SY_LAYER", parent == null ? 1 : parent.getInt("SY_LAYER") + 1);
        // The node type defaults to LEAF only when the caller gave none. The parent's node type is
        // updated separately by doChildrenTree.
        if (StringUtil.isEmpty(dynaBean.getStr("SY_NODETYPE"))) {
            setIfColumn(dynaBean, columns, "SY_NODETYPE", "LEAF");
        }
        if (columns.contains("SY_ORDERINDEX") && StringUtil.isEmpty(dynaBean.getStr("SY_ORDERINDEX"))) {
            // The order index is the largest one among rows with the same parent, plus 1. With no
            // siblings MAX is null, which gives 1. The row itself is not inserted yet, so it is
            // not counted.
            List<Map> max = pcServiceTemplate.queryMapBySql(
                    "SELECT MAX(SY_ORDERINDEX) AS MAXINDEX FROM " + tableCode + " WHERE SY_PARENT=?", new Object[]{parentId});
            Object maxIndex = max.isEmpty() ? null : max.get(0).get("MAXINDEX");
            int orderIndex = maxIndex instanceof Number ? ((Number) maxIndex).intValue() + 1 : 1;
            dynaBean.set("SY_ORDERINDEX", orderIndex);
        }
        if (columns.contains("SY_TREEORDERINDEX")) {
            String parentTreeOrder = parent == null ? "" : parent.getStr("SY_TREEORDERINDEX");
            // The tree order is the parent's tree order plus this row's order index, left-padded
            // with '0' to six characters. Parent "000002" with index 3 gives "000002000003"; with
            // no parent row, index 3 gives "000003".
            dynaBean.set("SY_TREEORDERINDEX", parentTreeOrder + StringUtil.preFillUp(dynaBean.getStr("SY_ORDERINDEX", "1"), 6, '0'));
        }
    }

    /* ------------------------------------------------------------------ 列表批量修改 */

    @Override
    public List<DynaBean> doUpdateList(DynaBean dynaBean, String strData) {
        List<DynaBean> updated = new ArrayList<DynaBean>();
        // Empty input returns an empty list and changes nothing.
        if (StringUtil.isEmpty(strData)) {
            return updated;
        }
        String tableCode = dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        String pkCode = pkCode(dynaBean);
        // Each bean built from strData is given the resolved key field so update knows which row
        // to change. Beans without a key value are skipped, not inserted.
        for (DynaBean bean : BeanUtils.getInstance().buildUpdateList(strData, tableCode)) {
            bean.set(DynaBean.KEY_PK_CODE, pkCode);
            if (StringUtil.isEmpty(bean.getStr(pkCode))) {
                continue;
            }
            serviceTemplate.buildModelModifyInfo(bean);
            updated.add(serviceTemplate.update(bean));
        }
        return updated;
    }

    /**
     * 视图功能(funcType 为 "view")按 viewConfigInfo 修改到原表：viewConfigInfo 为 JSON 数组(或单个对象)，
     * 每项 {tableCode: 原表, pkCode: 原表主键在视图中的字段(默认为原表主键)}；每行只写原表有的列。
     * 其它功能按 dynaBean 的表修改。
     */
    @Override
    public List<DynaBean> doUpdateList(DynaBean dynaBean, String strData, String funcType, String viewConfigInfo) {
        // Any function type other than view, or a view without config, falls back to a plain
        // update of the bean's own table.
        if (!"view".equalsIgnoreCase(funcType) || StringUtil.isEmpty(viewConfigInfo)) {
            return doUpdateList(dynaBean, strData);
        }
        List<DynaBean> rows = BeanUtils.getInstance().buildUpdateList(strData, dynaBean.getStr(DynaBean.KEY_TABLE_CODE));
        List<JSONObject> configs = parseJsonItems(viewConfigInfo);
        for (DynaBean row : rows) {
            // Each row is written to every configured base table. A config item without tableCode,
            // or a row lacking that table's key value, is skipped for that table only.
            for (JSONObject config : configs) {
                String tableCode = config.getString("tableCode");
                if (StringUtil.isEmpty(tableCode)) {
                    continue;
                }
                String tablePk = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
                // The key value is read from the config's pkCode field in the view row, or else
                // from a field named like the base table's key. For example, {tableCode:"T_A",
                // pkCode:"A_ID"} reads A_ID from the row and writes it as T_A's key.
                String pkValue = row.getStr(StringUtil.getDefaultValue(config.getString("pkCode"), tablePk));
                if (StringUtil.isEmpty(pkValue)) {
                    continue;
                }
                DynaBean bean = new DynaBean(tableCode, false);
                bean.set(DynaBean.KEY_PK_CODE, tablePk);
                Set<String> columns = BeanUtils.getInstance().getColumnCodes(tableCode);
                for (Object key : row.getValues().keySet()) {
                    String field = String.valueOf(key);
                    // Only columns the base table has are copied. The key column is left out here
                    // and then set from pkValue, so a view field that shares the key's name cannot
                    // replace the value taken through pkCode.
                    if (columns.contains(field) && !field.equals(tablePk)) {
                        bean.set(field, row.get(field));
                    }
                }
                bean.set(tablePk, pkValue);
                serviceTemplate.buildModelModifyInfo(bean);
                serviceTemplate.update(bean);
            }
        }
        // The view rows are returned as built, not the updated base-table beans.
        return rows;
    }

    /* ------------------------------------------------------------------ 附件 */

    @Override
    public void doSaveBatchFiles(DynaBean dynaBean, String batchFilesFields, String funcCode, boolean isCreate, HttpServletRequest request) {
        if (StringUtil.isEmpty(batchFilesFields) || dynaBean == null) {
            return;
        }
        String tableCode = dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        String pkCode = pkCode(dynaBean);
        String pkValue = dynaBean.getStr(pkCode);
        // A row without a key gets a UUID now, because every document record points at it through
        // DOCUMENT_PKVALUE. The key is written back to the bean so the caller holds the same
        // value.
        if (StringUtil.isEmpty(pkValue)) {
            pkValue = JEUUID.uuid();
            dynaBean.set(pkCode, pkValue);
        }
        for (String fieldCode : batchFilesFields.split(",")) {
            fieldCode = fieldCode.trim();
            // Fields absent from the bean are skipped, so their documents are left alone. On
            // update, a field that is present but empty removes all of its documents.
            if (fieldCode.length() == 0 || !dynaBean.containsKey(fieldCode)) {
                continue;
            }
            Map<String, String> files = parseFiles(dynaBean.getStr(fieldCode));
            Set<String> saved = new HashSet<String>();
            // On update, existing documents are matched by address: matching ones are remembered
            // so they are not inserted again, and the rest are removed. For example, stored a.png
            // and b.png with a new value of b.png,c.png removes a.png, keeps b.png and inserts
            // c.png.
            if (!isCreate) {
                List<DynaBean> docs = serviceTemplate.selectList("JE_CORE_DOCUMENT",
                        " AND DOCUMENT_TABLECODE=? AND DOCUMENT_PKVALUE=? AND DOCUMENT_FIELDCODE=?",
                        new Object[]{tableCode, pkValue, fieldCode}, "JE_CORE_DOCUMENT_ID,DOCUMENT_ADDRESS");
                List<String> removed = new ArrayList<String>();
                for (DynaBean doc : docs) {
                    String address = doc.getStr("DOCUMENT_ADDRESS");
                    if (files.containsKey(address)) {
                        saved.add(address);
                    } else {
                        removed.add(doc.getStr("JE_CORE_DOCUMENT_ID"));
                    }
                }
                if (!removed.isEmpty()) {
                    // Removal goes through the document manager, with the ids escaped for the SQL
                    // text.
                    getDocumentManager().doRemoveDocuments4Sql(" AND JE_CORE_DOCUMENT_ID IN ("
                            + StringUtil.buildArrayToString(escape(removed)) + ")", tableCode);
                }
            }
            // Inserts follow the order of the field value, because parseFiles keeps that order.
            for (Map.Entry<String, String> file : files.entrySet()) {
                if (saved.contains(file.getKey())) {
                    continue;
                }
                DynaBean doc = new DynaBean("JE_CORE_DOCUMENT", false);
                doc.set(DynaBean.KEY_PK_CODE, "JE_CORE_DOCUMENT_ID");
                doc.set("DOCUMENT_TABLECODE", tableCode);
                doc.set("DOCUMENT_PKVALUE", pkValue);
                doc.set("DOCUMENT_FIELDCODE", fieldCode);
                doc.set("DOCUMENT_FUNCCODE", funcCode);
                doc.set("DOCUMENT_DOCNAME", file.getValue());
                doc.set("DOCUMENT_ADDRESS", file.getKey());
                doSaveDocumentInfo(doc);
            }
        }
    }

    @Override
    public void doRemoveBatchFiles(String tableCode, String ids) {
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            return;
        }
        // Removes every document of the table whose record key is among the comma-separated ids.
        // Both the table code and each trimmed id are escaped.
        getDocumentManager().doRemoveDocuments4Sql(" AND DOCUMENT_TABLECODE='" + escape(tableCode) + "' AND DOCUMENT_PKVALUE IN ("
                + StringUtil.buildArrayToString(escape(ids.split(","))) + ")", tableCode);
    }

    @Override
    public void doRemoveTreeBatchFiles(String tableCode, String ids) {
        if (StringUtil.isEmpty(tableCode) || StringUtil.isEmpty(ids)) {
            return;
        }
        String pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
        // Starting with 1!=1 lets each id be added as an OR clause. A node matches when its
        // SY_PATH contains the id anywhere, which covers the node itself and its descendants,
        // since each path ends with the node's key.
        StringBuilder pathSql = new StringBuilder(" AND (1!=1");
        for (String id : ids.split(",")) {
            pathSql.append(" OR SY_PATH LIKE '%").append(escape(id)).append("%'");
        }
        pathSql.append(")");
        List<DynaBean> nodes = serviceTemplate.selectList(tableCode, pathSql.toString(), pkCode);
        List<String> allIds = new ArrayList<String>();
        for (DynaBean node : nodes) {
            allIds.add(node.getStr(pkCode));
        }
        // Nothing is removed when no node matches.
        if (!allIds.isEmpty()) {
            doRemoveBatchFiles(tableCode, StringUtil.buildSplitString(allIds.toArray(new String[0]), ","));
        }
    }

    /**
     * 附件信息：没有主键时新增(带创建信息)，否则修改
     */
    @Override
    public void doSaveDocumentInfo(DynaBean doc) {
        if (doc == null) {
            return;
        }
        // A bean without a table code is treated as a JE_CORE_DOCUMENT row.
        if (StringUtil.isEmpty(doc.getStr(DynaBean.KEY_TABLE_CODE))) {
            doc.set(DynaBean.KEY_TABLE_CODE, "JE_CORE_DOCUMENT");
        }
        String pkCode = pkCode(doc);
        String pkValue = doc.getStr(pkCode);
        // The row is updated only when the key is set and a row with that key exists. Otherwise it
        // goes to insert.
        if (StringUtil.isNotEmpty(pkValue) && serviceTemplate.selectOneByPk(doc.getStr(DynaBean.KEY_TABLE_CODE), pkValue, pkCode) != null) {
            serviceTemplate.buildModelModifyInfo(doc);
            serviceTemplate.update(doc);
        } else {
            serviceTemplate.buildModelCreateInfo(doc);
            DynaBean inserted = serviceTemplate.insert(doc);
            // If insert hands back a different bean, its key is copied onto doc so the caller can
            // read the new key.
            if (inserted != null && inserted != doc) {
                doc.set(pkCode, inserted.getStr(pkCode));
            }
        }
    }

    /* ------------------------------------------------------------------ 子功能 */

    /**
     * 功能有启用的子功能关系，且其关联字段要求级联删除(ASSOCIATIONFIELD_DELCHILD='1')
     */
    @Override
    public boolean decideDeleteChildren(FuncInfo funcInfo) {
        if (funcInfo == null || StringUtil.isEmpty(funcInfo.getFuncId())) {
            return false;
        }
        // True when at least one association field with ASSOCIATIONFIELD_DELCHILD='1' belongs to
        // an enabled relation of this function.
        return serviceTemplate.selectCount("JE_CORE_ASSOCIATIONFIELD", " AND ASSOCIATIONFIELD_DELCHILD='1' AND ASSOCIATIONFIELD_FUNCRELAT_ID IN "
                + "(SELECT JE_CORE_FUNCRELATION_ID FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID=? AND FUNCRELATION_ENABLED='1')",
                new Object[]{funcInfo.getFuncId()}) > 0;
    }

    /**
     * 删除数据在各子功能中的数据：子功能表中关联字段(ASSOCIATIONFIELD_CHIFIELDCODE)等于主数据关联字段
     * (ASSOCIATIONFIELD_PRIFIELDCODE)值的数据；子功能的子功能同样处理
     */
    @Override
    public void removeChild(DynaBean dynaBean, FuncInfo funcInfo) {
        if (dynaBean == null || funcInfo == null || StringUtil.isEmpty(funcInfo.getFuncId())) {
            return;
        }
        removeChild(dynaBean, funcInfo.getFuncId(), 0);
    }

    private void removeChild(DynaBean dynaBean, String funcId, int depth) {
        // Past depth MAX_CHILD_DEPTH the walk stops, and nothing deeper is deleted.
        if (depth >= MAX_CHILD_DEPTH) {
            return;
        }
        List<DynaBean> relations = serviceTemplate.selectList("JE_CORE_FUNCRELATION",
                " AND FUNCRELATION_FUNCINFO_ID=? AND FUNCRELATION_ENABLED='1'", new Object[]{funcId},
                "JE_CORE_FUNCRELATION_ID,FUNCRELATION_FUNCID,FUNCRELATION_TABLENAME");
        for (DynaBean relation : relations) {
            String childTable = relation.getStr("FUNCRELATION_TABLENAME");
            // A child table name that fails FIELD_NAME is skipped, because the name is put into
            // the SQL text.
            if (StringUtil.isEmpty(childTable) || !FIELD_NAME.matcher(childTable).matches()) {
                continue;
            }
            List<DynaBean> fields = serviceTemplate.selectList("JE_CORE_ASSOCIATIONFIELD",
                    " AND ASSOCIATIONFIELD_FUNCRELAT_ID=? AND ASSOCIATIONFIELD_DELCHILD='1'",
                    new Object[]{relation.getStr("JE_CORE_FUNCRELATION_ID")},
                    "ASSOCIATIONFIELD_PRIFIELDCODE,ASSOCIATIONFIELD_CHIFIELDCODE,ASSOCIATIONFIELD_ASSOCIATION");
            StringBuilder where = new StringBuilder();
            List<Object> params = new ArrayList<Object>();
            for (DynaBean field : fields) {
                String childField = field.getStr("ASSOCIATIONFIELD_CHIFIELDCODE");
                String parentField = field.getStr("ASSOCIATIONFIELD_PRIFIELDCODE");
                String association = field.getStr("ASSOCIATIONFIELD_ASSOCIATION", "=");
                // Only "=" associations (the default when none is set) with a valid child field
                // and a parent field are used. Each one adds " AND child=?" bound to the parent
                // row's value; for example, CHILD_FK paired with the parent's ID gives " AND
                // CHILD_FK=?" bound to that ID.
                if (!"=".equals(association) || !FIELD_NAME.matcher(childField).matches() || StringUtil.isEmpty(parentField)) {
                    continue;
                }
                where.append(" AND ").append(childField).append("=?");
                params.add(dynaBean.getStr(parentField));
            }
            // A relation with no usable field is skipped entirely, so a child table is never
            // deleted from without a condition.
            if (params.isEmpty()) {
                continue;
            }
            String childFuncId = relation.getStr("FUNCRELATION_FUNCID");
            // Grandchildren go first: the matching child rows are loaded and passed down through
            // the child function's relations before they are deleted, because their values are
            // needed to find the grandchildren.
            if (StringUtil.isNotEmpty(childFuncId)) {
                List<DynaBean> children = serviceTemplate.selectList(childTable, where.toString(), params.toArray(), null);
                for (DynaBean child : children) {
                    removeChild(child, childFuncId, depth + 1);
                }
            }
            // WHERE 1=1 lets the built " AND ..." clauses be appended unchanged, with their values
            // bound.
            pcServiceTemplate.executeSql("DELETE FROM " + childTable + " WHERE 1=1" + where, params.toArray());
        }
    }

    /* ------------------------------------------------------------------ 唯一性 */

    /**
     * 字段值在表中(dynaBean 的 $WHERE$ 范围内，除去数据本身)是否唯一；值为空时视为唯一
     */
    @Override
    public Boolean checkFieldUniquen(DynaBean dynaBean, String fieldCode) {
        // An invalid field name returns FALSE (not unique), while an empty value returns TRUE.
        if (dynaBean == null || StringUtil.isEmpty(fieldCode) || !FIELD_NAME.matcher(fieldCode).matches()) {
            return Boolean.FALSE;
        }
        String value = dynaBean.getStr(fieldCode);
        if (StringUtil.isEmpty(value)) {
            return Boolean.TRUE;
        }
        String tableCode = dynaBean.getStr(DynaBean.KEY_TABLE_CODE);
        String pkCode = pkCode(dynaBean);
        // The count starts from the bean's $WHERE$ text, so it covers only the rows that condition
        // selects. The field value is bound as a parameter.
        StringBuilder where = new StringBuilder(dynaBean.getStr("$WHERE$"));
        List<Object> params = new ArrayList<Object>();
        where.append(" AND ").append(fieldCode).append("=?");
        params.add(value);
        String pkValue = dynaBean.getStr(pkCode);
        // Leaving out the row's own key lets an edit keep its current value. This is not done when
        // the checked field is the key itself, because it would always exclude the match.
        if (StringUtil.isNotEmpty(pkValue) && !pkCode.equals(fieldCode)) {
            where.append(" AND ").append(pkCode).append("!=?");
            params.add(pkValue);
        }
        // Example: value "A01" held only by this row gives a count of 0 and TRUE. If another row
        // holds it, the result is FALSE.
        return serviceTemplate.selectCount(tableCode, where.toString(), params.toArray()) == 0;
    }

    /* ------------------------------------------------------------------ 排序 */

    /**
     * 前端排序 sort 为 JSON 数组 [{property, direction}]。有前端排序时按它排序，useOrderSql 为真时再接上功能默认排序；
     * 没有前端排序时为功能默认排序 orderSql。结果为 " ORDER BY ..." 或空字符串
     */
    @Override
    public String buildOrderSql(String sort, String orderSql, String useOrderSql) {
        String defaultOrder = StringUtil.getDefaultValue(orderSql, "");
        // Invalid JSON, or properties that fail FIELD_NAME, give no items, and the default order
        // is returned unchanged.
        List<String> items = parseSort(sort, null);
        if (items.isEmpty()) {
            return defaultOrder;
        }
        StringBuilder order = new StringBuilder(" ORDER BY ").append(StringUtil.buildSplitString(items.toArray(new String[0]), ","));
        // The default's own ORDER BY keyword is stripped so it can follow a comma. For example,
        // sort [{property:"NAME",direction:"desc"}] with orderSql " ORDER BY SY_ORDERINDEX", and
        // useOrderSql read as true, gives " ORDER BY NAME DESC,SY_ORDERINDEX".
        String rest = stripOrderBy(defaultOrder);
        if (JsonAssist.getInstance().yesOrNo2boolean(useOrderSql) && rest.length() > 0) {
            order.append(",").append(rest);
        }
        return order.toString();
    }

    /**
     * 前端排序中的分组字段(groupFields，逗号分隔)是列表按行计算出的分组，不是表的列，排序时去掉；
     * 其余排序项拼成 " ORDER BY ..."，没有时为空字符串
     */
    @Override
    public String buildSortOrder(String sort, String groupFields) {
        Set<String> groups = new HashSet<String>();
        if (StringUtil.isNotEmpty(groupFields)) {
            // Group names are trimmed and upper-cased, and parseSort upper-cases the property too,
            // so matching ignores case: groupFields "dept" drops a sort on "DEPT".
            for (String field : groupFields.split(",")) {
                groups.add(field.trim().toUpperCase());
            }
        }
        List<String> items = parseSort(sort, groups);
        if (items.isEmpty()) {
            return "";
        }
        return " ORDER BY " + StringUtil.buildSplitString(items.toArray(new String[0]), ",");
    }

    private List<String> parseSort(String sort, Set<String> skipFields) {
        List<String> items = new ArrayList<String>();
        if (StringUtil.isEmpty(sort)) {
            return items;
        }
        for (JSONObject item : parseJsonItems(sort)) {
            String property = item.getString("property");
            // The trimmed property must be a plain name or an alias-qualified one, such as
            // "t.NAME". Anything else, such as "NAME DESC" or "f(x)", is dropped.
            if (StringUtil.isEmpty(property) || !FIELD_NAME.matcher(property.trim()).matches()) {
                continue;
            }
            property = property.trim();
            if (skipFields != null && skipFields.contains(property.toUpperCase())) {
                continue;
            }
            // The direction is DESC only for a "desc" in any case. A missing or different value
            // gives ASC.
            String direction = "DESC".equalsIgnoreCase(StringUtil.getDefaultValue(item.getString("direction"), "").trim()) ? "DESC" : "ASC";
            items.add(property + " " + direction);
        }
        return items;
    }

    private static String stripOrderBy(String orderSql) {
        String order = orderSql.trim();
        // The keyword check ignores case; for example, " order by A" becomes "A". Text without the
        // keyword is returned trimmed.
        if (order.toUpperCase().startsWith("ORDER BY")) {
            order = order.substring("ORDER BY".length()).trim();
        }
        return order;
    }

    /* ------------------------------------------------------------------ 标记、批注、编辑标识 */

    @Override
    public void buildMarkInfo(List<DynaBean> list, String tableCode, EndUser currentUser, String funcId) {
        if (list == null || list.isEmpty() || currentUser == null) {
            return;
        }
        // Keys are de-duplicated and empty keys dropped, so the IN list has one placeholder per
        // distinct key.
        List<String> pkValues = pkValues(list);
        List<Object> params = new ArrayList<Object>();
        params.add(tableCode);
        params.add(currentUser.getUserId());
        String sql = "SELECT MARK_PKVALUE,MARK_VALUE FROM JE_CORE_MARK WHERE MARK_TABLECODE=? AND MARK_USERID=?";
        // Marks are limited to one function only when funcId is given. Otherwise marks from any
        // function of the table are read, and when a key has several, the last row read wins.
        if (StringUtil.isNotEmpty(funcId)) {
            sql += " AND MARK_FUNCID=?";
            params.add(funcId);
        }
        Map<String, String> marks = new HashMap<String, String>();
        if (!pkValues.isEmpty()) {
            sql += " AND MARK_PKVALUE IN (" + StrUtil.repeatAndJoin("?", pkValues.size(), ",") + ")";
            params.addAll(pkValues);
            for (Map row : pcServiceTemplate.queryMapBySql(sql, params.toArray())) {
                marks.put(String.valueOf(row.get("MARK_PKVALUE")), StringUtil.getDefaultValue(row.get("MARK_VALUE"), ""));
            }
        }
        // Every row gets SY__MARK, set to "" when it has no mark.
        for (DynaBean bean : list) {
            String mark = marks.get(bean.getPkValue());
            bean.set("SY__MARK", mark == null ? "" : mark);
        }
    }

    /**
     * 每条数据上的批注条数
     */
    @Override
    public void buildPostilInfo(List<DynaBean> list, String tableCode, String funcCode) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<String> pkValues = pkValues(list);
        Map<String, Long> counts = new HashMap<String, Long>();
        if (!pkValues.isEmpty()) {
            List<Object> params = new ArrayList<Object>();
            params.add(tableCode);
            params.addAll(pkValues);
            // One grouped query counts the comments per record of the table. The count is not
            // limited to the current user.
            List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT POSTIL_MODELID,COUNT(*) AS POSTILCOUNT FROM JE_CORE_POSTIL WHERE POSTIL_TABLECODE=? AND POSTIL_MODELID IN ("
                    + StrUtil.repeatAndJoin("?", pkValues.size(), ",") + ") GROUP BY POSTIL_MODELID", params.toArray());
            for (Map row : rows) {
                Object count = row.get("POSTILCOUNT");
                counts.put(String.valueOf(row.get("POSTIL_MODELID")), count instanceof Number ? ((Number) count).longValue() : 0L);
            }
        }
        for (DynaBean bean : list) {
            Long count = counts.get(bean.getPkValue());
            // Rows with no comment get 0L, and counts are stored as Long.
            bean.set("SY__POSTIL", count == null ? 0L : count);
        }
    }

    /**
     * 当前人是否已读(编辑)过每条数据：SY_FUNCEDIT 为 "1" 已读，"0" 未读
     */
    @Override
    public void buildFuncEditInfo(List<DynaBean> list, String tableCode, EndUser currentUser, String funcCode) {
        if (list == null || list.isEmpty() || currentUser == null) {
            return;
        }
        List<String> pkValues = pkValues(list);
        Set<String> read = new HashSet<String>();
        if (!pkValues.isEmpty()) {
            List<Object> params = new ArrayList<Object>();
            params.add(tableCode);
            // A missing funcCode falls back to the table code as the function key.
            params.add(StringUtil.getDefaultValue(funcCode, tableCode));
            params.add(currentUser.getUserId());
            params.addAll(pkValues);
            List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT FUNCEDIT_PKVALUE FROM JE_CORE_FUNCEDIT WHERE FUNCEDIT_TABLECODE=? AND FUNCEDIT_FUNCCODE=? AND FUNCEDIT_USERID=?"
                    + " AND FUNCEDIT_PKVALUE IN (" + StrUtil.repeatAndJoin("?", pkValues.size(), ",") + ")", params.toArray());
            for (Map row : rows) {
                read.add(String.valueOf(row.get("FUNCEDIT_PKVALUE")));
            }
        }
        for (DynaBean bean : list) {
            // A record counts as read when the user has any JE_CORE_FUNCEDIT row for it in this
            // table and function.
            bean.set("SY_FUNCEDIT", read.contains(bean.getPkValue()) ? "1" : "0");
        }
    }

    /* ------------------------------------------------------------------ 内部 */

    private DocumentManager getDocumentManager() {
        // Looked up from the Spring context on each call.
        return SpringContextHolder.getBean("docManager");
    }

    /**
     * 数据的主键字段：$PK_CODE$，没有时按表取得(并记入 $PK_CODE$)
     */
    private static String pkCode(DynaBean dynaBean) {
        String pkCode = dynaBean.getStr(DynaBean.KEY_PK_CODE);
        if (StringUtil.isEmpty(pkCode)) {
            pkCode = BeanUtils.getInstance().getPKeyFieldNames(dynaBean.getStr(DynaBean.KEY_TABLE_CODE));
            // Storing the key field on the bean means later calls on the same bean skip the
            // lookup.
            dynaBean.set(DynaBean.KEY_PK_CODE, pkCode);
        }
        return pkCode;
    }

    private static void setIfColumn(DynaBean dynaBean, Set<String> columns, String column, Object value) {
        // Lets buildTreeInfo fill only the tree columns the table actually has.
        if (columns.contains(column)) {
            dynaBean.set(column, value);
        }
    }

    private static List<String> pkValues(List<DynaBean> list) {
        Set<String> values = new LinkedHashSet<String>();
        for (DynaBean bean : list) {
            String pkValue = bean.getPkValue();
            if (StringUtil.isNotEmpty(pkValue)) {
                values.add(pkValue);
            }
        }
        return new ArrayList<String>(values);
    }

    /**
     * 附件字段值 "文件名*地址,文件名*地址" 解析为 地址 -&gt; 文件名(没有 * 时文件名取地址的最后一段)
     */
    private static Map<String, String> parseFiles(String value) {
        Map<String, String> files = new java.util.LinkedHashMap<String, String>();
        if (StringUtil.isEmpty(value)) {
            return files;
        }
        for (String file : value.split(",")) {
            file = file.trim();
            if (file.length() == 0) {
                continue;
            }
            int star = file.indexOf('*');
            String name = star >= 0 ? file.substring(0, star) : file.substring(file.lastIndexOf('/') + 1);
            String address = star >= 0 ? file.substring(star + 1) : file;
            if (address.length() > 0) {
                files.put(address, name);
            }
        }
        return files;
    }

    /**
     * JSON 数组或单个对象，取出其中的对象
     */
    public static List<JSONObject> parseJsonItems(String json) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (StringUtil.isEmpty(json)) {
            return items;
        }
        Object parsed;
        try {
            // Any parse error yields an empty list rather than an exception.
            parsed = JSON.parse(json.trim());
        } catch (RuntimeException e) {
            return items;
        }
        // Non-object elements of an array, and bare values, are ignored.
        if (parsed instanceof JSONArray) {
            for (Object item : (JSONArray) parsed) {
                if (item instanceof JSONObject) {
                    items.add((JSONObject) item);
                }
            }
        } else if (parsed instanceof JSONObject) {
            items.add((JSONObject) parsed);
        }
        return items;
    }

    private static String escape(String value) {
        // Doubles backslashes and single quotes for use inside a quoted SQL literal, and turns
        // null into "". For example, it's becomes it''s.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    private static String[] escape(String[] values) {
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is trimmed before escaping, so splitting "a, b" on commas gives a and b.
            escaped[i] = escape(values[i].trim());
        }
        return escaped;
    }

    private static String[] escape(List<String> values) {
        return escape(values.toArray(new String[0]));
    }
}
