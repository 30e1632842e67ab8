/*
 * Extends the base adapter config with settings for resending: domain filter, institution
 * replacement string, XDS thread group, remote repository URL, last-update date filter, data
 * source, retry marker and a flag for setting a new HL7 last-update time. The constructor passes
 * the shared HL7 and XDS connection settings to the superclass, expands four string settings
 * through CfgMapper.rplc and builds a dummy token config from a string. Only after all of that
 * does it check that a usable set of connections was given. Several getters delegate to inherited
 * getters instead of fields of this class.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.cfgmapper.CfgMapper;
import com.tmed.cfg.DataSourceCfgs;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

public class SpiritResendAdapter extends SpiritAdapter
{

  private String filterDomains = null;
  private String institutionRplcStr = null;

  private String threadGroupXDS = null;
  private String remoteRepUrl = null;
  
  private String lastUpdDateFilter=null;

  private DataSourceCfgs.DataSourceCfg dsCfg=null;
  
  /**
   * The initializer value is always replaced, because the only constructor assigns the argument.
   */
  private int usedRetryMarker=66666;
  private boolean setNewHl7LastUpdTime=false;

  public SpiritResendAdapter(String adapterName,String sndAppName, String sndFacility, String threadGroupHl7,String threadGroupXDS,
      SpiritHL7ConnectionCfg pixFeedCfg,SpiritHL7ConnectionCfg lgUpdFeedCfg, 
      SpiritXdsSourceConnectionCfg xdsSourceCfg,SpiritXdsConsumerRegistryConnectionCfg xdsConsumerCfg,
      String filterDomains,String institutionRplcStr, boolean setNewHl7LastUpdTime,int usedRetryMarker, DataSourceCfgs.DataSourceCfg dsCfg,String remoteRepUrl,String dummyTokenUsrOrgRole,String lastUpdDateFilter) throws Exception
  {
    super(adapterName,sndAppName, sndFacility, threadGroupHl7,true, null, pixFeedCfg,lgUpdFeedCfg, xdsSourceCfg,xdsConsumerCfg,8,null,false,false);
    this.dsCfg=dsCfg;
    
    // Stored as given; unlike the four strings set below, it is not passed through CfgMapper.rplc.
    this.lastUpdDateFilter=lastUpdDateFilter;

    this.remoteRepUrl=CfgMapper.rplc(remoteRepUrl);

    this.institutionRplcStr = CfgMapper.rplc(institutionRplcStr);
    this.filterDomains = CfgMapper.rplc(filterDomains);
    this.threadGroupXDS = CfgMapper.rplc(threadGroupXDS);
    
    this.usedRetryMarker=usedRetryMarker;
    this.setNewHl7LastUpdTime=setNewHl7LastUpdTime;

    

    // Builds the token config from the single string parameter and hands it to the inherited
    // setter.
    setDummyTokenCfg(MXUADummyTokenCfg.createDummyTokenFromString(dummyTokenUsrOrgRole));

    // Accepted are pixFeedCfg alone, or both XDS configs with or without pixFeedCfg; for example,
    // pixFeedCfg null with only xdsSourceCfg set throws. The check runs last, so the toString in
    // the message shows every field already assigned.
    if (pixFeedCfg == null && (xdsSourceCfg == null || xdsConsumerCfg==null))
      throw new Exception("SpiritResendAdapter -> pixFeedCfg and XdsSrc or XdsConsCfg == null, need (pixFeedCfg,xdsSourceCfg,xdsConsumerCfg) or (pixFeedCfg) or  (xdsSourceCfg,xdsConsumerCfg)\n" + this);
    

  }

  public String getRemoteRepUrl()
  {
    return remoteRepUrl;
  }
  
  
  public DataSourceCfgs.DataSourceCfg getDsCfg()
  {
    return dsCfg;
  }

  /**
   * Delegates to the inherited getThreadGroup; toString prints the same value under
   * threadGroupHl7.
   */
  public String getThreadGrHl7()
  {
    return getThreadGroup();
  }

  public String getThreadGrXDS()
  {
    return threadGroupXDS;
  }

  /**
   * Returns the inherited XDS feed config, the same value toString prints as LgUpdFeedCfg.
   */
  public SpiritHL7ConnectionCfg getPixLgUpdCfg()
  {
    return getXdsFeedCfg();
  }

  public String getFilterDomains()
  {
    return filterDomains;
  }

  public boolean isSetNewHl7LastUpdTime()
  {
    return setNewHl7LastUpdTime;
  }

  public String getInstitutionRplcStr()
  {
    return institutionRplcStr;
  }

  public int getUsedRetryMarker()
  {
    return usedRetryMarker;
  }

  public String getLastUpdDateFilter()
  {
    return lastUpdDateFilter;
  }

  @Override
  public String toString()
  {
    return new StringBuilder("*************************** SpiritResendAdapter ***************************\n")
        .append("*** AdapterName :").append(getAdapterName()).append("\n")
        .append("*** SndAppName :").append(getSndAppName()).append("\n")
        .append("*** SndFacility :").append(getSndFacility()).append("\n")
        .append("*** threadGroupHl7 :").append(getThreadGroup()).append("\n")
        .append("*** threadGroupXDS :").append(threadGroupXDS).append("\n")
        .append("*** FilterDomains :").append(filterDomains).append("\n")
        .append("*** InstitutionRplcStr :").append(institutionRplcStr).append("\n")
        .append("*** UsedRetryMarker :").append(usedRetryMarker).append("\n")
        .append("*** SetNewHl7LastUpdTime :").append(setNewHl7LastUpdTime).append("\n")
        .append("*** PixFeedCfg :").append(getPixFeedCfg()).append("\n")
        .append("*** LgUpdFeedCfg :").append(getXdsFeedCfg()).append("\n")
        .append("*** XdsSourceCfg :").append(getXdsSourceCfg()).append("\n")
        .append("*** XdsConsumerCfg :").append(getXdsConsumerCfg()).append("\n")
        .append("*** RemoteRepUrl :").append(remoteRepUrl).append("\n")
        .append("**********************************************************************************\n")
        .toString();
  }
  
  
  
  

}
