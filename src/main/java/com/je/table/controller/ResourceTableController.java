/*
 * Spring MVC controller under /je/resourceTable that maintains the JE_CORE_RESOURCETABLE metadata
 * records and the column, key and index records linked to them, and passes the real schema work to
 * TableManager. The list and tree endpoints rewrite the incoming where clause according to the
 * SY_JECORE system variable before handing off to the AbstractDynaController implementation. The
 * save, update and remove endpoints call TableManager, and some of them also write a
 * DevelopLogManager entry and post a {"type":"table"} message on the async event bus. Most
 * endpoints write their JSON reply through the inherited toWrite and return nothing. Where a
 * request value is spliced into a where fragment, escapeSql is applied to it first.
 */
package com.je.table.controller;

import com.google.common.eventbus.AsyncEventBus;
import com.je.cache.service.table.DynaCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.DataBaseUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DictionaryItemVo;
import com.je.develop.service.DevelopLogManager;
import com.je.table.service.DataBaseManager;
import com.je.table.service.TableInfoManager;
import com.je.table.service.TableManager;
import com.je.table.vo.TableDataView;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/resourceTable")
public class ResourceTableController extends AbstractDynaController {

    /**
     * Used only by syncTreePath.
     */
    @Autowired
    private TableInfoManager tableInfoManager;
    /**
     * Does the structural work behind saving, updating, removing, applying, copying, importing and
     * pasting tables, and also generates SQL and initialises the extra column sets.
     */
    @Autowired
    private TableManager tableManager;
    /**
     * Used only by the bulk database endpoints toOracle, toMySql, generateSql and the
     * sync*Data/Jbpm endpoints, none of which takes request input.
     */
    @Autowired
    private DataBaseManager dataBaseManager;
    /**
     * Receives a log entry after doSave and after doUpdate, carrying the table name, code and
     * primary key of the returned bean.
     */
    @Autowired
    private DevelopLogManager developLogManager;
    /**
     * Receives the plain JSON string {"type":"table"} after table-changing calls. Delivery to
     * subscribers happens asynchronously, so the response can go out before those subscribers run.
     */
    @Autowired
    private AsyncEventBus asyncEventBus;

    /**
     * Overrides the base grid load so that the SY_JECORE system variable can narrow or widen the
     * where clause. The rewritten clause is stored both in the bean's $WHERE$ entry and in param,
     * so the base load sees it through either path.
     */
    @Override
    @RequestMapping(value = "/load", method = RequestMethod.POST)
    @ResponseBody
    public void load(MethodArgument param) {
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        // Core mode ("1"). Example: " AND SY_JESYS='1'" becomes " AND (SY_JESYS='1' OR
        // SY_JECORE!='1')". A clause without that marker gets " AND SY_JECORE!='1'" appended
        // instead. whereSql must be non-null, since indexOf is called on it directly.
        if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR SY_JECORE!='1')");
            } else {
                whereSql = whereSql + " AND SY_JECORE!='1'";
            }
            dynaBean.set("$WHERE$", whereSql);
        } else {
            // Outside core mode the marker is replaced by 1=1, which lifts the SY_JESYS
            // restriction. A clause without the marker is left exactly as received, and $WHERE$ is
            // not touched.
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "1=1");
                dynaBean.set("$WHERE$", whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        super.load(param);
    }

    /**
     * Same rewrite as load, but each SY_JECORE test also accepts IS NULL. Under SQL comparison
     * rules, SY_JECORE!='1' alone would leave out rows whose SY_JECORE is null.
     */
    @Override
    @RequestMapping(value = "/getTree", method = RequestMethod.POST)
    @ResponseBody
    public void getTree(MethodArgument param) {
        String whereSql = param.getWhereSql();
        DynaBean dynaBean = param.getDynaBean();
        if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR (SY_JECORE!='1' OR SY_JECORE IS NULL))");
            } else {
                whereSql = whereSql + " AND (SY_JECORE!='1' OR SY_JECORE IS NULL)";
            }
            dynaBean.set("$WHERE$", whereSql);
        } else {
            if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                whereSql = whereSql.replace("SY_JESYS='1'", "1=1");
                dynaBean.set("$WHERE$", whereSql);
            }
        }
        param.setDynaBean(dynaBean);
        param.setWhereSql(whereSql);
        super.getTree(param);
    }

    /**
     * Forces SY_JECORE to "0" and SY_JESYS to "1" on every new record before saving it, so the
     * record matches the SY_JESYS='1' marker that load and getTree rewrite. The logged values and
     * the reply are both taken from the bean TableManager returns, not from the request bean.
     */
    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST)
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        dynaBean.set("SY_JECORE", "0");
        dynaBean.set("SY_JESYS", "1");
        DynaBean inserted = tableManager.doSave(dynaBean);
        developLogManager.doDevelopLog("CREATE","创建","TABLE","资源表",inserted.getStr("RESOURCETABLE_TABLENAME"),inserted.getStr("RESOURCETABLE_TABLECODE"),inserted.getStr("JE_CORE_RESOURCETABLE_ID"));

        String strData = jsonBuilder.toJson(inserted);
        // Posted after the save and the log entry, so subscribers are only notified once
        // tableManager.doSave has returned without throwing.
        asyncEventBus.post("{\"type\":\"table\"}");
        this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Posts the change event first and then calls the base class doRemove. Because the call goes
     * through super, it runs the generic removal, not the overridden doRemove below, so
     * TableManager.removeTable is not used on this path.
     */
    @RequestMapping(value = "/doDeleteTable", method = RequestMethod.POST)
    @ResponseBody
    public void doDeleteTable(MethodArgument param) {
        asyncEventBus.post("{\"type\":\"table\"}");
        super.doRemove(param);
    }

    /**
     * Calls removeTable with false as its second argument, where physicsRemove passes true. The
     * change event is posted whatever the outcome. Both outcomes are written with
     * returnSuccessJson, and only the message text differs.
     */
    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids = param.getIds();
        Boolean success = tableManager.removeTable(ids, false);
        asyncEventBus.post("{\"type\":\"table\"}");
        if (success) {
            this.toWrite(jsonBuilder.returnSuccessJson("\"删除成功!\""), param.getRequest(), param.getResponse());
        } else {
            this.toWrite(jsonBuilder.returnSuccessJson("\"删除失败!\""), param.getRequest(), param.getResponse());
        }
    }

    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST)
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String strData = param.getStrData();
        DynaBean updated = tableManager.doUpdate(dynaBean);
        developLogManager.doDevelopLog("UPDATE","修改","TABLE","资源表",updated.getStr("RESOURCETABLE_TABLENAME"),updated.getStr("RESOURCETABLE_TABLECODE"),updated.getStr("JE_CORE_RESOURCETABLE_ID"));
        strData = jsonBuilder.toJson(updated);
        asyncEventBus.post("{\"type\":\"table\"}");
        this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Chooses between updating and creating the physical table. The choice depends on
     * RESOURCETABLE_ISCREATE in the submitted bean, not in the stored record: only the exact
     * string "1" selects updateTable, and any other value, null included, selects createTable.
     */
    @RequestMapping(value = "/applyTable", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void applyTable(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String pkValue = param.getPkValue();

        if ("1".equals(dynaBean.getStr("RESOURCETABLE_ISCREATE"))) {
            tableManager.updateTable(pkValue, true);
            this.toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"表更新成功!\""), param.getRequest(), param.getResponse());
        } else {
            tableManager.createTable(pkValue);
            this.toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"表创建成功!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Refuses the copy if any resource-table record already has the requested
     * RESOURCETABLE_TABLECODE. Otherwise it returns the new record, or a failure message when
     * copyTable returns null.
     */
    @RequestMapping(value = "/copyTable", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void copyTable(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        DynaBean table = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE", " and RESOURCETABLE_TABLECODE='" + escapeSql(dynaBean.getStr("RESOURCETABLE_TABLECODE")) + "'");
        if (table != null) {
            this.toWrite(jsonAssist.buildReturnFailureJson4Obj("\"表编码重复\""), param.getRequest(), param.getResponse());
            return;
        } else {
            DynaBean newTable = tableManager.copyTable(dynaBean);
            if (newTable != null) {
                this.toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(newTable)), param.getRequest(), param.getResponse());
            } else {
                this.toWrite(jsonAssist.buildReturnFailureJson4Obj("\"复制表出错!\""), param.getRequest(), param.getResponse());
            }
        }
    }

    /**
     * Imports an existing database object as a resource-table record. A RESOURCETABLE_TYPE of
     * "VIEW" selects impView and puts the view word into the duplicate message; any other type
     * selects impTable. The duplicate check matches on table code only, regardless of type.
     */
    @RequestMapping(value = "/imp", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void imp(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String tableType = dynaBean.getStr("RESOURCETABLE_TYPE");
        String msg = "表";
        if ("VIEW".equals(tableType)) {
            msg = "视图";
        }
        DynaBean table = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE", " and RESOURCETABLE_TABLECODE='" + escapeSql(dynaBean.getStr("RESOURCETABLE_TABLECODE")) + "'");
        if (table != null) {
            this.toWrite(jsonAssist.buildReturnFailureJson4Obj("\"该" + msg + "已经存在,不能重复导入\""), param.getRequest(), param.getResponse());
        } else {
            DynaBean impled = null;
            if ("VIEW".equals(tableType)) {
                impled = tableManager.impView(dynaBean);
            } else {
                impled = tableManager.impTable(dynaBean);
            }
            this.toWrite(jsonAssist.buildReturnSuccessJson4Obj(jsonBuilder.toJson(impled)), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Creates a database view and then its metadata. saveViewInfo takes the bean returned by
     * createView together with the raw "fields" request parameter, so the two calls must run in
     * this order.
     */
    @RequestMapping(value = "/createView", method = RequestMethod.POST)
    @ResponseBody
    public void createView(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        String strData = param.getStrData();
        serviceTemplate.buildModelCreateInfo(dynaBean);
        // For tree-placed records, the primary key is generated here so the path can end with the
        // record's own id. Example: SY_PATH "/root/a" with a generated id u becomes "/root/a/u",
        // and the field named by $PK_CODE$ is set to u.
        if (StringUtil.isNotEmpty(dynaBean.getStr("SY_PATH"))) {
            String uuid = JEUUID.uuid();
            dynaBean.setStr(dynaBean.getStr("$PK_CODE$"), uuid);
            dynaBean.set("SY_PATH", dynaBean.getStr("SY_PATH") + "/" + uuid);
        }
        // Same SY_JECORE/SY_JESYS defaults as doSave.
        dynaBean.set("SY_JECORE", "0");
        dynaBean.set("SY_JESYS", "1");
        DynaBean table = tableManager.createView(dynaBean);
        table = tableManager.saveViewInfo(table, request.getParameter("fields"));
        strData = jsonBuilder.toJson(table);
        this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Stamps modification info, then applies the view change and refreshes its field metadata from
     * the "fields" parameter. Both calls pass true as the final flag.
     */
    @RequestMapping(value = "/updateView", method = RequestMethod.POST)
    @ResponseBody
    public void updateView(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        serviceTemplate.buildModelModifyInfo(dynaBean);
        DynaBean table = tableManager.updateView(dynaBean);
        table = tableManager.updateViewInfo(table, request.getParameter("fields"), true);
        String strData = jsonBuilder.toJson(table);
        this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Reloads the stored record by JE_CORE_RESOURCETABLE_ID and runs updateViewInfo with the empty
     * JSON array "[]" as the field list, so only the view's stored definition drives the refresh.
     */
    @RequestMapping(value = "/syncView", method = RequestMethod.POST)
    @ResponseBody
    public void syncView(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", dynaBean.getStr("JE_CORE_RESOURCETABLE_ID"));
        table = tableManager.updateViewInfo(table, "[]", true);
        String strData = jsonBuilder.toJson(table);
        this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Looks the record up by primary key and passes it to syncTable; when no record is found, a
     * failure reply is written instead.
     */
    @RequestMapping(value = "/syncTable", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void syncTable(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", dynaBean.getStr("JE_CORE_RESOURCETABLE_ID"));
        if (table != null) {
            table = tableManager.syncTable(table);
            String strData = jsonBuilder.toJson(table);
            this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
        } else {
            this.toWrite(jsonBuilder.returnFailureJson("\"表信息未找到!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Like imp restricted to views: the duplicate check on table code comes first, then impView.
     */
    @RequestMapping(value = "/impView", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void impView(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        DynaBean table = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE", " and RESOURCETABLE_TABLECODE='" + escapeSql(dynaBean.getStr("RESOURCETABLE_TABLECODE")) + "'");
        if (table != null) {
            this.toWrite(jsonAssist.buildReturnFailureJson4Obj("\"该表已经存在不能重复导入\""), param.getRequest(), param.getResponse());
        } else {
            DynaBean imped = tableManager.impView(dynaBean);
            this.toWrite(jsonAssist.buildReturnSuccessJson4Obj(jsonBuilder.toJson(imped)), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Checks the proposed code against the physical table names DataBaseUtils reports, not against
     * the resource-table records. Matching uses String.equals, so it is case-sensitive: "T_A" and
     * "t_a" count as different. Success carries a null payload.
     */
    @RequestMapping(value = "/checkTableCode", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void checkTableCode(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        List<String> databaseTableNames = DataBaseUtils.getDataBaseTableNames();
        for (String tableName : databaseTableNames) {
            if (tableName.equals(dynaBean.getStr("RESOURCETABLE_TABLECODE"))) {
                this.toWrite(jsonAssist.buildReturnFailureJson4Obj("\"该表编码已经使用,请更换!\""), param.getRequest(), param.getResponse());
                return;
            }
        }
        this.toWrite(jsonAssist.buildReturnSuccessJson4Obj(null), param.getRequest(), param.getResponse());
    }

    /**
     * Builds the related-table grid for one resource table: parent entries first, then child
     * entries, and the total equals the list size. The list comes back empty when the record is
     * missing, when RESOURCETABLE_ISCREATE is "0", or when the type is MODULE.
     */
    @RequestMapping(value = "/loadTableData", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void loadTableData(MethodArgument param) {
        String pkValue = param.getPkValue();
        DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", pkValue);
        List<TableDataView> datas = new ArrayList<TableDataView>();
        if (table == null) {
            this.toWrite(jsonAssist.buildListPageJson(new Long(datas.size()), datas, null), param.getRequest(), param.getResponse());
            return;
        } else {
            String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
            if ("0".equals(table.getStr("RESOURCETABLE_ISCREATE")) || "MODULE".equals(table.getStr("RESOURCETABLE_TYPE"))) {
                this.toWrite(jsonAssist.buildListPageJson(new Long(datas.size()), datas, null), param.getRequest(), param.getResponse());
                return;
            } else {
                // The parent and child code lists are comma-separated strings, defaulting to "" so
                // the emptiness checks below never meet null. Each list is split, passed to
                // StringUtil.buildArrayToString, and the result is placed inside an IN (...)
                // filter.
                String parentCodes = table.getStr("RESOURCETABLE_PARENTTABLECODES", "");
                String childCodes = table.getStr("RESOURCETABLE_CHILDTABLECODES", "");
                if (StringUtil.isNotEmpty(parentCodes)) {
                    String parentArrayCodes = StringUtil.buildArrayToString(parentCodes.split(","));
                    List<DynaBean> parentTables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " and RESOURCETABLE_TABLECODE IN (" + parentArrayCodes + ")");
                    for (DynaBean parentTable : parentTables) {
                        // A table that lists itself as its own parent or child is skipped, so it
                        // never appears in its own related-table grid.
                        if (tableCode.equals(parentTable.getStr("RESOURCETABLE_TABLECODE"))) {
                            continue;
                        }
                        TableDataView tableVo = new TableDataView();
                        tableVo.setId(parentTable.getStr("JE_CORE_RESOURCETABLE_ID"));
                        tableVo.setTableCode(parentTable.getStr("RESOURCETABLE_TABLECODE"));
                        tableVo.setTableName(parentTable.getStr("RESOURCETABLE_TABLENAME"));
                        tableVo.setTableType("PARENT");
                        datas.add(tableVo);
                    }
                }

                if (StringUtil.isNotEmpty(childCodes)) {
                    String childArrayCodes = StringUtil.buildArrayToString(childCodes.split(","));
                    List<DynaBean> childTables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE", " and RESOURCETABLE_TABLECODE IN (" + childArrayCodes + ")");
                    for (DynaBean childTable : childTables) {
                        if (tableCode.equals(childTable.getStr("RESOURCETABLE_TABLECODE"))) {
                            continue;
                        }
                        TableDataView tableVo = new TableDataView();
                        tableVo.setId(childTable.getStr("JE_CORE_RESOURCETABLE_ID"));
                        tableVo.setTableCode(childTable.getStr("RESOURCETABLE_TABLECODE"));
                        tableVo.setTableName(childTable.getStr("RESOURCETABLE_TABLENAME"));
                        tableVo.setTableType("CHILD");
                        datas.add(tableVo);
                    }
                }
                this.toWrite(jsonAssist.buildListPageJson(new Long(datas.size()), datas, null), param.getRequest(), param.getResponse());
                return;
            }
        }
    }

    /**
     * The "type" request parameter is passed to generateSql unchanged. A null or empty result is
     * reported as a failure; otherwise the SQL comes back under the key "sql".
     */
    @RequestMapping(value = "/sql", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void sql(MethodArgument param) {
        String pkValue = param.getPkValue();
        HttpServletRequest request = param.getRequest();
        DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", pkValue);
        JSONObject returnObj = new JSONObject();
        String type = request.getParameter("type");
        String sql = tableManager.generateSql(table, type);
        if (StringUtil.isNotEmpty(sql)) {
            returnObj.put("sql", sql);
            this.toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(returnObj)), param.getRequest(), param.getResponse());
        } else {
            this.toWrite(jsonBuilder.returnFailureJson("\"生成失败!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Same as doRemove but with true as removeTable's second argument, and without posting a
     * change event.
     */
    @RequestMapping(value = "/physicsRemove", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void physicsRemove(MethodArgument param) {
        String ids = param.getIds();
        Boolean success = tableManager.removeTable(ids, true);
        if (success) {
            this.toWrite(jsonBuilder.returnSuccessJson("\"物理删除成功!\""), param.getRequest(), param.getResponse());
        } else {
            this.toWrite(jsonBuilder.returnSuccessJson("\"删除失败!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Clears the entries for one table code in both places: the BeanUtils instance cache and
     * DynaCacheManager.
     */
    @RequestMapping(value = "/clearTableCache", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void clearTableCache(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        BeanUtils.getInstance().clearCache(dynaBean.getStr("RESOURCETABLE_TABLECODE"));
        DynaCacheManager.removeCache(dynaBean.getStr("RESOURCETABLE_TABLECODE"));
        this.toWrite(jsonBuilder.returnSuccessJson("\"缓存已清空!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Empties both caches completely, not just one table's entries.
     */
    @RequestMapping(value = "/clearTableAllCache", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void clearTableAllCache(MethodArgument param) {
        BeanUtils.getInstance().clearAll();
        DynaCacheManager.clearAllCache();
        this.toWrite(jsonBuilder.returnSuccessJson("\"缓存已清空!\""), param.getRequest(), param.getResponse());
    }

    /**
     * The new code and the useNewName flag come from raw request parameters; the bean returned by
     * pasteTable is sent back as the reply.
     */
    @RequestMapping(value = "/pasteTable", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void pasteTable(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        DynaBean dynaBean = param.getDynaBean();
        String newTableCode = request.getParameter("newTableCode");
        DynaBean pasted = tableManager.pasteTable(newTableCode, dynaBean, request.getParameter("useNewName"));
        String strData = jsonBuilder.toJson(pasted);
        this.toWrite(jsonBuilder.returnSuccessJson(strData), param.getRequest(), param.getResponse());
    }

    /**
     * Returns one record plus an extra RESOURCETABLE_USEFUNC value that lists the functions bound
     * to its table code. Unlike most endpoints, the reply is the bean's JSON alone, with no
     * success wrapper.
     */
    @Override
    @RequestMapping(value = "/getInfoById", method = RequestMethod.POST)
    @ResponseBody
    public void getInfoById(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        String modelName = param.getModelName();
        String whereSql = param.getWhereSql();
        String pkValue = param.getPkValue();
        String tableCode = param.getTableCode();

        try {
            // The table code is taken from the bean's $TABLE_CODE$, falling back to modelName.
            // param.getTableCode is overwritten before it is ever used.
            tableCode = dynaBean.getStr("$TABLE_CODE$");
            if (StringUtil.isEmpty(tableCode)) {
                if (StringUtil.isNotEmpty(modelName)) {
                    tableCode = modelName;
                } else {
                    this.toWrite(jsonBuilder.returnFailureJson("\"load error : tableCode is null!\""), param.getRequest(), param.getResponse());
                    return;
                }
            }
            DynaBean selectOne =null;
            // With userSql "1", the record is chosen by the where clause after the same SY_JECORE
            // rewrite getTree applies. Any other value looks the record up by pkValue.
            if ("1".equals(request.getParameter("userSql"))) {
                if ("1".equals(WebUtils.getSysVar("SY_JECORE"))) {
                    if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                        whereSql = whereSql.replace("SY_JESYS='1'", "(SY_JESYS='1' OR (SY_JECORE!='1' OR SY_JECORE IS NULL))");
                    } else {
                        whereSql = whereSql + " AND (SY_JECORE!='1' OR SY_JECORE IS NULL)";
                    }
                    dynaBean.set("$WHERE$", whereSql);
                } else {
                    if (whereSql.indexOf("SY_JESYS='1'") != -1) {
                        whereSql = whereSql.replace("SY_JESYS='1'", "1=1");
                        dynaBean.set("$WHERE$", whereSql);
                    }
                }
                selectOne = serviceTemplate.selectOne(tableCode, whereSql);
            } else {
                selectOne = serviceTemplate.selectOneByPk(tableCode, pkValue);
            }

            List<DynaBean> funcInfos = serviceTemplate.selectList("JE_CORE_FUNCINFO", " and FUNCINFO_TABLENAME='" + selectOne.getStr("RESOURCETABLE_TABLECODE") + "' and FUNCINFO_NODEINFOTYPE='FUNC'");
            StringBuffer funcStr = new StringBuffer();
            // Each function becomes "id~code~name" followed by a comma, and the last comma is
            // removed only when at least one function exists. Example: two functions give
            // "i1~c1~n1,i2~c2~n2"; none gives "".
            for (DynaBean func : funcInfos) {
                funcStr.append(func.getStr("JE_CORE_FUNCINFO_ID") + "~" + func.getStr("FUNCINFO_FUNCCODE") + "~" + func.getStr("FUNCINFO_FUNCNAME") + ",");
            }
            if (funcInfos.size() > 0) {
                funcStr.deleteCharAt(funcStr.length() - 1);
            }
            selectOne.set("RESOURCETABLE_USEFUNC", funcStr.toString());
            String strData = jsonBuilder.toJson(selectOne);
            this.toWrite(strData, param.getRequest(), param.getResponse());
            return;
        } catch (Exception ex) {
            // Any exception from the block, failed lookups included, is rethrown as a
            // PlatformException carrying the resolved tableCode.
            throw new PlatformException("根据表编码获取表信息异常,消息:" + ex.getMessage(), PlatformExceptionEnum.JE_CORE_TABLE_DDL_ERROR, new Object[]{tableCode}, ex);
        }
    }

    /**
     * The record is moved by TableManager using the "oldParentId" request parameter, and the
     * updated record is sent back.
     */
    @RequestMapping(value = "/tableMove", method = RequestMethod.POST)
    @ResponseBody
    public void tableMove(MethodArgument param) {
        DynaBean theTable = param.getDynaBean();
        HttpServletRequest request = param.getRequest();
        DynaBean table = tableManager.tableMove(theTable, request.getParameter("oldParentId"));
        this.toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(table)), param.getRequest(), param.getResponse());
    }

    /**
     * strData carries a table code. Each function record with that FUNCINFO_TABLENAME and node
     * type FUNC becomes a dictionary item (id, code, text). An empty strData yields an empty list,
     * not an error.
     */
    @RequestMapping(value = "/getFuncInfoByTable", method = RequestMethod.POST)
    @ResponseBody
    public void getFuncInfoByTable(MethodArgument param) {
        String strData = param.getStrData();
        List<DictionaryItemVo> dicItems = new ArrayList<DictionaryItemVo>();
        if (StringUtil.isNotEmpty(strData)) {
            List<DynaBean> funcInfos = serviceTemplate.selectList("JE_CORE_FUNCINFO", " AND FUNCINFO_TABLENAME='" + escapeSql(strData) + "' AND FUNCINFO_NODEINFOTYPE='FUNC'");
            for (DynaBean funcInfo : funcInfos) {
                DictionaryItemVo item = new DictionaryItemVo();
                item.setId(funcInfo.getStr("JE_CORE_FUNCINFO_ID"));
                item.setCode(funcInfo.getStr("FUNCINFO_FUNCCODE"));
                item.setText(funcInfo.getStr("FUNCINFO_FUNCNAME"));
                dicItems.add(item);
            }
        }
        // "".split(",") gives a one-element array holding the empty string.
        this.toWrite(jsonAssist.buildListPageJson(new Long(dicItems.size()), dicItems, "".split(","), false), param.getRequest(), param.getResponse());
    }

    /**
     * Loads the function by pkValue, then finds its resource table among types PT, TREE and VIEW
     * only. A blank FUNCINFO_TABLENAME and a missing table each produce their own failure message.
     */
    @RequestMapping(value = "/getTableInfoByFunc", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getTableInfoByFunc(MethodArgument param) {
        String pkValue = param.getPkValue();
        DynaBean funcInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", pkValue);
        String tableName = funcInfo.getStr("FUNCINFO_TABLENAME");
        if (StringUtil.isNotEmpty(tableName)) {
            DynaBean table = serviceTemplate.selectOne("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TABLECODE='" + tableName + "' AND RESOURCETABLE_TYPE in ('PT','TREE','VIEW')");
            if (table != null) {
                this.toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(table)), param.getRequest(), param.getResponse());
            } else {
                this.toWrite(jsonBuilder.returnFailureJson("\"未找到表数据，请查看!\""), param.getRequest(), param.getResponse());
            }
        } else {
            this.toWrite(jsonBuilder.returnFailureJson("\"请设置功能的表信息!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * The primary-key field names from BeanUtils are wrapped in double quotes so that the payload
     * is a JSON string.
     */
    @RequestMapping(value = "/getPkCode4Table", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void getPkCode4Table(MethodArgument param) {
        String tableCode = param.getTableCode();
        if (StringUtil.isNotEmpty(tableCode)) {
            String pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
            this.toWrite(jsonBuilder.returnSuccessJson("\"" + pkCode + "\""), param.getRequest(), param.getResponse());
        } else {
            this.toWrite(jsonBuilder.returnFailureJson("\"传入表名出错!\""), param.getRequest(), param.getResponse());
        }
    }

    /**
     * Passes the table code and the raw "pkCode" and "preFix" request parameters straight to
     * tableInfoManager.syncTreePath.
     */
    @RequestMapping(value = "/syncTreePath", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void syncTreePath(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String tableCode = param.getTableCode();
        String preFix = request.getParameter("preFix");
        String pkCode = request.getParameter("pkCode");
        tableInfoManager.syncTreePath(tableCode, pkCode, preFix);
        this.toWrite(jsonBuilder.returnSuccessJson("\"数据同步成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Adds the column set from initSaasColumns to an existing table. A missing record is skipped
     * silently, and the same success reply is still written.
     */
    @RequestMapping(value = "/initSaasColumn", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void initSaasColumn(MethodArgument param) {
        String pkValue = param.getPkValue();
        DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", pkValue);
        if (table != null) {
            tableManager.initSaasColumns(table);
        }
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Same pattern as initSaasColumn, using initExtendColumns.
     */
    @RequestMapping(value = "/initExtendColumns", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void initExtendColumns(MethodArgument param) {
        String pkValue = param.getPkValue();
        DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", pkValue);
        if (table != null) {
            tableManager.initExtendColumns(table);
        }
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Same pattern, using initProcessColumns.
     */
    @RequestMapping(value = "/initWfColumn", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void initWfColumn(MethodArgument param) {
        String pkValue = param.getPkValue();
        DynaBean table = serviceTemplate.selectOneByPk("JE_CORE_RESOURCETABLE", pkValue);
        if (table != null) {
            tableManager.initProcessColumns(table);
        }
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Calls the database-wide toOracle operation, which takes no request input; the reply is a
     * fixed success message.
     */
    @RequestMapping(value = "/toOracle", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void toOracle(MethodArgument param) {
        dataBaseManager.toOracle();
        this.toWrite(jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/toMySql", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void toMySql(MethodArgument param) {
        dataBaseManager.toMysql();
        this.toWrite(jsonBuilder.returnSuccessJson("\"执行成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * The database type is fixed at "MYSQL" here and cannot be chosen by the request.
     */
    @RequestMapping(value = "/generateSql", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void generateSql(MethodArgument param) {
        dataBaseManager.generateSql("MYSQL");
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    /**
     * Checked exceptions from the sync are declared rather than caught, so a failure propagates to
     * the framework and no success reply is written.
     */
    @RequestMapping(value = "/syncOracleData", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void syncOracleData(MethodArgument param) throws Exception {
        dataBaseManager.syncOracleData();
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/syncMySqlData", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void syncMySqlData(MethodArgument param) throws Exception {
        dataBaseManager.syncMySqlData();
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    @RequestMapping(value = "/syncOracleJbpm", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void syncOracleJbpm(MethodArgument param) throws Exception {
        dataBaseManager.syncOracleJbpm();
        this.toWrite(jsonBuilder.returnSuccessJson("\"成功\""), param.getRequest(), param.getResponse());
    }

    /**
     * Fills in missing column names on one table from the columns of one or more reference tables.
     * ckPkValue is a comma-separated list of reference table ids that is escaped, split and placed
     * into an IN filter.
     */
    @RequestMapping(value = "/syncTableField", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void syncTableField(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String pkValue = param.getPkValue();
        String ckPkValue = request.getParameter("ckPkValue");
        List<DynaBean> ckColumns = serviceTemplate.selectList("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_RESOURCETABLE_ID IN (" + StringUtil.buildArrayToString(escapeSql(ckPkValue).split(",")) + ")");
        List<DynaBean> columns = serviceTemplate.selectList("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_RESOURCETABLE_ID='" + escapeSql(pkValue) + "'");
        for (DynaBean column : columns) {
            String name = column.getStr("TABLECOLUMN_NAME");
            String code = column.getStr("TABLECOLUMN_CODE");
            // Columns that already have a name are never changed. For an unnamed column, the first
            // reference column with the same code supplies the name. Example: an unnamed AGE
            // column takes the name of the first reference AGE column, and each such change is
            // saved as its own update.
            if (StringUtil.isNotEmpty(name)) {
                continue;
            } else {
                for (DynaBean ckColumn : ckColumns) {
                    String ckCode = ckColumn.getStr("TABLECOLUMN_CODE");
                    if (code.equals(ckCode)) {
                        column.set("TABLECOLUMN_NAME", ckColumn.getStr("TABLECOLUMN_NAME"));
                        serviceTemplate.update(column);
                        break;
                    }
                }
            }
        }
        this.toWrite(jsonBuilder.returnSuccessJson("\"操作成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Renames a table's primary-key column across the key, column and index metadata, then records
     * the new code on the resource-table record.
     */
    @RequestMapping(value = "/doSetPkName", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSetPkName(MethodArgument param) {
        HttpServletRequest request = param.getRequest();
        String pkValue = param.getPkValue();
        String newCode = request.getParameter("newCode");
        long count = serviceTemplate.selectCount("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_RESOURCETABLE_ID='" + escapeSql(pkValue) + "' AND TABLECOLUMN_CODE='" + escapeSql(newCode) + "'");
        // Stops before any change if a column with newCode already exists in the table.
        if (count > 0) {
            this.toWrite(jsonBuilder.returnFailureJson("\"字段【" + newCode + "】在表中已存在！\""), param.getRequest(), param.getResponse());
            return;
        }
        DynaBean pkKey = serviceTemplate.selectOne("JE_CORE_TABLEKEY", " AND TABLEKEY_RESOURCETABLE_ID='" + escapeSql(pkValue) + "' AND TABLEKEY_TYPE='Primary'");
        if (pkKey == null) {
            this.toWrite(jsonBuilder.returnFailureJson("\"未找到主键字段！\""), param.getRequest(), param.getResponse());
            return;
        }
        // The old key column code is read before anything is updated, because the column and index
        // lookups below must still match the old code.
        String columnCode = pkKey.getStr("TABLEKEY_COLUMNCODE");
        DynaBean column = serviceTemplate.selectOne("JE_CORE_TABLECOLUMN", " AND TABLECOLUMN_RESOURCETABLE_ID='" + escapeSql(pkValue) + "' AND TABLECOLUMN_CODE='" + escapeSql(columnCode) + "'");
        if (column != null) {
            pkKey.set("TABLEKEY_COLUMNCODE", newCode);
            serviceTemplate.update(pkKey);
            // TABLECOLUMN_OLDCODE is set to the new code as well as TABLECOLUMN_CODE, so the
            // column's old code equals its new one after the rename.
            column.set("TABLECOLUMN_CODE", newCode);
            column.set("TABLECOLUMN_OLDCODE", newCode);
            serviceTemplate.update(column);
        }
        // The index is looked up and renamed even when no matching column was found above, and the
        // resource-table update that follows always runs.
        DynaBean index = serviceTemplate.selectOne("JE_CORE_TABLEINDEX", " AND TABLEINDEX_RESOURCETABLE_ID='" + escapeSql(pkValue) + "' AND TABLEINDEX_FIELDCODE='" + escapeSql(columnCode) + "'");
        if (index != null) {
            index.set("TABLEINDEX_FIELDCODE", newCode);
            serviceTemplate.update(index);
        }
        // Only RESOURCETABLE_PKCODE and the id are set on this new bean before
        // serviceTemplate.update is called on it.
        DynaBean table = new DynaBean("JE_CORE_RESOURCETABLE", true);
        table.set("RESOURCETABLE_PKCODE", newCode);
        table.set("JE_CORE_RESOURCETABLE_ID", pkValue);
        serviceTemplate.update(table);
        this.toWrite(jsonBuilder.returnSuccessJson("\"修改成功!\""), param.getRequest(), param.getResponse());
    }

    /**
     * Doubles backslashes and single quotes, in that order, so that a value can sit inside a
     * quoted SQL literal. Example: O'Br\n becomes O''Br\\n. A null input returns null.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
