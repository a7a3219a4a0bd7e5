/*
 * Serves the dictionary-item endpoints. Save, update, bulk update and remove each first find the
 * item's owning dictionary. When that dictionary is a LIST or TREE type, its entries are cleared
 * from both dictionary caches by its code. A develop-log entry is then written and the base
 * controller performs the write. checkDdItems is read-only: it checks that a dictionary's non-root
 * items all have codes and that none repeat.
 */
package com.je.dd.controller;

import com.je.cache.service.dic.DicCacheManager;
import com.je.cache.service.dic.DicQuickCacheManager;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.DevelopLogManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/dd/ddItem")
public class DdItemController extends AbstractDynaController {

    /**
     * Records a log entry for each dictionary whose items are changed through this controller.
     */
    @Autowired
    private DevelopLogManager developLogManager;

    @Override
    @RequestMapping(value = "/doSave", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doSave(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // Reads only the id, name, code and type of the parent dictionary named by the submitted
        // item. If the item carries no dictionary id or no row matches, dictionary is null, so
        // cache clearing and logging are skipped but the save still runs.
        DynaBean dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID='"+StringUtil.escapeSql(dynaBean.getStr("DICTIONARYITEM_DICTIONARY_ID")) +"'","JE_CORE_DICTIONARY_ID,DICTIONARY_DDNAME,DICTIONARY_DDCODE,DICTIONARY_DDTYPE");
        // list and tree dictionaries are cached, so their entries must be dropped
        if(dictionary!=null && ("LIST".equals(dictionary.getStr("DICTIONARY_DDTYPE")) || "TREE".equals(dictionary.getStr("DICTIONARY_DDTYPE")))){
            // Both caches are cleared with the same dictionary code, so neither keeps serving the
            // entries cached before this change.
            DicCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
            DicQuickCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
        }
        if(dictionary!=null){
            // A newly saved item is logged with the action UPDATE, as a change to its parent
            // dictionary rather than as an insert.
            developLogManager.doDevelopLog("UPDATE","修改","DIC","数据字典",dictionary.getStr("DICTIONARY_DDNAME"),dictionary.getStr("DICTIONARY_DDCODE"),dictionary.getStr("JE_CORE_DICTIONARY_ID"));
        }
        // Runs after cache clearing and logging, so those two steps happen whether or not the base
        // save then succeeds.
        super.doSave(param);
    }

    @Override
    @RequestMapping(value = "/doUpdate", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdate(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        // Same lookup as doSave, keyed on the dictionary id in the submitted data.
        DynaBean dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID='"+StringUtil.escapeSql(dynaBean.getStr("DICTIONARYITEM_DICTIONARY_ID")) +"'","JE_CORE_DICTIONARY_ID,DICTIONARY_DDNAME,DICTIONARY_DDCODE,DICTIONARY_DDTYPE");
        if(dictionary!=null && ("LIST".equals(dictionary.getStr("DICTIONARY_DDTYPE")) || "TREE".equals(dictionary.getStr("DICTIONARY_DDTYPE")))){
            DicCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
            DicQuickCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
        }
        if(dictionary!=null){
            developLogManager.doDevelopLog("UPDATE","修改","DIC","数据字典",dictionary.getStr("DICTIONARY_DDNAME"),dictionary.getStr("DICTIONARY_DDCODE"),dictionary.getStr("JE_CORE_DICTIONARY_ID"));
        }
        super.doUpdate(param);
    }

    @Override
    @RequestMapping(value = "/doUpdateList", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doUpdateList(MethodArgument param) {
        DynaBean dynaBean = param.getDynaBean();
        String strData = param.getStrData();
        // Parses strData into the changed beans only to find a dictionary; super.doUpdateList
        // below receives the untouched param. Only the first bean is examined, so a batch touching
        // items of two dictionaries clears and logs just the first one's dictionary.
        List<DynaBean> updateList = dynaBeanTemplate.doUpdateList(dynaBean, strData);
        if(updateList.size()>0){
            DynaBean item = updateList.iterator().next();
            // the owning dictionary id is read from the stored item when the update data lacks it
            if(StringUtil.isEmpty(item.getStr("DICTIONARYITEM_DICTIONARY_ID"))){
                // Bulk-update rows often hold only changed columns plus the primary key, so the
                // parent id is fetched from the stored item by that key.
                DynaBean dbItem = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARYITEM",item.getStr("JE_CORE_DICTIONARYITEM_ID"),"JE_CORE_DICTIONARYITEM_ID,DICTIONARYITEM_DICTIONARY_ID");
                item.set("DICTIONARYITEM_DICTIONARY_ID",dbItem.getStr("DICTIONARYITEM_DICTIONARY_ID"));
            }
            DynaBean dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID='"+StringUtil.escapeSql(item.getStr("DICTIONARYITEM_DICTIONARY_ID")) +"'","JE_CORE_DICTIONARY_ID,DICTIONARY_DDNAME,DICTIONARY_DDCODE,DICTIONARY_DDTYPE");
            if(dictionary!=null && ("LIST".equals(dictionary.getStr("DICTIONARY_DDTYPE")) || "TREE".equals(dictionary.getStr("DICTIONARY_DDTYPE")))){
                DicCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
                DicQuickCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
            }
            if(dictionary!=null){
                developLogManager.doDevelopLog("UPDATE","修改","DIC","数据字典",dictionary.getStr("DICTIONARY_DDNAME"),dictionary.getStr("DICTIONARY_DDCODE"),dictionary.getStr("JE_CORE_DICTIONARY_ID"));
            }
        }
        // Called even when updateList is empty, in which case no cache is cleared and nothing is
        // logged.
        super.doUpdateList(param);
    }

    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void doRemove(MethodArgument param) {
        String ids = param.getIds();
        if(StringUtil.isNotEmpty(ids)){
            // ids is a comma-separated key list: it is escaped, split on commas and rebuilt into
            // an IN list. For example, "a,b" becomes two keys. The lookup must run before
            // super.doRemove, because the rows can't be read once deleted.
            List<DynaBean> items = serviceTemplate.selectList("JE_CORE_DICTIONARYITEM", " AND JE_CORE_DICTIONARYITEM_ID IN ("+StringUtil.buildArrayToString(StringUtil.escapeSql(ids).split(","))+")","JE_CORE_DICTIONARYITEM_ID,DICTIONARYITEM_DICTIONARY_ID");
            if(!items.isEmpty()){
                // Only the first found item picks the dictionary, as in doUpdateList.
                DynaBean item = items.iterator().next();
                DynaBean dictionary = serviceTemplate.selectOne("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID='"+StringUtil.escapeSql(item.getStr("DICTIONARYITEM_DICTIONARY_ID")) +"'","JE_CORE_DICTIONARY_ID,DICTIONARY_DDNAME,DICTIONARY_DDCODE,DICTIONARY_DDTYPE");
                if(dictionary!=null && ("LIST".equals(dictionary.getStr("DICTIONARY_DDTYPE")) || "TREE".equals(dictionary.getStr("DICTIONARY_DDTYPE")))){
                    DicCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
                    DicQuickCacheManager.removeLikeCache(dictionary.getStr("DICTIONARY_DDCODE"));
                }
                if(dictionary!=null){
                    // Removal is also logged as UPDATE of the parent dictionary.
                    developLogManager.doDevelopLog("UPDATE","修改","DIC","数据字典",dictionary.getStr("DICTIONARY_DDNAME"),dictionary.getStr("DICTIONARY_DDCODE"),dictionary.getStr("JE_CORE_DICTIONARY_ID"));
                }
            }
        }
        super.doRemove(param);
    }

    @RequestMapping(value = "/checkDdItems", method = RequestMethod.POST, produces = {"application/json; charset=utf-8"})
    @ResponseBody
    public void checkDdItems(MethodArgument param){
        HttpServletRequest request = param.getRequest();
        String pkValue = param.getPkValue();
        String zwfFlag = request.getParameter("zwfFlag");
        // pkValue is the dictionary's primary key; the whole dictionary row is loaded.
        DynaBean dictionary = serviceTemplate.selectOneByPk("JE_CORE_DICTIONARY", pkValue);
        List<DynaBean> items = null;
        // With zwfFlag "1", items come from JE_JTGS_DICTIONARYITEM limited to the current user's
        // SY_ZHID; otherwise from JE_CORE_DICTIONARYITEM. Both queries leave out the ROOT node.
        if("1".equals(zwfFlag)){
            items = serviceTemplate.selectList("JE_JTGS_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='"+dictionary.getStr("JE_CORE_DICTIONARY_ID")+"' AND SY_NODETYPE!='ROOT' AND SY_ZHID='"+ SecurityUserHolder.getCurrentUser().getZhId() + "'");
        }else{
            items = serviceTemplate.selectList("JE_CORE_DICTIONARYITEM", " AND DICTIONARYITEM_DICTIONARY_ID='"+dictionary.getStr("JE_CORE_DICTIONARY_ID")+"' AND SY_NODETYPE!='ROOT'");
        }
        // Stays empty when every item passes, which selects the success reply below.
        String errors = "";
        Set<String> itemCodes = new HashSet<>();
        // Stops at the first problem found. For example, codes A, B, A: the third item hits the
        // duplicate check, and its name and code go into the message.
        for(DynaBean item : items){
            String itemCode = item.getStr("DICTIONARYITEM_ITEMCODE");
            if(StringUtil.isEmpty(itemCode)){
                errors = "字典项【"+item.getStr("DICTIONARYITEM_ITEMNAME")+"】编码为空，请检查！";
                break;
            }
            if(itemCodes.contains(itemCode)){
                errors = "字典项【"+item.getStr("DICTIONARYITEM_ITEMNAME")+"("+item.getStr("DICTIONARYITEM_ITEMCODE")+")】编码重复，请修改！";
                break;
            }
            itemCodes.add(itemCode);
        }
        if(StringUtil.isNotEmpty(errors)){
            // The message is wrapped in double quotes before it is handed to the JSON builder, the
            // same way as the success text.
            toWrite(jsonBuilder.returnFailureJson("\"" + errors + "\""), param.getRequest(), param.getResponse());
        }else{
            toWrite(jsonBuilder.returnSuccessJson("\"字典项合法!\""), param.getRequest(), param.getResponse());
        }
    }


}
