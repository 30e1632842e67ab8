/*
 * Describes one configured document-existence check: the constructor stores its name, mapping
 * resource and tag, loads the mapping configuration for that resource through MdmXdsMappingReader,
 * and turns the check word into a boolean. Construction fails with an exception if no
 * configuration is found for the resource or the word is neither "exists" nor "notexists".
 */
package com.lanbelor.adapter.validation.xds;

import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;

public class DocExistsCheck
{

    private String name;
    private String mdmMappingResource;
    private String mappingTag;
    private MdmToXdsMapCfg mdmToXdsMapCfg = null;
    /**
     * True means the document is expected to exist; false means it is expected to be absent.
     */
    private boolean checkExists = true;


    public DocExistsCheck(String name, String mdmMappingResource, String mappingTag, String check) throws Exception
    {
        this.name = name;
        this.mdmMappingResource = mdmMappingResource;
        this.mappingTag = mappingTag;
        
        // The configuration is loaded once, here; later calls to setMdmMappingResource change only
        // the stored name, not this loaded configuration.
        mdmToXdsMapCfg = MdmXdsMappingReader.getMappingCfg(mdmMappingResource);
        if (mdmToXdsMapCfg == null)
            throw new Exception("mdmToXdsMapCfg == null !!! unable to checkDocExists.... mdmMappingResource : "+mdmMappingResource);
        
        // Matching ignores case, so "EXISTS" or "NotExists" are accepted; a null check throws
        // NullPointerException before any message is built.
        if (check.equalsIgnoreCase("exists"))
            checkExists = true;
        else
            if (check.equalsIgnoreCase("notexists"))
                checkExists = false;
            else
                throw new Exception("check must be exists or notexists :"+name);
    }
    
    @Override
	public String toString()
    {
        return "DocExistsCheck :"+name+", mdmMappingResource :"+mdmMappingResource+", mappingTag :"+mappingTag+", checkExists :"+checkExists;
    }

    public String getMappingTag()
    {
        return mappingTag;
    }

    public void setMappingTag(String mappingTag)
    {
        this.mappingTag = mappingTag;
    }

    public String getMdmMappingResource()
    {
        return mdmMappingResource;
    }

    public void setMdmMappingResource(String mdmMappingResource)
    {
        this.mdmMappingResource = mdmMappingResource;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isCheckExists()
    {
        return checkExists;
    }

    public void setCheckExists(boolean checkExists)
    {
        this.checkExists = checkExists;
    }

    public MdmToXdsMapCfg getMdmToXdsMapCfg()
    {
        return mdmToXdsMapCfg;
    }

    public void setMdmToXdsMapCfg(MdmToXdsMapCfg mdmToXdsMapCfg)
    {
        this.mdmToXdsMapCfg = mdmToXdsMapCfg;
    }
    
    
    
}
