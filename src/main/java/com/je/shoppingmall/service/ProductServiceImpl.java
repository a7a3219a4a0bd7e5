/*
 * Reads products and price strategies and installs, renews, expires and uninstalls a tenant's
 * products, including the person-extension product that carries the tenant's user limit. Public
 * methods load the product and tenant rows, then route installation through ensureInstalled (grant
 * product roles, create or reactivate the JE_SAAS_CPYH row) and removal through uninstall (clear
 * role permissions, mark the row not installed). Dates are day-only strings, and
 * setTimed/setPermanent always set expiry code, name, end date and remaining days together. Each
 * install, renewal, expiry or uninstall ends with refreshTenant. Without a logged-in tenant, the
 * tenant-less methods fall back to empty lists, blank values or the default limit.
 */
package com.je.shoppingmall.service;

import com.je.cache.service.saas.SaasPermInfoCacheManager;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.DBSqlUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.model.EndUser;
import com.je.saas.service.SaasManager;
import com.je.shoppingmall.constants.ShoppingContantVars;
import com.je.staticize.service.StaticizeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 商城产品服务。
 * <ul>
 * <li>产品：JE_SAAS_CP（SY_STATUS='1' 为上架，CP_SFLX_CODE='1' 为收费，CP_CPTYPE_CODE 为计费类型 CRM/MENUP/OA）；</li>
 * <li>价格策略：JE_PRICE_STRAGEGY，类型 {@link ShoppingContantVars#STRAGEGY_TYPE_CODE_01} 为某产品的时长折扣，
 * {@link ShoppingContantVars#STRAGEGY_TYPE_CODE_02} 为人员限额产品按人数区间（MIN_NUMBERS~MAX_NUMBERS）的折扣；</li>
 * <li>租户产品：JE_SAAS_CPYH，安装状态 CPYH_AZZT_CODE（0 未安装、1 已安装、2 已过期），到期类型 CPYH_DQLX_CODE
 * （01 定时过期、02 永不过期），到期日 CPYH_DQSJ（yyyy-MM-dd），人员限额 CPYH_LIMIT_NUMBERS。</li>
 * </ul>
 * 人员扩展产品（代码 {@value #PERSON_PRODUCT_CODE}，计费类型 MENUP）给租户一个永不过期的默认人员限额；
 * 购买的扩容在默认限额之上按时长生效，到期后退回默认限额。
 */
@Service
public class ProductServiceImpl implements ProductService {

    private static final Logger log = LoggerFactory.getLogger(ProductServiceImpl.class);

    /** 人员扩展产品的产品代码（SaasManagerImpl 按它读取租户的人员限额） */
    static final String PERSON_PRODUCT_CODE = "PRO_VIRTUAL_PEOPLE";
    /** 系统变量：租户的默认人员限额 */
    static final String DEFAULT_LIMIT_VAR = "JE_SAAS_LIMITNUMBERS";
    /** 没有设置系统变量时的默认人员限额（与 SaasManagerImpl 读取限额时的缺省值一致） */
    static final int DEFAULT_LIMIT_NUMBERS = 15;

    /**
     * Every date written to CPYH_AZSJ and CPYH_DQSJ uses this day-only format, so stored end dates
     * carry no time and compare by calendar day.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Bean-level access: select by table and where-fragment, insert and update DynaBeans.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Raw SQL access, used for map queries and for bulk INSERT and UPDATE statements.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    /**
     * Creates tenant roles and grants or clears their permissions from product roles.
     */
    @Autowired
    private SaasManager saasManager;
    @Autowired
    private StaticizeManager staticizeManager;

    /* ------------------------------------------------------------------ 产品与价格策略 */

    @Override
    public List<Map> loadProductList() {
        // Only listed products (SY_STATUS '1'); IFNULL turns missing rating and sales counts into
        // 0, so pjsl and xssl are never null for the page.
        String sql = "SELECT JE_SAAS_CP_ID, CP_TB, CP_MC, CP_MONEY, CP_SFLX_CODE, CP_CPTYPE_CODE, CP_CPMS,"
                + " IFNULL(CP_PJSL, 0) AS pjsl, IFNULL(CP_XSSL, 0) AS xssl"
                + " FROM JE_SAAS_CP WHERE SY_STATUS = ? ORDER BY SY_ORDERINDEX, SY_CREATETIME";
        return pcServiceTemplate.queryMapBySql(sql, new Object[]{"1"});
    }

    @Override
    public DynaBean getProductById(String productId) {
        // Returns the product whatever its listing status, unlike queryProductById, so installs
        // and uninstalls still work for delisted products.
        return serviceTemplate.selectOneByPk("JE_SAAS_CP", productId);
    }

    /**
     * 上架（SY_STATUS='1'）的产品，没有时抛出异常：下架的产品不能下单
     */
    @Override
    public DynaBean queryProductById(String productId) {
        // An empty id skips the query and is reported the same way as a missing or delisted
        // product.
        DynaBean product = StringUtil.isEmpty(productId) ? null
                : serviceTemplate.selectOne("JE_SAAS_CP", " AND JE_SAAS_CP_ID = ? AND SY_STATUS = ?", new Object[]{productId, "1"});
        if (product == null) {
            throw new PlatformException("产品不存在或已下架", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{productId});
        }
        return product;
    }

    @Override
    public List<DynaBean> queryAllChargeProducts() {
        // Both parameters are '1': charged (CP_SFLX_CODE) and listed (SY_STATUS).
        return serviceTemplate.selectList("JE_SAAS_CP", " AND CP_SFLX_CODE = ? AND SY_STATUS = ? ORDER BY SY_ORDERINDEX, SY_CREATETIME",
                new Object[]{"1", "1"}, null);
    }

    /**
     * 当前租户有购买记录的产品的租户产品数据（JE_SAAS_CPYH），附带产品的名称、图标、计费类型和购买次数
     */
    @Override
    public List<DynaBean> queryPurchasedProducts() {
        // No logged-in tenant means no purchases, instead of querying with a blank id.
        String tenantId = currentTenantId();
        if (StringUtil.isEmpty(tenantId)) {
            return new ArrayList<DynaBean>();
        }
        // Only tenant-product rows whose product has at least one purchase record of type
        // PURCHASE_RECORD_TYPE_CODE_01 for this tenant are returned; products installed without
        // such a record are left out.
        List<DynaBean> tenantProducts = serviceTemplate.selectList("JE_SAAS_CPYH",
                " AND JE_SAAS_YH_ID = ? AND JE_SAAS_CP_ID IN (SELECT JE_SAAS_CP_ID FROM JE_PURCHASE_RECORD WHERE JE_SAAS_YH_ID = ? AND RECORD_TYPE_CODE = ?)"
                        + " ORDER BY SY_CREATETIME",
                new Object[]{tenantId, tenantId, ShoppingContantVars.PURCHASE_RECORD_TYPE_CODE_01}, null);
        // Each row costs one product lookup and one count query; a product deleted since purchase
        // keeps its row but gets no name, icon or price fields.
        for (DynaBean tenantProduct : tenantProducts) {
            DynaBean product = getProductById(tenantProduct.getStr("JE_SAAS_CP_ID"));
            if (product != null) {
                tenantProduct.set("CP_MC", product.getStr("CP_MC"));
                tenantProduct.set("CP_TB", product.getStr("CP_TB"));
                tenantProduct.set("CP_CPTYPE_CODE", product.getStr("CP_CPTYPE_CODE"));
                tenantProduct.set("CP_CPTYPE_NAME", product.getStr("CP_CPTYPE_NAME"));
                tenantProduct.set("CP_MONEY", product.getStr("CP_MONEY"));
            }
            // purchaseTimes counts the same record type as the filter above, so it is at least 1
            // for every returned row.
            tenantProduct.set("purchaseTimes", serviceTemplate.selectCount("JE_PURCHASE_RECORD",
                    " AND JE_SAAS_YH_ID = ? AND JE_SAAS_CP_ID = ? AND RECORD_TYPE_CODE = ?",
                    new Object[]{tenantId, tenantProduct.getStr("JE_SAAS_CP_ID"), ShoppingContantVars.PURCHASE_RECORD_TYPE_CODE_01}));
        }
        return tenantProducts;
    }

    @Override
    public List<DynaBean> queryPurchaseHistory(DynaBean productModel) {
        String tenantId = currentTenantId();
        // A missing product or tenant gives an empty list; otherwise the newest records come
        // first.
        if (productModel == null || StringUtil.isEmpty(tenantId)) {
            return new ArrayList<DynaBean>();
        }
        return serviceTemplate.selectList("JE_PURCHASE_RECORD",
                " AND JE_SAAS_YH_ID = ? AND JE_SAAS_CP_ID = ? AND RECORD_TYPE_CODE = ? ORDER BY RECORD_TIME DESC",
                new Object[]{tenantId, productModel.getStr("JE_SAAS_CP_ID"), ShoppingContantVars.PURCHASE_RECORD_TYPE_CODE_01}, null);
    }

    @Override
    public DynaBean getPriceStragegyById(String schemeId) {
        return serviceTemplate.selectOneByPk("JE_PRICE_STRAGEGY", schemeId);
    }

    /**
     * 人数区间含 limitNumbers 的人员限额价格策略（没有下限或上限的一端不限）
     */
    @Override
    public List<DynaBean> queryPeopleDiscount(int limitNumbers) {
        // Both bounds are inclusive and a NULL bound is open: with limitNumbers 20, strategies
        // 10~30, NULL~20 and 20~NULL all match, while 21~50 does not.
        return serviceTemplate.selectList("JE_PRICE_STRAGEGY",
                " AND STRAGEGY_TYPE_CODE = ? AND SY_STATUS = ? AND (MIN_NUMBERS IS NULL OR MIN_NUMBERS <= ?)"
                        + " AND (MAX_NUMBERS IS NULL OR MAX_NUMBERS >= ?) ORDER BY SY_ORDERINDEX, TIME_LENGTH",
                new Object[]{ShoppingContantVars.STRAGEGY_TYPE_CODE_02, "1", limitNumbers, limitNumbers}, null);
    }

    @Override
    public List<DynaBean> queryProductDiscount(DynaBean productModel) {
        if (productModel == null) {
            return new ArrayList<DynaBean>();
        }
        // Only enabled time-length discounts (type 01) tied to this product's id.
        return serviceTemplate.selectList("JE_PRICE_STRAGEGY",
                " AND STRAGEGY_TYPE_CODE = ? AND JE_SAAS_CP_ID = ? AND SY_STATUS = ? ORDER BY SY_ORDERINDEX, TIME_LENGTH",
                new Object[]{ShoppingContantVars.STRAGEGY_TYPE_CODE_01, productModel.getStr("JE_SAAS_CP_ID"), "1"}, null);
    }

    /* ------------------------------------------------------------------ 租户产品与到期 */

    @Override
    public DynaBean getTenantAndProduct(String productId, String tenantId) {
        // Blank ids return null without a query; this is how the empty bean from
        // getPersonExtendProduct ends up as "not installed".
        if (StringUtil.isEmpty(productId) || StringUtil.isEmpty(tenantId)) {
            return null;
        }
        // If several rows exist for the pair, the ORDER BY puts the earliest created one first.
        return serviceTemplate.selectOne("JE_SAAS_CPYH", " AND JE_SAAS_CP_ID = ? AND JE_SAAS_YH_ID = ? ORDER BY SY_CREATETIME",
                new Object[]{productId, tenantId});
    }

    /**
     * 键：installStatus（CPYH_AZZT_CODE）、expirationType（CPYH_DQLX_CODE）、expirationTypeName、startDate、endDate、
     * remainDays（定时过期时到期日前剩余的天数，否则 0）、limitNumbers（人员限额）。没有安装过时各值为空串或 0
     */
    @Override
    public Map<String, Object> getCurrentPropductExpireInfo(DynaBean productModel) {
        // A null product or no logged-in tenant gives a null tenant product, and every key then
        // gets its empty value.
        DynaBean tenantProduct = productModel == null ? null : getTenantAndProduct(productModel.getStr("JE_SAAS_CP_ID"), currentTenantId());
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("installStatus", tenantProduct == null ? "" : tenantProduct.getStr("CPYH_AZZT_CODE"));
        info.put("expirationType", tenantProduct == null ? "" : tenantProduct.getStr("CPYH_DQLX_CODE"));
        info.put("expirationTypeName", tenantProduct == null ? "" : tenantProduct.getStr("CPYH_DQLX_NAME"));
        info.put("startDate", tenantProduct == null ? "" : tenantProduct.getStr("CPYH_AZSJ"));
        info.put("endDate", tenantProduct == null ? "" : tenantProduct.getStr("CPYH_DQSJ"));
        // Remaining days are computed only while the timed period is running; expired, permanent
        // or uninstalled rows report 0.
        info.put("remainDays", isRunningTimed(tenantProduct) ? remainDays(tenantProduct) : 0);
        info.put("limitNumbers", tenantProduct == null ? 0 : tenantProduct.getInt("CPYH_LIMIT_NUMBERS", 0));
        return info;
    }

    /**
     * 当前租户的人员扩容是否处于定时有效期内（已安装、定时过期、未过到期日）：此时再次扩容要回退上一次扩容剩余的金额
     */
    @Override
    public boolean checkTenantExpiration() {
        // getPersonExtendProduct never returns null, so the empty primary key is what shows that
        // no person product exists.
        DynaBean person = getPersonExtendProduct();
        if (StringUtil.isEmpty(person.getStr("JE_SAAS_CP_ID"))) {
            return false;
        }
        return isRunningTimed(getTenantAndProduct(person.getStr("JE_SAAS_CP_ID"), currentTenantId()));
    }

    /**
     * 已安装、定时过期的租户产品：过了到期日时人员扩展产品退回永不过期的默认限额，其它产品置为已过期（安装记录同时置为已过期）；
     * 未过期时刷新剩余天数
     */
    @Override
    public void checkProductExpiration(String tenantAndProductId) {
        // Only installed, timed rows are handled; unknown ids and permanent, uninstalled or
        // already expired rows are left unchanged.
        DynaBean tenantProduct = serviceTemplate.selectOneByPk("JE_SAAS_CPYH", tenantAndProductId);
        if (tenantProduct == null || !ShoppingContantVars.INSTALL_CODE_1.equals(tenantProduct.getStr("CPYH_AZZT_CODE"))
                || !ShoppingContantVars.EXPIRATION_TYPE_02.equals(tenantProduct.getStr("CPYH_DQLX_CODE"))) {
            return;
        }
        // A blank or unparsable end date leaves the row as it is.
        Date endDate = parseDate(tenantProduct.getStr("CPYH_DQSJ"));
        if (endDate == null) {
            return;
        }
        Date today = DateUtils.clearTime(new Date());
        String tenantId = tenantProduct.getStr("JE_SAAS_YH_ID");
        String productId = tenantProduct.getStr("JE_SAAS_CP_ID");
        // The end date itself still counts as valid, so a row expires only once today is past it;
        // until then only the stored remaining days are refreshed.
        if (!endDate.before(today)) {
            tenantProduct.set("CPYH_SYTS", DateUtils.daysBetweenDate(today, endDate));
            updateBean(tenantProduct, "JE_SAAS_CPYH");
            return;
        }
        // The person product is never marked expired: it falls back to the permanent default limit
        // and stays installed, so the tenant keeps a user limit.
        if (isPersonProduct(getProductById(productId))) {
            toPersonBase(tenantProduct);
        } else {
            tenantProduct.set("CPYH_AZZT_CODE", ShoppingContantVars.INSTALL_CODE_2);
            tenantProduct.set("CPYH_AZZT_NAME", ShoppingContantVars.INSTALL_NAME_2);
            tenantProduct.set("CPYH_SYTS", 0);
        }
        // Install records move from installed to expired only where they are installed, leaving
        // uninstalled ones alone; this also runs for the person product, whose tenant-product row
        // stays installed.
        updateBean(tenantProduct, "JE_SAAS_CPYH");
        setInstallRecordStatus(tenantId, productId, ShoppingContantVars.INSTALL_CODE_1,
                ShoppingContantVars.INSTALL_CODE_2, ShoppingContantVars.INSTALL_NAME_2);
        // Clears the caches so the lost product or reduced limit takes effect.
        refreshTenant(tenantId);
    }

    /* ------------------------------------------------------------------ 人员限额 */

    /**
     * 当前租户已安装的人员扩展产品的人员限额，没有时为默认人员限额
     */
    @Override
    public int queryLimitNumbers() {
        // The person product's id may be empty; getTenantAndProduct then returns null and the
        // default applies.
        DynaBean person = getPersonExtendProduct();
        DynaBean tenantProduct = getTenantAndProduct(person.getStr("JE_SAAS_CP_ID"), currentTenantId());
        // Only an installed row counts; uninstalled or expired rows fall back to the default, and
        // so does a row with no CPYH_LIMIT_NUMBERS value.
        if (tenantProduct != null && ShoppingContantVars.INSTALL_CODE_1.equals(tenantProduct.getStr("CPYH_AZZT_CODE"))) {
            return tenantProduct.getInt("CPYH_LIMIT_NUMBERS", getDefaultLimitNumbers());
        }
        return getDefaultLimitNumbers();
    }

    /**
     * 系统变量 {@value #DEFAULT_LIMIT_VAR}，没有设置或不是正整数时为 {@value #DEFAULT_LIMIT_NUMBERS}
     */
    @Override
    public int getDefaultLimitNumbers() {
        // Examples: " 50 " gives 50 after trimming; "0" or "-3" give 15 silently, and "abc" gives
        // 15 with a warning.
        String value = WebUtils.getSysVar(DEFAULT_LIMIT_VAR);
        if (StringUtil.isNotEmpty(value)) {
            try {
                int limitNumbers = Integer.parseInt(value.trim());
                if (limitNumbers > 0) {
                    return limitNumbers;
                }
            } catch (NumberFormatException e) {
                log.warn("系统变量{}的值[{}]不是整数", DEFAULT_LIMIT_VAR, value);
            }
        }
        return DEFAULT_LIMIT_NUMBERS;
    }

    /**
     * 启用的人员限额价格策略中最大的人数上限；没有人员限额价格策略时只能使用默认人员限额
     */
    @Override
    public int getMaxPeooleStragegy() {
        List<Map> rows = pcServiceTemplate.queryMapBySql(
                "SELECT MAX(MAX_NUMBERS) AS MAX_NUMBERS FROM JE_PRICE_STRAGEGY WHERE STRAGEGY_TYPE_CODE = ? AND SY_STATUS = ?",
                new Object[]{ShoppingContantVars.STRAGEGY_TYPE_CODE_02, "1"});
        // MAX ignores NULL upper bounds, so it is null when no enabled people strategy exists or
        // all of them are open-ended; the default limit is then returned.
        Object max = rows.isEmpty() ? null : rows.get(0).get("MAX_NUMBERS");
        if (max == null) {
            return getDefaultLimitNumbers();
        }
        // The aggregate may come back as a decimal such as "200.0"; the regex drops everything
        // from the first dot, giving 200.
        return Integer.parseInt(StringUtil.getDefaultValue(max, "0").replaceAll("\\..*$", ""));
    }

    /**
     * 代码为 {@value #PERSON_PRODUCT_CODE} 的产品，没有时取计费类型为 MENUP 的产品；都没有时为不带值的产品 Bean
     * （调用方按主键为空判断）
     */
    @Override
    public DynaBean getPersonExtendProduct() {
        // Lookup by code first; if the code repeats, the earliest created product is taken.
        DynaBean product = serviceTemplate.selectOne("JE_SAAS_CP", " AND CP_DM = ? ORDER BY SY_CREATETIME", new Object[]{PERSON_PRODUCT_CODE});
        if (product == null) {
            // Fallback: the first MENUP-billed product in display order.
            product = serviceTemplate.selectOne("JE_SAAS_CP", " AND CP_CPTYPE_CODE = ? ORDER BY SY_ORDERINDEX, SY_CREATETIME",
                    new Object[]{ShoppingContantVars.PRODUCT_PAY_TYPE_CODE_MENUP});
        }
        // An empty bean instead of null lets callers read JE_SAAS_CP_ID without a null check; an
        // empty id means there is no person product.
        return product == null ? new DynaBean("JE_SAAS_CP", true) : product;
    }

    /**
     * 租户还没有安装人员扩展产品时，安装永不过期的默认人员限额
     */
    @Override
    public void initPersonProduct(DynaBean tenantModel) {
        DynaBean person = getPersonExtendProduct();
        if (StringUtil.isEmpty(person.getStr("JE_SAAS_CP_ID"))) {
            log.warn("没有人员扩展产品（代码{}），租户{}使用系统的默认人员限额", PERSON_PRODUCT_CODE, tenantModel.getStr("JE_SAAS_YH_ID"));
            return;
        }
        // days 0 makes the installation permanent; if the tenant already has it installed,
        // ensureInstalled returns the row untouched, so an existing extended limit is kept.
        ensureInstalled(person, tenantModel, 0, getDefaultLimitNumbers());
        refreshTenant(tenantModel.getStr("JE_SAAS_YH_ID"));
    }

    @Override
    public void uninstallPersonProduct(DynaBean tenantModel) {
        DynaBean person = getPersonExtendProduct();
        // A missing person product or a null tenant makes this a no-op.
        if (StringUtil.isEmpty(person.getStr("JE_SAAS_CP_ID")) || tenantModel == null) {
            return;
        }
        uninstall(person, tenantModel);
    }

    /* ------------------------------------------------------------------ 安装与卸载 */

    /**
     * 安装或续期。没有安装时：授予产品角色的权限，建立租户产品（days&gt;0 为定时过期，到期日 = 今天 + days，否则永不过期），
     * 首次建立时复制产品的菜单、功能、APP资源。已安装且定时过期时到期日顺延 days 天，永不过期的保持不变。
     * 人员扩展产品：先保证安装了永不过期的默认限额；days&gt;0 且 limitNumbers&gt;0 时在当前限额上扩容 limitNumbers 人，
     * 扩容到期日为今天 + days（已在扩容期内时取两者中较晚的），到期后退回默认限额。
     */
    @Override
    public void setupProduct(String productId, String tenantId, int days, int limitNumbers) {
        DynaBean product = getProductById(productId);
        if (product == null) {
            throw new PlatformException("产品不存在", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{productId});
        }
        // The tenant row is loaded so ensureInstalled can copy its company, contact and group
        // fields into a new tenant-product row.
        DynaBean tenant = serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId);
        if (tenant == null) {
            throw new PlatformException("租户不存在", PlatformExceptionEnum.JE_SAAS_USER_ERROR, new Object[]{tenantId});
        }
        // Person product: first guarantee a permanent installation at the default limit, then
        // optionally lay a timed extension on top of it.
        if (isPersonProduct(product)) {
            DynaBean tenantProduct = ensureInstalled(product, tenant, 0, getDefaultLimitNumbers());
            if (days > 0 && limitNumbers > 0) {
                Date today = DateUtils.clearTime(new Date());
                Date endDate = addDays(today, days);
                // Example with default 15: a tenant in a running extension at 25 users ending in
                // 40 days buys 5 users for 30 days; current is 25, the old end is later and is
                // kept, and the limit becomes 30. Without a running extension current is 15 and
                // the limit becomes 20, starting today.
                int current = getDefaultLimitNumbers();
                if (isRunningTimed(tenantProduct)) {
                    current = tenantProduct.getInt("CPYH_LIMIT_NUMBERS", current);
                    Date oldEnd = parseDate(tenantProduct.getStr("CPYH_DQSJ"));
                    if (oldEnd != null && oldEnd.after(endDate)) {
                        endDate = oldEnd;
                    }
                } else {
                    // The start date is reset only when a new extension period begins, so stacked
                    // extensions keep the first start date.
                    tenantProduct.set("CPYH_AZSJ", DateUtils.formatDate(today, DATE_PATTERN));
                }
                tenantProduct.set("CPYH_LIMIT_NUMBERS", current + limitNumbers);
                // setTimed also recalculates the remaining days from today to the chosen end.
                setTimed(tenantProduct, today, endDate);
                updateBean(tenantProduct, "JE_SAAS_CPYH");
            }
        } else {
            // Other products: rows that are missing, uninstalled or expired are (re)installed with
            // the requested days and limit; installed timed rows are extended; installed permanent
            // rows stay as they are, and limitNumbers is not used for renewals.
            DynaBean tenantProduct = getTenantAndProduct(productId, tenantId);
            boolean installed = tenantProduct != null && ShoppingContantVars.INSTALL_CODE_1.equals(tenantProduct.getStr("CPYH_AZZT_CODE"));
            if (!installed) {
                ensureInstalled(product, tenant, days, limitNumbers);
            } else if (days > 0 && ShoppingContantVars.EXPIRATION_TYPE_02.equals(tenantProduct.getStr("CPYH_DQLX_CODE"))) {
                Date today = DateUtils.clearTime(new Date());
                Date oldEnd = parseDate(tenantProduct.getStr("CPYH_DQSJ"));
                // Days are added after the later of today and the old end, so unused time is kept:
                // old end today+5 with days 30 gives today+35, while a lapsed or unreadable end
                // gives today+30.
                Date from = oldEnd == null || oldEnd.before(today) ? today : oldEnd;
                setTimed(tenantProduct, today, addDays(from, days));
                updateBean(tenantProduct, "JE_SAAS_CPYH");
            }
        }
        // Runs on every path, including when nothing was changed.
        refreshTenant(tenantId);
    }

    /**
     * 卸载：收回租户角色中该产品（其它已安装产品没有）的权限，租户产品与安装记录置为未安装；人员扩展产品同时退回默认人员限额
     */
    @Override
    public void uninstallProduct(String productId, String tenantId) {
        DynaBean product = getProductById(productId);
        DynaBean tenant = serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId);
        // Both rows are loaded before anything changes; either one missing aborts with an
        // exception.
        if (product == null || tenant == null) {
            throw new PlatformException("产品或租户不存在", PlatformExceptionEnum.SHOPPING_UNKNOWN_ERROR, new Object[]{productId, tenantId});
        }
        uninstall(product, tenant);
    }

    private void uninstall(DynaBean product, DynaBean tenant) {
        String productId = product.getStr("JE_SAAS_CP_ID");
        String tenantId = tenant.getStr("JE_SAAS_YH_ID");
        // A tenant that never had the product has nothing to remove.
        DynaBean tenantProduct = getTenantAndProduct(productId, tenantId);
        if (tenantProduct == null) {
            return;
        }
        // Permissions are cleared only if the product has instance roles (ROLERANK 'CP'); tenant
        // roles (ROLERANK 'YH') match them through a shared BASEROLEID, and each matching pair
        // goes to doClearCpPerm.
        List<DynaBean> productRoles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLERANK = ? AND CPID = ?", new Object[]{"CP", productId}, null);
        if (!productRoles.isEmpty()) {
            List<DynaBean> tenantRoles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLERANK = ? AND ZHID = ?", new Object[]{"YH", tenantId}, null);
            for (DynaBean tenantRole : tenantRoles) {
                String baseRoleId = tenantRole.getStr("BASEROLEID");
                // Tenant roles not derived from a base role cannot match any product role.
                if (StringUtil.isEmpty(baseRoleId)) {
                    continue;
                }
                for (DynaBean productRole : productRoles) {
                    if (baseRoleId.equals(productRole.getStr("BASEROLEID"))) {
                        saasManager.doClearCpPerm(tenantRole, productRole);
                    }
                }
            }
        }
        // The person product's limit drops back to the permanent default before the row is marked
        // uninstalled, so a reinstall starts from the default.
        if (isPersonProduct(product)) {
            toPersonBase(tenantProduct);
        }
        tenantProduct.set("CPYH_AZZT_CODE", ShoppingContantVars.INSTALL_CODE_0);
        tenantProduct.set("CPYH_AZZT_NAME", ShoppingContantVars.INSTALL_NAME_0);
        tenantProduct.set("CPYH_SYTS", 0);
        updateBean(tenantProduct, "JE_SAAS_CPYH");
        // A null fromStatus updates every install record of the pair, whatever its status.
        setInstallRecordStatus(tenantId, productId, null, ShoppingContantVars.INSTALL_CODE_0, ShoppingContantVars.INSTALL_NAME_0);
        refreshTenant(tenantId);
    }

    /**
     * 保证租户安装了该产品：没有租户产品时建立（并复制产品资源），未安装或已过期时重新安装（到期从今天算起）。
     * 没有安装时授予产品角色的权限。返回租户产品
     */
    private DynaBean ensureInstalled(DynaBean product, DynaBean tenant, int days, int limitNumbers) {
        String productId = product.getStr("JE_SAAS_CP_ID");
        String tenantId = tenant.getStr("JE_SAAS_YH_ID");
        DynaBean tenantProduct = getTenantAndProduct(productId, tenantId);
        // An installed row is returned as it is, with days, limit and dates untouched, which is
        // why setupProduct handles renewals itself.
        if (tenantProduct != null && ShoppingContantVars.INSTALL_CODE_1.equals(tenantProduct.getStr("CPYH_AZZT_CODE"))) {
            return tenantProduct;
        }
        // Role permissions are granted for new and reactivated rows alike, before the row is
        // written.
        grantProductRoles(product, tenant);
        Date today = DateUtils.clearTime(new Date());
        // Only a first-time row gets the tenant, company and product fields; a reactivated row
        // keeps them and gets only modify info.
        boolean created = tenantProduct == null;
        if (created) {
            tenantProduct = new DynaBean("JE_SAAS_CPYH", true);
            tenantProduct.set("JE_SAAS_CP_ID", productId);
            tenantProduct.set("JE_SAAS_YH_ID", tenantId);
            tenantProduct.set("CPYH_CPDM", product.getStr("CP_DM"));
            tenantProduct.set("CPYH_CPMC", product.getStr("CP_MC"));
            tenantProduct.set("CPYH_ZHMC", tenant.getStr("YH_GSMC"));
            tenantProduct.set("CPYH_ZHBM", tenant.getStr("YH_GSBM"));
            tenantProduct.set("CPYH_LXR", tenant.getStr("YH_LXR"));
            tenantProduct.set("CPYH_LXDH", tenant.getStr("YH_LXDH"));
            tenantProduct.set("SY_ZHID", tenantId);
            tenantProduct.set("SY_ZHMC", tenant.getStr("YH_GSMC"));
            tenantProduct.set("SY_JTGSID", tenant.getStr("SY_JTGSID"));
            tenantProduct.set("SY_JTGSMC", tenant.getStr("SY_JTGSMC"));
            serviceTemplate.buildModelCreateInfo(tenantProduct);
        } else {
            serviceTemplate.buildModelModifyInfo(tenantProduct);
        }
        tenantProduct.set("CPYH_AZZT_CODE", ShoppingContantVars.INSTALL_CODE_1);
        tenantProduct.set("CPYH_AZZT_NAME", ShoppingContantVars.INSTALL_NAME_1);
        tenantProduct.set("CPYH_AZSJ", DateUtils.formatDate(today, DATE_PATTERN));
        // Limit and dates are overwritten on reactivation, so an expired row starts fresh from
        // today.
        tenantProduct.set("CPYH_LIMIT_NUMBERS", limitNumbers);
        if (days > 0) {
            setTimed(tenantProduct, today, addDays(today, days));
        } else {
            setPermanent(tenantProduct);
        }
        // Resources are copied after the insert and only when the row is first created, so a later
        // reinstall does not copy them again.
        if (created) {
            serviceTemplate.insert(tenantProduct);
            copyProductResources(productId, tenantId);
        } else {
            updateBean(tenantProduct, "JE_SAAS_CPYH");
        }
        return tenantProduct;
    }

    /**
     * 按产品的实例角色（ROLERANK='CP'）为租户建立缺少的租户角色，并授予产品角色的权限
     */
    private void grantProductRoles(DynaBean product, DynaBean tenant) {
        String productId = product.getStr("JE_SAAS_CP_ID");
        String tenantId = tenant.getStr("JE_SAAS_YH_ID");
        List<DynaBean> productRoles = serviceTemplate.selectList("JE_CORE_ROLE", " AND ROLERANK = ? AND CPID = ?", new Object[]{"CP", productId}, null);
        // A product without instance roles grants nothing.
        if (productRoles.isEmpty()) {
            return;
        }
        // Base roles (ROLERANK 'SYS') behind the product's roles for which the tenant has no
        // derived role yet; doAddCpYhRoles receives them with the product roles to create and
        // grant the tenant roles.
        List<DynaBean> baseRoles = serviceTemplate.selectList("JE_CORE_ROLE",
                " AND ROLERANK = ? AND ROLEID IN (SELECT BASEROLEID FROM JE_CORE_ROLE WHERE ROLERANK = ? AND CPID = ?)"
                        + " AND ROLEID NOT IN (SELECT BASEROLEID FROM JE_CORE_ROLE WHERE ROLERANK = ? AND ZHID = ? AND BASEROLEID IS NOT NULL)",
                new Object[]{"SYS", "CP", productId, "YH", tenantId}, null);
        saasManager.doAddCpYhRoles(product, tenant, baseRoles, productRoles);
    }

    /**
     * 把产品的菜单（CP）、功能（CPFUNC）、APP（APP）资源复制为租户的资源（YH、YHFUNC、YHAPP）
     */
    private void copyProductResources(String productId, String tenantId) {
        // Pairs of product-side and tenant-side resource types; each pass copies the product's
        // rows of the first type as tenant rows of the second.
        String[][] types = {{"CP", "YH"}, {"CPFUNC", "YHFUNC"}, {"APP", "YHAPP"}};
        String uuid = DBSqlUtils.getPcDBMethodManager().getGenerateUUID();
        for (String[] type : types) {
            pcServiceTemplate.executeSql("INSERT INTO JE_SAAS_CPYHZY(JE_SAAS_CPYHZY_ID,CPYHZY_TYPE,CPYHZY_ZYID,CPYHZY_ZHID,CPYHZY_CPID,CPYHZY_APKID)"
                            + " SELECT " + uuid + ", ?, CPYHZY_ZYID, ?, CPYHZY_CPID, CPYHZY_APKID FROM JE_SAAS_CPYHZY WHERE CPYHZY_CPID = ? AND CPYHZY_TYPE = ?",
                    new Object[]{type[1], tenantId, productId, type[0]});
        }
    }

    /* ------------------------------------------------------------------ 内部 */

    /** 人员扩展产品：代码为 PRO_VIRTUAL_PEOPLE 或计费类型为 MENUP */
    static boolean isPersonProduct(DynaBean product) {
        // Either the product code or the MENUP billing type marks the person product, matching the
        // two lookups in getPersonExtendProduct.
        return product != null && (PERSON_PRODUCT_CODE.equals(product.getStr("CP_DM"))
                || ShoppingContantVars.PRODUCT_PAY_TYPE_CODE_MENUP.equals(product.getStr("CP_CPTYPE_CODE")));
    }

    /** 已安装、定时过期且没有过到期日 */
    private static boolean isRunningTimed(DynaBean tenantProduct) {
        if (tenantProduct == null || !ShoppingContantVars.INSTALL_CODE_1.equals(tenantProduct.getStr("CPYH_AZZT_CODE"))
                || !ShoppingContantVars.EXPIRATION_TYPE_02.equals(tenantProduct.getStr("CPYH_DQLX_CODE"))) {
            return false;
        }
        Date endDate = parseDate(tenantProduct.getStr("CPYH_DQSJ"));
        // The end date is inclusive: a row ending today still counts as running.
        return endDate != null && !endDate.before(DateUtils.clearTime(new Date()));
    }

    private static int remainDays(DynaBean tenantProduct) {
        Date endDate = parseDate(tenantProduct.getStr("CPYH_DQSJ"));
        // Counts from the current moment to the end date and is clamped at 0.
        return endDate == null ? 0 : Math.max(0, DateUtils.daysBetweenDate(new Date(), endDate));
    }

    /** 人员扩展产品退回永不过期的默认限额 */
    private void toPersonBase(DynaBean tenantProduct) {
        // Falling back to the default also makes the row permanent, clearing its end date and
        // remaining days.
        tenantProduct.set("CPYH_LIMIT_NUMBERS", getDefaultLimitNumbers());
        setPermanent(tenantProduct);
    }

    private static void setTimed(DynaBean tenantProduct, Date today, Date endDate) {
        // Code, name, end date and remaining days are set together so they never disagree.
        tenantProduct.set("CPYH_DQLX_CODE", ShoppingContantVars.EXPIRATION_TYPE_02);
        tenantProduct.set("CPYH_DQLX_NAME", ShoppingContantVars.EXPIRATION_TYPE_NAME_02);
        tenantProduct.set("CPYH_DQSJ", DateUtils.formatDate(endDate, DATE_PATTERN));
        tenantProduct.set("CPYH_SYTS", DateUtils.daysBetweenDate(today, endDate));
    }

    private static void setPermanent(DynaBean tenantProduct) {
        tenantProduct.set("CPYH_DQLX_CODE", ShoppingContantVars.EXPIRATION_TYPE_01);
        tenantProduct.set("CPYH_DQLX_NAME", ShoppingContantVars.EXPIRATION_TYPE_NAME_01);
        // Permanent rows have a blank end date, which parseDate turns into null.
        tenantProduct.set("CPYH_DQSJ", "");
        tenantProduct.set("CPYH_SYTS", 0);
    }

    /**
     * 租户某产品的安装记录改为新状态（fromStatus 为空时不论原状态）
     */
    private void setInstallRecordStatus(String tenantId, String productId, String fromStatus, String status, String statusName) {
        String sql = "UPDATE JE_INSTALL_RECORD SET INSTALL_STATUS_CODE = ?, INSTALL_STATUS_NAME = ? WHERE JE_SAAS_YH_ID = ? AND JE_SAAS_CP_ID = ?";
        if (fromStatus == null) {
            pcServiceTemplate.executeSql(sql, new Object[]{status, statusName, tenantId, productId});
        } else {
            pcServiceTemplate.executeSql(sql + " AND INSTALL_STATUS_CODE = ?", new Object[]{status, statusName, tenantId, productId, fromStatus});
        }
    }

    /**
     * 租户的产品变化后：清除租户的权限信息缓存（人员限额、已装产品）与租户用户的静态化信息
     */
    private void refreshTenant(String tenantId) {
        // The permission-info cache is keyed by tenant id.
        SaasPermInfoCacheManager.removeCache(tenantId);
        // The tenant id is placed inside a quoted SQL fragment; backslashes and single quotes are
        // doubled so the value stays within the literal.
        staticizeManager.clearUserStatize(" AND ZHID='" + tenantId.replace("\\", "\\\\").replace("'", "''") + "'", false);
    }

    private void updateBean(DynaBean bean, String tableCode) {
        // Table and primary-key codes are set before the update, so any bean can be written to the
        // named table keyed by its "_ID" column.
        bean.set(DynaBean.KEY_TABLE_CODE, tableCode);
        bean.set(DynaBean.KEY_PK_CODE, tableCode + "_ID");
        serviceTemplate.buildModelModifyInfo(bean);
        serviceTemplate.update(bean);
    }

    /**
     * Blank strings, and values for which DateUtils.getDate throws IllegalArgumentException, give
     * null; parsed dates have their time cleared so comparisons with today go by day.
     */
    private static Date parseDate(String value) {
        if (StringUtil.isEmpty(value)) {
            return null;
        }
        try {
            return DateUtils.clearTime(DateUtils.getDate(value));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Date addDays(Date date, int days) {
        // Calendar rolls over month and year: 2 days after a month's last day is the 2nd of the
        // next month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    private static String currentTenantId() {
        EndUser user = SecurityUserHolder.getCurrentUser();
        // No user, or a user without a tenant id, gives an empty string, which callers treat as
        // "no tenant".
        return user == null ? "" : StringUtil.getDefaultValue(user.getZhId(), "");
    }
}
