/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.xds.dataobjects.XdsDomain:
 * the XDS affinity domain of a registry (its patient-id assigning authority, attribute domain of the
 * registry in the device file).
 */
package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.cfgmapper.CfgMapper;

public class XdsDomain {

    private final String universalId;

    public XdsDomain(String universalId) {
        this.universalId = universalId;
    }

    public String getXdsDomainUniversalIDTranslated() {
        return CfgMapper.rplc(universalId);
    }

    @Override
    public String toString() {
        return universalId;
    }
}
