/*
 * Ties a domain ID and name to the HL7 forward and the XDS repository adapter config that serve
 * it, plus a flag for automatic dispatch to child entries. All four values come from the
 * constructor, and the repository config has no setter.
 */
package com.lanbelor.adapter.config;

public class SpiritHl7ForwardDomain
{

  private String domainID;
  private String name;
  private SpiritHl7Forward hl7Fw;
  private SpiritXdsRepAdapterCfg repAdaCfg;

  /**
   * Starts false for every new domain and changes only through setAutoDispatchToChilds, since the
   * constructor does not take it.
   */
  private boolean isAutoDispatchToChilds=false;
  
  
  
  
  
  public SpiritHl7ForwardDomain(String domainID, String name, SpiritHl7Forward hl7Fw, SpiritXdsRepAdapterCfg repAdaCfg)
  {
    super();
    this.domainID = domainID;
    this.name = name;
    this.hl7Fw = hl7Fw;
    this.repAdaCfg = repAdaCfg;
  }

  public String getDomainID()
  {
    return domainID;
  }

  public void setDomainID(String domainID)
  {
    this.domainID = domainID;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public SpiritHl7Forward getHl7Fw()
  {
    return hl7Fw;
  }

  public void setHl7Fw(SpiritHl7Forward hl7Fw)
  {
    this.hl7Fw = hl7Fw;
  }

  public SpiritXdsRepAdapterCfg getRepAdaCfg()
  {
    return repAdaCfg;
  }

  public boolean isAutoDispatchToChilds()
  {
    return isAutoDispatchToChilds;
  }

  public void setAutoDispatchToChilds(boolean isAutoDispatchToChilds)
  {
    this.isAutoDispatchToChilds = isAutoDispatchToChilds;
  }
  
  
  
}
