/*
 * Keeps one process-wide cache of dummy SAML assertions, keyed by the text form of their
 * MXUADummyTokenCfg, and hands them out either as raw elements or wrapped in a SOAP-message
 * MXUAToken. A lookup first takes the read lock and returns a cached assertion if it is still
 * usable; otherwise it takes the write lock, checks again, and only then asks MXUATokenCreator for
 * a new assertion and stores it. Each cached assertion is parsed again and time-checked on every
 * lookup, with a five-minute margin before expiry.
 */
package com.lanbelor.adapter.xua;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

public class MXUADummyTokenHolder
{

    /**
     * Created when the class loads; instnace() always returns this same object.
     */
    private static MXUADummyTokenHolder instance = new MXUADummyTokenHolder();
    /**
     * Guards dummyTokenStore, a plain HashMap: lookups share the read lock, while creating and
     * storing a new assertion holds the exclusive write lock.
     */
    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * The key is the config's toString, which covers every field including the raw audience list,
     * so configs with equal values share one cached assertion.
     */
    private HashMap<String, Element> dummyTokenStore = new HashMap<String, Element>();

    public static MXUADummyTokenHolder instnace()
    {
        return instance;
    }

    /**
     * Returns an MXUAToken flagged as dummy wrapping the cached or new assertion; when the config
     * is null or says not to create, it returns a plain new MXUAToken instead.
     */
    public MXUAToken getDummyMXUAToken(MXUADummyTokenCfg dummyTokenCfg, ArchiveLogMessage log) throws Exception
    {

        Element[] assertions = getDummyAssertion(dummyTokenCfg, log);
        if (assertions != null && assertions.length != 0)
        {
            log.addFine("MXUADummyTokenHolder, getDummyMXUAToken... create SoapMessage ...... ");
            MXUAToken token = new MXUAToken(MXUAToken.createSoapMessageWithAssertions(assertions), log);
            token.setDummyToken(true);
            return token;
        }
        else
            return new MXUAToken();
    }

    public Element[] getDummyAssertion(MXUADummyTokenCfg dummyTokenCfg, ArchiveLogMessage log) throws Exception
    {
        // Null is returned here, which getDummyMXUAToken turns into an empty token.
        if (dummyTokenCfg == null || !dummyTokenCfg.isShouldCreate())
        {
            log.addFine("MXUADummyTokenHolder, getDummyAssertion do NOT create, dummyTokenCfg==null or shouldCreate == false");
            return null;
        }

        TransactionTimer tm = log.addOrCreateTransactionTimer("getDummyAssertion");

        if (log.shouldLog(Level.FINE))
            log.addFine("MXUADummyTokenHolder, getDummyAssertion for :" + dummyTokenCfg);

        // Fast path: many threads can reuse a valid cached assertion at the same time without
        // blocking each other.
        readWriteLock.readLock().lock();
        try
        {
            Element token = needNewAssertion(dummyTokenCfg, log);
            if (token != null)
            {
                log.addInfo("MXUADummyTokenHolder, reuse OLD cached token :" + dummyTokenCfg);
                tm.stopTimer();
                return new Element[] { token };
            }
        }
        finally
        {
            readWriteLock.readLock().unlock();
        }

        // The read lock is released before this point, so another thread may have stored a fresh
        // assertion in between; checking again here keeps two threads from both creating one.
        readWriteLock.writeLock().lock();
        try
        {
            Element token = needNewAssertion(dummyTokenCfg, log);
            if (token == null)
            {
                TransactionTimer tmC = tm.addChild("createNewDummyToken");
                // Despite its name, this holds the start time used to log how long creation took.
                long stop = System.currentTimeMillis();
                token = MXUATokenCreator.instance().createAssertion(dummyTokenCfg, log);
                // Overwrites any expired assertion stored under the same key.
                dummyTokenStore.put(dummyTokenCfg.toString(), token);
                log.addInfo("MXUADummyTokenHolder, NEW token created :" + dummyTokenCfg + ", token created in :" + (System.currentTimeMillis() - stop));
                if (log.shouldLog(Level.FINEST))
                {
                    log.addFinest("created dummy token :");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    new XmlSerializer().serialize(token, out);
                    log.addFinest(new String(out.toByteArray()));
                }
                tmC.stopTimer();
                tm.stopTimer();
                return new Element[] { token };
            }
            else
            {
                log.addInfo("MXUADummyTokenHolder, reuse OLD cached token :" + dummyTokenCfg);
                tm.stopTimer();
                return new Element[] { token };
            }

        }
        finally
        {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Returns the cached assertion only when it exists and is not expired; null tells the caller a
     * new one must be created.
     */
    private Element needNewAssertion(MXUADummyTokenCfg dummyTokenCfg, ArchiveLogMessage log) throws Exception
    {
        Element elem = dummyTokenStore.get(dummyTokenCfg.toString());
        if (elem != null)
        {
            if (!isExpired(elem, log))
                return elem;
        }
        return null;
    }

    private boolean isExpired(Element elem, ArchiveLogMessage log) throws Exception
    {

        if (elem == null) return true;

        long stop = System.currentTimeMillis();

        Assertion a = (Assertion) SAML2Utils.fromElement(elem);
        
        // Unless the server configuration allows bad assertions, schema and spec validation run
        // before the time check on every lookup.
        if (ServerXUAConfiguration.getInstance().allowBadAssertions())
            log.addInfo("The token schemas are NOT checked, we allow bad assertions");
        else
        {
        	SAML2Utils.validateSchema(a);
            SAML2Utils.validateSpec(a);
        }

        // Example: now is 10:00 UTC, shifted to 10:05; NotOnOrAfter 10:04 counts as expired, 10:10
        // is not, and then a NotBefore of 10:06 still counts as not yet valid.
        DateTime dtNowUTC = new DateTime().toDateTime(DateTimeZone.forID("UTC"));

        // tokens expiring within the next 5 minutes count as expired
        dtNowUTC = dtNowUTC.plusMinutes(5);

        DateTime dtNotOnOrAfter = com.lanbelor.saml.SAML2Utils.getExpiresDateTime(a);
        DateTime dtNotBefore = com.lanbelor.saml.SAML2Utils.getCreatedDateTime(a);

        log.addInfo("is Token expired : now (+5.min) :" + dtNowUTC + ", notOnOrAfter :" + dtNotOnOrAfter + ", notBefore :" + dtNotBefore);
        // isAfter is strict, so a NotOnOrAfter exactly equal to now plus five minutes counts as
        // expired.
        if (dtNotOnOrAfter.isAfter(dtNowUTC))
        {
            log.addInfo("Assertion is not expired with NotOnOrAfte");

            // NotBefore is compared with the shifted time, so an assertion whose start lies up to
            // five minutes ahead of the real time is still accepted.
            if (dtNowUTC.isBefore(dtNotBefore))
            {
                // ok not After but not before !
                log.addInfo("Assertion is not yet valid! not before " + dtNotBefore + ", checked is expired in :" + (System.currentTimeMillis() - stop));
                return true;
            }
            else
            {
                log.addInfo("Assertion is not expired with NotBefore, ASSERTION IS VALIDE !!! checked is expired in :" + (System.currentTimeMillis() - stop));
                return false;
            }
        }
        else
        {
            log.addInfo("Assertion is expired! not after " + dtNotOnOrAfter + ", checked is expired in :" + (System.currentTimeMillis() - stop));
            return true;
        }
    }

}
