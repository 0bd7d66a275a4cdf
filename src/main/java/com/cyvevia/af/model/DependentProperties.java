package com.cyvevia.af.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model property with an array of property names.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ({ElementType.METHOD, ElementType.FIELD})
public @interface DependentProperties {
  // Defaults to no names. The annotation is kept at runtime so reflection can read it.
  String[] value() default {};
}
