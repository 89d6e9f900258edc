/*
 * Spring bean that passes each call on to every MainFrameFilter bean in the context, and does
 * nothing when there are none.
 */
package com.mellavex.eweb.mainframe;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MainFrameFilterChain {

    /**
     * Optional injection leaves this null when no filter beans exist, and each method checks for
     * that.
     */
    @Autowired(required = false)
    private MainFrameFilter[] filters;

    public boolean filter(JSONObject obj) {

        if (filters == null) {
            return false;
        }

        for (int i = 0; i < filters.length; i++) {
            // Stops at the first filter that returns true, so later filters are not consulted for
            // that object.
            if (filters[i].filter(obj))
                return true;
        }

        return false;
    }

    public void setAttr(HttpServletRequest req) {
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].setAttr(req);
            }
        }
    }

    /**
     * All filters receive the same list instance, one after another in array order.
     */
    public void setExpJs(List<String> jsList) {
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                filters[i].setExpJs(jsList);
            }
        }
    }
}
