/*
 * Stand-in for the maker's absent framework class com.tmed.log.base.ParticipantObject: a participant
 * object (patient, submission set, query, ...) of an ATNA audit message, with an optional
 * name/value detail.
 */
package com.tmed.log.base;

import java.nio.charset.StandardCharsets;

public class ParticipantObject {

    private final String id;
    private final String name;
    private final String sensitivity;
    private final String detailType;
    private final byte[] detailValue;

    public ParticipantObject(String id, String name, String sensitivity, String detailType, byte[] detailValue) {
        this.id = id;
        this.name = name;
        this.sensitivity = sensitivity;
        this.detailType = detailType;
        this.detailValue = detailValue;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (id != null) {
            sb.append("id=").append(id);
        }
        if (name != null) {
            sb.append(sb.length() > 0 ? " " : "").append("name=").append(name);
        }
        if (sensitivity != null) {
            sb.append(sb.length() > 0 ? " " : "").append("sensitivity=").append(sensitivity);
        }
        if (detailType != null) {
            sb.append(sb.length() > 0 ? " " : "").append(detailType).append('=')
                    .append(detailValue == null ? "" : new String(detailValue, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
