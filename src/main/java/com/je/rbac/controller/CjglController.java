/*
 * Spring MVC endpoints under /je/rbac/cjgl that manage JE_CORE_YWCJ business scenarios and the
 * tree of JE_CORE_JDGSINFO nodes of type SHOW attached to each scenario. Saving a scenario also
 * inserts its root SHOW node, updating renames that root, and removing deletes the root's subtree
 * before the inherited removal runs. paste clones a scenario and its SHOW nodes under fresh ids,
 * then rewrites their parent and path columns. doAddNode imports department tree nodes under a
 * chosen SHOW node, and eachJtgsParent links the rest to each other; gsMove and saveNode edit
 * single nodes. Removal, paste and move all rely on SY_PATH holding every ancestor id joined by
 * "/", matched with LIKE or rewritten with REPLACE.
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = { "/je/rbac/cjgl" })
public class CjglController extends AbstractDynaController {

    // Saves a scenario with YWCJ_TYPE forced to OTHER and YWCJ_BASEID to SYSTEM, then inserts
    // exactly one root SHOW node for it, and answers with the saved scenario, not the node.
    @RequestMapping(value = { "/doSave" }, method = RequestMethod.POST)
    @ResponseBody
    @Override
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String codeGenFieldInfo = param.getCodeGenFieldInfo();
        String batchFilesFields = param.getBatchFilesFields();
        String funcCode = param.getFuncCode();
        HttpServletRequest request = param.getRequest();

        //标准模板逻辑,保存添加用户id,用户名称,系统时间等基本信息
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // Code generation runs only when the request describes code fields; with an empty value
        // the bean's code fields stay as sent.
        if (StringUtil.isNotEmpty(codeGenFieldInfo)) {
            dynaBeanTemplate.buildCode(codeGenFieldInfo, dynaBean);
        }

        //自定义附件逻辑！！！上传附件标准的写法
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            // The fourth argument is true here and false in doUpdate, the only difference between
            // the two attachment calls.
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, true, request);
        }

        //业务自采的类型为其他
        dynaBean.set("YWCJ_TYPE", "OTHER");
        //业务自采的基础id为SYSTEM
        dynaBean.set("YWCJ_BASEID", "SYSTEM");

        // The root node reads JE_CORE_YWCJ_ID, YWCJ_MC and YWCJ_BM from the returned bean, so it
        // must be built after this save has assigned the key.
        DynaBean inserted = dynaBeanTemplate.doSave(dynaBean);

        // One uuid serves as the node's key and as the only segment of its path, e.g. "/<uuid>",
        // so every descendant path begins with this id.
        String childUuid = JEUUID.uuid();
        DynaBean bean = new DynaBean("JE_CORE_JDGSINFO", true);
        bean.set("JE_CORE_YWCJ_ID", inserted.getStr("JE_CORE_YWCJ_ID"));
        bean.set("SY_NODETYPE", "ROOT");
        // Layer 0 and a null parent mark the root; nodes added under it in doAddNode get the
        // parent's layer plus one.
        bean.set("SY_LAYER", 0);
        bean.set("JDGSINFO_TYPE_CODE", "SHOW");
        bean.set("JDGSINFO_TYPE_NAME", "业务展示");
        bean.set("JDGSINFO_GSMC",inserted.getStr("YWCJ_MC"));
        bean.set("JDGSINFO_GSDM", inserted.getStr("YWCJ_BM"));
        bean.set("SY_PARENT", null);
        bean.set("SY_PATH", "/" + childUuid);
        bean.set("SY_ORDERINDEX", 1);
        // preFillUp pads "1" to "000001"; child nodes append another "000001" to their parent's
        // value, so the order string grows six characters per level.
        bean.set("SY_TREEORDERINDEX", StringUtil.preFillUp("1", 6, '0'));
        bean.set("JE_CORE_JDGSINFO_ID", childUuid);
        serviceTemplate.buildModelCreateInfo(bean);
        serviceTemplate.insert(bean);

        // The JSON holds the scenario row; the root node's id is not returned.
        String strData = jsonBuilder.toJson(inserted);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    // Updates a scenario and keeps its root SHOW node's name in step with the scenario name.
    @RequestMapping(value = { "/doUpdate" }, method = RequestMethod.POST)
    @ResponseBody
    @Override
    public void doUpdate(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String batchFilesFields = param.getBatchFilesFields();
        String funcCode = param.getFuncCode();
        HttpServletRequest request = param.getRequest();
        String tableCode = param.getTableCode();

        //标准的模板逻辑，保存将用户id、用户名称和系统时间等信息保存到model中
        serviceTemplate.buildModelModifyInfo(dynaBean);

        //下面是自定义逻辑，客户附件的写法！！！
        if (StringUtil.isNotEmpty(batchFilesFields)) {
            dynaBeanTemplate.doSaveBatchFiles(dynaBean, batchFilesFields, funcCode, false, request);
        }

        //标准的修改模板逻辑，就是执行修改sql
        DynaBean updated = serviceTemplate.update(dynaBean);

        // Only the ROOT node of type SHOW for this scenario is renamed; child nodes keep the
        // department names they were created with.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_JDGSINFO SET JDGSINFO_GSMC='"+ StringUtil.escapeSql(updated.getStr("YWCJ_MC"))+"' WHERE JE_CORE_YWCJ_ID='"+ StringUtil.escapeSql(updated.getStr("JE_CORE_YWCJ_ID"))+"' AND SY_NODETYPE='ROOT' AND JDGSINFO_TYPE_CODE='SHOW'");

        //处理富文本相关逻辑，接口返回将不显示富文本编辑器的内容
        if (StringUtil.isNotEmpty(request.getParameter("uploadableFields"))) {
            // When uploadableFields is sent the row is re-read by key from the request's table,
            // and each name in the comma-separated ckeditorFields, e.g. "A,B", is dropped from the
            // returned bean only, leaving the stored row intact.
            updated = serviceTemplate.selectOneByPk(tableCode, updated.getPkValue());
            String ckeditorFields = request.getParameter("ckeditorFields");
            if (StringUtil.isNotEmpty(ckeditorFields)) {
                for (String f : ckeditorFields.split(",")) {
                    updated.remove(f);
                }
            }
        }

        //JE系统提供了非常方便的工具类将bean对象数据转为json
        String strData = jsonBuilder.toJson(updated);
        //向前端页面返回json字符串，JE系统提供了非常方便的工具类
        //returnSuccessJson为自己组装标准的json字符串返回，toWrite为写json
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }


    /**
     * 删除业务场景及其业务展示节点
     *
     * @param param
     */
    @RequestMapping(value = { "/doRemove" }, method = RequestMethod.POST)
    @ResponseBody
    @Override
    public void doRemove(MethodArgument param) {
        // The whole ids string is used as one scenario id in the lookup below.
        String ids = param.getIds();
        if(StringUtil.isNotEmpty(ids )){
            // Compared with =, so a root node is found only when ids holds a single id; otherwise
            // only the inherited removal runs.
            DynaBean jtgs = serviceTemplate.selectOne("JE_CORE_JDGSINFO"," AND JE_CORE_YWCJ_ID='"+ StringUtil.escapeSql(ids)+"' AND SY_NODETYPE='ROOT' AND JDGSINFO_TYPE_CODE='SHOW'");
            if(jtgs != null){
                // Every descendant's SY_PATH contains the root's id, so this LIKE deletes the root
                // together with its whole SHOW subtree.
                pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JDGSINFO WHERE SY_PATH LIKE '%"+jtgs.getStr("JE_CORE_JDGSINFO_ID")+"%' AND JDGSINFO_TYPE_CODE='SHOW'");
            }
        }
        // The scenario rows are removed last, whether or not a root node was found.
        super.doRemove(param);
    }


    // Clones the scenario given by ids as a sibling of the original, with code and name suffixed
    // "_copy" (e.g. "A1" becomes "A1_copy"), and clones its SHOW nodes under new ids.
    @RequestMapping(value = { "/paste" }, method = RequestMethod.POST)
    @ResponseBody
    public void paste(MethodArgument param) {
        String ids = param.getIds();
        DynaBean cjgl = serviceTemplate.selectOneByPk("JE_CORE_YWCJ",ids);
        String uuid = JEUUID.uuid();
        DynaBean bean = new DynaBean("JE_CORE_YWCJ", false);
        bean.set("$PK_CODE$", "JE_CORE_YWCJ_ID");
        //系统编码
        bean.set("YWCJ_BM", cjgl.getStr("YWCJ_BM")+"_copy");
        //系统名称
        bean.set("YWCJ_MC", cjgl.getStr("YWCJ_MC")+"_copy");
        //系统类型编码
        bean.set("YWCJ_YECJTYPE_CODE", cjgl.getStr("YWCJ_YECJTYPE_CODE"));
        //系统类型名称
        bean.set("YWCJ_YECJTYPE_NAME", cjgl.getStr("YWCJ_YECJTYPE_NAME"));
        //系统来源
        bean.set("YWCJ_TYPE", cjgl.getStr("YWCJ_TYPE"));
        //平台基础id
        bean.set("YWCJ_BASEID", "SYSTEM");

        //树形数据结构
        bean.set("SY_PARENT", cjgl.getStr("SY_PARENT"));
        bean.set("SY_NODETYPE", cjgl.getStr("SY_NODETYPE"));
        bean.set("SY_PARENTPATH", cjgl.getStr("SY_PARENTPATH"));
        bean.set("SY_LAYER", cjgl.getStr("SY_LAYER"));
        // The copy keeps the original's parent, parent path, layer and order index; its path is
        // the parent path plus its own id, e.g. "/p" gives "/p/<uuid>".
        bean.set("SY_PATH", cjgl.getStr("SY_PARENTPATH") + "/" + uuid);
        bean.set("JE_CORE_YWCJ_ID", uuid);
        bean.set("SY_TREEORDERINDEX",cjgl.getStr("SY_TREEORDERINDEX"));
        serviceTemplate.buildModelCreateInfo(bean);
        bean = serviceTemplate.insert(bean);

        // Maps each original node id to the id of its clone, filled in by the loop and consumed by
        // the REPLACE statements.
        Map<String, String> idInfos = new HashMap<>();
        //复制原业务场景下业务展示的记录
        List<DynaBean> oldGs = serviceTemplate.selectList("JE_CORE_JDGSINFO"," AND JE_CORE_YWCJ_ID='"+ cjgl.getStr("JE_CORE_YWCJ_ID")+"' AND JDGSINFO_TYPE_CODE='SHOW' ORDER BY SY_LAYER");
        // The fetched bean itself is changed and inserted as a new row, so the original rows are
        // not modified here.
        for(DynaBean gs : oldGs){
            String gsUuid = JEUUID.uuid();
            idInfos.put(gs.getStr("JE_CORE_JDGSINFO_ID"),gsUuid);
            gs.set("JE_CORE_YWCJ_ID",uuid);
            gs.set("JE_CORE_JDGSINFO_ID",gsUuid);
            serviceTemplate.buildModelCreateInfo(gs);
            serviceTemplate.insert(gs);
        }

        // Each statement swaps one old id for its new id in the copy's three tree columns, scoped
        // to the copy's scenario so the original tree is untouched; e.g. path "/a/b" with a→x and
        // b→y becomes "/x/y" after both statements run.
        for(String key : idInfos.keySet()){
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_JDGSINFO SET SY_PARENT=REPLACE(SY_PARENT,'"+key+"','"+idInfos.get(key)+"')," +
                                         "SY_PATH=replace(SY_PATH,'"+key+"','"+idInfos.get(key)+"')," +
                                         "SY_PARENTPATH=replace(SY_PARENTPATH,'"+key+"','"+idInfos.get(key)+"') " +
                                         "WHERE JE_CORE_YWCJ_ID='"+bean.getStr("JE_CORE_YWCJ_ID")+"' AND JDGSINFO_TYPE_CODE='SHOW'");
        }

        // The response carries the new scenario row, not the cloned nodes.
        String strData = jsonBuilder.toJson(bean);
        //向前端页面返回json字符串，JE系统提供了非常方便的工具类
        //returnSuccessJson为自己组装标准的json字符串返回，toWrite为写json
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    // Adds departments under the SHOW node parentId for scenario ywcjId, starting from department
    // rootId, and answers with the SHOW tree rooted at the node created for rootId.
    @RequestMapping(value = { "/doAddNode" }, method = RequestMethod.POST)
    @ResponseBody
    public void doAddNode(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String rootId = param.getRootId();
        BeanUtils beanUtils = BeanUtils.getInstance();

        String parentId = request.getParameter("parentId");
        String ywcjId = request.getParameter("ywcjId");
        String cascade = request.getParameter("cascade");
        DynaBean parent = serviceTemplate.selectOneByPk("JE_CORE_JDGSINFO",parentId);
        String deptTableCode = "JE_CORE_DEPARTMENT";
        JSONTreeNode deptTemplate = beanUtils.getTreeTemplate(deptTableCode);
        String deptWhereSql = "";
        // With cascade "1" the whole department subtree under rootId is taken; any other value, or
        // none, narrows the query to the rootId department alone.
        if(!"1".equals(cascade)){
            deptWhereSql = " AND DEPTID='"+ StringUtil.escapeSql(rootId)+"' ";
        }
        QueryInfo deptQueryInfo = new QueryInfo();
        // The NOT IN subquery skips departments already linked to this scenario, so a department
        // is never added twice to one scenario.
        deptQueryInfo.setWhereSql(" AND DEPTID NOT IN (SELECT JDGSINFO_GSID FROM JE_CORE_JDGSINFO WHERE JDGSINFO_TYPE_CODE='SHOW' AND JE_CORE_YWCJ_ID='"+StringUtil.escapeSql(ywcjId)+"') "+deptWhereSql);
        // Ordered by LAYER so shallower departments come first in the list.
        deptQueryInfo.setOrderSql(" ORDER BY LAYER ASC");
        List<JSONTreeNode> deptTreeNodeList = pcServiceTemplate.getJsonTreeNodeList(rootId, deptTableCode, deptTemplate, deptQueryInfo);

        // Stays empty unless a returned department's id equals rootId, i.e. the root department
        // was not already linked.
        String gsRootId = "";
        List<DynaBean> inserts = new ArrayList<>();
        for(JSONTreeNode dept : deptTreeNodeList) {
            String childUuid = JEUUID.uuid();
            DynaBean jtgsInfo = new DynaBean("JE_CORE_JDGSINFO", false);
            jtgsInfo.set("$PK_CODE$", "JE_CORE_JDGSINFO_ID");

            jtgsInfo.set("JE_CORE_YWCJ_ID",ywcjId);
            jtgsInfo.set("SY_NODETYPE", "GENERAL");
            jtgsInfo.set("JDGSINFO_GSMC", dept.getText());
            jtgsInfo.set("JDGSINFO_GSDM", dept.getCode());
            jtgsInfo.set("JDGSINFO_GSID", dept.getId());
            jtgsInfo.set("JDGSINFO_TYPE_CODE","SHOW");
            jtgsInfo.set("JDGSINFO_TYPE_NAME","业务展示");
            jtgsInfo.set("SY_NODETYPE",dept.getNodeType());
            jtgsInfo.set("JE_CORE_JDGSINFO_ID", childUuid);
            jtgsInfo.set("SY_JTGSMC", dept.getBean().get("JTGSMC"));
            jtgsInfo.set("SY_JTGSID", dept.getBean().get("JTGSID"));
            // The rootId department hangs directly under the chosen node; e.g. a parent with layer
            // 0, path "/r" and order "000001" gives layer 1, path "/r/<id>" and order
            // "000001000001".
            if (rootId.equals(dept.getId())) {
                //当树的根节点和右边选择的节点相同时,以右边的节点作为主要的数据
                jtgsInfo.set("SY_LAYER", parent.getInt("SY_LAYER", 0) + 1);
                jtgsInfo.set("SY_PARENT", parentId);
                jtgsInfo.set("SY_PATH", parent.getStr("SY_PATH") + "/" + childUuid);
                jtgsInfo.set("SY_ORDERINDEX", dept.getOrderIndex());
                jtgsInfo.set("SY_TREEORDERINDEX", parent.getStr("SY_TREEORDERINDEX") + "000001");
                serviceTemplate.buildModelCreateInfo(jtgsInfo);
                jtgsInfo = serviceTemplate.insert(jtgsInfo);
                gsRootId = childUuid;
            }else{
                // SY_PARENT temporarily holds the parent department's id and SY_PATH stays empty;
                // eachJtgsParent later replaces both with node values.
                jtgsInfo.set("SY_PARENT", dept.getParent());
                jtgsInfo.set("SY_PATH", "");
                jtgsInfo.set("SY_ORDERINDEX", dept.getOrderIndex());
                serviceTemplate.buildModelCreateInfo(jtgsInfo);
                jtgsInfo = serviceTemplate.insert(jtgsInfo);
                inserts.add(jtgsInfo);
            }
        }

        // Links every node inserted above, except the rootId one, to its parent SHOW node.
        eachJtgsParent(inserts);
        String tableCode="JE_CORE_JDGSINFO";
        JSONTreeNode template = beanUtils.getTreeTemplate(tableCode);
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(" AND JDGSINFO_TYPE_CODE='SHOW' ");
        queryInfo.setOrderSql("");
        // Reloads the SHOW nodes below gsRootId and assembles them into one tree whose nodes are
        // written with a checked field.
        List<JSONTreeNode> jsonTreeNodeList = pcServiceTemplate.getJsonTreeNodeList(gsRootId, tableCode, template, queryInfo);
        JSONTreeNode rootNode = pcServiceTemplate.buildJSONNewTree(jsonTreeNodeList, gsRootId);

        toWrite(jsonAssist.buildModelJson(rootNode, "checked".split(",")), param.getRequest(), param.getResponse());
    }

    // For each bean whose SY_PATH is still empty it looks up the SHOW node of the same scenario
    // whose JDGSINFO_GSID equals the bean's SY_PARENT department id and, when found, copies
    // layer+1, node id, path, parent path and order index from it and saves. Resolved beans get a
    // path in memory, so later passes skip them. If a pass leaves some unresolved but resolved at
    // least one, the whole list is passed again, so a child listed before its parent is linked
    // later; a pass that resolves none ends the recursion. Returns true when this call's own pass
    // left no empty path.
    private Boolean eachJtgsParent(List<DynaBean> lists){
        Boolean flag = true;
        Boolean found = false;
        for(DynaBean jtgsInfo : lists){
            if(StringUtil.isEmpty(jtgsInfo.getStr("SY_PATH"))){
                DynaBean parentNode = serviceTemplate.selectOne("JE_CORE_JDGSINFO"," AND JDGSINFO_GSID='"+ jtgsInfo.getStr("SY_PARENT")+"' AND JDGSINFO_TYPE_CODE='SHOW' AND JE_CORE_YWCJ_ID='"+jtgsInfo.getStr("JE_CORE_YWCJ_ID")+"'");
                if(parentNode != null){
                    jtgsInfo.set("SY_LAYER", parentNode.getInt("SY_LAYER", 0) + 1);
                    jtgsInfo.set("SY_PARENT", parentNode.getStr("JE_CORE_JDGSINFO_ID"));
                    jtgsInfo.set("SY_PATH", parentNode.getStr("SY_PATH") + "/" + jtgsInfo.getStr("JE_CORE_JDGSINFO_ID"));
                    jtgsInfo.set("SY_TREEORDERINDEX", parentNode.getStr("SY_TREEORDERINDEX") + "000001");
                    jtgsInfo.set("SY_PARENTPATH", parentNode.getStr("SY_PATH"));
                    serviceTemplate.update(jtgsInfo);
                    found = true;
                }else{
                    flag = false;
                }
            }
        }
        if(!flag && found){
            eachJtgsParent(lists);
        }
        return flag;
    }

    // Moves a SHOW node under the parent sent in the form, whose SY_PATH arrives as dynaBean's
    // SY_PATH, then rewrites the paths of the node's descendants.
    @RequestMapping(value = { "/gsMove" }, method = RequestMethod.POST)
    @ResponseBody
    public void gsMove(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        DynaBean menu = serviceTemplate.selectOneByPk("JE_CORE_JDGSINFO", dynaBean.getStr("JE_CORE_JDGSINFO_ID"));
        String newParentId = dynaBean.getStr("SY_PARENT");
        String oldParentId = menu.getStr("SY_PARENT");
        // The old path is captured before it is overwritten below, because the bulk REPLACE needs
        // it.
        String oldPath = menu.getStr("SY_PATH");
        menu.set("SY_PARENTPATH", dynaBean.getStr("SY_PATH"));
        menu.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + dynaBean.getStr("JE_CORE_JDGSINFO_ID"));
        menu.set("SY_PARENT", newParentId);
        menu.set("$TABLE_CODE$", "JE_CORE_JDGSINFO");
        // Swaps the old path for the new one in every other row containing it; e.g. old "/r/a/n"
        // with new parent "/r/b": child "/r/a/n/c" becomes "/r/b/n/c". The node itself is excluded
        // and saved by the update after this.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_JDGSINFO SET SY_PATH=REPLACE(SY_PATH,'"+StringUtil.escapeSql(oldPath)+"','"+StringUtil.escapeSql(menu.getStr("SY_PATH"))+"')," +
                "SY_PARENTPATH=REPLACE(SY_PARENTPATH,'"+StringUtil.escapeSql(oldPath)+"','"+StringUtil.escapeSql(menu.getStr("SY_PATH"))+"') " +
                "WHERE SY_PATH LIKE '%"+StringUtil.escapeSql(oldPath)+"%' AND JE_CORE_JDGSINFO_ID!='"+StringUtil.escapeSql(dynaBean.getStr("JE_CORE_JDGSINFO_ID"))+"'");
        DynaBean updated = serviceTemplate.update(menu);
        // The old and the new parent ids are both passed, so each side of the move is refreshed.
        serviceTemplate.updateTreePanent4NodeType("JE_CORE_JDGSINFO", oldParentId);
        serviceTemplate.updateTreePanent4NodeType("JE_CORE_JDGSINFO", newParentId);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(updated)), param.getRequest(), param.getResponse());
    }

    // Writes JTGSMC, JTGSID and GSBMID onto the department DEPTID, then copies the department name
    // and these group values onto the node named by the JE_CORE_JDGSINFO_ID parameter.
    @RequestMapping(value = { "/saveNode" }, method = RequestMethod.POST)
    @ResponseBody
    public void saveNode(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();

        DynaBean dept = serviceTemplate.selectOneByPk("JE_CORE_DEPARTMENT", dynaBean.getStr("DEPTID"));
        DynaBean gsInfo = serviceTemplate.selectOneByPk("JE_CORE_JDGSINFO",request.getParameter("JE_CORE_JDGSINFO_ID"));

        dept.set("JTGSMC",dynaBean.getStr("JTGSMC"));
        dept.set("JTGSID",dynaBean.getStr("JTGSID"));
        dept.set("GSBMID",dynaBean.getStr("GSBMID"));
        serviceTemplate.update(dept);

        gsInfo.set("JDGSINFO_GSMC",dynaBean.getStr("DEPTNAME"));
        gsInfo.set("SY_JTGSMC",dynaBean.getStr("JTGSMC"));
        gsInfo.set("SY_JTGSID",dynaBean.getStr("JTGSID"));
        // The form's JDGSINFO_TYPE_CODE is stored in JDGSINFO_YECJTYPE_CODE; the node's own type
        // code stays SHOW.
        gsInfo.set("JDGSINFO_YECJTYPE_CODE",dynaBean.getStr("JDGSINFO_TYPE_CODE"));
        gsInfo.set("JDGSINFO_JGGS_NAME",dynaBean.getStr("JTJGGSNAME"));
        gsInfo.set("JDGSINFO_JGGS_ID",dynaBean.getStr("JTJGGSID"));
        gsInfo.set("SY_NODETYPE",request.getParameter("SY_NODETYPE"));
        gsInfo = serviceTemplate.update(gsInfo);

        String strData = jsonBuilder.toJson(gsInfo);
        //向前端页面返回json字符串，JE系统提供了非常方便的工具类
        //returnSuccessJson为自己组装标准的json字符串返回，toWrite为写json
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    // Deletes every SHOW node of each scenario in the comma-separated ids, then removes the rows
    // through the inherited removal.
    @RequestMapping(value = { "/removeNode" }, method = RequestMethod.POST)
    @ResponseBody
    public void removeNode(MethodArgument param) {
        String ids = param.getIds();
        if(StringUtil.isNotEmpty(ids)){
            pcServiceTemplate.executeSql("DELETE FROM JE_CORE_JDGSINFO WHERE JDGSINFO_TYPE_CODE='SHOW' AND JE_CORE_YWCJ_ID IN ("+StringUtil.buildArrayToString(ids.split(","))+")");
        }
        super.doRemove(param);
    }

    // Creates a CUSTOM dictionary served by departmentManager.getCjglTree, limited to the scenario
    // in cjglId and ordered by the DEPTDICTYPE parameter.
    @RequestMapping(value = { "/saveDicNode" }, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void saveDicNode(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        String ddCode = dynaBean.getStr("DICTIONARY_DDCODE");
        // A count above zero means the dictionary code is taken; the failure JSON is written and
        // nothing is inserted.
        Long count = serviceTemplate.selectCount("JE_CORE_DICTIONARY"," AND DICTIONARY_DDCODE='"+StringUtil.escapeSql(ddCode)+"'");
        if(count>0){
            toWrite(jsonBuilder.returnFailureJson("\"字典编码重复!\""), param.getRequest(), param.getResponse());
            // Without this return the duplicate would still be inserted after the failure
            // response.
            return;
        }
        dynaBean.set("DICTIONARY_CLASS","departmentManager");
        dynaBean.set("DICTIONARY_METHOD","getCjglTree");
        dynaBean.set("DICTIONARY_DDTYPE","CUSTOM");
        dynaBean.set("DICTIONARY_WHERESQL"," AND JE_CORE_YWCJ_ID='"+request.getParameter("cjglId")+"'");
        dynaBean.set("DICTIONARY_ORDERSQL",request.getParameter("DEPTDICTYPE"));
        serviceTemplate.buildModelCreateInfo(dynaBean);
        DynaBean dic = serviceTemplate.insert(dynaBean);
        // Runs on the inserted row, so it sees the key the insert assigned.
        dynaBeanTemplate.doChildrenTree(dic,"JE_CORE_DICTIONARY");

        String strData = jsonBuilder.toJson(dic);
        toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

}
