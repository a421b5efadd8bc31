/*
 * Names the HTTP request methods, plus an extra CUSTOM constant.
 */
package com.zallador.pg.config.endpoints;

public enum HttpMethod { 
	GET, POST, DELETE, PUT, PATCH, CUSTOM;
}
