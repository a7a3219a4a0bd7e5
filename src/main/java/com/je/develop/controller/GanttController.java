/*
 * Loads the task tree of a Gantt model as JSON and creates the model's root task the first time
 * the model is loaded. A root row in JE_GANTT_TASK is looked up by TASK_MODELID and
 * SY_NODETYPE='ROOT'. If it is missing, one is inserted with layer 0, path '/' plus its id, and
 * order index 1. The tree is then loaded from that root, restricted to the model, and optionally
 * cut down to one page before it is written out with its total count and root id.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.QueryInfo;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/develop/gantt")
public class GanttController extends AbstractDynaController {

    @Override
    @RequestMapping(value = "/loadGridTree", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadGridTree(MethodArgument arguments) {
        HttpServletRequest request = arguments.getRequest();
        HttpServletResponse response = arguments.getResponse();
        DynaBean dynaBean = arguments.getDynaBean();
        String whereSql = arguments.getWhereSql();
        String excludes = arguments.getExcludes();
        String orderSql = arguments.getOrderSql();
        String checked = arguments.getChecked();
        String node = arguments.getNode();
        String rootId = arguments.getRootId();
        int start = arguments.getStart();
        int limit = arguments.getLimit();
        //获取模型ID
        String modelId = request.getParameter("modelId");
        //如果没有根节点则添加根节点
        DynaBean rootBean =  serviceTemplate.selectOne("JE_GANTT_TASK", " AND TASK_MODELID='"+StringUtil.escapeSql(modelId)+"' AND SY_NODETYPE='"+"ROOT"+"'");
        if(rootBean==null){
            String childUuid = JEUUID.uuid();
            DynaBean bean = new DynaBean("JE_GANTT_TASK",true);
            bean.set("JE_GANTT_TASK_ID",childUuid);
            bean.set("TASK_MODELID",modelId);
            bean.set("SY_NODETYPE","ROOT");
            bean.set("SY_LAYER",0);
            bean.set("SY_PARENT",null);
            bean.set("SY_PATH","/"+childUuid);
            bean.set("SY_ORDERINDEX",1);
            // Left-padding '1' with zeros to six characters gives '000001' as the tree order
            // index.
            bean.set("SY_TREEORDERINDEX", StringUtil.preFillUp("1",6,'0'));
            // Also writes the id under the field named by the bean's $PK_CODE$ entry, so the key
            // is set whatever the table's primary key field is called.
            bean.set(bean.getStr("$PK_CODE$"),childUuid);
            serviceTemplate.buildModelCreateInfo(bean);
            serviceTemplate.insert(bean);
            rootId = childUuid;
        }else{
            rootId = rootBean.getStr("JE_GANTT_TASK_ID");
        }
        // Replaces any incoming where clause entirely, so only tasks of this model are loaded.
        whereSql=" AND TASK_MODELID='"+StringUtil.escapeSql(modelId)+"'";
        if (StringUtils.isEmpty(node)) {
            node = "ROOT";
        }
        // rootId is assigned in both branches above, so the found or created root normally
        // overrides the incoming node; 'ROOT' is used only when both are empty.
        if(StringUtils.isNotEmpty(rootId)){
            node = rootId;
        }
        String tableCode = dynaBean.getStr("$TABLE_CODE$");
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(whereSql);
        queryInfo.setOrderSql(orderSql);
        List<HashMap> records = serviceTemplate.loadTree(node, tableCode,
                excludes, jsonAssist.yesOrNo2boolean(checked), queryInfo);
        JSONObject returnObj = new JSONObject();
        // A limit of -1 returns every record; otherwise both bounds are clamped: with 25 records,
        // start 20 and limit 10 give the range 20..25, while start 30 is pulled down to 25 and
        // gives an empty page.
        if (limit != -1) {// 判断是否使用分页
            Integer endIndex = start + limit;
            if (endIndex >= records.size()) {
                endIndex = records.size();
            }
            if (start > endIndex) {
                start = endIndex;
            }
            List<HashMap> datas = records.subList(start, endIndex);
            returnObj.put("children", datas);
        } else {
            returnObj.put("children", records);
        }
        // The total is the full record count, not the size of the returned page.
        returnObj.put("totalCount", records.size());
        returnObj.put("rootId",rootId);
        toWrite(returnObj.toString(), request, response);
    }

}
