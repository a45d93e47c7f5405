/*
 * Tests Spring wiring through pyxis-example.xml: placeholders are resolved from the ZooKeeper
 * nodes and the bean is updated in place on change. An unresolvable placeholder must make the
 * context's refresh fail.
 */
package com.prinerel.pyxis.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prinerel.pyxis.client.example.PyxisExample;

import org.junit.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class PyxisPlaceholderConfigurerTest extends ZookeeperTestSupport {

	@Test
	public void resolvesExampleAndUpdatesItOnChange() throws Exception {
		write("example.message", "hello");
		// Lets the instance that the context's configuration builds without an address reach the
		// test server.
		System.setProperty("pyxis.zkservers", address);
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("pyxis-example.xml")) {
			PyxisExample.Greeting greeting = context.getBean(PyxisExample.Greeting.class);
			assertEquals("hello", greeting.getMessage());
			assertEquals(3, greeting.getTimes());

			write("example.message", "bye");
			// Polls the same bean object for up to 100 × 100 ms, about 10 seconds, so the check
			// passes only if the existing bean is updated.
			for (int i = 0; i < 100 && !"bye".equals(greeting.getMessage()); i++) {
				Thread.sleep(100);
			}
			assertEquals("bye", greeting.getMessage());
		}
	}

	@Test
	public void unresolvablePlaceholderFailsRefresh() {
		System.setProperty("pyxis.zkservers", address);
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			// No test writes spring.missing, so refresh throws a BeanDefinitionStoreException.
			// fail is reached only if refresh succeeds.
			context.registerBeanDefinition("configurer", new RootBeanDefinition(PyxisPlaceholderConfigurer.class));
			context.registerBeanDefinition("greeting", BeanDefinitionBuilder.genericBeanDefinition(PyxisExample.Greeting.class)
					.addPropertyValue("message", "${spring.missing}").getBeanDefinition());
			context.refresh();
			fail("an unresolvable placeholder");
		} catch (BeanDefinitionStoreException expected) {
		}
	}
}
