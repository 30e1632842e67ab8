/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.codes.mapping.GlobalCodeMapper:
 * the process-wide code maps (IDDomainInfo, IDDomainCodes, XdsDomains, <COUNTRY>_CFG, mapping
 * resources). They lie in the one code-map folder, so these are the maps HL7CodeMapper reads.
 */
package com.lanbelor.xds.codes.mapping;

public class GlobalCodeMapper {

    public static CodeMapper getCodeMapper() {
        return HL7CodeMapper.instance().getMapper();
    }
}
