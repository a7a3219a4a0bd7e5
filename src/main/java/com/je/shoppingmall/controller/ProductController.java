/*
 * Spring MVC controller serving POST endpoints that list products, query purchases and purchase
 * history, fetch one product, run expiration checks and build dictionary-assignment payloads for a
 * tenant. Product and tenant-product reads go through ProductService, and order items come from
 * BillService. Some endpoints write JSON straight to the response through the inherited toWrite
 * and jsonBuilder, while others return a BaseRespResult. checkProductExpiration takes a Redis lock
 * per tenant-product record on a pooled Jedis connection, so nodes sharing Redis don't run the
 * same record's check together. initProductDictionary gathers every entry into one JSONArray
 * through setDictionary.
 */
package com.je.shoppingmall.controller;

import com.je.cache.redis.service.RedisLockService;
import com.je.cluster.ClusterBooter;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.result.BaseRespResult;
import com.je.core.util.bean.DynaBean;
import com.je.shoppingmall.service.BillService;
import com.je.shoppingmall.service.ProductService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

@Controller
@RequestMapping("/je/shoppingmall/product")
public class ProductController extends AbstractDynaController {

    @Autowired
    private ProductService productService;

    @Autowired
    RedisLockService redisLockService;

    @Autowired
    BillService billService;

    @Autowired
    JedisPool pool;

    @RequestMapping(value = "/loadProducts", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadProducts(MethodArgument param) {
        // Each field is built by concatenating with "", so a missing or null column becomes the
        // text "null" instead of being dropped; e.g. a row without pjsl yields "pjsl":"null".
        List<Map> lists = productService.loadProductList();
        JSONArray returnList = new JSONArray();
        for (Map vals : lists) {
            String tb = vals.get("CP_TB") + "";
            String mc = vals.get("CP_MC") + "";
            String id = vals.get("JE_SAAS_CP_ID") + "";
            String money = vals.get("CP_MONEY") + "";
            String pjsl = vals.get("pjsl") + "";
            String xssl = vals.get("xssl") + "";
            String sflx = vals.get("CP_SFLX_CODE") + "";
            String productPayType = vals.get("CP_CPTYPE_CODE") + "";
            String productDesc = vals.get("CP_CPMS") + "";
            JSONObject obj = new JSONObject();
            obj.put("CP_TB", tb);
            obj.put("CP_MC", mc);
            obj.put("JE_SAAS_CP_ID", id);
            obj.put("CP_MONEY", money);
            obj.put("pjsl", pjsl);
            obj.put("xssl", xssl);
            obj.put("CP_SFLX_CODE", sflx);
            obj.put("CP_CPTYPE_CODE", productPayType);
            // The CP_CPMS column is sent under the key productDesc, while every other key keeps
            // its column name.
            obj.put("productDesc", productDesc);
            returnList.add(obj);
        }
        // The method returns void because the success JSON is written directly to the response.
        toWrite(jsonBuilder.returnSuccessJson(returnList.toString()), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/queryPurchasedProduct", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult queryPurchasedProduct(MethodArgument param) {
        List<DynaBean> purchasedProducts = productService.queryPurchasedProducts();
        return BaseRespResult.successResult(purchasedProducts);
    }

    @RequestMapping(value = "/queryPurchaseHistory", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult queryPurchaseHistory(MethodArgument param) {
        String productId = param.getRequest().getParameter("productId");
        DynaBean productModel = productService.getProductById(productId);
        // The history query takes the whole product bean loaded above, not the raw productId.
        List<DynaBean> purchaseHistory = productService.queryPurchaseHistory(productModel);
        return BaseRespResult.successResult(purchaseHistory);
    }

    @RequestMapping(value = "/getProductInfo", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getProductInfo(MethodArgument param) {
        String productId = param.getRequest().getParameter("productId");
        DynaBean productModel = productService.getProductById(productId);
        toWrite(jsonBuilder.returnSuccessJson(jsonAssist.buildModelJson(productModel)), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/checkProductExpiration", method = {RequestMethod.POST}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public BaseRespResult checkProductExpiration(MethodArgument param) {
        //  查询租户产品数据，按到期类型和安装状态筛选
        DynaBean tenantAndProduct = new DynaBean("JE_SAAS_CPYH",true);
        tenantAndProduct.setStr("CPYH_AZZT_CODE","1");
        tenantAndProduct.setStr("CPYH_DQLX_CODE","01");
        List<DynaBean> dbModels = serviceTemplate.selectList(tenantAndProduct);
        // The three cluster values are read once and reused for every record's lock owner id.
        String projectName = ClusterBooter.getClusterProject();
        String index = ClusterBooter.getClusterIndex();
        String clusterName = ClusterBooter.getClusterName();
        for(int i = 0;i< dbModels.size();i++){
            String tenantAndProductId = dbModels.get(i).getPkValue();
            // The owner id is clusterName/projectName/index, and the same value is passed to
            // release so the lock service can match the holder.
            String requestId = clusterName+"/"+projectName+"/"+index;
            String lockKey = "tenantAndProduct"+tenantAndProductId;
            int expireTime = 10000;
            // A connection is borrowed for each record and closed on both branches below, which
            // returns it to the pool.
            Jedis jedis = pool.getResource();
            // When another holder already has this record's lock, the record is skipped for this
            // call rather than waited on.
            boolean isLock = redisLockService.tryGetDistributedLock(jedis,lockKey,requestId,expireTime);
            if(isLock){
                try{
                    productService.checkProductExpiration(tenantAndProductId);
                }catch(Exception e){
                    // A failing check is printed and swallowed, so the loop goes on to the next
                    // record and the finally block still releases the lock.
                    e.printStackTrace();
                }finally {
                    // The lock is released before the connection is closed because the release
                    // runs on that same connection.
                    redisLockService.releaseDistributedLock(jedis,lockKey,requestId);
                    jedis.close();
                }
            }else{
                jedis.close();
            }
        }
        // The result is "success" whether records were checked, skipped for a held lock or failed.
        return BaseRespResult.successResult("success");
    }

    /**
     * Appends one entry of cpyhId, addDicIds and an always-empty delDicIds for a tenant-product
     * pair to the caller's array. A product with no CP_DIC_ID gets addDicIds "".
     */
    private void setDictionary(JSONArray diyDicInfos, DynaBean productModel, DynaBean tenantAndProduct) {
        String dicIds = productModel.getStr("CP_DIC_ID","");
        JSONObject diyDic = new JSONObject();
        diyDic.put("cpyhId", tenantAndProduct.getStr("JE_SAAS_CPYH_ID"));
        diyDic.put("addDicIds", dicIds);
        diyDic.put("delDicIds","");
        diyDicInfos.add(diyDic);
    }

    @RequestMapping(value = "/initProductDictionary", method = {RequestMethod.POST},produces = "application/json; charset=utf-8")
    @ResponseBody
    public void initProductDictionary(MethodArgument param){
        String productId = param.getRequest().getParameter("productId");
        String tenantId = param.getRequest().getParameter("tenantId");
        String orderId = param.getRequest().getParameter("orderId");
        String orderNo = param.getRequest().getParameter("orderNo");
        JSONArray diyDicInfos = new JSONArray();
        DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH",tenantId);
        String isInit = tenantModel.getStr("YH_INIT");
        List<DynaBean> orderItems = new ArrayList<>();
        // When YH_INIT is anything but "1", each product with CP_DEFAULT = '1' gets an entry
        // first, ahead of the requested ones.
        if(!isInit.equals("1")){//初始化
            List<DynaBean> defaultProducts =  serviceTemplate.selectList("JE_SAAS_CP", " AND CP_DEFAULT = '1' ");
            for(DynaBean productModel:defaultProducts){
                DynaBean tenantAndProduct = productService.getTenantAndProduct(productModel.getPkValue(),tenantId);
                setDictionary(diyDicInfos,productModel,tenantAndProduct);
            }
        }
        // Only one source is used, in the order productId, orderNo, orderId; e.g. with both
        // productId and orderId given, only productId's product (plus any defaults) is added.
        if(StringUtils.isNotEmpty(productId)){
            DynaBean productModel = productService.getProductById(productId);
            DynaBean tenantAndProduct = productService.getTenantAndProduct(productId,tenantId);
            setDictionary(diyDicInfos,productModel,tenantAndProduct);
        }else if(StringUtils.isNotEmpty(orderNo)){
            orderItems = billService.queryOrderItemsByNO(orderNo);
        }else if(StringUtils.isNotEmpty(orderId)){
            orderItems = billService.queryOrderItems(orderId);
        }
        // orderItems stays empty on the productId branch or when no source is given, so this loop
        // adds nothing then. A default product that also appears here produces a second entry.
        for (DynaBean orderItem:orderItems){
            productId = orderItem.getStr("JE_SAAS_CP_ID");
            DynaBean productModel = productService.getProductById(productId);
            DynaBean tenantAndProduct = productService.getTenantAndProduct(productId,tenantId);
            setDictionary(diyDicInfos,productModel,tenantAndProduct);
        }
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(diyDicInfos)), param.getRequest(), param.getResponse());
    }
}
