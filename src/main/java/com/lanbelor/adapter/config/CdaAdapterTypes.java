/*
 * Declares six enum constants naming CDA adapter types, in declaration order.
 */
package com.lanbelor.adapter.config;

public enum CdaAdapterTypes {
	CCD,C32,LAB,BPPC,ITK_NCC,ELGA_CDAL1
    
}
