package com.mellavex.eweb.mainframe;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MainFrameFilterChain {

    @Autowired(required = false)
    private MainFrameFilter[] filter;

    public boolean filter(JSONObject obj) {

        if (filter == null) {
            return false;
        }

        for (int i = 0; i < filter.length; i++) {
            if (filter[i].filter(obj))
                return true;
        }

        return false;
    }

    public void setAttr(HttpServletRequest req) {
        if (filter != null) {
            for (int i = 0; i < filter.length; i++) {
                filter[i].setAttr(req);
            }
        }
    }

    public void setExpJs(List<String> jsList) {
        if (filter != null) {
            for (int i = 0; i < filter.length; i++) {
                filter[i].setExpJs(jsList);
            }
        }
    }
}
