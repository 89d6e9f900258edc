/*
 * Reads eweb.restresult from the Spring Environment after injection into a static flag that
 * defaults to true. Static callers can query it through isStartRestResult, and it reads true until
 * init runs.
 */
package com.mellavex.eweb.result;

import com.mellavex.util.StrFunc;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class RestResultMgr {

    @Autowired
    private Environment environment;

    public static final String RESTRESULT_KEY="eweb.restresult";

    private static boolean startRestResult=true;

    @PostConstruct
    public void init(){
        startRestResult= StrFunc.parseBoolean(environment.getProperty(RESTRESULT_KEY,"true"),true);
    }

    public static boolean isStartRestResult(){
        return startRestResult;
    }
}
