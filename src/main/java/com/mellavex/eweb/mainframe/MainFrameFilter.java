/*
 * Hook for filtering main frame entries given as JSON; it also receives the request and a list of
 * extra scripts.
 */
package com.mellavex.eweb.mainframe;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface MainFrameFilter {

    public void setExpJs(List<String> js);
    
    public boolean filter(JSONObject ns);
    
    public void setAttr(HttpServletRequest req);
}
