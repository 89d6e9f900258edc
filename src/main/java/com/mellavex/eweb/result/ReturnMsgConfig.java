/*
 * Spring configuration that registers a ResponseBodyWrapFactoryBean as a bean.
 */
package com.mellavex.eweb.result;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ReturnMsgConfig {

    @Bean
    public ResponseBodyWrapFactoryBean getResponseBodyWrap(){
        return new ResponseBodyWrapFactoryBean();
    }
}
