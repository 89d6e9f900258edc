/*
 * Restarts the web application context through EServerRestartService and checks that beans,
 * resource mappings and static serving still work afterwards. restart records the last
 * initialisation time and asks for a restart. It then polls every 100 ms, at most 600 times (about
 * a minute), until that time changes and the restarting flag clears. debugModeGzip switches the
 * runtime flag around two restarts and restores runtime mode for later tests.
 */
package com.mellavex.eweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellavex.eweb.web.ApplicationReadyEventListener;
import com.mellavex.eweb.web.EServerRestartService;
import com.mellavex.eweb.web.RunTimeConfig;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;

import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 重启 web 上下文；每次重启后等到上下文刷新完成，程序照常工作
 */
public class RestartTest extends WebTestBase {

	/**
	 * Looks the context up on each call so callers see the one in place after a restart.
	 */
	private static AbstractApplicationContext web() {
		return EsenWebMvcConfigurer.getApplicaContext();
	}

	private void restart() throws Exception {
		long t = ApplicationReadyEventListener.getApplicationInitializedTime();
		assertTrue(web().getBean(EServerRestartService.class).restart());
		// The loop needs both a new initialisation time and a cleared restarting flag. If it runs
		// out of tries it ends without error, and the assertions below then fail.
		for (int i = 0; i < 600 && (ApplicationReadyEventListener.getApplicationInitializedTime() == t || RunTimeConfig.isRestarting()); i++) {
			Thread.sleep(100);
		}
		assertTrue(web().isActive());
		assertEquals(200, get("/testc/res.do").status);
	}

	@Test
	public void restartWebContext() throws Exception {
		Object bean = web().getBean("testcResAction");
		restart();
		// 新的 bean，资源映射也重新建立
		assertNotSame(bean, web().getBean("testcResAction"));
		assertTrue(get("/resource/testc_named").header("Location").contains("/testc/res.do?"));
		assertEquals(200, get("/testc/o.js").status);
	}

	@Test
	public void genericContextNotRestarted() {
		// GenericApplicationContext 不能再次刷新：不重启，返回 false，容器照常运行
		GenericApplicationContext generic = new GenericApplicationContext();
		generic.refresh();
		EServerRestartService service = new EServerRestartService();
		// Puts the non-refreshable context into the service's private context field, in place of
		// the web context.
		ReflectionTestUtils.setField(service, "context", generic);
		assertFalse(service.restart());
		assertTrue(generic.isActive());
		generic.close();
	}

	@Test
	public void debugModeGzip() throws Exception {
		// false selects debug mode, which applies only after the restart that follows.
		RunTimeConfig.setRuntime(false);
		try {
			restart();
			// 调试模式：接受 gzip 时 .css 即时压缩
			Response r = get("/testc/b.css", "Accept-Encoding", "gzip");
			assertEquals("gzip", r.header("Content-Encoding"));
			assertEquals(".testc { color: red; }\n", r.gunzip());
			r = get("/testc/b.css");
			assertNull(r.header("Content-Encoding"));
			assertEquals(".testc { color: red; }\n", r.body());
		} finally {
			// Runs in finally so that a failed assertion cannot leave later tests in debug mode.
			RunTimeConfig.setRuntime(true);
			restart();
		}
		// Back in runtime mode, .css is not compressed even when gzip is accepted.
		assertNull(get("/testc/b.css", "Accept-Encoding", "gzip").header("Content-Encoding"));
	}
}
