/*
 * Holds the settings of one HL7 forward: its name, connection, trimmed message type, the adapter
 * it feeds, and the validation, MDM-to-XDS and HL7 v2 code mapping configs it carries. The
 * constructor stores everything once, and afterwards only the name, connection, message type and
 * adapter can change through setters. toString and logSettings render the settings for
 * diagnostics. logSettings also hands the same log message to the adapter's own logSettings when
 * an adapter is set.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationCfg;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;

public class SpiritHl7Forward
{

  private String Hl7ForwardName;
  private String Hl7Connection;
  private String Hl7MsgType;

  private SpiritAdapter adapt;
  private Hl7ValidationCfg validationCfg;
  private MdmToXdsMapCfg mdmXdsMappingCfg;
  private CodeMap hl7V2MappingCfg=null;

  public SpiritHl7Forward(String hl7ForwardName,
      String hl7Connection,
      String hl7MsgType, SpiritAdapter adapt,
      Hl7ValidationCfg validationCfg, MdmToXdsMapCfg mdmXdsMappingCfg, CodeMap hl7V2MappingCfg) throws Exception
  {
    super();
    Hl7ForwardName = hl7ForwardName;
    Hl7Connection = hl7Connection;
    Hl7MsgType = hl7MsgType;
    
    // Null is allowed and kept as null; any other value loses its surrounding whitespace, so " MDM
    // " is stored as "MDM".
    if(Hl7MsgType!=null)
      Hl7MsgType =Hl7MsgType.trim();
    
    // A null adapter does not stop construction: the exception is caught right here and only its
    // stack trace is printed, so the object is built with adapt null, a case logSettings checks
    // for.
    try
    {

      if (adapt == null)
      {
        throw new Exception("SpiritAdapter == null -> ignore .. " + this);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    this.adapt = adapt;
    this.validationCfg = validationCfg;
    this.mdmXdsMappingCfg = mdmXdsMappingCfg;

    this.hl7V2MappingCfg=hl7V2MappingCfg;

  }
  
  
  
  
  

  public CodeMap getHl7V2MappingCfg()
  {
    return hl7V2MappingCfg;
  }

  public SpiritAdapter getAdapt()
  {
    return adapt;
  }

  public void setAdapt(SpiritAdapter adapt)
  {
    this.adapt = adapt;
  }

  public String getHl7Connection()
  {
    return Hl7Connection;
  }

  public void setHl7Connection(String hl7Connection)
  {
    Hl7Connection = hl7Connection;
  }

  public String getHl7ForwardName()
  {
    return Hl7ForwardName;
  }

  public void setHl7ForwardName(String hl7ForwardName)
  {
    Hl7ForwardName = hl7ForwardName;
  }

  public String getHl7MsgType()
  {
    return Hl7MsgType;
  }

  /**
   * Unlike the constructor, this setter stores the value as given, without trimming.
   */
  public void setHl7MsgType(String hl7MsgType)
  {
    Hl7MsgType = hl7MsgType;
  }

  @Override
  public String toString()
  {

    StringBuffer sb = new StringBuffer("\r\n------------------------ SpiritHl7Forward ------------------------\r\n");

    sb.append("Hl7ForwardName = " + Hl7ForwardName + "\r\n");
    sb.append("Hl7Connection = " + Hl7Connection + "\r\n");
    sb.append("Hl7MsgType = " + Hl7MsgType + "\r\n");
    sb.append("adapt = " + adapt + "\r\n");
    sb.append("validationCfg = " + validationCfg + "\r\n");
    sb.append("mdmXdsMappingCfg = " + mdmXdsMappingCfg + "\r\n");

    return sb.toString();

  }

  /**
   * Writes the forward name at fine level and the connection and message type at finest level,
   * then appends the adapter's settings to the same log message.
   */
  public void logSettings(ArchiveLogMessage log)
  {
    log.addFine(" ------------------------------- SpiritHl7Forward Hl7ForwardName = " + Hl7ForwardName);
    log.addFinest(" Hl7Connection = " + Hl7Connection);
    log.addFinest(" Hl7MsgType = " + Hl7MsgType);

    if (adapt != null)
    {
      adapt.logSettings(log);
    }
    else
    {
      log.addFine("adpater is null ");
    }

  }

  public Hl7ValidationCfg getValidationCfg()
  {
    return validationCfg;
  }

  public MdmToXdsMapCfg getMdmXdsMappingCfg()
  {
    return mdmXdsMappingCfg;
  }

}
