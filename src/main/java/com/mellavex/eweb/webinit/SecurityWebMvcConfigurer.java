/*
 * Registers the injected FilterSecurityCheck as a servlet filter named "filterSecurityCheck" that
 * covers every URL, ordered so it runs ahead of almost all other filters.
 */
package com.mellavex.eweb.webinit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@ConditionalOnWebApplication
@DependsOn
public class SecurityWebMvcConfigurer {
        
    @Autowired
    private FilterSecurityCheck  filterSecurityCheck;
    
    @Bean
    public FilterRegistrationBean filterSecurityCheckRegistration() {

        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(filterSecurityCheck);
        registration.addUrlPatterns("/*");
        registration.setName("filterSecurityCheck");

        // Lower order values run first, so only a filter registered at Integer.MIN_VALUE runs
        // before this one; a filter with order 0 runs after it.
        registration.setOrder(Integer.MIN_VALUE + 1); // 优先级最高（在设置请求编码的 characterEncodingFilter 之后）
        return registration;
    }
}
