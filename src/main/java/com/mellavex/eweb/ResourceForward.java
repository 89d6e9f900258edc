/*
 * Method annotation whose @RequestMapping meta-annotation limits the annotated handler to requests
 * with parameter forwardwith=resource; it has no members and is kept at runtime.
 */
package com.mellavex.eweb;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;

@Documented
@Target(ElementType.METHOD)
@RequestMapping(params="forwardwith=resource")
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceForward {

}
