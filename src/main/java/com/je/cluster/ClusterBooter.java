/*
 * Resolves this node's cluster name, project and index from WebUtils.getClusterVar. Each value
 * falls back to a fixed default when the variable is empty: the host name for the cluster name,
 * "je" for the project and "0" for the index. It also reports the OS name and Java version from
 * JVM system properties. All members are static and nothing is cached, so every call reads the
 * variable again.
 */
package com.je.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;

/**
 * 集群节点信息：本节点所属的集群、项目和节点序号（集群消息、分布式锁的持有者标识用），
 * 以及本机系统信息。
 * <p>
 * 取自本节点配置文件（未配置时取系统变量）：je.cluster.name、je.cluster.project、je.cluster.index。
 */
public class ClusterBooter {

    /** 配置：集群名称，默认为本机名 */
    private static final String CLUSTER_NAME_VAR = "je.cluster.name";
    /** 配置：项目名称，同一项目的节点之间同步缓存 */
    private static final String CLUSTER_PROJECT_VAR = "je.cluster.project";
    /** 配置：本节点在集群中的序号，各节点不同 */
    private static final String CLUSTER_INDEX_VAR = "je.cluster.index";

    private static final String DEFAULT_PROJECT = "je";
    private static final String DEFAULT_INDEX = "0";

    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private ClusterBooter() {
    }

    /**
     * 集群名称
     */
    public static String getClusterName() {
        String name = WebUtils.getClusterVar(CLUSTER_NAME_VAR);
        if (StringUtil.isNotEmpty(name)) {
            return name;
        }
        // Without a configured name the local host name is used, and "localhost" is used when the
        // lookup throws UnknownHostException.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * 项目名称
     */
    public static String getClusterProject() {
        String project = WebUtils.getClusterVar(CLUSTER_PROJECT_VAR);
        return StringUtil.isNotEmpty(project) ? project : DEFAULT_PROJECT;
    }

    /**
     * 本节点序号
     */
    public static String getClusterIndex() {
        String index = WebUtils.getClusterVar(CLUSTER_INDEX_VAR);
        // An empty or missing index becomes "0". Two nodes left unconfigured therefore report the
        // same index.
        return StringUtil.isNotEmpty(index) ? index : DEFAULT_INDEX;
    }

    /**
     * 本机操作系统名称
     */
    public static String getSystemName() {
        return System.getProperty("os.name");
    }

    /**
     * 本机 Java 版本
     */
    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }
}
