/*
 * Loads configuration into the cache managers from two classpath property files and from the
 * JE_CORE_SETTING and JE_CORE_CONFIG tables, and writes system settings back to JE_CORE_SETTING.
 * Database reads go through readSettings or readSetting. Writes go through writeSetting, which
 * updates every matching global row or inserts one. Regions filled from the database are refreshed
 * by replaceCache, which puts the new values first and only then removes keys that are gone. The
 * version methods fall back to JepfCacheManager, so that fallback only has a value after
 * doLoadJepfConfig has filled it.
 */
package com.je.config.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.je.cache.service.EhcacheManager;
import com.je.cache.service.config.BackCacheManager;
import com.je.cache.service.config.ConfigCacheManager;
import com.je.cache.service.config.FrontCacheManager;
import com.je.cache.service.config.JepfCacheManager;
import com.je.cache.service.config.SaasCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

/**
 * 系统配置。
 * <ul>
 * <li>平台配置：类路径下的 {@value #JEPF_FILE}（平台版本等）-&gt; JepfCacheManager；</li>
 * <li>系统变量：表 JE_CORE_SETTING（CODE、VALUE，SY_ZHID 为空或 SYSTEM 的行）-&gt; 缓存区 {@value #SYS_CONFIG_CACHE}
 * （WebUtils.getSysVar 读取）；租户变量：同表 SY_ZHID 为租户主键的行 -&gt; SaasCacheManager；</li>
 * <li>用户变量：表 JE_CORE_CONFIG（CONFIG_CODE、CONFIG_VALUE，CONFIG_TYPE_CODE 为 FRONT 或 BACK）
 * -&gt; FrontCacheManager、BackCacheManager；</li>
 * <li>配置文件变量（上传、文档、流程文件的路径等）：类路径下的 {@value #SYS_CONFIG_FILE} -&gt; ConfigCacheManager。</li>
 * </ul>
 */
@Component("sysConfigManager")
public class SysConfigManagerImpl implements SysConfigManager {

    private static final Logger logger = LoggerFactory.getLogger(SysConfigManagerImpl.class);

    /** 系统变量缓存区（与 WebUtils 读取的一致） */
    private static final String SYS_CONFIG_CACHE = "sysConfigCache";
    /** 系统变量表 */
    private static final String SETTING_TABLE = "JE_CORE_SETTING";
    /** 用户变量表 */
    private static final String CONFIG_TABLE = "JE_CORE_CONFIG";
    /** 用户变量类型：前端 */
    private static final String CONFIG_TYPE_FRONT = "FRONT";
    /** 用户变量类型：后端 */
    private static final String CONFIG_TYPE_BACK = "BACK";
    /** 平台配置文件 */
    private static final String JEPF_FILE = "jepf.properties";
    /** 配置文件变量的文件 */
    private static final String SYS_CONFIG_FILE = "sysconfig.properties";
    /** 系统变量：平台版本号 */
    private static final String JEPF_VERSION_VAR = "JE_JEPF_VERSION";
    /** 系统变量：平台运行模式 */
    private static final String CORE_MODE_VAR = "JE_CORE_MODE";
    /** 系统变量(不分租户)的条件：没有租户，或为系统租户 SYSTEM（没有租户的人员，如管理员，保存的数据） */
    private static final String GLOBAL_WHERE = " AND (SY_ZHID IS NULL OR SY_ZHID='' OR SY_ZHID='SYSTEM')";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Override
    public void doLoadJepfConfig() {
        Properties props = loadProperties(JEPF_FILE);
        // Each value is trimmed before caching, so trailing spaces in the file are dropped. Keys
        // already cached but absent from the file are not removed, and a missing file leaves the
        // cache as it was.
        for (String key : props.stringPropertyNames()) {
            JepfCacheManager.putCache(key, props.getProperty(key).trim());
        }
    }

    @Override
    public void doLoadSysConfigVariables() {
        // An empty parameter array is passed because GLOBAL_WHERE has no placeholders. The
        // region's current keys are handed over so that codes deleted from the table are also
        // removed from the cache.
        Map<String, String> vars = readSettings(GLOBAL_WHERE, new Object[0]);
        replaceCache(vars, EhcacheManager.getAllCache(SYS_CONFIG_CACHE).keySet(),
                (code, value) -> EhcacheManager.putCache(SYS_CONFIG_CACHE, code, value),
                code -> EhcacheManager.removeCache(SYS_CONFIG_CACHE, code));
    }

    @Override
    public void doLoadUserConfigVariables() {
        Map<String, String> front = new HashMap<String, String>();
        Map<String, String> back = new HashMap<String, String>();
        // Only the three columns needed are selected. The IN clause excludes rows of any type
        // other than FRONT and BACK.
        List<DynaBean> configs = serviceTemplate.selectList(CONFIG_TABLE, " AND CONFIG_TYPE_CODE IN (?,?)",
                new Object[]{CONFIG_TYPE_FRONT, CONFIG_TYPE_BACK}, "CONFIG_CODE,CONFIG_VALUE,CONFIG_TYPE_CODE");
        for (DynaBean config : configs) {
            String code = config.getStr("CONFIG_CODE");
            if (StringUtil.isEmpty(code)) {
                continue;
            }
            // A row goes to front only when its type is exactly FRONT; given the IN clause, every
            // other row here is BACK.
            Map<String, String> target = CONFIG_TYPE_FRONT.equals(config.getStr("CONFIG_TYPE_CODE")) ? front : back;
            target.put(code, config.getStr("CONFIG_VALUE"));
        }
        // Front and back are replaced separately, each checked against its own manager's current
        // keys. If no rows of a type remain, its empty map makes replaceCache remove every
        // existing key of that manager.
        replaceCache(front, FrontCacheManager.getCacheValues().keySet(), FrontCacheManager::putCache, FrontCacheManager::removeCache);
        replaceCache(back, BackCacheManager.getCacheValues().keySet(), BackCacheManager::putCache, BackCacheManager::removeCache);
    }

    @Override
    public void doLoadSysDocVariables() {
        Properties props = loadProperties(SYS_CONFIG_FILE);
        for (String key : props.stringPropertyNames()) {
            // Same trim-and-put load as the platform file, but into ConfigCacheManager, and again
            // with no removal of old keys.
            ConfigCacheManager.putCache(key, props.getProperty(key).trim());
        }
    }

    @Override
    public void doLoadSaasConfig(String zhId) {
        // An empty tenant ID is ignored, so this method never loads the blank-SY_ZHID rows that
        // belong to the global settings.
        if (StringUtil.isEmpty(zhId)) {
            return;
        }
        Map<String, String> vars = readSettings(" AND SY_ZHID=?", new Object[]{zhId});
        // A tenant with no rows has its cache entry dropped rather than stored empty. Otherwise
        // the whole map is stored as one value under the tenant ID, as a new HashMap<String,
        // Object> copy.
        if (vars.isEmpty()) {
            SaasCacheManager.removeCache(zhId);
        } else {
            SaasCacheManager.putCache(zhId, new HashMap<String, Object>(vars));
        }
    }

    @Override
    @Transactional
    public void doWriteSysConfigVariables(DynaBean sysVariable, String[] allFields) {
        // Only the codes listed in allFields are written, each with its value taken from
        // sysVariable, and empty codes are skipped. The sysConfigCache region is not updated here,
        // so cached reads keep the old values until doLoadSysConfigVariables runs again.
        for (String code : allFields) {
            if (StringUtil.isNotEmpty(code)) {
                writeSetting(code, sysVariable.getStr(code));
            }
        }
    }

    @Override
    @Transactional
    public void doWriteDevelopConfigVariables(DynaBean developVariable) {
        // Every entry of the bean is written as a setting except keys starting with $, the form
        // this program uses for control entries such as $WHERE$ and $QUERY_FIELDS$. The cache is
        // not refreshed here either.
        for (Object key : developVariable.getValues().keySet()) {
            String code = String.valueOf(key);
            if (!code.startsWith("$")) {
                writeSetting(code, developVariable.getStr(code));
            }
        }
    }

    @Override
    @Transactional
    public void doWriteSysModeVariables(String mode) {
        writeSetting(CORE_MODE_VAR, mode);
    }

    /**
     * 平台版本号以系统变量 JE_JEPF_VERSION 为准；库中还没有时取平台配置中的版本号写入
     */
    @Override
    public void initJepfVersion() {
        // The database value wins. The file's version is written only when no global
        // JE_JEPF_VERSION row has a non-empty value, and when neither source has one, nothing is
        // cached and the method returns early.
        String version = readSetting(JEPF_VERSION_VAR);
        if (StringUtil.isEmpty(version)) {
            version = JepfCacheManager.getCacheValue(JEPF_VERSION_VAR);
            if (StringUtil.isEmpty(version)) {
                return;
            }
            writeSetting(JEPF_VERSION_VAR, version);
        }
        // Caching the resolved version lets getJepfVersion answer without a query.
        EhcacheManager.putCache(SYS_CONFIG_CACHE, JEPF_VERSION_VAR, version);
    }

    @Override
    public String getJepfVersion() {
        // Lookup order is cache, then database, then the platform file's value in
        // JepfCacheManager. A value found in the database is not put into the cache here, so each
        // such call queries again.
        Object version = EhcacheManager.getCacheValue(SYS_CONFIG_CACHE, JEPF_VERSION_VAR);
        if (version != null && StringUtil.isNotEmpty(version.toString())) {
            return version.toString();
        }
        String stored = readSetting(JEPF_VERSION_VAR);
        return StringUtil.isNotEmpty(stored) ? stored : JepfCacheManager.getCacheValue(JEPF_VERSION_VAR);
    }

    @Override
    @Transactional
    public void doWriteJepfVersion(String version) {
        // Only the database row changes. getJepfVersion reads the cache first, so it keeps
        // returning the old version until initJepfVersion or doLoadSysConfigVariables puts the new
        // one into sysConfigCache.
        writeSetting(JEPF_VERSION_VAR, version);
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * 读取 JE_CORE_SETTING 中满足条件的变量：编码 -&gt; 值(空值为空串)
     */
    private Map<String, String> readSettings(String whereSql, Object[] params) {
        Map<String, String> vars = new HashMap<String, String>();
        List<DynaBean> settings = serviceTemplate.selectList(SETTING_TABLE, whereSql, params, "CODE,VALUE");
        for (DynaBean setting : settings) {
            String code = setting.getStr("CODE");
            if (StringUtil.isNotEmpty(code)) {
                // Rows with an empty CODE are skipped. If two rows share a code, the later one in
                // result order wins, because put overwrites.
                vars.put(code, setting.getStr("VALUE"));
            }
        }
        return vars;
    }

    /**
     * 库中的一个系统变量，没有时为 null
     */
    private String readSetting(String code) {
        List<DynaBean> settings = serviceTemplate.selectList(SETTING_TABLE, " AND CODE=?" + GLOBAL_WHERE,
                new Object[]{code}, "CODE,VALUE");
        // Only the first matching global row is read, and no ORDER BY is given. With duplicate
        // rows for one code, which value is returned depends on the database's row order.
        return settings.isEmpty() ? null : settings.get(0).getStr("VALUE");
    }

    /**
     * 写一个系统变量：已有则改值，没有则新增
     */
    private void writeSetting(String code, String value) {
        // A null value is written as an empty string, so this method never stores null in VALUE.
        String val = value == null ? "" : value;
        List<DynaBean> settings = serviceTemplate.selectList(SETTING_TABLE, " AND CODE=?" + GLOBAL_WHERE,
                new Object[]{code}, "JE_CORE_SETTING_ID,CODE,VALUE");
        // When no global row exists, a new one is inserted with an empty SY_ZHID. GLOBAL_WHERE
        // matches that, so the next write for the same code finds and updates this row instead of
        // inserting again.
        if (settings.isEmpty()) {
            DynaBean setting = new DynaBean(SETTING_TABLE, true);
            serviceTemplate.buildModelCreateInfo(setting);
            setting.set("JE_CORE_SETTING_ID", JEUUID.uuid());
            setting.set("CODE", code);
            setting.set("VALUE", val);
            setting.set("SY_ZHID", "");
            serviceTemplate.insert(setting);
        } else {
            // Every matching global row is updated, so duplicates of a code all end up with the
            // same value. Table and key code are set explicitly on each selected bean so the
            // update goes to JE_CORE_SETTING by JE_CORE_SETTING_ID.
            for (DynaBean setting : settings) {
                setting.set(DynaBean.KEY_TABLE_CODE, SETTING_TABLE);
                setting.set(DynaBean.KEY_PK_CODE, "JE_CORE_SETTING_ID");
                setting.set("VALUE", val);
                serviceTemplate.buildModelModifyInfo(setting);
                serviceTemplate.update(setting);
            }
        }
    }

    /**
     * 把缓存区的内容换成 vars：先放入新值，再移除库中已没有的键（读取方不会看到空的缓存区）
     */
    private void replaceCache(Map<String, String> vars, Set<String> oldKeys, BiConsumer<String, String> put,
                              Consumer<String> remove) {
        // Puts run before any removal, so during a reload a key that still exists is never missing
        // from the region.
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            put.accept(entry.getKey(), entry.getValue());
        }
        // oldKeys is copied before removeAll so the caller's set is left unchanged. For example,
        // old keys {A, B, C} and vars {A, D} put A and D, then remove B and C.
        Set<String> stale = new HashSet<String>(oldKeys);
        stale.removeAll(vars.keySet());
        for (String key : stale) {
            remove.accept(key);
        }
    }

    /**
     * 读取类路径下的属性文件（UTF-8），文件不存在时为空
     */
    private Properties loadProperties(String fileName) {
        Properties props = new Properties();
        // The thread's context class loader is tried first, and this class's own loader is used
        // when the thread has none set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = SysConfigManagerImpl.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(fileName);
        // A missing file is only logged and yields empty properties. A read failure, by contrast,
        // throws IllegalStateException.
        if (in == null) {
            logger.warn("配置文件" + fileName + "不存在");
            return props;
        }
        try {
            // Loading through a UTF-8 reader lets non-ASCII values appear as plain text in the
            // file. Properties.load on a raw InputStream would read the bytes as ISO-8859-1.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("读取配置文件" + fileName + "失败", e);
        } finally {
            // The stream is closed in finally on both the success and failure paths, and a close
            // error is ignored so it cannot replace the load result or the load exception.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return props;
    }
}
