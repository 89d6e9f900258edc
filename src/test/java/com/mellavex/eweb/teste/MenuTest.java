/*
 * Checks the menu subsystem against files in the test VFS. It covers startup copying of the es
 * menu and its config, the menu and ftl template directives, MenuMgr.init re-copying packaged
 * menus after a version drop unless updateVfsMenu marked them, the DTD-tolerant loader, and the
 * MenuFuncs helpers. Tests that edit VFS files save the original bytes first. In finally they
 * write those bytes back and re-run init, because the edits persist for other tests.
 */
package com.mellavex.eweb.teste;

import static org.junit.Assert.*;

import com.mellavex.eweb.WebTestBase;
import com.mellavex.eweb.menu.Menu;
import com.mellavex.eweb.menu.MenuFuncs;
import com.mellavex.eweb.menu.MenuLoader;
import com.mellavex.eweb.menu.MenuMgr;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;
import com.mellavex.eweb.webinit.freemarker.tag.FTLProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 菜单：启动时复制到 vfs，模板中的 menu、ftl 指令，被修改的菜单不被覆盖
 */
public class MenuTest extends WebTestBase {

	/** 调用者的页面：把 FTLProcessor 放进请求，返回带 menu、ftl 指令的模板 */
	@Controller
	public static class TesteMenuPage {
		@RequestMapping("/teste/menu")
		public String page(HttpServletRequest req) {
			// The processor writes ftl-ran: plus its name parameter. Finding ftl-ran:testeFtl in
			// the page shows the template called the processor stored under the testeFtl
			// attribute.
			FTLProcessor p = (env, params, loopVars, body) -> env.getOut().write("ftl-ran:" + params.get("name"));
			req.setAttribute("testeFtl", p);
			return "teste/menu";
		}
	}

	@Test
	public void menuInVfsAndTemplate() throws Exception {
		assertTrue(new File(VFS_ROOT, "root/menus/es/main.xml").isFile());
		assertTrue(new File(VFS_ROOT, "root/conf/menuconfig/es-menu-config.xml").isFile());
		String body = get("/teste/menu.do").body();
		assertTrue(body, body.contains("function openIndex()"));
		// Expects the menu XML inlined as a JavaScript string with its quotes backslash-escaped,
		// so id=\"titlepage\" appears inside menuxml.
		assertTrue(body, body.matches("(?s).*var menuxml = \".*id=\\\\\"titlepage\\\\\".*\";.*"));
		assertTrue(body, body.contains("ftl-ran:testeFtl"));
	}

	@Test
	public void modifiedMenuNotOverwritten() throws Exception {
		MenuMgr mgr = EsenWebMvcConfigurer.getApplicaContext().getBean(MenuMgr.class);
		File menu = new File(VFS_ROOT, "root/menus/es/main.xml");
		File cfg = new File(VFS_ROOT, "root/conf/menuconfig/es-menu-config.xml");
		byte[] menu0 = Files.readAllBytes(menu.toPath()), cfg0 = Files.readAllBytes(cfg.toPath());
		try {
			// 先不标记：程序包中的新版本覆盖 vfs 中的菜单；标记后不覆盖
			for (boolean mark : new boolean[] { false, true }) {
				if (mark) {
					mgr.updateVfsMenu("/root/menus/es/main.xml");
				}
				// Setting the config to 0.9, below the packaged 1.0, makes init treat the package
				// as newer and run the copy.
				write(cfg, read(cfg).replace("<version>1.0</version>", "<version>0.9</version>"));
				write(menu, "<menu><item id=\"teste\"/></menu>");
				mgr.init();
				// Unmarked, the packaged file replaces the edited menu and teste disappears;
				// marked, the edit survives. In both rounds the config version goes back to 1.0.
				assertEquals(mark, read(menu).contains("teste"));
				assertTrue(read(cfg).contains("<version>1.0</version>"));
			}
			// After both rounds, the rewritten config still names main.xml as its menu.
			assertTrue(read(cfg).contains("<menu>main.xml</menu>"));
		} finally {
			Files.write(menu.toPath(), menu0);
			Files.write(cfg.toPath(), cfg0);
			mgr.init();
		}
	}

	@Test
	public void otherMenusCopiedByMenuName() throws Exception {
		// es 的配置中列出配套的菜单文件：升级时按菜单名复制到 es 的菜单目录
		MenuMgr mgr = EsenWebMvcConfigurer.getApplicaContext().getBean(MenuMgr.class);
		File cfg = new File(VFS_ROOT, "root/conf/menuconfig/es-menu-config.xml");
		byte[] cfg0 = Files.readAllBytes(cfg.toPath());
		try {
			// Besides lowering the version, this adds a configfiles entry whose overwrite pattern
			// points under teste. After init, main.xml must still exist and no config directory
			// may appear in the menu folder.
			write(cfg, read(cfg).replace("<version>1.0</version>", "<version>0.9</version>").replace("</menuconfig>",
					"<configfiles><file><default>/config/menu/es/main.xml</default><overwrite>/config/menu/es/teste/*.xml</overwrite></file></configfiles></menuconfig>"));
			mgr.init();
			assertTrue(new File(VFS_ROOT, "root/menus/es/main.xml").isFile());
			assertFalse(new File(VFS_ROOT, "root/menus/es/config").exists());
		} finally {
			Files.write(cfg.toPath(), cfg0);
			mgr.init();
		}
	}

	@Test
	public void menuNamingItsDtd() {
		// 声明了 DTD 的菜单：DTD 不在时照常读出
		Menu menu = MenuLoader.loadMenu("<?xml version=\"1.0\"?><!DOCTYPE menu SYSTEM \"teste-menu.dtd\"><menu><script><![CDATA[var a;]]></script></menu>", false);
		// The named DTD is not available, yet the load succeeds and the CDATA script comes back as
		// plain text.
		assertEquals("var a;", menu.getScript());
	}

	@Test
	public void menuFuncs() {
		// Versions compare numerically segment by segment: 10 beats 9, an extra nonzero segment is
		// greater, and trailing zeros count as equal, so 1.0.0 equals 1.
		assertTrue(MenuFuncs.compareVersion("1.10", "1.9") > 0);
		assertTrue(MenuFuncs.compareVersion("1.0.1", "1.0") > 0);
		assertEquals(0, MenuFuncs.compareVersion("1.0.0", "1"));
		assertTrue(MenuFuncs.compareVersion("0.9", "1.0") < 0);
		// The name is the part after the menu directory, even when that directory sits inside a
		// longer path. Backslashes count as slashes, and a path outside the directory keeps its
		// own path without the leading slash.
		assertEquals("sub/a.xml", MenuFuncs.extractMenuName("/config/menu/es/", "/x/classes/config/menu/es/sub/a.xml"));
		assertEquals("a.xml", MenuFuncs.extractMenuName("/root/menus/es", "\\root\\menus\\es\\a.xml"));
		assertEquals("other/a.xml", MenuFuncs.extractMenuName("/root/menus/es", "/other/a.xml"));
	}

	/**
	 * Reads and writes in UTF-8 so that string replacements on the XML files keep their bytes
	 * stable.
	 */
	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
