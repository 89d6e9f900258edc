package com.mellavex.eweb.web;

import com.mellavex.eweb.overwrite.EsenTypeExcludeFilterImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * refresh web context 时，扫描关键字设置
 * 
 */

@ConditionalOnWebApplication
@Configuration
@EnableWebMvc
@EnableAspectJAutoProxy
@ComponentScan(basePackages = "com.mellavex", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = { "com.mellavex.*.webinit.*", "com.mellavex.*.*Application" }),
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = EsenTypeExcludeFilterImpl.class) })
public class RefreshContextConfiguration {
}
