/*
 * Rewrites placeholder expressions such as ${key} or ${key:default} in every bean definition of
 * the factory, using values read from a Configuration that defaults to the PyxisConfig singleton.
 * It also keeps singleton beans updated when those values change. postProcessBeanFactory first
 * indexes which placeholder keys appear in each singleton's string property values, then lets a
 * BeanDefinitionVisitor resolve the definitions in place through parseStringValue. On a change
 * event, the listener finds the affected bean properties by key, re-resolves their original
 * expressions, converts each result to the setter's type and writes it into the live bean through
 * a cached BeanWrapper. Prefix, suffix, separator and null value are read again at each
 * resolution, so they apply both at startup and to later updates.
 */
package com.prinerel.pyxis.client;

import com.prinerel.orion.config.ConfigChangeListener;
import com.prinerel.orion.config.Configuration;
import com.prinerel.orion.config.ConfigurationException;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessorUtils;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.core.MethodParameter;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.StringUtils;
import org.springframework.util.StringValueResolver;

/**
 * {@link BeanFactoryPostProcessor} which replaces placeholders like {@code ${ }} in bean definitions with values from the configuration center,
 * and updates statically defined properties of singleton beans when the related configuration changes. Field {@link #order} decides when this
 * post-processor runs relative to other {@link BeanFactoryPostProcessor}s.<br/>
 * </p>
 * Demo:
 * 
 * <pre>
 * {@code
 * <bean id="pyxisPlaceholderConfigurer" class="com.prinerel.pyxis.client.PyxisPlaceholderConfigurer">
 *      <property name="order" value="1"/>
 * </bean>
 * }
 * </pre>
 */

public class PyxisPlaceholderConfigurer implements BeanFactoryPostProcessor, PriorityOrdered, BeanNameAware, BeanFactoryAware {

	private static Logger logger = LoggerFactory.getLogger(PyxisPlaceholderConfigurer.class);

	/** The default placeholder prefix: {@value} */
	public static final String DEFAULT_PLACEHOLDER_PREFIX = "${";

	/** The default placeholder suffix: {@value} */
	public static final String DEFAULT_PLACEHOLDER_SUFFIX = "}";

	/** The default value separator: {@value} */
	public static final String DEFAULT_VALUE_SEPARATOR = ":";

	/**
	 * Left null until postProcessBeanFactory, which falls back to PyxisConfig.getInstance() unless
	 * setConfiguration supplied one.
	 */
	private Configuration configuration;

	private String beanName;

	private BeanFactory beanFactory;

	/**
	 * When non-null, any fully resolved string equal to it becomes null; null turns this off.
	 */
	private String nullValue;

	private String placeholderPrefix = DEFAULT_PLACEHOLDER_PREFIX;

	private String placeholderSuffix = DEFAULT_PLACEHOLDER_SUFFIX;

	private String valueSeparator = DEFAULT_VALUE_SEPARATOR;

	/**
	 * Integer.MAX_VALUE is the lowest precedence in Spring ordering, so by default this runs after
	 * post-processors with a lower order value.
	 */
	private int order = Integer.MAX_VALUE;

	/**
	 * Maps each key to every bean property whose original expression mentions it; filled while
	 * postProcessBeanFactory walks the definitions and read by the change listener. E.g. "${a}" on
	 * bean x and "${a}-${b}" on bean y give a → [x, y] and b → [y].
	 */
	private Map<String, List<BeanProperty>> placeholder2BeanPropertys = new HashMap<String, List<BeanProperty>>();
	/**
	 * Keys whose placeholder carried a default and fell back to its key part during resolution;
	 * only these are re-resolved when their value is deleted.
	 */
	private Set<String> hasDefaultPlaceholders = new HashSet<String>();

	/**
	 * Wrappers around live bean instances, keyed only by bean name.
	 */
	private ConcurrentMap<String, BeanWrapper> beanWrappers = new ConcurrentHashMap<String, BeanWrapper>();

	public int getOrder() {
		return order;
	}


	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	/**
	 * Set the separator to use for splitting a property string into a key and a default value. Default is ":". Set this to {@code null} to turn off the functionality for splitting default values.
	 */
	public void setValueSeparator(String valueSeparator) {
		this.valueSeparator = valueSeparator;
	}

	/**
	 * Visit each bean definition in the given bean factory and attempt to replace ${...} property placeholders with values from the config source(s).
	 */
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactoryToProcess) throws BeansException {
		// PyxisException is a ConfigurationException, so a getInstance failure, such as no server
		// address outside 'dev', aborts startup as a BeansException; the anonymous subclass is
		// needed because BeansException is abstract.
		if (this.configuration == null) {
			try {
				this.configuration = PyxisConfig.getInstance();
			} catch (ConfigurationException e) {
				throw new BeansException("Get pyxis config instance failed.", e) {};
			}
		}
		// One resolver serves the definition visitor, alias resolution and all later change
		// events.
		StringValueResolver valueResolver = new PlaceholderResolvingStringValueResolver();

		// 初始化的时候是不知道Bean是怎么依赖的placeholder的，所以变更Callback的时候需要把变更的Key对应的Bean名字，beanfactory，属性，表达式都准备了，放到map中
		// 属性值更新时再根据BeanFactory设置属性值，已经代码简单集中
		this.configuration.addChangeListener(new BeanPropertyChangeListener(valueResolver));

		// The visitor writes resolved strings back into each definition.
		BeanDefinitionVisitor visitor = new BeanDefinitionVisitor(valueResolver);
		String[] beanNames = beanFactoryToProcess.getBeanDefinitionNames();
		for (int i = 0; i < beanNames.length; i++) {
			// Check that we're not parsing our own bean definition,
			// to avoid failing on unresolvable placeholders in properties file
			// locations.
			if (beanNames[i].equals(beanName) && beanFactoryToProcess.equals(beanFactory)) {
				// Only the definition under this post-processor's own name in its own factory is
				// skipped.
				continue;
			}
			BeanDefinition bd = beanFactoryToProcess.getBeanDefinition(beanNames[i]);
			try {
				// 分析Placeholder之间的关联信息
				parsePlaceholder2BeanPropertys(beanNames[i], bd, beanFactoryToProcess);
				// Indexing must run before the visitor, which replaces the expressions in place;
				// afterwards the placeholders would no longer be visible in the definition.
				visitor.visitBeanDefinition(bd);
			} catch (BeanDefinitionStoreException ex) {
				// Rethrows with the definition's resource description and bean name; only the
				// original exception's message is carried over.
				throw new BeanDefinitionStoreException(bd.getResourceDescription(), beanNames[i], ex.getMessage());
			}
		}

		// Resolve placeholders in alias target names and aliases as well.
		beanFactoryToProcess.resolveAliases(valueResolver);
	}

	/**
	 * Indexes only singletons and only property values held as TypedStringValue; the unresolved
	 * string is stored with bean and property name under each key it contains. getPlaceholders
	 * never returns null, so a value without placeholders simply adds nothing.
	 */
	private void parsePlaceholder2BeanPropertys(String beanName, BeanDefinition bd, ConfigurableListableBeanFactory beanFactory) {
		// 仅提供对单例对静态Bean的更新

		if (!bd.isSingleton()) {
			return;
		}
		// Note: Only statically defined properties will be taken into account here
		// (that is, no constructor args or property values resolved at a later stage)

		MutablePropertyValues mutablePropertyValues = bd.getPropertyValues();
		PropertyValue[] propertyValues = mutablePropertyValues.getPropertyValues();
		if (propertyValues != null) {
			for (PropertyValue propertyValue : propertyValues) {
				try {
					Object value = propertyValue.getValue();
					if (value instanceof TypedStringValue) {
						String strValue = ((TypedStringValue)value).getValue();

						Set<String> placeholders = getPlaceholders(strValue);
						if (placeholders != null) {
							BeanProperty beanProperty = new BeanProperty(beanFactory, beanName, propertyValue.getName(), strValue);
							for (String placeholder : placeholders) {
								addPlaceholder2BeanProperty(placeholder, beanProperty);
							}
						}
					}
				} catch (Exception e) {
					// A failure here only loses live updates for that property; startup continues.
					logger.warn("Parse bean[" + beanName + "] property[" + propertyValue.getName() + "]'s placeholder failed, cause: " + e.getMessage()
							+ ", ignore it with 'no real time update'.");
				}

			}
		}
	}


	/**
	 * Registered before the definitions are indexed; each change event re-resolves and writes
	 * every property that mentions the changed key.
	 */
	private class BeanPropertyChangeListener implements ConfigChangeListener {
		private final StringValueResolver valueResolver;

		public BeanPropertyChangeListener(StringValueResolver valueResolver) {
			this.valueResolver = valueResolver;
		}

		@Override
		public void onChange(String key, String path, String newVal) {
			// 值被删除时，仅对带默认值的占位符更新
			if (newVal == null && !hasDefaultPlaceholders.contains(key)) {
				// Deletions are ignored for keys without a default, leaving the bean's current
				// value in place; for a key with a default the expression resolves to that default
				// again.
				return;
			}

			// The new value is used only for the check above: each property's whole original
			// expression is resolved again through the configuration, so other placeholders in it
			// are re-read too. E.g. with "${a}-${b}", a change to a yields the new a joined with
			// the current b.
			List<BeanProperty> relatedBeanProperties = PyxisPlaceholderConfigurer.this.placeholder2BeanPropertys.get(key);
			if (relatedBeanProperties != null) {
				for (BeanProperty beanProperty : relatedBeanProperties) {
					try {
						// The first change for a bean calls getBean and caches the wrapper, so
						// later updates reuse that instance.
						BeanWrapper beanWrapper = getBeanWrapper(beanProperty.beanFactory, beanProperty.beanName);
						String newPropValue = valueResolver.resolveStringValue(beanProperty.propertyExpr);

						// Skips properties without a setter and names like a.b or list[0]; such
						// properties keep their value without any warning.
						boolean writeable = beanWrapper.isWritableProperty(beanProperty.propertyName) && !PropertyAccessorUtils.isNestedOrIndexedProperty(beanProperty.propertyName);
						if (writeable) {
							TypeConverter converter = beanProperty.beanFactory.getTypeConverter();
							PropertyDescriptor pd = beanWrapper.getPropertyDescriptor(beanProperty.propertyName);
							MethodParameter methodParam = BeanUtils.getWriteMethodParameter(pd);
							// Converts with the factory's TypeConverter to the setter's parameter
							// type, e.g. "30" for an int property becomes 30.
							Object convertedValue = converter.convertIfNecessary(newPropValue, pd.getPropertyType(), methodParam);

							beanWrapper.setPropertyValue(beanProperty.propertyName, convertedValue);
						}
					} catch (Exception e) {
						// A failure for one property is logged and does not stop updates of the
						// others.
						logger.warn("Update bean[" + beanProperty.beanName + "]'s property[" + beanProperty.propertyName + "] failed of key[" + key + "] changed.", e);
					}
				}
			}

		}
	};


	/**
	 * Appends to the list for the key, creating the list on first use; the same BeanProperty
	 * object may sit under several keys.
	 */
	private void addPlaceholder2BeanProperty(String placeholder, BeanProperty beanProperty) {
		List<BeanProperty> properties = placeholder2BeanPropertys.get(placeholder);
		if (properties == null) {
			properties = new ArrayList<PyxisPlaceholderConfigurer.BeanProperty>();
			placeholder2BeanPropertys.put(placeholder, properties);
		}
		properties.add(beanProperty);
	}

	/**
	 * Scans left to right for prefix…suffix pairs without tracking nesting and keeps the key part
	 * before the separator. E.g. "${a:1}-${b}" yields {a, b}, while "${x${y}}" yields the single
	 * entry "x${y" because the first suffix closes the match. Null or empty input gives an empty
	 * set.
	 */
	private Set<String> getPlaceholders(String str) {
		if (str == null) {
			return Collections.emptySet();
		}

		int strLen = str.length();
		if (strLen == 0) {
			return Collections.emptySet();
		}
		int closeLen = this.placeholderSuffix.length();
		int openLen = this.placeholderPrefix.length();

		Set<String> set = new HashSet<String>();

		int start = 0;
		while (start < (strLen - closeLen)) {
			int startIndex = str.indexOf(this.placeholderPrefix, start);
			if (startIndex < 0) {
				break;
			}

			startIndex += openLen;
			int endIndex = str.indexOf(this.placeholderSuffix, startIndex);
			if (endIndex < 0) {
				break;
			}

			set.add(extractPlaceholder(str.substring(startIndex, endIndex)));

			start = endIndex + closeLen;
		}
		return set;
	}

	/**
	 * With the default separator, "a:1" gives "a" and "a" stays "a"; a null separator keeps the
	 * whole expression.
	 */
	private String extractPlaceholder(String placeholderExpr) {
		if (valueSeparator == null) {
			return placeholderExpr;
		}
		int colonIndex = placeholderExpr.indexOf(valueSeparator);
		return (colonIndex != -1) ? placeholderExpr.substring(0, colonIndex) : placeholderExpr;
	}


	/**
	 * Parse the given String value recursively, to be able to resolve nested placeholders inside placeholder keys.
	 * 
	 * @param strVal the String value
	 * @param visitedPlaceholders the originally specified property placeholders, to be able to detect circular references
	 * @return the resolved String value
	 * @throws BeanDefinitionStoreException if a circular placeholder reference is found or an unresolvable placeholder is encountered
	 */
	public String parseStringValue(String strVal, Set<String> visitedPlaceholders) {
		// Resolves each outermost placeholder by first resolving placeholders inside its key, then
		// looking the key up. If that misses and the key contains the separator, the text before
		// it is looked up and the text after it is the default. E.g. "${a:${b}}" with b=x and no
		// a: the inner call turns "a:${b}" into "a:x", the lookup of "a:x" misses, so "a" is
		// looked up, recorded as having a default, and "x" is used.
		StringBuffer buf = new StringBuffer(strVal);

		int startIndex = strVal.indexOf(this.placeholderPrefix);
		while (startIndex != -1) {
			int endIndex = findPlaceholderEndIndex(buf, startIndex);
			if (endIndex != -1) {
				String placeholder = buf.substring(startIndex + this.placeholderPrefix.length(), endIndex);
				// The set holds keys on the current resolution path; meeting one again before its
				// replacement finishes counts as circular.
				if (!visitedPlaceholders.add(placeholder)) {
					throw new BeanDefinitionStoreException("Circular placeholder reference '" + placeholder + "' in property definitions");
				}
				// Recursive invocation, parsing placeholders contained in the placeholder key.
				placeholder = parseStringValue(placeholder, visitedPlaceholders);
				// Now obtain the value for the fully resolved key...
				String propVal = this.configuration.getProperty(placeholder);
				// The separator is applied only when the full expression misses, so a key that
				// itself contains the separator and has a value is used whole.
				if (propVal == null && this.valueSeparator != null) {
					int separatorIndex = placeholder.indexOf(this.valueSeparator);
					if (separatorIndex != -1) {
						String actualPlaceholder = placeholder.substring(0, separatorIndex);
						String defaultValue = placeholder.substring(separatorIndex + this.valueSeparator.length());
						hasDefaultPlaceholders.add(actualPlaceholder);
						propVal = this.configuration.getProperty(actualPlaceholder);
						if (propVal == null) {
							propVal = defaultValue;
						}
					}
				}
				if (propVal != null) {
					// Replaces from the prefix through the suffix inclusive.
					buf.replace(startIndex, endIndex + this.placeholderSuffix.length(), propVal);
					if (logger.isTraceEnabled()) {
						logger.trace("Resolved placeholder '" + placeholder + "'");
					}

					// 跳过替换进来的内容，不再解析其中的占位符
					startIndex = buf.indexOf(this.placeholderPrefix, startIndex + propVal.length());

					// Removed after success, so the same key may appear again later in the string,
					// e.g. "${a}/${a}".
					visitedPlaceholders.remove(placeholder);
				} else {
					// A missing key without a default fails the whole definition at startup;
					// during a change event the listener logs it instead.
					throw new BeanDefinitionStoreException("Could not resolve placeholder '" + placeholder + "'");
				}
			} else {
				// An unmatched prefix ends parsing and leaves the rest of the text unchanged.
				startIndex = -1;
			}
		}

		return buf.toString();
	}

	/**
	 * Finds the suffix that closes the prefix at startIndex by counting nested prefixes. E.g. in
	 * "${a${b}}" the inner prefix at 3 raises the depth, the suffix at 6 lowers it, and 7 is
	 * returned; -1 means no closing suffix.
	 */
	private int findPlaceholderEndIndex(CharSequence buf, int startIndex) {
		int index = startIndex + this.placeholderPrefix.length();
		int withinNestedPlaceholder = 0;
		while (index < buf.length()) {
			if (StringUtils.substringMatch(buf, index, this.placeholderSuffix)) {
				if (withinNestedPlaceholder > 0) {
					withinNestedPlaceholder--;
					index = index + this.placeholderSuffix.length();
				} else {
					return index;
				}
			} else if (StringUtils.substringMatch(buf, index, this.placeholderPrefix)) {
				withinNestedPlaceholder++;
				index = index + this.placeholderPrefix.length();
			} else {
				index++;
			}
		}
		return -1;
	}

	/**
	 * Wrappers are created lazily; if two threads race, putIfAbsent keeps the first wrapper and
	 * both use it. Because the key is the bean name alone, the factory argument only matters on
	 * first creation.
	 */
	public BeanWrapper getBeanWrapper(ConfigurableListableBeanFactory beanFactory, String beanName) {
		BeanWrapper wrapper = beanWrappers.get(beanName);
		if (wrapper == null) {
			wrapper = new BeanWrapperImpl(beanFactory.getBean(beanName));
			BeanWrapper existing = beanWrappers.putIfAbsent(beanName, wrapper);
			if (existing != null) {
				wrapper = existing;
			}
		}
		return wrapper;
	}

	/**
	 * Stores the unresolved expression, not its value, so every update can resolve it again in
	 * full.
	 */
	public static class BeanProperty {

		ConfigurableListableBeanFactory beanFactory;
		String beanName;
		String propertyName;
		String propertyExpr;

		public BeanProperty(ConfigurableListableBeanFactory beanFactory, String beanName, String propertyName, String propertyExpr) {
			this.beanFactory = beanFactory;
			this.beanName = beanName;
			this.propertyName = propertyName;
			this.propertyExpr = propertyExpr;
		}
	}

	/**
	 * 设置Configuration对象，默认的工厂类仅有PyxisConfig实现，如果有其他诉求，需要实现Configuration接口
	 * 
	 * @param configuration
	 */
	public void setConfiguration(Configuration configuration) {
		// Must be set before postProcessBeanFactory runs to replace the PyxisConfig default.
		this.configuration = configuration;
	}



	/**
	 * 
	 * 设置表示null的值，解析结果等于该值时返回null
	 * 
	 * @param nullValue
	 */
	public void setNullValue(String nullValue) {
		this.nullValue = nullValue;
	}

	/**
	 * 
	 * 设置解析的前缀
	 * 
	 * @param placeholderPrefix
	 */
	public void setPlaceholderPrefix(String placeholderPrefix) {
		// Prefix and suffix are read on every scan, including later change events, so changing
		// them after startup alters how stored expressions are parsed.
		this.placeholderPrefix = placeholderPrefix;
	}

	/**
	 * 
	 * 设置解析的后缀
	 * 
	 * @param placeholderSuffix
	 */
	public void setPlaceholderSuffix(String placeholderSuffix) {
		this.placeholderSuffix = placeholderSuffix;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	private class PlaceholderResolvingStringValueResolver implements StringValueResolver {

		public String resolveStringValue(String strVal) {
			String value = parseStringValue(strVal, new HashSet<String>());
			return (value.equals(nullValue) ? null : value);
		}
	}

}
