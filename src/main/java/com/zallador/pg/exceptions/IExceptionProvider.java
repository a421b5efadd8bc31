/*
 * Factory contract that builds an exception of a chosen ExceptionType from a message resource id
 * and its parameters. The resource is found either by logger class or by bundle name and class
 * loader. inst fetches the implementation from the bean provider under the name exceptionProvider.
 */
package com.zallador.pg.exceptions;

import com.zallador.pg.config.ConfigProvider;

import java.util.Properties;

public interface IExceptionProvider <T extends RuntimeException> {
String BEAN_NAME = "exceptionProvider";

/**
 * Looks the bean up on every call. The raw cast throws ClassCastException if another type is
 * registered under BEAN_NAME.
 */
static IExceptionProvider inst() {
return (IExceptionProvider) ConfigProvider.getInstance().getBeanProvider().getBean(BEAN_NAME);
}

T getException(ExceptionType type, Class loggerClass, String messageResId, Object... params);
T getException(ExceptionType type, Class loggerClass, String messageResId, Object[] params, Properties bundleProps);
T getException(ExceptionType type, String bundle, String messageResId, Object[] params, ClassLoader cl);
T getException(ExceptionType type, String bundle, String messageResId, Object[] params, Throwable nested, ClassLoader cl);

enum ExceptionType {
    DOWNTIME_EXCEPTION, POLICY_VOILATION_EXCEPTION, REJECTED_REQUEST_EXCEPTION, POLICY_CREATION_EXCEPTION, POLICY_EXPRESSION_EXCEPTION, CONTEXT_VARIABLE_EXCEPTION
}
}
