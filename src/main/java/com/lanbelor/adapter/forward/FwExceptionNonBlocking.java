/*
 * Checked exception that carries a string error type next to the usual message and cause. The
 * public constants come in three groups: error-type values, shorter status strings that pair with
 * them by name, and two marker strings. The type is read back through getErrorType.
 */
package com.lanbelor.adapter.forward;

public class FwExceptionNonBlocking extends Exception {

	private static final long serialVersionUID = -887805649017858050L;
	
	/**
	 * The error-type values and the status strings pair up by name, for example
	 * ERROR_BLOCKING_MAX_RETRY_IGNORE and "BLOCKING_MAX_RETRY_IGNORE". No code here converts one
	 * into the other.
	 */
	public static final String ERROR_IGNORE = "ERROR_IGNORE";
	public static final String ERROR_IGNORE_INCREASE_RETRY = "ERROR_IGNORE_INCREASE_RETRY";
	public static final String ERROR_IGNORE_REMOVE_FROM_DB = "ERROR_IGNORE_REMOVE_FROM_DB";
	public static final String ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB = "ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB";
	public static final String ERROR_BLOCKING = "ERROR_BLOCKING";
	public static final String ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB = "ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB";
	public static final String ERROR_BLOCKING_MAX_RETRY_IGNORE = "ERROR_BLOCKING_MAX_RETRY_IGNORE";

	public static final String STATUS_ERROR_IGNORE = "IGNORE";
	public static final String STATUS_ERROR_IGNORE_INCREASE_RETRY = "IGNORE_INCREASE_RETRY";
	public static final String STATUS_ERROR_IGNORE_REMOVE_FROM_DB = "IGNORE_REMOVE";
	public static final String STATUS_ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB = "IGNORE_MAX_RETRY_REMOVE";
	public static final String STATUS_ERROR_BLOCKING = "BLOCKING";
	public static final String STATUS_ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB = "BLOCKING_MAX_RETRY_REMOVE";
	public static final String STATUS_ERROR_BLOCKING_MAX_RETRY_IGNORE = "BLOCKING_MAX_RETRY_IGNORE";

	public static final String ERROR_MARKER_REMOVE_FROM_DB = "REMOVE_FROM_DB";
	public static final String ERROR_MARKER_MAX_RETRY_IGNORE = "MAX_RETRY_IGNORE";

	/**
	 * Stays ERROR_IGNORE only when the no-argument constructor is used. Every other constructor
	 * stores the given value as it is, null included.
	 */
	private String errorType = ERROR_IGNORE;
	
	public FwExceptionNonBlocking() {
	}
	
	/**
	 * @param message
	 * @param errorType
	 * @param cause
	 */
	public FwExceptionNonBlocking(String message, String errorType, Throwable cause) {
		// The cause is kept in the standard Throwable chain, so getCause returns it.
		super(message, cause);
		this.errorType = errorType;
	}
	
	/**
	 * @param message
	 * @param errorType
	 */
	public FwExceptionNonBlocking(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}
	
	/**
	 * @param cause
	 * @param errorType
	 */
	public FwExceptionNonBlocking(Throwable cause, String errorType) {
		// With only a cause, Throwable takes its message from cause.toString().
		super(cause);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}

}
