/*
 * Checks startup. The web context must be active with the root context as its parent, and the
 * action mapping bean must exist only in the web context. The root path must serve the bundled
 * index.html unchanged. The etesta profile and the type filter read by the run listener must take
 * effect.
 */
package com.mellavex.eweb;

import static org.junit.Assert.*;

import com.mellavex.eweb.actionsmgr.ActionMapping;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.StreamUtils;

/**
 * 启动：根上下文和 web 上下文；首页；EsenRunListener 的 profile 与 typefilter
 */
public class StartTest extends WebTestBase {

	/**
	 * The test's root context, expected to be the web context's parent.
	 */
	@Autowired
	private ApplicationContext root;

	@Autowired
	private Environment env;

	@Test
	public void bothContextsUp() {
		AbstractApplicationContext web = EsenWebMvcConfigurer.getApplicaContext();
		assertTrue(web.isActive());
		assertSame(root, web.getParent());
		assertNotNull(web.getBean(ActionMapping.class));
		assertFalse(root.containsBean("platfrom_action_mapping")); // 只在 web 上下文中
	}

	@Test
	public void rootAnswersIndexHtml() throws Exception {
		Response r = get("/");
		assertEquals(200, r.status);
		// Compares with the classpath copy, decoded as UTF-8 in the same way as the response body.
		byte[] index = StreamUtils.copyToByteArray(getClass().getResourceAsStream("/META-INF/resources/index.html"));
		assertEquals(new String(index, StandardCharsets.UTF_8), r.body());
	}

	@Test
	public void runListenerActivatesProfileAndTypeFilter() {
		// src/test/resources/config/application-etesta.properties
		assertTrue(env.acceptsProfiles("etesta"));
		assertEquals("etesta-value", env.getProperty("testa.prop"));
		// config/typefilter.properties 列出的类不进 web 上下文，同包的其它组件照常
		AbstractApplicationContext web = EsenWebMvcConfigurer.getApplicaContext();
		assertFalse(web.containsBean("testaExcluded"));
		assertTrue(web.containsBean("testaController"));
	}
}
