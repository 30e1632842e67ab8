/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException: thrown when
 * the repository-id-to-URL mapping cannot be read.
 */
package com.lanbelor.xds.io.retrieve;

public class RepositoryUniqueIdMappingAccessException extends Exception {

    public RepositoryUniqueIdMappingAccessException(String message) {
        super(message);
    }
}
