/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.codes.mapping.ProxyCodeMapper:
 * the proxy's code maps (*_HandlerInjection, *ContentFilter), read from the code-map folder and
 * read again on request.
 */
package com.lanbelor.xds.codes.mapping;

public class ProxyCodeMapper {

    private static CodeMapper mapper;

    public static synchronized void reloadCodeMapper() {
        mapper = CodeMapper.load(HL7CodeMapper.codeMapDir());
    }

    public static synchronized CodeMapper getCodeMapper() {
        if (mapper == null) {
            reloadCodeMapper();
        }
        return mapper;
    }
}
