/*
 * Issues a dummy SAML assertion from an MXUADummyTokenCfg through one shared instance guarded by a
 * static read/write lock. instance creates that instance lazily, and reNewInstance replaces an
 * existing one so that a fresh configuration is read. The constructor bootstraps OpenSAML before
 * caching the server configuration. createAssertion picks the issuer from the configured assertion
 * layout.
 */
package com.lanbelor.adapter.xua;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.saml.issuer.XUA_PLUSPLUS_TokenIssuer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Element;

public class MXUATokenCreator {
  /**
   * Shared instance; read under the read lock and replaced only under the write lock.
   */
  private static MXUATokenCreator instnace = null;
  private ServerXUAConfiguration configuration = null;
  private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  
  public MXUATokenCreator(){
       try{
            DefaultBootstrap.bootstrap();
            configuration = ServerXUAConfiguration.getInstance();
        }catch(ConfigurationException e){
             e.printStackTrace();
        }
  }
  public static void reNewInstance(){
      lock.writeLock().lock();
      try{
          // Only an already created instance is replaced; before the first instance() call this
          // does nothing.
          if(instnace != null){
            instnace = new MXUATokenCreator();
          }
      }finally{
        lock.writeLock().unlock();
      }
  }
  public static MXUATokenCreator instance(){
     // Fast path: concurrent readers get the existing instance without blocking each other.
     lock.readLock().lock();
     try{
           if(instnace != null){
             return instnace;
           }
     }finally{
        lock.readLock().unlock();
     }
     // The read lock is released first because a ReentrantReadWriteLock cannot upgrade a held read
     // lock to a write lock. The null check is repeated because another thread may have created
     // the instance in between.
     lock.writeLock().lock();
     try{
           if(instnace == null){
              instnace = new MXUATokenCreator();
           }
     }finally{
        lock.writeLock().unlock();
     }
     return instnace;
  }

  public Element createAssertion(MXUADummyTokenCfg tokenCfg, ArchiveLogMessage log) throws Exception{
      log.addInfo("MXUATokenCreator, createAssertion :"+tokenCfg);
      log.addInfo("MXUATokenCreator, createAssertion :"+tokenCfg);
      // The layout must be non-null. "XUA++" selects the XUA++ issuer with its own log message and
      // a fixed subject ID. Any other value uses the XSPA signed issuer with the cached
      // configuration's issuer URI, certificate and signing key.
      if(ServerXUAConfiguration.getInstance().getAssertion_layout() .equals("XUA++") ){
          XUA_PLUSPLUS_TokenIssuer i = new XUA_PLUSPLUS_TokenIssuer(new ArchiveLogMessage(new Action("XUA++AssertionCreator"), "XUA++", "XUA++"));
          Element assertionElement = i.issue(tokenCfg.getUsr(), "Dummy Token Subject ID", tokenCfg.getRole(), tokenCfg.getOrg(), tokenCfg.getOrgID(), "TREATMENT", null,null, null);
          return assertionElement;
      }
      Assertion assertion = null;
      XSPASignedTokenIssuer tokenIssuer = new XSPASignedTokenIssuer(log);
      assertion = tokenIssuer.issue(configuration.getIssue_uri(), tokenCfg.getUsr(), tokenCfg.getLiveTime(), tokenCfg.getAudienceList(), tokenCfg.getUsr(),tokenCfg.getRole(),tokenCfg.getOrg(),tokenCfg.getOrgID(),"TREATMENT", configuration.getIssuer_certificate(), configuration.getIssuer_signing_key());
      // Converts the OpenSAML assertion to a DOM element so that both branches return the same
      // type.
      return SAML2Utils.toElement(assertion);
  }
}
