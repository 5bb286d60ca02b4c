package cn.jpush.api.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation can be applied to a method parameter, field,
 * or method return value. It indicates that the parameter, field, or return value can be null.
 */
@Documented
@Retention (RetentionPolicy.RUNTIME)
public @interface Nullable {}
