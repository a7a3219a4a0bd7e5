/*
 * Reads numbered data source settings from a platform properties file and registers one pooled
 * connection bean per enabled entry in the Spring container before any bean is created. Registry
 * post-processing loads the file, creating it empty when absent, and groups keys by their numbered
 * prefix into a map of settings per data source. Each group is then turned into a property map for
 * a Druid pool, with fixed pool defaults plus the group's connection values. The helper converts
 * that map into a bean definition and registers it under the group's NAME value.
 */
package com.je.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.document.util.JeFileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

public class ThirdDataSourceDynamicBeanDefinition implements BeanDefinitionRegistryPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThirdDataSourceDynamicBeanDefinition.class);

    /**
     * Left empty on purpose because all work happens in the registry phase, where new definitions
     * can still be added.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
            throws BeansException {
    }

    @Override
    public void postProcessBeanDefinitionRegistry(
            BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
        try {
            JeFileUtil jeFileUtil = JeFileUtil.getInstance();
            String dataSourcePath = "/JE/data/config/datasource.properties";
            // A missing file is created empty, so the load below finds no keys and no data source
            // is registered.
            if (!jeFileUtil.existsFile(dataSourcePath, JEFileType.PLATFORM)) {
                System.out.println("没有解析到第三方数据源配置文件，将自动生成该文件...");
                jeFileUtil.createFile(dataSourcePath, "", "UTF-8", JEFileType.PLATFORM);
            }
            Properties props = new Properties();
            InputStream inputStream = jeFileUtil.readFileIo(dataSourcePath, JEFileType.PLATFORM);
            props.load(inputStream);
            JeFileUtil.closeInputStream(inputStream);
            Set<Object> keyObjs = props.keySet();

            Map<String, Map<String, String>> dataSourceParams = new HashMap<>();
            String key = null;
            String dataSourceName = null;
            // The dot in the pattern is unescaped, so any single character may stand between "JE"
            // and "DATASOURCE_"; the digits tell one data source from another.
            String regEx = "JE.DATASOURCE_\\d+";
            Pattern pattern = Pattern.compile(regEx);
            for (Object keyObj : keyObjs) {
                Matcher matcher = pattern.matcher(keyObj.toString());
                if (matcher.find()) {
                    dataSourceName = matcher.group();
                    if (!dataSourceParams.containsKey(dataSourceName)) {
                        Map<String, String> map = new HashMap<>();
                        dataSourceParams.put(dataSourceName, map);
                    }
                    // For a key that begins with the matched prefix, the prefix and the separator
                    // after it are dropped: "JE.DATASOURCE_1.URL" gives group "JE.DATASOURCE_1" of
                    // length 15, and the substring from index 16 is "URL".
                    key = keyObj.toString().substring(dataSourceName.length() + 1, keyObj.toString().length());
                    // Settings for the same numbered prefix accumulate in one inner map, whatever
                    // order the properties come in.
                    dataSourceParams.get(dataSourceName).put(key, props.getProperty(keyObj.toString()));
                }
            }
            Set<String> dataSourceKeySet = dataSourceParams.keySet();
            for (String dsKey : dataSourceKeySet) {
                Map<String, String> map = dataSourceParams.get(dsKey);
                String poolType = map.get("POOLTYPE");
                String name = map.get("NAME");
                String dialect = map.get("DIALECT");

                //数据库连接配置参数
                String driverClassName = map.get("DRIVERCLASSNAME");
                String url = map.get("URL");
                String userName = map.get("USERNAME");
                String password = map.get("PASSWORD");

                String enable = map.get("ENABLE");
                // Only the exact value "0" disables an entry; an absent ENABLE key or any other
                // value leaves it active.
                if ("0".equals(enable)) {
                    continue;
                }
                // The pool type is compared case-insensitively, so "Druid" and "DRUID" both select
                // the Druid pool.
                if ("druid".equals(poolType.toLowerCase())) {
                    //连接池配置参数
                    Map<String, Object> beanMap = new HashMap<>();
                    beanMap.put("driverClassName", driverClassName);
                    beanMap.put("url", url);
                    beanMap.put("username", userName);
                    beanMap.put("password", password);
                    // Pool settings are given as strings; Spring converts them to each
                    // DruidDataSource property's type when the bean is created.
                    beanMap.put("initialSize", "5");
                    beanMap.put("minIdle", "5");
                    beanMap.put("maxActive", "10");
                    beanMap.put("maxWait", "60000");
                    beanMap.put("timeBetweenEvictionRunsMillis", "60000");
                    beanMap.put("minEvictableIdleTimeMillis", "200000");
                    beanMap.put("testWhileIdle", "true");
                    beanMap.put("testOnBorrow", "true");
                    beanMap.put("testOnReturn", "false");
                    beanMap.put("poolPreparedStatements", "true");
                    beanMap.put("maxPoolPreparedStatementPerConnectionSize", "20");
                    beanMap.put("defaultAutoCommit", "true");
                    //根据方言指定不同的验证SQL
                    if ("com.je.core.dialect.PCSQLServerDialect".equals(dialect)) {
                        beanMap.put("validationQuery", "SELECT 1");
                    } else if ("org.hibernate.dialect.Oracle10gDialect".equals(dialect)) {
                        beanMap.put("validationQuery", "SELECT 1 FROM DUAL");
                    } else if ("com.je.core.dialect.PCMySQLDialect".equals(dialect)) {
                        beanMap.put("validationQuery", "SELECT 1");
                    }
                    beanMap.put("validationQueryTimeout", "600");
                    beanMap.put("removeAbandoned", "true");
                    beanMap.put("removeAbandonedTimeout", "1800");
                    beanMap.put("logAbandoned", "false");
                    // The entry's NAME value becomes the bean name, which other beans use to refer
                    // to this data source.
                    dynamiRegistBean(beanDefinitionRegistry, name, DruidDataSource.class, beanMap);
                } else {
                    // Any pool type other than druid raises a platform error that carries the
                    // entry's settings map.
                    throw new PlatformException("暂时不支持此类型数据库", PlatformExceptionEnum.JE_CORE_DSFDB_UNKOWN_ERROR, new Object[]{map});
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a generic definition for the given class, adds each map entry as a named property
     * value, and registers it unless the name is already taken.
     */
    private void dynamiRegistBean(BeanDefinitionRegistry registry, String beanName, Class<?> clazz,
                                  Map<String, Object> attrs) {
        BeanDefinitionBuilder beanDefBuilder = BeanDefinitionBuilder
                .genericBeanDefinition(clazz);
        BeanDefinition beanDef = beanDefBuilder.getBeanDefinition();
        Set<String> keys = attrs.keySet();
        for (String attrName : keys) {
            beanDef.getPropertyValues().add(attrName, attrs.get(attrName));
        }
        // On a duplicate name the first registered definition is kept and this one is dropped
        // without error.
        if (!registry.containsBeanDefinition(beanName)) {
            registry.registerBeanDefinition(beanName, beanDef);
            // Registration is logged at info level, but only when debug logging is enabled.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.info("已经注册了【" + beanName + "】");
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.info("已经存在了【" + beanName + "】");
            }
        }
    }
}
