/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.exception.DocumentAvailabilityException: thrown when
 * a requested document is not available from the repository.
 */
package com.lanbelor.xds.exception;

public class DocumentAvailabilityException extends Exception {

    public DocumentAvailabilityException(String message) {
        super(message);
    }
}
