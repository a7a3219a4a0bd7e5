/*
 * Lists process instance rows for a grid, with paging, and turns each row's display template into
 * text before returning it. When a template refers to bean.* keys, the business record named by
 * TABLECODE and BEANID is loaded, and its column values are added as placeholders next to the
 * instance fields.
 */
package com.je.wf.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/jbpm/processInstance")
public class ProcessInstanceController extends AbstractDynaController {

    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST)
    @ResponseBody
    public void load(MethodArgument param) {
        String sort=param.getSort();
        String orderSql=param.getOrderSql();
        String useOrderSql=param.getUseOrderSql();
        DynaBean dynaBean=param.getDynaBean();
        int start=param.getStart();
        int limit=param.getLimit();

        // The order clause is stored on the query bean under $ORDER$, so the select calls below
        // apply it.
        String order = dynaBeanTemplate.buildOrderSql(sort, orderSql, useOrderSql);
        dynaBean.set("$ORDER$", order);
        ArrayList<DynaBean> list;
        // A limit of -1 means all rows with no paging, and any other value selects from start for
        // limit rows.
        if (limit == -1) {
            list = serviceTemplate.selectList(dynaBean);
        } else {
            list = serviceTemplate.selectList(dynaBean, start, limit);
        }
        for (DynaBean instance : list) {
            String template = instance.getStr("DISPLAYTEMPLETE");
            if (StringUtil.isNotEmpty(template)) {
                HashMap values = new HashMap<>();
                // The business record and table metadata are loaded only when the template
                // contains "bean.", which avoids extra queries for plain templates.
                if (template.indexOf("bean.") != -1) {
                    DynaBean bean = serviceTemplate.selectOneByPk(instance.getStr("TABLECODE"), instance.getStr("BEANID"));
                    DynaBean table = BeanUtils.getInstance().getResourceTable(instance.getStr("TABLECODE"));
                    List<DynaBean> columns = (List<DynaBean>) table.get("$TABLECOLUMNS$");
                    // When the record no longer exists, an empty bean built from the table
                    // definition is used, so every bean.* key still resolves to "".
                    if (bean == null) {
                        bean = BeanUtils.getInstance().getDynaBeanByResourceTable(table);
                    }
                    for (DynaBean column : columns) {
                        // A key is "bean." plus the column code, for example "bean.NAME", and a
                        // missing value becomes "".
                        values.put("bean." + column.getStr("TABLECOLUMN_CODE"), bean.getStr(column.getStr("TABLECOLUMN_CODE"), ""));
                    }
                }
                // taskName is always blank here because instance rows give no task.
                values.put("taskName", "");
                values.put("proccessName", instance.getStr("PROCESSNAME"));
                values.put("funcName", instance.getStr("FUNCNAME"));
                values.put("funcCode", instance.getStr("FUNCCODE"));
                values.put("pkValue", instance.getStr("BEANID"));
                values.put("createTime", instance.getStr("CREATETIME"));
                String value = StringUtil.parseKeyWord(template, values.entrySet());
                instance.set("DISPLAYTEMPLETE", value);
            } else {
                // Rows with no template get an empty string, so the client never sees a null.
                instance.set("DISPLAYTEMPLETE", "");
            }
        }
        // The total is read from the query bean after selection and is passed as the page count.
        Long count = dynaBean.getLong("$A_COUNT$");
        String strData = jsonBuilder.buildListPageJson(count, list, true);
        toWrite(strData,param.getRequest(),param.getResponse());
    }
}
