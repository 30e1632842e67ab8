/*
 * Holds fixed release metadata in static fields and exposes each one through an instance getter on
 * this ReleaseInfo subclass; main hands this class to a viewer that either shows the details or
 * writes them as text.
 */
package torlaren;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/** Retrieves Versioning information
 */
public class AppReleaseInfo extends ReleaseInfo {
  /**
   * Built from a count of milliseconds since the epoch and shared by every instance.
   */
  private static Date buildDate = new Date(1469397144626l);
  /**
   * Returns the shared Date object itself, so a caller that changes it changes what every later
   * call sees.
   */
  public Date getBuildDate() { return buildDate; }

  private static String project = "TorlaRen";
  public String getProject() { return project; }

  private static String buildTimeStamp = "20160724-2352";
  public String getBuildTimeStamp() { return buildTimeStamp; }

  private static String copyright = "Example Vendor GmbH.";
  public String getCopyright() { return copyright; }

  private static String mail = "office@vendor.example";
  public String getMail() { return mail; }

  private static String version = "TS-3.2.0";
  public String getVersion() { return version; }

  private static String buildRevision = "0";
  public String getBuildRevision() { return buildRevision; }

  private static String company = "Example Vendor GmbH.";
  public String getCompany() { return company; }

  private static String buildHost = "jenkins 203.0.113.68";
  public String getBuildHost() { return buildHost; }

  private static String buildNumber = "99";
  public String getBuildNumber() { return buildNumber; }

  private static String home = "http://www.vendor.example";
  public String getHome() { return home; }

  public static void main(final String[] args) throws Exception {
    // Look what version you need
    if(args.length == 0 || !args[0].equals("-t")) {
      // The viewer receives the class, not an instance.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
