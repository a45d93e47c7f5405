/*
 * Loads the Spring context, prints the greeting bean, reads three configs through the singleton,
 * then registers a listener that prints each change together with the bean's current state. The
 * main thread then blocks forever, so printing continues until the process is stopped.
 */
package com.prinerel.pyxis.client.example;

import com.prinerel.orion.config.ConfigChangeListener;
import com.prinerel.pyxis.client.PyxisConfig;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The library's example: loads pyxis-example.xml, whose placeholders {@link com.prinerel.pyxis.client.PyxisPlaceholderConfigurer}
 * resolves, reads a few configs through {@link PyxisConfig}, and prints each change until it is stopped.
 */
public class PyxisExample {

	public static void main(String[] args) throws Exception {
		// final, so that the anonymous listener below can read the context.
		final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("pyxis-example.xml");
		System.out.println("Bean: " + context.getBean("greeting"));

		// Takes the address from local settings such as pyxis.zkservers, as PyxisConfigTest shows.
		PyxisConfig config = PyxisConfig.getInstance();
		System.out.println("example.message = " + config.getProperty("example.message", "none"));
		System.out.println("example.times as int = " + config.getIntProperty("example.times"));
		System.out.println("example.enabled as boolean = " + config.getBooleanProperty("example.enabled"));
		config.addChangeListener(new ConfigChangeListener() {
			public void onChange(String key, String path, String newVal) {
				// Printing the bean alongside each change shows whether the new value has reached
				// it.
				System.out.println("Changed: " + key + " = " + newVal + " (" + path + "), bean is " + context.getBean("greeting"));
			}
		});
		// A thread joining itself never returns, which keeps the JVM and the listener alive.
		Thread.currentThread().join();
	}

	/**
	 * A plain setter bean that pyxis-example.xml configures, and whose message and times the
	 * Spring test reads.
	 */
	public static class Greeting {

		private String message;
		private int times;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getTimes() {
			return times;
		}

		public void setTimes(int times) {
			this.times = times;
		}

		@Override
		public String toString() {
			return "Greeting[message=" + message + ", times=" + times + "]";
		}
	}
}
