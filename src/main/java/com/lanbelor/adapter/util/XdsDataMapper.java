/*
 * Looks up one XDS metadata value as a string by tag name, reading the document entry for tags
 * prefixed DMD. and the submission set otherwise. Coded values come back as their node
 * representation and absent values as null. Unknown tags are logged as warnings and also yield
 * null.
 */
package com.lanbelor.adapter.util;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.tmed.archive.log.ArchiveLogMessage;

public class XdsDataMapper {
	/**
	 * Tag keys; lookups compare callers' tags against them ignoring case.
	 */
	private static final String mime_type = "DMD.mime_type";
	private static final String source_record_target_id = "DMD.source_record_target_id";
	private static final String class_code = "DMD.class_code";
	private static final String type_code = "DMD.type_code";
	private static final String practice_setting_code = "DMD.practice_setting_code";
	private static final String confidentiality_code = "DMD.confidentiality_code";
	private static final String healthcare_facility_code = "DMD.healthcare_facility_code";
	private static final String format_code = "DMD.format_code";
	private static final String parent_document_relationship = "DMD.parent_document_relationship";
	private static final String document_status = "DMD.document_status";
	private static final String repository_unique_id = "DMD.repository_unique_id";
	private static final String home_community_id = "DMD.home_community_id";

	/**
	 * Submission-set tags; this home community key differs from the document one only by its
	 * prefix.
	 */
	private static final String sshome_community_id = "SSMD.home_community_id";
	private static final String source_id = "SSMD.source_id";
	private static final String content_type_code = "SSMD.content_type_code";

	/**
	 * Routing uses a case-sensitive prefix test while the lookups ignore case. So "dmd.mime_type"
	 * goes to the submission-set lookup, matches nothing, logs a warning and returns null. Any tag
	 * without the DMD. prefix goes to the submission set.
	 */
	public static String getXdsValue(SubmissionSetItem item, DocumentItem docItem, String tag, ArchiveLogMessage log) {
		if (tag.startsWith("DMD."))
			return getXdsValue(docItem, tag, log);
		else
			return getXdsValue(item, tag, log);
	}

	/**
	 * Tries each known submission-set tag in turn and returns on the first match; a null content
	 * type code gives null rather than an exception.
	 */
	public static String getXdsValue(SubmissionSetItem item, String tag, ArchiveLogMessage log) {
		if (sshome_community_id.equalsIgnoreCase(tag))
			return item.getHomeCommunityID();
		if (source_id.equalsIgnoreCase(tag))
			return item.getSourceID();
		if (content_type_code.equalsIgnoreCase(tag)) {
			if (item.getContentTypeCode() != null)
				return item.getContentTypeCode().getNodeRepresentation();
			else
				return null;
		}
		log.addWarn("XdsDataMapper.getXdsValue -> tag not found :" + tag);
		return null;
	}

	/**
	 * Same pattern for document entries; each coded field is null-checked before its node
	 * representation is read.
	 */
	public static String getXdsValue(DocumentItem item, String tag, ArchiveLogMessage log) {
		if (home_community_id.equalsIgnoreCase(tag))
			return item.getHomeCommunityID();
		if (repository_unique_id.equalsIgnoreCase(tag))
			return item.getRepositoryUniqueID();
		if (document_status.equalsIgnoreCase(tag))
			return item.getDocumentStatus();
		if (parent_document_relationship.equalsIgnoreCase(tag))
			return item.getParentDocumentRelationship();

		if (format_code.equalsIgnoreCase(tag)) {
			if (item.getFormatCode() != null)
				return item.getFormatCode().getNodeRepresentation();
			else
				return null;
		}
		if (healthcare_facility_code.equalsIgnoreCase(tag)) {
			if (item.getHealthcareFacilityCode() != null)
				return item.getHealthcareFacilityCode().getNodeRepresentation();
			else
				return null;
		}
		if (confidentiality_code.equalsIgnoreCase(tag)) {
			// Only the first confidentiality code is returned; a null or empty list gives null.
			if (item.getConfidentialityCode() != null && item.getConfidentialityCode().size() != 0)
				return ((IHEClassification) item.getConfidentialityCode().get(0)).getNodeRepresentation();
			else
				return null;
		}
		if (practice_setting_code.equalsIgnoreCase(tag)) {
			if (item.getPracticeSettingCode() != null)
				return item.getPracticeSettingCode().getNodeRepresentation();
			else
				return null;
		}
		if (type_code.equalsIgnoreCase(tag)) {
			if (item.getTypeCode() != null)
				return item.getTypeCode().getNodeRepresentation();
			else
				return null;
		}
		if (class_code.equalsIgnoreCase(tag)) {
			if (item.getClassCode() != null)
				return item.getClassCode().getNodeRepresentation();
			else
				return null;
		}
		if (source_record_target_id.equalsIgnoreCase(tag))
			return item.getSourceRecordTargetID();

		if (mime_type.equalsIgnoreCase(tag)) {
			if (item.getMimeType() != null)
				return item.getMimeType().getMimeType();
			else
				return null;
		}

		// Reached only when no tag matched; callers get the same null as for an absent value, so
		// this warning is the only sign of a mistyped tag.
		log.addWarn("XdsDataMapper.getXdsValue -> tag not found :" + tag);
		return null;
	}

}
