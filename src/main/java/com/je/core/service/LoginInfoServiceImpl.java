/*
 * Creates a no-login key by inserting one JE_CORE_LOGININFO row holding the given type, user,
 * tenant, function, open type and record key. It returns that row's primary key as the key.
 */
package com.je.core.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.je.core.util.bean.DynaBean;

/**
 * 免登录链接的登录信息：一条 JE_CORE_LOGININFO，主键即 key（登录时 loginType=JEKEY&amp;jekey=key，
 * 由 SecurityManagerImpl / LoginServiceImpl 按主键读出）。
 */
@Component("loginInfoService")
public class LoginInfoServiceImpl implements LoginInfoService {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Override
    public String getLoginKey(String type, String zhId, String userName, String userId, String funcCode, String openType, String pkValue) {
        DynaBean loginInfo = new DynaBean("JE_CORE_LOGININFO", false);
        // The key field is named on the bean so the template knows which column is the primary
        // key.
        loginInfo.set(DynaBean.KEY_PK_CODE, "JE_CORE_LOGININFO_ID");
        loginInfo.set("TYPE", type);
        loginInfo.set("USERID", userId);
        loginInfo.set("USERNAME", userName);
        loginInfo.set("ZHID", zhId);
        loginInfo.set("FUNCCODE", funcCode);
        loginInfo.set("SHOWVIEW", openType);
        loginInfo.set("MODELID", pkValue);
        // Creation info is added before insert. The returned key is read from JE_CORE_LOGININFO_ID
        // on the bean that insert gives back.
        serviceTemplate.buildModelCreateInfo(loginInfo);
        return serviceTemplate.insert(loginInfo).getStr("JE_CORE_LOGININFO_ID");
    }
}
