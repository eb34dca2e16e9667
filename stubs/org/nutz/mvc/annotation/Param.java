/*
 * Stand-in for org.nutz.mvc.annotation.Param: the controllers write @Param(value = ..., required = false),
 * and no Nutz served by Maven Central has `required`. It keeps the library's members, with their
 * defaults, and adds `required`, which nothing enforces: an absent parameter binds null.
 */
package org.nutz.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Documented
public @interface Param {

    String value();

    String dfmt() default "";

    String df() default "//NOT EXIST IN//";

    String locale() default "";

    boolean array_auto_split() default true;

    boolean required() default true;
}
