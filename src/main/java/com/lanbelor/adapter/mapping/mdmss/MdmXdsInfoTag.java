/*
 * Holds one segment name and its field numbers, parsed once from a comma list.
 */
package com.lanbelor.adapter.mapping.mdmss;

import java.util.Arrays;

/**
 * One segment of an info list, e.g. <info seg="PID" fields="3,5,7"/>.
 */
public class MdmXdsInfoTag {

	private String seg;
	private int[] fields;

	public MdmXdsInfoTag(String seg, String fields) {
		this.seg = seg;
		// "3, 5,7" gives [3, 5, 7]; every part must be an integer, so an empty list throws
		// NumberFormatException.
		String[] fa = fields.split(",");
		this.fields = new int[fa.length];
		for (int i = 0; i < fa.length; i++)
			this.fields[i] = Integer.parseInt(fa[i].trim());
	}

	@Override
	public String toString() {
		return seg + Arrays.toString(fields);
	}

	public String getSeg() {
		return seg;
	}

	public int[] getFields() {
		return fields;
	}
}
