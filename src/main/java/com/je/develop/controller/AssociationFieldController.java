/*
 * Bulk-updates association field records through dynaBeanTemplate and then marks, in
 * JE_CORE_RESOURCECOLUMN, the function's columns named by the updated records' primary field codes
 * as lazily loaded. It replies with the number of records updated. The base class's doUpdateList
 * is not called; this override does the whole job itself.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.ArrayUtils;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/develop/associationField")
public class AssociationFieldController  extends AbstractDynaController {

    /**
     * Saves the edited association fields and marks their primary field columns
     * of the function as lazily loaded.
     *
     * @param param param
     */
    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        HttpServletResponse response = param.getResponse();
        DynaBean dynaBean = param.getDynaBean();
        String strData = param.getStrData();
        param.getTableCode();
        Set<String> codes = new HashSet<>();
        String funcId = request.getParameter("funcId");
        String assFieldId = "";
        // The returned beans drive both the column update and the count in the reply.
        List<DynaBean> updateList = dynaBeanTemplate.doUpdateList(dynaBean, strData);
        for(DynaBean updated : updateList){
            if(StringUtil.isNotEmpty(updated.getStr("ASSOCIATIONFIELD_PRIFIELDCODE"))){
                // Codes are escaped before entering the IN list, and the set drops duplicates.
                codes.add(StringUtil.escapeSql(updated.getStr("ASSOCIATIONFIELD_PRIFIELDCODE")));
            }
            // Only the last bean's id survives the loop; it is used solely as a non-empty check
            // below.
            assFieldId = updated.getStr("JE_CORE_ASSOCIATIONFIELD_ID");
        }
        // The column update is skipped when no updated record names a primary field code, or when
        // the last record has no id.
        if(codes.size()>0 && StringUtil.isNotEmpty(assFieldId)){
            String columnTableCode = "JE_CORE_RESOURCECOLUMN";
            // The funcId condition limits the change to columns of that one function.
            pcServiceTemplate.executeSql("UPDATE "+columnTableCode+
                    " SET RESOURCECOLUMN_LAZYLOAD='1' WHERE RESOURCECOLUMN_CODE IN ("+ StringUtil.buildArrayToString(ArrayUtils.getArray(codes))+") AND RESOURCECOLUMN_FUNCINFO_ID='"+StringUtil.escapeSql(funcId)+"'");
        }
        // The count is the number of beans returned by the bulk update, including when no column
        // was marked.
        toWrite(jsonBuilder.returnSuccessJson("\"" + updateList.size() + "条记录被更新!\""), request, response);
    }
}
