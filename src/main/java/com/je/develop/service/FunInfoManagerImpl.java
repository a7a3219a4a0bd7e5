/*
 * Keeps function rows in JE_CORE_FUNCINFO and their config rows in the child tables consistent,
 * and builds the cached FuncInfo read model. Reads go through getFuncInfo, which checks the cache
 * and otherwise derives the query columns from the function's columns and its table metadata.
 * Writes use serviceTemplate for bean-level selects, inserts and updates, and pcServiceTemplate
 * for raw SQL. Copying always calls clearConfig on the target before copyRow inserts copies of the
 * source rows, in that order. Most writing methods end with clearCaches for every function code
 * they touched.
 */
package com.je.develop.service;

import com.je.cache.service.funcInfo.FuncInfoCacheManager;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.develop.vo.FuncInfo;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 功能信息服务。
 * <p>
 * 一个功能是 JE_CORE_FUNCINFO 中 FUNCINFO_NODEINFOTYPE 为 FUNC / FUNCFIELD 的一行（功能树中的其它节点是子系统、模块），
 * 它的配置在以功能主键关联的子表中：列 JE_CORE_RESOURCECOLUMN、字段 JE_CORE_RESOURCEFIELD、按钮 JE_CORE_RESOURCEBUTTON、
 * 查询策略 JE_CORE_QUERYSTRATEGY、组合查询 JE_CORE_GROUPQUERY（GROUPQUERY_GNID）、子功能 JE_CORE_FUNCRELATION
 * （及其关联字段 JE_CORE_ASSOCIATIONFIELD）、功能的数据权限配置 JE_SAAS_FUNCPERM（SY_ZHID='FUNC' 的一行）。
 * 功能间的软连接（复制后随原功能同步）记在 JE_CORE_FUNCRELYON：两条，原功能一条（FUNCRELYON_REGARD='MT'，
 * FUNCRELYON_FUNCCODE 为复制出的功能），复制出的功能一条（'ZT'，FUNCRELYON_FUNCCODE 为原功能）。
 * <p>
 * {@link #getFuncInfo(String)} 的结果按功能编码缓存在 FuncInfoCacheManager；本类改动功能或其配置后清除该功能的
 * 全部缓存（StaticizeManager.clearFuncAllStatize），下次读取时重新生成。
 */
@Component("funInfoManager")
public class FunInfoManagerImpl implements FunInfoManager {

    /**
     * Table names used by the bean-level calls; the raw SQL strings spell the same names inline,
     * so a rename must change both.
     */
    private static final String FUNC_TABLE = "JE_CORE_FUNCINFO";
    private static final String FUNC_PK = "JE_CORE_FUNCINFO_ID";
    private static final String RELATION_TABLE = "JE_CORE_FUNCRELATION";
    private static final String ASSFIELD_TABLE = "JE_CORE_ASSOCIATIONFIELD";
    private static final String RELYON_TABLE = "JE_CORE_FUNCRELYON";
    private static final String SAAS_PERM_TABLE = "JE_SAAS_FUNCPERM";

    /** 功能的配置表及指向功能主键的字段（复制、清空、删除功能时一并处理） */
    private static final String[][] CONFIG_TABLES = {
            {"JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN_FUNCINFO_ID"},
            {"JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_FUNCINFO_ID"},
            {"JE_CORE_RESOURCEBUTTON", "RESOURCEBUTTON_FUNCINFO_ID"},
            {"JE_CORE_QUERYSTRATEGY", "QUERYSTRATEGY_FUNCINFO_ID"},
            {"JE_CORE_GROUPQUERY", "GROUPQUERY_GNID"}};

    /** 不是表中数据的列类型（不参与列表查询的列） */
    private static final Set<String> SPECIAL_COLUMN_XTYPES = new HashSet<String>(Arrays.asList(
            "morecolumn", "actioncolumn", "markcolumn", "postilcolumn", "funceditcolumn"));

    /** 复制功能时保留目标功能自己的值的字段（身份、树位置、审核与版本状态） */
    private static final Set<String> COPY_KEEP_FIELDS = new HashSet<String>(Arrays.asList(
            "FUNCINFO_FUNCCODE", "FUNCINFO_FUNCNAME", "FUNCINFO_NODEINFOTYPE", "FUNCINFO_CHECKSTATUS",
            "FUNCINFO_CHECKUSER", "FUNCINFO_CHECKUSERID", "FUNCINFO_VERSION", "FUNCINFO_SFXDB", "FUNCINFO_ISCOMPLETE"));

    /** 只读的功能类型（不建增删改按钮） */
    private static final Set<String> READONLY_FUNCTYPES = new HashSet<String>(Arrays.asList(
            "sql", "procedure", "iditprocedure"));

    /** 新功能的默认按钮：编码、名称、类型、图标、样式、图标颜色（图标同升级时为旧按钮补的图标） */
    private static final String[][] DEFAULT_BUTTONS = {
            {"gridInsertBtn", "添加", "GRID", "fe icon-plus", "JEPLUS_B_C01", ""},
            {"gridUpdateBtn", "保存", "GRID", "fa fa-save", "JEPLUS_B_C03", ""},
            {"gridRemoveBtn", "删除", "GRID", "fa fa-remove", "JEPLUS_B_C04", ""},
            {"formSaveBtn", "保存", "FORM", "fa fa-save", "", ""},
            {"actionEdit", "编辑", "ACTION", "fe icon-brush", "", "#02632f"},
            {"actionRemove", "删除", "ACTION", "fe icon-cancel-5", "JEPLUS_B_C06", "#02632f"}};

    /**
     * Used for bean-level access: selects, counts, inserts, partial updates and tree node-type
     * recalculation.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Used for raw SQL: the bulk UPDATE and DELETE statements and the MAX(SY_ORDERINDEX) query in
     * treeMove.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    /**
     * Used only by clearCaches.
     */
    @Autowired
    private StaticizeManager staticizeManager;

    /* ------------------------------------------------------------------ 功能配置信息 */

    /**
     * 功能配置信息，先取缓存；没有时由功能的行及其列生成并放入缓存。
     * <ul>
     * <li>queryColumns（列表懒加载时查询的列）：主键，加上功能中显示的列（RESOURCECOLUMN_HIDDEN 不为 1）和
     * 标为必须加载的列（RESOURCECOLUMN_LAZYLOAD='1'，如传给子功能的关联字段），只取功能表中真实存在的列。</li>
     * <li>funcEdit（功能编辑提醒）：功能中有 SY_FUNCEDIT 列（编辑标记列）时为 true。</li>
     * </ul>
     *
     * @throws PlatformException 功能不存在
     */
    @Override
    public FuncInfo getFuncInfo(String funcCode) {
        // An empty code skips the cache and leaves func null, so it ends in the "not found"
        // exception below. A cache hit returns the stored object without reading the database.
        FuncInfo funcInfo = StringUtil.isEmpty(funcCode) ? null : FuncInfoCacheManager.getCacheValue(funcCode);
        if (funcInfo != null) {
            return funcInfo;
        }
        // The node type filter keeps subsystem and module nodes that carry the same code from
        // matching.
        DynaBean func = StringUtil.isEmpty(funcCode) ? null : serviceTemplate.selectOne(FUNC_TABLE,
                " AND FUNCINFO_FUNCCODE=? AND FUNCINFO_NODEINFOTYPE IN ('FUNC','FUNCFIELD')", new Object[]{funcCode});
        if (func == null) {
            throw new PlatformException("功能【" + funcCode + "】不存在", PlatformExceptionEnum.JE_CORE_ERROR, new Object[]{funcCode});
        }
        funcInfo = new FuncInfo();
        funcInfo.setFuncId(func.getStr(FUNC_PK));
        funcInfo.setFuncCode(funcCode);
        funcInfo.setTableCode(func.getStr("FUNCINFO_TABLENAME"));
        funcInfo.setPkCode(func.getStr("FUNCINFO_PKNAME"));
        funcInfo.setWhereSql(func.getStr("FUNCINFO_WHERESQL"));

        // Only four column fields are read. The SY_ORDERINDEX order is the order the codes take in
        // queryColumns.
        List<DynaBean> columns = serviceTemplate.selectList("JE_CORE_RESOURCECOLUMN",
                " AND RESOURCECOLUMN_FUNCINFO_ID=? ORDER BY SY_ORDERINDEX", new Object[]{funcInfo.getFuncId()},
                "RESOURCECOLUMN_CODE,RESOURCECOLUMN_XTYPE,RESOURCECOLUMN_HIDDEN,RESOURCECOLUMN_LAZYLOAD");
        // Codes are upper-cased here and compared with code.toUpperCase() below, so case
        // differences still match. If the table can't be resolved the set is empty, every column
        // is skipped, and queryColumns is just the key.
        Set<String> tableColumns = tableColumnCodes(funcInfo.getTableCode());
        Set<String> queryColumns = new LinkedHashSet<String>();
        // The key goes first. The LinkedHashSet keeps insertion order and drops the key if it is
        // also listed as a column. Example: key ID; columns ID hidden, NAME shown, MEMO hidden
        // with LAZYLOAD 1, X hidden gives "ID,NAME,MEMO".
        if (StringUtil.isNotEmpty(funcInfo.getPkCode())) {
            queryColumns.add(funcInfo.getPkCode());
        }
        boolean funcEdit = false;
        for (DynaBean column : columns) {
            String code = column.getStr("RESOURCECOLUMN_CODE");
            // This check runs before the filters, so funcEdit is set even when SY_FUNCEDIT is a
            // special column type or is not in the table.
            if ("SY_FUNCEDIT".equals(code)) {
                funcEdit = true;
            }
            if (SPECIAL_COLUMN_XTYPES.contains(column.getStr("RESOURCECOLUMN_XTYPE"))
                    || !tableColumns.contains(code.toUpperCase())) {
                continue;
            }
            // A column counts when it is shown, or when it is hidden but marked for loading.
            if (!"1".equals(column.getStr("RESOURCECOLUMN_HIDDEN")) || "1".equals(column.getStr("RESOURCECOLUMN_LAZYLOAD"))) {
                queryColumns.add(code);
            }
        }
        funcInfo.setQueryColumns(StringUtil.buildSplitString(queryColumns.toArray(new String[0]), ","));
        funcInfo.setFuncEdit(funcEdit);
        // Later calls with this code return this object until the function's cache is cleared.
        FuncInfoCacheManager.putCache(funcCode, funcInfo);
        return funcInfo;
    }

    /**
     * 功能的完整配置：功能的行，加上 columns（列）、fields（字段）、buttons（按钮）、querys（查询策略）、
     * groupQuerys（组合查询）、children（子功能，每个带 fields：它的关联字段），各按 SY_ORDERINDEX 排列。
     * 功能为空时为空字符串。
     */
    @Override
    public String getStrByFunInfo(DynaBean funcInfo) {
        if (funcInfo == null) {
            return "";
        }
        // The key is read from the passed bean, so it must carry JE_CORE_FUNCINFO_ID, or every
        // list will match nothing.
        String funcId = funcInfo.getStr(FUNC_PK);
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        // The row's own fields go in first. The lists are added after them in a fixed order, and
        // any row field with the same name would be overwritten.
        config.putAll(funcInfo.getValues());
        config.put("columns", values(configRows("JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN_FUNCINFO_ID", funcId)));
        config.put("fields", values(configRows("JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_FUNCINFO_ID", funcId)));
        config.put("buttons", values(configRows("JE_CORE_RESOURCEBUTTON", "RESOURCEBUTTON_FUNCINFO_ID", funcId)));
        config.put("querys", values(configRows("JE_CORE_QUERYSTRATEGY", "QUERYSTRATEGY_FUNCINFO_ID", funcId)));
        config.put("groupQuerys", values(configRows("JE_CORE_GROUPQUERY", "GROUPQUERY_GNID", funcId)));
        List<Map> children = new ArrayList<Map>();
        // Each relation becomes its own map with its row values, plus its association fields under
        // "fields", looked up by the relation's own key.
        for (DynaBean relation : configRows(RELATION_TABLE, "FUNCRELATION_FUNCINFO_ID", funcId)) {
            Map<String, Object> child = new LinkedHashMap<String, Object>();
            child.putAll(relation.getValues());
            child.put("fields", values(configRows(ASSFIELD_TABLE, "ASSOCIATIONFIELD_FUNCRELAT_ID", relation.getStr("JE_CORE_FUNCRELATION_ID"))));
            children.add(child);
        }
        config.put("children", children);
        return JsonBuilder.getInstance().toJson(config);
    }

    /* ------------------------------------------------------------------ 新建 */

    /**
     * 新功能的默认值（只填空着的）：主键字段为功能表的主键；功能类型为 tree（树形表）或 func；
     * 审核状态 ITEMIN、版本 0、未下载 0、配置未完成 0（同升级时新建的功能）。
     */
    @Override
    public void buildDefaultFuncInfo(DynaBean funcInfo) {
        // With no table name or no registered table, the key and type defaults are skipped, but
        // the status defaults below are still filled.
        DynaBean table = resourceTable(funcInfo.getStr("FUNCINFO_TABLENAME"));
        if (table != null) {
            if (StringUtil.isEmpty(funcInfo.getStr("FUNCINFO_PKNAME"))) {
                funcInfo.set("FUNCINFO_PKNAME", BeanUtils.getInstance().getPKeyFieldNames(table));
            }
            if (StringUtil.isEmpty(funcInfo.getStr("FUNCINFO_FUNCTYPE"))) {
                // Only a table whose RESOURCETABLE_TYPE is exactly "TREE" gives "tree"; any other
                // type, including views, gives "func".
                funcInfo.set("FUNCINFO_FUNCTYPE", "TREE".equals(table.getStr("RESOURCETABLE_TYPE")) ? "tree" : "func");
            }
        }
        // The setIfEmpty calls leave values the caller already supplied in place.
        setIfEmpty(funcInfo, "FUNCINFO_CHECKSTATUS", "ITEMIN");
        setIfEmpty(funcInfo, "FUNCINFO_VERSION", "0");
        setIfEmpty(funcInfo, "FUNCINFO_SFXDB", "0");
        setIfEmpty(funcInfo, "FUNCINFO_ISCOMPLETE", "0");
    }

    /**
     * 为刚保存的功能建立配置：功能表的每一列建一个列和一个字段（主键和 SY_ 系统列隐藏），
     * 非只读的功能（表不是视图、类型不是 sql/存储过程）建默认的增删改按钮。功能已有列（或按钮）时不再建。
     * 功能主键字段为空时填为表的主键（调用方随后保存功能）。
     */
    @Override
    @Transactional
    public void initFuncInfo(DynaBean funcInfo) {
        String funcId = funcInfo.getStr(FUNC_PK);
        // A null table skips column and field creation and also makes the function read-only
        // below, so no buttons are created either.
        DynaBean table = resourceTable(funcInfo.getStr("FUNCINFO_TABLENAME"));
        if (table != null) {
            String pkCode = funcInfo.getStr("FUNCINFO_PKNAME");
            // The key field is set only on the passed bean and is not saved here; the caller has
            // to persist it.
            if (StringUtil.isEmpty(pkCode)) {
                pkCode = BeanUtils.getInstance().getPKeyFieldNames(table);
                funcInfo.set("FUNCINFO_PKNAME", pkCode);
            }
            // Both counts must be zero, so running this twice, or on a function that already has
            // columns or fields, creates nothing more.
            if (serviceTemplate.selectCount("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID=?", funcId) == 0
                    && serviceTemplate.selectCount("JE_CORE_RESOURCEFIELD", " AND RESOURCEFIELD_FUNCINFO_ID=?", funcId) == 0) {
                // One counter gives a column and its matching field the same SY_ORDERINDEX,
                // starting at 1 in table column order.
                int index = 0;
                for (DynaBean tableColumn : tableColumns(table)) {
                    index++;
                    String code = tableColumn.getStr("TABLECOLUMN_CODE");
                    // Example with key ID: "ID" is hidden and flagged as key, "sy_createtime" is
                    // hidden because its upper-case form starts with SY_, and "NAME" is shown.
                    boolean hidden = code.equalsIgnoreCase(pkCode) || code.toUpperCase().startsWith("SY_");
                    serviceTemplate.insert(FuncConfigBuilder.column(serviceTemplate, funcId, tableColumn, code.equalsIgnoreCase(pkCode), hidden, index));
                    serviceTemplate.insert(FuncConfigBuilder.field(serviceTemplate, funcId, tableColumn, code.equalsIgnoreCase(pkCode), hidden, index));
                }
            }
        }
        // Read-only when the type is sql, procedure or iditprocedure, when there is no table, or
        // when the table is a VIEW.
        boolean readOnly = READONLY_FUNCTYPES.contains(funcInfo.getStr("FUNCINFO_FUNCTYPE"))
                || table == null || "VIEW".equals(table.getStr("RESOURCETABLE_TYPE"));
        // Buttons are created only when the function has none, independently of whether columns
        // were just created.
        if (!readOnly && serviceTemplate.selectCount("JE_CORE_RESOURCEBUTTON", " AND RESOURCEBUTTON_FUNCINFO_ID=?", funcId) == 0) {
            int index = 0;
            for (String[] button : DEFAULT_BUTTONS) {
                DynaBean btn = new DynaBean("JE_CORE_RESOURCEBUTTON", false);
                // Names the key field of the new row for the insert.
                btn.set(DynaBean.KEY_PK_CODE, "JE_CORE_RESOURCEBUTTON_ID");
                btn.set("RESOURCEBUTTON_FUNCINFO_ID", funcId);
                btn.set("RESOURCEBUTTON_CODE", button[0]);
                btn.set("RESOURCEBUTTON_NAME", button[1]);
                btn.set("RESOURCEBUTTON_TYPE", button[2]);
                btn.set("RESOURCEBUTTON_FONTICONCLS", button[3]);
                btn.set("RESOURCEBUTTON_CLS", button[4]);
                btn.set("RESOURCEBUTTON_FONTICONCOLOR", button[5]);
                btn.set("RESOURCEBUTTON_DISABLED", "0");
                // Buttons get order 1 to 6 in the order of DEFAULT_BUTTONS.
                btn.set("SY_ORDERINDEX", ++index);
                serviceTemplate.buildModelCreateInfo(btn);
                serviceTemplate.insert(btn);
            }
        }
        clearCaches(funcInfo.getStr("FUNCINFO_FUNCCODE"));
    }

    /* ------------------------------------------------------------------ 修改 */

    /**
     * 修改功能：写入传入的值（功能表改了而主键字段没给时，主键字段取新表的主键），
     * 引用本功能的子功能关系（FUNCRELATION_FUNCID）随之更新名称、编码、表，编码改了时软连接中的编码随之更新；
     * 清除新旧编码的缓存。返回修改后的整行。
     */
    @Override
    @Transactional
    public DynaBean updateFunInfo(DynaBean funcInfo) {
        String funcId = funcInfo.getStr(FUNC_PK);
        // The stored row is read before the update so its table and code can be compared with the
        // new values afterwards.
        DynaBean old = serviceTemplate.selectOneByPk(FUNC_TABLE, funcId);
        if (old == null) {
            throw new PlatformException("功能【" + funcId + "】不存在", PlatformExceptionEnum.JE_CORE_ERROR, new Object[]{funcInfo});
        }
        // Table and key markers are set so the caller's bean can be passed straight to update.
        funcInfo.set(DynaBean.KEY_TABLE_CODE, FUNC_TABLE);
        funcInfo.set(DynaBean.KEY_PK_CODE, FUNC_PK);
        // Only when the caller sends a table name that differs from the stored one and gives no
        // key field. Example: stored table A, sent table B with no key field gives B's key. If B
        // can't be resolved, the key field is left as sent.
        if (funcInfo.containsKey("FUNCINFO_TABLENAME") && StringUtil.isEmpty(funcInfo.getStr("FUNCINFO_PKNAME"))
                && !funcInfo.getStr("FUNCINFO_TABLENAME").equals(old.getStr("FUNCINFO_TABLENAME"))) {
            DynaBean table = resourceTable(funcInfo.getStr("FUNCINFO_TABLENAME"));
            if (table != null) {
                funcInfo.set("FUNCINFO_PKNAME", BeanUtils.getInstance().getPKeyFieldNames(table));
            }
        }
        serviceTemplate.buildModelModifyInfo(funcInfo);
        serviceTemplate.update(funcInfo);
        // The re-read row has every field, including ones the caller did not send, which the
        // relation update below needs.
        DynaBean updated = serviceTemplate.selectOneByPk(FUNC_TABLE, funcId);

        String oldCode = old.getStr("FUNCINFO_FUNCCODE");
        String newCode = updated.getStr("FUNCINFO_FUNCCODE");
        // Relation rows where this function is the child (FUNCRELATION_FUNCID) are refreshed on
        // every update, even when nothing they hold has changed.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_FUNCRELATION SET FUNCRELATION_NAME=?,FUNCRELATION_CODE=?,FUNCRELATION_TABLENAME=? WHERE FUNCRELATION_FUNCID=?",
                new Object[]{updated.getStr("FUNCINFO_FUNCNAME"), newCode, updated.getStr("FUNCINFO_TABLENAME"), funcId});
        // Soft-link rows store the other function's code, so a code change is written into every
        // row that held the old code.
        if (StringUtil.isNotEmpty(oldCode) && !oldCode.equals(newCode)) {
            pcServiceTemplate.executeSql("UPDATE JE_CORE_FUNCRELYON SET FUNCRELYON_FUNCCODE=? WHERE FUNCRELYON_FUNCCODE=?",
                    new Object[]{newCode, oldCode});
        }
        // The cache is keyed by code, so both the old and the new code are cleared. The same code
        // passed twice is cleared once.
        clearCaches(oldCode, newCode);
        return updated;
    }

    /**
     * 树中拖动功能节点：dynaBean 带功能主键和新的父节点 SY_PARENT（可带 SY_ORDERINDEX，没有时排在新父节点下最后）。
     * 节点及其子孙的 SY_PATH、SY_PARENTPATH、SY_LAYER、SY_TREEORDERINDEX 随之改变，新旧父节点的节点类型重新计算。
     * 返回移动后的节点。
     */
    @Override
    @Transactional
    public DynaBean treeMove(DynaBean dynaBean) {
        String funcId = dynaBean.getStr(FUNC_PK);
        DynaBean node = serviceTemplate.selectOneByPk(FUNC_TABLE, funcId);
        // The target parent must be an existing row; moving to the top level needs a root row to
        // point at.
        DynaBean parent = serviceTemplate.selectOneByPk(FUNC_TABLE, dynaBean.getStr("SY_PARENT"));
        if (node == null || parent == null) {
            throw new PlatformException("移动的功能节点或目标节点不存在", PlatformExceptionEnum.JE_CORE_ERROR, new Object[]{dynaBean});
        }
        String oldPath = node.getStr("SY_PATH");
        String parentPath = parent.getStr("SY_PATH");
        // The "/" suffix stops a sibling whose path merely starts with the same text from being
        // rejected. Example: old path "/r/a"; parent path "/r/a/b" is refused, while "/r/ab" is
        // allowed.
        if (funcId.equals(parent.getStr(FUNC_PK)) || (StringUtil.isNotEmpty(oldPath) && parentPath.startsWith(oldPath + "/"))) {
            throw new PlatformException("不能把功能节点移到它自己或它的子节点下", PlatformExceptionEnum.JE_CORE_ERROR, new Object[]{dynaBean});
        }
        String oldParentId = node.getStr("SY_PARENT");
        int orderIndex;
        // An explicit SY_ORDERINDEX is used as given. Otherwise the order is one past the largest
        // among the new parent's other children, excluding the node itself.
        if (StringUtil.isNotEmpty(dynaBean.getStr("SY_ORDERINDEX"))) {
            orderIndex = dynaBean.getInt("SY_ORDERINDEX");
        } else {
            List<Map> max = pcServiceTemplate.queryMapBySql("SELECT MAX(SY_ORDERINDEX) AS MAXINDEX FROM JE_CORE_FUNCINFO WHERE SY_PARENT=? AND JE_CORE_FUNCINFO_ID<>?",
                    new Object[]{parent.getStr(FUNC_PK), funcId});
            Object value = max.isEmpty() ? null : max.get(0).get("MAXINDEX");
            // MAX returns null when the parent has no other children, and that case gives order 1.
            orderIndex = value instanceof Number ? ((Number) value).intValue() + 1 : 1;
        }
        String newPath = parentPath + "/" + funcId;
        String oldTreeOrder = node.getStr("SY_TREEORDERINDEX");
        // The node's tree order is the parent's SY_TREEORDERINDEX followed by the order index,
        // padded by StringUtil.preFillUp to width 6 with '0'; descendants keep their suffix after
        // this prefix.
        String newTreeOrder = parent.getStr("SY_TREEORDERINDEX") + StringUtil.preFillUp(String.valueOf(orderIndex), 6, '0');
        // Example: parent at layer 1 and node at layer 3 gives -1, so a child of the node at layer
        // 4 moves to layer 3.
        int layerDelta = parent.getInt("SY_LAYER") + 1 - node.getInt("SY_LAYER");

        // Descendants are rewritten only when the node has a path. LIKE oldPath + "/%" matches
        // descendants only; the node itself is written through the moved bean below.
        if (StringUtil.isNotEmpty(oldPath)) {
            String descendants = oldPath + "/%";
            // SQL SUBSTRING is 1-based, so oldPath.length()+1 starts right after the old prefix.
            // Example: old "/r/a", descendant "/r/a/c" keeps "/c" and becomes newPath + "/c". A
            // direct child's parent path equal to "/r/a" becomes newPath.
            pcServiceTemplate.executeSql("UPDATE JE_CORE_FUNCINFO SET SY_PATH=CONCAT(?,SUBSTRING(SY_PATH,?)),"
                            + "SY_PARENTPATH=CONCAT(?,SUBSTRING(SY_PARENTPATH,?)),SY_LAYER=SY_LAYER+? WHERE SY_PATH LIKE ?",
                    new Object[]{newPath, oldPath.length() + 1, newPath, oldPath.length() + 1, layerDelta, descendants});
            if (StringUtil.isNotEmpty(oldTreeOrder)) {
                // This runs after the path update, so it finds descendants by their new path. It
                // also requires the old tree-order prefix, so only rows that carry that prefix are
                // rewritten.
                pcServiceTemplate.executeSql("UPDATE JE_CORE_FUNCINFO SET SY_TREEORDERINDEX=CONCAT(?,SUBSTRING(SY_TREEORDERINDEX,?)) "
                                + "WHERE SY_PATH LIKE ? AND SY_TREEORDERINDEX LIKE ?",
                        new Object[]{newTreeOrder, oldTreeOrder.length() + 1, newPath + "/%", oldTreeOrder + "%"});
            }
        }
        // A fresh bean holds only the key and the tree fields, so the update writes just these.
        DynaBean moved = new DynaBean(FUNC_TABLE, false);
        moved.set(DynaBean.KEY_PK_CODE, FUNC_PK);
        moved.set(FUNC_PK, funcId);
        moved.set("SY_PARENT", parent.getStr(FUNC_PK));
        moved.set("SY_PATH", newPath);
        moved.set("SY_PARENTPATH", parentPath);
        moved.set("SY_LAYER", parent.getInt("SY_LAYER") + 1);
        moved.set("SY_ORDERINDEX", orderIndex);
        moved.set("SY_TREEORDERINDEX", newTreeOrder);
        serviceTemplate.buildModelModifyInfo(moved);
        serviceTemplate.update(moved);
        // Both parents may change between leaf and branch, so each is recalculated; the old parent
        // only when it differs from the new one.
        serviceTemplate.updateTreePanent4NodeType(FUNC_TABLE, parent.getStr(FUNC_PK));
        if (StringUtil.isNotEmpty(oldParentId) && !oldParentId.equals(parent.getStr(FUNC_PK))) {
            serviceTemplate.updateTreePanent4NodeType(FUNC_TABLE, oldParentId);
        }
        return serviceTemplate.selectOneByPk(FUNC_TABLE, funcId);
    }

    /* ------------------------------------------------------------------ 复制 */

    /**
     * 把原功能的配置复制到目标功能：目标原有的配置先清空，原功能的属性（编码、名称、节点类型、审核与版本状态除外）
     * 和配置（列、字段、按钮、查询策略、组合查询、子功能及其关联字段、功能数据权限）复制过来，目标标为配置完成。
     * 原功能不存在或编码、表、主键字段有空的时返回 null。
     */
    @Override
    @Transactional
    public DynaBean copyFuncInfo(DynaBean newFunInfo, String oldFuncId) {
        DynaBean oldFunInfo = serviceTemplate.selectOneByPk(FUNC_TABLE, oldFuncId);
        // A missing source, or one with an empty code, table or key field, gives null here, while
        // copySoftFuncInfo throws for the same case.
        if (!isComplete(oldFunInfo)) {
            return null;
        }
        return copyConfig(newFunInfo, oldFunInfo);
    }

    /**
     * 软连接复制：同 {@link #copyFuncInfo(DynaBean, String)}，再在两个功能间记下依赖关系（JE_CORE_FUNCRELYON），
     * 以后原功能的配置改动可同步到复制出的功能。
     */
    @Override
    @Transactional
    public DynaBean copySoftFuncInfo(DynaBean newFunInfo, DynaBean oldFunInfo) {
        if (!isComplete(oldFunInfo)) {
            throw new PlatformException("原功能信息不全，不能复制", PlatformExceptionEnum.JE_FUNCINFO_FUNCCOPY_ERROR, new Object[]{oldFunInfo});
        }
        DynaBean copied = copyConfig(newFunInfo, oldFunInfo);
        // Two rows are written, one on each side. The copy holds the source's code with "ZT", and
        // the source holds the copy's code with "MT". The copy keeps its own code because
        // FUNCINFO_FUNCCODE is in COPY_KEEP_FIELDS.
        insertRelyon(copied.getStr(FUNC_PK), oldFunInfo.getStr("FUNCINFO_FUNCCODE"), "ZT");
        insertRelyon(oldFunInfo.getStr(FUNC_PK), copied.getStr("FUNCINFO_FUNCCODE"), "MT");
        return copied;
    }

    /* ------------------------------------------------------------------ 清空、删除 */

    /**
     * 清空功能配置：删除功能的列、字段、按钮、查询策略、组合查询、子功能（及关联字段）和功能数据权限配置，
     * 功能本身保留并标为配置未完成。
     */
    @Override
    @Transactional
    public void clearFuncInfo(DynaBean funcInfo) {
        String funcId = funcInfo.getStr(FUNC_PK);
        // A function that is not found is ignored silently, and nothing is cleared.
        DynaBean func = serviceTemplate.selectOneByPk(FUNC_TABLE, funcId);
        if (func == null) {
            return;
        }
        clearConfig(funcId);
        // The completion flag is reset by raw SQL, so no modify info is stamped on the row.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_FUNCINFO SET FUNCINFO_ISCOMPLETE='0' WHERE JE_CORE_FUNCINFO_ID=?", new Object[]{funcId});
        clearCaches(func.getStr("FUNCINFO_FUNCCODE"));
    }

    /**
     * 删除功能节点及其子孙节点，连同它们的配置、它们作为子功能的关系、软连接关系、角色的功能权限配置
     * （JE_CORE_FUNC_PERM）和全部数据权限配置；父节点的节点类型重新计算，清除这些功能的缓存。
     */
    @Override
    @Transactional
    public void removeFuncInfoById(String funcId) {
        DynaBean func = serviceTemplate.selectOneByPk(FUNC_TABLE, funcId);
        if (func == null) {
            return;
        }
        List<DynaBean> nodes = new ArrayList<DynaBean>();
        nodes.add(func);
        // Descendants are found by path prefix, with only key and code read. Without a path, only
        // the node itself is removed.
        if (StringUtil.isNotEmpty(func.getStr("SY_PATH"))) {
            nodes.addAll(serviceTemplate.selectList(FUNC_TABLE, " AND SY_PATH LIKE ?", new Object[]{func.getStr("SY_PATH") + "/%"},
                    "JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE"));
        }
        List<String> codes = new ArrayList<String>();
        // Every node, the start node and each descendant, gets the same deletions.
        for (DynaBean node : nodes) {
            String nodeId = node.getStr(FUNC_PK);
            String code = node.getStr("FUNCINFO_FUNCCODE");
            clearConfig(nodeId);
            // The association fields must be deleted before their relations, because the subquery
            // reads the relation rows that the next statement removes.
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FUNCRELAT_ID IN "
                    + "(SELECT JE_CORE_FUNCRELATION_ID FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCID=?)", new Object[]{nodeId});
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCID=?", new Object[]{nodeId});
            // This removes all data permission rows of the node, whereas clearConfig removes only
            // those with SY_ZHID='FUNC'.
            pcServiceTemplate.executeSql("DELETE FROM JE_SAAS_FUNCPERM WHERE JE_CORE_FUNCINFO_ID=?", new Object[]{nodeId});
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNC_PERM WHERE PERM_FUNCINFO_ID=?", new Object[]{nodeId});
            // This removes soft links owned by the node; the next statement removes rows in other
            // functions that point at its code.
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCRELYON WHERE FUNCRELYON_FUNCINFO_ID=?", new Object[]{nodeId});
            if (StringUtil.isNotEmpty(code)) {
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCRELYON WHERE FUNCRELYON_FUNCCODE=?", new Object[]{code});
                codes.add(code);
            }
            // The node's own row is deleted last, after everything that refers to it.
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCINFO WHERE JE_CORE_FUNCINFO_ID=?", new Object[]{nodeId});
        }
        // Only the start node's parent is recalculated, because the parents of the descendants
        // have been deleted as well.
        if (StringUtil.isNotEmpty(func.getStr("SY_PARENT"))) {
            serviceTemplate.updateTreePanent4NodeType(FUNC_TABLE, func.getStr("SY_PARENT"));
        }
        clearCaches(codes.toArray(new String[0]));
    }

    /**
     * 解除软连接：删除这些依赖关系，以及关系另一端功能上指向本功能的那一条
     */
    @Override
    @Transactional
    public void removeFuncRelyon(String ids) {
        if (StringUtil.isEmpty(ids)) {
            return;
        }
        // The set keeps each id once, even when both ends of a link are passed or found as each
        // other's counterpart.
        Set<String> removeIds = new LinkedHashSet<String>();
        for (String id : ids.split(",")) {
            // Blank entries and ids that match no row are skipped.
            DynaBean relyon = StringUtil.isEmpty(id) ? null : serviceTemplate.selectOneByPk(RELYON_TABLE, id.trim());
            if (relyon == null) {
                continue;
            }
            removeIds.add(relyon.getStr("JE_CORE_FUNCRELYON_ID"));
            // self owns the link row, and other is the function whose code the row stores.
            DynaBean self = serviceTemplate.selectOneByPk(FUNC_TABLE, relyon.getStr("FUNCRELYON_FUNCINFO_ID"), "JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE");
            DynaBean other = serviceTemplate.selectOne(FUNC_TABLE, " AND FUNCINFO_FUNCCODE=? AND FUNCINFO_NODEINFOTYPE IN ('FUNC','FUNCFIELD')",
                    new Object[]{relyon.getStr("FUNCRELYON_FUNCCODE")});
            if (self != null && other != null) {
                // The counterpart is the row owned by other that stores self's code. Example: A
                // holds r1 pointing at B and B holds r2 pointing at A, so passing r1 removes r1
                // and r2.
                for (DynaBean counterpart : serviceTemplate.selectList(RELYON_TABLE, " AND FUNCRELYON_FUNCINFO_ID=? AND FUNCRELYON_FUNCCODE=?",
                        new Object[]{other.getStr(FUNC_PK), self.getStr("FUNCINFO_FUNCCODE")}, "JE_CORE_FUNCRELYON_ID")) {
                    removeIds.add(counterpart.getStr("JE_CORE_FUNCRELYON_ID"));
                }
            }
        }
        if (!removeIds.isEmpty()) {
            // All collected ids are removed in one call as a comma-joined list.
            serviceTemplate.deleteByIds(StringUtil.buildSplitString(removeIds.toArray(new String[0]), ","), RELYON_TABLE, "JE_CORE_FUNCRELYON_ID");
        }
    }

    /* ------------------------------------------------------------------ 内部 */

    private DynaBean copyConfig(DynaBean newFunInfo, DynaBean oldFunInfo) {
        String newId = newFunInfo.getStr(FUNC_PK);
        String oldId = oldFunInfo.getStr(FUNC_PK);
        // The target is re-read; its code and name are used for the permission copies and for the
        // cache clear.
        DynaBean target = serviceTemplate.selectOneByPk(FUNC_TABLE, newId);
        if (target == null) {
            throw new PlatformException("目标功能不存在", PlatformExceptionEnum.JE_FUNCINFO_FUNCCOPY_ERROR, new Object[]{newFunInfo});
        }
        // Without this check, clearConfig would wipe the source before anything was copied from
        // it.
        if (newId.equals(oldId)) {
            throw new PlatformException("不能把功能复制到它自己", PlatformExceptionEnum.JE_FUNCINFO_FUNCCOPY_ERROR, new Object[]{newFunInfo});
        }
        // The target's existing config is removed first, so copying twice does not duplicate rows.
        clearConfig(newId);

        DynaBean update = new DynaBean(FUNC_TABLE, false);
        update.set(DynaBean.KEY_PK_CODE, FUNC_PK);
        update.set(FUNC_PK, newId);
        // Only FUNCINFO_ fields are copied, minus the kept ones. Key, SY_ tree and audit fields
        // stay the target's, so the target keeps its place in the tree.
        for (Object key : oldFunInfo.getValues().keySet()) {
            String field = String.valueOf(key);
            if (field.startsWith("FUNCINFO_") && !COPY_KEEP_FIELDS.contains(field)) {
                update.set(field, oldFunInfo.get(field));
            }
        }
        // FUNCINFO_ISCOMPLETE is in the kept set, so it is set explicitly after the loop.
        update.set("FUNCINFO_ISCOMPLETE", "1");
        serviceTemplate.buildModelModifyInfo(update);
        serviceTemplate.update(update);

        // Each config row is copied with its function reference rewritten to the target.
        for (String[] config : CONFIG_TABLES) {
            for (DynaBean row : configRows(config[0], config[1], oldId)) {
                copyRow(row, config[1], newId);
            }
        }
        // Relations are copied one at a time, because their association fields must point to the
        // key of the newly inserted relation.
        for (DynaBean relation : configRows(RELATION_TABLE, "FUNCRELATION_FUNCINFO_ID", oldId)) {
            String oldRelationId = relation.getStr("JE_CORE_FUNCRELATION_ID");
            DynaBean newRelation = copyRow(relation, "FUNCRELATION_FUNCINFO_ID", newId);
            for (DynaBean field : configRows(ASSFIELD_TABLE, "ASSOCIATIONFIELD_FUNCRELAT_ID", oldRelationId)) {
                // The association field's FID is rewritten to the target function before the row
                // is copied.
                field.set("ASSOCIATIONFIELD_FID", newId);
                copyRow(field, "ASSOCIATIONFIELD_FUNCRELAT_ID", newRelation.getStr("JE_CORE_FUNCRELATION_ID"));
            }
        }
        // Only SY_ZHID='FUNC' permission rows are copied, with the code and name replaced by the
        // target's.
        for (DynaBean perm : serviceTemplate.selectList(SAAS_PERM_TABLE, " AND JE_CORE_FUNCINFO_ID=? AND SY_ZHID='FUNC'", new Object[]{oldId}, null)) {
            perm.set("FUNCPERM_FUNCCODE", target.getStr("FUNCINFO_FUNCCODE"));
            perm.set("FUNCPERM_FUNCNAME", target.getStr("FUNCINFO_FUNCNAME"));
            copyRow(perm, "JE_CORE_FUNCINFO_ID", newId);
        }
        clearCaches(target.getStr("FUNCINFO_FUNCCODE"));
        // The row is re-read so the caller gets the values just written.
        return serviceTemplate.selectOneByPk(FUNC_TABLE, newId);
    }

    /**
     * 删除功能的配置行（列、字段、按钮、查询策略、组合查询、子功能及其关联字段、SY_ZHID='FUNC' 的数据权限配置）
     */
    private void clearConfig(String funcId) {
        for (String[] config : CONFIG_TABLES) {
            // Table and column names come only from the constant CONFIG_TABLES array; the key is
            // bound as a parameter.
            pcServiceTemplate.executeSql("DELETE FROM " + config[0] + " WHERE " + config[1] + "=?", new Object[]{funcId});
        }
        // Association fields are deleted first, because the subquery needs the relation rows that
        // the next statement deletes.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ASSOCIATIONFIELD WHERE ASSOCIATIONFIELD_FUNCRELAT_ID IN "
                + "(SELECT JE_CORE_FUNCRELATION_ID FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID=?)", new Object[]{funcId});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCRELATION WHERE FUNCRELATION_FUNCINFO_ID=?", new Object[]{funcId});
        pcServiceTemplate.executeSql("DELETE FROM JE_SAAS_FUNCPERM WHERE JE_CORE_FUNCINFO_ID=? AND SY_ZHID='FUNC'", new Object[]{funcId});
    }

    /**
     * 以新主键插入行的副本，foreignKey 指向 foreignValue
     */
    private DynaBean copyRow(DynaBean row, String foreignKey, String foreignValue) {
        String tableCode = row.getStr(DynaBean.KEY_TABLE_CODE);
        // With no key marker on the row, the key field name falls back to the table code plus
        // "_ID".
        String pkCode = row.getStr(DynaBean.KEY_PK_CODE, tableCode + "_ID");
        DynaBean copy = row.clone();
        // The key is cleared so the copy does not carry the source row's key. Callers read the new
        // key from the bean that insert returns.
        copy.set(pkCode, null);
        copy.set(foreignKey, foreignValue);
        // The source's modify stamps are removed so the copy carries only the create info built
        // next.
        for (String modify : new String[]{"SY_MODIFYTIME", "SY_MODIFYUSER", "SY_MODIFYUSERID", "SY_MODIFYUSERNAME",
                "SY_MODIFYORG", "SY_MODIFYORGID", "SY_MODIFYORGNAME"}) {
            copy.remove(modify);
        }
        serviceTemplate.buildModelCreateInfo(copy);
        return serviceTemplate.insert(copy);
    }

    /**
     * Writes one side of a soft link; regard is "MT" on the source and "ZT" on the copy.
     */
    private void insertRelyon(String funcId, String otherFuncCode, String regard) {
        DynaBean relyon = new DynaBean(RELYON_TABLE, false);
        relyon.set(DynaBean.KEY_PK_CODE, "JE_CORE_FUNCRELYON_ID");
        relyon.set("FUNCRELYON_FUNCINFO_ID", funcId);
        relyon.set("FUNCRELYON_FUNCCODE", otherFuncCode);
        relyon.set("FUNCRELYON_REGARD", regard);
        serviceTemplate.buildModelCreateInfo(relyon);
        serviceTemplate.insert(relyon);
    }

    /**
     * foreignKey is concatenated into the SQL, so only constant column names are passed. The
     * SY_ORDERINDEX order keeps copies in the source's order.
     */
    private List<DynaBean> configRows(String tableCode, String foreignKey, String funcId) {
        return serviceTemplate.selectList(tableCode, " AND " + foreignKey + "=? ORDER BY SY_ORDERINDEX", new Object[]{funcId}, null);
    }

    /**
     * Copying needs the source's code, table and key field all to be non-empty; a null bean fails
     * too.
     */
    private static boolean isComplete(DynaBean funcInfo) {
        return funcInfo != null && StringUtil.isNotEmpty(funcInfo.getStr("FUNCINFO_FUNCCODE"))
                && StringUtil.isNotEmpty(funcInfo.getStr("FUNCINFO_TABLENAME")) && StringUtil.isNotEmpty(funcInfo.getStr("FUNCINFO_PKNAME"));
    }

    /**
     * An empty table code returns null without a lookup.
     */
    private static DynaBean resourceTable(String tableCode) {
        return StringUtil.isEmpty(tableCode) ? null : BeanUtils.getInstance().getResourceTable(tableCode);
    }

    /**
     * Never returns null: a missing table or column list gives an empty list, so callers can loop
     * without checks.
     */
    @SuppressWarnings("unchecked")
    private static List<DynaBean> tableColumns(DynaBean table) {
        List<DynaBean> columns = table == null ? null : (List<DynaBean>) table.get(BeanUtils.KEY_TABLE_COLUMNS);
        return columns == null ? new ArrayList<DynaBean>() : columns;
    }

    /**
     * Codes are upper-cased so that getFuncInfo can compare them without regard to case.
     */
    private static Set<String> tableColumnCodes(String tableCode) {
        Set<String> codes = new HashSet<String>();
        for (DynaBean column : tableColumns(resourceTable(tableCode))) {
            codes.add(column.getStr("TABLECOLUMN_CODE").toUpperCase());
        }
        return codes;
    }

    @SuppressWarnings("rawtypes")
    private static List<HashMap> values(List<DynaBean> beans) {
        return JsonBuilder.getInstance().buildDynaValues(beans);
    }

    /**
     * Fills only empty values; set values, including "0", stay as they are.
     */
    private static void setIfEmpty(DynaBean bean, String key, String value) {
        if (StringUtil.isEmpty(bean.getStr(key))) {
            bean.set(key, value);
        }
    }

    /**
     * Empty codes and duplicates are dropped, and the rest go in one comma-joined call. With no
     * codes left, nothing is called.
     */
    private void clearCaches(String... funcCodes) {
        Set<String> codes = new LinkedHashSet<String>();
        for (String code : funcCodes) {
            if (StringUtil.isNotEmpty(code)) {
                codes.add(code);
            }
        }
        if (!codes.isEmpty()) {
            staticizeManager.clearFuncAllStatize(StringUtil.buildSplitString(codes.toArray(new String[0]), ","), true);
        }
    }
}
