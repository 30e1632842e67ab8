/*
 * Stand-in for the maker's absent framework class com.tmed.dto.forward.ForwardDto: one order of the
 * forward queue (table FORWARD_QUEUE): the MLLP-framed message (dataFile), where it goes, its group,
 * status, retry count, creation time and the serialized time line of finished steps (errorObj).
 */
package com.tmed.dto.forward;

import com.tmed.dto.base.DtoBase;
import com.tmed.dto.base.DtoTable;

public class ForwardDto extends DtoBase {

    public static final int FORWARD_GROUP = 1, FORWARD_TYPE = 2, ORDER_STATUS = 3, CREATION_NODE = 4,
            CREATION_DATE_TIME = 5, RETRY = 6, SERVICE_CFG_NAME = 7, DESTINATION = 8, CALLING = 9,
            DOCUMENT_ID = 10, PARENT_DOCUMENT_ID = 11, FORWARD_CHAIN = 12, DATA_FILE = 13, ERROR_OBJ = 14;

    public static final DtoTable TABLE = new DtoTable("FORWARD_QUEUE", ForwardDto::new, "OBID:K", "FORWARD_GROUP:S",
            "FORWARD_TYPE:S", "ORDER_STATUS:S", "CREATION_NODE:S", "CREATION_DATE_TIME:L", "RETRY:I",
            "SERVICE_CFG_NAME:S", "DESTINATION:S", "CALLING:S", "DOCUMENT_ID:S", "PARENT_DOCUMENT_ID:S",
            "FORWARD_CHAIN:S", "DATA_FILE:B", "ERROR_OBJ:B");

    private static long lastCreationTime;

    @Override
    public DtoTable getTable() {
        return TABLE;
    }

    /** The current time in milliseconds, made unique and increasing within this process. */
    public static synchronized long getNextCreationTimeMillis() {
        lastCreationTime = Math.max(System.currentTimeMillis(), lastCreationTime + 1);
        return lastCreationTime;
    }

    public void setForwardGroup(String v) {
        values[FORWARD_GROUP] = v;
    }

    public void setForwardType(String v) {
        values[FORWARD_TYPE] = v;
    }

    public void setOrderStatus(String v) {
        values[ORDER_STATUS] = v;
    }

    public void setCreationNode(String v) {
        values[CREATION_NODE] = v;
    }

    public void setCreationDateTime(long v) {
        values[CREATION_DATE_TIME] = v;
    }

    public void setRetry(int v) {
        values[RETRY] = v;
    }

    public void setServiceCfgName(String v) {
        values[SERVICE_CFG_NAME] = v;
    }

    public void setDestination(String v) {
        values[DESTINATION] = v;
    }

    public void setCalling(String v) {
        values[CALLING] = v;
    }

    public void setDocumentID(String v) {
        values[DOCUMENT_ID] = v;
    }

    public void setParentDocumentID(String v) {
        values[PARENT_DOCUMENT_ID] = v;
    }

    /** Appends text to the forward chain (the adapters the order went through). */
    public void addToForwardChain(String v) {
        values[FORWARD_CHAIN] = values[FORWARD_CHAIN] == null ? v : values[FORWARD_CHAIN] + v;
    }

    public String getForwardChain() {
        return str(FORWARD_CHAIN);
    }

    public byte[] getDataFile() {
        return (byte[]) values[DATA_FILE];
    }

    public void setDataFile(byte[] v) {
        values[DATA_FILE] = v;
    }

    public byte[] getErrorObj() {
        return (byte[]) values[ERROR_OBJ];
    }

    public void setErrorObj(byte[] v) {
        values[ERROR_OBJ] = v;
    }
}
