/*
 * Copies edits to a function's column, field, button and query-strategy rows onto the functions
 * that depend on it. Rows are matched across functions by their code field, not by primary key.
 * Each public method looks up the table's entry in CONFIG_TABLES, finds the dependent functions
 * through relyFuncs, writes the matching rows and then clears each dependent function's static
 * cache. doUpdate and doRemove read the stored source row to learn its owner and code, so doRemove
 * must run before the source rows are deleted.
 */
package com.je.develop.service;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 功能依赖服务。
 * <p>
 * 依赖一个功能的，是由它软连接复制出的功能：JE_CORE_FUNCRELYON 中 FUNCRELYON_FUNCINFO_ID 为该功能、FUNCRELYON_REGARD 为 MT
 * 的行，FUNCRELYON_FUNCCODE 为依赖功能的编码。配置行（列、字段、按钮、查询策略）以指向功能的字段区分所属功能，
 * 依赖功能中的对应行按编码（如 RESOURCECOLUMN_CODE）找到。配置改动后清除依赖功能的缓存。
 */
@Component("funcRelyonManager")
public class FuncRelyonManagerImpl implements FuncRelyonManager {

    /** 配置表：表编码、指向功能的字段、对应行的编码字段 */
    private static final String[][] CONFIG_TABLES = {
            {"JE_CORE_RESOURCECOLUMN", "RESOURCECOLUMN_FUNCINFO_ID", "RESOURCECOLUMN_CODE"},
            {"JE_CORE_RESOURCEFIELD", "RESOURCEFIELD_FUNCINFO_ID", "RESOURCEFIELD_CODE"},
            {"JE_CORE_RESOURCEBUTTON", "RESOURCEBUTTON_FUNCINFO_ID", "RESOURCEBUTTON_CODE"},
            {"JE_CORE_QUERYSTRATEGY", "QUERYSTRATEGY_FUNCINFO_ID", "QUERYSTRATEGY_CODE"}};

    /** 不随配置同步的字段（创建信息） */
    private static final Set<String> KEEP_FIELDS = new HashSet<String>(Arrays.asList("SY_CREATETIME", "SY_CREATEUSER",
            "SY_CREATEUSERID", "SY_CREATEUSERNAME", "SY_CREATEORG", "SY_CREATEORGID", "SY_CREATEORGNAME"));

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * The raw SQL template is used only by doRemove.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private StaticizeManager staticizeManager;

    @Override
    public void doSave(String tableCode, String funcId, DynaBean dynaBean) {
        // Throws IllegalArgumentException for any table that is not in CONFIG_TABLES.
        String[] config = config(tableCode);
        // funcId wins when it is given; otherwise the owner is taken from the bean's own function
        // field.
        String ownerId = StringUtil.getDefaultValue(funcId, dynaBean.getStr(config[1]));
        String code = dynaBean.getStr(config[2]);
        for (DynaBean relyFunc : relyFuncs(ownerId)) {
            String relyFuncId = relyFunc.getStr("JE_CORE_FUNCINFO_ID");
            // A dependent function that already has a row with this code is skipped, so saving
            // twice does not duplicate rows. An empty code skips the check, and the row is always
            // inserted.
            if (StringUtil.isNotEmpty(code) && serviceTemplate.selectCount(tableCode, " AND " + config[1] + "=? AND " + config[2] + "=?", relyFuncId, code) > 0) {
                continue;
            }
            // The copy has its key cleared so that the insert creates a new row, and it is pointed
            // at the dependent function.
            DynaBean copy = dynaBean.clone();
            copy.set(tableCode + "_ID", null);
            copy.set(config[1], relyFuncId);
            serviceTemplate.insert(copy);
            clearCache(relyFunc);
        }
    }

    /**
     * dynaBean 为改动的字段（带主键）
     */
    @Override
    public void doUpdate(String tableCode, String funcId, DynaBean dynaBean) {
        String[] config = config(tableCode);
        // The bean holds only the changed fields plus the key (see getUpdateBean), so the owner
        // and the code are read from the stored row. If that row is not found, nothing is synced.
        DynaBean source = serviceTemplate.selectOneByPk(tableCode, dynaBean.getStr(tableCode + "_ID"));
        if (source == null) {
            return;
        }
        String ownerId = StringUtil.getDefaultValue(funcId, source.getStr(config[1]));
        for (DynaBean relyFunc : relyFuncs(ownerId)) {
            for (DynaBean target : serviceTemplate.selectList(tableCode, " AND " + config[1] + "=? AND " + config[2] + "=?",
                    new Object[]{relyFunc.getStr("JE_CORE_FUNCINFO_ID"), source.getStr(config[2])}, null)) {
                // Copies every changed field except "$" keys, the key, the owner field and the
                // creation fields. For example, {key, RESOURCECOLUMN_WIDTH=120, SY_CREATETIME}
                // copies only the width.
                for (Object key : dynaBean.getValues().keySet()) {
                    String field = String.valueOf(key);
                    if (!field.startsWith("$") && !field.equals(tableCode + "_ID") && !field.equals(config[1]) && !KEEP_FIELDS.contains(field)) {
                        target.set(field, dynaBean.get(field));
                    }
                }
                serviceTemplate.update(target);
            }
            // The cache is cleared even when no dependent row matched.
            clearCache(relyFunc);
        }
    }

    @Override
    public void doUpdateList(String tableCode, String funcId, List<DynaBean> beans) {
        // Each bean is handled on its own through doUpdate, with the same funcId.
        for (DynaBean bean : beans) {
            doUpdate(tableCode, funcId, bean);
        }
    }

    /**
     * 在配置行删除之前调用
     */
    @Override
    public void doRemove(String tableCode, String funcId, String ids, String whereSql) {
        String[] config = config(tableCode);
        // Empty ids do nothing. Each id is looked up on its own, and ids with no stored row are
        // skipped.
        if (StringUtil.isEmpty(ids)) {
            return;
        }
        for (String id : ids.split(",")) {
            DynaBean source = serviceTemplate.selectOneByPk(tableCode, id);
            if (source == null) {
                continue;
            }
            for (DynaBean relyFunc : relyFuncs(StringUtil.getDefaultValue(funcId, source.getStr(config[1])))) {
                // whereSql is appended verbatim after the owner and code conditions, so it has to
                // begin with " AND".
                pcServiceTemplate.executeSql("DELETE FROM " + tableCode + " WHERE " + config[1] + "=? AND " + config[2] + "=?"
                        + StringUtil.getDefaultValue(whereSql, ""), new Object[]{relyFunc.getStr("JE_CORE_FUNCINFO_ID"), source.getStr(config[2])});
                clearCache(relyFunc);
            }
        }
    }

    /**
     * 修改后与修改前值不同的字段，带主键
     */
    @Override
    public DynaBean getUpdateBean(String tableCode, DynaBean newBean, DynaBean oldBean) {
        DynaBean update = new DynaBean(tableCode, true);
        String pkCode = tableCode + "_ID";
        // The key is always copied, even though it never counts as a change.
        update.set(pkCode, newBean.getStr(pkCode));
        for (Object key : newBean.getValues().keySet()) {
            String field = String.valueOf(key);
            // A null on either side is compared as an empty string. With a null oldBean, every
            // field with a value counts as changed. For example, width "80" becoming "120" is
            // included; null becoming "" is not. Fields that are absent from newBean are never
            // looked at.
            if (!field.startsWith("$") && !field.equals(pkCode)
                    && !StringUtil.getDefaultValue(newBean.get(field), "").equals(StringUtil.getDefaultValue(oldBean == null ? null : oldBean.get(field), ""))) {
                update.set(field, newBean.get(field));
            }
        }
        return update;
    }

    /**
     * 功能新导入的列和字段加到依赖功能中
     */
    @Override
    public void doImpl(String funcId) {
        // Adds the missing rows only and keeps any extra rows on the dependent functions.
        syncColumns(funcId, false);
    }

    /**
     * 依赖功能的列和字段与功能一致：去掉功能中已没有的，加上依赖功能中没有的
     */
    @Override
    public void doSyncField(String funcId) {
        // Also deletes dependent rows whose code the source function no longer has.
        syncColumns(funcId, true);
    }

    private void syncColumns(String funcId, boolean removeStale) {
        List<DynaBean> relyFuncs = relyFuncs(funcId);
        // Only the first two CONFIG_TABLES entries are synced here: columns and fields.
        for (int i = 0; i < 2; i++) {
            String[] config = CONFIG_TABLES[i];
            // Sources are sorted by SY_ORDERINDEX, so the copies are inserted in the source order
            // and keep the source's order values.
            List<DynaBean> sources = serviceTemplate.selectList(config[0], " AND " + config[1] + "=? ORDER BY SY_ORDERINDEX", new Object[]{funcId}, null);
            Set<String> sourceCodes = new HashSet<String>();
            for (DynaBean source : sources) {
                sourceCodes.add(source.getStr(config[2]));
            }
            for (DynaBean relyFunc : relyFuncs) {
                String relyFuncId = relyFunc.getStr("JE_CORE_FUNCINFO_ID");
                Set<String> targetCodes = new HashSet<String>();
                for (DynaBean target : serviceTemplate.selectList(config[0], " AND " + config[1] + "=?", new Object[]{relyFuncId}, null)) {
                    // Example: the source has {A,B} and a dependent has {B,C}. doSyncField deletes
                    // C, keeps B and inserts A. doImpl keeps C and inserts A.
                    if (removeStale && !sourceCodes.contains(target.getStr(config[2]))) {
                        serviceTemplate.delete(target);
                    } else {
                        targetCodes.add(target.getStr(config[2]));
                    }
                }
                for (DynaBean source : sources) {
                    if (!targetCodes.contains(source.getStr(config[2]))) {
                        DynaBean copy = source.clone();
                        copy.set(config[0] + "_ID", null);
                        copy.set(config[1], relyFuncId);
                        serviceTemplate.insert(copy);
                    }
                }
                // Clears the cache once for each dependent function per table, whether or not
                // anything changed.
                clearCache(relyFunc);
            }
        }
    }

    /**
     * 依赖该功能的功能
     */
    private List<DynaBean> relyFuncs(String funcId) {
        // An empty id returns an empty list without querying.
        if (StringUtil.isEmpty(funcId)) {
            return new ArrayList<DynaBean>();
        }
        // Dependents are the functions whose code appears in FUNCRELYON rows with REGARD 'MT' for
        // this function. Only their id and code are loaded, which is all the callers read.
        return serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND FUNCINFO_FUNCCODE IN (SELECT FUNCRELYON_FUNCCODE FROM JE_CORE_FUNCRELYON"
                + " WHERE FUNCRELYON_FUNCINFO_ID=? AND FUNCRELYON_REGARD='MT')", new Object[]{funcId}, "JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE");
    }

    private void clearCache(DynaBean func) {
        staticizeManager.clearFuncAllStatize(func.getStr("FUNCINFO_FUNCCODE"), true);
    }

    /**
     * A linear, case-sensitive lookup by exact table code.
     */
    private static String[] config(String tableCode) {
        for (String[] config : CONFIG_TABLES) {
            if (config[0].equals(tableCode)) {
                return config;
            }
        }
        throw new IllegalArgumentException("不是功能的配置表：" + tableCode);
    }
}
