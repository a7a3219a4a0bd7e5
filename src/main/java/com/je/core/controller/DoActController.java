/*
 * Supplies front-end model definitions and one fixed text resource. getModelFields builds field
 * models either from a function's resource columns or through pcDataService.buildModel.
 * loadMultiModels builds several models in one call and returns them in a single JSON object.
 * loadTx returns the remark of one fixed table-column row.
 */
package com.je.core.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.entity.extjs.Model;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/doAct/doAct")
public class DoActController extends AbstractDynaController {

    /**
     * A static logger that hides the inherited instance logger within this class.
     */
    private static Logger logger = LoggerFactory.getLogger(DoActController.class);

    @RequestMapping(value = "/getModelFields", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void getModelFields(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String modelName = param.getModelName();
        Boolean doTree = param.getDoTree();
        String tableName = request.getParameter("tableName");
        String type = request.getParameter("type");
        String strData;
        // For these three types, the models come from the JE_CORE_RESOURCECOLUMN rows of the given
        // funcId whose SY_FLAG is '1'. Each row becomes a Model of its code and
        // RESOURCEFIELD_SYSMODE value, and the list is serialized as a JSON array.
        if ("procedure".equals(type) || "sql".equals(type) || "iditprocedure".equals(type)) {
            String funcId = request.getParameter("funcId");
            String escapedFuncId = StringUtil.escapeSql(funcId);
            List<DynaBean> columns = serviceTemplate.selectList("JE_CORE_RESOURCECOLUMN", " AND RESOURCECOLUMN_FUNCINFO_ID='" + escapedFuncId
                    + "' AND SY_FLAG='1'");
            List<Model> models = new ArrayList<>();
            for (DynaBean column : columns) {
                String code = column.getStr("RESOURCECOLUMN_CODE");
                String columnType = column.getStr("RESOURCEFIELD_SYSMODE");
                Model model = new Model(code, columnType);
                models.add(model);
            }
            JSONArray ja = JSONArray.fromObject(models);
            strData = ja.toString();
        } else if ("iditprocedure".equals(type)) {
            String funcId = request.getParameter("funcId");
            DynaBean funcInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", funcId, "JE_CORE_FUNCINFO_ID,FUNCINFO_PKNAME");
            List<Model> models = new ArrayList<>();
            models.add(new Model(funcInfo.getStr("FUNCINFO_PKNAME"), "string"));
            JSONArray ja = JSONArray.fromObject(models);
            strData = ja.toString();
        } else {
            // Any other type, including a missing one, builds the model for tableName through
            // pcDataService.
            strData = pcDataService.buildModel(tableName, modelName, doTree, param.getExcludes());
        }
        // strData is written as it is, without a success wrapper.
        toWrite(strData, param.getRequest(), param.getResponse());
    }

    /**
     * strData must be a JSON array of objects that each carry tableName, modelName and doTree;
     * json-lib's getString and getBoolean throw when a key is absent.
     */
    @RequestMapping(value = "/loadMultiModels", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadMultiModels(MethodArgument param) {
        String strData = param.getStrData();
        JSONArray arrays = JSONArray.fromObject(strData);
        JSONObject returnObj = new JSONObject();
        for (Integer i = 0; i < arrays.size(); i++) {
            JSONObject obj = arrays.getJSONObject(i);
            String tableName = obj.getString("tableName");
            String modelName = obj.getString("modelName");
            Boolean doTree = obj.getBoolean("doTree");
            String modelStr = pcDataService.buildModel(tableName, modelName, doTree, param.getExcludes());
            // Empty model strings are skipped. A table name gives the key dynabean.<table>, with
            // _tree appended when doTree is set, for example dynabean.JE_CORE_FUNCINFO_tree. An
            // empty table name falls back to modelName, and a repeated key keeps the last model
            // built.
            if (StringUtil.isNotEmpty(modelStr)) {
                if (StringUtil.isNotEmpty(tableName)) {
                    if (doTree) {
                        returnObj.put("dynabean." + tableName + "_tree", modelStr);
                    } else {
                        returnObj.put("dynabean." + tableName, modelStr);
                    }
                } else {
                    returnObj.put(modelName, modelStr);
                }
            }
        }
        toWrite(returnObj.toString(), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/loadTx", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public void loadTx(MethodArgument param) {
        // Looks up one table-column row by a fixed id. A missing row produces a failure JSON;
        // otherwise the row's TABLECOLUMN_REMARK is sent as the success data.
        DynaBean txBean = serviceTemplate.selectOne("JE_CORE_TABLECOLUMN",
                " AND JE_CORE_TABLECOLUMN_ID='319fd71e-b5fe-4752-ad43-bf07423613fb'");
        if (txBean == null) {
            toWrite(jsonBuilder.returnFailureJson("\"找不到相关资源！\""), param.getRequest(), param.getResponse());
            return;
        }
        toWrite(jsonBuilder.returnSuccessJson(txBean.getStr("TABLECOLUMN_REMARK")), param.getRequest(), param.getResponse());
    }
}
