/*
 * Stand-in for the maker's absent framework class com.tmed.log.base.Action: the name of the action a
 * log message (ArchiveLogMessage) belongs to.
 */
package com.tmed.log.base;

public class Action {

    private final String name;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
