/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException: thrown when
 * no retrieve URL is known for a repository unique id.
 */
package com.lanbelor.xds.io.retrieve;

public class RepositoryUniqueIdMappingException extends Exception {

    public RepositoryUniqueIdMappingException(String message) {
        super(message);
    }
}
