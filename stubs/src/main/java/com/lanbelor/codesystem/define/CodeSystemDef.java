/*
 * Stand-in for the maker's absent framework enum com.lanbelor.codesystem.define.CodeSystemDef: names the
 * code-system families a value set is looked up in (XdsCodes: the XDS affinity-domain codes).
 */
package com.lanbelor.codesystem.define;

public enum CodeSystemDef {
    XdsCodes
}
