/*
 * Stand-in for the maker's absent framework class com.tmed.log.base.ActiveParticipant: an active
 * participant (user or system) of an ATNA audit message.
 */
package com.tmed.log.base;

public class ActiveParticipant {

    private final String userID;
    private final String alternativeUserID;

    public ActiveParticipant(String userID, String alternativeUserID) {
        this.userID = userID;
        this.alternativeUserID = alternativeUserID;
    }

    @Override
    public String toString() {
        return alternativeUserID == null ? userID : userID + " (" + alternativeUserID + ")";
    }
}
