/*
 * Runs AppReleaseInfo.main in text mode with System.out redirected to a buffer and restored in
 * finally, then checks that every value a fresh AppReleaseInfo reports appears in the output.
 */
package torlaren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {

    @Test
    void textModePrintsEveryReleaseValue() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush with UTF-8, so everything main prints is in the buffer and decodes the same
        // way it is read back below.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            AppReleaseInfo.main(new String[] { "-t" });
        } finally {
            System.setOut(console);
        }
        String text = out.toString("UTF-8");
        AppReleaseInfo info = new AppReleaseInfo();
        for (String value : new String[] { info.getProject(), info.getVersion(), info.getBuildTimeStamp(),
                info.getBuildNumber(), info.getBuildRevision(), info.getBuildHost(), info.getCompany(),
                info.getCopyright(), info.getMail(), info.getHome(), info.getBuildDate().toString() }) {
            assertTrue(text.contains(value), "missing " + value + " in\n" + text);
        }
        // The expected version is written out literally, so this line must follow the project
        // version.
        assertTrue(text.contains("Version: TS-3.3.0-SNAPSHOT"), text);
    }
}
