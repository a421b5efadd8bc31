package com.zallador.pg.service.organization;

/**
 * The message that the service organization association store gives for an SQL error code of its
 * data source.
 */
public class DataSourceErrorCodeMsg {
}
