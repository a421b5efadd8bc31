/*
 * Callbacks for before and after creating a T and for deleting it; each may throw.
 */
package com.zallador.pg.config;

public interface ICreationHandler <T> {

    void handlePreCreate(T object) throws Exception;

    void handlePostCreate(T object) throws Exception;

    void handleDelete(T object) throws Exception;
}
