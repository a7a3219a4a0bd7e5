/*
 * Removes role groups given as comma-separated ids. For each id it first deletes the permission
 * rows of every role group whose SY_PATH contains that id, then lets the base doRemove delete the
 * groups. Empty or missing ids return a failure JSON, and nothing is deleted.
 */
package com.je.rbac.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.StringUtil;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/je/rbac/roleGroup")
public class RoleGroupController extends AbstractDynaController {

    @Override
    @RequestMapping(value = "/doRemove", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    void doRemove (MethodArgument param) {
        String ids = param.getIds();
        if(StringUtil.isNotEmpty(ids)){
            String[] idArray = ids.split(",");
            for(String id : idArray){
                // Blank entries are skipped, so "a,,b" clears permissions only for a and b.
                if(id.trim().isEmpty()){
                    continue;
                }
                // remove permissions of the role group and all its descendants
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID IN (SELECT JE_CORE_ROLEGROUP_ID FROM JE_CORE_ROLEGROUP where SY_PATH like '%"+escapeLike(id)+"%' ESCAPE '!')");
            }
            // The base removal runs once, after the permission deletes for all ids.
            super.doRemove(param);
        }else{
            toWrite(jsonBuilder.returnFailureJson("\"主键信息传入错误!\""),param.getRequest(),param.getResponse());
        }
    }

    /**
     * Escapes a value for a LIKE pattern that uses '!' as its escape character. '!' is doubled
     * first, so the escapes added after it are not escaped again. Then % and _ are escaped,
     * backslashes and single quotes are doubled, and "a_1%" becomes "a!_1!%".
     */
    private static String escapeLike(String value) {
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_").replace("\\", "\\\\").replace("'", "''");
    }
}
