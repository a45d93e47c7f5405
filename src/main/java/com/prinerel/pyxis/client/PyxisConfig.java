/*
 * Provides one process-wide configuration reader that looks each key up first in a local
 * configuration source and, when that yields null, in a central store reached through a
 * CentralConfig, by default a ZookeeperConfig built from a server address. getInstance creates the
 * single instance under a lock and runs init. init reads environment, run mode and application
 * name from the local source, settles the server address and may start a daemon thread that
 * periodically reports looked-up keys. Every lookup goes through getPropertyInternal_, which
 * records the parent path and key as one report key before reading; the inner reporter splits that
 * key again to re-read each value. The typed getters parse the string result and pass a null
 * through unchanged.
 */
package com.prinerel.pyxis.client;

import static com.prinerel.pyxis.client.util.Constants.CONFIG_ZKADDR_DEV;
import static com.prinerel.pyxis.client.util.Constants.INTERN_CONFIG_ZKADDR1;
import static com.prinerel.pyxis.client.util.Constants.INTERN_CONFIG_ZKADDR2;
import static com.prinerel.pyxis.client.util.Constants.INTERN_REPORT_BEGIN_SLEEP;
import static com.prinerel.pyxis.client.util.Constants.INTERN_REPORT_INTERVAL_SLEEP;
import static com.prinerel.pyxis.client.util.Constants.PATH_CONFIG;

import com.prinerel.orion.config.ConfigChangeListener;
import com.prinerel.orion.config.Configuration;
import com.prinerel.orion.config.ConfigurationException;
import com.prinerel.orion.config.ExtConfiguration;
import com.prinerel.orion.config.intern.ConfigReporter;
import com.prinerel.orion.config.intern.ConfigReporterImpl;
import com.prinerel.orion.config.intern.Reportable;
import com.prinerel.orion.config.local.LocalConfig;
import com.prinerel.orion.util.misc.Reference;
import com.prinerel.orion.util.thread.LoopTaskRunnable;
import com.prinerel.pyxis.client.intern.CentralConfig;
import com.prinerel.pyxis.client.zookeeper.ZookeeperConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取config信息的入口类，单例模式。 <br/>
 */
public class PyxisConfig implements ExtConfiguration, Reportable {

	private static Logger logger = LoggerFactory.getLogger(PyxisConfig.class);

	/**
	 * Joins the parent path and the key into one report key, e.g. parent P and key a give
	 * P$$@@||a; the reporter later splits on the first occurrence.
	 */
	private static String REPORT_KEY_SEP = "$$@@||";

	/**
	 * Holds the single instance and also serves as the lock for creating and clearing it; it stays
	 * empty if init throws, so a later getInstance call tries again.
	 */
	private static Reference<PyxisConfig> instance = new Reference<PyxisConfig>();

	// 环境，运行模式，应用名
	private String environment;
	/**
	 * runMode decides in startReporter whether reporting starts, and like environment and
	 * applicationName it is copied from the local source by init, so the getters return null
	 * before init.
	 */
	private String runMode;
	private String applicationName;

	// 本地配置获取器，默认是LocalConfig实现
	private ExtConfiguration localConfig = LocalConfig.getInstance();
	// 远程中心配置获取器，默认使用ZookeeperConfig实现
	private CentralConfig centralConfig;
	// zookeeper服务器地址list，逗号分隔
	private String address;

	// 上报本地配置的定时任务Runnable
	private ConfigReporter configReporter = new PyxisConfigReporterImpl(this);
	/**
	 * Set only when startReporter launches the thread; noreport does nothing while it is null.
	 */
	private LoopTaskRunnable loopReporterTask;

	/**
	 * Volatile so the unsynchronized first check in init sees a finished initialization; it is set
	 * last, after the reporter has been started.
	 */
	private volatile boolean initialized;

	/**
	 * 
	 * Create a new instance of <code>PyxisConfig</code>.
	 * 
	 * @param address
	 * @throws PyxisException
	 */
	private PyxisConfig(String address) throws PyxisException {
		// Only stores the requested address, which may be null; lookup from local config, the dev
		// fallback and trimming all happen in init.
		this.address = address;

	}

	/**
	 * <p>
	 * Using default zookeeper server address, search config order is: local config, zookeeper.
	 * </p>
	 * 
	 * @return PyxisConfig instance.
	 * @throws PyxisException
	 */
	public static PyxisConfig getInstance() throws PyxisException {
		// A null address accepts whatever address an existing instance has, or lets init find one
		// on first creation.
		return getInstance(null);
	}

	/**
	 * 
	 * @param address
	 *            zookeeper server address - ip1:port1,ip2:port2,...,ipN:portN
	 * @return PyxisConfig instance.
	 * @throws PyxisException
	 */
	public static PyxisConfig getInstance(String address) throws PyxisException {
		// The instance is stored only after init returns, so an init failure leaves nothing behind
		// and the next call builds and initializes a fresh one.
		PyxisConfig _instance = instance.get();
		if (_instance == null) {
			synchronized (instance) {
				_instance = instance.get();
				if (_instance == null) {
					_instance = new PyxisConfig(address);
					_instance.init();
					instance.set(_instance);
				}
			}
		}
		// Compares against the address as stored after init, which is trimmed and may come from
		// local config; e.g. if init resolved hostA:2181, getInstance("hostA:2181") returns the
		// instance while getInstance(" hostA:2181") or getInstance("hostB:2181") throws.
		if (address != null && !address.equals(_instance.address)) {
			throw new PyxisException(
				"Pyxis instance must be unique in application level, existing instance address is [" + _instance.address
						+ "], this time is [" + address + "].");
		}
		return _instance;
	}

	/**
	 * The next getInstance builds and initializes a new instance; the old one, including any
	 * reporter thread it started, is only dropped from the reference, not stopped.
	 */
	static void clearInstance() {
		synchronized (instance) {
			instance.set(null);
		}
	}

	/**
	 * Plain lookups all use the PATH_CONFIG parent path.
	 */
	@Override
	public String getProperty(String key) throws PyxisException {
		return getPropertyInternal_(key, PATH_CONFIG);
	}

	/**
	 * 从配置中心获取配置项，当且仅当获取不到返回{@code defaultVal}
	 * 
	 * @param key 配置项
	 * @param defaultVal 默认值
	 * @return 配置值 or {@code defaultVal}
	 * @throws ConfigurationException
	 */
	public String getProperty(String key, String defaultVal) throws ConfigurationException {
		// The default replaces only a null result; an empty string from either source is returned
		// as is, and a PyxisException still propagates.
		String configval = getProperty(key);
		return (configval != null) ? configval : defaultVal;

	}

	/**
	 * Trims and validates the key, throwing IllegalArgumentException rather than PyxisException
	 * for null or blank keys. It then registers the report key before the lookup, so keys are
	 * recorded even when no source has them, and returns the local value or falls back to the
	 * central store. E.g. key " db.url " becomes "db.url"; if local has nothing,
	 * centralConfig.getProperty(PATH_CONFIG, "db.url") decides the result.
	 */
	public String getPropertyInternal_(String key, String parentPath) throws PyxisException {
		if (key == null) {
			throw new IllegalArgumentException("Config's key cannot be null.");
		}
		key = key.trim();
		if (key.isEmpty()) {
			throw new IllegalArgumentException("Config's key cannot be blank.");
		}

		// 上报需要获取的所有key
		configReporter.putReportKey(parentPath + REPORT_KEY_SEP + key);

		// 先从本地配置文件中获取，获取不到再从zookeeper获取
		String value = getFromLocal(key);
		// A non-null local value, even an empty one, wins and the central store is not asked.
		if (value != null) {
			return value;
		}
		return getFromCenter(parentPath, key);
	}

	/**
	 * 从配置中心获取key对应的配置项，并转成Long类型。
	 * 
	 * @param key 配置项
	 * @return Long型配置值 or null
	 * @throws PyxisException
	 */
	public Long getLongProperty(String key) throws PyxisException {
		// Only the key is trimmed, not the value, so a value like " 42" fails to parse and
		// surfaces as PyxisException with the NumberFormatException as cause; a missing key gives
		// null, not an exception.
		String value = getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new PyxisException("Not legal long-format config value.", e);
		}
	}

	/**
	 * 从配置中心获取key对应的配置项，并转成Integer类型。
	 * 
	 * @param key 配置项
	 * @return Integer型配置值 or null
	 * @throws PyxisException
	 */
	public Integer getIntProperty(String key) throws PyxisException {
		// Same pattern as getLongProperty; an out-of-range value such as 3000000000 also fails
		// parsing.
		String value = getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new PyxisException("Not legal int-format config value.", e);
		}
	}

	/**
	 * 从配置中心获取key对应的配置项，并转成Short类型。
	 * 
	 * @param key 配置项
	 * @return Short型配置值 or null
	 * @throws PyxisException
	 */
	public Short getShortProperty(String key) throws PyxisException {
		// Accepts only -32768..32767, so "40000" throws PyxisException.
		String value = getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			return Short.parseShort(value);
		} catch (NumberFormatException e) {
			throw new PyxisException("Not legal short-format config value.", e);
		}
	}

	/**
	 * 从配置中心获取key对应的配置项，并转成Byte类型。
	 * 
	 * @param key 配置项
	 * @return Byte型配置值 or null
	 * @throws PyxisException
	 */
	public Byte getByteProperty(String key) throws PyxisException {
		// Accepts only -128..127, so "200" throws PyxisException.
		String value = getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			return Byte.parseByte(value);
		} catch (NumberFormatException e) {
			throw new PyxisException("Not legal byte-format config value.", e);
		}
	}

	/**
	 * 从配置中心获取key对应的配置项，并转成Float类型。
	 * 
	 * @param key 配置项
	 * @return Float型配置值 or null
	 * @throws PyxisException
	 */
	public Float getFloatProperty(String key) throws PyxisException {
		// Float.parseFloat trims surrounding whitespace itself and accepts forms such as "1e3" and
		// "NaN".
		String value = getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			throw new PyxisException("Not legal float-format config value.", e);
		}
	}

	/**
	 * 从配置中心获取key对应的配置项，并转成Double类型。
	 * 
	 * @param key 配置项
	 * @return Double型配置值 or null
	 * @throws PyxisException
	 */
	public Double getDoubleProperty(String key) throws PyxisException {
		String value = getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new PyxisException("Not legal double-format config value.", e);
		}
	}

	/**
	 * 从配置中心获取key对应的配置项，并转成Boolean类型。
	 * 
	 * @param key 配置项
	 * @return Boolean型配置值 or null
	 * @throws PyxisException
	 */
	public Boolean getBooleanProperty(String key) throws PyxisException {
		String value = getProperty(key);
		if (value == null) {
			return null;
		}
		// Never throws: any text other than "true" in any letter case, such as "yes" or "1",
		// yields false.
		return Boolean.parseBoolean(value);
	}

	/**
	 * Queries only the local source, without reporting and without central fallback.
	 */
	String getFromLocal(String key) {
		return localConfig.getProperty(key);
	}

	/**
	 * Requires init or setCentralConfig to have set centralConfig.
	 */
	private String getFromCenter(String parent, String key) {
		return centralConfig.getProperty(parent, key);
	}

	@Override
	public Configuration addChangeListener(ConfigChangeListener listener) {
		// Listeners attach to the central store only; local values are not watched here.
		centralConfig.addChangeListener(listener);
		return this;
	}

	/**
	 * A store set before init is kept instead of a new ZookeeperConfig. Set afterwards, it
	 * replaces the store used by later lookups and addChangeListener, while listeners added
	 * earlier stay on the old store.
	 */
	public void setCentralConfig(CentralConfig centralConfig) {
		this.centralConfig = centralConfig;
	}

	/**
	 * Replacing the local source after init changes later lookups but not environment, runMode or
	 * applicationName, which init has already copied.
	 */
	public void setLocalConfig(ExtConfiguration localConfig) {
		this.localConfig = localConfig;
	}

	/**
	 * The reporter thread runs whichever reporter is set when startReporter is called; a later
	 * replacement only receives new report keys.
	 */
	public void setConfigReporter(ConfigReporter configReporter) {
		this.configReporter = configReporter;
	}

	/**
	 * Runs once, guarded by the volatile flag and a lock on this; if it throws, initialized stays
	 * false and a later call repeats the whole sequence.
	 */
	public void init() throws PyxisException {
		if (initialized) {
			return;
		}
		synchronized (this) {
			if (initialized) {
				return;
			}

			// Only null if setLocalConfig(null) was called, since the field starts as
			// LocalConfig.getInstance().
			if (localConfig == null) {
				localConfig = LocalConfig.getInstance();
			}
			// local配置上报功能取消
			if (localConfig instanceof Reportable) {
				((Reportable)localConfig).noreport();
			}

			environment = localConfig.getEnvironment();
			runMode = localConfig.getRunMode();
			applicationName = localConfig.getAppName();

			// Address order: explicit argument, then the two local keys in turn, then the dev-only
			// fallback; a blank resolved value counts as missing, but a blank explicit argument is
			// only trimmed.
			if (address == null) {
				address = localConfig.getProperty(INTERN_CONFIG_ZKADDR1);
				if (address == null) {
					address = localConfig.getProperty(INTERN_CONFIG_ZKADDR2);
				}
				if (address == null || address.trim().length() == 0) {
					// 判断是否在开发环境
					if (!"dev".equals(environment)) {
						throw new PyxisException(
							"Pyxis cannot get required zookeeper server address with config[pyxis.zkservers or common.zkservers].");
					}

					logger
						.warn("Pyxis required zookeeper server address is not found with config[pyxis.zkservers or common.zkservers], use [" + CONFIG_ZKADDR_DEV + "] instead in 'dev' environment.");
					// 开发环境下，默认使用这个地址
					address = CONFIG_ZKADDR_DEV;
				}
			}
			// Trimmed here so the stored address is what getInstance compares against later.
			address = address.trim();
			logger.info(
				"====================================================================================================================");
			logger.info("AppName: " + applicationName + ", RunMode: " + runMode + ", Env: " + environment
					+ ", Pyxis' zk server address is [" + address + "].");
			logger.info(
				"====================================================================================================================");

			// An injected central store is kept; otherwise the default is built from the resolved
			// address and the values read above.
			if (centralConfig == null) {
				centralConfig = new ZookeeperConfig(address, runMode, environment, applicationName);
			}
			// 开启上报定时任务
			startReporter();

			initialized = true;
		}
	}

	/**
	 * Starts reporting only when runMode is "online" or the system property config.report is
	 * "true". The begin and interval values default to 120 and 300 and are multiplied by 1000,
	 * giving 120000 and 300000. Any failure, such as a non-numeric property, is logged and
	 * swallowed, so init still completes without a reporter.
	 */
	private void startReporter() {
		try {
			// 线上模式定时上报,-Dconfig.report=true模式定时上报，默认daily模式不上报。
			if ("online".equals(runMode) || "true".equals(System.getProperty("config.report"))) {
				String beginSleepSeconds = System.getProperty(INTERN_REPORT_BEGIN_SLEEP, "120");
				String intervalSleepSeconds = System.getProperty(INTERN_REPORT_INTERVAL_SLEEP, "300");
				loopReporterTask = new LoopTaskRunnable(configReporter, Integer.parseInt(beginSleepSeconds) * 1000,
					Integer.parseInt(intervalSleepSeconds) * 1000);
				Thread reporterThread = new Thread(loopReporterTask, "pyxis-central-config-reporter");
				// Daemon, so this thread does not keep the JVM alive.
				reporterThread.setDaemon(true);
				reporterThread.start();

				logger.info("Pyxis config reporter is started[beginSleep=" + beginSleepSeconds + "s, intervalSleep="
						+ intervalSleepSeconds + "s], and will stop local config reporter.");
			}
		} catch (Exception e) {
			logger.warn("Start pyxis config reporter failed.", e);
		}
	}

	public String getEnvironment() throws ConfigurationException {
		return environment;
	}

	public String getRunMode() throws ConfigurationException {
		return runMode;
	}

	public String getAppName() throws ConfigurationException {
		return applicationName;
	}

	/**
	 * Stops the reporter loop if one was started; a later init call does not restart it, because
	 * init returns early once initialized.
	 */
	@Override
	public void noreport() {
		if (loopReporterTask != null) {
			loopReporterTask.setLoopingBreak();
		}
	}

	/**
	 * Reporter that turns a stored report key back into a display key and a freshly read value.
	 */
	class PyxisConfigReporterImpl extends ConfigReporterImpl {

		public PyxisConfigReporterImpl(ExtConfiguration configuration) {
			super(configuration);
		}

		@Override
		protected String[] getConfigKeyAndValue(final String reportKey) {
			// Splits on the first separator: P$$@@||a gives parent P and key a and returns [Pa,
			// value]. Re-reading through getPropertyInternal_ hands the same report key to
			// configReporter again and still prefers the local value.
			int index = reportKey.indexOf(REPORT_KEY_SEP);
			String parent = reportKey.substring(0, index);
			String key = reportKey.substring(index + REPORT_KEY_SEP.length());
			return new String[] { parent + key, getPropertyInternal_(key, parent) };
		}
	}
}
