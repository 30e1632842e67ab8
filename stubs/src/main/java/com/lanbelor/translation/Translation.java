/*
 * Stand-in for the maker's absent framework class com.lanbelor.translation.Translation: locale helpers
 * and label translation. Labels come from properties files (UTF-8) in the folder translation/ of the
 * config folder: labels_<lang>_<COUNTRY>.properties, then labels_<lang>.properties, then
 * labels.properties; an untranslated key is returned as it is.
 */
package com.lanbelor.translation;

import com.lanbelor.system.StandInSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Translation {

    private static final Map<String, Properties> LABELS = new ConcurrentHashMap<>();

    private Translation() {
    }

    /** The label for the key in the locale ("de-AT", "de_AT" or "de"); the key itself when there is none. */
    public static String translateLabel(String strKey, String strLocale) {
        if (strKey == null) {
            return null;
        }
        for (String strName : fileNames(strLocale)) {
            String strLabel = LABELS.computeIfAbsent(strName, Translation::load).getProperty(strKey);
            if (strLabel != null) {
                return strLabel;
            }
        }
        return strKey;
    }

    /** Forgets the loaded label files, so that the next translation reads them again. */
    public static void reloadLanguageProperties() {
        LABELS.clear();
    }

    /** The language part of a locale: "de-AT" gives "de"; a plain language is returned as it is. */
    public static String getLanguageFromLocale(String strLocale) {
        if (strLocale == null) {
            return null;
        }
        String[] parts = strLocale.trim().split("[-_]");
        return parts[0].toLowerCase();
    }

    /**
     * The locale "lang-COUNTRY" for an HL7 country (MSH-17, ISO 3166 alpha-2 or alpha-3) and language
     * (MSH-19, ISO 639-1 or -2). Without a language, translation.default.language (default en) is used.
     */
    public static String mapLocale(String strCountry, String strLanguage) {
        String strLang = strLanguage == null ? "" : getLanguageFromLocale(strLanguage);
        if (strLang.length() == 3) {
            for (String iso2 : Locale.getISOLanguages()) {
                if (new Locale(iso2).getISO3Language().equals(strLang)) {
                    strLang = iso2;
                    break;
                }
            }
        }
        if (strLang.isEmpty()) {
            strLang = StandInSettings.get("translation.default.language", "en");
        }
        String strMappedCountry = mapCountry(strCountry);
        return strMappedCountry == null || strMappedCountry.isEmpty() ? strLang : strLang + "-" + strMappedCountry;
    }

    /** The ISO 3166 alpha-2 country code for an alpha-2 or alpha-3 code ("AUT" gives "AT"); unknown codes unchanged. */
    public static String mapCountry(String strCountry) {
        if (strCountry == null) {
            return null;
        }
        String strCode = strCountry.trim().toUpperCase();
        if (strCode.length() == 3) {
            for (String iso2 : Locale.getISOCountries()) {
                if (new Locale("", iso2).getISO3Country().equals(strCode)) {
                    return iso2;
                }
            }
        }
        return strCode;
    }

    private static List<String> fileNames(String strLocale) {
        List<String> names = new ArrayList<>();
        if (strLocale != null && !strLocale.trim().isEmpty()) {
            String[] parts = strLocale.trim().split("[-_]");
            String strLang = parts[0].toLowerCase();
            if (parts.length > 1 && !parts[1].isEmpty()) {
                names.add("labels_" + strLang + "_" + parts[1].toUpperCase() + ".properties");
            }
            names.add("labels_" + strLang + ".properties");
        }
        names.add("labels.properties");
        return names;
    }

    private static Properties load(String strName) {
        Properties props = new Properties();
        File file = new File(StandInSettings.configFile("translation"), strName);
        if (file.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return props;
    }
}
