/*
 * Carries the name of the MDM-to-XDS converter and defines the constant string no-converter for
 * callers to compare against; toString and logSettings print only a header line, not the name.
 */
package com.lanbelor.adapter.config;

import com.tmed.archive.log.ArchiveLogMessage;

public class SpiritMdmToXdsConverterCfg
{
  public static final String No_Converter_used="no-converter";
  
  private String converterName;

  public SpiritMdmToXdsConverterCfg(String converterName)
  {
    super();
    this.converterName = converterName;
  }

  
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("\r\n------------------------ SpiritMdmToXdsConverterCfg ------------------------\r\n");

    return sb.toString();
  }


  public void logSettings(ArchiveLogMessage log)
  {
    log.addFine(" ------------------------------- SpiritMdmToXdsConverterCfg ");

  }

  public String getConverterName()
  {
    return converterName;
  }
  
  

}
