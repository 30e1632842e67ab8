package com.lanbelor.adapter.mapping;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Turns a PDF into PDF/A-1b: sRGB output intent and XMP metadata with the PDF/A identification,
 * kept in step with the document information. Fonts and content are left as they are, so they
 * must already be embedded.
 */
public class PdfAConvert {

	private static final String SRGB = "sRGB IEC61966-2.1";

	public byte[] convert(byte[] pdf) throws Exception {
		PDDocument doc = PDDocument.load(pdf);
		try {
			doc.setVersion(1.4f);
			PDDocumentCatalog catalog = doc.getDocumentCatalog();
			PDDocumentInformation info = doc.getDocumentInformation();
			Calendar now = Calendar.getInstance();
			if (info.getCreationDate() == null)
				info.setCreationDate(now);
			info.setModificationDate(now);

			XMPMetadata xmp = XMPMetadata.createXMPMetadata();
			PDFAIdentificationSchema pdfaid = xmp.createAndAddPFAIdentificationSchema();
			pdfaid.setPart(1);
			pdfaid.setConformance("B");
			XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
			basic.setCreateDate(info.getCreationDate());
			basic.setModifyDate(now);
			if (info.getTitle() != null) {
				DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
				dc.setTitle(info.getTitle());
			}
			if (info.getProducer() != null) {
				AdobePDFSchema pdfSchema = xmp.createAndAddAdobePDFSchema();
				pdfSchema.setProducer(info.getProducer());
			}
			ByteArrayOutputStream xmpOut = new ByteArrayOutputStream();
			new XmpSerializer().serialize(xmp, xmpOut, true);
			PDMetadata metadata = new PDMetadata(doc);
			metadata.importXMPMetadata(xmpOut.toByteArray());
			catalog.setMetadata(metadata);

			PDOutputIntent intent = new PDOutputIntent(doc,
					new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
			intent.setInfo(SRGB);
			intent.setOutputCondition(SRGB);
			intent.setOutputConditionIdentifier(SRGB);
			intent.setRegistryName("http://www.color.org");
			catalog.setOutputIntents(Collections.singletonList(intent));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} finally {
			doc.close();
		}
	}
}
