/*
 * Keeps a map from querier name to querier and gathers the state of selected queriers into one map
 * keyed by name. Spring injects every WebStateQuerier bean through setQuerier, and init creates an
 * empty map when none were injected. registQuerier and removeQuerier change the map afterwards.
 * destroy clears the map and sets it to null, so setQuerier or init must run again before the
 * other methods are used.
 */
package com.mellavex.eweb.webstate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy (false)
public class WebStateQuerierMgr {
	// Null until setQuerier or init runs. Keys come from getName when queriers are injected, or
	// from the name argument when one is registered.
	private Map<String,WebStateQuerier> container=null;

	// Keeps the first querier registered under a name, and later calls with the same name are
	// ignored; setQuerier overwrites instead.
	public void registQuerier(String name,WebStateQuerier querier){
		if(!container.containsKey(name)){
			container.put(name,querier);
		}
	}

	public void removeQuerier(String name){
		container.remove(name);
	}
	
	/**
	 * 根据名字数组获取状态并形成一个Map返回。如果数组为空，查询全部
	 * 返回的map中，key为每个querier的名称，value是每个querier返回的Map
	 * @param names
	 * @return
	 */
	public Map<String,Map<String,Object>> doQuery(String[] names){
		// Only a null array falls back to querying everything; an empty array leaves the loop with
		// nothing to add and returns an empty map.
		if(names==null){
			return doQuery();
		}
		Map<String,Map<String,Object>> map=new HashMap<String,Map<String,Object>>();
		WebStateQuerier q;
		for(String name:names){
			q=container.get(name);
			// Names with no registered querier are skipped. For example, {"a","x"} with only "a"
			// registered gives a single entry.
			if(q!=null){
				map.put(name, q.queryState());
			}
		}
		return map;
	}
	
	/**
	 * 所有状态查询器的状态查询结果。
	 * 返回的map中，key为每个querier的名称，value是每个querier返回的Map
	 * @return 查询结果的Map。<br>
	 * 		key：WebStateQuerier。名称
	 * 		value:每个WebStateQuerier返回的结果
	 */
	public Map<String,Map<String,Object>> doQuery(){
		Map<String,Map<String,Object>> map=new HashMap<String,Map<String,Object>>();
		WebStateQuerier q;
		Set<String> keys = container.keySet();
		for(String name:keys){
			q=container.get(name);
			if(q!=null){
				map.put(name, q.queryState());
			}
		}
		return map;
	}

	// With required=false, Spring skips this setter when no querier beans exist, and init supplies
	// the empty map.
	@Autowired(required=false)
	public void setQuerier(WebStateQuerier[] queriers) {
		if(container==null){
			container=new HashMap<String,WebStateQuerier>();
		}
		for( WebStateQuerier querier: queriers) {
			// If two queriers share a name, the later one in the array replaces the earlier one.
			container.put(querier.getName(),querier);
		}
	}
	
	@PostConstruct
	public void init(){
		if(container==null){
			container=new HashMap<String,WebStateQuerier>();
		}
	}
	
	public void destroy(){
		container.clear();
		container=null;
	}
	
}
