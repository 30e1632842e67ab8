/*
 * Supplies fixed release metadata by overriding each getter of the ReleaseInfo base class to
 * return a private static field set when the class loads. The main method passes this class to a
 * JReleaseInfoViewer, which shows the values in a window or as text depending on the first
 * argument.
 */
package torlaren;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {


    /**
     * The Date is built once from a fixed millisecond count, and the getter returns this shared
     * instance itself, so a caller that changes it changes it for every later call.
     */
    private static Date buildDate=new Date(1523564439616L);
    @Override public Date getBuildDate() { return buildDate; }

    private static String project="TorlaRen";
    @Override public String getProject() { return project; }

    private static String buildTimeStamp="20180412-2220";
    @Override public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright="Example Vendor GmbH.";
    @Override public String getCopyright() { return copyright; }

    private static String mail="office@vendor.example";
    @Override public String getMail() { return mail; }

    private static String version="TS-3.3.0-SNAPSHOT";
    @Override public String getVersion() { return version; }

    private static String buildRevision="0";
    @Override public String getBuildRevision() { return buildRevision; }

    private static String company="Example Vendor GmbH.";
    @Override public String getCompany() { return company; }

    private static String buildHost="jenkins 10.10.8.68";
    @Override public String getBuildHost() { return buildHost; }

    private static String buildNumber="501";
    @Override public String getBuildNumber() { return buildNumber; }

    private static String home="http://www.vendor.example";
    @Override public String getHome() { return home; }



    /**
     * Call without args for GUI modus, '-t' for text only modus.
     */
    public static void main(String[] args) throws Exception {
        // Only an exact "-t" as first argument picks text mode; no arguments, "-T" or "--text" all
        // open the GUI. The length check runs first so args[0] is never read on an empty array.
        if (args.length==0 || !args[0].equals("-t")) {
            JReleaseInfoViewer view= new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            // Built from the class object just as in the GUI branch; only the display call
            // differs.
            JReleaseInfoViewer view= new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
