/*
 * A Guice binding annotation, kept at runtime, for fields, parameters or methods that receive the
 * cloudServiceUrl constant AgentModule binds.
 */
package com.landelix.agent.guice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.google.inject.BindingAnnotation;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface CloudServiceUrl {
}
