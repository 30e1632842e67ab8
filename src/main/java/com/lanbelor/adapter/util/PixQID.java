/*
 * Holds an Hl7PatId together with three flags, all true by default, which callers can read and
 * set; toString prints all three flags and the ID.
 */
package com.lanbelor.adapter.util;

public class PixQID {
	private Hl7PatId pid = null;
	private boolean useAuthUnID = true;
	private boolean useNameSpace = true;
	private boolean useAuthUnType = true;

	public PixQID(Hl7PatId p) {
		pid = p;
	}

	/**
	 * Arguments map in order: auunid to useAuthUnID, name to useNameSpace, unid to useAuthUnType.
	 */
	public PixQID(Hl7PatId p, boolean auunid, boolean name, boolean unid) {
		pid = p;
		useAuthUnID = auunid;
		useNameSpace = name;
		useAuthUnType = unid;
	}

	public String toString() {
		return "PixQID : useAuthUnID:" + this.useAuthUnID + ", useNameSpace:" + this.useNameSpace + ", useAuthUnType:" + this.useAuthUnType
				+ " PID: " + this.pid;
	}

	public Hl7PatId getPid() {
		return this.pid;
	}

	public void setPid(Hl7PatId pid) {
		this.pid = pid;
	}

	public boolean isUseAuthUnID() {
		return useAuthUnID;
	}

	public void setUseAuthUnID(boolean useAuthUnID) {
		this.useAuthUnID = useAuthUnID;
	}

	public boolean isUseNameSpace() {
		return useNameSpace;
	}

	public void setUseNameSpace(boolean useNameSpace) {
		this.useNameSpace = useNameSpace;
	}

	public boolean isUseAuthUnType() {
		return useAuthUnType;
	}

	public void setUseAuthUnType(boolean useAuthUnType) {
		this.useAuthUnType = useAuthUnType;
	}
}
