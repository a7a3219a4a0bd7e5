package com.je.shoppingmall.service;

import com.je.core.util.bean.DynaBean;

import java.util.List;
import java.util.Map;

/**
 * 商城产品服务：产品（JE_SAAS_CP）、价格策略（JE_PRICE_STRAGEGY）、租户产品（JE_SAAS_CPYH）的
 * 查询、安装、卸载与到期，及人员限额
 */
public interface ProductService {

    /**
     * 商城展示的产品列表（含 CP_TB、CP_MC、JE_SAAS_CP_ID、CP_MONEY、pjsl、xssl、CP_SFLX_CODE、CP_CPTYPE_CODE、CP_CPMS）
     */
    List<Map> loadProductList();

    /**
     * 按主键取产品
     */
    DynaBean getProductById(String productId);

    /**
     * 按主键查询产品（下单、订单回显用）
     */
    DynaBean queryProductById(String productId);

    /**
     * 全部收费产品
     */
    List<DynaBean> queryAllChargeProducts();

    /**
     * 当前租户已购买的产品
     */
    List<DynaBean> queryPurchasedProducts();

    /**
     * 当前租户某产品的购买记录
     */
    List<DynaBean> queryPurchaseHistory(DynaBean productModel);

    /**
     * 按主键取价格策略
     */
    DynaBean getPriceStragegyById(String schemeId);

    /**
     * 按人数取人员限额的价格策略
     */
    List<DynaBean> queryPeopleDiscount(int limitNumbers);

    /**
     * 产品的价格策略
     */
    List<DynaBean> queryProductDiscount(DynaBean productModel);

    /**
     * 产品与租户之间的关联（JE_SAAS_CPYH），没有时为 null
     */
    DynaBean getTenantAndProduct(String productId, String tenantId);

    /**
     * 当前租户该产品的到期信息（键 expirationType 等）
     */
    Map<String, Object> getCurrentPropductExpireInfo(DynaBean productModel);

    /**
     * 当前租户的人员扩容是否在定时有效期内（已安装、定时过期、未过到期日），即再次扩容属于“到期扩容”，须回退剩余金额
     */
    boolean checkTenantExpiration();

    /**
     * 检查租户产品是否到期并作相应处理
     */
    void checkProductExpiration(String tenantAndProductId);

    /**
     * 当前租户的人员限额
     */
    int queryLimitNumbers();

    /**
     * 默认人员限额
     */
    int getDefaultLimitNumbers();

    /**
     * 人员限额价格策略支持的最大人数
     */
    int getMaxPeooleStragegy();

    /**
     * 人员扩展（个性化）产品
     */
    DynaBean getPersonExtendProduct();

    /**
     * 为租户安装人员扩展（个性化）产品
     */
    void initPersonProduct(DynaBean tenantModel);

    /**
     * 卸载租户的人员扩展（个性化）产品
     */
    void uninstallPersonProduct(DynaBean tenantModel);

    /**
     * 为租户安装产品
     *
     * @param productId    产品ID
     * @param tenantId     租户ID
     * @param days         使用天数
     * @param limitNumbers 人员限额
     */
    void setupProduct(String productId, String tenantId, int days, int limitNumbers);

    /**
     * 为租户卸载产品
     */
    void uninstallProduct(String productId, String tenantId);
}
