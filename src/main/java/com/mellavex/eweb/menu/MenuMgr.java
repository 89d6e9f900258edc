/*
 * Keeps each module's menu XML files in the virtual file system in step with the menu files
 * bundled on the classpath, and loads menus from either source. At startup, init finds one
 * menu_config_*.xml per module on the classpath. repairMenu then compares each bundled version
 * with the config stored for that module under root/conf/menuconfig in the VFS: equal versions
 * only restore missing files, a lower bundled version is only logged, and a newer or first-seen
 * one copies the bundled files over. Menus recorded through updateVfsMenu are kept in the stored
 * config and skipped by those copies. The shared configs map is filled from the classpath, then
 * replaced by the VFS view and the upgraded modules, and all public lookups read it.
 */
package com.mellavex.eweb.menu;

import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ClassPathSearcher;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.vfs2.Vfs2;
import com.mellavex.vfs2.VfsFile2;
import com.mellavex.vfs2.VfsOperator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
@CacheConfig(cacheNames = "eweb_menumgr")
public class MenuMgr {

    /* 要加载的菜单来自vfs，与loadMenu方法的第二个参数对应 */
    public static final int VFS = 0;

    /* 要加载的菜单来自classpath，与loadMenu方法的第二个参数对应 */
    public static final int CLASSPATH = 1;

    private static final Logger log = LoggerFactory.getLogger(MenuMgr.class);
    /**
     * 菜单配置文件的根路径
     */
    public static final String MENUCONFIG = "root/conf/menuconfig";
    /**
     * 菜单配置文件名
     */
    public static final String CONFIGFILENAME = "menu-config.xml";

    /**
     * Element and attribute names of the menu-config XML, read by loadConfig and written by
     * saveConfig, laid out as menuconfig[name] holding version, menuclasspath, menuvfsroot,
     * modifymenus/menu* and configfiles/file*(default, overwrite).
     */
    public static final String TAG_MENUCONFIG = "menuconfig";
    public static final String NAME = "name";
    public static final String TAG_VERSION = "version";
    public static final String TAG_MENUCLASSPATH = "menuclasspath";
    public static final String TAG_MENUVFSROOT = "menuvfsroot";
    public static final String TAG_MODIFYMENUS = "modifymenus";
    public static final String TAG_MENU = "menu";

    public static final String TAG_CONFIGFILES = "configfiles";
    public static final String TAG_FILE = "file";
    public static final String TAG_DEFAULT = "default";
    public static final String TAG_OVERWRITE = "overwrite";

    /**
     * URLs of every classpath resource matching RESOURCE_PATTERN, set by initMenuPath; initConfig
     * and repairMenu each parse every one of them.
     */
    private URL[] configpaths;

    // 菜单模块名，配置
    private Map<String, MenuConfig> configs = null;

    /**
     * Maps a localized candidate path to the path getMenuVfsPath returns. Entries are never
     * removed, so an answer stays fixed until init runs again, even if the localized file is
     * created later.
     */
    private Map<String, String> vfspaths = null;

    /**
     * Each match is one module's bundled config, and its name attribute becomes the key in
     * configs.
     */
    private static final String RESOURCE_PATTERN = "/config/menu/menu_config_*.xml";

    /**
     * Makes updateOtherConfig copy the companion files at most once per repairMenu run, even when
     * several modules are upgraded; repairMenu resets it.
     */
    private boolean otherrepaired = false;

    @Autowired(required = false)
    private VfsOperator operator;

    @Autowired(required = false)
    private Vfs2 vfs;

    public MenuMgr() {
    }

    /**
     * initMenuPath must run before initConfig and repairMenu because both iterate configpaths;
     * repairMenu runs last because it replaces the map initConfig built.
     */
    @PostConstruct
    public void init() throws Exception {
        vfspaths = new HashMap<String, String>();
        initMenuPath();
        initConfig();
        repairMenu();
    }

    private void initConfig() throws Exception {
        // Keyed by module name, so a later classpath file with the same name replaces an earlier
        // one.
        configs = new HashMap<String, MenuConfig>();
        for (URL configpath : configpaths) {
            MenuConfig fconfig = loadConfigFromURL(configpath);
            configs.put(fconfig.getModulename(), fconfig);
        }
    }

    private void initMenuPath() throws FileNotFoundException {
        try {
            // On IOException only an error is logged, and configpaths is left unset.
            Set<URL> foundResources = ClassPathSearcher.findResources(RESOURCE_PATTERN);
            configpaths = new URL[foundResources.size()];
            foundResources.toArray(configpaths);
        } catch (IOException e) {
            String errMsg = I18N.getString("com.mellavex.eweb.menu.menumgr.loadfilefail", "加载菜单文件失败,{}", I18N.getDefaultLocale(), null);
            log.error(errMsg, e);
        }
    }

    /**
     * 获取菜单模块的配置
     */
    public MenuConfig getMenuConfig(String modulename, boolean throwExceptionIfNotExist) {
        // A missing module yields null unless the caller asks for the exception.
        MenuConfig c = configs.get(modulename);
        if (c == null && throwExceptionIfNotExist) {
            throw new RuntimeException4I18N("com.mellavex.eweb.menu.menumgr.notfindmodule",
                    "未找到模块“{0}”的菜单配置！", new Object[]{modulename});
        }
        return c;
    }

    /**
     * 添加被修改的菜单列表
     */
    private void addModifyMenu(String modulename, String menuname) {
        MenuConfig mc = getMenuConfig(modulename, true);
        // Stores the name relative to the module's vfsroot, so it matches the names updateMenu
        // builds with extractMenuName when it decides what to skip.
        menuname = MenuFuncs.extractMenuName(mc.getVfsroot(), menuname);
        //已经存在就不需要重新追加
        if (ArrayFunc.find(mc.getModifyMenus(), menuname) > -1)
            return;
        // The list is saved at once, so the record of user edits survives restarts and protects
        // these files at the next upgrade.
        mc.setModifyMenus(ArrayFunc.merge(mc.getModifyMenus(), new String[]{menuname}));
        saveConfig(mc);
    }

    public void destroy() {
        // Drops the module configs; methods that read configs depend on init having filled them.
        configs = null;
    }

    private void repairMenu() throws Exception {
        // configs now holds only stored VFS configs, so a classpath-only module enters it only
        // when updateMenu puts it there.
        configs = loadVfsMenuConfig();
        otherrepaired = false;
        for (URL configpath : configpaths) {
            /**
             * 修复菜单
             */
            MenuConfig fconfig = loadConfigFromURL(configpath);
            // A module with no stored config is passed null, which compareAndUpdateMenu treats as
            // a first install.
            compareAndUpdateMenu(fconfig, configs == null ? null : configs.get(fconfig.getModulename()));
        }
    }

    /**
     * 比较版本，添加新的菜单
     */
    private void compareAndUpdateMenu(MenuConfig fconfig,
                                      MenuConfig dconfig) throws IOException {
        //版本一致,检测缺失的菜单
        if (dconfig != null
                && StrFunc.compareStr(dconfig.getVersion(),
                fconfig.getVersion())) {
            // Same version: the VFS copy is current, so only files deleted from the VFS are
            // restored.
            checkNotExistMenu(fconfig, dconfig);
            return;
        }
        // Reached only when the versions differ; if MenuFuncs.compareVersion ranks the bundled
        // version at or below the stored one, nothing is copied and the stored menus stay as they
        // are.
        if (dconfig != null && MenuFuncs.compareVersion(
                fconfig.getVersion(), dconfig.getVersion()) <= 0) {
            String msg = I18N.getString("com.mellavex.eweb.menu.menumgr.notsupportlowversion", "不支持菜单调整为低版本,当前菜单版本：{},程序自带版本：{}", I18N.getDefaultLocale(), null);
            log.debug(msg, new String[]{dconfig.getVersion(), fconfig.getVersion()});
            return;
        }
        // Reached when there is no stored config or the bundled version is newer.
        updateMenu(fconfig, dconfig);
    }


    /**
     * 程序包中存在而vfs中缺失的菜单文件，会从程序包中拷贝到vfs
     */
    private void checkNotExistMenu(MenuConfig fconfig,
                                   MenuConfig vfsconfig) throws IOException {
        String classpath = FileFunc.formatUnixDir(fconfig.getMenupath());
        // The trailing slash gives extractMenuName and indexOf a whole directory prefix; for
        // example, a menupath of config/menu/es becomes config/menu/es/.
        classpath = StrFunc.ensureEndWith(classpath, "/");
        String menuroot = fconfig.getVfsroot();
        Set<URL> files = ClassPathSearcher.findResources(classpath + "**/*.xml");

        for (URL file : files) {
            // Name relative to the classpath directory; joined onto vfsroot it gives the VFS
            // target of this bundled file.
            String menufile = MenuFuncs.extractMenuName(classpath, file.getFile());
            VfsFile2 vf = vfs.getVfsFile(MenuFuncs.joinMenuName(menuroot, menufile), operator);
            // Existing VFS files are never touched here, even if they differ from the bundle.
            if (vf.exists())
                continue;
            String path = file.getPath();
            // Cuts the URL path at the directory prefix to get a classpath resource name: with
            // classpath config/menu/es/ and a URL path ending in /config/menu/es/sub/a.xml,
            // filename is config/menu/es/sub/a.xml.
            String filename = path.substring(path.indexOf(classpath));
            InputStream resourceAsStream = FileFunc.getResourceOverwrite(filename);
            try {
                // Creates the target before its output stream is opened; the finally blocks close
                // the output first and then the resource stream, even when copying fails.
                vf.ensureExists(false);
                OutputStream out = vf.getOutputStream();
                try {
                    StmFunc.stmTryCopyFrom(resourceAsStream, out);
                    String msg = I18N.getString("com.mellavex.eweb.menu.menumgr.menunotexist", "菜单文件{}缺失,已从程序包中加载", I18N.getDefaultLocale(), null);
                    log.warn(msg, menufile);
                } finally {
                    out.close();
                }

            } finally {
                resourceAsStream.close();
            }
        }

    }

    /**
     * 执行具体的更新操作
     */
    private void updateMenu(MenuConfig fconfig, MenuConfig vfsconfig) throws IOException {
        String classpath = FileFunc.formatUnixDir(fconfig.getMenupath());
        classpath = StrFunc.ensureEndWith(classpath, "/");
        String menuroot = fconfig.getVfsroot();
        Set<URL> files = ClassPathSearcher.findResources(classpath + "**/*.xml");
        // Null when the module has no stored config, which is the first install.
        String[] updatedmenus = vfsconfig == null ? null : vfsconfig.getModifyMenus();
        for (URL file : files) {
            String menufile = MenuFuncs.extractMenuName(classpath, file.getFile());
            //被修改过的不让覆盖
            if (ArrayFunc.find(updatedmenus, menufile) > -1)
                continue;
            String path = file.getPath();
            String filename = path.substring(path.indexOf(classpath));
            InputStream resourceAsStream = FileFunc.getResourceOverwrite(filename);
            try {
                VfsFile2 vf = vfs.getVfsFile(MenuFuncs.joinMenuName(menuroot, menufile), operator);
                vf.ensureExists(false);
                OutputStream out = vf.getOutputStream();
                try {
                    StmFunc.stmTryCopyFrom(resourceAsStream, out);
                } finally {
                    out.close();
                }
            } finally {
                resourceAsStream.close();
            }

        }

        // Companion menus are refreshed before the merged config is saved.
        updateOtherConfig(fconfig);

        // The merge keeps the stored module name and modified-menu list and takes everything else
        // from the bundle.
        if (vfsconfig != null) {
            vfsconfig.setVersion(fconfig.getVersion());
            vfsconfig.setMenupath(fconfig.getMenupath());
            vfsconfig.setVfsroot(fconfig.getVfsroot());
            vfsconfig.setOthers(fconfig.getOthers());
        } else {
            vfsconfig = fconfig;
        }

        // Persisted so the next startup sees the new version; putting it into configs makes the
        // module visible to getMenuConfig.
        saveConfig(vfsconfig);
        configs.put(vfsconfig.getModulename(), vfsconfig);
    }

    /**
     * 更新配套的菜单，es的菜单配置中有加载其他配套模块的菜单文件配置，检查其他配套模块的菜单文件是否有更新
     */

    private void updateOtherConfig(MenuConfig fconfig) throws IOException {
        String classpath = FileFunc.formatUnixDir(fconfig.getMenupath());
        classpath = StrFunc.ensureEndWith(classpath, "/");
        // The stored config of module es supplies the target root and the list of files to leave
        // alone; the bundled config stands in when es is absent.
        MenuConfig esconfig = getMenuConfig("es", false);
        if (esconfig == null) {
            esconfig = fconfig;
        }
        OtherConfigMenus[] others = esconfig.getOthers();
        if (others == null || others.length == 0) {
            // Falls back to the bundled config's companion entries when the chosen config has
            // none.
            others = fconfig.getOthers();
            if (others == null || others.length == 0)
                return;
        }
        // Checked only after companion entries are found, so a module without them does not use up
        // the single pass.
        if (otherrepaired)
            return;
        otherrepaired = true;

        String[] updatedmenus = esconfig.getModifyMenus();
        for (int i = 0; i < others.length; i++) {
            OtherConfigMenus other = others[i];
            // The overwrite location wins; the default location is searched only when it yields
            // nothing.
            Set<URL> files = ClassPathSearcher.findResources(other.getOverwritepath());
            if (files == null || files.isEmpty()) {
                files = ClassPathSearcher.findResources(other.getDefaultpath());
            }
            for (URL file : files) {
                // The name is taken relative to the upgraded module's classpath, but the file is
                // written under the es vfsroot.
                String menufile = MenuFuncs.extractMenuName(classpath, file.getFile());
                //被修改过的不让覆盖
                if (ArrayFunc.find(updatedmenus, menufile) > -1)
                    continue;
                String path = file.getPath();

                String filename = path.substring(path.indexOf(classpath));
                InputStream resourceAsStream = FileFunc.getResourceOverwrite(filename);
                try {
                    VfsFile2 vf = vfs.getVfsFile(
                            MenuFuncs.joinMenuName(esconfig.getVfsroot(), menufile), operator);
                    vf.ensureExists(false);
                    OutputStream out = vf.getOutputStream();
                    try {
                        StmFunc.stmTryCopyFrom(resourceAsStream, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    resourceAsStream.close();
                }
            }
        }
    }

    private MenuConfig loadConfigFromURL(URL classpath) throws Exception {
        // The URL comes from the classpath search; a null stream yields a null config.
        InputStream resourceAsStream = classpath.openStream();
        if (resourceAsStream == null)
            return null;
        try {
            Document doc = XmlFunc.getDocument(resourceAsStream);
            return loadConfig(doc);
        } finally {
            resourceAsStream.close();
        }

    }

    private Map<String, MenuConfig> loadVfsMenuConfig() {
        VfsFile2 vconfig = vfs.getVfsFile(MENUCONFIG, operator);
        Map<String, MenuConfig> map = new HashMap<String, MenuConfig>();
        // An absent directory means nothing is stored yet, so every bundled module will be treated
        // as a first install.
        if (!vconfig.exists())
            return map;
        VfsFile2[] vconfigs = vconfig.listFiles();
        if (vconfigs == null || vconfigs.length == 0)
            return map;
        for (VfsFile2 vf : vconfigs) {
            // Only regular files in the directory are read; subdirectories are ignored, and a
            // later file with a module name already seen replaces the earlier one.
            if (!vf.isFile())
                continue;
            Document doc = vf.getAsXml();
            MenuConfig config = loadConfig(doc);
            map.put(config.getModulename(), config);
        }
        return map;
    }

    private MenuConfig loadConfig(Document doc) {
        MenuConfig config = new MenuConfig();
        // The root element's tag name is not checked; only its name attribute is read.
        Element el = doc.getDocumentElement();
        config.setModulename(el.getAttribute(NAME));
        config.setVersion(getNodeValue(el, TAG_VERSION));
        config.setMenupath(getNodeValue(el, TAG_MENUCLASSPATH));
        config.setVfsroot(getNodeValue(el, TAG_MENUVFSROOT));
        // getElementsByTagName searches all descendants, so menu elements are found at any depth;
        // with none, modifyMenus is left unset.
        NodeList nl = el.getElementsByTagName(TAG_MENU);
        if (nl != null && nl.getLength() > 0) {
            String[] menus = new String[nl.getLength()];
            for (int i = 0; i < nl.getLength(); i++) {
                menus[i] = nl.item(i).getTextContent();
            }
            config.setModifyMenus(menus);
        }
        NodeList others = el.getElementsByTagName(TAG_FILE);
        // Each file element becomes one companion entry whose paths come from its overwrite and
        // default children.
        int othercnt = others == null ? 0 : others.getLength();
        if (othercnt > 0) {
            OtherConfigMenus[] otherconfs = new OtherConfigMenus[othercnt];
            for (int i = 0; i < othercnt; i++) {
                Node node = others.item(i);
                otherconfs[i] = new OtherConfigMenus();
                otherconfs[i].setOverwritepath(getNodeValue(node, TAG_OVERWRITE));
                otherconfs[i].setDefaultpath(getNodeValue(node, TAG_DEFAULT));
            }
            config.setOthers(otherconfs);
        }
        return config;
    }

    public void saveConfig(MenuConfig config) {
        // One file per module, for example root/conf/menuconfig/es-menu-config.xml for module es,
        // which loadVfsMenuConfig reads back at startup.
        VfsFile2 vconfig = vfs.getVfsFile(MENUCONFIG + "/" + config.getModulename() + "-" + CONFIGFILENAME,
                operator);
        vconfig.ensureExists(false);
        try {
            Document doc = XmlFunc.createDocument(TAG_MENUCONFIG);
            Element root = doc.getDocumentElement();
            root.setAttribute(NAME, config.getModulename());
            Element versiontag = doc.createElement(TAG_VERSION);
            versiontag.appendChild(doc.createTextNode(config.getVersion()));
            root.appendChild(versiontag);
            Element menupath = doc.createElement(TAG_MENUCLASSPATH);
            menupath.appendChild(doc.createTextNode(config.getMenupath()));
            root.appendChild(menupath);
            Element vfsroot = doc.createElement(TAG_MENUVFSROOT);
            vfsroot.appendChild(doc.createTextNode(config.getVfsroot()));
            root.appendChild(vfsroot);
            String[] modifymenus = config.getModifyMenus();
            // The modifymenus element is written only when the list is non-empty.
            if (modifymenus != null && modifymenus.length > 0) {
                Element modifys = doc.createElement(TAG_MODIFYMENUS);
                for (String menu : modifymenus) {
                    Element menuel = doc.createElement(TAG_MENU);
                    menuel.appendChild(doc.createTextNode(menu));
                    modifys.appendChild(menuel);
                }
                root.appendChild(modifys);
            }
            saveOthers(config, doc, root);
            vconfig.saveAsXml(doc, "utf-8");
        } catch (Exception e) {
            // Checked failures from building or saving the XML are passed to
            // ExceptionHandler.rethrowRuntimeException.
            ExceptionHandler.rethrowRuntimeException(e);
        }
    }

    private void saveOthers(MenuConfig config, Document doc, Element root) {
        OtherConfigMenus[] others = config.getOthers();
        if (others == null || others.length == 0)
            return;
        Element el = doc.createElement(TAG_CONFIGFILES);
        // The tags and values arrays pair by index, so each file element gets default before
        // overwrite.
        String[] tags = new String[]{TAG_DEFAULT, TAG_OVERWRITE};
        for (OtherConfigMenus conf : others) {
            Element file = doc.createElement(TAG_FILE);
            String[] values = new String[]{conf.getDefaultpath(), conf.getOverwritepath()};
            for (int t = 0; t < tags.length; t++) {
                Element element = doc.createElement(tags[t]);
                element.appendChild(doc.createTextNode(values[t]));
                file.appendChild(element);
            }
            el.appendChild(file);
        }
        root.appendChild(el);
    }

    private String getNodeValue(Node root, String tag) {
        // Null for a non-element node or when no descendant has the tag; otherwise the text of the
        // first match in document order.
        if (root.getNodeType() != Node.ELEMENT_NODE)
            return null;
        NodeList nl = ((Element) root).getElementsByTagName(tag);
        if (nl == null || nl.getLength() <= 0)
            return null;
        return nl.item(0).getTextContent();

    }

    /**
     * Synchronized because vfspaths is a plain HashMap shared by callers.
     */
    public synchronized String getMenuVfsPath(String path, Locale locale) {
        // Takes the last four characters as the extension, so path needs at least four characters:
        // root/menu/a.xml with locale zh_CN gives root/menu/a_zh_CN.xml, which is returned if it
        // exists, otherwise the original path.
        String ext = path.substring(path.length() - 4);
        String filename = path.substring(0, path.length() - 4);
        filename = filename + "_" + locale.toString() + ext;
        if (!vfspaths.containsKey(filename)) {
            VfsFile2 file = vfs.getVfsFile(filename, operator);
            if (file.exists()) {
                vfspaths.put(filename, filename);
            } else {
                vfspaths.put(filename, path);
            }
        }
        return vfspaths.get(filename);
    }

    /**
     * 处理被修改的文件
     */
    @CacheEvict(value = "menuCache")
    public void updateVfsMenu(String vfspath) {
        // The menuCache entry for vfspath is evicted first, and the path is then recorded under
        // the first module whose vfsroot occurs in it. HashMap order decides which module wins
        // when several match, and a path that matches none is not recorded.
        for (MenuConfig c : configs.values()) {
            if (vfspath.indexOf(c.getVfsroot()) > -1) {
                addModifyMenu(c.getModulename(), vfspath);
                return;
            }
        }
    }

    /**
     * 清空缓存的菜单
     */
    @CacheEvict(value = "menuCache", allEntries = true)
    public void reload() {
    }

    /**
     * 从vfs路径加载菜单，并使用缓存
     */
    @Cacheable(value = "menuCache")
    public Menu getMenuFromVfs(String vfspath) {
        // Results are cached in menuCache by path, so later calls skip the VFS read until
        // updateVfsMenu or reload evicts the entry.
        return loadMenu(vfspath, VFS);
    }

    /**
     * 从classpath加载菜单，并使用缓存
     */
    @Cacheable(value = "menuCache")
    public Menu getMenuFromClassPath(String path) {
        // Cached by path in the same menuCache.
        return loadMenu(path, CLASSPATH);
    }

    /**
     * 获取vfs存放菜单的对应路径
     */
    public String getMenuPath(String module, String path) {
        MenuConfig config = getMenuConfig(module, true);
        // Throws RuntimeException4I18N for an unknown module.
        return MenuFuncs.joinMenuName(config.getVfsroot(), path.toString());
    }

    public Menu loadMenu(String path, int type) {

        try {
            switch (type) {
                case VFS:
                    return loadFromVfs(path);
                case CLASSPATH:
                    return loadFromClassPath(path);

                default:
                    // An unknown type returns null instead of throwing.
                    return null;
            }
        } catch (Exception ex) {
            // Checked exceptions from loading are passed to
            // ExceptionHandler.rethrowRuntimeException.
            ExceptionHandler.rethrowRuntimeException(ex);
        }
        return null;
    }

    private Menu loadFromClassPath(String path) throws Exception {
        // Class.getResourceAsStream resolves a path without a leading slash relative to
        // MenuLoader's package.
        InputStream input = MenuLoader.class.getResourceAsStream(path);
        if (input == null) {
            throw new RuntimeException4I18N("com.mellavex.eweb.menu.menumgr.checkpath",
                    "菜单不存在，请检查加载路径：{0}", new Object[]{path});
        }
        try {
            Document menudoc = XmlFunc.getDocument(input);
            return MenuLoader.getMenu(menudoc, false);
        } finally {
            input.close();
        }
    }

    private Menu loadFromVfs(String path) throws Exception {
        VfsFile2 menu = vfs.getVfsFile(path, operator);
        // A missing file is reported with the path in the message instead of failing later on a
        // null stream.
        if (!menu.exists()) {
            throw new RuntimeException4I18N("com.mellavex.eweb.menu.menmenumgr.checkvfspath",
                    "菜单不存在，请检查加载路径VFS：{0}", new Object[]{path});
        }
        InputStream input = menu.getInputStream();
        try {
            Document menudoc = XmlFunc.getDocument(input);
            return MenuLoader.getMenu(menudoc, false);
        } finally {
            input.close();
        }
    }

}
