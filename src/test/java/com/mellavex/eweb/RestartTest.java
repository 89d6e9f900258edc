package com.mellavex.eweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellavex.eweb.web.ApplicationReadyEventListener;
import com.mellavex.eweb.web.EServerRestartService;
import com.mellavex.eweb.web.RunTimeConfig;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;

import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * 重启 web 上下文；每次重启后等到上下文刷新完成，程序照常工作
 */
public class RestartTest extends WebTestBase {

	private static AbstractApplicationContext web() {
		return EsenWebMvcConfigurer.getApplicaContext();
	}

	private void restart() throws Exception {
		long t = ApplicationReadyEventListener.getApplicationInitializedTime();
		assertTrue(web().getBean(EServerRestartService.class).restart());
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
	public void debugModeGzip() throws Exception {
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
			RunTimeConfig.setRuntime(true);
			restart();
		}
		assertNull(get("/testc/b.css", "Accept-Encoding", "gzip").header("Content-Encoding"));
	}
}
