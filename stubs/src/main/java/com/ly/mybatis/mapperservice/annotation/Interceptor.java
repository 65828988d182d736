// Stand-in for outside code: the library in com.ly.mybatis.mapperservice, which cannot be had here; it does real SQL through MyBatis-Plus. See README.md.
package com.ly.mybatis.mapperservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean whose public postInsertOrUpdate* methods run after a form is saved as the entity
 * {@link #value()}, and whose public inject* methods fill the DTOs loaded for that entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Interceptor {

    Class<?> value();

    boolean insert() default false;

    boolean update() default false;

    boolean inject() default false;

    /** inject* methods that run first, in this order; the others follow in name order. */
    String[] injectOrder() default {};
}
