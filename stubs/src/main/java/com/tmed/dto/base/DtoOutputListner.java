/*
 * Stand-in for the maker's absent framework class com.tmed.dto.base.DtoOutputListner: the small log
 * sink the DTO layer and the mappers report to (implemented by ArchiveLogMessage).
 */
package com.tmed.dto.base;

public interface DtoOutputListner {

    void fine(String msg);

    void info(String msg);

    void warn(String msg);
}
