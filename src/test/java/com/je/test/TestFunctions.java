package com.je.test;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.develop.service.FunInfoManager;

/**
 * Functions that a test makes for itself without the function controller (which posts licence-refused events).
 */
public final class TestFunctions {

    private TestFunctions() {
    }

    /** A function under the tree root on the table, with the columns, fields and buttons FunInfoManager builds for it. */
    public static DynaBean create(PCDynaServiceTemplate serviceTemplate, FunInfoManager funInfoManager, String funcCode, String tableCode) {
        DynaBean func = new DynaBean("JE_CORE_FUNCINFO", true);
        func.set("FUNCINFO_FUNCCODE", funcCode);
        func.set("FUNCINFO_FUNCNAME", funcCode);
        func.set("FUNCINFO_NODEINFOTYPE", "FUNC");
        func.set("FUNCINFO_TABLENAME", tableCode);
        func.set("SY_PARENT", "ROOT");
        func = serviceTemplate.insert(func);
        funInfoManager.initFuncInfo(func);
        return serviceTemplate.update(func);
    }
}
