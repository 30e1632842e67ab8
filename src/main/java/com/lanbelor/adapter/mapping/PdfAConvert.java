package com.lanbelor.adapter.mapping;

/**
 * The PDF/A converter of the CDA level 1 mapping: CDAL1Mapping declares a field of this type and
 * calls none of its members.
 */
public class PdfAConvert {
}
