package com.je.upgrade.service;

import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {
    private Logger logger = LoggerFactory.getLogger(UpgradeManagerImpl.class);

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * 调用java方法升级 升级功能--调用自定义方法处理
     */
    @Override
    public void doCallUpgradeBean() {
        List<DynaBean> upHistoryBeans = serviceTemplate.selectList("JE_CORE_UPHISTORY", " AND UPHISTORY_UPGRADE='1' AND UPHISTORY_WZX='1'");
        for (DynaBean upHistoryBean : upHistoryBeans) {
            try {
                String beanName = upHistoryBean.getStr("UPHISTORY_BEANNAME");
                String methodName = upHistoryBean.getStr("UPHISTORY_METHOD");
                // Rows missing a bean or method name skip the call but are still marked '0'.
                if (StringUtil.isNotEmpty(beanName) && StringUtil.isNotEmpty(methodName)) {
                    Object beanObject = SpringContextHolder.getBean(beanName);
                    ReflectionUtils.getInstance().invokeMethod(beanObject, methodName);
                }
                //执行成功，执行标志位改为0
                upHistoryBean.set("UPHISTORY_WZX", "0");
                // The flag is saved only after the call returns, so if this update fails the
                // method has already run and will run again next time.
                serviceTemplate.update(upHistoryBean);
            } catch (Exception e) {
                logger.info("\u5347\u7ea7\u65b9\u6cd5\u6267\u884c\u6709\u95ee\u9898\uff01");
                // Rethrowing stops the loop: rows already handled stay at '0', while this row and
                // any later ones keep '1' and are picked up again on the next call.
                throw new PlatformException("\u5347\u7ea7\u529f\u80fd\u5347\u7ea7\u6267\u884c\u81ea\u5b9a\u4e49\u65b9\u6cd5\u51fa\u9519", PlatformExceptionEnum.JE_SYS_UPGRADE_UPGRADE_METHOD_ERROR, new Object[]{upHistoryBean}, e);
            }
        }
    }

    @Override
    public void initJeplus() {

    }
}
