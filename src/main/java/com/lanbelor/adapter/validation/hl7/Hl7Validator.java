/*
 * Checks a parsed HL7 v2 message against a configured set of rules and throws an exception on the
 * first rule that is broken and not excused. For each configured segment, validateSeg finds the
 * first occurrence of that segment and checks how many repetitions the configured field has. It
 * then runs every validation tag on each repetition, checking length, the allowed-values list and
 * optional code mapping, and counts values in mapContains. checkContains then compares those
 * counts with the configured limits. checkDocExists is a separate step that queries an XDS
 * registry for a document id mapped from the message and fails depending on whether that document
 * is expected to exist.
 */
package com.lanbelor.adapter.validation.hl7;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritXdsSourceConnectionCfg;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.adapter.mapping.mdmss.MappingResourceTag;
import com.lanbelor.adapter.validation.xds.DocExistsCheck;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Hl7Validator
{
	private Hl7ValidationCfg valCfg;

	private ArrayList listErrors = new ArrayList();

	/**
	 * Keys are a tag id joined with a trimmed value, mapped to an occurrence counter. validateTag
	 * fills it and checkContains reads it, and it is cleared at the start of every segment so
	 * counts never carry over between segments.
	 */
	private HashMap mapContains = new HashMap();

	private ArchiveLogMessage log;

	private CodeMapper codeMapper = GlobalCodeMapper.getCodeMapper();

	public Hl7Validator(Hl7ValidationCfg valCfg, ArchiveLogMessage log) throws Exception
	{
		this.valCfg = valCfg;
		this.log = log;
	}

	/**
	 * Segment configs run in list order. The first exception stops validation of the remaining
	 * segments.
	 */
	public void validate(Message msg) throws Exception
	{
		log.addInfo("Hl7Validator " + valCfg.getName() + " start to validate msg");

		ArrayList listSeg = valCfg.getListSegments();

		for (int i = 0; i < listSeg.size(); i++) // foreach Segment and Check
		{
			validateSeg((Hl7ValSegCfg) listSeg.get(i), msg);
		}

	}

	/**
	 * The closing "valid" log line is reached only when no segment check threw.
	 */
	public void validate(Message msg, String logPrefix) throws Exception
	{
		ArrayList listSeg = valCfg.getListSegments();

		log.addInfo(logPrefix + "Hl7Validator '" + valCfg.getName() + "' start to validate message - validation segment count is :" + listSeg.size());

		for (int i = 0; i < listSeg.size(); i++) // foreach Segment and Check
		{
			validateSeg((Hl7ValSegCfg) listSeg.get(i), msg);
		}
		log.addInfo(logPrefix + "Hl7Validator '" + valCfg.getName() + "' - message is valid!");
	}

	/**
	 * Returns true only when the map holds a non-empty check list for the message type.
	 */
	public boolean isCheckDocExists(String msgType)
	{
		HashMap map = valCfg.getDocExistsChecks();
		ArrayList list = (ArrayList) map.get(msgType);

		if (list == null || list.size() == 0)
			return false;

		return true;

	}

	public void checkDocExists(Message msg, String msgType, SpiritXdsSourceConnectionCfg xdsXfg) throws Exception
	{
		HashMap map = valCfg.getDocExistsChecks();
		ArrayList list = (ArrayList) map.get(msgType);

		// A missing list only logs and returns. An empty list falls through and loops zero times.
		if (list == null)
		{
			log.addInfo("found no DocExistsCheck for msgType >" + msgType);
			return;
		}

		log.addInfo("found " + list.size() + " DocExistsChecks four msgType >" + msgType);

		for (int i = 0; i < list.size(); i++) // foreach Check then check it !
		{
			// Start time for this check; the elapsed query time is logged after the registry call.
			long stop = System.currentTimeMillis();

			DocExistsCheck docEx = (DocExistsCheck) list.get(i);
			log.addInfo("try to handle doc Exist :" + docEx);

			Hl7Mapper mapper = new Hl7Mapper(log, msg, docEx.getMdmToXdsMapCfg());

			// The lookup key is the check's mapping tag, an underscore and the message type. For
			// example, tag "docId" with type "T02" gives "docId_T02".
			String id = (String) mapper.getValueForKey(docEx.getMappingTag() + "_" + msgType);

			log.addInfo("found mappingTag >" + id);

			if (id == null)
				throw new Exception("unable to handle DocExistsChecks id not found :" + docEx.getMappingTag() + "_" + msgType);

			// A registry in secure mode is rejected before any query object is built.
			if (xdsXfg.getXdsRegistryDevice().isXdsSecureMode())
				throw new Exception("secure mode not supported !");

			XdsConsumer my_consumer = new XdsConsumer("SpiritEHR-XdsConsumer");
			XdsStoredQuery q = new com.lanbelor.xds.query.stored.XdsStoredQuery(my_consumer);

			if (xdsXfg.getXdsRegistryDevice().isXdsSecureMode())
			{
				q.setSoapEndpoint(new XdsAEndpoint(xdsXfg.getXdsRegistryDevice().getXdsRegistrySecureURLTranslated()));
				
				log.addInfo("Query registry :" + xdsXfg.getXdsRegistryDevice().getXdsRegistrySecureURLTranslated()); 
			} else
			{
				q.setSoapEndpoint(new XdsAEndpoint(xdsXfg.getXdsRegistryDevice().getXdsRegistryURLTranslated()));
				log.addInfo("Query registry :" + xdsXfg.getXdsRegistryDevice().getXdsRegistryURLTranslated()); 
			}

			XdsAuditParameter audit_parameter = new XdsAuditParameter("HL7Validator", null, null, null);

			// Queries by a single unique id; the other query criteria are passed as null.
			List<DocumentItem> docItem = q.getDocuments(audit_parameter, null, new String[] { id }, null);

			log.addInfo("query doc in  >" + (System.currentTimeMillis() - stop));
			// When isCheckExists is true, the document must be present; when it is false, the
			// document must be absent. More than one hit only logs a warning.
			if (docItem == null || docItem.size() == 0)
			{
				log.addInfo("no doc found with id :" + id);
				if (docEx.isCheckExists())
				{
					log.addWarn("isCheckExists ... doc not found ...");
					throw new Exception("DocExistsChecks validate error, doc not found :" + id);
				} else
				{
					log.addInfo("not isCheckExists ... doc not found ...... okay !");
				}
			} else
			{
				log.addInfo("doc found with id :" + id);
				if (docItem.size() > 1)
					log.addWarn("found " + docItem.size() + " doc's with ID:" + id);

				if (docEx.isCheckExists() == false)
				{
					log.addWarn("not isCheckExists ... but doc found ..." + id);
					throw new Exception("DocExistsChecks validate error, doc found :" + id);
				}
				log.addInfo("isCheckExists ... doc found ...... okay !");
			}

		}
	}

	/**
	 * Only the first occurrence of the segment (index 0) is checked. For example, with minRep 1
	 * and maxRep 3, a field with 0 or 4 repetitions throws before any tag runs. The contains
	 * counts are checked only after all repetitions have been processed.
	 */
	private void validateSeg(Hl7ValSegCfg cfg, Message msg) throws Exception
	{
		listErrors.clear();
		mapContains.clear();

		SegmentFinder finder = new SegmentFinder(msg);

		Segment seq = finder.findSegment(cfg.getSeqment(),0);

		// This is the number of repetitions of the field, not a string length.
		int pidLen = seq.getField(cfg.getField()).length;

		// less than allowed
		if (pidLen < cfg.getMinRep())
			throw new Exception("seqment : '" + cfg.getSeqment() + "' length of field : '" + cfg.getField() + "' < '" + cfg.getMinRep() + "'");

		// more than allowed
		if (pidLen > cfg.getMaxRep())
			throw new Exception("seqment : '" + cfg.getSeqment() + "' length of field : '" + cfg.getField() + "' > '" + cfg.getMaxRep() + "'");

		for (int rep = 0; rep < pidLen; rep++)
		{

			for (int i = 0; i < cfg.getListValidations().size(); i++) // foreach validation tag
			{
				Hl7ValidationTag valTag = (Hl7ValidationTag) cfg.getListValidations().get(i);

				validateTag(rep, seq, valTag, cfg);

			}
		}

		checkContains(cfg, msg);

	}

	/**
	 * Checks run in order: empty value, minimum and maximum length, the allowed-values list, then
	 * counting. After an error that an ignore rule excuses, the method returns, so the value is
	 * neither checked further nor counted.
	 */
	private void validateTag(int rep, Segment seq, Hl7ValidationTag valTag, Hl7ValSegCfg cfg) throws Exception
	{
		log.addFine("start validation of tag >" + valTag.getName()+ "_" + valTag.getTagId() );

		String val = getValueForTag(rep, seq, valTag);

		// With minLen 0, a null value passes the length checks. It can still fail the
		// allowed-values list, because null matches no entry.
		if ((val == null || val.length() == 0) && valTag.getMinLen() > 0)
		{
			addError(valTag, rep, seq, " rep :" + rep + " VALUE_NULL_OR_EMPTY :" + val + " tag >" + valTag.getName() );
			return;
		}

		if (val != null && val.length() < valTag.getMinLen())
		{
			addError(valTag, rep, seq, " rep :" + rep + " VALUE_MIN_LEN : minLen = " + valTag.getMinLen() + " valueLen = " + ((val != null) ? val.length() : 0) + " tag >" + valTag.getName() );
			return;
		} else if (val != null && val.length() > valTag.getMaxLen())
		{
			addError(valTag, rep, seq, " rep :" + rep + " VALUE_MAX_LEN : maxLen = " + valTag.getMaxLen() + " valueLen = " + ((val != null) ? val.length() : 0) + " tag >" + valTag.getName());
			return;
		}

		boolean found = true;

		if (valTag.getListOneOf() != null && valTag.getListOneOf().length > 0)
		{
			found = false;
			for (int j = 0; j < valTag.getListOneOf().length; j++)
			{
				// Each entry is turned into a string before the comparison, so non-string entries
				// compare by their string form.
				if ((valTag.getListOneOf()[j] + "").equals(val))
				{
					found = true;
					break;
				}
			}
		}

		if (!found)
		{
			addError(valTag, rep, seq, " rep :" + rep + " VALUE_NOT_ONE_OF : value = " + val + "\n oneOflist = " + valTag.getListOneOfAsString()+ " tag >" + valTag.getName());
			return;
		}

		
        log.addFine("value Okay... : '" + val +"'");
        
		// Only tags registered as contains tags for this segment are counted.
		if (cfg.isContainsTag(valTag))
		{
			addContainsTagValue(valTag, val);
		}

	}

	/**
	 * Mappings are chained, so each resource maps the output of the previous one. For example, "A"
	 * mapped to "B" and then "B" to "C" returns "C". A null at any step returns null right away.
	 */
	private String getCodeMappedValue(MappingResourceTag[] mappingResources, Object value) throws Exception
	{

		String lastValue = (String) value;

		log.addFine("start to get CodeMappedValue for "+ value);
		
		for (int i = 0; i < mappingResources.length; i++)
		{
			MappingResourceTag mappingTag = mappingResources[i];

			log.addFine("MappingResourceTag found "+ mappingTag);

			CodeItem codeItem = codeMapper.getCodeItem(mappingTag.getMappingType(), lastValue);
			String val = mappingTag.getMappedValue(codeItem);

			log.addFine("mapped value found :"+ val);

			if (val == null)
			{
				log.addWarn("mapped value == null !!! return null .....");
				return null;
			}

			lastValue = val;

		}

		return lastValue;

	}

	/**
	 * Null values are not counted. The value is trimmed before the key is built, so tag id "T1"
	 * with value " X " counts under "T1X".
	 */
	private void addContainsTagValue(Hl7ValidationTag tag, String value)
	{
		if (value == null)
			return;

		value = value.trim();

		String id = tag.getTagId() + value;

		Hl7ValIntegerCounter counter = (Hl7ValIntegerCounter) mapContains.get(id);

		if (counter == null)
		{
			counter = new Hl7ValIntegerCounter();
			mapContains.put(id, counter);
		}
		counter.increase();
	}

	/**
	 * Each rule reads a field of the same segment at the same repetition. In equal mode the error
	 * is excused when that value equals the rule's value; otherwise it is excused when the value
	 * differs. The first rule that matches wins, and having no rules means the error is not
	 * excused.
	 */
	private boolean checkIgnoreError(Hl7ValidationTag valTag, int rep, Segment seq) throws HL7Exception
	{

		ArrayList list = valTag.getListIgnoreError();


		for (int i = 0; list != null && i < list.size(); i++)
		{
			Hl7IgnoreValTagError tag = (Hl7IgnoreValTagError) list.get(i);

			String val = Terser.get(seq, tag.getTag().getA(), rep, tag.getTag().getB(), tag.getTag().getC());

			if (tag.isEqual())
			{	
				 if ( tag.getValue().equals(val) )
				 {
					 log.addFine("checkIgnoreError == true val '"+val+"' equals '"+ tag.getValue()+"'");
					 return true;
				 }
			}
			else
			{
				if ( !tag.getValue().equals(val) )
				{
					log.addFine("checkIgnoreError == true val '"+val+"' not equals '"+ tag.getValue()+"'");
					return true;
				}
					
			}
				 
			
		}

		return false;

	}

	/**
	 * The expected value is either the fixed value or, when that is null, a value read from
	 * repetition 0 of the first occurrence of another segment, with code mapping applied. These
	 * errors pass a null tag, so addError always throws and ignore rules never apply.
	 */
	private void checkContains(Hl7ValSegCfg cfg, Message msg) throws Exception
	{
		for (int i = 0; i < cfg.getListContains().size(); i++) // foreach Contains
		{
			Hl7ValTagContains tag = (Hl7ValTagContains) cfg.getListContains().get(i);

			log.addFine("start checkContains for tag >" + tag.getValidationTag().getName()+ "_" + tag.getValidationTag().getTagId());
			
			String valContains = tag.getVal();

			if (valContains == null)
			{
				log.addFine("valContain == null try ValueTag : " + tag.getValueTag());
				SegmentFinder finder = new SegmentFinder(msg);
				valContains = getValueForTag(0, finder.findSegment(tag.getValueSeq().getSeqment(),0), tag.getValueTag());
				log.addFine("valContain from ValueTag : " + valContains);
			}

			// This key mirrors the one built in addContainsTagValue, but this value is not
			// trimmed.
			String id = tag.getValidationTag().getTagId() + valContains;

			Hl7ValIntegerCounter counterValue = (Hl7ValIntegerCounter) mapContains.get(id);

			// When the counter is missing and cntMin is 0, every check passes, including the
			// maximum check.
			if ((counterValue == null || counterValue.getCnt() == 0) && tag.getCntMin() > 0)
			{
				addError(null, 0, null, "VALUE_CONT_NULL_OR_EMPTY ... minCnt = " + tag.getCntMin() + " value = " + tag.getVal() + ", tag >" + tag.getValidationTag().getName());
				continue;
			}

			if (counterValue != null && counterValue.getCnt() < tag.getCntMin())
			{
				addError(null, 0, null, "VALUE_CONT_MIN_CNT : minCnt = " + tag.getCntMin() + " valueCnt = " + ((counterValue != null) ? counterValue.getCnt() : 0) + ", tag >" + tag.getValidationTag().getName());
				continue;
			} else if (counterValue != null && counterValue.getCnt() > tag.getCntMax())
			{
				addError(null, 0, null, "VALUE_CONT_MAX_CNT : maxCnt = " + tag.getCntMax() + " valueCnt = " + ((counterValue != null) ? counterValue.getCnt() : 0) + ", tag >" + tag.getValidationTag().getName());
				continue;
			}
			
			log.addFine("+++++++++ val tag contains ok " + tag.getVal());
			
		}

	}

	private String getValueForTag(int rep, Segment seq, Hl7ValidationTag valTag) throws Exception
	{
		// Reads the value at the given field, repetition, component and subcomponent of the
		// segment.
		String val = Terser.get(seq, valTag.getA(), rep, valTag.getB(), valTag.getC());
		
		log.addFine("getValueForTag: "+valTag.getName() +" validation value = "+val);
		
		if (valTag.getMappingResources() != null && valTag.getMappingResources().length > 0)
		{
			log.addFine("MappingResources found :"+valTag.getMappingResource());
			
			val = getCodeMappedValue(valTag.getMappingResources(), val);
			log.addFine("mapped validation value = "+val);
		}
		return val;
	}

	/**
	 * With a null tag, the method throws unconditionally. Otherwise it throws unless an ignore
	 * rule for that tag and repetition matches, in which case it returns normally.
	 */
	private void addError(Hl7ValidationTag valTag, int rep, Segment seq, String err) throws Exception
	{
		if (valTag == null)
			throw new Exception(err);

		log.addWarn("Error found >" + err);
		
		log.addFine("error found ... checkIgnoreError ...");
		
		if (checkIgnoreError(valTag, rep, seq) == false)
			throw new Exception(err);

	}

}
