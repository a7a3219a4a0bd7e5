/*
 * Tests the product and company endpoints with two callers: admin requests build menus, roles and
 * products and install them, and tenant requests act as the company. The main test takes one
 * product through install, a menu grant and revoke for the company, a company dictionary, an
 * invoice, uninstall and clearing. After each menu change it compares the ids the company's
 * administrator sees after a fresh login. Other tests check that a menu still granted by another
 * installed product is kept, and cover the product menu list, the product listing and the product
 * permission tree. The helpers create menus, roles and granted products, and flatten the menu tree
 * into an id list in depth-first order.
 */
package com.je.saas.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.util.bean.DynaBean;
import com.je.saas.TenantTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The companies' job (/je/saas/saas, /je/saas/cpInfo, /je/saas/cpYhDic): a product sold with a role whose menus
 * are granted, installed for a company that was set up; the company's administrator then sees only the granted
 * menus, and the company's own grants, dictionaries, invoices and its clearing change what it has.
 */
public class SaasJobTest extends TenantTest {

    @Test
    public void companySetUpWithAProductSeesOnlyWhatWasGranted() throws Exception {
        // The company is already set up when the test starts: YH_INIT is 1 and it has exactly one
        // pay account.
        DynaBean tenant = serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId);
        assertEquals("1", tenant.getStr("YH_INIT"));
        assertEquals(1L, serviceTemplate.selectCount("JE_PAY_ACCOUNT", " AND JE_SAAS_YH_ID = ?", new Object[]{tenantId}));

        // A top-level module under ROOT, with two menus beneath it.
        String module = menu("ROOT", "T模块" + tenantPhone);
        String menu1 = menu(module, "T菜单一");
        String menu2 = menu(module, "T菜单二");
        // A SYS-rank role under ROOT, used below as both the product's role and its administrator
        // role.
        String baseRole = answer(admin("/je/rbac/role/doSave").param("tableCode", "JE_CORE_ROLE").param("ROLENAME", "T角色" + tenantPhone)
                .param("ROLETYPE", "ROLE").param("ROLERANK", "SYS").param("PARENT", "ROOT")).getJSONObject("obj").getString("ROLEID");
        // SY_STATUS 1 enables the product, and CP_MENU_ID lists all three menus.
        String productId = answer(admin("/je/saas/cpInfo/doSave").param("tableCode", "JE_SAAS_CP").param("funcCode", "JE_SAAS_CP")
                .param("CP_MC", "T产品").param("CP_DM", "T" + tenantPhone).param("SY_STATUS", "1").param("CP_ROLE_ID", baseRole)
                .param("CP_ADMINROLE_ID", baseRole).param("CP_MENU_ID", module + "," + menu1 + "," + menu2)).getJSONObject("obj").getString("JE_SAAS_CP_ID");
        // Saving the product creates a role of rank CP linked to it through CPID, and the grants
        // go to that role.
        String productRole = serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLERANK = 'CP' AND CPID = ?", new Object[]{productId}).getStr("ROLEID");
        // Each entry is parent#MENU#id. Only the module and menu one are granted, so menu two is
        // in the product's tree but not in the role's grants.
        answer(admin("/je/rbac/perm/doUpdatePerm").param("tableCode", "JE_CORE_ROLE").param("ROLEID", productRole).param("PARENT", "ROOT")
                .param("permType", "PERM_ROLE").param("addPermIds", module + "#MENU#" + module + "," + module + "#MENU#" + menu1).param("cpId", productId));
        // the product's menu tree holds all three menus
        assertTrue(body(admin("/je/saas/saas/loadCpPermTree").param("pkValue", productId).param("excludes", "")).contains(menu2));

        // After install the company sees just the module and menu one, in tree order.
        assertEquals("安装成功", answer(admin("/je/saas/saas/setUpCp").param("yhId", tenantId).param("cpId", productId)).getString("obj"));
        assertEquals(list(module, menu1), menus());

        // the company is granted menu two as well, then it is taken back
        answer(admin("/je/saas/saas/updateCpYhPerm").param("cpId", productId).param("yhId", tenantId).param("addPermIds", module + "#MENU#" + menu2));
        // Adding menu two for this company alone makes all three visible.
        assertEquals(list(module, menu1, menu2), menus());
        // Revoking takes the bare menu id, unlike the parent#MENU#id form used to add.
        answer(admin("/je/saas/saas/updateCpYhPerm").param("cpId", productId).param("yhId", tenantId).param("delPermIds", menu2));
        assertEquals(list(module, menu1), menus());

        // a dictionary of the company's own: granted, synchronised and taken back
        String cpyh = serviceTemplate.selectOne("JE_SAAS_CPYH", " AND JE_SAAS_CP_ID = ? AND JE_SAAS_YH_ID = ?", new Object[]{productId, tenantId}).getPkValue();
        String dicId = "TDIC" + tenantPhone;
        // One LIST dictionary with a single ROOT item whose id is the dictionary id plus R.
        answer(admin("/je/dd/dd/doSaveDic").param("dicStr", "[{\"JE_CORE_DICTIONARY_ID\":\"" + dicId + "\",\"DICTIONARY_DDCODE\":\"" + dicId
                + "\",\"DICTIONARY_DDNAME\":\"T\",\"DICTIONARY_DDTYPE\":\"LIST\"}]").param("strData", "[{\"JE_CORE_DICTIONARYITEM_ID\":\"" + dicId
                + "R\",\"DICTIONARYITEM_DICTIONARY_ID\":\"" + dicId + "\",\"DICTIONARYITEM_ITEMCODE\":\"ROOT\",\"SY_NODETYPE\":\"ROOT\",\"SY_PATH\":\"/" + dicId + "R\",\"SY_LAYER\":0}]"));
        // The dictionary is granted on the product–company link row cpyh found just above.
        assertEquals("字典已经授权!", answer(admin("/je/saas/saas/addYhDic").param("pkValue", cpyh).param("dicIds", dicId)).getString("obj"));
        answer(admin("/je/saas/cpYhDic/doSyncYhDic").param("cpId", productId).param("yhId", tenantId));
        // Syncing copies the dictionary's one item into the company's item table.
        assertEquals(1L, tenantDicItems());
        answer(admin("/je/saas/saas/delYhDic").param("pkValue", cpyh).param("dicIds", dicId));
        // Taking the grant back deletes the company's copied items.
        assertEquals(0L, tenantDicItems());

        // an invoice asked for once the company's invoice details are complete
        assertEquals(false, answer(tenant("/je/saas/saas/checkYhFpInfo")).getBooleanValue("success"));
        // Fills the company's seven invoice fields, which the check now passes on.
        answer(admin("/je/doUpdate").param("tableCode", "JE_SAAS_YH").param("JE_SAAS_YH_ID", tenantId).param("YH_FPTT", "T").param("YH_SWDJZH", "1")
                .param("YH_KHYXMC", "B").param("YH_JBKHZH", "2").param("YH_ZCCSDZ", "A").param("YH_ZCGDDH", "3").param("YH_FPYJDZ", "M"));
        assertEquals(true, answer(tenant("/je/saas/saas/checkYhFpInfo")).getBooleanValue("success"));
        // An invoice of amount 100 is requested with ids set to none.
        answer(tenant("/je/saas/saas/getInvoice").param("kpje", "100").param("ids", "none"));
        // The stored invoice carries the title T from the company record.
        assertEquals("T", serviceTemplate.selectOne("JE_SAAS_FPGL", " AND SY_ZHID = ?", new Object[]{tenantId}).getStr("YH_FPTT"));

        // uninstalled, the menus are gone; cleared, the company's users and departments are gone
        answer(admin("/je/saas/saas/uninstallCp").param("yhId", tenantId).param("cpId", productId));
        // Once the product is uninstalled the company sees no menus at all.
        assertEquals(new ArrayList<String>(), menus());
        assertEquals("客户清理成功!", answer(admin("/je/saas/saas/clearCompany").param("khIds", tenantId)).getString("obj"));
        // Clearing deletes every user whose ZHID is the company.
        assertEquals(0L, serviceTemplate.selectCount("JE_CORE_ENDUSER", " AND ZHID = ?", new Object[]{tenantId}));
        // YH_INIT returns to 0, so the company counts as not set up.
        assertEquals("0", serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId).getStr("YH_INIT"));
    }

    @Test
    public void menuGrantedByAnotherInstalledProductIsKeptWhenRemovedFromOne() throws Exception {
        String module = menu("ROOT", "T模块" + tenantPhone);
        String menu = menu(module, "T菜单");
        String role = role();
        // The same role, module and menu back two products, distinguished by their codes A and B.
        String product1 = productGranting(role, module, menu, "A");
        String product2 = productGranting(role, module, menu, "B");
        answer(admin("/je/saas/saas/setUpCp").param("yhId", tenantId).param("cpId", product1));
        answer(admin("/je/saas/saas/setUpCp").param("yhId", tenantId).param("cpId", product2));
        assertEquals(list(module, menu), menus());

        // Removing the menu from the first product's own permissions leaves it visible, since the
        // second installed product still grants it.
        answer(admin("/je/saas/saas/updateCpPerm").param("pkValue", product1).param("permType", "CP").param("delPermIds", menu));
        assertEquals(list(module, menu), menus());
    }

    @Test
    public void loadCpPermListsTheMenusOfAnEnabledProduct() throws Exception {
        String module = menu("ROOT", "T模块" + tenantPhone);
        String menu = menu(module, "T菜单");
        // Only an enabled product's menus are listed, and productGranting saves it with SY_STATUS
        // 1.
        productGranting(role(), module, menu, "C");
        assertTrue(body(admin("/je/saas/cpInfo/loadCpPerm").param("excludes", "")).contains(menu));
    }

    @Test
    public void cpAppLoadWithoutCpSqlListsTheProducts() throws Exception {
        // A product saved with only name and code: no status, role or menu.
        String productId = answer(admin("/je/saas/cpInfo/doSave").param("tableCode", "JE_SAAS_CP").param("funcCode", "JE_SAAS_CP")
                .param("CP_MC", "T产品").param("CP_DM", "TA" + tenantPhone)).getJSONObject("obj").getString("JE_SAAS_CP_ID");
        // whereSql pins the listing to this product, so the total is 1.
        assertEquals(1, answer(admin("/je/saas/cpApp/load").param("tableCode", "JE_SAAS_CP")
                .param("whereSql", " AND JE_SAAS_CP_ID='" + productId + "'")).getIntValue("totalCount"));
    }

    @Test
    public void theProductsPermissionTreeChecksTheMenusItHolds() throws Exception {
        String module = menu("ROOT", "T模块" + tenantPhone);
        String menu = menu(module, "T菜单");
        String productId = answer(admin("/je/saas/cpInfo/doSave").param("tableCode", "JE_SAAS_CP").param("funcCode", "JE_SAAS_CP")
                .param("CP_MC", "T产品").param("CP_DM", "TG" + tenantPhone)).getJSONObject("obj").getString("JE_SAAS_CP_ID");
        // The menu is added straight to the product's permissions without its module.
        answer(admin("/je/saas/saas/updateCpPerm").param("pkValue", productId).param("permType", "CP").param("addPermIds", menu));
        JSONArray nodes = JSON.parseArray(body(admin("/je/saas/saas/loadCpYhGhPermTree").param("cpId", productId)));
        for (int i = 0; i < nodes.size(); i++) {
            // Finds the module node among the top-level nodes; its first child must be the granted
            // menu and be checked.
            if (module.equals(nodes.getJSONObject(i).getString("id"))) {
                assertTrue(nodes.getJSONObject(i).getJSONArray("children").getJSONObject(0).getBooleanValue("checked"));
                return;
            }
        }
        // Reached only when no top-level node is the module, and the failure message shows the
        // whole tree.
        fail(nodes.toJSONString());
    }

    private String role() throws Exception {
        return answer(admin("/je/rbac/role/doSave").param("tableCode", "JE_CORE_ROLE").param("ROLENAME", "T角色" + tenantPhone)
                .param("ROLETYPE", "ROLE").param("ROLERANK", "SYS").param("PARENT", "ROOT")).getJSONObject("obj").getString("ROLEID");
    }

    /** an enabled product (saved as the product page does) on the base role, whose role is granted the module and the menu */
    private String productGranting(String baseRole, String module, String menu, String code) throws Exception {
        // The code letter keeps CP_DM distinct when one test creates several products.
        String productId = answer(admin("/je/saas/cpInfo/doSave").param("tableCode", "JE_SAAS_CP").param("funcCode", "JE_SAAS_CP")
                .param("CP_MC", "T产品").param("CP_DM", "T" + code + tenantPhone).param("SY_STATUS", "1").param("CP_ROLE_ID", baseRole)
                .param("CP_ADMINROLE_ID", baseRole).param("CP_MENU_ID", module + "," + menu)).getJSONObject("obj").getString("JE_SAAS_CP_ID");
        String productRole = serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLERANK = 'CP' AND CPID = ?", new Object[]{productId}).getStr("ROLEID");
        answer(admin("/je/rbac/perm/doUpdatePerm").param("tableCode", "JE_CORE_ROLE").param("ROLEID", productRole).param("PARENT", "ROOT")
                .param("permType", "PERM_ROLE").param("addPermIds", module + "#MENU#" + module + "," + module + "#MENU#" + menu).param("cpId", productId));
        return productId;
    }

    private String menu(String parent, String name) throws Exception {
        return answer(admin("/je/menu/menu/doSave").param("tableCode", "JE_CORE_MENU").param("MENU_MENUNAME", name).param("MENU_NODEINFOTYPE", "MENU")
                .param("SY_PARENT", parent)).getJSONObject("obj").getString("JE_CORE_MENU_ID");
    }

    /** the menus the company's administrator sees, from a fresh login */
    private List<String> menus() throws Exception {
        // A new token is taken so that grant changes made since the last login show in the menu
        // tree.
        tenantToken = login(tenantPhone);
        List<String> ids = new ArrayList<String>();
        collect(answer(tenant("/je/staticize/staticize/loadStaticize").param("type", "MENU").param("excludes", "")), ids);
        return ids;
    }

    /**
     * Adds each child's id before its descendants, so the order is depth-first, parent first. The
     * node passed in is not added itself, and a node without a children array ends the recursion.
     */
    private static void collect(JSONObject node, List<String> ids) {
        if (node.getJSONArray("children") == null) {
            return;
        }
        for (int i = 0; i < node.getJSONArray("children").size(); i++) {
            JSONObject child = node.getJSONArray("children").getJSONObject(i);
            ids.add(child.getString("id"));
            collect(child, ids);
        }
    }

    private long tenantDicItems() {
        // Counts the dictionary items copied into the company's table, keyed by SY_ZHID.
        return serviceTemplate.selectCount("JE_JTGS_DICTIONARYITEM", " AND SY_ZHID = ?", new Object[]{tenantId});
    }

    /**
     * Builds a new ArrayList, so equals compares it element by element with the list menus
     * returns.
     */
    private static List<String> list(String... ids) {
        List<String> list = new ArrayList<String>();
        for (String id : ids) {
            list.add(id);
        }
        return list;
    }
}
