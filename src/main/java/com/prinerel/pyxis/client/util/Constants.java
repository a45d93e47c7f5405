/*
 * Shared constants: node paths, substitution and marker strings, thread name prefixes, config
 * source names, dump timing, and the names of internal settings.
 */
package com.prinerel.pyxis.client.util;

public interface Constants {

    public static final String PATH_HF = "/HF/";// zk节点/HF/
    public static final String PATH_CONFIG = "/HF/CONFIG/";// zk节点/HF/CONFIG/
    public static final String PATH_SERVICE = "/HF/SERVICE/";// zk节点/HF/SERVICE/
    public static final String PATH_SERVICE_SERVER = "/HF/SERVICE/SERVER/";// zk节点/HF/SERVICE/SERVER/
    public static final String PATH_SERVICE_WEIGHT = "/HF/SERVICE/WEIGHT/";// zk节点/HF/SERVICE/WEIGHT/
    public static final String PATH_SLASH_TIMESTAMP = "/TIMESTAMP";// zk节点/TIMESTAMP
    public static final String ENCODING_UTF8 = "UTF-8";// utf-8编码
    public static final String DOT = ".";// .
    /**
     * Stands in for '/' inside a single node name, so a key can hold a slash without adding a path
     * level.
     */
    public static final String SUBST_SLASH = "^";// 替换符号/
    public static final String SUBST_SPACE = "#";// 替换符号空格
    public static final String SUBST_NULL = "<nil>";// 替换符号null

    /**
     * Prefix that marks a value as secret; unsecret strips it and logging masks such values in
     * online mode.
     */
    public static final String SECRET_PREFIX = "$$__";// 加密标志前缀$$__
    /**
     * Suffix appended to values served offline; unoffline removes it before a value is dumped or
     * compared.
     */
    public static final String OFFLINE_SUFFIX = "__%%";// 离线标志后缀__%%

    public static final String GLOBAL_PREFIX = "global.";// 全局变量GLOBAL
    public static final String THREAD_DEFAULT_PREFIX = "pyxis-";
    public static final String THREAD_LISTENER_EXECUTOR = THREAD_DEFAULT_PREFIX + "listener-executor-";
    public static final String THREAD_CONFIG_CHANGE_CHECKER = THREAD_DEFAULT_PREFIX + "config-change-checker";

    public static final String CONFIG_SOURCE_ZOOKEEPER = "central-zk";
    public static final String CONFIG_SOURCE_OFFLINE = "offline";
    public static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms per day, times 3 gives 259,200,000 ms, the oldest dump
     * OfflineConfig still accepts.
     */
    public static final long DUMP_PERIOD_VALIDITY = ONE_DAY_MS * 3;// 中心配置在本地文本中dump生效期限(上次dump差值不得超过此期限)

    /**
     * Property name under which the dumper stores the epoch-millisecond time of its last write.
     */
    public static final String INTERN_CONFIG_LAST_DUMP_TIME = "_last_dump_time";
    public static final String INTERN_CONFIG_ZKADDR1 = "pyxis.zkservers";
    public static final String INTERN_CONFIG_ZKADDR2 = "common.zkservers";
    public static final String INTERN_FORCE_OFFLINE = "pyxis.offline.force";
    public static final String INTERN_ZK_CONNECT_TIMEOUT = "pyxis.zk.connecttimeout";
    public static final String INTERN_REPORT_BEGIN_SLEEP = "pyxis.report.beginSleep";
    public static final String INTERN_REPORT_INTERVAL_SLEEP = "pyxis.report.intervalSleep";

    public static final String CONFIG_ZKADDR_DEV = "192.168.3.33:8181,192.168.3.34:8181,192.168.3.35:8181";

}
