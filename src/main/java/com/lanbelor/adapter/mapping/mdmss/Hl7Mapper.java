/*
 * Resolves configured keys to values taken from one HL7 v2 message, using an MdmToXdsMapCfg that
 * maps each key to a tag description. getValueForKey looks up the description and getValue
 * dispatches on its kind: a field read from a segment (optionally inside a repeating group and
 * filtered by a condition), a fixed default, a list of encoded whole fields, or a join of other
 * keys. A read that finds nothing goes through handleNull to another key, a literal or an error. A
 * found value can then be translated through a chain of lookups in the CodeMapper. Because
 * fallbacks and joins call getValue again, keys can refer to one another.
 */
package com.lanbelor.adapter.mapping.mdmss;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.tmed.dto.base.DtoOutputListner;

import java.util.ArrayList;

public class Hl7Mapper {

	private DtoOutputListner log;

	public Hl7Mapper(DtoOutputListner log,Message msg,
			MdmToXdsMapCfg hl7MappingCfg) throws Exception {
		super();
		// The configuration and message must be present; the log is stored without a check.
		if (hl7MappingCfg==null)
			throw new Exception("Hl7Mapper hl7MappingCfg == null ");
		if(msg==null)
			throw new Exception("Hl7Mapper Hl7 Message == null ");
		this.log = log;
		this.msg = msg;
		this.hl7MappingCfg = hl7MappingCfg;
	}

	private Message msg;

	private MdmToXdsMapCfg hl7MappingCfg;

	/**
	 * The code mapper is fetched from GlobalCodeMapper once, when the instance is created.
	 */
	private CodeMapper codeMapper =  GlobalCodeMapper.getCodeMapper();

	public Object getValueForKey(String key,
			boolean errorIfTagCfgNotFound) throws Exception {
		// In the strict variant, a key missing from the configuration is an error. The
		// one-argument variant instead returns null through getValue.
		Object tagCfg= hl7MappingCfg.getMdmXdsMapTag(key);
		if (errorIfTagCfgNotFound && tagCfg==null){
			throw new Exception("Hl7Mapper - tag :"+key+" - not found in mapping CFG :"+hl7MappingCfg.getName());
		}
		return  getValue(tagCfg);
	}
	public Object getValueForKey(String key) throws Exception {
		return  getValue(hl7MappingCfg.getMdmXdsMapTag(key));
	}

	private Object getValue(Object tagMapp) throws Exception {
		if (tagMapp==null){
			log.fine("[HL7Mapper] tagMapp == null -> return null");
			return null;
		}
		if (tagMapp instanceof MdmXdsMapTag) {
			MdmXdsMapTag mdmXdsMapTag = (MdmXdsMapTag) tagMapp;
			log.fine("[HL7Mapper] TagMapping found >"+mdmXdsMapTag.getName());
			Object value = getMdmXdsTagValue(mdmXdsMapTag);

			// With mapping resources, the read value must be non-null both before and after
			// translation, else an exception names the tag. Without them, a null read is returned
			// as it is.
			if (mdmXdsMapTag.getMappingResources()!=null){
				log.fine("[HL7Mapper]MappingResources found ....");
				if (value == null){
					throw new Exception("MappingResource for tag "+mdmXdsMapTag+" found but value == null !!!");
				}

				value = getCodeMappedValue(mdmXdsMapTag.getMappingResources(),value);
				if (value == null){
					throw new Exception("MappingResource for tag "+mdmXdsMapTag+" found but mappedValue == null !!!");
				}
			}
			return value;
		}else if (tagMapp instanceof MdmXdsMapTagDefault) {
			return ((MdmXdsMapTagDefault) tagMapp).getDefValue();
		} else if (tagMapp instanceof MdmXdsMapTagInfoList){
			// This branch yields a String array. A multi-tag yields a String or null, and any
			// other configuration class is rejected.
			return getInfoListValues((MdmXdsMapTagInfoList)tagMapp);
		} else if (tagMapp instanceof MdmXdsMultiTag) {
			return getMultiTagValue((MdmXdsMultiTag)tagMapp);
		}else{
			throw new Exception("unknown tagMapp instanceof :"+tagMapp);
		}
	}


	private Object getMdmXdsTagValue(MdmXdsMapTag tagMapp)throws Exception {
		log.fine("[HL7Mapper] getMdmXdsTagValue for tag .." +tagMapp.getName());

		SegmentFinder finder = new SegmentFinder(msg);
		if (tagMapp.getGroup()!= null){
			log.fine("[HL7Mapper] found group mapping .." + tagMapp.getGroup());
			Object[] obj =msg.getAll(tagMapp.getGroup());
			log.fine("[HL7Mapper] found "+obj.length +" rep from group :"+ tagMapp.getGroup());
			// -1 means every repetition of the group is searched and the first hit is taken. Any
			// other value is a zero-based index; an index past the last repetition goes to null handling.
			if (tagMapp.getGroupRep() != -1){
				log.info("[HL7Mapper] found groupRep "+tagMapp.getGroupRep() +" rep from group :"+ tagMapp.getGroup());
				if (tagMapp.getGroupRep() >= obj.length)
					return handleNull(tagMapp);
				// A fixed repetition uses getLastValue, so an empty read there goes straight to
				// the null fallbacks.
				Group gr = (ca.uhn.hl7v2.model.Group)obj[tagMapp.getGroupRep()];
				Segment seq = (ca.uhn.hl7v2.model.Segment) gr.get(tagMapp.getSeg());
				return getLastValue(seq, tagMapp);
			}else{
				log.fine("[HL7Mapper] groupRep is null ... try to search value in all Reps...");
				Segment seq = null;
				// Each repetition is tried with handleSeq, so the fallbacks run only after all of
				// them came up empty. With three repetitions where only the third holds a value,
				// the third is returned.
				for (int i=0;i<obj.length;i++){
					Group gr = (ca.uhn.hl7v2.model.Group)obj[i];
					seq = (ca.uhn.hl7v2.model.Segment) gr.get(tagMapp.getSeg());
					Object ob = handleSeq(seq, tagMapp);
					if (ob!=null){
						log.info("[HL7Mapper] value != null found in rep "+i+" return :"+ob);
						return ob;
					}else{
						log.fine("[HL7Mapper] value == null try next rep ...");	
					}
				}
				return handleNull(tagMapp);
			}
		}else{
			// Outside a group, only the first occurrence of the segment is read. A lookup error is
			// logged and leaves seq null, which makes handleSeq return null and leads to
			// handleNull.
			Segment seq = null;
			try {
				seq = finder.findSegment(tagMapp.getSeg(), 0);
			} catch (Exception e) {
				log.info("[HL7Mapper] ignore ERROR :"+e.getMessage());
			}
			return getLastValue(seq, tagMapp);
		}
	}
	private Object getLastValue(Segment seq, MdmXdsMapTag tagMapp)
			throws Exception {
		Object ob  = handleSeq(seq, tagMapp);
		if (ob==null)
			return handleNull(tagMapp);
		return ob;
	}
	private Object handleSeq(Segment seq, MdmXdsMapTag tagMapp)
			throws Exception {
		// The number of repetitions comes from the field given by getField(). It stays zero for a
		// missing segment, so the loop is skipped and null is returned.
		int pidLen = 0;
		if (seq!=null)
			pidLen = seq.getField(tagMapp.getField()).length;
		for (int rep =0;rep<  pidLen;rep++){
			// Terser.get takes segment, field, repetition, component and subcomponent, filled from
			// getA, the loop index, getB and getC.
			String val =  Terser.get(seq, tagMapp.getA(), rep, tagMapp.getB(), tagMapp.getC());
			
			if (val!=null && tagMapp.getOnlyIfTag()==null) {
				log.fine("[HL7Mapper] val!=null && getOnlyIfTag()==null return first value ..."+val);
				return val;//return first value !
			}
			// This check is reached only when a condition tag is set, because otherwise the first
			// non-null value has already been returned. The value matches if it equals
			// getOnlyIfValue itself, or if the condition position in the same repetition does. For
			// example, with onlyIfValue B and condition values X and B in repetitions 0 and 1, the
			// value from repetition 1 is returned.
			if (val!=null && tagMapp.getOnlyIfValue().equals(val)) {
				log.fine("[HL7Mapper] valOnlyIf!=null && OnlyIfValue.equals(value) ..."+val);
				return val;
			}
			if (val!=null && tagMapp.getOnlyIfTag()!=null){//then check Only IF TAG
				String valOnlyIf = Terser.get(seq, tagMapp.getAOnlyIf(), rep, tagMapp.getBOnlyIf(), tagMapp.getCOnlyIf());
				
				log.fine("[HL7Mapper] val!=null && getOnlyIfTag()!=null ... valOnlyIf = "+valOnlyIf);
				if (valOnlyIf!=null &&  tagMapp.getOnlyIfValue().equals(valOnlyIf)){
					log.fine("[HL7Mapper] valOnlyIf!=null && valOnlyIf.tag.equals(value) ..."+val);
					return val;
				}
			}
		}
		return null;
	}
	private Object handleNull(MdmXdsMapTag tagMapp)
			throws Exception {
		Object val=null;
		// The fallbacks are tried in order: first another configured key, resolved fully through
		// getValue, then the literal ifNullValue, and only if both give null does a mandatory tag
		// throw.
		if (tagMapp.getIfNullTag()!=null){
			log.fine("[HL7Mapper] ifNullTag found >"+tagMapp.getIfNullTag());
			Object tagMappIfNull= hl7MappingCfg.getMdmXdsMapTag(tagMapp.getIfNullTag());
			if(tagMappIfNull==null)
				throw new Exception("IfNullTag configured but not found >"+tagMapp.getIfNullTag());
			
			val = getValue(tagMappIfNull); 
			log.fine("[HL7Mapper] ifNullvalue = "+val);
		}
		if (val==null){
			val = tagMapp.getIfNullValue();
			log.fine("[HL7Mapper] val==null ... getIfNullValue ..."+val);
		}

		if(val==null && tagMapp.isMandatory()){
			throw new Exception("value for tag >"+tagMapp.getName() + " is null !!! isMandatory == true !!");

		}
		return val;
	}

	private String[] getInfoListValues(MdmXdsMapTagInfoList infoList) throws HL7Exception {
		ArrayList<String> list = new ArrayList<String>();
		log.fine("[HL7Mapper] getInfoListValues ..."+infoList.getKey());

		SegmentFinder finder = new SegmentFinder(msg);
		// The separators are taken from MSH-1 and MSH-2, so PipeParser.encode writes each field
		// with the message's own delimiters.
		Segment msh =finder.findSegment("MSH", 0);
		EncodingCharacters enC = new EncodingCharacters(Terser.get(msh, 1, 0, 1, 1).toCharArray()[0],
				Terser.get(msh, 2, 0, 1, 1));
		for (int i=0;i< infoList.getListInfoTags().size();i++){
			MdmXdsInfoTag infoTag = (MdmXdsInfoTag) infoList.getListInfoTags().get(i);
			log.fine("[HL7Mapper] try to findSegment >"+infoTag.getSeg());
			// Only the first occurrence of each segment is read; the name is trimmed for the
			// lookup but not in the output prefix.
			Segment pid = finder.findSegment(infoTag.getSeg().trim(), 0);
			int fileds[] = infoTag.getFields();
			for (int j = 0;j<fileds.length;j++){
				Type[] types =pid.getField(fileds[j]); //get all
				for (int ai = 0;ai<types.length;ai++){
					// Each repetition becomes one entry, for example segment PID, field 3 and
					// encoded value 123^^^A give PID-3|123^^^A.
					String infoTagVal = infoTag.getSeg()+"-"+fileds[j]+"|"+PipeParser.encode(types[ai], enC);
					log.info("[HL7Mapper] addInfoTagValue >"+infoTagVal);
					list.add(infoTagVal);
				}
			}
		}

		return list.toArray(new String[list.size()]);
	}

	private Object getMultiTagValue(MdmXdsMultiTag tagCfg) throws Exception {
		log.fine("[HL7Mapper] getMultiTagValue for "+tagCfg.getName());
		
		// The delimiter is added after every part. For parts Smith, null and John with delimiter
		// ^, this builds Smith^^John^, and the trailing delimiter is then cut off to give
		// Smith^^John.
		String value = "";
		boolean allEmpty =true;
		for (int i=0;i<tagCfg.getListTagRefs().size();i++){
			Object forValue = getValue(tagCfg.getListTagRefs().get(i));
			if (forValue == null){
				log.fine("[HL7Mapper] getMultiTagValue.value==null set to ''");
				forValue = "";
			}
			if ((( forValue+""+"")).toString().trim().length()>0)
				allEmpty=false;
			log.fine("[HL7Mapper] getMultiTagValue.tagRefValue >"+forValue);
			value = value+forValue+tagCfg.getDelim();
		}
		if(value.length()>0 && tagCfg.getDelim().length()>0)
			value =value.substring(0, value.length()-1).trim();
		log.info("[HL7Mapper] getMultiTagValue.fullValue for "+tagCfg.getName()+" = "+value);
		// If every part is empty after trimming, null is returned instead of a string of bare
		// delimiters.
		if(allEmpty){
			log.info("[HL7Mapper] getMultiTagValue.fullValue - all values empty - return null");
			return null;
		}
		return value;

	}

	private Object getCodeMappedValue(MappingResourceTag[] mappingResources, Object value) throws Exception {
		// The value must be a String, because it is cast before the first lookup.
		String lastValue = (String)value;
		log.fine("[HL7Mapper] start to get CodeMappedValue ..........");
		for (int i=0;i<mappingResources.length;i++){
			MappingResourceTag mappingTag = mappingResources[i];
			log.fine("[HL7Mapper] MappingResourceTag found "+mappingTag);
			//get CodeItem 
			CodeItem codeItem = codeMapper.getCodeItem(mappingTag.getMappingType(), lastValue);
			String val = mappingTag.getMappedValue(codeItem);
			log.info("mapped value found :"+lastValue);
			if (val==null){
				log.warn("[HL7Mapper] getCodeMappedValue break !!!! mapped value == null ... return lastValue >"+lastValue);
				break;//return lastValue
			}else{
				lastValue = val;
			}
		}
		return lastValue;
	}

	public String getDomainIdMapped()throws Exception{
		return (String)getValueForKey("spirit.DomainId");
	}

	public String getParentDocId(String mdmMsgType) throws Exception {
		// The key gets the message type as a suffix, so T02 reads spirit.parentDocId_T02; a
		// missing key returns null.
		return (String)getValueForKey("spirit.parentDocId_"+mdmMsgType);
	}
	public String getDocId(String mdmMsgType) throws Exception{
		return (String)getValueForKey("spirit.uniqueID_"+mdmMsgType);
	}

}
