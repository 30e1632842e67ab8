/*
 * Stand-in for the maker's absent framework class com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer:
 * turns HTML content into PDF. embedContentInHtml tidies HTML (or a fragment) into a well-formed XHTML
 * document (void tags closed, named entities made numeric, a fragment wrapped into html/body, text that
 * still does not parse kept as preformatted text); transformHtmlToPdf parses it with the JDK parser and
 * renders it with openhtmltopdf (PDFBox).
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class CdaTransformer {

    private static final Pattern VOID_TAG = Pattern.compile("<(br|hr|img|meta|link|input|col|area|base|wbr)(\\b[^>]*?)/?>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&([a-zA-Z][a-zA-Z0-9]*);");
    private static final Map<String, String> ENTITIES = Map.of("nbsp", "&#160;", "auml", "&#228;", "ouml", "&#246;",
            "uuml", "&#252;", "Auml", "&#196;", "Ouml", "&#214;", "Uuml", "&#220;", "szlig", "&#223;", "copy", "&#169;",
            "euro", "&#8364;");

    /** The HTML as a well-formed XHTML document. */
    public String embedContentInHtml(String strHtml) {
        String strContent = strHtml == null ? "" : strHtml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").replaceFirst("(?is)<!DOCTYPE[^>]*>", "");
        strContent = VOID_TAG.matcher(strContent).replaceAll("<$1$2/>");
        Matcher m = ENTITY.matcher(strContent);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String strName = m.group(1);
            boolean bolXml = strName.equals("amp") || strName.equals("lt") || strName.equals("gt") || strName.equals("quot") || strName.equals("apos");
            m.appendReplacement(sb, Matcher.quoteReplacement(bolXml ? m.group() : ENTITIES.getOrDefault(strName, "&#63;")));
        }
        m.appendTail(sb);
        strContent = sb.toString();
        if (parses(strContent) && strContent.trim().toLowerCase().startsWith("<html")) {
            return strContent;
        }
        Matcher body = Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(strContent);
        String strBody = body.find() ? body.group(1) : strContent.replaceAll("(?is)</?html[^>]*>|<head>.*</head>", "");
        if (!parses("<div>" + strBody + "</div>")) {
            strBody = "<pre>" + strBody.replaceAll("<[^>]*>", "").replace("&", "&amp;").replace("<", "&lt;") + "</pre>";
        }
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"UTF-8\"/></head><body>" + strBody + "</body></html>";
    }

    /**
     * Renders the HTML read from the stream (in the encoding) as PDF into the output stream.
     *
     * @param strBaseUri base URI for relative images and style sheets; null for none
     */
    public void transformHtmlToPdf(InputStream objHtml, String strBaseUri, String strEncoding, OutputStream objPdf) throws Exception {
        String strHtml = new String(objHtml.readAllBytes(), strEncoding != null ? strEncoding : "UTF-8");
        strHtml = embedContentInHtml(strHtml);
        Document doc = builder().parse(new ByteArrayInputStream(strHtml.getBytes(StandardCharsets.UTF_8)));
        PdfRendererBuilder objBuilder = new PdfRendererBuilder();
        objBuilder.useFastMode();
        objBuilder.withW3cDocument(doc, strBaseUri);
        objBuilder.toStream(objPdf);
        objBuilder.run();
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = factory.newDocumentBuilder();
        db.setErrorHandler(null);
        return db;
    }

    private static boolean parses(String strXml) {
        try {
            builder().parse(new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
