/*
 * Covers the page helpers in two ways: some through HTTP against the small nested controllers and
 * beans here, others by direct calls. Areas include theme fallback, file icons, XListControl
 * markup, multi- and single-field auto-complete, progress query and cancel, the icon page, web
 * state queries and VFS file serving. The static PROGRESS object is shared by TesteProgress and
 * progressQueryAndCancel, which changes its flags. Later requests in that test therefore depend on
 * earlier ones.
 */
package com.mellavex.eweb.teste;

import static org.junit.Assert.*;

import com.mellavex.eweb.WebTestBase;
import com.mellavex.eweb.action.ActionIconPage;
import com.mellavex.eweb.action.ActionProgressInfo;
import com.mellavex.eweb.autocomplete.ActionAutoCompleteAbstract;
import com.mellavex.eweb.autocomplete.AutoComplete;
import com.mellavex.eweb.autocomplete.AutoComplete_MultiImpl;
import com.mellavex.eweb.autocomplete.AutoComplete_SingleImpl;
import com.mellavex.eweb.themes.ThemesConfig;
import com.mellavex.eweb.util.FileIcon;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;
import com.mellavex.eweb.webstate.WebStateQuerier;
import com.mellavex.eweb.webstate.WebStateQuerierMgr;
import com.mellavex.eweb.xlist.XListControl;
import com.mellavex.eweb.xlist.XListItem;
import com.mellavex.util.IProgress;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 页面辅助：主题、文件图标、列表、自动补全、进度、图标页、web 状态、文件 servlet
 */
public class PageHelpersTest extends WebTestBase {

	/** 多字段自动补全：id、名称、拼音，按名称和拼音过滤 */
	static class Users extends AutoComplete_MultiImpl {
		/**
		 * Field order is id, name, py; the filter indices and the datasource columns follow this
		 * order.
		 */
		public String[] getFieldids() {
			return new String[] { "id", "name", "py" };
		}

		protected int[] getFilterFields() {
			// Indices 1 and 2 pick name and py, leaving id out of matching.
			return new int[] { 1, 2 };
		}

		protected String[][] getDataSource() {
			// The second row has a null py, so it can only match through its name.
			return new String[][] { { "1", "Zhang San", "zs" }, { "2", "Li Si", null }, { "3", "Wang Zhi", "wz" } };
		}
	}

	@Controller
	@RequestMapping("/teste/autocomplete")
	public static class TesteAutoComplete extends ActionAutoCompleteAbstract {
		protected AutoComplete getAutoComplete(String id) {
			// Any id other than users returns null.
			return "users".equals(id) ? new Users() : null;
		}
	}

	/** 进度：pid 为 p1 时有进度对象 */
	public static class Progress implements IProgress {
		/**
		 * Plain flags that cancel requests and the test itself change on the shared instance.
		 */
		boolean cancel, finished;
		String msg = "step";

		public int getMin() { return 0; }
		public int getMax() { return 10; }
		public int getPosition() { return 4; }
		public String getMessage() { return msg; }
		public void setMessage(String m) { msg = m; }
		public int getLogCount() { return 2; }
		/**
		 * Logs are log0 and log1 by index, while the last log is fixed at log1.
		 */
		public String getLog(int i) { return "log" + i; }
		public String getLastLog() { return "log1"; }
		public boolean isCancel() { return cancel; }
		public void setCancel(boolean c, String reason) { cancel = c; }
		public boolean isFinshed() { return finished; }
	}

	/**
	 * One instance serves every progress request, so state set by one request is seen by the next.
	 */
	static final Progress PROGRESS = new Progress();

	@Controller
	@RequestMapping("/teste/progress")
	public static class TesteProgress extends ActionProgressInfo {
		protected IProgress getIProgress(HttpServletRequest req, String pid) {
			// Any other pid returns null, which the progress action reports with an EXCEPTION
			// result.
			return "p1".equals(pid) ? PROGRESS : null;
		}
	}

	@Controller
	@RequestMapping("/teste/iconpage")
	public static class TesteIconPage extends ActionIconPage {
		protected String getConfigPath() {
			return "teste/icons.json";
		}

		protected String getTitle() {
			return "TesteIcons";
		}

		protected boolean filter(HttpServletRequest req, JSONObject obj) {
			// Entries marked hidden are expected to be absent from both the list and the page.
			return obj.optBoolean("hidden");
		}
	}

	@Component
	public static class TesteState implements WebStateQuerier {
		public String getName() {
			return "testeState";
		}

		public Map<String, Object> queryState() {
			// The test reads this map back as count=3, so KEY_COUNT is expected to be count.
			return Collections.singletonMap(KEY_COUNT, 3);
		}
	}

	@Test
	public void themeAndIcon() {
		// An unknown theme name falls back to coolblue, both by name and as a theme object.
		assertEquals("coolblue", ThemesConfig.getExistTheme("testeNoSuchTheme"));
		assertEquals("coolblue", ThemesConfig.getTheme("testeNoSuchTheme").getName());
		// The extension match ignores case, so TXT gives txt.gif, while an unknown extension gives
		// none.gif.
		assertEquals("eui/images/file/txt.gif", FileIcon.getIcon("a.TXT"));
		assertEquals("eui/images/file/none.gif", FileIcon.getIcon("a.teste"));
	}

	@Test
	public void xlistWritesRows() throws Exception {
		StringWriter sw = new StringWriter();
		XListControl x = new XListControl(new PrintWriter(sw), "teste", new String[][] { { "Name", "100" }, { "Size", "50" } });
		// With even-row colouring on, the first row gets even and the second odd.
		x.setColorEvenRows(true);
		x.open();
		x.addItems(new String[][] { { "a.txt", "1" }, { "b.txt", "2" } });
		x.close();
		String s = sw.toString();
		assertTrue(s, s.contains("id=\"teste\""));
		// Every data cell gets the same left padding style.
		assertTrue(s, s.contains("<tr class=\"even\"><td style=\"padding-left: 4px\">a.txt</td><td style=\"padding-left: 4px\">1</td></tr>"
				+ "<tr class=\"odd\"><td style=\"padding-left: 4px\">b.txt</td>"));
		assertTrue(s, s.endsWith("</tbody></table></div></div></div>"));
	}

	@Test
	public void xlistItem() throws Exception {
		StringWriter sw = new StringWriter();
		XListControl x = new XListControl(new PrintWriter(sw), new String[][] { { "A", "50" }, { "B", "50" } }, new String[] { "img", "ck" });
		// addCells with three values against two columns drops the third. The image goes into the
		// first extra column and a checkbox into the second.
		XListItem item = x.addItem();
		// 多出的单元格被忽略；附加列只在行首输出一次
		item.addCells(new String[] { "1", "2", "3" }, "i.gif");
		// The next cell starts a new row: its image cell is empty, the checkbox repeats, and the
		// row is left open.
		item.addCell("4");
		assertEquals("<tr><td><img src=\"i.gif\"/></td><td><input type=\"checkbox\" value=\"on\"/></td>"
				+ "<td style=\"padding-left: 4px\">1</td><td style=\"padding-left: 4px\">2</td></tr>"
				+ "<tr><td></td><td><input type=\"checkbox\" value=\"on\"/></td><td style=\"padding-left: 4px\">4</td>", sw.toString());
	}

	@Test
	public void autoComplete() throws Exception {
		// zh matches the first row by name and the third by name, case-insensitively; the second
		// row has no zh. A maxlen of 10 does not cut the two rows.
		String body = get("/teste/autocomplete.do?id=users&filter=zh&maxlen=10").body();
		assertTrue(body, body.contains("<datasource fields=\"id,name,py\">"));
		assertTrue(body, body.contains("<data id=\"1\" name=\"Zhang San\" py=\"zs\"/><data id=\"3\" name=\"Wang Zhi\" py=\"wz\"/></datasource>"));
	}

	@Test
	public void autoCompleteMatching() {
		Users u = new Users();
		assertEquals(1, u.getDropDownList("ZS", 0).size()); // 按拼音、不分大小写
		assertEquals(0, u.getDropDownList("1", 0).size()); // id 不参与过滤
		// a appears in the names of the first and third rows but not the second.
		assertEquals(2, u.getDropDownList("a", 0).size());
		assertEquals(1, u.getDropDownList("a", 1).size()); // maxlen 截断
		assertEquals(0, u.getDropDownList("", 0).size()); // 空过滤条件不匹配非空字段
		List l = u.getDropDownList("si", 0); // 空的拼音被跳过，按名称匹配
		assertEquals("2", u.getFieldValue(l.get(0), "id"));
		assertNull(u.getFieldValue(l.get(0), "none"));
		AutoComplete_SingleImpl s = new AutoComplete_SingleImpl() {
			protected String[] getDataSource() {
				return new String[] { "apple", "", "Pear" };
			}
		};
		// P matches apple and Pear without regard to case, in data order; the empty entry does not
		// match.
		assertEquals("[apple, Pear]", s.getDropDownList("P", 0).toString());
		assertEquals(Collections.singletonList(""), s.getDropDownList("", 0)); // 空串只匹配空的数据
	}

	@Test
	public void progressQueryAndCancel() throws Exception {
		// logcount=1 asks for one log line; the expected details are log1, with log0 as last_item.
		JSONObject o = new JSONObject(get("/teste/progress.do?pid=p1&command=query&logcount=1").body());
		assertEquals(10, o.getInt("max"));
		assertEquals(4, o.getInt("position"));
		assertEquals("[\"log1\"]", o.getString("details"));
		assertEquals("log0", o.getString("last_item"));
		assertFalse(o.getBoolean("isCancel"));
		// Cancel sets the flag and replies cancel. Once finished is set, the same request replies
		// finished instead.
		assertEquals("cancel", get("/teste/progress.do?pid=p1&command=cancel").body());
		assertTrue(PROGRESS.cancel);
		PROGRESS.finished = true;
		assertEquals("finished", get("/teste/progress.do?pid=p1&command=cancel").body());
		// With no pid the reply is nopid; an unknown pid gets an EXCEPTION result.
		assertEquals("nopid", get("/teste/progress.do?command=query").body());
		Response r = get("/teste/progress.do?pid=none&command=query");
		assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
	}

	/**
	 * The list and page must both leave out the hidden entry. %253Cb%253E decodes once to %3Cb%3E
	 * and again to <b>, which the page rejects.
	 */
	@Test
	public void iconPage() throws Exception {
		String list = get("/teste/iconpage.do?action=list").body();
		assertTrue(list, list.contains("Icon One") && !list.contains("Hidden"));
		String page = get("/teste/iconpage.do").body();
		assertTrue(page, page.contains("<h1>TesteIcons</h1>") && page.contains("<li>Icon One</li>") && !page.contains("Hidden"));
		// 标题解码后再检查标签
		assertEquals("EXCEPTION", get("/teste/iconpage.do?title=%253Cb%253E").header("X-ESEN-HEADER-RESULT"));
	}

	@Test
	public void webState() {
		WebStateQuerierMgr mgr = EsenWebMvcConfigurer.getApplicaContext().getBean(WebStateQuerierMgr.class);
		// The unknown name testeNone is left out of the result. A null list still returns
		// testeState, so null queries the registered queriers rather than none.
		Map<String, Map<String, Object>> m = mgr.doQuery(new String[] { "testeState", "testeNone" });
		assertEquals("{testeState={count=3}}", m.toString());
		assertEquals(3, mgr.doQuery(null).get("testeState").get("count"));
	}

	@Test
	public void file2Web() throws Exception {
		File dir = new File(VFS_ROOT, "teste-files");
		// The file is written under VFS_ROOT/teste-files and served at /teste/file/. An existing
		// name returns 200 with its content; a missing one returns 404.
		dir.mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
		Response r = get("/teste/file/a.txt");
		assertEquals(200, r.status);
		assertEquals("hello", r.body());
		assertEquals(404, get("/teste/file/none.txt").status);
	}
}
