/*
 * Base for central configuration clients: it keeps the connection settings, the registered change
 * listeners and a target-to-sources mapping of config keys, and leaves getProperty to subclasses.
 * A subclass reports a changed value through handleChange, which submits one task to
 * listenerExecutor; that task calls each listener registered at that moment, in registration
 * order. setConfigMapping records that a source key feeds a target key and is written so
 * concurrent callers share one set per target.
 */
package com.prinerel.pyxis.client.intern;

import static com.prinerel.pyxis.client.util.Constants.THREAD_LISTENER_EXECUTOR;

import com.prinerel.orion.config.ConfigChangeListener;
import com.prinerel.orion.config.Configuration;
import com.prinerel.orion.util.thread.OrionThreadpool;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CentralConfigSupport implements CentralConfig {
	protected final Logger logger = LoggerFactory.getLogger(Configuration.class);
	protected final String address;
	protected final String runMode;
	protected final String environment;
	protected final String applicationName;
	protected final String applicationNamePrefix;
	/**
	 * Keyed by target; each value is the set of source keys that setConfigMapping linked to that
	 * target.
	 */
	protected ConcurrentMap<String, Set<String>> relationMappings = new ConcurrentHashMap<String, Set<String>>();
	protected List<ConfigChangeListener> changeListeners = new CopyOnWriteArrayList<ConfigChangeListener>();
	protected ConcurrentMap<String, Boolean> logConfigFlags = new ConcurrentHashMap<String, Boolean>();
	protected OrionThreadpool listenerExecutor = OrionThreadpool.newFixedThreadpool(THREAD_LISTENER_EXECUTOR, 3);

	public CentralConfigSupport(String address, String runMode, String environment, String applicationName) {
		this.address = address;
		this.runMode = runMode;
		this.environment = environment;
		this.applicationName = applicationName;
		// Precomputed once, e.g. applicationName "shop" gives "shop.".
		this.applicationNamePrefix = this.applicationName + ".";
	}

	@Override
	public CentralConfig addChangeListener(ConfigChangeListener listener) {
		// Registering the same listener twice is ignored, so one change never reaches a listener
		// twice; the method returns this so calls can be chained.
		if (!this.changeListeners.contains(listener)) {
			this.changeListeners.add(listener);
		}
		return this;
	}

	/**
	 * Nothing is submitted when no listener is registered, so changes that nobody listens for cost
	 * no pool task.
	 */
	protected void handleChange(final String key, final String keyPath, final String value) {
		if (this.changeListeners != null && !this.changeListeners.isEmpty()) {

			listenerExecutor.execute(new Runnable() {
				public void run() {
					// Iterating the copy-on-write list walks a snapshot, so a listener added while
					// this loop runs is not called for this change.
					for (ConfigChangeListener listener : changeListeners)
						try {
							listener.onChange(key, keyPath, value);
						} catch (Exception e) {
							// A failing listener is only logged, and the loop goes on, so one bad
							// listener cannot stop the others from hearing the change.
							logger.error(
									"Execute config[key: " + key + ", path: " + keyPath + "]'s change listener["
											+ listener + "] failed.",
									e);
						}
				}
			});
		}
	}

	/**
	 * Links source to target, e.g. calling it with ("a", "t") and then ("b", "t") leaves "t"
	 * mapped to {"a", "b"}.
	 */
	protected void setConfigMapping(String source, String target) {
		Set<String> sources = this.relationMappings.get(target);
		if (sources == null) {
			sources = new CopyOnWriteArraySet<String>();
			// If another thread installed a set for this target first, putIfAbsent returns it and
			// that set is used, so no source is added to a set that was dropped.
			Set<String> sources_ = this.relationMappings.putIfAbsent(target, sources);
			if (sources_ != null)
				sources = sources_;
		}
		if (!sources.contains(source))
			sources.add(source);
	}
}
