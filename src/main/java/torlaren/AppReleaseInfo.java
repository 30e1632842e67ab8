/*
 * Supplies fixed build and product metadata to the ReleaseInfo base through getter overrides, each
 * returning a static field, and displays that metadata from the command line.
 */
package torlaren;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The build instant is stored as epoch milliseconds.
     */
    private static Date buildDate = new Date(1626359420201L);
    @Override public Date getBuildDate() { return buildDate; }
	
    private static String project = "TorlaRen";
    @Override public String getProject() { return project; }
    
    private static String buildTimeStamp = "20210715-1630";
    @Override public String getBuildTimeStamp() { return buildTimeStamp; }
    
    private static String copyright = "Example Vendor Ltd.";
    @Override public String getCopyright() { return copyright; }
    
    private static String mail = "office@vendor.example";
    @Override public String getMail() { return mail; }
    
    private static String version = "TS-3.3.0-SNAPSHOT";
    @Override public String getVersion() { return version; }

    private static String buildRevision = "0";
    @Override public String getBuildRevision() { return buildRevision; }

    private static String company = "Example Vendor Ltd.";
    @Override public String getCompany() { return company; }

    private static String buildHost = "buildserver.example 203.0.113.68";
    @Override public String getBuildHost() { return buildHost; }

    private static String buildNumber = "1121";
    @Override public String getBuildNumber() { return buildNumber; }
    
    private static String home = "http://www.vendor.example";
    @Override public String getHome() { return home; }

    public static void main(String[] args)
		throws Exception
	{
		// Passing -t as the first argument selects the text display, while no argument or any
		// other value shows the info view; both branches build the viewer from this class object
		// and differ only in the method called.
		if (args.length != 0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
