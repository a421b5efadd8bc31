/*
 * Persistence contract for service-to-organization associations. It offers bulk create, update and
 * remove, lookup by one key or many, translation of SQL error codes, and a check for an Oracle
 * data source.
 */
package com.zallador.pg.service.organization.store;

import com.zallador.pg.service.organization.DataSourceErrorCodeMsg;
import com.zallador.pg.service.organization.ServiceOrgAssociation;

import java.util.List;

public interface IServiceOrgAssociationStore {

    /**
     * The deployment handler resolves the store through BeanConfigUtil under this name.
     */
    public static final String BEAN_NAME = "ServiceOrgAssociationStore";

    public void create(List<ServiceOrgAssociation> serviceOrgAssociationList) throws Exception;
    public void update(List<ServiceOrgAssociation> serviceOrgAssociationList) throws Exception;
    public void remove(String[] serviceIdList) throws Exception;
    public List<ServiceOrgAssociation> getServiceOrgAssociations(String[] uddWsdlUrlList) throws Exception;
    public ServiceOrgAssociation getServiceOrgAssociation(String uddWsdlUrl) throws Exception;
    public DataSourceErrorCodeMsg getDataSourceErrorCodeMsg(int sqlErrorCode);
    public boolean isOracleDataSource();
}
