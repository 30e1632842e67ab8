/*
 * Result of checking a proxy response: an error flag, a response code, an optional detail code and
 * a message, all fixed at construction since there are no setters.
 */
package com.lanbelor.adapter.forward.proxy;

/**
 * Describe a evaluated response
 */
public class ProxyRspEvaluation {
    private boolean isError = true;
    private String rspCode;
    /**
     * Stays null when the three-argument constructor is used; toString then prints null for it.
     */
    private String detailCode = null;
    private String message = null;

    /**
     * The only constructor that sets detailCode, used by the PIX handler to report detail 204 on
     * an otherwise failed acknowledgement.
     */
    public ProxyRspEvaluation(boolean isError, String rspCode, String detailCode, String message) {
        this.isError = isError;
        this.rspCode = rspCode;
        this.message = message;
        this.detailCode = detailCode;
    }

    public ProxyRspEvaluation(boolean isError, String rspCode, String message) {
        this.isError = isError;
        this.rspCode = rspCode;
        this.message = message;
    }

    public boolean isError() {
        return isError;
    }

    public String getRspCode() {
        return rspCode;
    }

    public String getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return "ProxyRspEvaluation - isError :" + isError + ", code :" + rspCode + ", detailCode :" + detailCode + ", message :" + message;
    }
}
