/*
 * Keeps the columns of each post's parameter table in step with its JE_CORE_SENTRYPARAMS rows:
 * saving a parameter adds a column, changing its code renames the column, and removing it drops
 * the column. The save and update paths first upper-case the code and check it against the
 * letters, digits and underscore pattern and for uniqueness within the post. Every path then calls
 * alterColumn, which finds the post's TABLECODE and issues ALTER TABLE. The rows themselves are
 * written by the caller, except in doUpdateList, which hands them to dynaBeanTemplate after the
 * column changes.
 */
package com.je.rbac.service;

import com.je.core.service.PCDynaBeanTemplate;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 岗位参数（JE_CORE_SENTRYPARAMS）：每个参数是岗位参数表（岗位的 TABLECODE）中的一列，列名为 岗位编码_参数编码（大写），
 * 人员在该岗位上的参数值存在这一列（见 UserManagerImpl.loadSentryParams）。
 */
@Component("sentryParamManager")
public class SentryParamManagerImpl implements SentryParamManager {

    private static final String TABLE = "JE_CORE_SENTRYPARAMS";

    private PCDynaServiceTemplate serviceTemplate;
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private PCDynaBeanTemplate dynaBeanTemplate;

    /**
     * 校验参数编码（不为空、岗位内不重复），并在岗位参数表中加上它的列；行本身由调用方保存
     */
    @Override
    public Boolean doSave(DynaBean dynaBean) {
        // Trimmed and upper-cased before checking, so "limit" is checked and stored as "LIMIT"; an
        // empty code fails the pattern, which needs at least one character.
        String fieldCode = dynaBean.getStr("SENTRYPARAMS_FIELDCODE").trim().toUpperCase();
        String sentryId = dynaBean.getStr("SENTRYPARAMS_SENTRY_ID");
        // The stored codes are upper-cased too, so "LIMIT" clashes with an existing "limit" of the
        // same post.
        if (!fieldCode.matches("[A-Z0-9_]+") || serviceTemplate.selectCount(TABLE,
                " AND SENTRYPARAMS_SENTRY_ID=? AND UPPER(SENTRYPARAMS_FIELDCODE)=?", sentryId, fieldCode) > 0) {
            return false;
        }
        // Writes the normalized code back so the row the caller saves matches the column name.
        dynaBean.set("SENTRYPARAMS_FIELDCODE", fieldCode);
        alterColumn(sentryId, null, fieldCode);
        return true;
    }

    /**
     * 批量修改参数，参数编码改变时岗位参数表的列随之改名；新编码重复或不合法时不做修改，返回-1
     */
    @Override
    public Integer doUpdateList(String strData, DynaBean dynaBean) {
        // The first loop checks every changed code before any column is touched, so one bad code
        // returns -1 and leaves all tables as they were.
        List<DynaBean> updates = BeanUtils.getInstance().buildUpdateList(strData, TABLE);
        for (DynaBean update : updates) {
            String code = update.getStr("SENTRYPARAMS_FIELDCODE").trim();
            DynaBean old = serviceTemplate.selectOneByPk(TABLE, update.getStr(TABLE + "_ID"));
            // Missing rows, blank codes and codes that differ only in case are left alone.
            if (old == null || StringUtil.isEmpty(code) || code.equalsIgnoreCase(old.getStr("SENTRYPARAMS_FIELDCODE"))) {
                continue;
            }
            // Uniqueness is checked within the post of the stored row, not one taken from the
            // update data.
            if (!code.toUpperCase().matches("[A-Z0-9_]+") || serviceTemplate.selectCount(TABLE,
                    " AND SENTRYPARAMS_SENTRY_ID=? AND UPPER(SENTRYPARAMS_FIELDCODE)=?", old.getStr("SENTRYPARAMS_SENTRY_ID"), code.toUpperCase()) > 0) {
                return -1;
            }
        }
        // The rows are read again here; they still hold the old codes, because the row update
        // happens only at the end.
        for (DynaBean update : updates) {
            String fieldCode = update.getStr("SENTRYPARAMS_FIELDCODE").trim().toUpperCase();
            DynaBean old = serviceTemplate.selectOneByPk(TABLE, update.getStr(TABLE + "_ID"));
            // Column names are built from upper-case codes, so the old code is upper-cased to find
            // the existing column.
            if (old != null && fieldCode.matches("[A-Z0-9_]+") && !fieldCode.equals(old.getStr("SENTRYPARAMS_FIELDCODE").toUpperCase())) {
                alterColumn(old.getStr("SENTRYPARAMS_SENTRY_ID"), old.getStr("SENTRYPARAMS_FIELDCODE").toUpperCase(), fieldCode);
            }
        }
        // Returns the count of rows updated by dynaBeanTemplate.
        return dynaBeanTemplate.doUpdateList(dynaBean, strData).size();
    }

    /**
     * 删除参数在岗位参数表中的列；行本身由调用方删除
     */
    @Override
    public void doRemove(String ids) {
        for (String id : RbacSupport.split(ids)) {
            DynaBean param = serviceTemplate.selectOneByPk(TABLE, id);
            // Ids with no row are skipped.
            if (param != null) {
                alterColumn(param.getStr("SENTRYPARAMS_SENTRY_ID"), param.getStr("SENTRYPARAMS_FIELDCODE").toUpperCase(), null);
            }
        }
    }

    /**
     * 岗位参数表的列：oldCode 为 null 时新增 newCode 列，newCode 为空时删除 oldCode 列，否则改名；oldCode 不是合法编码时不改动
     */
    private void alterColumn(String sentryId, String oldCode, String newCode) {
        // An unknown post means no table, so nothing is altered.
        DynaBean sentry = serviceTemplate.selectOneByPk("JE_CORE_SENTRY", sentryId);
        if (sentry == null) {
            return;
        }
        String tableCode = sentry.getStr("TABLECODE");
        // Column prefix is the table code without "JE_CORE_SENTRY_" plus "_": JE_CORE_SENTRY_S1
        // gives "S1_", so code LIMIT becomes column S1_LIMIT.
        String prefix = tableCode.replaceFirst("^JE_CORE_SENTRY_", "") + "_";
        // These parts are concatenated into DDL, so the table code, prefix and old code must match
        // the identifier pattern, and the table must exist; if not, nothing changes.
        if (!tableCode.matches("JE_CORE_SENTRY_[A-Z0-9_]+") || !prefix.matches("[A-Z0-9_]+")
                || (oldCode != null && !oldCode.matches("[A-Z0-9_]+"))
                || pcServiceTemplate.queryMapBySql("SHOW TABLES LIKE ?", new Object[]{tableCode}).isEmpty()) {
            return;
        }
        // A null or empty old code means add; an empty new code means drop; otherwise the column
        // is renamed and kept as text.
        if (StringUtil.isEmpty(oldCode)) {
            pcServiceTemplate.executeSql("ALTER TABLE " + tableCode + " ADD COLUMN IF NOT EXISTS " + prefix + newCode + " text DEFAULT NULL");
        } else if (StringUtil.isEmpty(newCode)) {
            pcServiceTemplate.executeSql("ALTER TABLE " + tableCode + " DROP COLUMN IF EXISTS " + prefix + oldCode);
        } else {
            pcServiceTemplate.executeSql("ALTER TABLE " + tableCode + " CHANGE COLUMN IF EXISTS " + prefix + oldCode + " " + prefix + newCode + " text DEFAULT NULL");
        }
        // Runs after each of the three changes, so the cache for the table is cleared whenever its
        // columns change.
        BeanUtils.getInstance().clearCache(tableCode);
    }

    /**
     * Injected by bean name through the setter, like pcServiceTemplate below.
     */
    @Resource(name = "PCDynaServiceTemplate")
    public void setServiceTemplate(PCDynaServiceTemplate serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    @Resource(name = "PCServiceTemplateImpl")
    public void setPcServiceTemplate(PCServiceTemplate pcServiceTemplate) {
        this.pcServiceTemplate = pcServiceTemplate;
    }
}
