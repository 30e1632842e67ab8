/*
 * Stand-in for the maker's absent framework class com.lanbelor.cfgmapper.CfgMapper: replaces the
 * configuration variables ($NAME) in a configured string by the setting NAME of
 * settings.properties (StandInSettings). An unknown variable stays in the string as written.
 */
package com.lanbelor.cfgmapper;

import com.lanbelor.system.StandInSettings;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CfgMapper {

    private static final Pattern VAR = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

    /** The string with every known $VARIABLE replaced; null stays null. */
    public static String rplc(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = VAR.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = StandInSettings.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
