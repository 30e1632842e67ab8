/*
 * Stand-in for the maker's absent framework class config.loader.CdaLogoLoader: (re)loads the logo
 * properties of the CDA rendering (logo name to image file/URL) from the file named by the setting
 * cda.logo.file (default cdaLogo.properties in the config folder); a missing file gives no logos.
 */
package config.loader;

import com.lanbelor.system.StandInSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class CdaLogoLoader {

    private static volatile Properties logoProperties = new Properties();

    private CdaLogoLoader() {
    }

    /** Reads the logo properties file again. */
    public static void reloadLogoProperties() throws IOException {
        Properties p = new Properties();
        File f = StandInSettings.configFile(StandInSettings.get("cda.logo.file", "cdaLogo.properties"));
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        logoProperties = p;
    }
}
