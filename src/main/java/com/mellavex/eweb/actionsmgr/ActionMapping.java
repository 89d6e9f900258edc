/*
 * Keeps lookup tables built from beans carrying ResourcePath. Exact resource ids, id prefixes and
 * id regular expressions each point to an action bean, each bean points to the first url of its
 * RequestMapping, and SuffixSupport suffixes also point to beans. refreshContext stores the
 * application context and rebuilds all tables; lookups then turn a rid or a file suffix into the
 * mapped url. A static instance, set after construction and cleared on destroy, gives access from
 * outside the container.
 */
package com.mellavex.eweb.actionsmgr;

import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.ResourcePathRegex;
import com.mellavex.eweb.SuffixSupport;
import com.mellavex.eweb.webinit.RefreshApplicationContextEvent;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 对Action的管理
 * 需要处理如下包处理：
 * @ResourcePath ：处理请求映射
 * @RequestMapping ：映射方法
 * @SuffixSupport ： VirtualFileSystem需要处理的后缀策略
 * 
 */
@Component(value="platfrom_action_mapping")
@Lazy(value=false)
public class ActionMapping implements RefreshApplicationContextEvent{

	/**
	 * key = RID ，value = 实际处理Action对象
	 */
	private Map<String, Object> namedActionMap = new HashMap<String, Object>();
	
	/**
	 * key = RID正则表达式 ， value = 实际处理Action对象
	 */
	private Map<String, Object> regexActionMap = new HashMap<String, Object>();
	
	/**
	 * key = 实际处理Action对象 ， value = RequestMappingURL
	 */
	private Map<Object, String> actionMapping = new HashMap<Object, String>();
	
	
	/**
	 * 所有的后缀策略，key = 后缀
	 */
	private Map<String, Object> vfssupportMapping = new HashMap<String, Object>();
	
	/**
	 * key = RID前缀 ，value = 实际处理Action对象
	 */
	private Map<String, Object> prefixActionMap = new HashMap<String, Object>();
	

	/**
	 * Set in init and cleared in destory, so getInstance returns null before construction
	 * completes or after shutdown.
	 */
	private static ActionMapping _ins;
	
	public ActionMapping(){
		this.namedActionMap = new HashMap<String, Object>();
		this.regexActionMap = new HashMap<String, Object>();
		this.actionMapping = new HashMap<Object, String>();
		this.vfssupportMapping = new HashMap<String, Object>();
		this.prefixActionMap = new HashMap<String, Object>();
	}
	
	@PostConstruct()
	public void init(){
		_ins = this;
	}
	
	@PreDestroy
	public void destory() {
		_ins = null;
	}
	
	public final static ActionMapping getInstance(){
		return _ins;
	}
	
	/**
	 * 初始化
	 * @param actions
	 */
	public synchronized void initActions(Map<String, Object> actions){
		// All tables are cleared first, so a refresh replaces earlier registrations rather than
		// merging with them.
		this.regexActionMap.clear();
		this.namedActionMap.clear();
		this.actionMapping.clear();
		this.vfssupportMapping.clear();
		this.prefixActionMap.clear();
		
		//遍历所有传入的Action对象
		for(Object action : actions.values()){
			String className = action.getClass().getName();
			try {
				ResourcePath path = AnnotationUtils.getAnnotation(
						action.getClass(), ResourcePath.class);
				if (path != null) {
					String[] pathprefix = path.prefix();
					if (pathprefix != null){
						for(String pre : pathprefix){
							this.prefixActionMap.put(pre, action);
						}
					}
					
					if (!StrFunc.isNull(path.regex())) {
						this.regexActionMap.put(path.regex(), action);
					}
					
					Class<?> regexClass = path.regexClass();
					// A ResourcePathRegex bean is fetched from the stored context. When its
					// prefixes are non-null they are used and its regexes are ignored.
					if(ResourcePathRegex.class.isAssignableFrom(regexClass)){
						ResourcePathRegex regexBean = (ResourcePathRegex)this.context.getBean(regexClass);
						String[] prefix = regexBean.getPrefix();
						if(prefix != null){
							for(String pre : prefix){
								this.prefixActionMap.put(pre, action);
							}
						} else {
							String [] regex = regexBean.getRegex();
							if(regex != null){
								for(String reg : regex){
									this.regexActionMap.put(reg, action);
								}
							}
						}
					}
					
					String[] values = path.value();
					for(String v : values){
						if (!StrFunc.isNull(v)) {
							// Duplicate keys across beans are not rejected: the bean processed
							// later replaces the earlier one, in the iteration order of the passed
							// map.
							this.namedActionMap.put(v, action);
						}
					}
				}
				
				
				RequestMapping mapping = AnnotationUtils.getAnnotation(action.getClass(), RequestMapping.class);
				
				// Only the first RequestMapping value is kept. A bean whose first value is empty
				// stays out of actionMapping, so its ids resolve to null.
				String [] urls = mapping.value();
				if(urls != null && urls.length > 0){
					if(!StrFunc.isNull(urls[0])){
						this.actionMapping.put(action, urls[0]);
					}
				}
				
				SuffixSupport support = AnnotationUtils.getAnnotation(action.getClass(), SuffixSupport.class);
				
				if(support!=null){
					String [] vfsValues = support.value();
					for(String vfsSuffix : vfsValues){
						if(!StrFunc.isNull(vfsSuffix)){
							this.vfssupportMapping.put(vfsSuffix, action);
						}
					}
				}
				
			} catch (Exception e) {
				// A failure on one bean aborts the whole initialization with a runtime exception
				// naming its class, leaving the tables partly filled.
				ExceptionHandler.rethrowRuntimeException(e, "com.mellavex.eweb.actionsmgr.actionmapping.actioninitfail", "ActionMapping中初始化Bean类[{0}]失败，原因如下：", new Object[]{className});
			}
		}
		
	}
	
	/**
	 * 根据请求的RID，获取实际的URL，返回null代表不处理
	 * @param rid 
	 * @return 返回null不处理
	 */
	public String getActionURL(String rid){
		
		// An exact id wins; next comes the first prefix the rid starts with, then the first
		// matching regex. "First" follows HashMap key order, not prefix length: rid /ab/x with
		// both /a and /ab registered may resolve through either.
		Object action = this.namedActionMap.get(rid); 

		if(action == null){
			
			Set<String> prefixKeys = this.prefixActionMap.keySet();
			for(String prefix : prefixKeys){
				if(rid.startsWith(prefix)){
					action = this.prefixActionMap.get(prefix);
					break;
				}
			}
			
			if(action == null){
				Set<String> regexs = regexActionMap.keySet();
				for(String regex : regexs){
					if(rid.matches(regex)){
						action = regexActionMap.get(regex);
						break;
					}
				}
			}
		}
		return (action == null) ? null : this.actionMapping.get(action);
	}
	
	/**
	 * VFS使用的获取对外提供服务的URL
	 * @param suffix 后缀，不带"."
	 * @return 返回null代表不支持
	 */
	public String getSuffixUrl(String suffix){ 
		final Object action = this.vfssupportMapping.get(suffix); 
		return (null == action) ? null : this.actionMapping.get(action);

	}
	
	/**
	 * VFS使用的，获取对应的工作空间
	 * @param suffix 后缀，不带"."
	 * @return 工作空间，返回null代表不支持
	 */
	public String getWorkspace(String suffix){
		Object action = this.vfssupportMapping.get(suffix);
		if(action == null){
			return null;
		}
		
		// The workspace is read from the bean class's annotation on each call; a suffix is only
		// registered when that annotation was present.
		SuffixSupport support = AnnotationUtils.getAnnotation(
				action.getClass(), SuffixSupport.class);
		
		return support.workspace();
	}
	
	/**
	 * VFS是否支持某一个后缀策略
	 * @param suffix 后缀不带'.'
	 * @return 支持返回true
	 */
	public boolean isSupport(String suffix){
		return this.vfssupportMapping.containsKey(suffix);
	}
	
	private ApplicationContext context;

	@Override
	public void refreshContext(ApplicationContext context) {
		// The context is stored before rebuilding because initActions reads it for regexClass
		// beans.
		this.context = context;
		initActions(context.getBeansWithAnnotation(ResourcePath.class));
	}
}
