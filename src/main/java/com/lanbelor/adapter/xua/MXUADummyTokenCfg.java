package com.lanbelor.adapter.xua;

/**
 * Settings for one dummy XUA token. toString doubles as the token cache key in
 * MXUADummyTokenHolder, so every field that tells tokens apart must appear in it.
 */
public class MXUADummyTokenCfg
{

    private String usr;
    private String org;
    private String orgID;
    private String role;
    
    private String audienceListStr = null;
    
    private boolean shouldCreate = false;
    
    private String[] audienceList = new String[] { "NoAudienceList" };
    private int liveTime = 60; 
    public MXUADummyTokenCfg(boolean shouldCreate, String usr, String org, String orgID, String role, int liveTime, String audienceList)
    {
        this.usr = usr;
        this.shouldCreate = shouldCreate;
        this.org = org;
        this.orgID = orgID;
        this.role = role;
        this.liveTime = liveTime;
        this.audienceListStr = audienceList;
        // The pipe is escaped because split takes a regex, so "a|b" gives ["a", "b"]. A null
        // audience list throws here.
        this.audienceList = audienceList.split("\\|");
    }

    @Override
    public String toString()
    {
        return "MXUATokenCfg, shouldCreate:" + shouldCreate + ", usr :" + usr + ", org :" + org + ", orgID :" + orgID + ", role :" + role + ", liveTime :" + liveTime
        + ", audienceList :" + audienceListStr;

    }

    /**
     * Rebuilds from audienceListStr, so the copy gets its own audience array.
     */
    @Override
    public MXUADummyTokenCfg clone()
    {
        return new MXUADummyTokenCfg(shouldCreate, usr, org, orgID, role, liveTime, audienceListStr);   
    }
    public String getUsr()
    {
        return usr;
    }

    public String getOrg()
    {
        return org;
    }

    public String getRole()
    {
        return role;
    }

    public String getAudienceListStr()
    {
        return audienceListStr;
    }
    
    public String[] getAudienceList()
    {
        return audienceList;
    }

    /**
     * The live time for the token
     */
    public int getLiveTime()
    {
        return liveTime;
    }

    /**
     * Just to signal when to create a token
     * @return A boolean parameter if this token should be created, default is false
     */
    public boolean isShouldCreate()
    {
        return shouldCreate;
    }

    public String getOrgID()
    {
        return orgID;
    }

    /**
     * 
     * @param dummyTokenUsrOrgRole "true,usr,org,orgID,role,liveTime,audienceList" or null
     * @return MXUADummyTokenCfg from a string, null if dummyTokenUsrOrgRole = null or == "" or does not start with "true"
     * @throws Exception if the string does not have seven comma separated values
     */
    public static MXUADummyTokenCfg createDummyTokenFromString(String dummyTokenUsrOrgRole) throws Exception
    {
        if (dummyTokenUsrOrgRole == null || dummyTokenUsrOrgRole.trim().length() <= 0)
           return null;

        if (!dummyTokenUsrOrgRole.trim().startsWith("true"))
            return null;
        
        // split drops trailing empty values, so "true,u,o,id,r,60," yields six parts and throws.
        // For example, "true,u,o,id,r,60,a|b" gives liveTime 60 and audiences a and b.
        String[] stra = dummyTokenUsrOrgRole.split(",");
        if (stra.length != 7)
            throw new Exception("MXUADummyTokenCfg, need seven values !! shouldCreate, usr, org, orgID, role, liveTime, audienceList ");       
        
        // A non-numeric liveTime throws NumberFormatException.
        return new MXUADummyTokenCfg(Boolean.parseBoolean(stra[0]), stra[1], stra[2], stra[3], stra[4], Integer.parseInt(stra[5]), stra[6]);
    }
    
    
}
