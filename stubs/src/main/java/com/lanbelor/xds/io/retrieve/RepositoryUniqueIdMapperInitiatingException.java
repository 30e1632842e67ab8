/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMapperInitiatingException: thrown when
 * the repository-id-to-URL mapping cannot be set up.
 */
package com.lanbelor.xds.io.retrieve;

public class RepositoryUniqueIdMapperInitiatingException extends Exception {

    public RepositoryUniqueIdMapperInitiatingException(String message) {
        super(message);
    }
}
